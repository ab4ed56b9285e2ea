/*
 * Hands a piece back to the client. It first checks that the piece sits at the given stock
 * location and is in state CompState_ForClient. It then restores the component's members from
 * stored values, marks it CompState_Operational and logs a GivenToClient Transaction, all in one
 * database transaction. Validation errors, wrapped failures and the success text all reach the
 * caller as AgirException.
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

public class ClientReturn {

	public static void DoClientReturn(UUID pidNameSpace, Object[] parrParams) throws AgirException {		
		if (parrParams[0] == null) {
			throw new AgirException("Deve indicar a localização de onde vai ser devolvida a peça.");
		}
		try {
			Location lobjLoc = Location.GetInstance(pidNameSpace, (UUID)parrParams[0]);
			if (!((UUID)lobjLoc.getAt(6)).equals(Constants.LocType_Stock)) {
				throw new AgirException("Essa localização não é um stock.");
			}
			if (parrParams[1] == null) {
				throw new AgirException("Deve indicar a peça a devolver.");
			}
			Component lobjComp = Component.GetInstance(pidNameSpace, (UUID)parrParams[1]);
			// A null member 10 fails here just like a different location id, so a piece with no
			// recorded location cannot be returned.
			if ((lobjComp.getAt(10) == null) || !((UUID)lobjComp.getAt(10)).equals((UUID)parrParams[0])) {
				throw new AgirException("Essa peça não se encontra nessa localização.");				
			}
			if ((lobjComp.getAt(11) == null) || !((UUID)lobjComp.getAt(11)).equals(Constants.CompState_ForClient)) {
				throw new AgirException("Essa peça não está marcada para devolução ao cliente.");				
			}
			MasterDB ldbWrite = new MasterDB();
			ldbWrite.BeginTrans(1);
			try {
				// Member 10 takes the value held in member 9 and member 3 the value in member 2,
				// so the piece leaves the stock location for its stored values; members 8 and 12
				// are cleared.
				lobjComp.setAt(10, lobjComp.getAt(9));
				lobjComp.setAt(3, lobjComp.getAt(2));
				lobjComp.setAt(8, null);
				lobjComp.setAt(11, Constants.CompState_Operational);
				lobjComp.setAt(12, null);
				lobjComp.SaveToDb(ldbWrite);
				Transaction lobjTran = Transaction.GetInstance(pidNameSpace, null);
				lobjTran.setAt(0, new Timestamp(new Date().getTime()));
				lobjTran.setAt(1, Constants.TranType_GivenToClient);
				lobjTran.setAt(2, Engine.getCurrentUser());
				lobjTran.setAt(3, lobjComp.getKey());
				lobjTran.SaveToDb(ldbWrite);
			} catch (Exception e) {
				// Rolling back before rethrowing keeps the component update and its Transaction
				// row from being saved separately.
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
		throw new AgirException("Peça devolvida com sucesso.");
	}

}
