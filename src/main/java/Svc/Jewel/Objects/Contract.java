/*
 * Contract record with three actions that change related rows in bulk: linking it to the
 * customer's locations, generating maintenance requests for those links, and closing the generated
 * requests that are overdue. Each action refuses to run until the contract has a key. Each one
 * saves every new or changed row through one write connection inside a single transaction, and
 * reads through separate connections. Every path of each action ends by throwing AgirException: a
 * failure wraps its cause, and success reports its outcome as the message. GenerateDates works
 * from the ContractLocation rows, and CloseRequests finds requests by the requester text that
 * GenerateDates writes.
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
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Contract extends ObjectBase {
	/**
	 * Resolves the contract entity for the namespace, then asks the engine for the work instance
	 * with that key; the result is cast to Contract.
	 */
	public static Contract GetInstance(UUID pidNameSpace, UUID pidKey) throws InvocationTargetException, JewelEngineException,	SQLException {
		return (Contract)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Contract), pidKey);
	}
	/**
	 * Wraps the current row of an already positioned result set instead of querying by key.
	 */
	public static Contract GetInstance(UUID pidNameSpace, ResultSet prsRecords) throws SQLException, Jewel.Engine.SysObjects.JewelEngineException {
		return (Contract)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Contract), prsRecords);
	}

	public void Initialize() {

	}

	/**
	 * Creates one ContractLocation for each location whose member 1 equals this contract's field
	 * 1, with field 0 set to this key and field 1 set to the location key.
	 */
	public void AutoLocations(Object[] parrParams) throws AgirException {
		// The new links store this key, so an unsaved contract cannot be linked.
		if (getKey() == null)
			throw new AgirException("Deve gravar o contrato antes de preencher as localizações.");
		try {
			IEntity lrefLocations = Entity.GetInstance(Jewel.Engine.Engine.FindEntity(getNameSpace(), Constants.GUID_Location));
			int larrMembers[] = new int[1];
			Object larrParams[] = new Object[1];
			larrMembers[0] = 1; // LOCATION_CUSTOMER
			larrParams[0] = getAt(1); // Contract.CUSTOMER
			MasterDB ldbWrite = new MasterDB();
			// All SaveToDb calls below share this transaction, so the links are committed together
			// after the loop or rolled back together.
			ldbWrite.BeginTrans(1);
			MasterDB ldbRead = null;
			try {
				ldbRead = new MasterDB();
				ResultSet lrsLocations = lrefLocations.SelectByMembers(ldbRead, larrMembers, larrParams, new int[0]);
				boolean lbFound = false;
				while (lrsLocations.next()) {
					lbFound = true;
					Location lobjLocation = Location.GetInstance(getNameSpace(), lrsLocations);
					ContractLocation lobjContractLoc = ContractLocation.GetInstance(getNameSpace(), (UUID)null);
					lobjContractLoc.setAt(0, getKey()); // CONTRACTLOCATION_CONTRACT
					lobjContractLoc.setAt(1, lobjLocation.getKey()); // CONTRACTLOCATION_LOCATION
					lobjContractLoc.SaveToDb(ldbWrite);
				}
				lrsLocations.close();
				ldbRead.Disconnect();
				// Finding no location counts as a failure. This AgirException passes through the
				// catch below, which rolls back, and the outer AgirException handler then rethrows
				// it unchanged.
				if (!lbFound)
					throw new AgirException("Não existem localizações neste cliente.");
			} catch (Throwable e) {
				ldbWrite.Rollback();
				ldbWrite.Disconnect();
				if (ldbRead != null)
					try { ldbRead.Disconnect(); } catch (Throwable e1) {}
				throw e;
			}
			ldbWrite.Commit();
			ldbWrite.Disconnect();
		} catch (AgirException e) {
			throw e;
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
		// Reached only after a commit. Success is reported by throwing, with a message asking the
		// user to review the contract's locations and delete the unneeded ones.
		throw new AgirException("Localizações preenchidas com sucesso. Rever as localizações do contrato e apagar as que estão a mais.");
	}

	/**
	 * Creates Request rows for each location linked to this contract. Field 5 gives the number of
	 * dates per year, and each date inside the window from field 3 to field 4 yields one request.
	 * The contract must be saved, have state GenState_Open in field 2, and a count of at least 1;
	 * the count check also keeps the month formula from dividing by zero.
	 */
	public void GenerateDates(Object[] parrParams) throws AgirException {
		if (getKey() == null)
			throw new AgirException("Deve gravar o contrato antes de gerar as datas.");
		if (!((UUID)getAt(2)).equals(Constants.GenState_Open))
			throw new AgirException("Este contrato está fechado.");
		int llngNumMaint = ((Integer)getAt(5)).intValue(); // CONTRACT_NUMMAINT
		if (llngNumMaint < 1)
			throw new AgirException("Não há número de datas para gerar.");
		int llngCount;
		try {
			IEntity lrefContractLocs = Entity.GetInstance(Jewel.Engine.Engine.FindEntity(getNameSpace(), Constants.GUID_ContractLocation));
			int larrMembers[] = new int[1];
			Object larrParams[] = new Object[1];
			larrMembers[0] = 0; // CONTRACTLOCATION_CONTRACT
			larrParams[0] = getKey();
			MasterDB ldbWrite = new MasterDB();
			ldbWrite.BeginTrans(1);
			MasterDB ldbRead = null;
			try {
				ldbRead = new MasterDB();
				ResultSet			lrsContractLocs = lrefContractLocs.SelectByMembers(ldbRead, larrMembers, larrParams, new int[0]);
				llngCount = 0;
				Calendar ldtAuxCal;
				Timestamp ldtAux;
				int llngYear, llngMonth;
				ldtAuxCal = Calendar.getInstance();
				ldtAuxCal.getTime();
				llngMonth = ldtAuxCal.get(Calendar.MONTH); // January = 0, December = 11
				// Dates go into the next calendar year, unless today is in January, when the
				// current year is used. For example, a run in March puts every date in the
				// following year.
				llngYear = llngMonth == 0 ? ldtAuxCal.get(Calendar.YEAR) : ldtAuxCal.get(Calendar.YEAR) + 1;
				for (; lrsContractLocs.next(); ) {
					ContractLocation lobjContractLoc = ContractLocation.GetInstance(getNameSpace(), lrsContractLocs);
					// Integer division floors the month. With 3 dates the months are 12/3-1=3,
					// 24/3-1=7 and 36/3-1=11 (April, August, December); with 5 dates they are 1,
					// 3, 6, 8 and 11.
					for (int i = 1; i <= llngNumMaint; i++) {
						// The month value spreads the dates over the year, counted from 0. With 4
						// dates it is 2, 5, 8 and 11 (March, June, September, December); with 1
						// date it is 11.
						ldtAuxCal.set(llngYear, (i * 12) / llngNumMaint - 1, 1);
						// set(year, month, day) leaves the time-of-day fields from getInstance
						// unchanged, so each date carries the current time of day when it is
						// compared with the window ends.
						ldtAux = new Timestamp(ldtAuxCal.getTimeInMillis());
						// Both window ends are inclusive; a date outside the window is skipped and
						// not counted.
						if (ldtAux.getTime() <= ((Timestamp)getAt(4)).getTime() && ldtAux.getTime() >= ((Timestamp)getAt(3)).getTime()) { 
							// Date OK, now generate request.
							llngCount++;
							Request lobjReq = Request.GetInstance(getNameSpace(), (UUID)null);
							lobjReq.setAt(0, new Timestamp(new Date().getTime())); // REQUEST_DATE
							lobjReq.setAt(1, "Auto Contrato"); // REQUEST_REQUESTER
							lobjReq.setAt(2, lobjContractLoc.getAt(1)); // REQUEST_LOCATION
							// The reference is the contract's field 0, a space, and the target
							// year, so every request from one run shares it.
							lobjReq.setAt(4, ((String)getAt(0)) + " " + Integer.toString(llngYear)); // REQUEST_REQUESTREF
							lobjReq.setAt(5, Constants.ReqState_Created); // REQUEST_STATE
							// CloseRequests compares this date with the start of today.
							lobjReq.setAt(10, ldtAux); // REQUEST_MAIDATE
							lobjReq.SaveToDb(ldbWrite);
						}
					}
				}
				lrsContractLocs.close();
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
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
		// Zero means there was no linked location or no date inside the window. Both outcomes,
		// like success, are reported by throwing.
		if (llngCount == 0)
			throw new AgirException("Não foram encontrados contratos preenchidos para gerar os pedidos de assistência.");
		else	throw new AgirException("Foram gerados " + Integer.toString(llngCount) + " pedidos de assistência.");
	}

	/**
	 * Closes requests at this contract's locations that have requester "Auto Contrato", a state
	 * other than ReqState_Closed, and field 10 empty or earlier than the start of today. Requests
	 * are matched by location and requester text only, so an automatic request at a linked
	 * location is closed whichever contract produced it.
	 */
	public void CloseRequests(Object[] parrParams) throws AgirException {
		if (getKey() == null)
			throw new AgirException("Este contrato não está gravado.");
		int llngCount;
		try {
			IEntity lrefContractLocs = Entity.GetInstance(Jewel.Engine.Engine.FindEntity(getNameSpace(), Constants.GUID_ContractLocation));
			IEntity lrefRequests = Entity.GetInstance(Jewel.Engine.Engine.FindEntity(getNameSpace(), Constants.GUID_Request));
			int larrMembers[] = new int[1];
			Object larrParams[] = new Object[1];
			larrMembers[0] = 0; // CONTRACTLOCATION_CONTRACT
			larrParams[0] = getKey();
			MasterDB ldbWrite = new MasterDB();
			ldbWrite.BeginTrans(1);
			MasterDB ldbRead1 = null, ldbRead2 = null;
			try {
				ldbRead1 = new MasterDB();
				// A second read connection is needed because the request query runs while the
				// contract-location result set on the first connection is still open.
				ldbRead2 = new MasterDB();
				ResultSet			lrsContractLocs = lrefContractLocs.SelectByMembers(ldbRead1, larrMembers, larrParams, new int[0]);
				// Member 1 of a request holds the requester text that GenerateDates writes; member
				// 2, the location, is filled in for each link inside the loop.
				larrMembers = new int[2];
				larrMembers[0] = 1;
				larrMembers[1] = 2;
				larrParams = new Object[2];
				larrParams[0] = "Auto Contrato";
				Calendar ldtToday = Calendar.getInstance();
				ldtToday.getTime();
				// Truncating to midnight makes the cutoff the start of today, so a request dated
				// today stays open and one dated yesterday is closed.
				ldtToday.set(Calendar.HOUR_OF_DAY, 0);
				ldtToday.set(Calendar.MINUTE, 0);
				ldtToday.set(Calendar.SECOND, 0);
				ldtToday.set(Calendar.MILLISECOND, 0);
				llngCount = 0;
				for (; lrsContractLocs.next(); ) {
					ContractLocation lobjContractLoc = ContractLocation.GetInstance(getNameSpace(), lrsContractLocs);
					larrParams[1] = lobjContractLoc.getAt(1);
					ResultSet lrsRequests = lrefRequests.SelectByMembers(ldbRead2, larrMembers, larrParams, new int[0]);
					for (; lrsRequests.next();) {
						Request lobjReq = Request.GetInstance(getNameSpace(), lrsRequests);
						if (!((UUID)lobjReq.getAt(5)).equals(Constants.ReqState_Closed)) { // REQUEST_STATE
							// Any value in field 10 that is not a Timestamp, null included, counts
							// as overdue.
							if (  (!(lobjReq.getAt(10) instanceof Timestamp)) || ((Timestamp)lobjReq.getAt(10)).getTime() < ldtToday.getTimeInMillis()) {
								// Close this request and save.
								llngCount++;
								lobjReq.setAt(5, Constants.ReqState_Closed);
								lobjReq.SaveToDb(ldbWrite);
							}
						}
					}
					lrsRequests.close();
				}
				lrsContractLocs.close();
				ldbRead2.Disconnect();
				ldbRead1.Disconnect();
			} catch (Throwable e) {
				ldbWrite.Rollback();
				ldbWrite.Disconnect();
				if (ldbRead2 != null)
					try { ldbRead2.Disconnect(); } catch (Throwable e1) {}
				if (ldbRead1 != null)
					try { ldbRead1.Disconnect(); } catch (Throwable e1) {}
				throw e;
			}
			ldbWrite.Commit();
			ldbWrite.Disconnect();
		} catch (Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
		// As in GenerateDates, both the zero case and the count are reported by throwing.
		if (llngCount == 0)
			throw new AgirException("Não foram encontrados pedidos abertos para fechar.");
		else	throw new AgirException("Foram fechados " + Integer.toString(llngCount) + " pedidos de assistência.");
	}
}
