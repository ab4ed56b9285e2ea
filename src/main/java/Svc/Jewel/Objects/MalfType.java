/*
 * Malfunction type entity whose only behavior is loading an instance by key through the engine.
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
 * Tipos de dano/mau funcionamento 
 */
public class MalfType extends ObjectBase {
	/**
	 * Resolves the entity from the namespace and Constants.GUID_MalfType before fetching the keyed
	 * instance.
	 */
	public static MalfType GetInstance(UUID pidNameSpace, UUID pidKey) throws InvocationTargetException, JewelEngineException,	SQLException {
		return (MalfType)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_MalfType), pidKey);
	}

	public void Initialize() {

	}

}
