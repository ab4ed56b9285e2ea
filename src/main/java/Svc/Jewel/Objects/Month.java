/*
 * GetInstance finds the Month entity in the given namespace and returns the engine's work instance
 * for that key, cast to this class; Initialize adds no setup.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.UUID;

public class Month extends ObjectBase {

    public static Month GetInstance(java.util.UUID pidNameSpace, java.util.UUID pidKey) throws InvocationTargetException, JewelEngineException, SQLException {
        return (Month)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Month), pidKey);
    }

    public void Initialize() {
    }
}
