/*
 * Loads worksheet type records within a namespace. Both overloads use the same engine lookup, one
 * from a key and one from the current row of a result set. Initialize does nothing.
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

public class WorksheetType
  extends ObjectBase
{
  public static WorksheetType GetInstance(UUID nameSpaceId, UUID key)
    throws InvocationTargetException, JewelEngineException, SQLException
  {
    return (WorksheetType)Engine.GetWorkInstance(Engine.FindEntity(nameSpaceId, Constants.GUID_Worksheet_Type), key);
  }
  
  /**
   * The row read is the one the caller's cursor is on, so next() must be called first.
   */
  public static WorksheetType GetInstance(UUID nameSpaceId, ResultSet records)
    throws SQLException, JewelEngineException
  {
    return (WorksheetType)Engine.GetWorkInstance(Engine.FindEntity(nameSpaceId, Constants.GUID_Worksheet_Type), records);
  }
  
  public void Initialize() {}
}
