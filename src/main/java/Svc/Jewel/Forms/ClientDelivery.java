/*
 * Records a piece handed in at a stock location. It checks the parameters, updates the component
 * and writes one Transaction row inside a single database transaction. It then reports the outcome
 * through an AgirException. parrParams holds the location id at index 0, the component id at 1,
 * and at 2 the value stored in member 12.
 */
package Svc.Jewel.Forms;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;
import Svc.Jewel.Objects.Component;
import Svc.Jewel.Objects.Location;
import Svc.Jewel.Objects.Transaction;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

public class ClientDelivery {

	public static void DoClientDelivery(UUID pidNameSpace, Object[] parrParams)
			throws AgirException {		
		if (parrParams[0] == null) {
			throw new AgirException("Deve indicar a localização onde vai ser recebida a peça.");
		}
		try {
			Location lobjLoc = Location.GetInstance(pidNameSpace, (UUID)parrParams[0]);
			// The location's member 6 must equal Constants.LocType_Stock; any other type stops the
			// call before anything is written.
			if (!((UUID)lobjLoc.getAt(6)).equals(Constants.LocType_Stock)) {
				throw new AgirException("Essa localização não é um stock.");
			}
			if (parrParams[1] == null) {
				throw new AgirException("Deve indicar a peça a receber.");
			}
			Component lobjComp = Component.GetInstance(pidNameSpace, (UUID)parrParams[1]);
			MasterDB ldbWrite = new MasterDB();
			ldbWrite.BeginTrans(1);
			try {
				lobjComp.setAt(10, (UUID)parrParams[0]);
				lobjComp.setAt(3, null);
				lobjComp.setAt(8, null);
				lobjComp.setAt(11, Constants.CompState_ForDiagnosis);
				lobjComp.setAt(12, parrParams[2]);
				lobjComp.SaveToDb(ldbWrite);
				Transaction lobjTran = Transaction.GetInstance(pidNameSpace, null);
				lobjTran.setAt(0, new Timestamp(new Date().getTime()));
				lobjTran.setAt(1, Constants.TranType_LeftByClient);
				lobjTran.setAt(2, Engine.getCurrentUser());
				lobjTran.setAt(3, lobjComp.getKey());
				lobjTran.SaveToDb(ldbWrite);
			} catch (Throwable e) {
				ldbWrite.Rollback();
				ldbWrite.Disconnect();
				throw e;
			}
			ldbWrite.Commit();
			ldbWrite.Disconnect();
		} catch (AgirException e) {
			throw e;
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
		// Success also ends in an AgirException carrying the confirmation text, so callers get
		// every outcome through the same exception path.
		throw new AgirException("Peça recebida com sucesso.");
	}
	
}
