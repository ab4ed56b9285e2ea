/*
 * Reads the decoration record linked to a user. The two GetInstance overloads look up the
 * decoration entity within a namespace and build an instance either from a key or from the current
 * row of a result set. GetByUser queries by member 0 and hands the first matching row to the
 * result-set overload. Each step in GetByUser runs in its own guard, which closes whatever is open
 * and rethrows as AgirException. getUser turns the stored reference back into a User in the same
 * namespace.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;
import Jewel.Engine.Implementation.Entity;
import Jewel.Engine.Implementation.User;
import Jewel.Engine.Interfaces.IEntity;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public class UserDecoration
  extends ObjectBase
{
  public static UserDecoration GetInstance(UUID nameSpaceId, UUID key)
    throws InvocationTargetException, JewelEngineException, SQLException
  {
    return (UserDecoration)Engine.GetWorkInstance(Engine.FindEntity(nameSpaceId, Constants.GUID_UserDecoration), key);
  }
  
  /**
   * Reads the row the cursor is on now, so the caller must call next() first; GetByUser does that
   * and closes the set itself afterwards.
   */
  public static UserDecoration GetInstance(UUID nameSpaceId, ResultSet records)
    throws SQLException, JewelEngineException
  {
    return (UserDecoration)Engine.GetWorkInstance(Engine.FindEntity(nameSpaceId, Constants.GUID_UserDecoration), records);
  }
  
  public static UserDecoration GetByUser(UUID nameSpaceId, UUID userId)
    throws AgirException
  {
    // Stays null when no row matches, so a user with no decoration gets null rather than an
    // exception.
    UserDecoration result = null;
    IEntity decorations;
    MasterDB db;
    ResultSet rs;
    try
    {
      // Nothing is open yet if the entity lookup or the new connection fails, so the error is only
      // rewrapped.
      decorations = Entity.GetInstance(Engine.FindEntity(nameSpaceId, Constants.GUID_UserDecoration));
      db = new MasterDB();
    }
    catch (Throwable e)
    {
      throw new AgirException(e.getMessage(), e);
    }
    try
    {
      // Member 0 holds the user reference
      rs = decorations.SelectByMembers(db, new int[] { 0 }, new Object[] { userId }, null);
    }
    catch (Throwable e)
    {
      try
      {
        db.Disconnect();
      }
      catch (Throwable ignored) {}
      throw new AgirException(e.getMessage(), e);
    }
    try
    {
      // Only the first matching row is used, and any further rows for the same user are ignored.
      if (rs.next()) {
        result = GetInstance(nameSpaceId, rs);
      }
    }
    catch (Throwable e)
    {
      try
      {
        // Closing and disconnecting are guarded one by one, so a cleanup failure cannot replace
        // the original error e.
        rs.close();
      }
      catch (Throwable ignored) {}
      try
      {
        db.Disconnect();
      }
      catch (Throwable ignored) {}
      throw new AgirException(e.getMessage(), e);
    }
    try
    {
      rs.close();
    }
    catch (Throwable e)
    {
      try
      {
        db.Disconnect();
      }
      catch (Throwable ignored) {}
      throw new AgirException(e.getMessage(), e);
    }
    try
    {
      // The connection is released before result is returned, and a failed disconnect turns the
      // lookup into an AgirException even though the row was read.
      db.Disconnect();
      
      return result;
    }
    catch (Throwable e)
    {
      throw new AgirException(e.getMessage(), e);
    }
  }
  
  public void Initialize()
    throws JewelEngineException
  {}
  
  public User getUser()
    throws AgirException
  {
    // An empty member 0 means no linked user, so null is returned without a lookup.
    if (getAt(0) == null) {
      return null;
    }
    try
    {
      return User.GetInstance(getNameSpace(), (UUID)getAt(0));
    }
    catch (JewelEngineException e)
    {
      throw new AgirException(e.getMessage(), e);
    }
  }
}
