/*
 * Record of the TSDSequence entity, obtained from the Jewel engine. Both GetInstance overloads
 * find that entity in the given namespace and cast the engine's work instance to this class. One
 * loads by key, the other builds the record from the current row of an open result set. Initialize
 * adds no setup.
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

public class TSDSequence extends ObjectBase {

    public static TSDSequence GetInstance(java.util.UUID pidNameSpace, java.util.UUID pidKey)
            throws InvocationTargetException, JewelEngineException, SQLException {
        return (TSDSequence)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_TSDSequence),
                pidKey);
    }

    public static TSDSequence GetInstance(java.util.UUID pidNameSpace, ResultSet prsRecords)
            throws SQLException, JewelEngineException {
        return (TSDSequence)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_TSDSequence),
                prsRecords);
    }

    public void Initialize() throws JewelEngineException {
    }
}
