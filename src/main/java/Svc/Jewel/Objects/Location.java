/*
 * Location entity, loaded by key or from a result-set row; Contract.AutoLocations uses the row
 * form while it iterates the customer's locations.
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

/**
 * Localização 
 */
public class Location extends ObjectBase {
	/**
	 * Field indexes for use with getAt and setAt; TECHNICIAN is field 7.
	 */
	public static final class FieldsMapping {
		public static final int TECHNICIAN = 7;
	}
	public static Location GetInstance(UUID pidNameSpace, UUID pidKey) throws InvocationTargetException, JewelEngineException,	SQLException {
		return (Location)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Location), pidKey);
	}
	/**
	 * Wraps the current row without a further query, as used while iterating a selection.
	 */
	public static Location GetInstance(UUID pidNameSpace, ResultSet prsRecords) throws SQLException, Jewel.Engine.SysObjects.JewelEngineException {
		return (Location)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Location), prsRecords);
	}

	public void Initialize() {

	}

}
