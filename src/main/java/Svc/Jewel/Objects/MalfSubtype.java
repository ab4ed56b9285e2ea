/*
 * Malfunction subtype entity whose only behavior is loading an instance by key through the engine.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Subtipos de mau funcionamento.
 */
public class MalfSubtype extends ObjectBase {
	/**
	 * Resolves the entity from the namespace and Constants.GUID_MalfSubtype before fetching the
	 * keyed instance.
	 */
	public static MalfSubtype GetInstance(UUID pidNameSpace, UUID pidKey) throws InvocationTargetException, JewelEngineException,	SQLException {
		return (MalfSubtype)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_MalfSubtype), pidKey);
	}


	public void Initialize() {

	}

}
