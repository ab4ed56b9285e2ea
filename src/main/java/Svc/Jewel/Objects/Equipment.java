/*
 * Equipment record that fills field 11 from field 10 during validation and can build its default
 * components. BuildDefault refuses to run if any component already has this equipment as origin.
 * Otherwise it creates one Component for each compatibility row of the model given in the
 * parameters, all in one write transaction. It then reports the result by throwing AgirException.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;
import Jewel.Engine.Implementation.Entity;
import Jewel.Engine.Interfaces.IEntity;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Equipamentos de uma localizacao.
 */
public class Equipment extends ObjectBase {
	public static Equipment GetInstance(UUID pidNameSpace, UUID pidKey) throws InvocationTargetException, JewelEngineException,	SQLException {
		return (Equipment)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Equipment), pidKey);
	}

	public void Initialize() {

	}

	/**
	 * Returns an empty string on the normal path. On an exception it returns the message of the
	 * deepest cause, or a fixed text when that message is null or empty.
	 */
	public String OnValidate(Object[] parrData) {
		try {
			// Field 11 falls back to the value of field 10 when it holds no key.
			if (!(parrData[11] != null && parrData[11] instanceof UUID)) {
				parrData[11] = parrData[10];
			}
			return "";
		} catch (Throwable e) {
			Throwable cause = e;
			while (cause.getCause() != null)
				cause = cause.getCause();
			if (cause.getMessage() != null && !cause.getMessage().isEmpty())
				return cause.getMessage();
			else	return "Unknown error.";
		}
	}

	/**
	 * parrParams[0] supplies text for the temporary serial numbers, and parrParams[1] is the key
	 * matched against compatibility member 0. Both the key test and CheckSaved must pass before
	 * anything runs.
	 */
	public void BuildDefault(Object[] parrParams) throws AgirException {
		if (getKey() == null || !CheckSaved(parrParams))
			throw new AgirException("Deve gravar a definição do equipamento antes de criar as peças.");
		try {
			int i = 1;
			IEntity lrefComponents = Entity.GetInstance(Jewel.Engine.Engine.FindEntity(getNameSpace(), Constants.GUID_Component));
			int larrMembers[] = new int[1];
			Object larrParams[] = new Object[1];
			larrMembers[0] = 2;
			larrParams[0] = getKey();
			MasterDB ldbRead = new MasterDB();
			// Member 2 of a component is the origin equipment set below, so any match means the
			// defaults were already built and nothing is created.
			ResultSet lrsComponents = lrefComponents.SelectByMembers(ldbRead, larrMembers, larrParams, new int[0]);
			if (lrsComponents.next()) {
				lrsComponents.close();
				ldbRead.Disconnect();
				throw new AgirException("Esta máquina já tem componentes criados.");
			}
			lrsComponents.close();
			IEntity lrefCompatibility = Entity.GetInstance(Jewel.Engine.Engine.FindEntity(getNameSpace(), Constants.GUID_Compatibility));
			larrMembers = new int[2];
			larrMembers[0] = 0;
			larrMembers[1] = 2;
			larrParams = new Object[2];
			larrParams[0] = (UUID)parrParams[1];
			// Only compatibility rows whose member 2 is true are used.
			larrParams[1] = true;
			MasterDB ldbWrite = new MasterDB();
			ldbWrite.BeginTrans(1);
			try {
				// Reuses the read connection opened for the existence check.
				ResultSet lrsCompatibility = lrefCompatibility.SelectByMembers(ldbRead, larrMembers, larrParams, new int[0]);
				for (;lrsCompatibility.next();) {
					Compatibility lobjCompat = Compatibility.GetInstance(getNameSpace(), lrsCompatibility);
					// Create component.
					Component lobjComp = Component.GetInstance(getNameSpace(), (UUID)null);
					// Serials are numbered from 1 in result order, e.g. "tmp - " plus
					// parrParams[0] plus " - 1", then " - 2".
					lobjComp.setAt(0, "tmp - " + ((String)parrParams[0]) + " - " + Integer.toString(i));	// SERIAL_NBR
					lobjComp.setAt(1, (UUID)lobjCompat.getAt(1));						// COMP_MODEL
					lobjComp.setAt(2, getKey());										// ORIG_EQUIP
					lobjComp.setAt(3, null);											// CURRENT_EQUIP
					// The warranty fields are copied from this equipment's fields 2 and 3.
					lobjComp.setAt(4, getAt(2));										// WARRANTY_MONTH
					lobjComp.setAt(5, getAt(3));										// WARRANT_YEAR
					lobjComp.setAt(6, null);											// CURRENT_STOCK
					lobjComp.setAt(7, null);											// ORIG_STOCK
					lobjComp.setAt(8, null);											// TECHNICIAN
					lobjComp.setAt(9, null);											// OWNING_LOCATION
					lobjComp.setAt(10, null);											// CURRENT_LOCATION
					lobjComp.setAt(11, Constants.CompState_Operational);				// COMP_STATE
					lobjComp.setAt(12, null);											// COMP_MALFCT
					lobjComp.SaveToDb(ldbWrite);
					i++;
				}
				lrsCompatibility.close();
				ldbRead.Disconnect();
			} catch (Exception e) {
				ldbWrite.Rollback();
				ldbWrite.Disconnect();
				try { ldbRead.Disconnect(); } catch (Throwable e1) {}
				throw e;
			}
			ldbWrite.Commit();
			ldbWrite.Disconnect();
			ldbRead.Disconnect();
			// i starts at 1 and grows by one per component, so 1 here means no compatibility row
			// matched.
			if (i == 1)
				throw new AgirException("Não foram definidos componentes para criar automaticamente.");
			else	throw new AgirException("Componentes criados com sucesso.");
		} catch (AgirException e) {
			throw e;
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
	}
}
