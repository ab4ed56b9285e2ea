// Stand-in for the host engine that loads this plug-in (not the real engine): a user of the host,
// read from the table tblUsers.
package Jewel.Engine.Implementation;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Interfaces.IUser;
import Jewel.Engine.SysObjects.JewelEngineException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public class User implements IUser
{
	private final UUID midKey;
	private final String mstrFullName;
	private final String mstrDisplayName;

	private User(UUID pidKey, String pstrFullName, String pstrDisplayName)
	{
		midKey = pidKey;
		mstrFullName = pstrFullName;
		mstrDisplayName = pstrDisplayName;
	}

	public static User GetInstance(UUID pidNameSpace, UUID pidKey) throws JewelEngineException
	{
		try
		{
			MasterDB ldb = new MasterDB();
			try
			{
				ResultSet lrs = Entity.Query(ldb, "SELECT [Full Name], [Display Name] FROM [tblUsers] WHERE [PK] = ?", pidKey);
				if (lrs.next())
					return new User(pidKey, lrs.getString(1), lrs.getString(2));
			}
			finally
			{
				ldb.Disconnect();
			}
		}
		catch (SQLException e)
		{
			throw new JewelEngineException(e.getMessage(), e);
		}
		throw new JewelEngineException("Unknown user " + pidKey);
	}

	public UUID getKey()
	{
		return midKey;
	}

	public String getFullName()
	{
		return mstrFullName;
	}

	public String getDisplayName()
	{
		return mstrDisplayName;
	}
}
