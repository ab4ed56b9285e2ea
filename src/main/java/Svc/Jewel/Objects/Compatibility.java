/*
 * Wraps a compatibility record with no logic beyond loading; both factories first resolve the
 * entity under Constants.GUID_Compatibility in the given namespace.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

@SuppressWarnings("serial")
public class Compatibility extends ObjectBase {

	public static Compatibility GetInstance(UUID idNameSpace, UUID idKey) throws InvocationTargetException, JewelEngineException, SQLException{
		return(Compatibility) Engine.GetWorkInstance(Engine.FindEntity(idNameSpace, Constants.GUID_Compatibility), idKey);
	}

	/**
	 * Builds the instance from the row the result set currently points at, so the caller must have
	 * moved the cursor onto a row first.
	 */
	public static Compatibility GetInstance(UUID idNameSpace, ResultSet prsRecords) throws SQLException, JewelEngineException{
		return(Compatibility) Engine.GetWorkInstance(Engine.FindEntity(idNameSpace, Constants.GUID_Compatibility), prsRecords);
	}

	//#CustomCode.Public#
	
	//#EndCustomCode#

	public void Initialize(){}
	
	//#CustomCode.Methods#
	//#EndCustomCode#
	
}
