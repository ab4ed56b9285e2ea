/*
 * One row of the per-device request number sequence; Request.getNextSequence reads these rows and
 * saves a new one for each number it hands out. GetInstance returns the engine's instance by key
 * or from the current result-set row. getNextSequence passes a null key to get a row that it then
 * fills and saves.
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

public class ReqSequence extends ObjectBase {

    public static ReqSequence GetInstance(java.util.UUID pidNameSpace, java.util.UUID pidKey)
            throws InvocationTargetException, JewelEngineException, SQLException {
        return (ReqSequence)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_RequestSequence),
                pidKey);
    }

    public static ReqSequence GetInstance(java.util.UUID pidNameSpace, ResultSet prsRecords)
            throws SQLException, JewelEngineException {
        return (ReqSequence)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_RequestSequence),
                prsRecords);
    }

    public void Initialize() throws JewelEngineException {
    }
}
