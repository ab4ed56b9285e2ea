/*
 * Creates a requisition for a single component. It first checks that the component is free, not
 * installed, not already requested, and operational or due for replacement. It then saves the new
 * requisition together with the component's changed state in one transaction. Success is reported
 * by throwing an AgirException with a confirmation message.
 */
package Svc.Jewel.Forms;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;
import Svc.Jewel.Objects.Component;
import Svc.Jewel.Objects.Requisition;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

public class NewRequisition {
	
	public static void CreateRequisition(UUID pidNameSpace, Object[] parrParams ) throws  AgirException {
		
	    if (parrParams[0] == null) throw new AgirException("Deve indicar a peça a requisitar.");
	    
	    try {
	    	Component lobjComp = Component.GetInstance(pidNameSpace, (UUID)parrParams[0]); 	   	    	
	    	// The checks run in this order, so a component that fails several of them gets the
	    	// message for the first one only. Each refusal is rethrown unchanged by the first
	    	// catch.
	    	if (lobjComp.getAt(8) != null) throw new AgirException("Essa peça encontra-se requisitada.");	    	
	    	if (lobjComp.getAt(3) != null) throw new AgirException("Essa peça encontra-se instalada. Só pode ser levantada no campo.");	    	
	    	if (((UUID)lobjComp.getAt(11)).equals(Constants.CompState_Requested)) throw new AgirException("Já existe uma requisição para essa peça.");	    	
	    	if (!((UUID)lobjComp.getAt(11)).equals(Constants.CompState_Operational) && !((UUID)lobjComp.getAt(11)).equals(Constants.CompState_ToReplace)) throw new AgirException("Essa peça não está operacional.");
	    	
	    	Requisition lobjReq = Requisition.GetInstance(pidNameSpace, null);	    	
	    	lobjReq.setAt(0, new Timestamp(new Date().getTime()));
	    	lobjReq.setAt(1, Engine.getCurrentUser());
	    	lobjReq.setAt(2, (UUID)parrParams[0]);
	    	lobjReq.setAt(3, null);	    	
	    	lobjReq.setAt(4, null);
	    	// The requisition's field 5 is copied from component field 10.
	    	lobjReq.setAt(5, (UUID)lobjComp.getAt(10));
	    	lobjReq.setAt(6, Constants.GenState_Open);
	    	
	    	// Mark the component as requested
	    	lobjComp.setAt(11, Constants.CompState_Requested);
	    	
	    	MasterDB ldb = new MasterDB();
	    	ldb.BeginTrans(1);
	    	try {
	    		lobjReq.SaveToDb(ldb);
	    		lobjComp.SaveToDb(ldb);
	    	}
	    	catch (Exception e) {
	    		ldb.Rollback();
	    		ldb.Disconnect();
	    		throw e;
	    	} // end try
	    	ldb.Commit();
	    	ldb.Disconnect();
	    	
	    }
	    catch (AgirException e) { throw e; }
	    catch (Throwable e) { throw new AgirException(e.getMessage(), e); }
	    // Reaching this line means the commit succeeded. The confirmation text is delivered as an
	    // exception, which is how these form actions report their result.
	    throw new AgirException("Peça requisitada com sucesso.");
	}
	
}
