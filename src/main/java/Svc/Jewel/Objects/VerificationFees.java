/*
 * Finds fee records within a namespace. The GetInstance overloads build an instance from a key or
 * from a result-set row. Without a date, GetActiveInstance returns the first record whose member 0
 * is true. With a date, it walks all records from newest to oldest by member 8 and returns the
 * first one dated before that date, or null if none is. A null date falls back to the flag lookup.
 * OnValidate sets member 0 to true on every validated record and returns an empty string.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;
import Jewel.Engine.Implementation.Entity;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

public class VerificationFees
  extends ObjectBase
{
  public static VerificationFees GetInstance(UUID nameSpaceId, UUID key)
    throws InvocationTargetException, JewelEngineException, SQLException
  {
    return (VerificationFees)Engine.GetWorkInstance(Engine.FindEntity(nameSpaceId, Constants.GUID_VerificationFees), key);
  }
  
  public static VerificationFees GetInstance(UUID nameSpaceId, ResultSet records)
    throws SQLException, JewelEngineException
  {
    return (VerificationFees)Engine.GetWorkInstance(Engine.FindEntity(nameSpaceId, Constants.GUID_VerificationFees), records);
  }
  
  public static VerificationFees GetActiveInstance(UUID nameSpaceId)
    throws AgirException
  {
    // Null is returned when no row has the flag set.
    VerificationFees fees = null;
    MasterDB db = null;
    try
    {
      db = new MasterDB();
      // Member 0 is the active flag
      ResultSet rs = Entity.GetInstance(Engine.FindEntity(nameSpaceId, Constants.GUID_VerificationFees)).SelectByMembers(db, new int[] { 0 }, new Object[] { true }, null);
      // If more than one row is flagged, only the first row the query returns is used.
      if (rs.next()) {
        fees = GetInstance(nameSpaceId, rs);
      }
      rs.close();
      db.Disconnect();
      return fees;
    }
    catch (Throwable e)
    {
      // db is still null when opening the connection failed, so a disconnect is tried only for a
      // connection that exists.
      if (db != null)
        try { db.Disconnect(); } catch (Throwable e1) {}
      throw new AgirException(e.getMessage(), e);
    }
  }
  
  public static VerificationFees GetActiveInstance(UUID nameSpaceId, Timestamp referenceDate)
    throws AgirException
  {
    // A null reference date means the current fees, found through the active flag.
    if (referenceDate == null) {
      return GetActiveInstance(nameSpaceId);
    }
    VerificationFees fees = null;
    MasterDB db = null;
    try
    {
      db = new MasterDB();
      // Sorted by member 8 descending: the first entry before the reference date wins
      ResultSet rs = Entity.GetInstance(Engine.FindEntity(nameSpaceId, Constants.GUID_VerificationFees)).SelectAllSort(db, new int[] { -8 });
      while (rs.next())
      {
        fees = GetInstance(nameSpaceId, rs);
        // The test is strictly before: with records at times 30, 20 and 10 and a reference of 20,
        // both 30 and 20 are skipped and 10 is returned.
        if (((Timestamp)fees.getAt(8)).before(referenceDate)) {
          break;
        }
        // Cleared on each miss, so a loop that ends without a match returns null and not the last
        // row it checked.
        fees = null;
      }
      rs.close();
      db.Disconnect();
      
      return fees;
    }
    catch (Throwable e)
    {
      if (db != null)
        try { db.Disconnect(); } catch (Throwable e1) {}
      throw new AgirException(e.getMessage(), e);
    }
  }
  
  public void Initialize()
    throws JewelEngineException
  {}
  
  public String OnValidate(Object[] data)
  {
    // Any value the caller supplied for member 0 is overwritten.
    data[0] = true;
    return "";
  }
}
