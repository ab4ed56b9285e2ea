/*
 * Models a record that ties a component to a bill, loaded through the engine by key or from a
 * result-set row. OnValidate checks the component against the bill and fills defaults in the
 * incoming data array. MarkRepaired and MarkDestroyed set this record's state and the component's
 * state. They write this record, the component, a new Transaction and a new Worksheet in one
 * database transaction, and report success by throwing an AgirException that carries a message.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

@SuppressWarnings("serial")
public class BillComponent extends ObjectBase {

	public static BillComponent GetInstance(UUID idNameSpace, UUID idKey) throws InvocationTargetException, JewelEngineException, SQLException{
		return(BillComponent) Engine.GetWorkInstance(Engine.FindEntity(idNameSpace, Constants.GUID_BillComponent), idKey);
	}

	public static BillComponent GetInstance(UUID idNameSpace, ResultSet prsRecords) throws SQLException, JewelEngineException{
		return(BillComponent) Engine.GetWorkInstance(Engine.FindEntity(idNameSpace, Constants.GUID_BillComponent), prsRecords);
	}

	//#CustomCode.Public#
	
	//#EndCustomCode#

	public void Initialize(){}
	
	/**
	 * Returns a message to reject the data, or the empty string at the end otherwise. parrData[0]
	 * and [1] are read as the bill and component keys; when [0] is not a UUID no check runs. Any
	 * exception from the lookups is unwound to its innermost cause, whose message is returned, or
	 * 'Unknown error.' when it has none.
	 */
	public String OnValidate(Object[] parrData) {
		//#CustomCode#
		if(parrData[0] != null && parrData[0] instanceof UUID) {
			try {
				Bill lobjBill = Bill.GetInstance(getNameSpace(), (UUID)parrData[0]);
				if(parrData[1] == null || !(parrData[1] instanceof UUID))
					return "Deve especificar a peça a incluir na guia.";

				Component lobjComp = Component.GetInstance(getNameSpace(), (UUID)parrData[1]);
				CompModel lobjModel = CompModel.GetInstance(getNameSpace(), (UUID)lobjComp.getAt(1));
				// Member 2 of the component's model must equal member 1 of the bill, otherwise the
				// component is refused.
				if(!((UUID)lobjModel.getAt(2)).equals((UUID)lobjBill.getAt(1)))
					return "A peça especificada não corresponde ao fornecedor indicado na guia.";

				// Slots [2] to [5] are recomputed only for an unsaved record or when the component
				// key differs from the stored one, so edits to them otherwise survive; the
				// short-circuit keeps getAt(1) from being read while there is no key.
				if(getKey() == null || !((UUID)getAt(1)).equals((UUID)parrData[1])) {
					parrData[2] = lobjComp.getAt(12);
					// [3] and [4] are both false unless the component has a member 5 and a UUID
					// member 4 naming a Month.
					if(lobjComp.getAt(4) == null || lobjComp.getAt(5) == null || !(lobjComp.getAt(4) instanceof UUID)){
						parrData[3] = false;
						parrData[4] = false;
					}
					else {
						parrData[3] = true;
						Calendar ldtRef = Calendar.getInstance();
						// Needs the Month's member 0 to start with two digits. Otherwise parseInt
						// throws and the catch returns its message. Calendar months count from 0.
						ldtRef.set((Integer)lobjComp.getAt(5), Integer.parseInt(((String)Month.GetInstance(getNameSpace(), (UUID)lobjComp.getAt(4)).getAt(0)).substring(0,2)) - 1, 1);
						// Stepping to day 1 of the next month keeps [4] true through the whole
						// named month: member 0 starting '03' gives index 2, the check point
						// becomes day 1 of index 3, and [4] turns false once now passes it.
						ldtRef.add(Calendar.MONTH, 1);
						if(ldtRef.getTimeInMillis() > (new Date()).getTime())
							parrData[4] = true;
						else
							parrData[4] = false;
					}
					parrData[5] = false;
				}
			}
			catch(Throwable e) {
				Throwable e1 = e;
				while(e1.getCause() != null)
					e1 = e1.getCause();
				if(e1.getMessage() == null || e1.getMessage().isEmpty())
					return "Unknown error.";
				else
					return e1.getMessage();
			}
		}
		//#EndCustomCode#
		return "";
	};
	
	//#CustomCode#
	public void MarkRepaired(Object[] parrParams) throws AgirException {
		// Only a record whose member 6 is null or BillCompState_Undifined can be marked, so a
		// second call is refused before anything is built.
		if(getAt(6) != null && !getAt(6).equals(Constants.BillCompState_Undifined))
			throw new AgirException("Peça já reparada / abatida.");
		try {
			Component lobjComp = Component.GetInstance(getNameSpace(), (UUID)parrParams[1]);
			lobjComp.setAt(11, Constants.CompState_QControl);
			
			Transaction lobjTran = Transaction.GetInstance(getNameSpace(), null);
			lobjTran.setAt(0, new Timestamp((new Date()).getTime()));
			lobjTran.setAt(1, Constants.TranType_SentBySupplier);
			lobjTran.setAt(2, Engine.getCurrentUser());
			lobjTran.setAt(3, lobjComp.getKey());
			
			// Fields 6 and 7 change in memory here but are written only by the transaction below,
			// and are put back if it fails.
			Object lobjState = getAt(6), ldtRepaired = getAt(7);
			setAt(6, Constants.BillCompState_Repaired);
			setAt(7, new Timestamp((new Date()).getTime()));

			Worksheet lobjWSheet = null;
			lobjWSheet = Worksheet.GetInstance(getNameSpace(), null);
			lobjWSheet.setAt(1, Constants.WSType_RepairsExternal);
			// The worksheet points at the component stored in this record's member 1, while the
			// component updated above comes from parrParams[1].
			lobjWSheet.setAt(0, getAt(1));
			lobjWSheet.setAt(2, new Timestamp((new Date()).getTime()));
			lobjWSheet.setAt(3, Constants.GenState_Open);
			lobjWSheet.setAt(5, Engine.getCurrentUser());

			MasterDB ldb = new MasterDB();
			// All four saves and the commit share one transaction, so a failure in any of them
			// rolls back all.
			ldb.BeginTrans(1);
			try{
				Validate(getData());
				SaveToDb(ldb);
				lobjComp.SaveToDb(ldb);
				lobjTran.SaveToDb(ldb);
				lobjWSheet.SaveToDb(ldb);
				ldb.Commit();
			}
			catch(Exception e){
				ldb.Rollback();
				ldb.Disconnect();
				setAt(6, lobjState);
				setAt(7, ldtRepaired);
				throw(e);
			}
			ldb.Disconnect();
		}
		catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
		// Reached only after a commit; it lies outside the try, so this success message is not
		// wrapped again.
		throw new AgirException("Peça passada para Controlo de Qualidade.");
	}
	public void MarkDestroyed(Object[] parrParams) throws AgirException {
		// Same flow as MarkRepaired with the Destroyed state and transaction type, but member 7 is
		// neither set nor restored, and the worksheet keeps the external-repairs type.
		if(getAt(6) != null && !getAt(6).equals(Constants.BillCompState_Undifined))
			throw new AgirException("Peça já reparada/abatida.");
		try {
			Component lobjComp = Component.GetInstance(getNameSpace(), (UUID)parrParams[1]);
			lobjComp.setAt(11, Constants.CompState_Destroyed);
			
			Transaction lobjTran = Transaction.GetInstance(getNameSpace(), null);
			lobjTran.setAt(0, new Timestamp((new Date()).getTime()));
			lobjTran.setAt(1, Constants.TranType_Destroyed);
			lobjTran.setAt(2, Engine.getCurrentUser());
			lobjTran.setAt(3, lobjComp.getKey());

			Object lobjState = getAt(6);
			setAt(6, Constants.BillCompState_Destroyed);

			Worksheet lobjWSheet = null;
			lobjWSheet = Worksheet.GetInstance(getNameSpace(), null);
			lobjWSheet.setAt(1, Constants.WSType_RepairsExternal);
			lobjWSheet.setAt(0, getAt(1));
			lobjWSheet.setAt(2, new Timestamp((new Date()).getTime()));
			lobjWSheet.setAt(3, Constants.GenState_Open);
			lobjWSheet.setAt(5, Engine.getCurrentUser());

			MasterDB ldb = new MasterDB();
			ldb.BeginTrans(1);
			try{
				Validate(getData());
				SaveToDb(ldb);
				lobjComp.SaveToDb(ldb);
				lobjTran.SaveToDb(ldb);
				lobjWSheet.SaveToDb(ldb);
				ldb.Commit();
			}
			catch(Exception e){
				ldb.Rollback();
				ldb.Disconnect();
				setAt(6, lobjState);
				throw(e);
			}
			ldb.Disconnect();
		}
		catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
		throw new AgirException("Peça marcada como Destruída.");
	}
	//#EndCustomCode#
	
}
