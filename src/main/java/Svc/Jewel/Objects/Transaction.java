/*
 * Stock transaction record fetched from the Jewel engine by namespace and key. Requisition.Deliver
 * passes a null key, fills in time, type, location and component, and saves it with the delivery.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.UUID;

public class Transaction extends ObjectBase {

    public static Transaction GetInstance(java.util.UUID pidNameSpace, java.util.UUID pidKey)
            throws InvocationTargetException, JewelEngineException, SQLException {
        return (Transaction)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Transaction),
                pidKey);
    }

    public void Initialize() {
    }
}
