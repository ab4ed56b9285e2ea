/*
 * Records an equipment malfunction in one step. It creates an already closed request for the
 * equipment's location and an open incident linked to that request. Both are validated, and both
 * are saved in one transaction so that neither is stored without the other. The incident is
 * confirmed after the commit. The outcome, including success, reaches the caller as an
 * AgirException whose message carries incident field 19.
 */
package Svc.Jewel.Forms;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;
import Svc.Jewel.Objects.Equipment;
import Svc.Jewel.Objects.Incident;
import Svc.Jewel.Objects.Request;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

public class NewAutoMalfunction {
	
	public static void CreateIncidentWithRequest(UUID pidNameSpace, Object[] parrParams) throws  AgirException {
		
		Incident lobjIncident;
		
		try {
		
			// The request is built and validated before any connection is opened, so invalid input
			// never starts a transaction.
			Request lobjRequest = buildRequest(pidNameSpace, parrParams);
			//Validate request
			
			lobjRequest.Validate(lobjRequest.getData());
			
			MasterDB ldb = new MasterDB(); 
			ldb.BeginTrans(1);
			try {
				
				// The request must be saved first, because the incident is built from the
				// request's key and its stored location.
				lobjRequest.SaveToDb(ldb);
				
				lobjIncident = buildIncident(pidNameSpace, parrParams, lobjRequest.getKey());
				
				lobjIncident.Validate(lobjIncident.getData());
				
				lobjIncident.SaveToDb(ldb);
			}
			catch (Exception e) {
				// Rolling back undoes the request save as well as any partial incident save.
				ldb.Rollback();
				ldb.Disconnect();
				throw e;
			} // end try
			ldb.Commit();
			ldb.Disconnect();
			// Confirm runs only after the commit has succeeded. It reports its own success as an
			// AgirException too, and only a refusal ends here.
			try {
				lobjIncident.Confirm(lobjIncident.getData());
			}
			catch (AgirException e) {
				if (!"Acção confirmada com sucesso.".equals(e.getMessage())) throw e;
			}
		}	
		catch (AgirException e) { throw e; }
		catch (Throwable e) { throw new AgirException(e.getMessage(), e); }
		
		// Success is reported by throwing, in line with how Confirm reports. Field 19 of the
		// confirmed incident is put into the message shown to the user.
		throw new AgirException("Avaria registada com ATE: " + lobjIncident.getAt(19));
		
	}

	private static Request buildRequest(UUID pidNameSpace, Object[] parrData) throws AgirException, InvocationTargetException, JewelEngineException, SQLException {
		
		Request lobjRequest = Request.GetInstance(pidNameSpace, (UUID) null);
		
		Equipment lobjEquip = Equipment.GetInstance(pidNameSpace, (UUID) parrData[1]);

		// The request's location is copied from equipment field 10, so an equipment record without
		// one is refused before anything is saved.
		if (lobjEquip.getAt(10) == null) throw new AgirException("Não foi possivel obter a localização do equipamento.");
		
		//Datetime
		if(parrData[0] == null) lobjRequest.setAt(0, new Timestamp(new Date().getTime()));
		else lobjRequest.setAt(0, parrData[0]);
		//Author
		lobjRequest.setAt(1, Constants.REQUEST_ORIGIN_STUB);
		//Location
		lobjRequest.setAt(2, lobjEquip.getAt(10));
		// State
		lobjRequest.setAt(5, Constants.ReqState_Closed);
		// Malfunction
		lobjRequest.setAt(7, parrData[3]);	
		
		//EndDate
		lobjRequest.setAt(10, lobjRequest.getAt(0));
		//Notes
		lobjRequest.setAt(3, null);
		//Phone
		lobjRequest.setAt(4, parrData[12]);
		//Reason
		lobjRequest.setAt(9, null);
		//MachineId
		lobjRequest.setAt(6, parrData[1]);
		//UserId
		lobjRequest.setAt(8, Engine.getCurrentUser());

		return lobjRequest;
	}

	private static Incident buildIncident(UUID pidNameSpace, Object[] parrData, UUID requestId) throws AgirException, InvocationTargetException, JewelEngineException, SQLException {
		
		// The request is reloaded by its key, so the incident's location comes from the request as
		// saved in the current transaction.
		Request lobjRequest = Request.GetInstance(pidNameSpace, requestId);
		Incident newIncident = Incident.GetInstance(pidNameSpace, (UUID) null);
		
		if(parrData[0] == null)  newIncident.setAt(1, new Timestamp(new Date().getTime()));
		else newIncident.setAt(1, (Timestamp) parrData[0]);
		
		// State
		newIncident.setAt(12, Constants.GenState_Open);		
		// Request
		newIncident.setAt(11, lobjRequest.getKey());
		//Location
		newIncident.setAt(14, lobjRequest.getAt(2));
		//AuthorId
		newIncident.setAt(0, Engine.getCurrentUser());
		//MachineId
		newIncident.setAt(2, (UUID) parrData[1]);
		//PartId
		newIncident.setAt(13, (UUID) parrData[2]);
		//Malf
		newIncident.setAt(5, (UUID) parrData[3]);
		//UndefMalf
		newIncident.setAt(6, parrData[4]);
		//Stoppage
		newIncident.setAt(4, (UUID) parrData[5]);
		//UndefStoppage
		newIncident.setAt(7, (UUID) parrData[6]);
		// StartTime
		newIncident.setAt(17, parrData[7]);
		// TimeSpent
		newIncident.setAt(15, parrData[8]);
		// MealTime
		newIncident.setAt(3, parrData[9]);
		// LostTime
		newIncident.setAt(18, parrData[10]);
		// Attested
		newIncident.setAt(9, parrData[11]);
		// Notes
		newIncident.setAt(8, parrData[12]);
		//UserList
		newIncident.setAt(16, parrData[13]);
				
		return newIncident;
	}
	
}
