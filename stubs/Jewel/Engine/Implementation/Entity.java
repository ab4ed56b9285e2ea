// Stand-in for the host engine that loads this plug-in (not the real engine): an entity of the
// catalog table tblEntity and the queries on its table. Column 1 of every result is the key [PK];
// member N is column N + 2. Flags are stored as 1/0 and read back as Boolean.
package Jewel.Engine.Implementation;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.DataAccess.SQLServer;
import Jewel.Engine.Interfaces.IEntity;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

public class Entity implements IEntity
{
	private static final Map<UUID, Entity> marrEntities = new ConcurrentHashMap<UUID, Entity>();
	private static long mlngLastKey;

	private final UUID midKey;
	private final String mstrTable;
	private final String mstrClass;
	private final String[] marrColumns;
	private final boolean[] marrFlags;
	private final String mstrSelect;
	// Report paths: a path prefix such as [:Equipment:Owning Location gives its join alias, table
	// and join; a whole path gives its column.
	private final Map<String, String[]> marrJoins = new LinkedHashMap<String, String[]>();
	private final Map<String, String> marrPaths = new LinkedHashMap<String, String>();

	public static Entity GetInstance(UUID pidKey) throws JewelEngineException
	{
		Entity lrefResult = marrEntities.get(pidKey);

		if (lrefResult == null)
		{
			lrefResult = new Entity(pidKey);
			marrEntities.put(pidKey, lrefResult);
		}
		return lrefResult;
	}

	/**
	 * Forgets the entities read so far, as a new session may use another database.
	 */
	public static void Reset()
	{
		marrEntities.clear();
	}

