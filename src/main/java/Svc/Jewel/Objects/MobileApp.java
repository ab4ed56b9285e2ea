/*
 * Mobile application record whose validation stamps field 0 with the current time when it arrives
 * empty, and otherwise leaves the data as given.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

/**
 * Histórico de acesso à versão da aplicação móvel.
 */
public class MobileApp extends ObjectBase {
	public static MobileApp GetInstance(UUID pidNameSpace, UUID pidKey) throws InvocationTargetException, JewelEngineException,	SQLException {
		return (MobileApp)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_MobileApp), pidKey);
	}

	public void Initialize() throws JewelEngineException {

	}

	public String OnValidate(Object[] parrData) {
		if (parrData[0] == null) {
			// The stamp is taken from the server clock at validation time; a value supplied by the
			// caller is kept.
			parrData[0] = new Timestamp(new Date().getTime());
		}
		return "";
	}
}
