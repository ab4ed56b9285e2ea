/*
 * Moves pieces held by the current user into a stock location. It handles either the single
 * component passed at parrParams[1] or, when no UUID is passed, every component whose member 8
 * equals the current user. Each piece gets the target location in member 10, has member 8 cleared
 * and gets a Transaction logged. All saves share one write transaction. The loop counter i then
 * picks the message returned as an AgirException.
 */
package Svc.Jewel.Forms;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;
import Jewel.Engine.Implementation.Entity;
import Jewel.Engine.Interfaces.IEntity;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;
import Svc.Jewel.Objects.Component;
import Svc.Jewel.Objects.Location;
import Svc.Jewel.Objects.Transaction;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

public class DumpComponent {

	public static void DumpAll(UUID pidNameSpace, Object[] parrParams) throws AgirException {		
		int i;
		
		if (parrParams[0] == null) {
			throw new AgirException("Deve indicar a localização onde depositar as peças.");
		}
		try {
			Location lobjLoc = Location.GetInstance(pidNameSpace, (UUID)parrParams[0]);
			if (!((UUID)lobjLoc.getAt(6)).equals(Constants.LocType_Stock)) {
				throw new AgirException("Essa localização não é um stock.");
			}
			//Select the given component if a UUID is passed, otherwise all components held by the current user
			Component lobjComp = null;
			if ((parrParams[1] != null) && (parrParams[1] instanceof UUID)) {
				lobjComp = Component.GetInstance(pidNameSpace, (UUID)parrParams[1]);
				// A passed component must be held by the caller: one whose member 8 is null or
				// names another user is rejected before any write.
				if ((lobjComp.getAt(8) == null) || !((UUID)lobjComp.getAt(8)).equals(Engine.getCurrentUser())) {
					throw new AgirException("Essa peça não se encontra na sua posse.");
				}
			}
			IEntity lrefComponent = Entity.GetInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Component));
    		// larrMembers and larrParams together form the filter member 8 = current user, used
    		// only when no single component was given.
    		int[] larrMembers = new int[1];
    		larrMembers[0] = 8;
    		Object[] larrParams = new Object[1];
    		larrParams[0] = Engine.getCurrentUser();
			MasterDB ldbWrite = new MasterDB();
      		ldbWrite.BeginTrans(1);
      		MasterDB ldbRead = null;
			try {
				// The rows are read over a connection of their own, while every save goes through
				// ldbWrite, so all moves and their Transaction rows commit or roll back together.
				ldbRead = new MasterDB();
				ResultSet lrsComponents;
				if (lobjComp == null) {
					lrsComponents = lrefComponent.SelectByMembers(ldbRead, larrMembers, larrParams, new int[0]);
				} else {
					lrsComponents = lrefComponent.SelectByKey(ldbRead, lobjComp.getKey());					
				}
				// i counts the components moved and is declared outside the try blocks so the
				// final switch can use it.
				for (i = 0;  lrsComponents.next();  i++) {
					lobjComp = Component.GetInstance(pidNameSpace, lrsComponents);
					lobjComp.setAt(10, (UUID)parrParams[0]);
					lobjComp.setAt(8, null);
					lobjComp.SaveToDb(ldbWrite);
					Transaction lobjTran = Transaction.GetInstance(pidNameSpace, null);
					lobjTran.setAt(0, new Timestamp(new Date().getTime()));
					// The type is ReturnToStock only when the target equals the piece's member 9;
					// any other stock, or a null member 9, gives Transfer.
					if ((lobjComp.getAt(9) != null) && ((UUID)lobjComp.getAt(9)).equals((UUID)parrParams[0])) {
						lobjTran.setAt(1, Constants.TranType_ReturnToStock);
					} else {
						lobjTran.setAt(1, Constants.TranType_Transfer);
					}
					lobjTran.setAt(2, Engine.getCurrentUser());
					lobjTran.setAt(3, lobjComp.getKey());
					lobjTran.SaveToDb(ldbWrite);
				}
				lrsComponents.close();
				ldbRead.Disconnect();
    		} catch (Exception e) {
    			ldbWrite.Rollback();
        		ldbWrite.Disconnect();
    			if (ldbRead != null)
    				try { ldbRead.Disconnect(); } catch (Throwable e1) {}
    			throw e;
    		}
    		ldbWrite.Commit();
			ldbWrite.Disconnect();
			ldbRead.Disconnect();
		} catch (AgirException e) {
			throw e;
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}		
		// Zero rows give the message that nothing is in your possession, one row the singular
		// text, and two or more (three, say, leaving i at 3) the plural text.
		switch (i) {
		case 0:
			throw new AgirException("Não existem peças na sua posse.");
		case 1:
			throw new AgirException("Peça entregue com sucesso.");
		default:
			throw new AgirException("Peças entregues com sucesso.");
		}
	}
	
}
