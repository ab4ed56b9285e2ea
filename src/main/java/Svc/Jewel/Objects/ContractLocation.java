/*
 * Link row joining one contract to one location. Contract.AutoLocations creates these with field 0
 * set to the contract key and field 1 set to the location key; GenerateDates and CloseRequests
 * loop over them.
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
 * Localização associada a um contrato.
 */
public class ContractLocation extends ObjectBase {
	public static ContractLocation GetInstance(UUID pidNameSpace, UUID pidKey) throws InvocationTargetException, JewelEngineException,	SQLException {
		return (ContractLocation)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_ContractLocation), pidKey);
	}
	/**
	 * Wraps the current row of a result set, as the contract actions do while looping over their
	 * queries.
	 */
	public static ContractLocation GetInstance(UUID pidNameSpace, ResultSet prsRecords) throws SQLException, Jewel.Engine.SysObjects.JewelEngineException {
		return (ContractLocation)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_ContractLocation), prsRecords);
	}

	public void Initialize() {

	}
}
