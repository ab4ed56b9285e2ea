// Stand-in for the host engine that loads this plug-in (not the real engine): an entity, the
// table of its records and the queries on it.
package Jewel.Engine.Interfaces;

import Jewel.Engine.DataAccess.SQLServer;
import Jewel.Engine.SysObjects.JewelEngineException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public interface IEntity
{
	interface IMember
	{
		String ColumnForTableDrop();
	}

	UUID getKey();

	String Storage();

	IEntity getDefObject();

	IMember[] getMembers();

	ResultSet SelectByMembers(SQLServer pdb, int[] parrMembers, Object[] parrValues, int[] parrSorts) throws SQLException;

	ResultSet SelectByKey(SQLServer pdb, UUID pidKey) throws SQLException;

	ResultSet SelectAllSort(SQLServer pdb, int[] parrSorts) throws SQLException;

	ResultSet SelectForReports(SQLServer pdb, String[] parrAliases, String[] parrCriteria, String[] parrSorts)
		throws SQLException, JewelEngineException;

	String SQLColumnFromAlias(String pstrAlias) throws SQLException, JewelEngineException;
}