	private Entity(UUID pidKey) throws JewelEngineException
	{
		StringBuilder lsb = new StringBuilder("SELECT [PK]");
		ResultSetMetaData lrefMeta;

		midKey = pidKey;
		try
		{
			MasterDB ldb = new MasterDB();
			try
			{
				ResultSet lrs = Query(ldb, "SELECT [Table], [Class] FROM [tblEntity] WHERE [PK] = ?", pidKey);
				if (!lrs.next())
					throw new JewelEngineException("Unknown entity " + pidKey);
				mstrTable = lrs.getString(1);
				mstrClass = lrs.getString(2);
				lrefMeta = ldb.getConnection().createStatement().executeQuery("SELECT * FROM [" + mstrTable + "] WHERE 1 = 0").getMetaData();
				marrColumns = new String[lrefMeta.getColumnCount() - 1];
				marrFlags = new boolean[marrColumns.length];
				for (int i = 0; i < marrColumns.length; i++)
				{
					marrColumns[i] = lrefMeta.getColumnName(i + 2);
					marrFlags[i] = (lrefMeta.getColumnType(i + 2) == Types.TINYINT);
					lsb.append(", ").append(Column(i));
				}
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
		mstrSelect = lsb.append(" FROM ").append(Storage()).toString();
	}

	public UUID getKey()
	{
		return midKey;
	}

	public String Storage()
	{
		return "[" + mstrTable + "]";
	}

	public IEntity getDefObject()
	{
		return this;
	}

	public IMember[] getMembers()
	{
		IMember[] larrResult = new IMember[marrColumns.length];

		for (int i = 0; i < larrResult.length; i++)
		{
			String lstrColumn = Column(i);
			larrResult[i] = () -> lstrColumn;
		}
		return larrResult;
	}

	private String Column(int plngMember)
	{
		return "[" + marrColumns[plngMember] + "]";
	}

	/**
	 * A new instance of the entity's plug-in class, or of ObjectBase when it has none.
	 */
	public ObjectBase NewObject() throws JewelEngineException
	{
		try
		{
			return (mstrClass == null ? new ObjectBase() : (ObjectBase)Class.forName(mstrClass).getDeclaredConstructor().newInstance());
		}
		catch (ReflectiveOperationException e)
		{
			throw new JewelEngineException(e.getMessage(), e);
		}
	}

	public Object[] ReadMembers(ResultSet prsRecords) throws SQLException
	{
		Object[] larrResult = new Object[marrColumns.length];

		for (int i = 0; i < larrResult.length; i++)
		{
			larrResult[i] = prsRecords.getObject(i + 2);
			if (marrFlags[i] && (larrResult[i] != null))
				larrResult[i] = (((Number)larrResult[i]).intValue() != 0);
		}
		return larrResult;
	}

	public Object[] Load(UUID pidKey) throws JewelEngineException, SQLException
	{
		MasterDB ldb = new MasterDB();

		try
		{
			ResultSet lrs = SelectByKey(ldb, pidKey);
			if (!lrs.next())
				throw new JewelEngineException("No record " + pidKey + " in " + mstrTable);
			return ReadMembers(lrs);
		}
		finally
		{
			ldb.Disconnect();
		}
	}

	/**
	 * Inserts the members under a new key when pidKey is null, else updates them; returns the key.
	 * New keys grow with time, so sorting on them gives the order of creation.
	 */
	public UUID Save(SQLServer pdb, UUID pidKey, Object[] parrMembers) throws SQLException
	{
		StringBuilder lsb = new StringBuilder();
		UUID lidKey = pidKey;

		if (lidKey == null)
		{
			synchronized (Entity.class)
			{
				mlngLastKey = Math.max(mlngLastKey + 1, System.currentTimeMillis() << 20);
				lidKey = new UUID(mlngLastKey, ThreadLocalRandom.current().nextLong());
			}
			lsb.append("INSERT INTO ").append(Storage()).append(" (");
			for (int i = 0; i < marrColumns.length; i++)
				lsb.append(Column(i)).append(", ");
			lsb.append("[PK]) VALUES (").append("?, ".repeat(marrColumns.length)).append("?)");
		}
		else
		{
			lsb.append("UPDATE ").append(Storage()).append(" SET ");
			for (int i = 0; i < marrColumns.length; i++)
				lsb.append(Column(i)).append(" = ?, ");
			lsb.setLength(lsb.length() - 2);
			lsb.append(" WHERE [PK] = ?");
		}
		try (PreparedStatement lstmt = pdb.getConnection().prepareStatement(lsb.toString()))
		{
			for (int i = 0; i < marrColumns.length; i++)
				lstmt.setObject(i + 1, Value(parrMembers[i]));
			lstmt.setObject(marrColumns.length + 1, lidKey);
			lstmt.executeUpdate();
		}
		return lidKey;
	}

	private static Object Value(Object pobjValue)
	{
		return (pobjValue instanceof Boolean ? (((Boolean)pobjValue) ? 1 : 0) : pobjValue);
	}

	/**
	 * A String value matches with LIKE, any other with =. A sort n >= 0 is member n ascending, n < 0
	 * member -n descending and Integer.MIN_VALUE member 0 descending.
	 */
	public ResultSet SelectByMembers(SQLServer pdb, int[] parrMembers, Object[] parrValues, int[] parrSorts) throws SQLException
	{
		StringBuilder lsb = new StringBuilder(mstrSelect);

		for (int i = 0; i < parrMembers.length; i++)
			lsb.append(i == 0 ? " WHERE " : " AND ").append(Column(parrMembers[i])).append(parrValues[i] instanceof String ? " LIKE ?" : " = ?");
		return Query(pdb, lsb.append(OrderBy(parrSorts)).toString(), parrValues);
	}

	public ResultSet SelectByKey(SQLServer pdb, UUID pidKey) throws SQLException
	{
		return Query(pdb, mstrSelect + " WHERE [PK] = ?", pidKey);
	}

	public ResultSet SelectAllSort(SQLServer pdb, int[] parrSorts) throws SQLException
	{
		return Query(pdb, mstrSelect + OrderBy(parrSorts));
	}

	private String OrderBy(int[] parrSorts)
	{
		StringBuilder lsb = new StringBuilder(" ORDER BY ");

		if (parrSorts != null)
			for (int llngSort : parrSorts)
				lsb.append(llngSort == Integer.MIN_VALUE ? Column(0) + " DESC" : llngSort < 0 ? Column(-llngSort) + " DESC" : Column(llngSort)).append(", ");
		return lsb.append("[PK]").toString();
	}

	/**
	 * Runs a query with its values as parameters; the result stays open until pdb disconnects.
	 */
	static ResultSet Query(SQLServer pdb, String pstrSQL, Object... parrValues) throws SQLException
	{
		PreparedStatement lstmt = pdb.getConnection().prepareStatement(pstrSQL);

		for (int i = 0; i < parrValues.length; i++)
			lstmt.setObject(i + 1, Value(parrValues[i]));
		return lstmt.executeQuery();
	}

	/**
	 * Each criterion is SQL put after the column of its alias; a sort is an alias or SQL. The result
	 * has the key, a column :<Member> for each member and a column per path used here or in
	 * SQLColumnFromAlias, named as the path without brackets.
	 */
	public ResultSet SelectForReports(SQLServer pdb, String[] parrAliases, String[] parrCriteria, String[] parrSorts)
		throws SQLException, JewelEngineException
	{
		StringBuilder lsbWhere = new StringBuilder();
		StringBuilder lsbOrder = new StringBuilder(" ORDER BY ");
		StringBuilder lsb = new StringBuilder("SELECT t.[PK]");

		for (int i = 0; i < parrAliases.length; i++)
			lsbWhere.append(i == 0 ? " WHERE " : " AND ").append(SQLColumnFromAlias(parrAliases[i])).append(parrCriteria[i]);
		for (String lstrSort : parrSorts)
			lsbOrder.append(lstrSort.startsWith("[:") ? SQLColumnFromAlias(lstrSort) : lstrSort).append(", ");
		for (int i = 0; i < marrColumns.length; i++)
			lsb.append(", t.").append(Column(i)).append(" AS [:").append(marrColumns[i]).append("]");
		for (Map.Entry<String, String> lobjPath : marrPaths.entrySet())
			if (lobjPath.getKey().indexOf(':', 2) > 0)
				lsb.append(", ").append(lobjPath.getValue()).append(" AS ").append(lobjPath.getKey());
		lsb.append(" FROM ").append(Storage()).append(" t");
		for (String[] larrJoin : marrJoins.values())
			lsb.append(larrJoin[2]);
		lsb.append(lsbWhere).append(lsbOrder).append("t.[PK]");
		return pdb.getConnection().createStatement().executeQuery(lsb.toString());
	}

	/**
	 * The column of a path such as [:Equipment:Owning Location:Entity:Name], each step but the last
	 * following a reference of the schema; its joins are added to this entity's reports.
	 */
	public String SQLColumnFromAlias(String pstrAlias) throws SQLException, JewelEngineException
	{
		String[] larrSteps = pstrAlias.substring(2, pstrAlias.length() - 1).split(":");
		String lstrPath = "[";
		String[] larrJoin = new String[] {"t", mstrTable, null};

		if (marrPaths.containsKey(pstrAlias))
			return marrPaths.get(pstrAlias);
		for (int i = 0; i < larrSteps.length - 1; i++)
		{
			lstrPath = lstrPath + ":" + larrSteps[i];
			if (!marrJoins.containsKey(lstrPath))
			{
				String lstrAlias = "j" + marrJoins.size();
				String lstrTable = Reference(larrJoin[1], larrSteps[i]);
				marrJoins.put(lstrPath, new String[] {lstrAlias, lstrTable, " LEFT JOIN [" + lstrTable + "] " + lstrAlias + " ON "
						+ lstrAlias + ".[PK] = " + larrJoin[0] + ".[" + larrSteps[i] + "]"});
			}
			larrJoin = marrJoins.get(lstrPath);
		}
		marrPaths.put(pstrAlias, larrJoin[0] + ".[" + larrSteps[larrSteps.length - 1] + "]");
		return marrPaths.get(pstrAlias);
	}

	private static String Reference(String pstrTable, String pstrColumn) throws SQLException, JewelEngineException
	{
		MasterDB ldb = new MasterDB();

		try (ResultSet lrs = ldb.getConnection().getMetaData().getImportedKeys(null, null, pstrTable))
		{
			while (lrs.next())
				if (lrs.getString("FKCOLUMN_NAME").equals(pstrColumn))
					return lrs.getString("PKTABLE_NAME");
		}
		finally
		{
			ldb.Disconnect();
		}
		throw new JewelEngineException("No reference " + pstrTable + "." + pstrColumn);
	}
}
