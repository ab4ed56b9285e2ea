// Stand-in for the host engine that loads this plug-in (not the real engine): a record of an
// entity, the base of every plug-in class. Entities without a plug-in class load as this class.
package Jewel.Engine.SysObjects;

import Jewel.Engine.DataAccess.SQLServer;
import Jewel.Engine.Engine;
import Jewel.Engine.Implementation.Entity;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.UUID;

public class ObjectBase
{
	private Entity mrefEntity;
	private UUID midNameSpace;
	private UUID midKey;
	private Object[] marrMembers;
	private Object[] marrStored;

	/**
	 * The engine's part: binds a new instance to its entity and to the values it was loaded with.
	 */
	public void Setup(Entity prefEntity, UUID pidNameSpace, UUID pidKey, Object[] parrMembers)
	{
		mrefEntity = prefEntity;
		midNameSpace = pidNameSpace;
		midKey = pidKey;
		marrMembers = parrMembers;
		marrStored = parrMembers.clone();
	}

	public void Initialize() throws JewelEngineException
	{
	}

	/**
	 * Returns "" when the data may be saved, or the message that refuses it.
	 */
	public String OnValidate(Object[] parrData)
	{
		return "";
	}

	public void Calculate(Object[] parrData) throws Exception
	{
	}

	public Object getAt(int plngIndex)
	{
		return marrMembers[plngIndex];
	}

	public void setAt(int plngIndex, Object pobjValue)
	{
		marrMembers[plngIndex] = pobjValue;
	}

	public UUID getKey()
	{
		return midKey;
	}

	public UUID getNameSpace()
	{
		return midNameSpace;
	}

	public String getLabel()
	{
		return (marrMembers[0] == null ? null : marrMembers[0].toString());
	}

	public Object[] getData()
	{
		return marrMembers.clone();
	}

	/**
	 * Runs OnValidate on the data while the members still hold their stored values, then takes the
	 * data into the members and initializes the record again.
	 */
	public void Validate(Object[] parrData) throws JewelEngineException
	{
		String lstrMessage = OnValidate(parrData);

		if ((lstrMessage != null) && (lstrMessage.length() > 0))
			throw new JewelEngineException(lstrMessage);
		System.arraycopy(parrData, 0, marrMembers, 0, marrMembers.length);
		Initialize();
	}

	/**
	 * True when the record is saved and the data equals the values it was last saved or loaded
	 * with.
	 */
	public boolean CheckSaved(Object[] parrData)
	{
		return (midKey != null) && Arrays.equals(marrStored, parrData);
	}

	/**
	 * Inserts or updates the record through the given connection, without validating it.
	 */
	public void SaveToDb(SQLServer pdb) throws JewelEngineException, SQLException
	{
		midKey = mrefEntity.Save(pdb, midKey, marrMembers);
		marrStored = marrMembers.clone();
		Engine.Keep(this);
	}
}
