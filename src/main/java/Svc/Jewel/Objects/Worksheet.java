/*
 * Closes a worksheet. It is loaded by key. CloseWorksheet refuses if member 3 already holds the
 * closed state. Otherwise it sets member 3 to closed and member 4 to the current time, then saves
 * through a new connection. A failed save puts both members back and rethrows the cause as
 * AgirException.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

public class Worksheet
  extends ObjectBase
{
  public static Worksheet GetInstance(UUID nameSpaceId, UUID key)
    throws InvocationTargetException, JewelEngineException, SQLException
  {
    return (Worksheet)Engine.GetWorkInstance(Engine.FindEntity(nameSpaceId, Constants.GUID_Worksheet), key);
  }
  
  public void Initialize() {}
  
  public void CloseWorksheet(Object[] params)
    throws AgirException
  {
    if (((UUID)getAt(3)).equals(Constants.GenState_Closed)) {
      // Refused before any change or connection, so a closed worksheet is left as it is.
      throw new AgirException("Esta folha de obra já está fechada.");
    }
    MasterDB db = null;
    // Old values are taken before anything changes, so the catch block can restore them exactly.
    Object oldState = getAt(3);
    Object oldClosed = getAt(4);
    try
    {
      // State and closing time are set in memory before the save writes them, and put back when
      // the save fails.
      setAt(3, Constants.GenState_Closed);
      // Closing time comes from the system clock at millisecond precision.
      setAt(4, new Timestamp(new Date().getTime()));
      db = new MasterDB();
      SaveToDb(db);
      db.Disconnect();
    }
    catch (Throwable e)
    {
      setAt(3, oldState);
      setAt(4, oldClosed);
      if (db != null)
        try { db.Disconnect(); } catch (Throwable e1) {}
      throw new AgirException(e.getMessage(), e);
    }
    // The success message is reported to the caller through an exception
    throw new AgirException("Folha de obra fechada com sucesso.");
  }
}
