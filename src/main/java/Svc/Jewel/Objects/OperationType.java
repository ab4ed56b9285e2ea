/*
 * Operation type record obtained from the Jewel engine. Both GetInstance overloads look up the
 * OperationType entity in the given namespace and cast the engine's work instance to this class.
 * One loads by key, the other builds the record from the current row of an open result set.
 * Initialize adds no setup.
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

public class OperationType extends ObjectBase {

    public static OperationType GetInstance(java.util.UUID pidNameSpace, java.util.UUID pidKey)
            throws InvocationTargetException, JewelEngineException, SQLException {
        return (OperationType)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_OperationType),
                pidKey);
    }

    public static OperationType GetInstance(java.util.UUID pidNameSpace, ResultSet prsRecords)
            throws SQLException, JewelEngineException {
        return (OperationType)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_OperationType),
                prsRecords);
    }


    public void Initialize() {
    }
}
