/*
 * Incident is an engine-backed record whose values are read and written by slot index through
 * getAt and setAt. OnValidate fills default slots and checks that the request, equipment,
 * component, malfunction subtype, replacement component and chosen action agree, then reserves a
 * TSD number from a per-device sequence table. Confirm applies the chosen action to the components
 * and writes Transaction rows, closing the incident inside one database transaction. PrintReport
 * and PrintByTech build HTML from one sorted result set whose cursor is shared by nested Print
 * helpers. Each helper consumes rows while its grouping key holds, then returns true when a new
 * group starts or false when rows run out.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;
import Jewel.Engine.Implementation.Entity;
import Jewel.Engine.Implementation.User;
import Jewel.Engine.Interfaces.IEntity;
import Jewel.Engine.Interfaces.IUser;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;
import Jewel.Engine.SysObjects.R;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.apache.ecs.Element;
import org.apache.ecs.html.Div;
import org.apache.ecs.html.IMG;
import org.apache.ecs.html.Span;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

/**
 * Slot numbers used below follow the layout listed at the top of Confirm; slots 19 and 20 hold the
 * TSD number and the device IMEI, as the comments in OnValidate note.
 */
public class Incident extends ObjectBase {

	/**
	 * Resolves the Incident entity for the namespace through Constants.GUID_Incident, then loads
	 * the work instance stored under pidKey; the cast relies on that entity producing Incident
	 * objects.
	 */
	public static Incident GetInstance(UUID pidNameSpace, UUID pidKey) throws InvocationTargetException, JewelEngineException, SQLException {
		return (Incident)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Incident), pidKey);
	}

	/**
	 * Builds the instance from the row the caller has already positioned prsRecords on; the cursor
	 * is not moved here.
	 */
	public static Incident GetInstance(UUID pidNameSpace, ResultSet prsRecords) throws SQLException, JewelEngineException {
		return (Incident)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Incident), prsRecords);
	}

	
	/**
	 * No setup is needed; every value lives in the engine-managed slots.
	 */
	public void Initialize() {
	}

	
	/**
	 * Returns an empty string when parrData is acceptable, or else a user-facing message, and
	 * fills missing defaults into parrData as it goes. It checks in a fixed order: a closed stored
	 * record first, then the defaults, then the required request, then the object links, then the
	 * action rules, then the malfunction text, and finally TSD numbering. The checks read only
	 * object slots and the action constants, so changing that order changes which message a user
	 * sees first.
	 */
	public String OnValidate(Object[] parrData) {
		// Tests the state already stored on this object, not the incoming slot 12, so a record
		// that is already closed rejects every edit whatever the caller sends.
		if (this.getAt(12) instanceof UUID && ((UUID)this.getAt(12)).equals(Constants.GenState_Closed))
			return "Uma vez confirmada, a avaria não pode ser alterada.";
		// Slot 0 must be filled before the replacement check further down, which compares the
		// replacement's holder against parrData[0].
		if (parrData[0] == null)
			parrData[0] = Engine.getCurrentUser();
		if (parrData[1] == null) {
			// Truncates the current time to midnight in the default time zone. A report validated
			// at 15:42 gets 00:00:00.000 of that same day.
			Calendar ldtToday = Calendar.getInstance();
			ldtToday.getTime();
			ldtToday.set(Calendar.HOUR_OF_DAY, 0);
			ldtToday.set(Calendar.MINUTE, 0);
			ldtToday.set(Calendar.SECOND, 0);
			ldtToday.set(Calendar.MILLISECOND, 0);
			parrData[1] = new Timestamp(ldtToday.getTimeInMillis());
		}
		// A new record with no state starts in the open state.
		if (parrData[12] == null)
			parrData[12] = Constants.GenState_Open;
		// A non-UUID or null request slot is rejected, so an incident can exist only against a
		// request.
		if (!(parrData[11] instanceof UUID))
			return "Novas avarias devem ser registadas nos seus pedidos de assistência respectivos, através da opção Pedidos de Assistência.";
		Equipment lobjEquip;
		Component lobjComp, lobjComp2;
		MalfType lobjType;
		MalfSubtype lobjSubt;
		CompModel lobjModel, lobjModel2;
		try {
			// Slot 2 of the request serves as the location. It fills slot 14 when that is empty,
			// and it is the value the equipment's slot 11 must match.
			Request lobjReq = Request.GetInstance(this.getNameSpace(), (UUID)parrData[11]);
			if (parrData[14] == null)
				parrData[14] = (UUID)lobjReq.getAt(2);
			lobjEquip = null;
			// An equipment whose slot 11 is not a UUID fails the location test as well as one
			// placed somewhere else.
			if (parrData[2] instanceof UUID && parrData[2] != null) {
				lobjEquip = Equipment.GetInstance(this.getNameSpace(), (UUID)parrData[2]);
				if (!(lobjEquip.getAt(11) instanceof UUID) || !((UUID)lobjEquip.getAt(11)).equals((UUID)lobjReq.getAt(2)))
					return "Esse equipamento não se encontra actualmente nesta instalação.";
			}
			lobjComp = null;
			lobjModel = null;
			// A faulty component needs an equipment, must have its slot 3 equal to that
			// equipment's key, and has its model loaded from component slot 1 for the checks that
			// follow.
			if (parrData[4] instanceof UUID && parrData[4] != null) {
				if (lobjEquip == null)
					return "Não pode especificar uma peça avariada sem especificar a máquina.";
				lobjComp = Component.GetInstance(this.getNameSpace(), (UUID)parrData[4]);
				lobjModel = CompModel.GetInstance(this.getNameSpace(), (UUID)lobjComp.getAt(1));
				if (!(lobjComp.getAt(3) instanceof UUID) || !((UUID)lobjComp.getAt(3)).equals(lobjEquip.getKey()))
					return "Essa peça não se encontra actualmente instalada nessa máquina.";
			}
			lobjSubt = null;
			lobjType = null;
			// A subtype needs a component. The subtype's slot 1 gives the malfunction type, and
			// that type's slot 3 must equal the component model's slot 1.
			if (parrData[5] instanceof UUID && parrData[5] != null) {
				if (lobjComp == null)
					return "Não pode especificar uma avaria sem especificar a peça avariada.";
				lobjSubt = MalfSubtype.GetInstance(this.getNameSpace(), (UUID)parrData[5]);
				lobjType = MalfType.GetInstance(this.getNameSpace(), (UUID)lobjSubt.getAt(1));
				if (!((UUID)lobjType.getAt(3)).equals(lobjModel.getAt(1)))
					return "O tipo da avaria seleccionada não corresponde ao tipo da peça seleccionada.";
			}
			lobjComp2 = null;
			lobjModel2 = null;
			// A replacement component does not need an equipment here, but its slot 8 must equal
			// the technician in parrData[0]. When a faulty component is also given, both models'
			// slot 1 must match.
			if (parrData[7] instanceof UUID && parrData[7] != null) {
				lobjComp2 = Component.GetInstance(this.getNameSpace(), (UUID)parrData[7]);
				lobjModel2 = CompModel.GetInstance(this.getNameSpace(), (UUID)lobjComp2.getAt(1));
				if (!(lobjComp2.getAt(8) instanceof UUID) || !((UUID)lobjComp2.getAt(8)).equals((UUID)parrData[0]))
					return "Essa peça de substituição não se encontra actualmente na posse do técnico.";
				if (lobjModel != null && !((UUID)lobjModel2.getAt(1)).equals((UUID)lobjModel.getAt(1)))
					return "O tipo de peça de substituição não corresponde ao tipo da peça avariada.";
			}
		} catch (Throwable e) {
			// Walks to the deepest cause, so any failure loading the linked objects becomes a
			// validation message instead of an exception. An empty or null message becomes a
			// generic text.
			for (; e.getCause() != null; e = e.getCause());
			if (e.getMessage() != null && !"".equals(e.getMessage()))
				return e.getMessage();
			else
				return "Unknown error.";
		}
		// Pairs each action with the components it allows. None and Maintenance take no
		// replacement. Local and Removed need the faulty part and take no replacement. Replaced
		// needs both parts, and the replacement must not belong to the machine. Returned needs
		// both parts, and the replacement must belong to it. ReturnOnly takes no faulty part and
		// needs a replacement that belongs to the machine. Other action UUIDs pass untouched.
		if (parrData[13] instanceof UUID) {
			if (((UUID)parrData[13]).equals(Constants.Action_None) && lobjComp2 != null)
				return "A acção Nenhuma Acção não pode incluir peça de substituição.";
			if (((UUID)parrData[13]).equals(Constants.Action_Local) && lobjComp == null)
				return "Não pode especificar a acção Correção Local sem indicar a peça avariada.";
			if (((UUID)parrData[13]).equals(Constants.Action_Local) && lobjComp2 != null)
				return "A acção Correção Local não pode incluir peça de substituição.";
			if (((UUID)parrData[13]).equals(Constants.Action_Removed) && lobjComp == null)
				return "Não pode especificar a acção Remoção Simples sem indicar a peça avariada.";
			if (((UUID)parrData[13]).equals(Constants.Action_Removed) && lobjComp2 != null)
				return "A acção Remoção Simples não pode incluir peça de substituição.";
			if (((UUID)parrData[13]).equals(Constants.Action_Replaced) && lobjComp == null)
				return "Não pode especificar a acção Remoção com Substituição sem indicar a peça avariada.";
			if (((UUID)parrData[13]).equals(Constants.Action_Replaced) && lobjComp2 == null)
				return "Não pode especificar a acção Remoção com Substituição sem indicar a peça de substituição.";
			// Earlier tests guarantee that lobjComp and lobjComp2 are set by this point. lobjEquip
			// is set too, because a faulty component can only be accepted with an equipment.
			// Replacement slot 2 equal to the equipment key marks a machine-owned part.
			if (((UUID)parrData[13]).equals(Constants.Action_Replaced)
					&& lobjComp2.getAt(2) instanceof UUID && ((UUID)lobjComp2.getAt(2)).equals(lobjEquip.getKey()))
				return "A peça de substituição pertence ao cadastro da máquina. Deve especificar a acção Devolução à Máquina.";
			if (((UUID)parrData[13]).equals(Constants.Action_Returned) && lobjComp == null)
				return "Não pode especificar a acção Devolução com Substituição sem indicar a peça a remover.";
			if (((UUID)parrData[13]).equals(Constants.Action_Returned) && lobjComp2 == null)
				return "Não pode especificar a acção Devolução com Substituição sem indicar a peça a repôr.";
			// Same ownership test as the Replaced rule but inverted: a part whose slot 2 is absent
			// or points elsewhere is rejected for Returned.
			if (((UUID)parrData[13]).equals(Constants.Action_Returned)
					&& (!(lobjComp2.getAt(2) instanceof UUID) || !((UUID)lobjComp2.getAt(2)).equals(lobjEquip.getKey())))
				return "A peça a devolver não pertence ao cadastro da máquina. Não pode especificar a acção Devolução com Substituição.";
			if (((UUID)parrData[13]).equals(Constants.Action_ReturnOnly) && lobjComp != null)
				return "A acção Devolução Simples não pode incluir peça a remover.";
			if (((UUID)parrData[13]).equals(Constants.Action_ReturnOnly) && lobjComp2 == null)
				return "Não pode especificar a acção Devolução Simples sem indicar a peça a instalar.";
			// ReturnOnly forbids a faulty component, so nothing above guarantees an equipment; a
			// null lobjEquip is tested here before its key is read.
			if (((UUID)parrData[13]).equals(Constants.Action_ReturnOnly)
					&& (lobjEquip == null || !(lobjComp2.getAt(2) instanceof UUID) || !((UUID)lobjComp2.getAt(2)).equals(lobjEquip.getKey())))
				return "A peça a devolver não pertence ao cadastro da máquina. Não pode especificar a acção Devolução Simples.";
			if (((UUID)parrData[13]).equals(Constants.Action_Maintenance) && lobjComp2 != null)
				return "A acção Manutenção não pode incluir peça de substituição.";
		}

		 // Without a subtype or non-empty free text in slot 6, only the five listed actions may
		 // pass. A missing or non-UUID action therefore always needs one of the two.
		 if (lobjSubt == null && (parrData[6] == null || "".equals((String)parrData[6])) 
		    && (!(parrData[13] instanceof UUID) 
		        || (!((UUID)parrData[13]).equals(Constants.Action_Returned) 
		         && !((UUID)parrData[13]).equals(Constants.Action_ReturnOnly) 
                         && !((UUID)parrData[13]).equals(Constants.Action_Maintenance)
		         && !((UUID)parrData[13]).equals(Constants.Action_None) 
		         && !((UUID)parrData[13]).equals(Constants.Action_ReloadTape)	       )))
			return "Deve especificar o campo Avaria ou o campo Avaria Misc, ou especificar as acções Devolução com Substituição, Nenhuma, Devolução Simples, Substituição de Rolo ou Manutenção.";
		
		// generate the TSD number if it is missing
		if (parrData[19] == null) // tsd
		{ 
			// The number is reserved only while slot 19 is empty. Slot 20 selects the device by
			// IMEI, and without it the web application's default IMEI is used. getNextSequence
			// writes its sequence row at once on its own connection, so the number is taken before
			// the incident itself is saved.
			try {
			MobileDevice lobjMobDevice;
			if (parrData[20] != null) // mobile device IMEI
			{
				lobjMobDevice  = getMobileDevice(parrData[20].toString());
			} else { // otherwise fall back to the default device
				 lobjMobDevice = getMobileDevice(Constants.AGIR_WEBAPP_IMEI);	
			}
		    // next value comes from the sequence table
		    parrData[19] = generateTSDNumberForIncident((Integer)lobjMobDevice.getAt(1), getNextSequence(lobjMobDevice));	
			} catch (InvocationTargetException e) {
				// Each checked failure, including an unknown IMEI, is handed back as the
				// validation message instead of propagating.
				return e.getMessage();
			} catch (SQLException e) {
				return e.getMessage();
			} catch (JewelEngineException e) {
				return e.getMessage();
			} catch (AgirException e) {
				return e.getMessage();
			}
		}
		// Reaching here means every rule passed.
		return "";
	}
	
	// Format: A.<year>.<device code>.<operator number>.<sequence>
	private String generateTSDNumberForIncident(int deviceCode, int nextSequence) throws AgirException {
		
		// The operator number comes from the current user's UserDecoration slot 2, parsed from its
		// text form. A non-numeric value throws NumberFormatException out of this method. A user
		// without a decoration gets DEFAULT_OPERATOR_NUMBER.
		UUID current = Engine.getCurrentUser();
		UserDecoration userDecor = UserDecoration.GetByUser(Engine.getCurrentNameSpace(), current);

		int operatornumber;
		if (userDecor != null) 
		{
		    operatornumber = Integer.parseInt((userDecor.getAt(2)).toString());
		    
		} else 
		{
			operatornumber = Constants.DEFAULT_OPERATOR_NUMBER;
		}

		StringBuilder builder = new StringBuilder();
		builder.append("A");
		builder.append(Constants.TSD_SEPARATOR);
		// Uses the year of the current clock, not the incident's slot 1 date.
		builder.append(Calendar.getInstance().get(Calendar.YEAR));
		builder.append(Constants.TSD_SEPARATOR);
		// Padding only widens numbers. Device 7, operator 3 and sequence 42 give A, the year, 07,
		// 03 and 000042 joined by TSD_SEPARATOR. A device code of 123 stays three digits, and a
		// sequence above 999999 grows to seven.
		builder.append(String.format("%02d", deviceCode));

		builder.append(Constants.TSD_SEPARATOR);
		builder.append(String.format("%02d",operatornumber));

		builder.append(Constants.TSD_SEPARATOR);
		builder.append(String.format("%06d", nextSequence));

		return builder.toString();
	}
	
	/**
	 * Static synchronized locks on the class, so within one JVM no two callers can read the same
	 * last value and save the same next one. It reads the device's sequence rows, takes the last
	 * one, writes a new row holding the device key, the next number as text and the current time,
	 * and returns that number.
	 */
	private static synchronized int getNextSequence(MobileDevice lobjMobDevice) throws InvocationTargetException, JewelEngineException, SQLException, AgirException {
		Timestamp time = new Timestamp((new java.util.Date()).getTime());
		ResultSet lrsInfo;
		ArrayList<ObjectBase> larrAux = new ArrayList<ObjectBase>();
		MasterDB ldbMaster;
		IEntity lrefEntitySequence;
		int nextSequence;

		// Entity lookup and connection failures are wrapped into AgirException before any database
		// work starts.
		try { 
			lrefEntitySequence = Entity.GetInstance(Engine.FindEntity(Engine.getCurrentNameSpace(), Constants.GUID_TSDSequence));
			ldbMaster = new MasterDB();
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}

		try {
		// Selects rows whose member 0 equals the device key, ordered by member 2, which is the
		// time stamp this method writes into each new row.
		lrsInfo = lrefEntitySequence.SelectByMembers(ldbMaster, new int[]{0}, new Object[]{lobjMobDevice.getKey()}, new int[]{2});
		} catch (Throwable e) {
			// Cleanup errors are swallowed so the select failure is what the caller sees.
			try {
				ldbMaster.Disconnect();
			} catch (Throwable e2) {
			}
			throw new AgirException(e.getMessage(), e);
		}

		try {
			while (lrsInfo.next())
				larrAux.add(Engine.GetWorkInstance(lrefEntitySequence.getKey(), lrsInfo));
			
			// The new row is created with a null key and filled in before SaveToDb.
			TSDSequence newSequence = TSDSequence.GetInstance(Engine.getCurrentNameSpace(), (UUID)null);
				newSequence.setAt(0, lobjMobDevice.getKey());
				newSequence.setAt(2, time);
				// continue from the device's newest sequence record, or start at 1
				if (larrAux.size() == 0) {
						newSequence.setAt(1, Constants.START_SEQUENCE_NUMBER);
						nextSequence = 1;
					} else
					{
						TSDSequence lobjSequence = (TSDSequence)larrAux.get(larrAux.size() - 1);
						// Slot 1 is stored as text and must parse as an integer. A last row
						// holding "41" leads to a new row "42" and a return value of 42.
						int temp = Integer.parseInt((String)lobjSequence.getAt(1)) + 1;
						newSequence.setAt(1, String.valueOf(temp));
						nextSequence = temp;
					}
				
				newSequence.SaveToDb(ldbMaster);
		} catch (Throwable e) {
			try {
				lrsInfo.close();
			} catch (Throwable e2) {
			}
			try {
				ldbMaster.Disconnect();
			} catch (Throwable e2) {
			}
			throw new AgirException(e.getMessage(), e);
		}

		try {
			// A close or disconnect error on this path is reported as an AgirException after the
			// new sequence row has already been saved.
			lrsInfo.close();
		} catch (Throwable e) {
			try {
				ldbMaster.Disconnect();
			} catch (Throwable e2) {
			}
			throw new AgirException(e.getMessage(), e);
		}
		
		try {
			ldbMaster.Disconnect();
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
		
		return nextSequence;
	}

	/**
	 * Looks up the device whose member 0 equals the IMEI, without ordering. The connection is
	 * released before the result is examined.
	 */
	private MobileDevice getMobileDevice(String imei) throws AgirException   {
		ResultSet lrsInfo;
		ArrayList<ObjectBase> larrAux = new ArrayList<ObjectBase>();
		MasterDB ldbMaster;
		IEntity lrefEntityMobileDevice;
		try {
			lrefEntityMobileDevice = Entity.GetInstance(Engine.FindEntity(Engine.getCurrentNameSpace(), Constants.GUID_MobileDevice));
			ldbMaster = new MasterDB();
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}

		try {
			lrsInfo = lrefEntityMobileDevice.SelectByMembers(ldbMaster, new int[] { 0 }, new Object[] { imei }, new int[0]);
		} catch (Throwable e) {
			try {
				ldbMaster.Disconnect();
			} catch (Throwable e2) {
			}
			throw new AgirException(e.getMessage(), e);
		}

		try {
			// All matching rows are collected; with duplicates, the first one returned wins.
			while (lrsInfo.next())
				larrAux.add(Engine.GetWorkInstance(lrefEntityMobileDevice.getKey(), lrsInfo));
		} catch (Throwable e) {
			try {
				lrsInfo.close();
			} catch (Throwable e2) {
			}
			try {
				ldbMaster.Disconnect();
			} catch (Throwable e2) {
			}
			throw new AgirException(e.getMessage(), e);
		}

		try {
			lrsInfo.close();
		} catch (Throwable e) {
			try {
				ldbMaster.Disconnect();
			} catch (Throwable e2) {
			}
			throw new AgirException(e.getMessage(), e);
		}
		
		try {
			ldbMaster.Disconnect();
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
        // An unknown IMEI is raised as AgirException, which OnValidate returns as its message.
        if (larrAux.size() == 0) {
        	throw new AgirException("IMEI de dispositivo inválido.");
        }
                
		MobileDevice lobjMobDevice = (MobileDevice)larrAux.get(0);
		return lobjMobDevice;
	}

	/**
	 * Applies the technician action to the components and closes the incident. Completion is
	 * reported by throwing an AgirException whose success message tells the caller, so the method
	 * never returns normally. Preconditions: the object is saved, the parameters match what is
	 * stored, the stored state is not closed, and slot 13 holds an action.
	 */
	public void Confirm(Object[] parrParams) throws AgirException {
		/*
		0: Technician
		1: Timestamp
		2: Equipment
		3: # of paper tapes
		4: Component
		5: Reason
		6: Reason Misc
		7: Replacement Component
		8: Notes
		11: Request
		12: State
		13: Technician Action
		14: Location
		16: Auxiliary Date
		*/
		if (this.getAt(16) == null)
			parrParams[16] = null;
		else if (this.getAt(16) != parrParams[16])
			parrParams[16] = this.getAt(16);
		// The != tests compare references, so any differing object is replaced. Slots 1, 8, 9 and
		// 16 always end up holding the stored values, which keeps them from counting as unsaved
		// changes in CheckSaved.
		if (this.getAt(1) != parrParams[1])
			parrParams[1] = this.getAt(1);
		if (this.getAt(8) != parrParams[8])
			parrParams[8] = this.getAt(8);
		if (this.getAt(9) != parrParams[9])
			parrParams[9] = this.getAt(9);
		// A key of null means the record was never stored; CheckSaved decides whether the
		// remaining parameters differ from the saved ones.
		if (this.getKey() == null || !this.CheckSaved(parrParams))
			throw new AgirException("Deve gravar o relatório de avaria antes de confirmar a acção.");
		// Checks the stored state, so a second confirmation is refused.
		if (((UUID)this.getAt(12)).equals(Constants.GenState_Closed))
			throw new AgirException("A acção deste relatório de avaria já foi confirmada.");
		if (!(parrParams[13] instanceof UUID) || parrParams[13] == null)
			throw new AgirException("Deve especificar a acção a confirmar.");
		try {
			Component lobjComp;
			lobjComp = null;
			// The branches below use these components without null checks. They rely on the action
			// and component pairing that OnValidate enforced before the record could be saved, and
			// that CheckSaved ties to these parameters.
			if (parrParams[4] instanceof UUID && parrParams[4] != null)
				lobjComp = Component.GetInstance(this.getNameSpace(), (UUID)parrParams[4]);
			Component lobjComp2;
			lobjComp2 = null;
			if (parrParams[7] instanceof UUID && parrParams[7] != null)
				lobjComp2 = Component.GetInstance(this.getNameSpace(), (UUID)parrParams[7]);
			// Kept so the in-memory state can be put back if the transaction is rolled back.
			UUID lidState = (UUID)this.getAt(12);
			MasterDB ldb;
			ldb = new MasterDB();
			// All component updates, Transaction rows and the incident's own state change go
			// through ldb in one database transaction. A failure part-way through therefore stores
			// none of them.
			ldb.BeginTrans(1);
			try {
				Transaction lobjTran;
				// Local repair changes no component; it only logs a LocalRepairs transaction with
				// the time, technician and component.
				if (((UUID)parrParams[13]).equals(Constants.Action_Local)) {
					lobjTran = Transaction.GetInstance(this.getNameSpace(), null);
					lobjTran.setAt(0, new Timestamp((new java.util.Date()).getTime()));
					lobjTran.setAt(1, Constants.TranType_LocalRepairs);
					lobjTran.setAt(2, ((UUID)parrParams[0]));
					lobjTran.setAt(3, lobjComp.getKey());
					lobjTran.SaveToDb(ldb);
				}
				// Removal detaches the part from its equipment (slot 3), hands it to the
				// technician (slot 8) and marks it for diagnosis. It copies the reason subtype
				// into slot 12 when one was given, then logs RemoveForRepairs.
				if (((UUID)parrParams[13]).equals(Constants.Action_Removed)) {
					lobjComp.setAt(3, null);
					lobjComp.setAt(8, ((UUID)parrParams[0]));
					lobjComp.setAt(11, Constants.CompState_ForDiagnosis);
					if (parrParams[5] instanceof UUID && parrParams[5] != null)
						lobjComp.setAt(12, (UUID)parrParams[5]);
					lobjComp.SaveToDb(ldb);
					lobjTran = Transaction.GetInstance(this.getNameSpace(), null);
					lobjTran.setAt(0, new Timestamp((new java.util.Date()).getTime()));
					lobjTran.setAt(1, Constants.TranType_RemoveForRepairs);
					lobjTran.setAt(2, ((UUID)parrParams[0]));
					lobjTran.setAt(3, lobjComp.getKey());
					lobjTran.SaveToDb(ldb);
				}
				// Does the same removal steps, then installs the replacement on the equipment in
				// slot 2. The replacement's holder is cleared, and only a ToReplace state becomes
				// Operational while any other state is kept. A PlaceReplacement row is logged for
				// it.
				if (((UUID)parrParams[13]).equals(Constants.Action_Replaced)) {
					lobjComp.setAt(3, null);
					lobjComp.setAt(8, ((UUID)parrParams[0]));
					lobjComp.setAt(11, Constants.CompState_ForDiagnosis);
					if (parrParams[5] instanceof UUID && parrParams[5] != null)
						lobjComp.setAt(12, (UUID)parrParams[5]);
					lobjComp.SaveToDb(ldb);
					lobjTran = Transaction.GetInstance(this.getNameSpace(), null);
					lobjTran.setAt(0, new Timestamp((new java.util.Date()).getTime()));
					lobjTran.setAt(1, Constants.TranType_RemoveForRepairs);
					lobjTran.setAt(2, ((UUID)parrParams[0]));
					lobjTran.setAt(3, lobjComp.getKey());
					lobjTran.SaveToDb(ldb);
					lobjComp2.setAt(3, (UUID)parrParams[2]);
					lobjComp2.setAt(8, null);
					if (((UUID)lobjComp2.getAt(11)).equals(Constants.CompState_ToReplace))
						lobjComp2.setAt(11, Constants.CompState_Operational);
					lobjComp2.SaveToDb(ldb);
					lobjTran = Transaction.GetInstance(this.getNameSpace(), null);
					lobjTran.setAt(0, new Timestamp((new java.util.Date()).getTime()));
					lobjTran.setAt(1, Constants.TranType_PlaceReplacement);
					lobjTran.setAt(2, ((UUID)parrParams[0]));
					lobjTran.setAt(3, lobjComp2.getKey());
					lobjTran.SaveToDb(ldb);
				}
				// Like Replaced, except the removed part goes to diagnosis only when a reason
				// subtype was given and is otherwise marked Operational. The two log rows are
				// RemoveReplacement and ReturnRepaired.
				if (((UUID)parrParams[13]).equals(Constants.Action_Returned)) {
					lobjComp.setAt(3, null);
					lobjComp.setAt(8, ((UUID)parrParams[0]));
					if (parrParams[5] instanceof UUID && parrParams[5] != null) {
						lobjComp.setAt(11, Constants.CompState_ForDiagnosis);
						lobjComp.setAt(12, (UUID)parrParams[5]);
					} else {
						lobjComp.setAt(11, Constants.CompState_Operational);
					}
					lobjComp.SaveToDb(ldb);
					lobjTran = Transaction.GetInstance(this.getNameSpace(), null);
					lobjTran.setAt(0, new Timestamp((new java.util.Date()).getTime()));
					lobjTran.setAt(1, Constants.TranType_RemoveReplacement);
					lobjTran.setAt(2, ((UUID)parrParams[0]));
					lobjTran.setAt(3, lobjComp.getKey());
					lobjTran.SaveToDb(ldb);
					lobjComp2.setAt(3, (UUID)parrParams[2]);
					lobjComp2.setAt(8, null);
					if (((UUID)lobjComp2.getAt(11)).equals(Constants.CompState_ToReplace))
						lobjComp2.setAt(11, Constants.CompState_Operational);
					lobjComp2.SaveToDb(ldb);
					lobjTran = Transaction.GetInstance(this.getNameSpace(), null);
					lobjTran.setAt(0, new Timestamp((new java.util.Date()).getTime()));
					lobjTran.setAt(1, Constants.TranType_ReturnRepaired);
					lobjTran.setAt(2, ((UUID)parrParams[0]));
					lobjTran.setAt(3, lobjComp2.getKey());
					lobjTran.SaveToDb(ldb);
				}
				// Only installs the returned part on the equipment and logs ReturnRepaired; no
				// part is removed.
				if (((UUID)parrParams[13]).equals(Constants.Action_ReturnOnly)) {
					lobjComp2.setAt(3, (UUID)parrParams[2]);
					lobjComp2.setAt(8, null);
					if (((UUID)lobjComp2.getAt(11)).equals(Constants.CompState_ToReplace))
						lobjComp2.setAt(11, Constants.CompState_Operational);
					lobjComp2.SaveToDb(ldb);
					lobjTran = Transaction.GetInstance(this.getNameSpace(), null);
					lobjTran.setAt(0, new Timestamp((new java.util.Date()).getTime()));
					lobjTran.setAt(1, Constants.TranType_ReturnRepaired);
					lobjTran.setAt(2, ((UUID)parrParams[0]));
					lobjTran.setAt(3, lobjComp2.getKey());
					lobjTran.SaveToDb(ldb);
				}
				// Each action ends here, so None, Maintenance and any other action only close the
				// incident without touching components.
				this.setAt(12, Constants.GenState_Closed);
				this.SaveToDb(ldb);
				ldb.Commit();
			} catch (Exception e) {
				// Rolls back, releases the connection and restores the previous state in memory
				// before rethrowing; the outer catch wraps the error into AgirException.
				ldb.Rollback();
				ldb.Disconnect();
				this.setAt(12, lidState);
				throw e;
			}
			
			ldb.Disconnect();
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
		
		throw new AgirException("Acção confirmada com sucesso.");
	}

	/**
	 * Builds the incident report grouped by client, location, equipment and component. Filter
	 * members are read by number: 1 is the start date, 2 the end date, 3 a client, and 4 one
	 * location or an array of them. llngLen counts the criteria kept, so the alias and criteria
	 * arrays are sized exactly.
	 */
	public static void PrintReport(UUID pidNameSpace, int[] parrMembers, Object[] parrValues, UUID pidRefObj, Object pobjControls) throws AgirException {
		Timestamp ldtFrom = null;
		Timestamp ldtTo = null;
		UUID lidClient = null;
		UUID lidLocation = null;
		UUID[] larrLocations = null;
		int llngLen = 0;
		for (int i = 0; i < parrMembers.length; i++)
			switch (parrMembers[i]) {
				case 1:
					ldtFrom = (Timestamp)parrValues[i];
					llngLen++;
					break;
				case 2:
					Calendar ldtAux = Calendar.getInstance();
					ldtAux.setTimeInMillis(((Timestamp)parrValues[i]).getTime());
					// Moves the end one day forward so that the strict < criterion still covers
					// the whole end day. An end of day D at midnight yields < D+1, which includes
					// every time on D.
					ldtAux.add(Calendar.DAY_OF_MONTH, 1);
					ldtTo = new Timestamp(ldtAux.getTimeInMillis());
					llngLen++;
					break;
				case 3:
					// A client is ignored once a location filter is set, since the location is
					// more specific.
					if (lidLocation == null && larrLocations == null) {
						lidClient = (UUID)parrValues[i];
						llngLen++;
					}
					break;
				case 4:
					// A location filter drops a client seen earlier. Members 3 then 4 with a UUID
					// count 1, then 0, then 1, leaving a single [:Location] criterion. A value
					// that is neither a UUID nor a UUID array still drops the client and adds
					// nothing.
					if (lidClient != null) {
						lidClient = null;
						llngLen--;
					}
					if (parrValues[i] instanceof UUID) {
						lidLocation = (UUID)parrValues[i];
						llngLen++;
					} else if (parrValues[i] instanceof UUID[]) {
						larrLocations = (UUID[])parrValues[i];
						llngLen++;
					}
					break;
			}
		String[] larrAliases = new String[llngLen];
		String[] larrCriteria = new String[llngLen];
		int i = 0;
		if (lidClient != null) {
			larrAliases[i] = "[:Location:Entity]";
			larrCriteria[i] = " = '" + lidClient.toString() + "'";
			i++;
		}
		if (lidLocation != null) {
			larrAliases[i] = "[:Location]";
			larrCriteria[i] = " = '" + lidLocation.toString() + "'";
			i++;
		}
		if (larrLocations != null) {
			larrAliases[i] = "[:Location]";
			StringBuilder lstrAux = new StringBuilder();
			// Quotes and joins the keys, so locations a and b give " IN ('a', 'b')"; an empty
			// array gives " IN ('')".
			lstrAux.append(" IN ('");
			int j;
			for (j = 0; j < larrLocations.length; j++) {
				if (j > 0)
					lstrAux.append("', '");
				lstrAux.append(larrLocations[j].toString());
			}
			lstrAux.append("')");
			larrCriteria[i] = lstrAux.toString();
			i++;
		}
		if (ldtFrom != null) {
			larrAliases[i] = "[:Timestamp]";
			// The first ten characters of Timestamp.toString are yyyy-mm-dd, so the criteria
			// compare whole dates.
			larrCriteria[i] = " >= '" + ldtFrom.toString().substring(0, 10) + "'";
			i++;
		}
		if (ldtTo != null) {
			larrAliases[i] = "[:Timestamp]";
			larrCriteria[i] = " < '" + ldtTo.toString().substring(0, 10) + "'";
			i++;
		}
		// This sort order nests the rows as client, location, equipment, component and time. The
		// Print helpers detect group changes only by comparing the row under the cursor with their
		// current group, so they depend on it.
		String[] larrSorts = new String[5];
		larrSorts[0] = "[:Location:Entity]";
		larrSorts[1] = "[:Location]";
		larrSorts[2] = "[:Equipment]";
		larrSorts[3] = "[:Component]";
		larrSorts[4] = "[:Timestamp]";
		MasterDB ldb = null;
		try {
			IEntity lrefIncidents = Entity.GetInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Incident));
			ldb = new MasterDB();
			ResultSet lrsIncidents = lrefIncidents.SelectForReports(ldb, larrAliases, larrCriteria, larrSorts);
			int llngColClient = lrsIncidents.findColumn(":Location:Entity");
			TD lcell;
			// Output is built only when there is a first row. Each helper expects the cursor on
			// the first row of its group. PrintClient returns true with the cursor on the next
			// client's first row, which gets a fresh table row and cell.
			if (lrsIncidents.next()) {
				Table ltbl = new Table();
				ltbl.addAttribute("id", "report-client-incidents");
				((Element)pobjControls).addElementToRegistry(ltbl);
				TR lrow = new TR();
				ltbl.addElementToRegistry(lrow);
				lcell = new TD();
				lrow.addElementToRegistry(lcell);
				do {
					if (!PrintClient(pidNameSpace,
							Client.GetInstance(pidNameSpace, UUID.fromString(lrsIncidents.getString(llngColClient))),
							lrsIncidents, (Element)lcell))
						break;
					lrow = new TR();
					ltbl.addElementToRegistry(lrow);
					lcell = new TD();
					lrow.addElementToRegistry(lcell);
				} while (true);
			}
			// AgirException passes through unchanged after the connection is released; any other
			// failure is wrapped.
			lrsIncidents.close();
			ldb.Disconnect();
		} catch (AgirException e) {
			if (ldb != null)
				try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw e;
		} catch (Throwable e) {
			if (ldb != null)
				try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw new AgirException(e.getMessage(), e);
		}
	}

	/**
	 * Prints a header with logo and title, then one block per technician with the number of
	 * incidents in the date range. Only filter members 1 and 2 are used, with the same day
	 * arithmetic as PrintReport. Rows are sorted by the user's full name, so each technician's
	 * incidents are consecutive.
	 */
	public static void PrintByTech(UUID pidNameSpace, int[] parrMembers, Object[] parrValues, UUID pidRefObj, Object pobjControls) throws AgirException {
		Table ltbl;
		ltbl = new Table();
		ltbl.setWidth("100%");
		((Element)pobjControls).addElementToRegistry(ltbl);
		TR lrow;
		lrow = new TR();
		ltbl.addElementToRegistry(lrow);
		TD lcell;
		lcell = new TD();
		lrow.addElementToRegistry(lcell);
		IMG limg;
		limg = new IMG();
		limg.setSrc("images/logo.png");
		limg.setNeedClosingTag(true);
		lcell.addElementToRegistry(limg);
		lcell = new TD();
		lcell.setWidth("100%");
		lcell.addElementToRegistry("&nbsp;");
		lrow.addElementToRegistry(lcell);
		lcell = new TD();
		lcell.setVAlign("top");
		lcell.setAlign("center");
		lrow.addElementToRegistry(lcell);
		Span llbl;
		llbl = new Span("RELATÓRIO DE TOTAIS POR TÉCNICO");
		lcell.addElementToRegistry(llbl);
		lrow = new TR();
		ltbl.addElementToRegistry(lrow);
		lcell = new TD();
		lrow.addElementToRegistry(lcell);
		Timestamp ldtFrom = null;
		Timestamp ldtTo = null;
		int llngLen = 0;
		for (int i = 0; i < parrMembers.length; i++)
			switch (parrMembers[i]) {
				case 1:
					ldtFrom = (Timestamp)parrValues[i];
					llngLen++;
					break;
				case 2:
					Calendar ldtAux = Calendar.getInstance();
					ldtAux.setTimeInMillis(((Timestamp)parrValues[i]).getTime());
					ldtAux.add(Calendar.DAY_OF_MONTH, 1);
					ldtTo = new Timestamp(ldtAux.getTimeInMillis());
					llngLen++;
					break;
			}
		String[] larrAliases = new String[llngLen];
		String[] larrCriteria = new String[llngLen];
		int i = 0;
		if (ldtFrom != null) {
			larrAliases[i] = "[:Timestamp]";
			larrCriteria[i] = " >= '" + ldtFrom.toString().substring(0, 10) + "'";
			i++;
		}
		if (ldtTo != null) {
			larrAliases[i] = "[:Timestamp]";
			larrCriteria[i] = " < '" + ldtTo.toString().substring(0, 10) + "'";
			i++;
		}
		String[] larrSorts = new String[1];
		larrSorts[0] = "[:User:Full Name]";
		MasterDB ldb = null;
		try {
			IEntity lrefIncidents = Entity.GetInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Incident));
			ldb = new MasterDB();
			ResultSet lrsIncidents = lrefIncidents.SelectForReports(ldb, larrAliases, larrCriteria, larrSorts);
			// The :User column holds the technician's key as text, which UUID.fromString turns
			// back into a key.
			int llngColUser = lrsIncidents.findColumn(":User");
			if (lrsIncidents.next()) {
				// The per-technician table is nested inside the cell of the header's second row,
				// and lcell is then reused for the rows inside it.
				ltbl = new Table();
				ltbl.setWidth("100%");
				lcell.addElementToRegistry(ltbl);
				lrow = new TR();
				ltbl.addElementToRegistry(lrow);
				lcell = new TD();
				lrow.addElementToRegistry(lcell);
				do {
					if (!PrintTech(pidNameSpace,
							User.GetInstance(pidNameSpace, UUID.fromString(lrsIncidents.getString(llngColUser))),
							lrsIncidents, (Element)lcell))
						break;
					lrow = new TR();
					ltbl.addElementToRegistry(lrow);
					lcell = new TD();
					lrow.addElementToRegistry(lcell);
				} while (true);
			}
			lrsIncidents.close();
			ldb.Disconnect();
		} catch (AgirException e) {
			if (ldb != null)
				try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw e;
		} catch (Throwable e) {
			if (ldb != null)
				try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw new AgirException(e.getMessage(), e);
		}
	}

	
	/**
	 * Writes one client section with a page break after it and loops PrintLocation over the
	 * client's locations. It returns true when the cursor has reached another client, or false
	 * when rows ran out. In both cases it first writes that client's paper tape total.
	 */
	private static boolean PrintClient(UUID pidNameSpace, Client pobjClient, ResultSet lrsIncidents, Element parrControls)
			throws AgirException {
		int llngColLocation;
		int llngColClient;
		try {
			llngColLocation = lrsIncidents.findColumn(":Location");
			llngColClient = lrsIncidents.findColumn(":Location:Entity");
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
		// Mutable counter holder handed down to PrintIncident, which adds to it; a new one per
		// client restarts the total at 0.
		R<Integer> llngPaperTapes = new R<Integer>(new Integer(0));
		Table ltbl;
		ltbl = new Table();
		ltbl.setStyle("page-break-after:always;");
		parrControls.addElementToRegistry(ltbl);
		TR lrow;
		lrow = new TR();
		ltbl.addElementToRegistry(lrow);
		TD lcell;
		lcell = new TD();
		lrow.addElementToRegistry(lcell);
		IMG limg;
		limg = new IMG();
		limg.setSrc("../images/logo-login.png");
		limg.setNeedClosingTag(true);
		lcell.addElementToRegistry(limg);
		lcell = new TD();
		lcell.addElementToRegistry("&nbsp;");
		lrow.addElementToRegistry(lcell);
		lcell = new TD();
		lcell.setVAlign("top");
		lcell.setAlign("center");
		lrow.addElementToRegistry(lcell);
		Div dblock;
		dblock = new Div();
		dblock.setClass("report-heading-block");
		dblock.addElementToRegistry(new Span("Relatório de Intervenções"));
		dblock.addElementToRegistry(new Span((String)pobjClient.getAt(0)));
		lcell.addElementToRegistry(dblock);
		lrow = new TR();
		ltbl.addElementToRegistry(lrow);
		lcell = new TD();
		lcell.setColSpan(3);
		lrow.addElementToRegistry(lcell);
		try {
			while (PrintLocation(pidNameSpace,
					Location.GetInstance(pidNameSpace, UUID.fromString(lrsIncidents.getString(llngColLocation))),
					lrsIncidents, (Element)lcell, llngPaperTapes)) {
				// Checked only after PrintLocation returned true, when the cursor already sits on
				// the first row of a different location.
				if (!UUID.fromString(lrsIncidents.getString(llngColClient)).equals(pobjClient.getKey())) {
					lrow = new TR();
					ltbl.addElementToRegistry(lrow);
					lcell = new TD();
					lcell.setColSpan(3);
					lrow.addElementToRegistry(lcell);
					Span llbl = new Span("Total de rolos para o cliente " + (String)pobjClient.getAt(0) + ": " + llngPaperTapes.get().toString());
					lcell.addElementToRegistry(llbl);
					return true;
				}
				lrow = new TR();
				ltbl.addElementToRegistry(lrow);
				lcell = new TD();
				lcell.setColSpan(3);
				lrow.addElementToRegistry(lcell);
			}
			lrow = new TR();
			ltbl.addElementToRegistry(lrow);
			lcell = new TD();
			lcell.setColSpan(3);
			lrow.addElementToRegistry(lcell);
			Span llbl = new Span("Total de rolos para o cliente " + (String)pobjClient.getAt(0) + ": " + llngPaperTapes.get().toString());
			llbl.setClass("report-total");
			lcell.addElementToRegistry(llbl);
			return false;
		} catch (AgirException e) {
			throw e;
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
	}

	/**
	 * Writes the location title and loops PrintEquipment over the location's equipment groups. It
	 * returns true as soon as the row under the cursor has a different location key, or false when
	 * rows run out.
	 */
	private static boolean PrintLocation(UUID pidNameSpace, Location pobjLocation, ResultSet lrsIncidents, Element parrControls, R<Integer> plngPaperTapes) throws AgirException {
		int llngColEquipment;
		int llngColLocation;
		try {
			llngColEquipment = lrsIncidents.findColumn(":Equipment");
			llngColLocation = lrsIncidents.findColumn(":Location");
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
		Table ltbl;
		ltbl = new Table();
		parrControls.addElementToRegistry(ltbl);
		TR lrow;
		lrow = new TR();
		ltbl.addElementToRegistry(lrow);
		TD lcell;
		lcell = new TD();
		lrow.addElementToRegistry(lcell);
		Span llbl;
		llbl = new Span();
		llbl.addElementToRegistry(new Span("Instalação:"));
		llbl.addElementToRegistry(new Span((String)pobjLocation.getAt(0)));
		llbl.setClass("report-title");
		lcell.addElementToRegistry(llbl);
		lrow = new TR();
		ltbl.addElementToRegistry(lrow);
		lcell = new TD();
		lrow.addElementToRegistry(lcell);
		try {
			Equipment lobjEquip;
			// Rows without equipment form their own group, passed on as null and printed as
			// "(nenhuma)".
			if (lrsIncidents.getObject(llngColEquipment) == null)
				lobjEquip = null;
			else
				lobjEquip =
					Equipment.GetInstance(pidNameSpace, UUID.fromString(lrsIncidents.getString(llngColEquipment)));
			while (PrintEquipment(pidNameSpace, lobjEquip, lrsIncidents, (Element)lcell, plngPaperTapes)) {
				if (!UUID.fromString(lrsIncidents.getString(llngColLocation)).equals(pobjLocation.getKey()))
					return true;
				if (lrsIncidents.getObject(llngColEquipment) == null)
					lobjEquip = null;
				else
					lobjEquip =
						Equipment.GetInstance(pidNameSpace, UUID.fromString(lrsIncidents.getString(llngColEquipment)));
				lrow = new TR();
				ltbl.addElementToRegistry(lrow);
				lcell = new TD();
				lrow.addElementToRegistry(lcell);
			}
			return false;
		} catch (AgirException e) {
			throw e;
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
	}

	/**
	 * Writes the machine label and loops PrintComponent. The label is slot 8 and slot 0 joined by
	 * " / " when slot 8 is text, or "- / " and slot 0 otherwise. It returns true when the location
	 * or the equipment changes, and false when rows run out.
	 */
	private static boolean PrintEquipment(UUID pidNameSpace, Equipment pobjEquipment, ResultSet lrsIncidents, Element parrControls, R<Integer> plngPaperTapes) throws AgirException {
		int llngColComponent;
		int llngColEquipment;
		int llngColLocation;
		try {
			llngColComponent = lrsIncidents.findColumn(":Component");
			llngColEquipment = lrsIncidents.findColumn(":Equipment");
			llngColLocation = lrsIncidents.findColumn(":Location");
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
		Table ltbl;
		ltbl = new Table();
		parrControls.addElementToRegistry(ltbl);
		TR lrow;
		lrow = new TR();
		ltbl.addElementToRegistry(lrow);
		TD lcell;
		lcell = new TD();
		lrow.addElementToRegistry(lcell);
		Span llbl;
		llbl = new Span();
		llbl.addElementToRegistry(new Span("Máquina:"));
		llbl.addElementToRegistry(new Span(pobjEquipment == null ? "(nenhuma)" : (pobjEquipment.getAt(8) instanceof String ?
				(String)pobjEquipment.getAt(8) + " / " + (String)pobjEquipment.getAt(0) :
				"- / " + (String)pobjEquipment.getAt(0))));
		llbl.setClass("report-subtitle");
		lcell.addElementToRegistry(llbl);
		lrow = new TR();
		ltbl.addElementToRegistry(lrow);
		lcell = new TD();
		lrow.addElementToRegistry(lcell);
		try {
			Component lobjComp;
			if (lrsIncidents.getObject(llngColComponent) == null) {
				lobjComp = null;
			} else {
				lobjComp =
					Component.GetInstance(pidNameSpace, UUID.fromString(lrsIncidents.getString(llngColComponent)));
			}
			
			// Location is compared here as raw column text rather than as parsed UUIDs.
			String lstrLocation = lrsIncidents.getString(llngColLocation);
			while (PrintComponent(pidNameSpace, pobjEquipment, lobjComp, lrsIncidents, (Element)lcell,
					plngPaperTapes)) {
				if (!lrsIncidents.getString(llngColLocation).equals(lstrLocation))
					return true;
				// Null and non-null equipment count as different groups, and two nulls count as
				// the same group.
				if ((lrsIncidents.getObject(llngColEquipment) == null && pobjEquipment != null)
						|| (lrsIncidents.getObject(llngColEquipment) != null && (pobjEquipment == null || !UUID
								.fromString(lrsIncidents.getString(llngColEquipment)).equals(pobjEquipment.getKey()))))
					return true;
				if (lrsIncidents.getObject(llngColComponent) == null) {
					lobjComp = null;
				} else {
					lobjComp = Component.GetInstance(pidNameSpace,
							UUID.fromString(lrsIncidents.getString(llngColComponent)));
				}
				lrow = new TR();
				ltbl.addElementToRegistry(lrow);
				lcell = new TD();
				lrow.addElementToRegistry(lcell);
			}
			return false;
		} catch (AgirException e) {
			throw e;
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
	}

	/**
	 * Writes the component heading and a six-column table, then one row per incident. Incidents
	 * for the same location, equipment and component are consecutive thanks to the report sort. It
	 * returns true with the cursor left on the first row of the next group, or false after the
	 * last row.
	 */
	private static boolean PrintComponent(UUID pidNameSpace, Equipment pobjEquipment, Component pobjComponent, ResultSet lrsIncidents, Element parrControls, R<Integer> plngPaperTapes) throws AgirException {
		int llngColComponent;
		int llngColEquipment;
		int llngColLocation;
		try {
			llngColComponent = lrsIncidents.findColumn(":Component");
			llngColEquipment = lrsIncidents.findColumn(":Equipment");
			llngColLocation = lrsIncidents.findColumn(":Location");
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
		Table ltbl;
		ltbl = new Table();
		parrControls.addElementToRegistry(ltbl);
		TR lrow;
		lrow = new TR();
		ltbl.addElementToRegistry(lrow);
		TD lcell;
		lcell = new TD();
		lrow.addElementToRegistry(lcell);
		Span llbl;
		llbl = new Span();
		llbl.addElementToRegistry(new Span("Componente:"));
		llbl.addElementToRegistry(new Span(pobjComponent == null ? "(nenhum)" : (String)pobjComponent.getAt(0)));
		llbl.setClass("report-text");
		lcell.addElementToRegistry(llbl);
		lrow = new TR();
		ltbl.addElementToRegistry(lrow);
		lcell = new TD();
		lrow.addElementToRegistry(lcell);
		ltbl = new Table();
		ltbl.setClass("report-table");
		lcell.addElementToRegistry(ltbl);
		lrow = new TR();
		ltbl.addElementToRegistry(lrow);
		lcell = new TD();
		lcell.setWidth("10%");
		lrow.addElementToRegistry(lcell);
		llbl = new Span("Técnico");
		lcell.addElementToRegistry(llbl);
		lcell = new TD();
		lcell.setWidth("13%");
		lrow.addElementToRegistry(lcell);
		llbl = new Span("Data");
		lcell.addElementToRegistry(llbl);
		lcell = new TD();
		lcell.setWidth("30%");
		lrow.addElementToRegistry(lcell);
		llbl = new Span("Descrição");
		lcell.addElementToRegistry(llbl);
		lcell = new TD();
		lcell.setWidth("4%");
		lrow.addElementToRegistry(lcell);
		llbl = new Span("Rolo");
		lcell.addElementToRegistry(llbl);
		lcell = new TD();
		lcell.setWidth("30%");
		lrow.addElementToRegistry(lcell);
		llbl = new Span("Notas");
		lcell.addElementToRegistry(llbl);
		lcell = new TD();
		lcell.setWidth("13%");
		lrow.addElementToRegistry(lcell);
		llbl = new Span("Data Auxiliar");
		lcell.addElementToRegistry(llbl);
		lrow = new TR();
		ltbl.addElementToRegistry(lrow);
		try {
			String lstrLocation = lrsIncidents.getString(llngColLocation);
			// Column 1 holds the incident key; the full Incident is loaded so PrintIncident can
			// read its slots.
			PrintIncident(pidNameSpace, GetInstance(pidNameSpace, UUID.fromString(lrsIncidents.getString(1))), lrow, plngPaperTapes);
			// Among the report helpers this is the only place the cursor moves forward past the
			// first row, so every grouping decision above sees the row left here.
			while (lrsIncidents.next()) {
				if (!lrsIncidents.getString(llngColLocation).equals(lstrLocation))
					return true;
				if (((lrsIncidents.getObject(llngColEquipment) == null)
						&& (pobjEquipment != null)) || ((lrsIncidents.getObject(llngColEquipment) != null)
						&& ((pobjEquipment == null)
						|| !(UUID.fromString(lrsIncidents.getString(llngColEquipment))
						.equals(pobjEquipment.getKey())))))
					return true;
				// Applies the same null-aware comparison as for equipment, so a change of
				// component alone also ends the group.
				if (((lrsIncidents.getObject(llngColComponent) == null)
						&& (pobjComponent != null)) || ((lrsIncidents.getObject(llngColComponent) != null)
						&& ((pobjComponent == null)
						|| !(UUID.fromString(lrsIncidents.getString(llngColComponent))
						.equals(pobjComponent.getKey())))))
					return true;
				lrow = new TR();
				ltbl.addElementToRegistry(lrow);
				PrintIncident(pidNameSpace, GetInstance(pidNameSpace, UUID.fromString(lrsIncidents.getString(1))), lrow, plngPaperTapes);
			}
			return false;
		} catch (AgirException e) {
			throw e;
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
	}

	/**
	 * Fills six cells for one incident: technician, date, description, tape, notes and auxiliary
	 * date. Dates keep the first sixteen characters of Timestamp.toString, which is yyyy-mm-dd
	 * hh:mm.
	 */
	private static void PrintIncident(UUID pidNameSpace, Incident pobjIncident, TR prow, R<Integer> plngPaperTapes)
			throws AgirException {
		IUser lobjUser;
		try {
			lobjUser = User.GetInstance(pidNameSpace, (UUID)pobjIncident.getAt(0));
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
		TD lcell;
		lcell = new TD();
		prow.addElementToRegistry(lcell);
		Span llbl;
		llbl = new Span(lobjUser.getFullName());
		lcell.addElementToRegistry(llbl);
		lcell = new TD();
		prow.addElementToRegistry(lcell);
		llbl = new Span(((Timestamp)pobjIncident.getAt(1)).toString().substring(0, 16));
		lcell.addElementToRegistry(llbl);
		lcell = new TD();
		prow.addElementToRegistry(lcell);
		// The free text in slot 6 wins. Failing that, the subtype's slot 4 and then its slot 0 are
		// used, or a blank cell.
		if (pobjIncident.getAt(6) instanceof String)
			llbl = new Span((String)pobjIncident.getAt(6));
		else if (pobjIncident.getAt(5) instanceof UUID && pobjIncident.getAt(5) != null) {
			MalfSubtype lobjMalf;
			try {
				lobjMalf = MalfSubtype.GetInstance(pidNameSpace, (UUID)pobjIncident.getAt(5));
			} catch (Throwable e) {
				throw new AgirException(e.getMessage(), e);
			}
			if (lobjMalf.getAt(4) instanceof String)
				llbl = new Span((String)lobjMalf.getAt(4));
			else if (lobjMalf.getAt(0) instanceof String)
				llbl = new Span((String)lobjMalf.getAt(0));
			else
				llbl = new Span("&nbsp;");
		} else {
			llbl = new Span("&nbsp;");
		}
		lcell.addElementToRegistry(llbl);
		lcell = new TD();
		prow.addElementToRegistry(lcell);
		// The counter adds one per incident that has a tape value or a ReloadTape action, not the
		// tape quantity. Slot 3 holding 5 adds 1 to the total.
		if (pobjIncident.getAt(3) instanceof Integer) {
			llbl = new Span(((Integer)pobjIncident.getAt(3)).toString());
			plngPaperTapes.set(plngPaperTapes.get() + 1);
		} else if ((pobjIncident.getAt(13) instanceof UUID) && ((UUID)pobjIncident.getAt(13)).equals(Constants.Action_ReloadTape)) {
			llbl = new Span("S");
			plngPaperTapes.set(plngPaperTapes.get() + 1);
		} else {
			llbl = new Span("&nbsp;");
		}
		lcell.addElementToRegistry(llbl);
		lcell = new TD();
		prow.addElementToRegistry(lcell);
		if (pobjIncident.getAt(8) instanceof String) {
			llbl = new Span((String)pobjIncident.getAt(8));
		} else {
			llbl = new Span("&nbsp;");
		}
		lcell.addElementToRegistry(llbl);
		lcell = new TD();
		prow.addElementToRegistry(lcell);
		if (pobjIncident.getAt(16) instanceof Timestamp) {
			llbl = new Span(((Timestamp)pobjIncident.getAt(16)).toString().substring(0, 16));
			
		} else {
			llbl = new Span("&nbsp;");
		}
		lcell.addElementToRegistry(llbl);
	}

	/**
	 * Writes the technician's name, then advances the cursor counting consecutive rows for that
	 * user, and writes the total on the first row that differs or at the end. It returns true with
	 * the cursor on the next user's first row, or false when no rows remain.
	 */
	private static boolean PrintTech(UUID pidNameSpace, IUser pobjUser, ResultSet lrsIncidents, Element parrControls)
			throws AgirException {
		Table ltbl;
		ltbl = new Table();
		ltbl.setWidth("100%");
		parrControls.addElementToRegistry(ltbl);
		TR lrow;
		lrow = new TR();
		ltbl.addElementToRegistry(lrow);
		TD lcell;
		lcell = new TD();
		lrow.addElementToRegistry(lcell);
		Span llbl;
		llbl = new Span(pobjUser.getFullName());
		lcell.addElementToRegistry(llbl);
		int llngColUser;
		try {
			llngColUser = lrsIncidents.findColumn(":User");
			// Starts at 1 because the caller's cursor already sits on this user's first row. Three
			// rows for one user followed by another user's row count 1, 2 and 3, then print 3 and
			// return true.
			int llngCount = 1;
			do {
				if (!lrsIncidents.next()) {
					lrow = new TR();
					ltbl.addElementToRegistry(lrow);
					lcell = new TD();
					lrow.addElementToRegistry(lcell);
					llbl = new Span("Total de intervenções: " + Integer.toString(llngCount));
					lcell.addElementToRegistry(llbl);
					return false;
				}
				if (!UUID.fromString(lrsIncidents.getString(llngColUser)).equals(pobjUser.getKey())) {
					lrow = new TR();
					ltbl.addElementToRegistry(lrow);
					lcell = new TD();
					lrow.addElementToRegistry(lcell);
					llbl = new Span("Total de intervenções: " + Integer.toString(llngCount));
					lcell.addElementToRegistry(llbl);
					return true;
				}
				llngCount++;
			} while (true);
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
	}
}
