// Stand-in for the host engine that loads this plug-in (not the real engine): a connection to the
// database that holds the records. H2 in MODE=MSSQLServer stands in for SQL Server; the JDBC URL
// is the setting jewel.db.url, and an empty database gets the schema shipped as schema.sql.
package Jewel.Engine.DataAccess;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

public class SQLServer
{
	public static final String URL_SETTING = "jewel.db.url";
	public static final String DEFAULT_URL = "jdbc:h2:./target/jewel;MODE=MSSQLServer";

	private static final Set<String> marrReady = new HashSet<String>();

	private final Connection mrefConnection;

	public SQLServer() throws SQLException
	{
		String lstrURL = System.getProperty(URL_SETTING, DEFAULT_URL);

		mrefConnection = DriverManager.getConnection(lstrURL);
		if (marrReady.add(lstrURL))
			CreateSchema();
	}

	private void CreateSchema() throws SQLException
	{
		try (Statement lstmt = mrefConnection.createStatement();
				ResultSet lrs = lstmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'tblEntity'"))
		{
			lrs.next();
			if (lrs.getInt(1) == 0)
				lstmt.execute("RUNSCRIPT FROM 'classpath:/schema.sql' CHARSET 'UTF-8'");
		}
	}

	public Connection getConnection()
	{
		return mrefConnection;
	}

	/**
	 * Opens a transaction on this connection; the level is not used here.
	 */
	public void BeginTrans(int plngLevel) throws SQLException
	{
		mrefConnection.setAutoCommit(false);
	}

	public void Commit() throws SQLException
	{
		mrefConnection.commit();
		mrefConnection.setAutoCommit(true);
	}

	public void Rollback() throws SQLException
	{
		mrefConnection.rollback();
		mrefConnection.setAutoCommit(true);
	}

	/**
	 * Closes the connection; closing it again does nothing.
	 */
	public void Disconnect() throws SQLException
	{
		mrefConnection.close();
	}

	/**
	 * Runs a query and returns the first column of its first row, or null when it has no rows.
	 */
	public Object ExecuteFunction(String pstrSQL) throws SQLException
	{
		try (Statement lstmt = mrefConnection.createStatement(); ResultSet lrs = lstmt.executeQuery(pstrSQL))
		{
			Object lobjResult = (lrs.next() ? lrs.getObject(1) : null);

			// SQL Server gives a COUNT as an int, where H2 gives a BIGINT.
			return (lobjResult instanceof Long ? Integer.valueOf(((Long)lobjResult).intValue()) : lobjResult);
		}
	}
}
