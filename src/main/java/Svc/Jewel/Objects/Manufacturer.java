/*
 * Equipment brand entity whose only behavior is loading an instance by key through the engine.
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
 * Marca de equipamentos.
 */
public class Manufacturer extends ObjectBase {
	/**
	 * Resolves the entity from the namespace and Constants.GUID_Manufacturer before fetching the
	 * keyed instance.
	 */
	public static Manufacturer GetInstance(UUID pidNameSpace, UUID pidKey) throws InvocationTargetException, JewelEngineException,	SQLException {
		return (Manufacturer)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Manufacturer), pidKey);
	}

	public void Initialize() {

	}
}
