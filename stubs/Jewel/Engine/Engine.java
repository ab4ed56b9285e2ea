// Stand-in for the host engine that loads this plug-in (not the real engine): the signed-in user
// and namespace, the entities and the work instances of the records. An entity's key is the GUID
// the plug-in names it by, looked up in the catalog table tblEntity.
package Jewel.Engine;

import Jewel.Engine.Implementation.Entity;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Engine
{
	private static UUID midNameSpace;
	private static UUID midUser;
	private static final Map<UUID, ObjectBase> marrInstances = new ConcurrentHashMap<UUID, ObjectBase>();

	/**
	 * The host's part: a user signs in to a namespace, which starts a new session with no work
	 * instances loaded.
	 */
	public static void SignIn(UUID pidNameSpace, UUID pidUser)
	{
		midNameSpace = pidNameSpace;
		midUser = pidUser;
		marrInstances.clear();
		Entity.Reset();
	}

	public static UUID getCurrentUser()
	{
		return midUser;
	}

	public static UUID getCurrentNameSpace()
	{
		return midNameSpace;
	}

	public static UUID FindEntity(UUID pidNameSpace, UUID pidObject) throws JewelEngineException
	{
		return Entity.GetInstance(pidObject).getKey();
	}

	/**
	 * A new record when pidKey is null; otherwise the instance last saved or loaded under that key
	 * in this session, read from the database the first time.
	 */
	public static ObjectBase GetWorkInstance(UUID pidEntity, UUID pidKey) throws JewelEngineException, SQLException
	{
		Entity lrefEntity;

		if ((pidKey != null) && marrInstances.containsKey(pidKey))
			return marrInstances.get(pidKey);
		lrefEntity = Entity.GetInstance(pidEntity);
		return Build(lrefEntity, pidKey, (pidKey == null ? new Object[lrefEntity.getMembers().length] : lrefEntity.Load(pidKey)));
	}

	/**
	 * The record on the current row of a result of SelectByMembers, SelectByKey or SelectAllSort.
	 */
	public static ObjectBase GetWorkInstance(UUID pidEntity, ResultSet prsRecords) throws SQLException, JewelEngineException
	{
		Entity lrefEntity = Entity.GetInstance(pidEntity);

		return Build(lrefEntity, UUID.fromString(prsRecords.getString(1)), lrefEntity.ReadMembers(prsRecords));
	}

	private static ObjectBase Build(Entity prefEntity, UUID pidKey, Object[] parrMembers) throws JewelEngineException
	{
		ObjectBase lobjResult = prefEntity.NewObject();

		lobjResult.Setup(prefEntity, midNameSpace, pidKey, parrMembers);
		lobjResult.Initialize();
		if (pidKey != null)
			Keep(lobjResult);
		return lobjResult;
	}

	public static void Keep(ObjectBase pobjInstance)
	{
		marrInstances.put(pobjInstance.getKey(), pobjInstance);
	}
}
