// Stand-in for the host engine that loads this plug-in (not the real engine): a new connection to
// the records' database.
package Jewel.Engine.DataAccess;

import java.sql.SQLException;

public class MasterDB extends SQLServer
{
	public MasterDB() throws SQLException
	{
		super();
	}
}
