/*
 * Wraps a component record whose member 11 holds its state. OnValidate sets a default state on
 * creation and, for a saved component, allows only certain moves from the current state, writing a
 * Transaction when internal repairs finish. CreateWorksheet opens a Worksheet whose type follows
 * the saved state. Like BillComponent's actions, it reports both success and failure by throwing
 * AgirException.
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
import java.util.Date;
import java.util.UUID;

@SuppressWarnings("serial")
public class Component extends ObjectBase {

	public static Component GetInstance(UUID idNameSpace, UUID idKey) throws InvocationTargetException, JewelEngineException, SQLException{
		return(Component) Engine.GetWorkInstance(Engine.FindEntity(idNameSpace, Constants.GUID_Component), idKey);
	}

	public static Component GetInstance(UUID idNameSpace, ResultSet prsRecords) throws SQLException, JewelEngineException{
		return(Component) Engine.GetWorkInstance(Engine.FindEntity(idNameSpace, Constants.GUID_Component), prsRecords);
	}

	//#CustomCode.Public#
	
	//#EndCustomCode#

	public void Initialize(){}
	
	/**
	 * Returns an error message to reject the change, or falls through to the empty string. A new
	 * component without a UUID state starts as CompState_Operational.
	 */
	public String OnValidate(Object[] parrData) {
		//#CustomCode#
		if(getKey() == null) {
			if(parrData[11] == null || !(parrData[11] instanceof UUID))
				parrData[11] = Constants.CompState_Operational;
		}
		else {
			// A saved component is expected to have a state in member 11, since equals is called
			// on it directly; an unchanged state skips every rule.
			if(!getAt(11).equals(parrData[11])) {
				if(parrData[11] != null && parrData[11] instanceof UUID) {
					if(((UUID)getAt(11)).equals(Constants.CompState_ForDiagnosis)) {
						// The empty statements after these conditions are the accepted targets;
						// only the final else rejects.
						if(((UUID)parrData[11]).equals(Constants.CompState_InternalRepairs));
								
						else if(((UUID)parrData[11]).equals(Constants.CompState_ForSupplier));
								
						else
							return "Só pode alterar o estado para 'Reparação Interna' ou 'Enviar ao Fornecedor'.";
					}
					else if(((UUID)getAt(11)).equals(Constants.CompState_InternalRepairs)) {
						// Moving to Repaired writes a LabRepairs transaction at once, through its
						// own connection and before the component is saved, then stores
						// CompState_ToReplace instead of Repaired.
						if(((UUID)parrData[11]).equals(Constants.CompState_Repaired)) {
							MasterDB ldb = null;
							try {
								Transaction lobjTran = Transaction.GetInstance(getNameSpace(), null);
								lobjTran.setAt(0, new Timestamp((new Date()).getTime()));
								lobjTran.setAt(1, Constants.TranType_LabRepairs);
								lobjTran.setAt(2, Engine.getCurrentUser());
								lobjTran.setAt(3, getKey());
								
								ldb = new MasterDB();
								lobjTran.SaveToDb(ldb);
								ldb.Disconnect();
							}
							catch(Throwable e) {
								if(ldb != null)
									try { ldb.Disconnect(); } catch(Throwable e2) {}
								// A failure unwinds to the root cause and returns its message, so
								// the state change is rejected.
								Throwable e1 = e;
								while(e1.getCause() != null)
									e1 = e1.getCause();
								if(e1.getMessage() == null || e1.getMessage().isEmpty())
									return "Unknown error.";
								else
									return e1.getMessage();
							}
							parrData[11] = Constants.CompState_ToReplace;
						}
						else if(((UUID)parrData[11]).equals(Constants.CompState_ForSupplier));
								
						else
							return "Só pode alterar o estado para 'Reparada' ou 'Enviar ao Fornecedor'.";
					}
					else if(((UUID)getAt(11)).equals(Constants.CompState_QControl)) {
						if(((UUID)parrData[11]).equals(Constants.CompState_Operational));
						else if(((UUID)parrData[11]).equals(Constants.CompState_ToReplace));
						else if(((UUID)parrData[11]).equals(Constants.CompState_ForDiagnosis));
						else if(((UUID)parrData[11]).equals(Constants.CompState_ForClient));
						else
							return "Só pode alterar o estado para 'Operacional', 'A Repôr', 'A Repôr pelo Cliente' ou 'Para Diagnóstico'.";
					}
					else 
						return "Não pode alterar o estado da peça, a não ser durante o diagnóstico ou controlo de qualidade.";
				}
				else
					return "Não pode limpar o estado da peça.";
			}
		}
		//#EndCustomCode#
		return "";
	};
	
	//#CustomCode#
	public void CreateWorksheet(Object[] parrParams) throws AgirException {
		// Needs a saved key and a true result from CheckSaved; with a null key, CheckSaved is not
		// called.
		if(getKey() != null && CheckSaved(parrParams)) {
			Worksheet lobjWSheet = null;
			MasterDB ldb = null;
			try {
				// The state picks the worksheet type: diagnosis, internal repairs and quality
				// control each have one. Any other state leaves lobjWSheet null and is refused
				// below.
				if(((UUID)getAt(11)).equals(Constants.CompState_ForDiagnosis)) {
					lobjWSheet = Worksheet.GetInstance(getNameSpace(), null);
					lobjWSheet.setAt(1, Constants.WSType_Diag);
				}
				if(((UUID)getAt(11)).equals(Constants.CompState_InternalRepairs)) {
					lobjWSheet = Worksheet.GetInstance(getNameSpace(), null);
					lobjWSheet.setAt(1, Constants.WSType_Repairs);
				}
				if(((UUID)getAt(11)).equals(Constants.CompState_QControl)) {
					lobjWSheet = Worksheet.GetInstance(getNameSpace(), null);
					lobjWSheet.setAt(1, Constants.WSType_QC);
				}
				if(lobjWSheet == null)
					throw new AgirException("As folhas de obra só podem ser criadas para componentes em diagnóstico, reparação interna ou controlo de qualidade.");

				lobjWSheet.setAt(0, getKey());
				lobjWSheet.setAt(2, new Timestamp((new Date()).getTime()));
				lobjWSheet.setAt(3, Constants.GenState_Open);
				lobjWSheet.setAt(5, Engine.getCurrentUser());
				ldb = new MasterDB();
				lobjWSheet.SaveToDb(ldb);
				ldb.Disconnect();
			}
			catch(AgirException e) {
				throw e;
			}
			catch (Throwable e) {
				if(ldb != null)
					try { ldb.Disconnect(); } catch(Throwable e1) {}
				throw new AgirException(e.getMessage(), e);
			}
			// Success is signalled by this message-bearing exception, thrown after the connection
			// is closed.
			throw new AgirException("Folha de obra criada com sucesso.");
		}
		else {
			throw new AgirException("Deve gravar o componente antes de criar a folha de obra.");
		}
	}
	//#EndCustomCode#
	
}
