/*
 * Manages one verification record held as a numbered member array. OnValidate and Calculate fill
 * in defaults and derived members before saving: serial, test date, test durations, operator,
 * model and main-board component. IssueReport and the do… methods move the record between pending,
 * approved, rejected, issued and declared states; each saves through its own MasterDB connection
 * and reports success by throwing AgirException. The static Print methods add ECS HTML elements to
 * a caller-supplied container, choosing texts and layout by comparing the test date in member 7
 * with the class's cutoff timestamps. The monthly listings walk one sorted, forward-only result
 * set through nested helpers, each of which consumes its group of rows and returns whether an
 * unread row remains.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;
import Jewel.Engine.Implementation.Entity;
import Jewel.Engine.Interfaces.IEntity;
import Jewel.Engine.SysObjects.FileXfer;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;
import Jewel.Engine.SysObjects.R;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.ecs.Element;
import org.apache.ecs.html.BR;
import org.apache.ecs.html.Body;
import org.apache.ecs.html.HR;
import org.apache.ecs.html.IMG;
import org.apache.ecs.html.Link;
import org.apache.ecs.html.P;
import org.apache.ecs.html.Strong;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

public class Verification extends ObjectBase
{
	/**
	 * Relative paths written into the generated HTML for the print stylesheet and logos. The page
	 * that displays the output resolves them, so they must stay valid relative to that page rather
	 * than to the server's file system.
	 */
	static final String STYLESHEET_PATH = "../stylesheets/print.css";
	static final String REPORT_LOGO_PATH = "../images/logo_resopre.png";
	static final String REPORT_LOGO_HASH_PATH = "../images/logo_resopre_hash.png";
	static final String IPAC_LOGO_PATH = "../images/ipac.JPG";
	static final String IPAC_LOGO_PATH_2018 = "../images/ipac_2018.JPG";
	static final String RESOPARK_LOGO_PATH = "../images/ResopreReportLogo.jpg";
	
	//LEGAL_DATES
	static final Timestamp REV_13_CUTOFF_DATE_2014 =Timestamp.valueOf("2014-08-31 00:00:00");

	/**
	 * Cutoffs compared with the test date in member 7 to pick revision texts, logos and table
	 * layout. Timestamp.valueOf reads them in the JVM's default time zone. VERSION_10_FEV_2017 is
	 * the last second of its day, and member 7 defaults to midnight, so a test on that day counts
	 * as on or before it. The other cutoffs are at midnight, so a test on their own day compares
	 * equal, and the `< 0` checks treat that as not before.
	 */
	static final Timestamp VERSION_10_FEV_2017 = Timestamp.valueOf("2017-02-10 23:59:59");
	static final Timestamp NONCONFORMITY_2017_CUTOFF_DATE = Timestamp.valueOf("2017-10-09 00:00:00");
	
	static final Timestamp REV_14_CUTOFF_DATE_2018 = Timestamp.valueOf("2018-03-09 00:00:00");
	
	/**
	 * Member indices for values that Calculate derives, numbered after the plain indices (0 to 38)
	 * used elsewhere in this class.
	 */
	private static final class ExtendedFields
	{
		static final int MODELO = 39;
		static final int NOPERADOR = 40;
		static final int PLACAPRINCIPAL = 41;
		static final int NCLIENTE = 42;
	}

	/**
	 * Loads the verification with key pidKey through the engine entity registered for
	 * Constants.GUID_Verification in the given namespace. The cast relies on the engine building
	 * this class for that entity.
	 */
	public static Verification GetInstance(UUID pidNameSpace, UUID pidKey)
		throws InvocationTargetException, JewelEngineException, SQLException
	{
		return ((Verification)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Verification),
			pidKey));
	}

	/**
	 * Builds the instance from the row the caller has already positioned prsRecords on; the
	 * listing helpers use the other overload with the key from column 1.
	 */
	public static Verification GetInstance(UUID pidNameSpace, java.sql.ResultSet prsRecords)
		throws java.sql.SQLException, JewelEngineException
	{
		return ((Verification)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Verification),
			prsRecords));
	}

	/**
	 * No per-instance setup is needed; all derived values are filled in by OnValidate and
	 * Calculate.
	 */
	@Override
	public void Initialize()
		throws JewelEngineException
	{
	}

    /**
     * Checks the incoming member array and writes defaults into it in place. It returns an error
     * text to reject the change, or an empty string to accept it.
     */
    @Override
	public String OnValidate(Object[] parrData)
    {
		// The record is frozen only when both the stored state and the incoming state are set and
		// neither is pending. Approval and reproval start from a stored pending state, and
		// doVerificationReopen sets the incoming state back to pending, so all three pass this
		// check.
		if ((getAt(23) != null) &&
				(! Constants.VerifState_Pending.equals((UUID)getAt(23))) &&
				(parrData[23] != null) &&
				(! Constants.VerifState_Pending.equals((UUID)parrData[23])))
			return "Uma vez aprovada ou reprovada, a verificação não pode ser alterada.";

		// Fill defaults.
		if (parrData[7] == null)
		{
			// The default test date is today at local midnight. Zeroing hour, minute, second and
			// millisecond keeps member 7 at day precision, which the cutoff comparisons and the
			// yyyy-mm-dd printing rely on.
			Calendar ldtToday = Calendar.getInstance();

			ldtToday.getTime();
			ldtToday.set(Calendar.HOUR_OF_DAY, 0);
			ldtToday.set(Calendar.MINUTE, 0);
			ldtToday.set(Calendar.SECOND, 0);
			ldtToday.set(Calendar.MILLISECOND, 0);
			
			parrData[7] = new Timestamp(ldtToday.getTimeInMillis());
		}

		// The serial is built from the year of member 7, so the date default above must run first.
		// Any failure is unwrapped to its deepest cause, and that cause's message is returned as
		// the validation error instead of being thrown.
		if (parrData[0] == null)
		{
			try
			{
				parrData[0] = getNewSerial((java.sql.Timestamp)parrData[7]);
			}
			catch (Throwable e)
			{
				// Walks the cause chain to the root, so a database error wrapped in AgirException
				// by getNewSerial still reports the driver's own message.
				while (e.getCause() != null)
					e = e.getCause();

				if (e.getMessage() != null && e.getMessage() != "")
					return e.getMessage();
				else
					return "Unknown error.";
			}
		}

		// Without an explicit operator, the user performing the save is recorded as the operator.
		if (parrData[4] == null)
			parrData[4] = Engine.getCurrentUser();

		if (parrData[23] == null)
			parrData[23] = Constants.VerifState_Pending;

		// The declared flag (member 25) defaults from whether a declaration date (member 24)
		// exists: a date gives true, null gives false.
		if (parrData[25] == null)
			parrData[25] = (parrData[24] == null? false: true);

		// Both test durations are recomputed on every validation, in whole seconds. For example,
		// member 9 at 10:00:00 and member 10 at 10:15:00 give 900 in member 11; members 36 and 37
		// feed member 38 the same way. TimeUnit.convert truncates, so 899.9 s becomes 899. There
		// is no null check, so all four timestamps must be present or a NullPointerException
		// leaves this method.
		parrData[11] = (int)TimeUnit.SECONDS.convert(((Timestamp)parrData[10]).getTime() - ((Timestamp)parrData[9]).getTime(), TimeUnit.MILLISECONDS);
		parrData[38] = (int)TimeUnit.SECONDS.convert(((Timestamp)parrData[37]).getTime() - ((Timestamp)parrData[36]).getTime(), TimeUnit.MILLISECONDS);

	    return "";
    }
	
	/**
	 * Recomputes the derived members while a record is being edited, from the operator's
	 * decoration and the equipment's type, model, dispatch and components. It refuses to run once
	 * the report issue date (member 13) is set; only doVerificationReopen clears that date.
	 */
	@Override
	public void Calculate(Object[] parrParams)
		throws AgirException
	{
		if(getAt(13)!=null)
		{
			throw new AgirException("Uma vez o relatório emitido, a verificação não pode ser alterada.");
		}
		
		//	Check and set control date.
		UserDecoration lobjDeco = null;
		
		// The current user becomes the default operator only in the record's own namespace.
		// Elsewhere member 4 stays null, and the operator fields below are then cleared.
		if (parrParams[4] == null && Engine.getCurrentNameSpace().equals(getNameSpace()))
			parrParams[4] = Engine.getCurrentUser();
		
		if(parrParams[7]==null)
		{
			Calendar ldtToday = Calendar.getInstance();
	
			ldtToday.getTime();
			ldtToday.set(Calendar.HOUR_OF_DAY, 0);
			ldtToday.set(Calendar.MINUTE, 0);
			ldtToday.set(Calendar.SECOND, 0);
			ldtToday.set(Calendar.MILLISECOND, 0);
			
			parrParams[7] = new Timestamp(ldtToday.getTimeInMillis());
		}
		
		// Unlike OnValidate, the durations are filled only when missing here, so values already in
		// the array are kept until the next validation recomputes them.
		if(parrParams[11]==null)
		{
			parrParams[11] = (int)TimeUnit.SECONDS.convert(((Timestamp)parrParams[10]).getTime() - ((Timestamp)parrParams[9]).getTime(),
					TimeUnit.MILLISECONDS);
		}
		
		if(parrParams[38]==null)
		{
			parrParams[38] = (int)TimeUnit.SECONDS.convert(((Timestamp)parrParams[37]).getTime() - ((Timestamp)parrParams[36]).getTime(),
					TimeUnit.MILLISECONDS);
		}
		
		//	Set operator info.
		lobjDeco =  parrParams[4] == null? null :
		    UserDecoration.GetByUser(Engine.getCurrentNameSpace(), (UUID)parrParams[4]);

	    // Member 1 of the operator's decoration goes to member 16, which the reports print as the
	    // reference-means number. Member 2 goes to ExtendedFields.NOPERADOR. Without a decoration,
	    // both are cleared.
	    if (lobjDeco == null)
	    {
	    	parrParams[16] = null;
	    	parrParams[ExtendedFields.NOPERADOR] = null;
	    }
	    else
	    {
	    	parrParams[16] = lobjDeco.getAt(1);
	    	parrParams[ExtendedFields.NOPERADOR] = lobjDeco.getAt(2);
	    }
	    
	    // Equipment data is looked up along a chain: equipment, then type (equipment member 1),
	    // then model (type member 1), then dispatch (model member 3). Each lookup failure is
	    // swallowed and leaves null, so the following steps are skipped and their derived members
	    // end up null rather than aborting Calculate.
	    Equipment lobjEquip = null;
	    ObjectBase lobjType = null;
	    ObjectBase lobjModel = null;
	    ObjectBase lobjDispatch = null;
	    
	    //	Set equipment info.
	    if(parrParams[1] != null)
	    {
	    	try
	    	{
	    		lobjEquip = Equipment.GetInstance(Engine.getCurrentNameSpace(), (UUID)parrParams[1]);
	    	}
	    	catch (Throwable e)
	    	{
	    		//	Not care.
	    	}
	    }
	    
	    // The client number (ExtendedFields.NCLIENTE) is copied from equipment member 8 only when
	    // the equipment loaded; otherwise the array keeps whatever value it had.
	    if(lobjEquip != null)
	    {	    
		    try
		    {
		    	lobjType = Engine.GetWorkInstance(Engine.FindEntity(Engine.getCurrentNameSpace(), Constants.GUID_EquipType),
		    		(UUID)lobjEquip.getAt(1));
		    }
		    catch (Throwable e)
		    {
		    	//	Not care.
		    }
		    
		    //	Set equipment client.
		    parrParams[ExtendedFields.NCLIENTE] = (String)lobjEquip.getAt(8);
	    }
	    
	    if(lobjType != null)
	    {
		    try
		    {
		    	lobjModel = Engine.GetWorkInstance(Engine.FindEntity(Engine.getCurrentNameSpace(), Constants.GUID_EquipModel),
		    		(UUID)lobjType.getAt(1));	   
		    }
		    catch (Throwable e)
		    {
		    	//	Not care.
		    }
	    }
	    
	    // A model without member 3 has no dispatch to look up, so member 17 becomes null below.
	    if(lobjModel != null && lobjModel.getAt(3)!=null)
	    {
		    try
		    {
		    	lobjDispatch = Engine.GetWorkInstance(Engine.FindEntity(Engine.getCurrentNameSpace(), Constants.GUID_Dispatch),
		    		(UUID)lobjModel.getAt(3));	   
		    }
		    catch (Throwable e)
		    {
		    	//	Not care.
		    }
	    }
	    
	    //	Set model and dispatch info.
	    parrParams[ExtendedFields.MODELO] = lobjModel==null? null: lobjModel.getLabel();
	    // Member 17 receives the dispatch label, and ExtendedFields.MODELO (set just above) the
	    // model label. Each is null when its lookup failed.
	    parrParams[17] = lobjDispatch==null? null: lobjDispatch.getLabel();
	    
	    //	Set equipment main board serial number.
	    Component lobjComp = null;
	    
	    // The main board is searched for only when none is stored yet. A stored key is instead
	    // reloaded in the else branch, so member 15 always reflects that component's current
	    // label.
	    if(parrParams[ExtendedFields.PLACAPRINCIPAL]==null)
	    {
	    	if(lobjEquip!=null)
	    	{
			    IEntity lrefComponent;
			    MasterDB ldb;
		    
				try
				{
					// If the component entity or a connection can't be obtained, Calculate aborts.
					// Nothing is open yet, so there is nothing to release.
					lrefComponent = (IEntity)Entity.GetInstance(Engine.FindEntity(Engine.getCurrentNameSpace(), Constants.GUID_Component));
					ldb = new MasterDB();
				}
				catch (Throwable e)
				{
					throw new AgirException(e.getMessage(), e);
				}
		    
				ResultSet lrsComponents;
			
				try
				{
					// Selects the components whose member 3 equals this equipment's key, that is,
					// the parts installed in it.
					lrsComponents = lrefComponent.SelectByMembers(ldb, new int[]{ 3 },
						new Object[]{ lobjEquip.getKey() }, new int[0]);
				}
				catch (Throwable e)
				{
					try { ldb.Disconnect(); } catch (SQLException e1) {}
					
					throw new AgirException(e.getMessage(), e);
				}
			
				try
				{
					// Each component's model is loaded through component member 1. The first one
					// whose model member 1 equals Constants.CompType_MainBoard supplies the key,
					// and the scan stops. If none matches, lobjComp still refers to the last
					// component read while PLACAPRINCIPAL stays null; the check at the end tests
					// both for that reason.
					while (lrsComponents.next())
					{
						lobjComp = Component.GetInstance(Engine.getCurrentNameSpace(), lrsComponents);
						
						ObjectBase lobjAux = Engine.GetWorkInstance(Engine.FindEntity(Engine.getCurrentNameSpace(), Constants.GUID_CompModel),
							(UUID)lobjComp.getAt(1));
						
						if(Constants.CompType_MainBoard.equals(lobjAux.getAt(1)))
						{
							parrParams[ExtendedFields.PLACAPRINCIPAL] = lobjComp.getKey();
							break;
						}
					}
				}
				catch (Throwable e)
				{
					// On any failure the result set and connection are released before rethrowing.
					// Errors from close or Disconnect are ignored there, so the original cause is
					// the one reported.
					try { lrsComponents.close(); } catch (SQLException e1) {}
					try { ldb.Disconnect(); } catch (SQLException e1) {}
					
					throw new AgirException(e.getMessage(), e);
				}
		
				// Closing and disconnecting happen in order even on success; a failed close still
				// disconnects before Calculate aborts.
				try { lrsComponents.close(); } catch (Throwable e)
				{
					try { ldb.Disconnect(); } catch (SQLException e1) {}
					throw new AgirException(e.getMessage(), e);
				}
		
				try { ldb.Disconnect(); } catch (Throwable e) {throw new AgirException(e.getMessage(), e); }	
	    	}
	    }
	    else
	    {
		    // Reloads the component for a stored main-board key. If it can't be loaded, Calculate
		    // aborts rather than printing a stale label.
		    try {lobjComp = Component.GetInstance(Engine.getCurrentNameSpace(), 
		    	(UUID)parrParams[ExtendedFields.PLACAPRINCIPAL]); } catch (Throwable e)
		    {
		    	throw new AgirException(e.getMessage(), e);
		    }
	    }
	    
	    // Member 15 gets the main board's label only when a key is actually stored. Otherwise
	    // member 15 is left unchanged.
	    if(lobjComp!=null && parrParams[ExtendedFields.PLACAPRINCIPAL]!=null)
	    {
	    	parrParams[15] = lobjComp.getLabel();
	    }
	}

	/**
	 * Checks run in order: not already issued, saved with no pending changes, state approved. The
	 * method then stamps member 13 with today's midnight and saves. Because Calculate refuses once
	 * member 13 is set, the record stays locked until doVerificationReopen clears it.
	 */
	public void IssueReport(Object[] parrParams)
		throws AgirException
	{
		//	Check if already issued.
		if (getAt(13) != null)
			throw new AgirException("O relatório desta verificação já foi emitido.");

		//	Must be saved.
		if (getKey() == null || ! CheckSaved(parrParams))
			throw new AgirException("Deve gravar a verificação antes de emitir o relatório.");
		
		// The state is compared through its string form. A null state makes toString throw a
		// NullPointerException here, outside the try below, so it is not wrapped in AgirException.
		UUID reportState = (UUID)getAt(23);
		
		if(!reportState.toString().equalsIgnoreCase(Constants.VerifState_Approved.toString()))
		{
			throw new AgirException("Verificação não aprovada.");
		}
		
		Calendar ldtToday;
		MasterDB ldb = null;

		try
		{
			//	Set report issued date.
			ldtToday = Calendar.getInstance();
			// As in OnValidate, the issue date is today's date at local midnight, so it prints
			// cleanly as yyyy-mm-dd.
			ldtToday.getTime();
			ldtToday.set(Calendar.HOUR_OF_DAY, 0);
			ldtToday.set(Calendar.MINUTE, 0);
			ldtToday.set(Calendar.SECOND, 0);
			ldtToday.set(Calendar.MILLISECOND, 0);
			
			parrParams[13] = new Timestamp(ldtToday.getTimeInMillis());
			// The date is written into the caller's array and also onto this object, because
			// SaveToDb receives only the connection.
			setAt(13, parrParams[13]);
			
		    // The connection is opened only for this save and closed right after. On any failure
		    // the catch disconnects it and wraps the cause.
		    ldb = new MasterDB();
		    SaveToDb(ldb);
		    ldb.Disconnect();
		}
		catch (Throwable e)
		{
			if (ldb != null)
				try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw new AgirException(e.getMessage(), e);
		}
		
		// Success is signalled by throwing AgirException with a confirmation text, so this method
		// never returns normally. Callers must read the message to tell success from failure.
		throw new AgirException("Relatório emitido com sucesso.");
	}
	
	/**
	 * Approves the verification's report.
	 * @param parrParams Report's object params.
	 * @throws AgirException 
	 */
	public void doVerificationApproval(Object[] parrParams)
			throws AgirException
	{
		// Approval is allowed only from the pending state and only on a saved record with no
		// unsaved changes. AgirExceptions from these checks are caught by the catch below and
		// rethrown wrapped, with the same message.
		MasterDB ldb = null;
		
		try
		{
			//	Check if already approved/rejected.
			UUID verificationState = (UUID)getAt(23);
			
			// A null state throws a NullPointerException at toString; the catch converts it into
			// an AgirException.
			if (!verificationState.toString().equalsIgnoreCase(Constants.VerifState_Pending.toString()))
			{
				throw new AgirException("O relatório já foi aprovado/reprovado.");
			}
			
			// Must be saved.
			if (getKey() == null || ! CheckSaved(parrParams))
			{
				throw new AgirException("Deve gravar a verificação antes aprovar.");
			}
			
			// Member 22 records who approved. printNotes and printCertificateNotes later draw that
			// user's signature in the technical-manager cell.
			parrParams[23] =  Constants.VerifState_Approved;
			parrParams[22] = Engine.getCurrentUser();
			
			// Validate runs on the updated array before the save. OnValidate's freeze rule does
			// not block this step because the stored state is still pending.
			Validate(parrParams);
			
			ldb = new MasterDB();
		    SaveToDb(ldb);
		    ldb.Disconnect();
		}
		catch (Throwable e)
		{
			if (ldb != null)
				try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw new AgirException(e.getMessage(), e);
		}
		
		// Like IssueReport, success is reported by throwing AgirException with a confirmation
		// text.
		throw new AgirException("Relatório aprovado com sucesso.");
	}
	
	/**
	 * Reproves the verification's report.
	 * @param parrParams Report's object params.
	 * @throws AgirException 
	 */
	public void doVerificationReproval(Object[] parrParams)
			throws AgirException
	{
		// Mirrors doVerificationApproval, but sets the Rejected state. Member 22 still records the
		// user who decided, so a rejection also carries that user's signature.
		MasterDB ldb = null;
		
		try
		{
			//	Check if already approved/rejected.
			UUID verificationState = (UUID)getAt(23);
			
			if (!verificationState.toString().equalsIgnoreCase(Constants.VerifState_Pending.toString()))
			{
				throw new AgirException("O relatório já foi aprovado/reprovado.");
			}
			
			// Must be saved.
			if (getKey() == null || ! CheckSaved(parrParams))
			{
				throw new AgirException("Deve gravar a verificação antes rejeitar.");
			}
			
			// Only the state differs from approval; the same signature member 22 is filled in.
			parrParams[23] =  Constants.VerifState_Rejected;
			parrParams[22] = Engine.getCurrentUser();
			
			Validate(parrParams);
			
			ldb = new MasterDB();
		    SaveToDb(ldb);
		    ldb.Disconnect();
		}
		catch (Throwable e)
		{
			if (ldb != null)
				try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw new AgirException(e.getMessage(), e);
		}
		
		throw new AgirException("Relatório reprovado com sucesso.");
	}
	
	/**
	 * Reopens a previously approved/rejected report.
	 * @param parrParams Report's object params.
	 * @throws AgirException
	 */
	public void doVerificationReopen(Object[] parrParams)
			throws AgirException
	{
		// Reopening requires a decided record, approved or rejected. A pending record is refused
		// with its own message.
		MasterDB ldb = null;
		
		try
		{
			//	Check if already approved/rejected.
			UUID verificationState = (UUID)getAt(23);
			
			if (verificationState.toString().equalsIgnoreCase(Constants.VerifState_Pending.toString()))
			{
				throw new AgirException("O relatório ainda não foi aprovado/reprovado.");
			}
			
			// Must be saved.
			if (getKey() == null || ! CheckSaved(parrParams))
			{
				throw new AgirException("Deve cancelar as alterações à verificação antes de reabrir.");
			}

			// Clearing member 13 lifts Calculate's lock and lets IssueReport run again. Clearing
			// member 22 removes the technical-manager signature from the reports.
			parrParams[13] = null;	//	certificate issue date
			parrParams[23] =  Constants.VerifState_Pending;
			parrParams[22] = null;
			
			//	check if serial number has already a letter
			String lstrSerial = (String)getAt(0);
			
			// Each reopening gets a new serial suffix. A trailing digit gets "A" appended; a
			// trailing letter is replaced by the next character code. For example, YYYY/0042
			// becomes YYYY/0042A and then YYYY/0042B. getNewSerial reads only the four digits
			// after the slash, so suffixes never affect the next number.
			if(lstrSerial!= null && lstrSerial.length() > 0)
			{
				if(Character.isDigit(lstrSerial.charAt(lstrSerial.length()-1)))
				{
					lstrSerial = lstrSerial + "A";
				}
				else
				{
					lstrSerial = lstrSerial.substring(0, lstrSerial.length()-1) +
							(char)(lstrSerial.charAt(lstrSerial.length()-1) + 1);
				}
				
				parrParams[0] = lstrSerial;
			}
			
			// Validate accepts this change despite the decided stored state, because OnValidate
			// freezes a record only when the incoming state is not pending, and here it is pending
			// again.
			Validate(parrParams);
			
			ldb = new MasterDB();
		    SaveToDb(ldb);
		    ldb.Disconnect();
		}
		catch (Throwable e)
		{
			if (ldb != null)
				try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw new AgirException(e.getMessage(), e);
		}
		
		// A successful reopen is also reported through AgirException.
		throw new AgirException("Relatório reaberto com sucesso.");
	}
	
	/**
	 * Declares the verification.
	 * @param parrParams Report's object params.
	 * @throws AgirException
	 */
	public void doVerificationDeclaration(Object[] parrParams)
			throws AgirException
	{
		// Marks the record as declared, once only. It requires a saved record and does not check
		// the approval state.
		MasterDB ldb = null;
		
		try
		{
			//	Check if already declarated.
			boolean verificationDeclared = (boolean)getAt(25);
			
			if(verificationDeclared)
			{
				throw new AgirException("Esta verificação já foi declarada.");
			}
			
			// Must be saved.
			if (getKey() == null || ! CheckSaved(parrParams))
			{
				throw new AgirException("Deve gravar a verificação antes de emitir a declaração.");
			}

			// The declaration date keeps the current time of day, unlike the midnight dates set
			// elsewhere. Member 25 is set true together with it.
			parrParams[24] = new Timestamp(Calendar.getInstance().getTimeInMillis());	//	declaration date
			parrParams[25] = true;	//	verification declared
			
			// Set on the object as well as in the array, since SaveToDb takes only the connection.
			setAt(24, parrParams[24]);
			setAt(25, parrParams[25]);
			
			ldb = new MasterDB();
		    SaveToDb(ldb);
		    ldb.Disconnect();
		}
		catch (Throwable e)
		{
			if (ldb != null)
				try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw new AgirException(e.getMessage(), e);
		}
		
		throw new AgirException("Verificação declarada.");
	}

	/**
	 * The record comes from pidRefObj, or else from the value paired with member 1 in the
	 * parameter arrays. When it was picked from the parameters, the report must already be issued.
	 * With pidRefObj given, an unissued record prints too, and its issue-date cell is left blank.
	 */
	public static void PrintReport(UUID pidNameSpace, int[] parrMembers, Object[] parrValues, UUID pidRefObj,
		Object pobjControls)
		throws AgirException
	{
		Verification lobjVerification;
		UUID lidVerification = pidRefObj;

		// Scans the parallel arrays for member 1; the first match wins, and later duplicates are
		// ignored.
		if (lidVerification == null)
			for (int i = 0; i < parrMembers.length; i++)
				if (parrMembers[i] == 1)
				{
					lidVerification = (UUID)parrValues[i];
					break;
				}

		if (lidVerification == null)
			throw new AgirException("Deve seleccionar o relatório a imprimir.");

		try
        {
	        lobjVerification = GetInstance(pidNameSpace, lidVerification);
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }

		// The issue check applies only to selection by parameter; a caller passing pidRefObj
		// bypasses it.
		if (pidRefObj == null && lobjVerification.getAt(13) == null)
			throw new AgirException("O relatório desta verificação ainda não foi emitido.");
		
		//	Add reference to print stylesheet
		Link css = new Link();
	    css.setHref(STYLESHEET_PATH);
	    css.setType("text/css");
	    css.setRel("stylesheet");
	    // The stylesheet link is wrapped in a conditional comment. Browsers that don't honour that
	    // syntax treat it as an ordinary HTML comment and skip the link.
	    String ie_hacks = "<!--[if IE]>" + css.toString() + "<![endif]-->";
        ((Element)pobjControls).addElementToRegistry(ie_hacks);
        
        //	Add Table with print page characteristics
        Table ltbl = new Table();
        // Five stacked tables each hold one cell filled by a helper, in order: header, equipment,
        // tests, notes, footer. Only this first table collapses borders.
        ltbl.setWidth("100%");
        ltbl.setStyle("font-family:Arial;font-size:10pt;padding:2px;border-collapse:collapse;");
        ((Element)pobjControls).addElementToRegistry(ltbl);
        
        //	Add header.
        TR lrow = new TR();
        ltbl.addElementToRegistry(lrow);
        TD lcell = new TD();
        lrow.addElementToRegistry(lcell);
        printHeader(lobjVerification, lcell);
		
        //	Add table 2
        ltbl = new Table();
        ltbl.setWidth("100%");
        ltbl.setStyle("font-family:Arial;font-size:10pt;padding:2px;");
        ((Element)pobjControls).addElementToRegistry(ltbl);
        
        //	Print machine.
        lrow = new TR();
        ltbl.addElementToRegistry(lrow);
        lcell = new TD();
        lrow.addElementToRegistry(lcell);
        printMachine(lobjVerification, lcell);
        
        //	Add table 3
        ltbl = new Table();
        ltbl.setWidth("100%");
        ltbl.setStyle("font-family:Arial;font-size:10pt;padding:2px;");
        ((Element)pobjControls).addElementToRegistry(ltbl);
        
        //	Print test table.
        lrow = new TR();
        ltbl.addElementToRegistry(lrow);
        lcell = new TD();
        lrow.addElementToRegistry(lcell);
        printTable(lobjVerification, lcell);
        
        //	Add table 4
        ltbl = new Table();
        ltbl.setWidth("100%");
        ltbl.setStyle("font-family:Arial;font-size:10pt;padding:2px;");
        ((Element)pobjControls).addElementToRegistry(ltbl);

        //	Print notes.
        lrow = new TR();
        ltbl.addElementToRegistry(lrow);
        lcell = new TD();
        lrow.addElementToRegistry(lcell);
        printNotes(lobjVerification, lcell);

        //	Add table 5
        ltbl = new Table();
        ltbl.setWidth("100%");
        ltbl.setStyle("font-family:Arial;font-size:9pt;border:0px;");
        ((Element)pobjControls).addElementToRegistry(ltbl);
        
        //	Print foot note.
        lrow = new TR();
        ltbl.addElementToRegistry(lrow);
        lcell = new TD();
        lrow.addElementToRegistry(lcell);
        printFooter(lobjVerification, lcell);
	}
	
	/**
	 * The record is always taken from parameter member 1; pidRefObj is ignored. The issue check is
	 * left to printCertificateHeader, which throws after the stylesheet, body and first table have
	 * already been added to pobjControls.
	 */
	public static void PrintCertificateReport(UUID pidNameSpace, int[] parrMembers, Object[] parrValues, UUID pidRefObj,
		Object pobjControls)
		throws AgirException
	{
		Verification lobjVerification;
		UUID lidVerification = null;

		// As in PrintReport, the first member-1 entry wins.
		for (int i = 0; i < parrMembers.length; i++)
			if (parrMembers[i] == 1)
			{
				lidVerification = (UUID)parrValues[i];
				break;
			}

		if (lidVerification == null)
			throw new AgirException("Deve seleccionar o relatório a imprimir.");

		try
        {
	        lobjVerification = GetInstance(pidNameSpace, lidVerification);
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
		
		//	Add reference to print stylesheet
		Link css = new Link();
	    css.setHref(STYLESHEET_PATH);
	    css.setType("text/css");
	    css.setRel("stylesheet");
	    String ie_hacks = "<!--[if IE]>" + css.toString() + "<![endif]-->";
        ((Element)pobjControls).addElementToRegistry(ie_hacks);
        
        //	Add Table with print page characteristics
        Body lbody = new Body();
        // The body element is added to the container before the tables, which are added as its
        // siblings, not as its children.
        lbody.setClass("certificate");
        ((Element)pobjControls).addElementToRegistry(lbody);
        
        Table ltbl = new Table();
        ltbl.setWidth("100%");
        ltbl.setStyle("font-family:Arial;font-size:10pt;border:0px;");
        ((Element)pobjControls).addElementToRegistry(ltbl);
        
        //	Add header.
        TR lrow = new TR();
        ltbl.addElementToRegistry(lrow);
        TD lcell = new TD();
        lrow.addElementToRegistry(lcell);
        printCertificateHeader(lobjVerification, lcell);
		
        //	Add table 2
        ltbl = new Table();
        ltbl.setWidth("100%");
        ltbl.setStyle("font-family:Arial;font-size:10pt;border:0px;");
        ((Element)pobjControls).addElementToRegistry(ltbl);
        
        //	Print machine.
        lrow = new TR();
        ltbl.addElementToRegistry(lrow);
        lcell = new TD();
        lrow.addElementToRegistry(lcell);
        printCertificateEquipmentData(lobjVerification, lcell);
        
        //	Add table 3
        ltbl = new Table();
        ltbl.setWidth("100%");
        ltbl.setStyle("font-family:Arial;font-size:10pt;border:0px;");
        ((Element)pobjControls).addElementToRegistry(ltbl);
        
        //	Print empty row.
        lrow = new TR();
        ltbl.addElementToRegistry(lrow);
        lcell = new TD();
        // Spacer rows get the &nbsp; text added straight into the row; the TD created just before
        // is not used.
        lrow.addElementToRegistry("&nbsp;");
        
        //	Print test data.
        lrow = new TR();
        ltbl.addElementToRegistry(lrow);
        lcell = new TD();
        lrow.addElementToRegistry(lcell);
        printCertificateTestData(lobjVerification, lcell);
        
        //	Add table 4
        ltbl = new Table();
        ltbl.setWidth("100%");
        ltbl.setStyle("font-family:Arial;font-size:10pt;border:0px;");
        ((Element)pobjControls).addElementToRegistry(ltbl);
        
        //	Print empty row.
        lrow = new TR();
        ltbl.addElementToRegistry(lrow);
        lcell = new TD();
        lrow.addElementToRegistry("&nbsp;");
        
        //	Print empty row.
        lrow = new TR();
        ltbl.addElementToRegistry(lrow);
        lcell = new TD();
        lrow.addElementToRegistry("&nbsp;");
        
        //	Print empty row.
        lrow = new TR();
        ltbl.addElementToRegistry(lrow);
        lcell = new TD();
        lrow.addElementToRegistry("&nbsp;");
        
        //	Print notes.
        lrow = new TR();
        ltbl.addElementToRegistry(lrow);
        lcell = new TD();
        lrow.addElementToRegistry(lcell);
        printCertificateNotes(lobjVerification, lcell);

        //	Add table 5
        ltbl = new Table();
        ltbl.setWidth("100%");
        ltbl.setStyle("font-family:Arial;font-size:10pt;border:0px;padding:0");
        ((Element)pobjControls).addElementToRegistry(ltbl);
        
        //	Print foot note.
        lrow = new TR();
        ltbl.addElementToRegistry(lrow);
        lcell = new TD();
        lrow.addElementToRegistry(lcell);
        printCertificateFooter(lobjVerification, lcell);
	}
	
	/**
	 * Reads the month from member 1, the key of a Month record whose label starts with a two-digit
	 * month number, and the year from member 2. The month becomes a zero-based Calendar index: a
	 * label starting "03" gives 2. A label that doesn't start with two digits fails in parseInt
	 * and is reported as AgirException.
	 */
	public static void PrintListings(UUID pidNameSpace, int[] parrMembers, Object[] parrValues, UUID pidRefObj,
		Object pobjControls)
		throws AgirException
	{
		Integer llngMonth = null;
		Integer llngYear = null;
		
		//	Get month and year params.
		for (int i = 0; i < parrMembers.length; i++)
			switch (parrMembers[i])
			{
				case 1:
					try { llngMonth = parrValues[i] == null? null:
						(Integer.parseInt(Month.GetInstance(Engine.getCurrentNameSpace(), (UUID)parrValues[i]).getLabel().substring(0, 2)) -  1); }
					catch (Throwable e){ throw new AgirException(e.getMessage(), e); }
					break;
				case 2:
					llngYear = (Integer)parrValues[i];
					break;
			}

		// Both values are required; a missing one stops the report before any query runs.
		if (llngMonth == null || llngYear == null)
			throw new AgirException("Deve indicar o mês e ano que pretende visualizar.");
		
		/** query verifications database using month and year */
        IEntity lrefVerifications;
        ResultSet lrsVerifications;
        MasterDB ldb = null;
        
        Calendar ldtAux = Calendar.getInstance();
		Timestamp ldtFrom = null;
		Timestamp ldtTo = null;
		
		// Starting from the epoch makes the milliseconds zero, since the six-argument set leaves
		// that field unchanged. The lower bound is the first day of the month at midnight.
		ldtAux.setTimeInMillis(0);
		ldtAux.set(llngYear.intValue(), llngMonth.intValue(), 1, 0, 0, 0);
		ldtFrom = new Timestamp(ldtAux.getTimeInMillis());
		// The upper bound is the first day of the next month; December (index 11) rolls over to
		// January (0) of the following year. Hour, minute and second stay zero from the previous
		// set.
		ldtAux.set(llngMonth.intValue() == 11? llngYear.intValue() + 1: llngYear.intValue(),
			llngMonth.intValue() == 11? 0: llngMonth.intValue() + 1, 1);
		ldtTo = new Timestamp(ldtAux.getTimeInMillis());
		
		// Both bounds are compared as yyyy-mm-dd text on the declaration date, giving whole days
		// from the first of the month up to, but not including, the first of the next.
		String[] larrAliases = new String[2];
		String[] larrCriteria = new String[2];
		larrAliases[0] = "[:Declaration Date]";
		larrCriteria[0] = " >= '" + ldtFrom.toString().substring(0, 10) + "'";
		larrAliases[1] = "[:Declaration Date]";
		larrCriteria[1] = " < '" + ldtTo.toString().substring(0, 10) + "'";

        // The sort order mirrors how the helpers nest: model, new flag, owner name, owner key,
        // location name, location key, date, equipment. Slots 4 and 5 are filled below. Any helper
        // that expects its group to be contiguous depends on this order.
        String[] larrSorts = new String[8];
		larrSorts[0] = "[:Equipment:Type:Model:Model]";
		larrSorts[1] = "[:Is New]";
		larrSorts[2] = "[:Equipment:Owning Location:Entity:Name]";
		larrSorts[3] = "[:Equipment:Owning Location:Entity]";
		larrSorts[6] = "[:Date]";
		larrSorts[7] = "[:Equipment]";

		try
        {
            lrefVerifications = Entity.GetInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Verification));
		    // These CASE expressions map the location to NULL when the owner's Group Verifications
		    // flag is 1, so all locations of such an owner sort as one. This matches
		    // printListingsDate, which ignores the location when the client's member 6 is true.
		    larrSorts[4] = "CASE " + lrefVerifications.SQLColumnFromAlias("[:Equipment:Owning Location:Entity:Group Verifications]") +
		        " WHEN 1 THEN NULL ELSE " +
		        lrefVerifications.SQLColumnFromAlias("[:Equipment:Current Location:Name]") + " END";
		    larrSorts[5] = "CASE " + lrefVerifications.SQLColumnFromAlias("[:Equipment:Owning Location:Entity:Group Verifications]") +
		        " WHEN 1 THEN NULL ELSE " +
		        lrefVerifications.SQLColumnFromAlias("[:Equipment:Current Location]") + " END";
		
		    ldb = new MasterDB();
		    // The connection stays open while the result set is walked, and is released on both
		    // the success and failure paths.
		    lrsVerifications = lrefVerifications.SelectForReports(ldb, larrAliases, larrCriteria, larrSorts);
		    
		    // Column positions are looked up by alias name, since the select's column order is not
		    // fixed here.
		    int llngColModel = lrsVerifications.findColumn(":Equipment:Type:Model:Model");
		    
		    Table ltbl = printListingsHeader((Element)pobjControls, parseMonth(llngMonth), llngYear.toString());
		    
		    // Running totals shared by every nested helper: verification count, service fees and
		    // bills. The footer prints them.
		    R<Integer> llngCount = new R<Integer>(new Integer(0));
			R<BigDecimal> ldblService = new R<BigDecimal>(BigDecimal.ZERO);
			R<BigDecimal> ldblBills = new R<BigDecimal>(BigDecimal.ZERO);
		    
		    // The cursor is placed on the first row before the first helper call. Each
		    // printListingsModel call renders one model group and returns true while an unread row
		    // of another model remains; that model is then read from the waiting row. An empty
		    // month skips the loop and prints only the header and zero totals.
		    if (lrsVerifications.next())
		    	while(printListingsModel(pidNameSpace, lrsVerifications.getString(llngColModel), lrsVerifications, ltbl, llngCount,
					ldblService, ldblBills)){}
		    
		    // The footer is written only after every row has been consumed, so the totals include
		    // every group.
		    printListingsFooter(ltbl, llngCount.get(), ldblService.get(), ldblBills.get());
		    
		    lrsVerifications.close();
		    ldb.Disconnect();
		}
		catch (AgirException e)
		{
			// AgirException passes through unchanged so its message isn't wrapped twice; the
			// connection is still released first.
			if (ldb != null)
				try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw e;
        }
        catch (Throwable e)
        {
            if (ldb != null)
                try { ldb.Disconnect(); } catch (Throwable e1) {}
            throw new AgirException(e.getMessage(), e);
        }
	}
	
	/**
	 * Uses the same month parsing and declaration-date range as PrintListings, but makes two
	 * passes. The first pass, in the listings sort order, works out each verification's share of
	 * the fee. The second pass re-queries sorted by owner and reference and sums those shares per
	 * project.
	 */
	public static void PrintShortList(UUID pidNameSpace, int[] parrMembers, Object[] parrValues, UUID pidRefObj,
			Object pobjControls) throws AgirException
	{
		Integer llngMonth = null;
		Integer llngYear = null;
		
		//	Get month and year params.
		for (int i = 0; i < parrMembers.length; i++)
			switch (parrMembers[i])
			{
				case 1:
					try { llngMonth = parrValues[i] == null? null:
						(Integer.parseInt(Month.GetInstance(Engine.getCurrentNameSpace(), (UUID)parrValues[i]).getLabel().substring(0, 2)) -  1); }
					catch (Throwable e){ throw new AgirException(e.getMessage(), e); }
					break;
				case 2:
					llngYear = (Integer)parrValues[i];
					break;
			}

		if (llngMonth == null || llngYear == null)
			throw new AgirException("Deve indicar o mês e ano que pretende visualizar.");
		
		/** query verifications database using month and year */
        IEntity lrefVerifications;
        ResultSet lrsVerifications;
        MasterDB ldb = null;
        
        Calendar ldtAux = Calendar.getInstance();
		Timestamp ldtFrom = null;
		Timestamp ldtTo = null;
		
		ldtAux.setTimeInMillis(0);
		ldtAux.set(llngYear.intValue(), llngMonth.intValue(), 1, 0, 0, 0);
		ldtFrom = new Timestamp(ldtAux.getTimeInMillis());
		ldtAux.set(llngMonth.intValue() == 11? llngYear.intValue() + 1: llngYear.intValue(),
			llngMonth.intValue() == 11? 0: llngMonth.intValue() + 1, 1);
		ldtTo = new Timestamp(ldtAux.getTimeInMillis());
		
		String[] larrAliases = new String[2];
		String[] larrCriteria = new String[2];
		larrAliases[0] = "[:Declaration Date]";
		larrCriteria[0] = " >= '" + ldtFrom.toString().substring(0, 10) + "'";
		larrAliases[1] = "[:Declaration Date]";
		larrCriteria[1] = " < '" + ldtTo.toString().substring(0, 10) + "'";

        String[] larrSorts = new String[8];
		larrSorts[0] = "[:Equipment:Type:Model:Model]";
		larrSorts[1] = "[:Is New]";
		larrSorts[2] = "[:Equipment:Owning Location:Entity:Name]";
		larrSorts[3] = "[:Equipment:Owning Location:Entity]";
		larrSorts[6] = "[:Date]";
		larrSorts[7] = "[:Equipment]";

		// Maps each verification key to its share; the second pass reads it back by key.
		Map<UUID, BigDecimal> larrValues;
		
		try
        {
            lrefVerifications = Entity.GetInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Verification));
		    larrSorts[4] = "CASE " + lrefVerifications.SQLColumnFromAlias("[:Equipment:Owning Location:Entity:Group Verifications]") +
		        " WHEN 1 THEN NULL ELSE " +
		        lrefVerifications.SQLColumnFromAlias("[:Equipment:Current Location:Name]") + " END";
		    larrSorts[5] = "CASE " + lrefVerifications.SQLColumnFromAlias("[:Equipment:Owning Location:Entity:Group Verifications]") +
		        " WHEN 1 THEN NULL ELSE " +
		        lrefVerifications.SQLColumnFromAlias("[:Equipment:Current Location]") + " END";
		
		    ldb = new MasterDB();
		    lrsVerifications = lrefVerifications.SelectForReports(ldb, larrAliases, larrCriteria, larrSorts);
		    
		    int llngColModel = lrsVerifications.findColumn(":Equipment:Type:Model:Model");
		    
		    // Filled by calcShortListDate; each key appears once because every row belongs to
		    // exactly one date group.
		    larrValues = new HashMap<UUID, BigDecimal>();
		    
		    // Same cursor protocol as PrintListings: each call consumes one model group and
		    // returns true while rows remain.
		    if (lrsVerifications.next())
		    	while(calcShortListModel(pidNameSpace, lrsVerifications.getString(llngColModel), lrsVerifications, larrValues)){}
		    
		    lrsVerifications.close();
		    ldb.Disconnect();
		}
		catch (AgirException e)
		{
			if (ldb != null)
				try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw e;
        }
        catch (Throwable e)
        {
            if (ldb != null)
                try { ldb.Disconnect(); } catch (Throwable e1) {}
            throw new AgirException(e.getMessage(), e);
        }
		
		// The second sort (owner, reference, location key, date) matches the nesting
		// printShortListClient → printShortListProject → checkShortListLocation →
		// checkShortListDate. Its CASE puts all locations of a grouped owner together.
		larrSorts = new String[4];
		larrSorts[0] = "[:Equipment:Owning Location:Entity]";
		larrSorts[1] = "[:Reference]";
		larrSorts[3] = "[:Date]";

		try
        {
            lrefVerifications = Entity.GetInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Verification));
		    larrSorts[2] = "CASE " + lrefVerifications.SQLColumnFromAlias("[:Equipment:Owning Location:Entity:Group Verifications]") +
		        " WHEN 1 THEN NULL ELSE " +
		        lrefVerifications.SQLColumnFromAlias("[:Equipment:Current Location]") + " END";
		
		    // A new connection is opened, because the first one was disconnected after the first
		    // pass.
		    ldb = new MasterDB();
		    lrsVerifications = lrefVerifications.SelectForReports(ldb, larrAliases, larrCriteria, larrSorts);
		    
		    int llngColClient = lrsVerifications.findColumn(":Equipment:Owning Location:Entity");
		    
		    Table ltbl = printShortListHeader((Element)pobjControls, parseMonth(llngMonth), llngYear.toString());
		    
		    R<Integer> llngCount = new R<Integer>(new Integer(0));
			R<BigDecimal> ldblBills = new R<BigDecimal>(BigDecimal.ZERO);
		    
		    // For each client group, the Client is loaded from the owner column of the row the
		    // cursor is waiting on.
		    if (lrsVerifications.next())
		    	while(printShortListClient(pidNameSpace, Client.GetInstance(pidNameSpace, UUID.fromString(
		    			lrsVerifications.getString(llngColClient))), lrsVerifications, ltbl, llngCount,
					ldblBills, larrValues)){}
		    
		    printShortListFooter(ltbl, llngCount.get(), ldblBills.get());
		    
		    lrsVerifications.close();
		    ldb.Disconnect();
		}
		catch (AgirException e)
		{
			if (ldb != null)
				try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw e;
        }
        catch (Throwable e)
        {
            if (ldb != null)
                try { ldb.Disconnect(); } catch (Throwable e1) {}
            throw new AgirException(e.getMessage(), e);
        }
	}

	/**
	 * Returns the next serial for the year of pdtDate, in the form year, slash, four digits, one
	 * above the highest number already used in that year. The first serial of a year is 0001.
	 */
	private String getNewSerial(Timestamp pdtDate)
		throws AgirException
	{
		MasterDB ldb;
		IEntity lrefVerifs;
		String lstrFilter;
		ResultSet lrsVerifs;
		String lstrAux;
		int llngAux, llngResult;

		try
		{
			// getYear() + 1900 gives the calendar year. The filter is the year, a slash and "%";
			// its length, minus the "%", is the prefix that every serial shares.
			lstrFilter = Integer.toString(pdtDate.getYear() + 1900) + "/%";
			lrefVerifs = (IEntity)Entity.GetInstance(Engine.FindEntity(getNameSpace(), Constants.GUID_Verification));
			ldb = new MasterDB();
		}
		catch (Throwable e)
		{
			throw new AgirException(e.getMessage(), e);
		}

		// Only rows whose member 0 matches the filter are read. The loop below computes a maximum,
		// so it does not depend on the row order.
		try { lrsVerifs = lrefVerifs.SelectByMembers(ldb, new int[] { 0 }, new Object[]{lstrFilter}, new int[] { Integer.MIN_VALUE }); }
		catch (Throwable e)
		{
			try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw new AgirException(e.getMessage(), e);
		}

		// Starting at 1 means a year with no serials, or only numbers below 1, yields 0001.
		llngResult = 1;
		
		try
		{
			// Column 2 holds the serial. The substring from filter length − 1 to filter length + 3
			// is the four characters after the slash; for a filter of length 6 that is positions 5
			// to 8. For example, YYYY/0041 parses to 41 and makes the result 42. A letter suffix
			// falls outside this range. A non-numeric value throws and is wrapped.
			while (lrsVerifs.next())
				if ((llngAux = Integer.parseInt(
					(lstrAux = lrsVerifs.getString(2)).substring(lstrFilter.length() - 1, lstrFilter.length() + 3))) >= llngResult)
				{
					llngResult = llngAux + 1;
				}
		}
		catch (Throwable e)
		{
			try { lrsVerifs.close(); } catch (Throwable e1) {}
			try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw new AgirException(e.getMessage(), e);
		}

		try { lrsVerifs.close(); } catch (Throwable e)
		{
			try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw new AgirException(e.getMessage(), e);
		}

		try { ldb.Disconnect(); } catch (Throwable e) {throw new AgirException(e.getMessage(), e); }		

		// Pads with zeros and keeps the last four characters: 42 gives "000042", then "0042".
		// Above 9999 only the last four digits remain, so 10000 yields "0000".
		lstrAux = "0000" + llngResult;

		return lstrFilter.substring(0, lstrFilter.length() - 1) + lstrAux.substring(
			lstrAux.length() - 4);
	}

	/**
	 * Builds the report's title block. The first row holds three cells: lab logo, lab name and
	 * address, and the accreditation logo with qualification text. A spacer row follows, then the
	 * report title with the record's label. A horizontal rule closes the block.
	 */
	private static void printHeader(Verification pobjSource, Element pobjControls)
	{
		// Member 7 must be non-null here; the logo choice below compares it directly.
		Timestamp computerProcessRev = (Timestamp)pobjSource.getAt(7);
		
	    Table ltbl = new Table();
	    ltbl.setWidth("100%");
	    ltbl.setStyle("font-size:10pt;table-layout: fixed;");
	    pobjControls.addElementToRegistry(ltbl);
	    
	    TR lrow = new TR();
	    lrow.setStyle("width:100%;");
	    ltbl.addElementToRegistry(lrow);

	    TD lcell = new TD();
	    lcell.setWidth(200);
	    lcell.setStyle("width:200px;");
	    lrow.addElementToRegistry(lcell);
	    IMG limg = new IMG();
	    limg.setWidth("90%");
	    limg.setSrc(REPORT_LOGO_PATH);
	    limg.setNeedClosingTag(true);
	    lcell.addElementToRegistry(limg);

	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("font-size:8pt;");
	    lrow.addElementToRegistry(lcell);
	    Strong lstrong = new Strong("LABORATÓRIO DE PARCÓMETROS");
	    lstrong.setStyle("font-size:8pt");
	    lcell.addElementToRegistry(lstrong);
	    Element lelement = new BR();
	    lelement.setNeedClosingTag(true);
	    lcell.addElementToRegistry(lelement);
	    // Setting the cell style a second time replaces the 8pt style, so the address prints at
	    // 7pt while the Strong title keeps its own 8pt.
	    lcell.setStyle("font-size:7pt;");
	    lcell.addElementToRegistry("Rua do Exemplo, nº1, 1000-001 Cidade");
	    
	    lcell = new TD();
	    lcell.setWidth(200);
	    lcell.setStyle("font-size:7pt;width:200px;");
	    lcell.setAlign("right");
	    lrow.addElementToRegistry(lcell);
	    limg = new IMG();
	    // A test strictly before REV_14_CUTOFF_DATE_2018 gets the older logo. A test on or after
	    // it gets the newer one; printCertificateHeader applies the same rule.
	    if(computerProcessRev.compareTo(REV_14_CUTOFF_DATE_2018) < 0)
	    	limg.setSrc(IPAC_LOGO_PATH);
	    else
	    	limg.setSrc(IPAC_LOGO_PATH_2018);
	    limg.setWidth("40%");
	    limg.setNeedClosingTag(true);
	    lcell.addElementToRegistry(limg);
	    lcell.addElementToRegistry(IRQualificationText(pobjSource));
	    lcell.addElementToRegistry("<br>OVM - Despacho 16329/2011");
	    
	    lrow = new TR();
	    lrow.setStyle("width:100%");
	    ltbl.addElementToRegistry(lrow);
	    lcell = new TD();
	    lcell.setColSpan(3);
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");

	    lrow = new TR();
	    lrow.setStyle("width:100%;");
	    ltbl.addElementToRegistry(lrow);
	    lcell = new TD();
	    lcell.setColSpan(3);
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:bold;");
	    lrow.addElementToRegistry(lcell);
	    // The report number printed is the record's label.
	    lcell.addElementToRegistry("RELATÓRIO DE ENSAIO Nº " + pobjSource.getLabel());
	    lelement = new BR();
	    lelement.setNeedClosingTag(true);
	    lcell.addElementToRegistry(lelement);
	    lcell.addElementToRegistry("PRIMEIRA VERIFICAÇÃO DE PARCÒMETROS");
	    
	    // The rule is added to the container, after the table, not inside it.
	    lelement = new HR();
	    lelement.setNeedClosingTag(true);
	    pobjControls.addElementToRegistry(lelement);
	}

	/**
	 * Loads every related record before writing anything: equipment, type, model, manufacturer and
	 * dispatch, the current location (equipment member 11) with its client, and the original
	 * location (equipment member 10) with its owning client. Any failure is replaced by one
	 * generic message and the cause is dropped, so nothing partial is printed.
	 */
	private static void printMachine(Verification pobjSource, Element pobjControls)
		throws AgirException
	{
		Equipment lobjEquip;
		ObjectBase lobjType, lobjModel, lobjManuf, lobjDispatch;
		Location lobjLocation;
		Client lobjClient, lobjOwner;

		try
		{
			lobjEquip = Equipment.GetInstance(pobjSource.getNameSpace(), (UUID)pobjSource.getAt(1));
			lobjType = Engine.GetWorkInstance(Engine.FindEntity(lobjEquip.getNameSpace(), Constants.GUID_EquipType),
				(UUID)lobjEquip.getAt(1));
			lobjModel = Engine.GetWorkInstance(Engine.FindEntity(lobjType.getNameSpace(), Constants.GUID_EquipModel),
				(UUID)lobjType.getAt(1));
			lobjManuf = Engine.GetWorkInstance(Engine.FindEntity(lobjModel.getNameSpace(), Constants.GUID_Manufacturer),
				(UUID)lobjModel.getAt(2));
			lobjDispatch= Engine.GetWorkInstance(Engine.FindEntity(lobjModel.getNameSpace(), Constants.GUID_Dispatch),
				(UUID)lobjModel.getAt(3));
			lobjLocation = Location.GetInstance(lobjEquip.getNameSpace(), (UUID)lobjEquip.getAt(11));
			lobjClient = Client.GetInstance(lobjLocation.getNameSpace(), (UUID)lobjLocation.getAt(1));
			
			Location lobjOrigLoc = Location.GetInstance(lobjEquip.getNameSpace(), (UUID)lobjEquip.getAt(10));
			
			lobjOwner = Client.GetInstance(lobjOrigLoc.getNameSpace(), (UUID)lobjOrigLoc.getAt(1));
		}
		catch (Throwable e)
        {
            throw new AgirException("Erro a obter os dados do parcómetro.");
        }

		//	Paragraph: title
	    P lP = new P();
	    lP.setNeedClosingTag(true);
	    lP.setStyle("text-decoration:underline;font-weight:bold");
	    pobjControls.addElementToRegistry(lP);
	    lP.addElementToRegistry("IDENTIFICAÇÃO DO PARCÓMETRO :");
	    
	    //	Table		    	    
	    Table ltbl = new Table();
	    ltbl.setWidth("100%");
	    ltbl.setStyle("font-size:8pt;white-space:nowrap;padding:2px;");
	    pobjControls.addElementToRegistry(ltbl);
	    
	    TR lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    TD lcell = new TD();
	    lcell.setWidth("70%");
	    lrow.addElementToRegistry(lcell);
	    Strong lstrong = new Strong("MARCA: ");
	    lcell.addElementToRegistry(lstrong);
	    lcell.addElementToRegistry(lobjManuf.getLabel());
	    
	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lstrong = new Strong("IDENTIFICAÇÃO DA EPROM: ");
	    lcell.addElementToRegistry(lstrong);
	    // Free-text members are escaped before being added. Labels of related records are added as
	    // they are.
	    lcell.addElementToRegistry(escapeHtml((String)pobjSource.getAt(3)));

	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lcell.setColSpan(2);
	    lrow.addElementToRegistry(lcell);
	    lstrong = new Strong("MODELO: ");
	    lcell.addElementToRegistry(lstrong);
	    lcell.addElementToRegistry(lobjModel.getLabel());

	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lcell.setColSpan(2);
	    lrow.addElementToRegistry(lcell);
	    lstrong = new Strong("N.º DO DESPACHO DE APROVAÇÂO DO MODELO: ");
	    lcell.addElementToRegistry(lstrong);
	    lcell.addElementToRegistry(lobjDispatch.getLabel());

	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lcell.setColSpan(2);
	    lrow.addElementToRegistry(lcell);
	    lstrong = new Strong("LOCAL DE INSTALAÇÃO: ");
	    lcell.addElementToRegistry(lstrong);
	    lcell.addElementToRegistry(lobjLocation.getLabel());

	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lcell.setColSpan(2);
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(new Strong("MORADA: "));
	    lcell.addElementToRegistry(escapeHtml((String)lobjEquip.getAt(12)));

	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lcell.setColSpan(2);
	    lrow.addElementToRegistry(lcell);
	    lstrong = new Strong("CLIENTE: ");
	    lcell.addElementToRegistry(lstrong);
	    lcell.addElementToRegistry(lobjClient.getLabel());

	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lcell.setColSpan(2);
	    lrow.addElementToRegistry(lcell);
	    lstrong = new Strong("ENTIDADE PROPRIETÁRIA: ");
	    lcell.addElementToRegistry(lstrong);
	    lcell.addElementToRegistry(lobjOwner.getLabel());
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lcell.setColSpan(2);
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(new Strong("MORADA: "));
	    // The owner's address joins owner members 3 and 5 with a space, treating null as empty.
	    // When both are null, the cell holds a single space.
	    lcell.addElementToRegistry(escapeHtml((((String)lobjOwner.getAt(3)) == null? "":
	    	((String)lobjOwner.getAt(3))) + " " + (((String)lobjOwner.getAt(5)) == null? "":
	    		((String)lobjOwner.getAt(5)))));

	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lcell.setColSpan(2);
	    lrow.addElementToRegistry(lcell);
	    lstrong = new Strong("DOC. REFº: ");
	    lcell.addElementToRegistry(lstrong);
	    lcell.addElementToRegistry(escapeHtml((String)pobjSource.getAt(2)));
	    
	    Element lelement = new HR();
	    lelement.setNeedClosingTag(true);
	    pobjControls.addElementToRegistry(lelement);
	}

	/**
	 * Draws the test table: two header rows, then data rows for the first test. From the
	 * VERSION_10_FEV_2017 cutoff on, two more rows follow for the second test. The cells that span
	 * rows take their span from getRowSpanByRev, so they cover two rows or four.
	 */
	private static void printTable(Verification pobjSource, Element pobjControls)
		throws AgirException
	{
		Equipment lobjEquip;

		try
		{
			lobjEquip = Equipment.GetInstance(pobjSource.getNameSpace(), (UUID)pobjSource.getAt(1));
		}
		catch (Throwable e)
        {
            throw new AgirException("Erro a obter os dados do parcómetro.");
        }

		//	Paragraph: title
	    P lP = new P();
	    lP.setNeedClosingTag(true);
	    lP.setStyle("text-decoration:underline;font-weight:bold;");
	    pobjControls.addElementToRegistry(lP);
	    lP.addElementToRegistry("ENSAIOS REALIZADOS :");
		
	    //	Table
	    Table ltbl = new Table();
	    ltbl.setWidth("100%");
	    // The border and zero padding and spacing make a grid of single lines. The header cells'
	    // spans add up to the same column count as the data rows.
	    ltbl.setBorder(1);
	    ltbl.setCellPadding(0);
	    ltbl.setCellSpacing(0);
	    ltbl.setStyle("font-size:7pt;font-weight:bold;padding:2px;");
	    pobjControls.addElementToRegistry(ltbl);
	    TR lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    TD lcell = new TD();
	    lcell.setColSpan(4);
	    lcell.setAlign("center");
	    lcell.setStyle("padding:2px;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("EQUIPAMENTO");

	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("padding:2px;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("ACEITAÇÃO DOS MEIOS DE PAGAMENTO");

	    lcell = new TD();
	    lcell.setWidth("11%");
	    lcell.setAlign("center");
	    lcell.setStyle("padding:2px;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("VALIDAÇÃO DA IMPRESSORA");
	    
	    lcell = new TD();
	    lcell.setColSpan(4);
	    lcell.setAlign("center");
	    lcell.setStyle("padding:2px;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("TEMPOS DE ENSAIO");

	    lcell = new TD();
	    lcell.setColSpan(2);
	    lcell.setWidth("8%");
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("ACEITAÇÃO");

	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("MARCAÇÕES (SIM/NÃO)");

	    lcell = new TD();
	    lcell.setRowSpan(2);
	    lcell.setWidth("9%");
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("NÚMERO");

	    lcell = new TD();
	    lcell.setRowSpan(2);
	    lcell.setWidth("11%");
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Nº DO CLIENTE");

	    lcell = new TD();
	    lcell.setRowSpan(2);
	    lcell.setWidth("11%");
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Nº DE SÉRIE DA PLACA PRINCIPAL");
	    
	    lcell = new TD();
	    lcell.setRowSpan(2);
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("SIM/NÃO");

	    lcell = new TD();
	    lcell.setRowSpan(2);
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("SIM/NÃO");

	    lcell = new TD();
	    lcell.setColSpan(2);
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("HORA INICIAL (hh:mm)");

	    lcell = new TD();
	    lcell.setWidth("15%");
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("TEMPO NOM. (s)");

	    lcell = new TD();
	    lcell.setRowSpan(2);
	    lcell.setWidth("7%");
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("ERRO (%) (1)");

	    lcell = new TD();
	    lcell.setRowSpan(2);
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("SIM/NÃO");
	    
	    lcell = new TD();
	    lcell.setRowSpan(2);
	    lcell.setWidth("8%");
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("SELO Nº");

	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("INSCRIÇÕES (SIM/NÃO)");

	    lcell = new TD();
	    lcell.setColSpan(2);
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("HORA FINAL (hh:mm)");

	    lcell = new TD();
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("TEMPO REAL (s)");

	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    // Third row, start of the first test. It shows member 18 as SIM/NÃO, the hour and minute
	    // of member 9 in separate cells, and member 11 (the computed duration in seconds) as
	    // nominal time.
	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(((Boolean)pobjSource.getAt(18)).booleanValue()? "SIM": "NÃO");
	    
	    lcell = new TD();
	    // These cells span the rows of both tests in newer records, so equipment, client number
	    // and board serial print once for the whole block.
	    lcell.setRowSpan(getRowSpanByRev(pobjSource));
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(lobjEquip.getLabel());

	    lcell = new TD();
	    lcell.setRowSpan(getRowSpanByRev(pobjSource));
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry((lobjEquip.getAt(8) == null? "&nbsp;":
	    	escapeHtml((String)lobjEquip.getAt(8))));

	    lcell = new TD();
	    lcell.setRowSpan(getRowSpanByRev(pobjSource));
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(escapeHtml((String)pobjSource.getAt(15)));

	    lcell = new TD();
	    lcell.setRowSpan(getRowSpanByRev(pobjSource));
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(((Boolean)pobjSource.getAt(8)).booleanValue()? "Sim": "Não");

	    lcell = new TD();
	    lcell.setRowSpan(getRowSpanByRev(pobjSource));
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(((Boolean)pobjSource.getAt(20)).booleanValue()? "Sim": "Não");
	    
	    lcell = new TD();
	    lcell.setWidth("11%");
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry((new SimpleDateFormat("HH")).format((Timestamp)pobjSource.getAt(9)));

	    lcell = new TD();
	    lcell.setWidth("11%");
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry((new SimpleDateFormat("mm")).format((Timestamp)pobjSource.getAt(9)));

	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(((Integer)pobjSource.getAt(11)).toString());

	    // First-test error in percent: (member 11 − member 12) × 100 / member 11. For example, 900
	    // and 898 give 0.222…, printed "0.2" by DecimalFormat's default half-even rounding. If
	    // member 11 is 0, the double division gives NaN or an infinity instead of throwing.
	    Double ldbl = calculate900Acceptance(pobjSource);
	    
	    lcell = new TD();
	    // The error cell spans the start and end rows of its own test.
	    lcell.setRowSpan(2);
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry((new DecimalFormat("0.0")).format(ldbl));

	    lcell = new TD();
	    lcell.setRowSpan(getRowSpanByRev(pobjSource));
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    // The yes/no cell combines payment acceptance (member 8) with both error limits; see
	    // calculateAcceptance.
	    lcell.addElementToRegistry(calculateAcceptance(pobjSource));
	    
	    lcell = new TD();
	    lcell.setRowSpan(getRowSpanByRev(pobjSource));
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(escapeHtml((String)pobjSource.getAt(14)));
	    
	    // Fourth row, end of the first test: member 19, the time of member 10, and member 12 as
	    // real time in seconds.
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(((Boolean)pobjSource.getAt(19)).booleanValue()? "SIM": "NÃO");

	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry((new SimpleDateFormat("HH")).format((Timestamp)pobjSource.getAt(10)));

	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry((new SimpleDateFormat("mm")).format((Timestamp)pobjSource.getAt(10)));

	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:normal");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(((Integer)pobjSource.getAt(12)).toString());
	    
	    // From the VERSION_10_FEV_2017 cutoff on, two extra rows describe the second test: start
	    // member 36, nominal seconds member 38, end member 37, real seconds member 35. They fill
	    // the extra rows that getRowSpanByRev reserved.
	    if(((Timestamp)pobjSource.getAt(7)).compareTo(VERSION_10_FEV_2017) > 0)
	    {
	    	lrow = new TR();
	    	ltbl.addElementToRegistry(lrow);

	    	lcell = new TD();
	    	lcell.setAlign("center");
	    	lcell.setStyle("font-weight:normal");
	    	lrow.addElementToRegistry(lcell);
	    	lcell.addElementToRegistry(((Boolean)pobjSource.getAt(18)).booleanValue()? "SIM": "NÃO");
	    
	    	lcell = new TD();
	    	lcell.setWidth("11%");
	    	lcell.setAlign("center");
	    	lcell.setStyle("font-weight:normal");
	    	lrow.addElementToRegistry(lcell);
	    	lcell.addElementToRegistry((new SimpleDateFormat("HH")).format((Timestamp)pobjSource.getAt(36)));

	    	lcell = new TD();
	    	lcell.setWidth("11%");
	    	lcell.setAlign("center");
	    	lcell.setStyle("font-weight:normal");
	    	lrow.addElementToRegistry(lcell);
	    	lcell.addElementToRegistry((new SimpleDateFormat("mm")).format((Timestamp)pobjSource.getAt(36)));

	    	lcell = new TD();
	    	lcell.setAlign("center");
	    	lcell.setStyle("font-weight:normal");
	    	lrow.addElementToRegistry(lcell);
	    	lcell.addElementToRegistry(((Integer)pobjSource.getAt(38)).toString());
	    	
	    	// The same formula as calculate1800Acceptance: for example, 1800 nominal and 1795 real
	    	// give 0.277…, printed "0.3".
	    	ldbl = (((Integer)pobjSource.getAt(38)) -
		    		((Integer)pobjSource.getAt(35))) * 100.0  /
		    				(1.0 * ((Integer)pobjSource.getAt(38)));
	    
	    	lcell = new TD();
	    	lcell.setRowSpan(2);
	    	lcell.setAlign("center");
	    	lcell.setStyle("font-weight:normal");
	    	lrow.addElementToRegistry(lcell);
	    	lcell.addElementToRegistry((new DecimalFormat("0.0")).format(ldbl));
	    	
	    	lrow = new TR();
	    	ltbl.addElementToRegistry(lrow);

	    	lcell = new TD();
	    	lcell.setAlign("center");
	    	lcell.setStyle("font-weight:normal");
	    	lrow.addElementToRegistry(lcell);
	    	lcell.addElementToRegistry(((Boolean)pobjSource.getAt(19)).booleanValue()? "SIM": "NÃO");
	    
	    	lcell = new TD();
	    	lcell.setAlign("center");
	    	lcell.setStyle("font-weight:normal");
	    	lrow.addElementToRegistry(lcell);
	    	lcell.addElementToRegistry((new SimpleDateFormat("HH")).format((Timestamp)pobjSource.getAt(37)));

	    	lcell = new TD();
	    	lcell.setAlign("center");
	    	lcell.setStyle("font-weight:normal");
	    	lrow.addElementToRegistry(lcell);
	    	lcell.addElementToRegistry((new SimpleDateFormat("mm")).format((Timestamp)pobjSource.getAt(37)));

	    	lcell = new TD();
	    	lcell.setAlign("center");
	    	lcell.setStyle("font-weight:normal");
	    	lrow.addElementToRegistry(lcell);
	    	lcell.addElementToRegistry(((Integer)pobjSource.getAt(35)).toString());
	    }
	    
	    //	Paragraph: footnote
	    lP = new P();
	    lP.setNeedClosingTag(true);
	    lP.setStyle("font-size:8pt;margin:0px;");
	    pobjControls.addElementToRegistry(lP);
	    // Records dated before NONCONFORMITY_2017_CUTOFF_DATE get the short footnote; later ones
	    // get the longer text.
	    if(((Timestamp)pobjSource.getAt(7)).compareTo(NONCONFORMITY_2017_CUTOFF_DATE) < 0)
	    {
	    	lP.addElementToRegistry("(1) Erro máximo admissível &plusmn;1%");
	    }
	    else
	    {
	    	lP.addElementToRegistry("(1) Erro máximo admissível &plusmn;1% de acordo com a Portaria n&ordm; 978/2009, de 1 de Setembro.");
	    }
	    
	    
	    Element lelement = new HR();
	    lelement.setNeedClosingTag(true);
	    pobjControls.addElementToRegistry(lelement);
	}
	
	/**
	 * Looks up the operator (member 4) and the technical manager (member 22) decorations. Either
	 * may be null, which leaves its signature cell blank. It then writes the observations, the
	 * traceability line with member 16, the condition and test-site checkbox table, the coin table
	 * from REV_13_CUTOFF_DATE_2014 on, and the date and signature grid.
	 */
	private static void printNotes(Verification pobjSource, Element pobjControls)
		throws AgirException
	{
		UserDecoration lobjDeco = null;
		
		// A missing operator is allowed; the signature cell is then blank.
		if(pobjSource.getAt(4) != null)
			lobjDeco = UserDecoration.GetByUser(pobjSource.getNameSpace(), (UUID)pobjSource.getAt(4));
		
		UserDecoration lobjDecoTechManager = null;
		
		if(pobjSource.getAt(22) != null)
		{
			lobjDecoTechManager = UserDecoration.GetByUser(pobjSource.getNameSpace(),
					(UUID)pobjSource.getAt(22));
		}
		
		//	Paragraph: title
	    P lP = new P();
	    lP.setNeedClosingTag(true);
	    lP.setStyle("text-decoration:underline;font-weight:bold;margin-bottom:0px;");
	    pobjControls.addElementToRegistry(lP);
	    lP.addElementToRegistry("OBSERVAÇÕES :");
	    
	    //	Paragraph: observations.
	    lP = new P();
	    lP.setNeedClosingTag(true);
	    lP.setStyle("font-size:7pt;margin:0px;");
	    pobjControls.addElementToRegistry(lP);
	    // The procedure revision in this text follows the test date; see ObservationRevText.
	    lP.addElementToRegistry(ObservationRevText(pobjSource));
	    
	    // The extra methodology sentence appears only for tests after VERSION_10_FEV_2017, the
	    // same condition that adds the second test rows.
	    if(((Timestamp)pobjSource.getAt(7)).compareTo(VERSION_10_FEV_2017) > 0)
	    {
	    	lP.addElementToRegistry("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;O ensaio aos 1800s corresponde à metodologia solicitada pelo IPQ, Metrologia Legal.");
	    }
	    
	    //	Paragraph: traceability and reference means.
		lP.addElementToRegistry("<br />Rastreabilidade à TAP.");
		lP.addElementToRegistry("<br />Meios de Referência: Cronómetro nº " +
				escapeHtml((String)pobjSource.getAt(16)));
		//	Table
	    Table ltbl = new Table();
	    ltbl.setWidth("100%");
	    ltbl.setStyle("font-size:8pt;white-space:nowrap;padding:2px;");
	    pobjControls.addElementToRegistry(ltbl);
	    
	    TR lrowOuter = new TR();
	    ltbl.addElementToRegistry(lrowOuter);
	    
	    TD lcell = new TD();
	    lcell.setWidth("50%");
	    lrowOuter.addElementToRegistry(lcell);
	    
	    //	Table - Equipement status (new or repaired).
	    ltbl = new Table();
	    ltbl.setWidth("100%");
	    ltbl.setStyle("font-size:8pt;white-space:nowrap;padding:2px;margin-top:10px;");
	    lcell.addElementToRegistry(ltbl);
	    
	    TR lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lcell.setWidth(0);
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Equipamento:");

	    lcell = new TD();
	    lcell.setWidth(0);
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Novo");

	    lcell = new TD();
	    lcell.setWidth(15);
	    lcell.setAlign("center");
	    lcell.setStyle("border:1px solid #000;");
	    lrow.addElementToRegistry(lcell);
	    // Each checkbox pair is filled from one boolean, so exactly one box of each pair is
	    // marked. Member 5 true marks "Novo" and false marks the second label. Member 6 true marks
	    // the lab and false marks "Externo".
	    lcell.addElementToRegistry(
	    	((Boolean)pobjSource.getAt(5)).booleanValue()? "X": "&nbsp;");

	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");

	    lcell = new TD();
	    lcell.setWidth(0);
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Local do Ensaio:");

	    lcell = new TD();
	    lcell.setWidth(0);
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Lab. Parc.");

	    lcell = new TD();
	    lcell.setWidth(15);
	    lcell.setStyle("border:1px solid #000;");
	    lrow.addElementToRegistry(lcell);
	    lcell.setAlign("center");
	    lcell.addElementToRegistry(
	    	((Boolean)pobjSource.getAt(6)).booleanValue()? "X": "&nbsp;");

	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");

	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");

	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    // The second condition label changes wording at VERSION_10_FEV_2017; see
	    // ObservationReparedLabel.
	    lcell.addElementToRegistry(ObservationReparedLabel(pobjSource));

	    lcell = new TD();
	    lcell.setStyle("border:1px solid #000;");
	    lrow.addElementToRegistry(lcell);
	    lcell.setAlign("center");
	    lcell.addElementToRegistry(
	    	((Boolean)pobjSource.getAt(5)).booleanValue()? "&nbsp;": "X");

	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");

	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");

	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Externo");

	    lcell = new TD();
	    lcell.setStyle("border:1px solid #000;");
	    lrow.addElementToRegistry(lcell);
	    lcell.setAlign("center");
	    lcell.addElementToRegistry(
	    	((Boolean)pobjSource.getAt(6)).booleanValue()? "&nbsp;": "X");

	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");

		// Newer records add a small explanatory line under the condition boxes, spanning the
		// remaining seven columns.
		if(((Timestamp)pobjSource.getAt(7)).compareTo(VERSION_10_FEV_2017) > 0)
		{
			lrow = new TR();
		    ltbl.addElementToRegistry(lrow);
	
		    lcell = new TD();
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry("&nbsp;");
	
		    lcell = new TD();
		    lcell.setAlign("left");
		    lcell.setColSpan(7);
		    lcell.setStyle("font-size:8px");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry("(alteração de tarifário, da informação impressa ou reproduzida pelo respetivo ecrã)");
		}

		lcell = new TD();
	    lcell.setWidth("50%");
	    lrowOuter.addElementToRegistry(lcell);
	    
	    //	Table - coin acceptance.
	    if(((Timestamp)pobjSource.getAt(7)).compareTo(REV_13_CUTOFF_DATE_2014) < 0)
	    {
	    	lcell.addElementToRegistry("&nbsp;");
	    }
	    else
	    {
		    ltbl = new Table();
		    ltbl.setWidth("100%");
		    ltbl.setBorder(1);
		    ltbl.setCellPadding(0);
		    ltbl.setCellSpacing(0);
		    ltbl.setStyle("font-size:8pt;white-space:nowrap;padding:2px;");
		    lcell.addElementToRegistry(ltbl);
		    
		    lrow = new TR();
		    ltbl.addElementToRegistry(lrow);
		    
		    lcell = new TD();
		    lcell.setWidth(0);
		    lcell.setColSpan(7);
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry("Aceitação de Moedas / Valor Introduzido / Tempo de Estacionamento");
		    
		    lrow = new TR();
		    ltbl.addElementToRegistry(lrow);
		    
		    lcell = new TD();
		    lcell.setWidth("14%");
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry("€ 0.05");
		    
		    lcell = new TD();
		    lcell.setWidth("14%");
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry("€ 0.10");
		    
		    lcell = new TD();
		    lcell.setWidth("14%");
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry("€ 0.20");
		    
		    lcell = new TD();
		    lcell.setWidth("14%");
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry("€ 0.50");
		    
		    lcell = new TD();
		    lcell.setWidth("14%");
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry("€ 1.00"); 
		    
		    lcell = new TD();
		    lcell.setWidth("14%");
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry("€ 2.00");
		    
		    lcell = new TD();
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    // The inserted amount is formatted with two decimals; a null member shows as a blank.
		    lcell.addElementToRegistry((pobjSource.getAt(33) == null? "&nbsp;": ("€ " + (new DecimalFormat("0.00")).format(
		    	(BigDecimal)pobjSource.getAt(33)))));
		    
		    lrow = new TR();
		    ltbl.addElementToRegistry(lrow);
		    
		    lcell = new TD();
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry(pobjSource.getAt(26) == null? "&nbsp;":
		    	((Integer)pobjSource.getAt(26)).toString());
		    
		    lcell = new TD();
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry(pobjSource.getAt(27) == null? "&nbsp;":
		    	((Integer)pobjSource.getAt(27)).toString());
		    
		    lcell = new TD();
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry(pobjSource.getAt(28) == null? "&nbsp;":
		    	((Integer)pobjSource.getAt(28)).toString());
		    
		    lcell = new TD();
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry(pobjSource.getAt(29) == null? "&nbsp;":
		    	((Integer)pobjSource.getAt(29)).toString()); 
		    
		    lcell = new TD();
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry(pobjSource.getAt(30) == null? "&nbsp;":
		    	((Integer)pobjSource.getAt(30)).toString());
		    
		    lcell = new TD();
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry(pobjSource.getAt(31) == null? "&nbsp;":
		    	((Integer)pobjSource.getAt(31)).toString());
		    
		    lcell = new TD();
		    lcell.setAlign("center");
		    lcell.setStyle("padding:2px;");
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry(pobjSource.getAt(32) == null? "&nbsp;":
		    	((Integer)pobjSource.getAt(32)).toString());
	    }
	    
        // A separate table holds the date, operator and technical-manager grid, so its columns
        // don't follow the checkbox table's widths.
        ltbl = new Table();
        ltbl.setWidth("100%");
        ltbl.setStyle("font-size:8pt;padding:2px;");
        pobjControls.addElementToRegistry(ltbl);
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lcell.setWidth("33%");
	    lcell.setAlign("left");
	    lrow.addElementToRegistry(lcell);
	    lcell.setStyle("font-size:8pt;padding:2px;");
	    lcell.addElementToRegistry("DATA DO ENSAIO");
	    
	    lcell = new TD();
	    lcell.setWidth("33%");
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("OPERADOR");
	    
	    lcell = new TD();
	    lcell.setWidth("33%");
	    lcell.setAlign("right");
	    lcell.setStyle("margin-right:10%");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("RESPONSÁVEL TÉCNICO");
	    
	    lcell = new TD();
	    lcell.setWidth("56%");
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    // The first ten characters of Timestamp.toString give the date as yyyy-mm-dd.
	    lcell = new TD();	//	verification date
	    lcell.setWidth("20%");
	    lcell.setAlign("left");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(((Timestamp)pobjSource.getAt(7)).
	    	toString().substring(0, 10));	    
	    
		lcell = new TD();	//	operator signature and ID
	    lcell.setAlign("center");
	    // The operator cell spans four rows, so the signature image and operator number sit beside
	    // both date rows.
	    lcell.setRowSpan(4);	    
	    lrow.addElementToRegistry(lcell);
	    
	    // The signature is embedded inline as a data URI. Decoration member 3 may arrive as a
	    // FileXfer or as raw bytes, which are wrapped so that the data and content type are read
	    // the same way.
	    if(lobjDeco != null && lobjDeco.getAt(3) != null)
	    {
	    	FileXfer lfile;
	    	
	        if (lobjDeco.getAt(3) instanceof FileXfer)
	            lfile = (FileXfer)lobjDeco.getAt(3);
	        else
	            lfile = new FileXfer((byte[])lobjDeco.getAt(3));
	        
	        String lstr64 = Base64.encodeBase64String(lfile.getData());
	        
	        IMG limg = new IMG();
			limg.setStyle("max-width:100%;max-height:60px;");
			limg.setClass("signature");
	        limg.setSrc("data:" + lfile.getContentType() +
				";base64," + lstr64);
			limg.setNeedClosingTag(true);
			lcell.addElementToRegistry(limg);
			
			lP = new P();
			// The operator number comes from decoration member 2 and is escaped before output.
			lP.addElement("Nº DE OPERADOR: " +
				escapeHtml((String)lobjDeco.getAt(2)));
			
			lcell.addElementToRegistry(lP);
	    }
	    else
	    {
	    	lcell.addElementToRegistry("&nbsp;");
	    }

		lcell = new TD();	//	technical manager signature and ID
		lcell.setAlign("right");
	    // The technical-manager cell spans three rows, one fewer than the operator's, because the
	    // row after the date holds a two-column spacer.
	    lcell.setRowSpan(3);
	    lrow.addElementToRegistry(lcell);
	    
	    if(lobjDecoTechManager != null && lobjDecoTechManager.getAt(3) != null)
	    {
	    	FileXfer lfile;
	    	
	        if (lobjDecoTechManager.getAt(3) instanceof FileXfer)
	            lfile = (FileXfer)lobjDecoTechManager.getAt(3);
	        else
	            lfile = new FileXfer((byte[])lobjDecoTechManager.getAt(3));
	        
	        String lstr64 = Base64.encodeBase64String(lfile.getData());
	        
	        IMG limg = new IMG();
			limg.setStyle("max-width:100%;max-height:60px;");
			limg.setClass("signature");
	        limg.setSrc("data:" + lfile.getContentType() +
				";base64," + lstr64);
			limg.setNeedClosingTag(true);
			lcell.addElementToRegistry(limg);
			
			lP = new P();
			// The technical manager is identified by the user's display name in parentheses,
			// escaped.
			lP.addElement("(" +
					escapeHtml(lobjDecoTechManager.getUser().getDisplayName()) + ")");
				
			lcell.addElementToRegistry(lP);	    	
	    }
	    else
	    {
	    	lcell.addElementToRegistry("&nbsp;");
	    }
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
		lcell = new TD();
	    lcell.setAlign("center");
		lcell.setColSpan(2);
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    //	Row: Emission Date
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lcell.setWidth("20%");
	    lcell.setAlign("left");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("DATA DE EMISSÃO");
	    
	    lcell = new TD();
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lcell.setAlign("left");
	    lcell.setStyle("display:block;");
	    lrow.addElementToRegistry(lcell);
	    // Member 13 is null only when printing through pidRefObj before the report is issued; the
	    // cell is then blank.
	    lcell.addElementToRegistry((pobjSource.getAt(13) == null?
	    	"&nbsp;": ((Timestamp)pobjSource.getAt(13)).toString().substring(0, 10)));
	    
	    lcell = new TD();
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setColSpan(3);
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setColSpan(3);
	    lcell.setStyle("font-size:8px");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("O PRESENTE RELATÓRIO REFERE-SE EXCLUSIVAMENTE AO EQUIPAMENTO ACIMA INDICADO E APENAS PODE SER REPRODUZIDO NO SEU TODO");
	}
	
	/**
	 * A single right-aligned cell holding the form reference, whose revision follows the test
	 * date; see FootNoteText.
	 */
	private static void printFooter(Verification pobjSource, Element pobjControls)
		throws AgirException
	{
	    Table ltbl = new Table();
	    ltbl.setWidth("100%");
	    pobjControls.addElementToRegistry(ltbl);
	    
	    TR lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    TD lcell = new TD();
	    lcell.setAlign("right");
	    lrow.addElementToRegistry(lcell);
	    
	    lcell.setStyle("width:33%;display:block;float:right;font-size:7pt;");
	    String lstring = FootNoteText(pobjSource);
	    lcell.addElementToRegistry(lstring);
	}
	
	/**
	 * Loads the current client and the owner before writing any element; any failure there reports
	 * one generic message. It then writes the title row, the certificate number and issue date,
	 * the method text and the client block. It throws if member 13 is null, after the title table
	 * has already been added.
	 */
	private static void printCertificateHeader(Verification pobjSource, Element pobjControls) 
			throws AgirException
	{	
		Timestamp computerProcessRev = (Timestamp)pobjSource.getAt(7);
		
		Client lobjClient, lobjOwner;

		// As in printMachine, the client comes from the current location (equipment member 11) and
		// the owner from the original location (equipment member 10).
		try
		{
			Equipment lobjEquip = Equipment.GetInstance(pobjSource.getNameSpace(), (UUID)pobjSource.getAt(1));
			Location lobjLocation = Location.GetInstance(lobjEquip.getNameSpace(), (UUID)lobjEquip.getAt(11));
			lobjClient = Client.GetInstance(lobjLocation.getNameSpace(), (UUID)lobjLocation.getAt(1));
			
			Location lobjOrigLoc = Location.GetInstance(lobjEquip.getNameSpace(), (UUID)lobjEquip.getAt(10));
			lobjOwner = Client.GetInstance(lobjOrigLoc.getNameSpace(), (UUID)lobjOrigLoc.getAt(1));
		}
		catch (Throwable e)
        {
            throw new AgirException("Erro a obter os dados do parcómetro.");
        }
		
		Table ltbl = new Table();
	    ltbl.setWidth("100%");
	    ltbl.setStyle("font-size:10pt;table-layout: fixed;");
	    pobjControls.addElementToRegistry(ltbl);
	    
	    TR lrow = new TR();
	    lrow.setStyle("width:100%;");
	    ltbl.addElementToRegistry(lrow);

	    TD lcell = new TD();
	    lcell.setWidth("20%");
	    lcell.setStyle("font-size:8pt;width:200px;");
	    lrow.addElementToRegistry(lcell);
	    IMG limg = new IMG();
	    limg.setWidth("90%");
	    limg.setSrc(REPORT_LOGO_PATH);
	    limg.setNeedClosingTag(true);
	    lcell.addElementToRegistry(limg);

	    Element lelement = new Strong("LABORATÓRIO DE PARCÓMETROS");
	    lcell.addElementToRegistry(lelement);
	    
	    lcell = new TD();
	    lcell.setWidth("60%");
	    lcell.setAlign("center");
	    lcell.setStyle("font-size:8pt");
	    lrow.addElementToRegistry(lcell);
	    Strong lstrong = new Strong("CERTIFICADO DE VERIFICAÇÃO METROLÓGICA");
	    lstrong.setStyle("font-size:12pt");
	    lcell.addElementToRegistry(lstrong);
	    
	    lcell = new TD();
	    lcell.setWidth("20%");
	    lcell.setStyle("font-size:7pt;width:200px;");
	    lcell.setAlign("right");
	    lrow.addElementToRegistry(lcell);
	    limg = new IMG();
	    
	    limg.setWidth("40%");

	    if(computerProcessRev.compareTo(REV_14_CUTOFF_DATE_2018) < 0)
	    	limg.setSrc(IPAC_LOGO_PATH);
	    else
	    	limg.setSrc(IPAC_LOGO_PATH_2018);
	    limg.setNeedClosingTag(true);
	    lcell.addElementToRegistry(limg);
	    lcell.addElementToRegistry(IRQualificationText(pobjSource));
	    lcell.addElementToRegistry("<br>OVM - Despacho 16329/2011");
	    
	    
	    ltbl = new Table();
	    ltbl.setWidth("100%");
	    ltbl.setStyle("font-size:10pt");
	    pobjControls.addElementToRegistry(ltbl);
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lcell.setWidth("20%");
	    lrow.addElementToRegistry(lcell);
	    lelement = new Strong("CERTIFICADO N.º: ");
	    lcell.addElementToRegistry(lelement);
	    lcell.addElementToRegistry((String)pobjSource.getAt(0));
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lstrong = new Strong("DATA DE EMISSÃO: ");
	    lcell.addElementToRegistry(lstrong);
	    // The certificate requires the issue date. This is the only issue check on the certificate
	    // path, since PrintCertificateReport skips it.
	    if(pobjSource.getAt(13) == null)
	    {
	    	throw new AgirException("O Certificado desta verificação ainda não foi emitido.");
	    }
	    lcell.addElementToRegistry(((Timestamp)pobjSource.getAt(13)).toString().substring(0, 10));
	    
	    P lp = new P();
	    lp.setNeedClosingTag(true);
	    lp.setStyle("font-size:10px;");
	    pobjControls.addElementToRegistry(lp);
	    
	    // The revision number in this text uses the REV_14_CUTOFF_DATE_2018 boundary; see
	    // CertificateObservationRevText.
	    lp.addElementToRegistry(CertificateObservationRevText(pobjSource));
	    
	    lelement = new BR();
	    lelement.setNeedClosingTag(true);
	    lp.addElementToRegistry(lelement);
	    lp.addElementToRegistry(
	    	"Meio de Referência: cronómetro " +
	    			escapeHtml((String)pobjSource.getAt(16)));
	    
	    lelement = new BR();
	    lelement.setNeedClosingTag(true);
	    lp.addElementToRegistry(lelement);
	    lp.addElementToRegistry("Relatório de origem de certificado nº " +
	    		((String)pobjSource.getAt(0)));
	    
	    
	    HR line_separator = new HR();
	    pobjControls.addElementToRegistry(line_separator);
	    
	    
	    ltbl = new Table();
	    ltbl.setWidth("100%");
	    ltbl.setStyle("font-size:10pt");
	    pobjControls.addElementToRegistry(ltbl);
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lstrong = new Strong("CLIENTE: ");
	    lcell.addElementToRegistry(lstrong);
	    lcell.addElementToRegistry(lobjClient.getLabel());
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lstrong = new Strong("ENTIDADE PROPRIETARIA: ");
	    lcell.addElementToRegistry(lstrong);
	    lcell.addElementToRegistry(lobjOwner.getLabel());
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lstrong = new Strong("MORADA:");
	    lcell.addElementToRegistry(lstrong);
	    lcell.addElementToRegistry(escapeHtml(
	    	((((String)lobjOwner.getAt(3)) == null? "": ((String)lobjOwner.getAt(3)))
	    		+ " " + (((String)lobjOwner.getAt(5)) == null? "":
	    	((String)lobjOwner.getAt(5))))));
	    
	    
	    line_separator = new HR();
	    pobjControls.addElementToRegistry(line_separator);
	}
	
	/**
	 * Loads the equipment chain (type, model, manufacturer, dispatch) and the current location,
	 * then writes five label/value rows. Any lookup failure becomes the generic message before
	 * anything is printed.
	 */
	private static void printCertificateEquipmentData(Verification pobjSource, Element pobjControls)
			throws AgirException
	{
		Equipment lobjEquip;
		ObjectBase lobjType, lobjModel, lobjManufacturer, lobjDispatch;
		Location lobjLocation;

		// Unlike printMachine, no client or owner is loaded here; printCertificateHeader already
		// printed them.
		try
		{
			lobjEquip = Equipment.GetInstance(pobjSource.getNameSpace(), (UUID)pobjSource.getAt(1));
			lobjType = Engine.GetWorkInstance(Engine.FindEntity(lobjEquip.getNameSpace(), Constants.GUID_EquipType),
				(UUID)lobjEquip.getAt(1));
			lobjModel = Engine.GetWorkInstance(Engine.FindEntity(lobjType.getNameSpace(), Constants.GUID_EquipModel),
				(UUID)lobjType.getAt(1));
			lobjManufacturer = Engine.GetWorkInstance(Engine.FindEntity(lobjModel.getNameSpace(), Constants.GUID_Manufacturer),
				(UUID)lobjModel.getAt(2));
			lobjLocation = Location.GetInstance(lobjEquip.getNameSpace(), (UUID)lobjEquip.getAt(11));
			lobjDispatch = Engine.GetWorkInstance(Engine.FindEntity(lobjModel.getNameSpace(), Constants.GUID_Dispatch),
				(UUID)lobjModel.getAt(3));
		}
		catch (Throwable e)
        {
            throw new AgirException("Erro a obter os dados do parcómetro.");
        }

		//	Paragraph: title
	    P lP = new P();
	    lP.setNeedClosingTag(true);
	    lP.setStyle("text-decoration:underline;font-weight:bold");
	    pobjControls.addElementToRegistry(lP);
	    lP.addElementToRegistry("IDENTIFICAÇÃO DO PARCÓMETRO");
	    
	    //	Table		    	    
	    Table ltbl = new Table();
	    ltbl.setWidth("100%");
	    ltbl.setStyle("font-size:8pt;");
	    pobjControls.addElementToRegistry(ltbl);
	    
	    TR lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    TD lcell = new TD();
	    lcell.setStyle("width:21%;");
	    Strong lstrong = new Strong("Equipamento: ");
	    lcell.addElementToRegistry(lstrong);
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setColSpan(4);
	    lcell.setWidth("20%");
	    lcell.addElementToRegistry("Parcómetro");
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setStyle("width:59%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lcell.setStyle("width:21%;");
	    lstrong = new Strong("Nº de série: ");
	    lcell.addElementToRegistry(lstrong);
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setColSpan(4);
	    lcell.setWidth("20%");
	    lcell.addElementToRegistry(lobjEquip.getLabel());
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setStyle("width:59%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lcell.setStyle("width:21%;");
	    lstrong = new Strong("Marca/Modelo: ");
	    lcell.addElementToRegistry(lstrong);
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setColSpan(4);
	    lcell.setWidth("20%");
	    lcell.addElementToRegistry(lobjManufacturer.getLabel());
	    lcell.addElementToRegistry(" - ");
	    lcell.addElementToRegistry(lobjModel.getLabel());
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setStyle("width:59%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lcell.setStyle("width:21%;");
	    lstrong = new Strong("Aprovação Modelo: ");
	    lcell.addElementToRegistry(lstrong);
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setColSpan(4);
	    lcell.setWidth("20%");
	    lcell.addElementToRegistry(lobjDispatch.getLabel());
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setStyle("width:59%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lcell.setStyle("width:21%;");
	    lstrong = new Strong("Localização: ");
	    lcell.addElementToRegistry(lstrong);
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setColSpan(4);
	    lcell.setWidth("40%");
	    // The location text joins equipment members 12, 13 and 14 and the location label with
	    // spaces, treating nulls as empty. The whole string is escaped once.
	    StringBuilder fulladdress = new StringBuilder();
	    fulladdress.append(lobjEquip.getAt(12)==null?"":lobjEquip.getAt(12));
	    fulladdress.append(" ");
	    fulladdress.append(lobjEquip.getAt(13)==null?"":lobjEquip.getAt(13));
	    fulladdress.append(" ");
	    fulladdress.append(lobjEquip.getAt(14)==null?"":lobjEquip.getAt(14));
	    fulladdress.append(" ");
	    fulladdress.append(lobjLocation.getLabel());
	    lcell.addElementToRegistry(escapeHtml(fulladdress.toString()));
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setStyle("width:39%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
    }
	
	/**
	 * Writes the test summary rows: date, condition, test site, payment means, operation, error
	 * and result. It ends with a seal paragraph and a small logo.
	 */
	private static void printCertificateTestData(Verification pobjSource, Element pobjControls)
		throws AgirException
	{
		//	Paragraph: title
	    P lP = new P();
	    lP.setNeedClosingTag(true);
	    lP.setStyle("text-decoration:underline;font-weight:bold");
	    pobjControls.addElementToRegistry(lP);
	    lP.addElementToRegistry("ENSAIO");
	    
	    //	Table		    	    
	    Table ltbl = new Table();
	    ltbl.setWidth("100%");
	    ltbl.setStyle("font-size:8pt;");
	    pobjControls.addElementToRegistry(ltbl);
	    
	    TR lrow = new TR();
	    lrow.setStyle("border:1px solid");
	    ltbl.addElementToRegistry(lrow);

	    TD lcell = new TD();
	    lcell.setStyle("width:21%;");
	    lcell.setStyle("font-size:6pt;padding:2px;");
	    Strong lstrong = new Strong("Data do Ensaio: ");
	    lcell.addElementToRegistry(lstrong);
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setColSpan(4);
	    lcell.setWidth("25%");
	    // The test date prints as yyyy-mm-dd, taken from the midnight-truncated member 7.
	    lcell.addElementToRegistry((((Timestamp)pobjSource.getAt(7)).toString()).substring(0, 10));
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setStyle("width:54%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.setStyle("width:21%;");
	    lstrong = new Strong("Estado: ");
	    lcell.addElementToRegistry(lstrong);
	    
	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.setStyle("width:30px;");
	    lcell.addElementToRegistry("Novo");
	    
	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("width:15px;border:1px solid #000;");
	    lrow.addElementToRegistry(lcell);
	    // Same one-boolean pairing as in printNotes: member 5 marks new or the alternative label.
	    lcell.addElementToRegistry(((Boolean)pobjSource.getAt(5)).booleanValue()? "X": "&nbsp;");
	    
	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.setStyle("width:50px;padding-left:10px");
	    lcell.addElementToRegistry(ObservationReparedLabel(pobjSource));
	    
	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("width:15px;border:1px solid #000;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(((Boolean)pobjSource.getAt(5)).booleanValue()? "&nbsp;": "X");
	    
	    lcell = new TD();
	    lcell.setStyle("width:70%;");
	    lcell.setStyle("font-size:8px");
	    lrow.addElementToRegistry(lcell);
	    // The explanatory note appears only for tests after VERSION_10_FEV_2017.
	    lcell.addElementToRegistry(((Timestamp)pobjSource.getAt(7)).compareTo(VERSION_10_FEV_2017) > 0? "&nbsp;&nbsp;(alteração de tarifário, da informação impressa ou reproduzida pelo respetivo ecrã)": "&nbsp;");
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.setStyle("width:21%;");
	    lstrong = new Strong("Local do Ensaio: ");
	    lcell.addElementToRegistry(lstrong);
	    
	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.setStyle("width:50px;");
	    lcell.addElementToRegistry("Lab. Parc.");
	    
	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("width:15px;border:1px solid #000;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(((Boolean)pobjSource.getAt(6)).booleanValue()? "X": "&nbsp;");
	    
	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.setStyle("width:40px;padding-left:10px");
	    lcell.addElementToRegistry("Externos");
	    
	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("width:15px;border:1px solid #000;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(((Boolean)pobjSource.getAt(6)).booleanValue()? "&nbsp;": "X");
	    
	    lcell = new TD();
	    lcell.setStyle("width:90%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lrow = new TR();
	    lrow.setStyle("border:1px solid");
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lcell.setStyle("width:21%;");
	    lstrong = new Strong("Meios de Pagamento: ");
	    lcell.addElementToRegistry(lstrong);
	    lrow.addElementToRegistry(lcell);
	    
	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.setStyle("width:50px;");
	    lcell.addElementToRegistry("Moedas");
	    
	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("width:15px;border:1px solid #000;");
	    lrow.addElementToRegistry(lcell);
	    // The coin box follows member 8 and the card box follows member 21. Both can be marked at
	    // once.
	    lcell.addElementToRegistry(((Boolean)pobjSource.getAt(8)).booleanValue()? "X": "&nbsp;");
	    
	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.setStyle("width:40px;padding-left:10px");
	    lcell.addElementToRegistry("Cartão");
	    
	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("width:15px;border:1px solid #000;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(((Boolean)pobjSource.getAt(21)).booleanValue()? "X": "&nbsp;");
	    
	    lcell = new TD();
	    lcell.setStyle("width:70%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lcell.setStyle("width:21%;");
	    lstrong = new Strong("Operação: ");
	    lcell.addElementToRegistry(lstrong);
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setColSpan(4);
	    lcell.setWidth("25%");
	    lcell.addElementToRegistry("Primeira Verificação");
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setStyle("width:54%;");
	    lcell.setStyle("font-size:8px;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lcell.setStyle("width:21%;");
	    lstrong = new Strong("Erro (%): ");
	    lcell.addElementToRegistry(lstrong);
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setColSpan(4);
	    lcell.setWidth("25%");
	    
	    // The certificate shows the error of larger magnitude among the tests; see
	    // calculateMajAcceptance.
	    Double ldbl = calculateMajAcceptance(pobjSource);
	    
	    lcell.addElementToRegistry((new DecimalFormat("0.0")).format(ldbl));
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setStyle("width:54%;");
	    lcell.setStyle("font-size:8px;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("(Erro de Medição Máximo Admissível: &plusmn;1%)");
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lcell.setStyle("width:21%;");
	    lstrong = new Strong("Resultado: ");
	    lcell.addElementToRegistry(lstrong);
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setColSpan(4);
	    lcell.setWidth("25%");
	    // The printed result depends only on member 8; the computed errors don't change it.
	    lcell.addElementToRegistry(((Boolean)pobjSource.getAt(8)).booleanValue()? "Aprovado": "Reprovado");
	    lrow.addElementToRegistry(lcell);
	    lcell = new TD();
	    lcell.setStyle("width:54%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lP = new P();
	    lP.setNeedClosingTag(true);
	    lP.setStyle("font-size:8pt;");
	    pobjControls.addElementToRegistry(lP);
		// The seal number is member 14, escaped.
		lP.addElementToRegistry("Selado com o símbolo de controlo metrológico correspondente ao ano em causa (Portaria 962/90) e o selo IPQ n. " + escapeHtml((String)pobjSource.getAt(14)) + ", e a marca própria da Empresa Exemplo.");
		IMG limg = new IMG();
	    limg.setStyle("display:inline;height:auto; width:auto; max-height:15px;");
	    limg.setSrc(REPORT_LOGO_HASH_PATH);
	    limg.setNeedClosingTag(true);
	    lP.addElementToRegistry(limg);
	}
	
	/**
	 * Builds the certificate's date and signature grid, using the same operator and
	 * technical-manager lookups as printNotes. Both the image handling and the row spans repeat
	 * that method's layout.
	 */
	private static void printCertificateNotes(Verification pobjSource, Element pobjControls)
		throws AgirException
	{	
		UserDecoration lobjDeco = null;
		
		if(pobjSource.getAt(4) != null)
			lobjDeco = UserDecoration.GetByUser(pobjSource.getNameSpace(), (UUID)pobjSource.getAt(4));
		
		UserDecoration lobjDecoTechManager = null;
		
		if(pobjSource.getAt(22) != null)
		{
			lobjDecoTechManager = UserDecoration.GetByUser(pobjSource.getNameSpace(),
					(UUID)pobjSource.getAt(22));
		}
		
		//	Table		    	    
	    Table ltbl = new Table();
	    ltbl.setWidth("100%");
	    ltbl.setStyle("font-size:8pt;padding:2px;");
	    pobjControls.addElementToRegistry(ltbl);
	    
	    TR lrow = new TR();
	    lrow.setStyle("border:1px solid;");
	    ltbl.addElementToRegistry(lrow);

	    TD lcell = new TD();
	    lcell.setWidth("25%");
	    lcell.setAlign("left");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("DATA DO ENSAIO");
	    
	    lcell = new TD();
	    lcell.setWidth("50%");
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("REALIZADO POR");
	    
	    lcell = new TD();
	    lcell.setWidth("25%");
	    lcell.setAlign("right");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("RESPONSÁVEL TÉCNICO");
	    
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();	//	verification date
	    lcell.setAlign("left");
	    lcell.setStyle("display:block;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(((Timestamp)pobjSource.getAt(7)).
	    	toString().substring(0, 10));
	    
	    
		lcell = new TD();	//	operator signature and ID
	    lcell.setAlign("center");
		lcell.setWidth("45%");
	    // The operator cell spans four rows, matching the report grid.
	    lcell.setRowSpan(4);	    
	    lrow.addElementToRegistry(lcell);
	    
	    
	    if(lobjDeco != null && lobjDeco.getAt(3) != null)
	    {
	    	FileXfer lfile;
	    	
	        // Signature bytes may be a FileXfer or a raw array, as in printNotes.
	        if (lobjDeco.getAt(3) instanceof FileXfer)
	            lfile = (FileXfer)lobjDeco.getAt(3);
	        else
	            lfile = new FileXfer((byte[])lobjDeco.getAt(3));
	        
	        String lstr64 = Base64.encodeBase64String(lfile.getData());
	        
	        IMG limg = new IMG();
			limg.setStyle("max-width:100%;max-height:60px;");
			limg.setClass("signature");
	        limg.setSrc("data:" + lfile.getContentType() +
				";base64," + lstr64);
			limg.setNeedClosingTag(true);
			lcell.addElementToRegistry(limg);
			
			P lP = new P();
			lP.addElement("Nº DE OPERADOR: " +
				((String)lobjDeco.getAt(2)));
			
			lcell.addElementToRegistry(lP);
	    }
	    else
	    {
	    	lcell.addElementToRegistry("&nbsp;");
	    }

        
		lcell = new TD();	//	technical manager signature and ID
		lcell.setAlign("right");
	    lcell.setRowSpan(3);
	    lrow.addElementToRegistry(lcell);
	    
	    if(lobjDecoTechManager != null && lobjDecoTechManager.getAt(3) != null)
	    {
	    	FileXfer lfile;
	    	
	        if (lobjDecoTechManager.getAt(3) instanceof FileXfer)
	            lfile = (FileXfer)lobjDecoTechManager.getAt(3);
	        else
	            lfile = new FileXfer((byte[])lobjDecoTechManager.getAt(3));
	        
	        String lstr64 = Base64.encodeBase64String(lfile.getData());
	        
	        IMG limg = new IMG();
			limg.setStyle("max-width:100%;max-height:60px;");
			limg.setClass("signature");
	        limg.setSrc("data:" + lfile.getContentType() +
				";base64," + lstr64);
			limg.setNeedClosingTag(true);
			lcell.addElementToRegistry(limg);
			
			P lP = new P();
			lP.addElement("(" +
					lobjDecoTechManager.getUser().getDisplayName() + ")");
				
			lcell.addElementToRegistry(lP);	    	
	    }
	    else
	    {
	    	lcell.addElementToRegistry("&nbsp;");
	    }
		
		lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
		lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setColSpan(2);
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	}
	
	/**
	 * Writes a three-cell contact row, then a second table with the form reference whose revision
	 * follows the test date; see CertificateFootNoteText.
	 */
	private static void printCertificateFooter(Verification pobjSource, Element pobjControls)
		throws AgirException
	{
		Table ltbl = new Table();
	    ltbl.setWidth("100%");
	    ltbl.setStyle("font-size:8pt;padding:1px;");
	    pobjControls.addElementToRegistry(ltbl);
	    
	    TR lrow = new TR();
	    ltbl.addElementToRegistry(lrow);

	    TD lcell = new TD();
	    lcell.setStyle("width:33%;");
	    lrow.addElementToRegistry(lcell);
	    
	    P lP = new P();
	    lP.setNeedClosingTag(true);
	    lP.setStyle("font-size:8pt");
	    lP.addElementToRegistry("LABORATÓRIO DE PARCÓMETROS");
	    lP.addElementToRegistry("<br>Rua do Exemplo, nº 1");
	    lP.addElementToRegistry("<br>1000-001 Cidade");
	    
	    lcell.addElementToRegistry(lP);
	    
	    lcell = new TD();
	    lcell.setStyle("width:33%;padding-left:20px;");
	    lcell.setAlign("left");
	    lrow.addElementToRegistry(lcell);
	    
	    lP = new P();
	    lP.setNeedClosingTag(true);
	    lP.setStyle("font-size:8pt");
	    lP.addElementToRegistry("Telefone: 200 000 000");
	    lP.addElementToRegistry("<br>Fax: 200 000 001");
	    lP.addElementToRegistry("<br>E-mail: geral@lab.example");
	    lcell.addElementToRegistry(lP);
	    
	    lcell.addElementToRegistry(lP);
	    
	    lcell = new TD();
	    lrow.addElementToRegistry(lcell);
	    lcell.setAlign("right");
	    lcell.setStyle("width:33%;display:block;float:right;margin-top:50px;font-size:8pt;padding-top:45px;");
	    // The third cell gets an empty string, keeping the column as a spacer.
	    String lstring = "";
	    lcell.addElementToRegistry(lstring);
	    
	    
	    ltbl = new Table();
	    ltbl.setWidth("100%");
	    pobjControls.addElementToRegistry(ltbl);
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lcell.setAlign("right");
	    lrow.addElementToRegistry(lcell);
	    lcell.setStyle("width:33%;display:block;float:right;margin-top:10px;font-size:7pt;");
	    // The revision switches at VERSION_10_FEV_2017.
	    lstring = CertificateFootNoteText(pobjSource);
	    lcell.addElementToRegistry(lstring);
	}
	
	/**
	 * Writes the month and year title rows, then returns a bordered table nested in the last cell.
	 * All listing rows and the footer go into that inner table, not into the outer one.
	 */
	private static Table printListingsHeader(Element pobjControls, String pstrMonth, String pstrYear)
	{
		Table ltbl = new Table();
	    ltbl.setWidth("100%");
	    ltbl.setStyle("font-family:Verdana;font-size:10pt;table-layout:fixed;");
	    pobjControls.addElementToRegistry(ltbl);
	    
	    TR lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    TD lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:bold;font-size:12pt;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("VERIFICAÇÕES DO MÊS DE " + pstrMonth);
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("font-weight:bold;font-size:12pt;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(pstrYear);
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    lcell = new TD();
	    lcell.setAlign("center");
	    lcell.setStyle("padding:20px;font-weight:bold;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("PARCÓMETROS COLECTIVOS");
	    
	    lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    lcell = new TD();
	    lcell.setAlign("center");
	    lrow.addElementToRegistry(lcell);
	    
	    // Border collapsing on the inner table merges the per-cell borders that the helpers draw
	    // into single lines.
	    ltbl = new Table();
	    ltbl.setWidth("100%");
	    ltbl.setStyle("font-size:8pt;border:1px solid black;border-collapse:collapse;");
	    lcell.addElementToRegistry(ltbl);
		
		return ltbl;
	}
	
	/**
	 * Appends a spacer row and a totals row with the count, the service sum and the bill sum. A
	 * final row shows T = service + bills and 20% of T rounded half-up to cents; for example,
	 * 120.00 + 44.00 gives 164.00, and 20% of that is 32.80.
	 */
	private static void printListingsFooter(Table ptbl, Integer plngCount, BigDecimal pdblService,
			BigDecimal pdblBills) throws AgirException
	{
		TR lrow = new TR();
	    ptbl.addElementToRegistry(lrow);
		TD lcell = new TD();
		lcell.setColSpan(7);
	    lcell.setStyle("font-weight:bold;border:1px solid black;padding:1px;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lrow = new TR();
	    ptbl.addElementToRegistry(lrow);
	    lcell = new TD();
	    lcell.setColSpan(3);
	    lcell.setStyle("font-weight:bold;border:1px solid black;padding:1px;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Totais");
	    
	    lcell = new TD();
	    lcell.setStyle("font-weight:bold;border:1px solid black;padding:1px;text-align:center;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(plngCount.toString());
	    	    
	    lcell = new TD();
	    lcell.setStyle("font-weight:bold;border:1px solid black;padding:1px;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lcell = new TD();
	    lcell.setStyle("font-weight:bold;border:1px solid black;padding:1px;text-align:right");
	    lrow.addElementToRegistry(lcell);
	    // BigDecimal.toString prints the sums at the scale of their terms, two decimals because
	    // every term was rounded to cents.
	    lcell.addElementToRegistry(pdblService.toString());

	    lcell = new TD();
	    lcell.setStyle("font-weight:bold;border:1px solid black;padding:1px;text-align:right");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(pdblBills.toString());
	    
	    lrow = new TR();
	    ptbl.addElementToRegistry(lrow);
	    lcell = new TD();
	    lcell.setStyle("font-weight:bold;border:1px solid black;padding:1px;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("T = Ts + Td = \"" +
	    		pdblService.add(pdblBills).toString());
	    lcell = new TD();
	    lcell.setColSpan(6);
	    lcell.setStyle("font-weight:bold;border:1px solid black;padding:1px;");
	    lrow.addElementToRegistry(lcell);
	    // Twenty percent of the combined total, rounded half-up to two decimals.
	    lcell.addElementToRegistry("20% x T = \"" + pdblService.add(pdblBills).multiply(
	    	new BigDecimal("0.2")).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "\"");
	}
	
	/**
	 * Opens a model row. Each printListingsState call completes that row with the new/repaired
	 * label, then renders one state group. Returns true when a row of a different model is
	 * waiting, false when the rows are exhausted.
	 */
	private static boolean printListingsModel(UUID pidNameSpace, String pstrModel, ResultSet prsVerifications,
			Table ptbl, R<Integer> plngCount, R<BigDecimal> pdblService, R<BigDecimal> pdblBills)
			throws AgirException
	{
		int llngColState, llngColModel;
		
		try
		{
			llngColState = prsVerifications.findColumn(":Is New");
			llngColModel = prsVerifications.findColumn(":Equipment:Type:Model:Model");
		}
		catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
		
		// The first state group writes its label into this row; later groups get a fresh model row
		// inside the loop.
		TR lrow = new TR();
	    ptbl.addElementToRegistry(lrow);
	    TD lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;font-size:10pt;font-weight:bold;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Modelo: " + pstrModel);
		
		try
		{
			// The new flag is read from the waiting row each time, so consecutive new and repaired
			// groups of one model are rendered in turn.
			while (printListingsState(pidNameSpace, prsVerifications.getBoolean(llngColState),
				pstrModel, prsVerifications, lrow, ptbl, plngCount, pdblService, pdblBills))
			{
				// A different model on the waiting row ends this call; PrintListings then starts
				// the next model with that row.
				if (!java.util.Objects.equals(prsVerifications.getString(llngColModel), pstrModel))
					return true;
				
				//	Row: equipment model.
			    lrow = new TR();
			    ptbl.addElementToRegistry(lrow);
			    lcell = new TD();
			    lcell.setStyle("border:1px solid black;padding:1px;font-size:10pt;font-weight:bold;");
			    lrow.addElementToRegistry(lcell);
			    lcell.addElementToRegistry("Modelo: " + pstrModel);
			}
			
			// Reached only when printListingsState returns false, meaning the result set is
			// exhausted.
			return false;
		}
		catch (AgirException e)
		{
			throw e;
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }		
	}
	
	/**
	 * Completes prow with the new/repaired label and a filler, then writes the column headers. It
	 * processes client groups while the new flag and model on the waiting row stay the same.
	 * Returns false at the end of the data; otherwise it adds a spacer row and returns true.
	 */
	private static boolean printListingsState(UUID pidNameSpace, boolean pbIsNew, String pstrModel,
			ResultSet prsVerifications, TR prow, Table ptbl, R<Integer> plngCount,
			R<BigDecimal> pdblService, R<BigDecimal> pdblBills) throws AgirException
	{
		int llngColClient, llngColState, llngColModel;
		
		try
		{
			llngColClient = prsVerifications.findColumn(":Equipment:Owning Location:Entity");
			llngColState = prsVerifications.findColumn(":Is New");
			llngColModel = prsVerifications.findColumn(":Equipment:Type:Model:Model");
		}
		catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
		
		//	Row: equipment health (new or repaired).
	    TD lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;font-size:10pt;font-weight:bold;");
	    prow.addElementToRegistry(lcell);
	    // The flag passed in was read from the row that starts this group.
	    lcell.addElementToRegistry(pbIsNew? "Novos": "Reparados");
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;font-size:10pt;font-weight:bold;");
	    lcell.setColSpan(5);
	    prow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    //	Row: columns headers
	    TR lrow = new TR();
	    ptbl.addElementToRegistry(lrow);
	    
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;font-weight:bold;width:20%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Entidade Proprietária");
	    
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;font-weight:bold;width:15%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Local de Instalação");
	    
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;font-weight:bold;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Números de Série");
	    
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;font-weight:bold;width:9%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Quantidade");
	    
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;font-weight:bold;width:9%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Data");
	    
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;font-weight:bold;width:7%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Ts");
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;font-weight:bold;width:7%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Td");
	    
		try
		{
			// Each pass renders one client group; printListingsClient returning false means no
			// rows remain, which stops every level above.
			do
			{
				if (! printListingsClient(pidNameSpace, Client.GetInstance(
					pidNameSpace, UUID.fromString(prsVerifications.getString(llngColClient))),
					prsVerifications, ptbl, plngCount,
					pdblService, pdblBills))
					return false;
			}
			// The group ends when the waiting row has a different new flag or model. Models are
			// compared null-safely, so two null models count as equal.
			while (pbIsNew == prsVerifications.getBoolean(llngColState) &&
				java.util.Objects.equals(prsVerifications.getString(llngColModel), pstrModel));
				
			//	Row: empty row
		    lrow = new TR();
		    ptbl.addElementToRegistry(lrow);
		    lcell = new TD();
		    lcell.setColSpan(7);
		    lrow.addElementToRegistry(lcell);
		    lcell.addElementToRegistry("&nbsp;");

			return true;
		}
		catch (AgirException e)
		{
			throw e;
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
	}
	
	/**
	 * Writes a row starting with the client's label. Each printListingsLocation call adds
	 * location, serial numbers, count, date and fees. It stops with true when the owner, new flag
	 * or model on the waiting row differs from the values read here; these are read before any
	 * advance.
	 */
	private static boolean printListingsClient(UUID pidNameSpace, Client pobjClient,
			ResultSet prsVerifications, Table ptbl, R<Integer> plngCount,
			R<BigDecimal> pdblService, R<BigDecimal> pdblBills) throws AgirException
	{
		int llngColLocation, llngColClient, llngColState, llngColModel;
		boolean lbIsNew;
		String lstrModel;
		
		try
		{
			llngColLocation = prsVerifications.findColumn(":Equipment:Current Location");
			llngColClient = prsVerifications.findColumn(":Equipment:Owning Location:Entity");
			llngColState = prsVerifications.findColumn(":Is New");
			llngColModel = prsVerifications.findColumn(":Equipment:Type:Model:Model");
			// The new flag and model are taken from the group's first row, before any advance, and
			// serve as the reference for detecting a group change.
			lbIsNew = prsVerifications.getBoolean(llngColState);
			lstrModel = prsVerifications.getString(llngColModel);
		}
		catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
			    
		//	Row: client.
	    TR lrow = new TR();
	   	ptbl.addElementToRegistry(lrow);
	    
	    TD lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(pobjClient.getLabel());

	    try
	    {
		    // The Location is reloaded from the waiting row on each pass, so each date group shows
		    // its own location.
		    while (printListingsLocation(pidNameSpace, pobjClient, Location.GetInstance(
	    			pidNameSpace, UUID.fromString(prsVerifications.getString(llngColLocation))),
	    			prsVerifications, lrow, plngCount,
					pdblService, pdblBills))
		    {
		    	// Any change of owner, new flag or model hands the waiting row back to the caller.
		    	// Otherwise the same client gets a new row for its next location or date.
		    	if (!UUID.fromString(prsVerifications.getString(llngColClient)).equals(pobjClient.getKey()) ||
		    			lbIsNew != prsVerifications.getBoolean(llngColState) || !java.util.Objects.equals(prsVerifications.getString(llngColModel), lstrModel))
		    		return true;
			    
			    //	Row: client.
			    lrow = new TR();
			    ptbl.addElementToRegistry(lrow);
			    lcell = new TD();
			    lcell.setStyle("border:1px solid black;padding:1px;");
			    lrow.addElementToRegistry(lcell);
			    lcell.addElementToRegistry(pobjClient.getLabel());
		    }
		    
		    // Reached when the inner helpers have consumed the last row.
		    return false;
	    }
		catch (AgirException e)
		{
			throw e;
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
	}
	
	/**
	 * Adds the location cell, shown as "-" when the client's member 6 is true, then hands the
	 * current row's date to printListingsDate.
	 */
	private static boolean printListingsLocation(UUID pidNameSpace, Client pobjClient,
			Location pobjLocation, ResultSet lrsVerifications, TR prow, R<Integer> plngCount,
			R<BigDecimal> pdblService, R<BigDecimal> pdblBills) throws AgirException
	{
		int llngColDate;
		
		try { llngColDate = lrsVerifications.findColumn(":Date"); }
		catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
		
		TD lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;");
	    prow.addElementToRegistry(lcell);
	    // member 6 is read as a Boolean, so a null value fails on unboxing.
	    lcell.addElementToRegistry(((Boolean)pobjClient.getAt(6)).booleanValue()? "-": pobjLocation.getLabel());
	    try
	    {
	    	return printListingsDate(pidNameSpace, pobjClient, pobjLocation, lrsVerifications.getTimestamp(
		    		llngColDate), lrsVerifications, prow, plngCount, pdblService, pdblBills);
	    }
		catch (AgirException e)
		{
			throw e;
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
	}
	
	/**
	 * Gathers consecutive rows that share the owner, new flag, model, calendar day and location;
	 * the location is ignored when the client's member 6 is true. The first row is always
	 * consumed. Returns true when it stops on a non-matching row, left unread for the caller, or
	 * false when next() returns false. Then it computes that group's fees.
	 */
	private static boolean printListingsDate(UUID pidNameSpace, Client pobjClient,
			Location pobjLocation, Timestamp pdtDate, ResultSet lrsVerifications,
			TR prow, R<Integer> plngCount, R<BigDecimal> pdblService, R<BigDecimal> pdblBills)
			throws AgirException
	{
		int llngColLocation, llngColClient, llngColDate, llngColEquipment, llngColState, llngColModel;
		boolean lbIsNew;
		String lstrModel;
		
		try
		{
			llngColLocation = lrsVerifications.findColumn(":Equipment:Current Location");
			llngColClient = lrsVerifications.findColumn(":Equipment:Owning Location:Entity");
			llngColDate = lrsVerifications.findColumn(":Date");
			llngColEquipment = lrsVerifications.findColumn(":Equipment");
			llngColState = lrsVerifications.findColumn(":Is New");
			llngColModel = lrsVerifications.findColumn(":Equipment:Type:Model:Model");
			lbIsNew = lrsVerifications.getBoolean(llngColState);
			lstrModel = lrsVerifications.getString(llngColModel);
		}
    	catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
		
		// Local counters for this date group only; they are added to the running totals
		// afterwards.
		R<Integer> llngCount = new R<Integer>(new Integer(0));
		R<Integer> llngBilled = new R<Integer>(new Integer(0));
		
		//	Row: dates
		TD lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;");
	    prow.addElementToRegistry(lcell);
	    boolean lbContinue;
		
		// The row the cursor is on always belongs to this group, so it is added before advancing.
		// Column 1 holds the verification key used to load the record.
		try
        {
            //	add verification equipment.
            printListingsEquipment(Equipment.GetInstance(pidNameSpace, UUID.fromString(
					lrsVerifications.getString(llngColEquipment))), GetInstance(
							pidNameSpace, UUID.fromString(lrsVerifications.getString(1))),
					lcell, llngCount, llngBilled);
			
			lbContinue = false;
	    	
	    	// Advances one row at a time. The loop stops either on a non-matching row, which stays
	    	// current for the caller, or at the end of the result set.
	    	while ( !lbContinue && lrsVerifications.next())
	    	{
	    		// For a client whose member 6 is true, any location matches, so all of that
	    		// client's verifications on one day form one group.
	    		if ((((Boolean)pobjClient.getAt(6)).booleanValue() ||
	    				UUID.fromString(lrsVerifications.getString(llngColLocation)).equals(pobjLocation.getKey())) &&
	    				UUID.fromString(lrsVerifications.getString(llngColClient)).equals(pobjClient.getKey()) &&
	    				lbIsNew == lrsVerifications.getBoolean(llngColState) && java.util.Objects.equals(lrsVerifications.getString(llngColModel), lstrModel))
	    		{
	    			// Days are compared as yyyy-mm-dd text, so the time of day never splits a
	    			// group.
	    			if (pdtDate.toString().substring(0, 10).equals(lrsVerifications.getTimestamp(
	    					llngColDate).toString().substring(0, 10)))
			    	{
	    				//	add verification equipment.
			    		printListingsEquipment(Equipment.GetInstance(pidNameSpace, UUID.fromString(
								lrsVerifications.getString(llngColEquipment))), GetInstance(
										pidNameSpace, UUID.fromString(lrsVerifications.getString(1))),
								lcell, llngCount, llngBilled);
			    	}
			    	else lbContinue = true;
	    		}
	    		else lbContinue = true;
	    	}
        }
		catch (AgirException e)
		{
			throw e;
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
		
		// The service fee covers every verification in the group. The bill below counts only
		// billed ones; see printListingsEquipment.
		plngCount.set(plngCount.get() + llngCount.get());
		BigDecimal ldblService = calcService(pidNameSpace, llngCount.get());
	    pdblService.set(pdblService.get().add(ldblService));
    	// The bill uses the fee set active on the group's date and the group's location.
    	BigDecimal ldblBill = calcBill(pidNameSpace, llngBilled.get(), pobjLocation, pdtDate);
    	pdblBills.set(pdblBills.get().add(ldblBill));
    	
		//	Row: count.
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;text-align:center;");
	    prow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(llngCount.get().toString());
	    
	    //	Row: date.
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;");
	    prow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(pdtDate.toString().substring(0, 10));
	    
	    //	Row: service fee.
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;text-align:right;");
	    prow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(ldblService.toString());
	    
	    //	Row: bill.
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;text-align:right;");
	    prow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(ldblBill.toString());
	    // Returns whether a waiting row remains, which drives the loops above.
	    return lbContinue;
	}
	
	/**
	 * Appends the equipment label to a comma-separated list and counts the verification. It counts
	 * it as billed only when the verification's member 5 is false. For example, three
	 * verifications, one of them with member 5 true, give a count of 3 and a billed count of 2.
	 */
	private static void printListingsEquipment(Equipment pobjEquipment, Verification lobjVer, TD pcell, R<Integer> plngCount,
			R<Integer> plngBilled)
		throws AgirException
	{
		if(plngCount.get().intValue() > 0)
			pcell.addElementToRegistry(", ");
		
		pcell.addElementToRegistry(pobjEquipment.getLabel());
		
		plngCount.set(plngCount.get() + 1);
		
		// Member 5 is read as a Boolean; a null value fails on unboxing.
		if(!(Boolean)lobjVer.getAt(5))
			plngBilled.set(plngBilled.get() + 1);
	}
	
	/**
	 * Writes the four-column header and returns the outer table itself, unlike
	 * printListingsHeader, which returns a nested table.
	 */
	private static Table printShortListHeader(Element pobjControls, String pstrMonth, String pstrYear)
	{
		Table ltbl = new Table();
	    ltbl.setWidth("100%");
	    ltbl.setStyle("font-family:Verdana;font-size:8pt;table-layout:fixed;border:1px solid black;border-collapse:collapse;");
	    pobjControls.addElementToRegistry(ltbl);
	    
	    TR lrow = new TR();
	    ltbl.addElementToRegistry(lrow);
	    
	    TD lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;font-weight:bold;width:40%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Entidade");
	    
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;font-weight:bold;width:30%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Obra");
	    
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;font-weight:bold;width:20%;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Quantidade");
	    
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;font-weight:bold;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Valor");
	    
	    return ltbl;
	}
	
	/**
	 * Appends a spacer row and a total row; the value is rounded half-up to cents for display
	 * only.
	 */
	private static void printShortListFooter(Table ptbl, Integer plngCount, BigDecimal pdblBills)
		throws AgirException
	{
		TR lrow = new TR();
	    ptbl.addElementToRegistry(lrow);
		TD lcell = new TD();
		lcell.setColSpan(4);
	    lcell.setStyle("font-weight:bold;border:1px solid black;padding:1px;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("&nbsp;");
	    
	    lrow = new TR();
	    ptbl.addElementToRegistry(lrow);
	    lcell = new TD();
	    lcell.setColSpan(2);
	    lcell.setStyle("font-weight:bold;border:1px solid black;padding:1px;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry("Total");
	    
	    lcell = new TD();
	    lcell.setStyle("font-weight:bold;border:1px solid black;padding:1px;text-align:center;");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(plngCount.toString());

	    lcell = new TD();
	    lcell.setStyle("font-weight:bold;border:1px solid black;padding:1px;text-align:right");
	    lrow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(pdblBills.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
	}
	
	/**
	 * First-pass counterpart of printListingsModel. It loops over state groups while the model on
	 * the waiting row is unchanged, and returns false once the rows are exhausted.
	 */
	private static boolean calcShortListModel(UUID pidNameSpace, String pstrModel,
			ResultSet prsVerifications, Map<UUID, BigDecimal> parrValues) throws AgirException
	{
		int llngColState, llngColModel;
		
		try
		{
			llngColState = prsVerifications.findColumn(":Is New");
			llngColModel = prsVerifications.findColumn(":Equipment:Type:Model:Model");
		}
    	catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
		
		try
		{
			// A do-while is enough, because the caller guarantees that the cursor is on a row of
			// this model.
			do
			{
				if (!calcShortListState(pidNameSpace, prsVerifications.getBoolean(
					llngColState), pstrModel, prsVerifications, parrValues))
					return false;
			}
			while (java.util.Objects.equals(prsVerifications.getString(llngColModel), pstrModel));
			
			return true;
		}
		catch (AgirException e)
		{
			throw e;
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
	}
	
	/**
	 * Processes client groups while the new flag and model on the waiting row stay the same. False
	 * from calcShortListClient means end of data.
	 */
	private static boolean calcShortListState(UUID pidNameSpace, boolean pbIsNew, String pstrModel,
			ResultSet prsVerifications, Map<UUID, BigDecimal> parrValues) throws AgirException
	{
		int llngColClient, llngColState, llngColModel;
		
		try
		{
			llngColClient = prsVerifications.findColumn(":Equipment:Owning Location:Entity");
			llngColState = prsVerifications.findColumn(":Is New");
			llngColModel = prsVerifications.findColumn(":Equipment:Type:Model:Model");
		}
		catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
		
		try
		{
			do
			{
				if (! calcShortListClient(pidNameSpace, Client.GetInstance(
					pidNameSpace, UUID.fromString(prsVerifications.getString(llngColClient))),
					prsVerifications, parrValues))
					return false;
			}
			while (pbIsNew == prsVerifications.getBoolean(llngColState) &&
				java.util.Objects.equals(prsVerifications.getString(llngColModel), pstrModel));
				
			return true;
		}
		catch (AgirException e)
		{
			throw e;
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
	}
	
	/**
	 * Loops over location groups as long as the owner on the waiting row matches. A change of new
	 * flag or model within the same owner is still handled correctly, because calcShortListDate
	 * reads both from the row it starts on.
	 */
	private static boolean calcShortListClient(UUID pidNameSpace, Client pobjClient,
			ResultSet prsVerifications, Map<UUID, BigDecimal> parrValues)
			throws AgirException
	{
		int llngColLocation, llngColClient;
		
		try
		{
			llngColLocation = prsVerifications.findColumn(":Equipment:Current Location");
			llngColClient = prsVerifications.findColumn(":Equipment:Owning Location:Entity");
		}
		catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
			    
	    try
	    {
		    // Each pass handles one date group through calcShortListLocation.
		    do
		    {
		    	if (! calcShortListLocation(pidNameSpace, pobjClient, Location.GetInstance(
	    			pidNameSpace, UUID.fromString(prsVerifications.getString(llngColLocation))),
	    			prsVerifications, parrValues))
		    		return false;
		    }
		    while (UUID.fromString(prsVerifications.getString(llngColClient)).equals(pobjClient.getKey()));
	    }
		catch (AgirException e)
		{
			throw e;
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
	    
	    return true;
	}
	
	/**
	 * Passes the current row's date on to calcShortListDate.
	 */
	private static boolean calcShortListLocation(UUID pidNameSpace, Client pobjClient,
			Location pobjLocation, ResultSet lrsVerifications, Map<UUID, BigDecimal> parrValues)
			throws AgirException
	{
		int llngColDate;
		
		try { llngColDate = lrsVerifications.findColumn(":Date"); }
		catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }

	    try
	    {
	    	return calcShortListDate(pidNameSpace, pobjClient, pobjLocation, lrsVerifications.getTimestamp(
		    		llngColDate), lrsVerifications, parrValues);
	    }
		catch (AgirException e)
		{
			throw e;
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
	}
	
	/**
	 * Uses the same grouping as printListingsDate: owner, new flag, model, calendar day and
	 * location, with the location ignored when the client's member 6 is true. It collects the
	 * group's keys and billed count, then stores one equal share per verification.
	 */
	private static boolean calcShortListDate(UUID pidNameSpace, Client pobjClient,
			Location pobjLocation, Timestamp pdtDate, ResultSet lrsVerifications,
			Map<UUID, BigDecimal> parrValues) throws AgirException
	{
		int llngColLocation, llngColClient, llngColDate, llngColState, llngColModel;
		boolean lbIsNew;
		String lstrModel;
		
		try
		{
			llngColLocation = lrsVerifications.findColumn(":Equipment:Current Location");
			llngColClient = lrsVerifications.findColumn(":Equipment:Owning Location:Entity");
			llngColDate = lrsVerifications.findColumn(":Date");
			llngColState = lrsVerifications.findColumn(":Is New");
			llngColModel = lrsVerifications.findColumn(":Equipment:Type:Model:Model");
			lbIsNew = lrsVerifications.getBoolean(llngColState);
			lstrModel = lrsVerifications.getString(llngColModel);
		}
    	catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
		
		// The key list doubles as the group's verification count; the group always holds at least
		// the current row.
		R<Integer> llngBilled = new R<Integer>(new Integer(0));
		List<UUID> larrVers = new ArrayList<UUID>();
		boolean lbContinue;

		try
        {
			calcShortListVerification(GetInstance(pidNameSpace, UUID.fromString(
					lrsVerifications.getString(1))), llngBilled, larrVers);

			lbContinue = false;
	    	
	    	// Same cursor protocol as printListingsDate: a non-matching row stays current for the
	    	// caller.
	    	while (! lbContinue && lrsVerifications.next())
	    	{
	    		if ((((Boolean)pobjClient.getAt(6)).booleanValue() ||
	    				UUID.fromString(lrsVerifications.getString(llngColLocation)).equals(pobjLocation.getKey())) &&
	    				UUID.fromString(lrsVerifications.getString(llngColClient)).equals(pobjClient.getKey()) &&
	    				lbIsNew == lrsVerifications.getBoolean(llngColState) && java.util.Objects.equals(lrsVerifications.getString(llngColModel), lstrModel))
	    		{
	    			if (pdtDate.toString().substring(0, 10).equals(lrsVerifications.getTimestamp(
	    					llngColDate).toString().substring(0, 10)))
			    	{
	    				//	add verification equipment.
			    		calcShortListVerification(GetInstance(pidNameSpace, UUID.fromString(
								lrsVerifications.getString(1))), llngBilled, larrVers);
			    	}
			    	else lbContinue = true;
	    		}
	    		else lbContinue = true;
	    	}
        }
		catch (AgirException e)
		{
			throw e;
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
    	
    	//	distribute value
		BigDecimal ldblTotal = calcService(pidNameSpace, larrVers.size()).add(calcBill(pidNameSpace, llngBilled.get(),
				pobjLocation, pdtDate)).setScale(10).multiply(new BigDecimal("0.2000000000")).divide(new BigDecimal(larrVers.size()), 4);
		
		// The group's service plus bill is set to scale 10 and multiplied by 0.2000000000, giving
		// scale 20, then divided by the group size. The int 4 is the rounding mode ROUND_HALF_UP,
		// so the quotient keeps scale 20. For example, 30.00 + 20.00 = 50.00, × 0.2 = 10, / 3 =
		// 3.333… to 20 places. Every key of the group gets that share.
		for (UUID id: larrVers)
			parrValues.put(id, ldblTotal);
		
	    return lbContinue;
	}
	
	/**
	 * Records the key and counts it as billed when member 5 is false, the same rule as
	 * printListingsEquipment, so the shares match the first listing's fees.
	 */
	private static void calcShortListVerification(Verification pobjVerification, R<Integer> plngBilled,
			List<UUID> parrVers) throws AgirException
	{
		parrVers.add(pobjVerification.getKey());
		
		if(!(Boolean)pobjVerification.getAt(5))
			plngBilled.set(plngBilled.get() + 1);
	}
	
	/**
	 * Writes one row per project of this client. The cell text is written only after the project
	 * is processed, because only then is it known whether a single location applies. lstrLocRef
	 * starts null for a client whose member 6 is true, so no location is ever shown; otherwise it
	 * starts empty so that a location label can be captured.
	 */
	private static boolean printShortListClient(UUID pidNameSpace, Client pobjClient,
			ResultSet prsVerifications, Table ptbl, R<Integer> plngCount, R<BigDecimal> pdblBills,
			Map<UUID, BigDecimal> parrValues) throws AgirException
	{
		int llngColProject, llngColClient;
		
		try
		{
			llngColProject = prsVerifications.findColumn(":Reference");
			llngColClient = prsVerifications.findColumn(":Equipment:Owning Location:Entity");
		}
    	catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
		
		String lstrClientRef = pobjClient.getLabel();
		    
		//	Row: client name (and location).
	    TR lrow = new TR();
	    ptbl.addElementToRegistry(lrow);
	    TD lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;");
	    lrow.addElementToRegistry(lcell);
	    R<String> lstrLocRef = new R<String>(((Boolean)pobjClient.getAt(6)).booleanValue()? null: "");

	    try
	    {
		    while (printShortListProject(pidNameSpace, prsVerifications.getString(llngColProject), 
		    		((Boolean)pobjClient.getAt(6)).booleanValue(),
		    		prsVerifications, lrow, plngCount, pdblBills, lstrLocRef, parrValues))
		    {
		    	lcell.addElementToRegistry(new StringBuilder(lstrClientRef).append(
		    			lstrLocRef.get() == null? "": (new StringBuilder(" (")).append(lstrLocRef.get()).append(")").toString()).toString());
		    	
		    	// A different owner on the waiting row hands it back to PrintShortList; otherwise
		    	// the next project gets a fresh row.
		    	if (!UUID.fromString(prsVerifications.getString(llngColClient)).equals(pobjClient.getKey()))
		    		return true;
			    
			    //	Row: next location name
			    lrow = new TR();
			    ptbl.addElementToRegistry(lrow);
			    lcell = new TD();
			    lcell.setStyle("border:1px solid black;padding:1px;");
			    lrow.addElementToRegistry(lcell);
			    lstrLocRef = new R<String>(((Boolean)pobjClient.getAt(6)).booleanValue()? null: "");
		    }
	    }
		catch (AgirException e)
		{
			throw e;
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
	    
	    // On the end-of-data path the last project's cell is labelled here, after the loop.
	    lcell.addElementToRegistry(new StringBuilder(lstrClientRef).append(
	    		lstrLocRef.get() == null? "": (new StringBuilder(" (")).append(lstrLocRef.get()).append(")").toString()).toString());
	    return false;
	}
	
	/**
	 * Writes the project cell from the reference, uppercased, or blank when null. It loops over
	 * location groups until the waiting row has another project or owner. Projects match
	 * case-insensitively, and a null project matches only null. The count and value are added to
	 * the caller's totals, and the value is shown rounded to cents.
	 */
	private static boolean printShortListProject(UUID pidNameSpace, String pstrProject, boolean pbGroup,
			ResultSet prsVerifications, TR prow, R<Integer> plngCount, R<BigDecimal> pdblValue,
			R<String> pstrLocRef, Map<UUID, BigDecimal> parrValues) throws AgirException
	{
		int llngColProject, llngColLocation, llngColClient;
		String lstrClient;
		
		try
		{
			llngColProject = prsVerifications.findColumn(":Reference");
			llngColLocation = prsVerifications.findColumn(":Equipment:Current Location");
			llngColClient = prsVerifications.findColumn(":Equipment:Owning Location:Entity");
			lstrClient = prsVerifications.getString(llngColClient);
		}
    	catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
		
		R<Integer> llngCount = new R<Integer>(new Integer(0));
		R<BigDecimal> ldblValue = new R<BigDecimal>(BigDecimal.ZERO);
		
		//	Row: project number.
		TD lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;");
	    prow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(pstrProject == null? "&nbsp;": pstrProject.toUpperCase());
		
		boolean lbContinue = false;

		try
		{
			while (!lbContinue && checkShortListLocation(pidNameSpace, pstrProject, pbGroup,
					Location.GetInstance(pidNameSpace, UUID.fromString(
							prsVerifications.getString(llngColLocation))), prsVerifications, llngCount,
							ldblValue, pstrLocRef, parrValues))
			{
				if((pstrProject == null && prsVerifications.getString(llngColProject) != null) ||
						(pstrProject != null && ! pstrProject.equalsIgnoreCase(
								prsVerifications.getString(llngColProject))) ||
						! lstrClient.equals(prsVerifications.getString(llngColClient)))
					lbContinue = true;
			}
		}
		catch (AgirException e)
		{
			throw e;
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
		
		plngCount.set(plngCount.get() + llngCount.get());
	    pdblValue.set(pdblValue.get().add(ldblValue.get()));
	    
	    //	Row: count.
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;text-align:center;");
	    prow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(llngCount.get().toString());
	    
	    //	Row: value.
	    lcell = new TD();
	    lcell.setStyle("border:1px solid black;padding:1px;text-align:right;");
	    prow.addElementToRegistry(lcell);
	    lcell.addElementToRegistry(ldblValue.get().setScale(2, BigDecimal.ROUND_HALF_UP).toString());
	    
	    return lbContinue;
	}
	
	/**
	 * An empty location reference is replaced by the first location's label. It then loops over
	 * date groups while the client is grouped or the location is unchanged. Returning true from
	 * inside the loop, on a project or owner change, keeps the label. Leaving the loop on a
	 * location change clears it to null, so a project spanning locations A and B shows no
	 * location.
	 */
	private static boolean checkShortListLocation(UUID pidNameSpace, String pstrProject, boolean pbGroup,
			Location pobjLocation, ResultSet prsVerifications, R<Integer> plngCount, R<BigDecimal> pdblValue,
			R<String> pstrLocRef, Map<UUID, BigDecimal> parrValues) throws AgirException
	{
		int llngColProject, llngColLocation, llngColDate, llngColClient;
		String lstrClient;
		
		try
		{
			llngColProject = prsVerifications.findColumn(":Reference");
			llngColLocation = prsVerifications.findColumn(":Equipment:Current Location");
			llngColDate = prsVerifications.findColumn(":Date");
			llngColClient = prsVerifications.findColumn(":Equipment:Owning Location:Entity");
			lstrClient = prsVerifications.getString(llngColClient);
		}
    	catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
		
		if(pstrLocRef.get() != null && pstrLocRef.get().equals(""))
			pstrLocRef.set(pobjLocation.getLabel());
		
		try
		{
			do
			{
				if (! checkShortListDate(pidNameSpace, pstrProject, pbGroup, pobjLocation,
						prsVerifications.getTimestamp(llngColDate), prsVerifications, plngCount, pdblValue, parrValues))
					return false;
				
				if((pstrProject == null && prsVerifications.getString(llngColProject) != null) ||
						(pstrProject != null && ! pstrProject.equalsIgnoreCase(
								prsVerifications.getString(llngColProject))) ||
						! lstrClient.equals(prsVerifications.getString(llngColClient)))
					return true;
			}
			while (pbGroup || UUID.fromString(prsVerifications.getString(llngColLocation)).equals(
					pobjLocation.getKey()));
			
			pstrLocRef.set(null);
			return true;
		}
		catch (AgirException e)
		{
			throw e;
        }
        catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
	}
	
	/**
	 * Gathers consecutive rows with the same project, owner, location (ignored when grouped) and
	 * calendar day, adding each row's share. New flag and model are not compared here. Returns
	 * true when stopped on a waiting row, false at the end of the data.
	 */
	private static boolean checkShortListDate(UUID pidNameSpace, String pstrProject, boolean pbGroup,
			Location pobjLocation, Timestamp pdtDate, ResultSet prsVerifications, R<Integer> plngCount,
			R<BigDecimal> pdblValue, Map<UUID, BigDecimal> parrValues) throws AgirException
	{
		int llngColProject, llngColLocation, llngColDate, llngColClient;
		String lstrClient;
		boolean lbContinue;
		
		try
		{
			llngColProject = prsVerifications.findColumn(":Reference");
			llngColLocation = prsVerifications.findColumn(":Equipment:Current Location");
			llngColDate = prsVerifications.findColumn(":Date");
			llngColClient = prsVerifications.findColumn(":Equipment:Owning Location:Entity");
			lstrClient = prsVerifications.getString(llngColClient);
		}
    	catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
		
		try
		{
			checkShortListEquipment(GetInstance(pidNameSpace, UUID.fromString(prsVerifications.getString(
				1))), plngCount, pdblValue, parrValues);
			
			lbContinue = false;
	    	
	    	while (! lbContinue && prsVerifications.next())
	    	{
	    		if((pstrProject == null && prsVerifications.getString(llngColProject) != null) ||
						(pstrProject != null && ! pstrProject.equalsIgnoreCase(
								prsVerifications.getString(llngColProject))) ||
						! lstrClient.equals(prsVerifications.getString(llngColClient)))
					lbContinue = true;
	    		else
	    		{
	    			if(pbGroup || UUID.fromString(prsVerifications.getString(llngColLocation)).equals(
	    					pobjLocation.getKey()))
	    			{
	    				if (pdtDate.toString().substring(0, 10).equals(prsVerifications.getTimestamp(
	    					llngColDate).toString().substring(0, 10)))
	    				{
	    					checkShortListEquipment(GetInstance(pidNameSpace, UUID.fromString(
	    							prsVerifications.getString(1))), plngCount, pdblValue, parrValues);
	    				}
	    				else lbContinue = true;
	    			}
	    			else lbContinue = true;
	    		}
	    	}
	        
		    return lbContinue;
        }
		catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
	}
	
	/**
	 * Adds one to the count and this verification's share from the first pass; the map is looked
	 * up by the verification key.
	 */
	private static void checkShortListEquipment(Verification pobjVer, R<Integer> plngCount,
			R<BigDecimal> pdblValue, Map<UUID, BigDecimal> parrValues)
	{
		plngCount.set(plngCount.get() + 1);
		pdblValue.set(pdblValue.get().add(parrValues.get(pobjVer.getKey())));
	}

	/**
	 * Turns a zero-based month index into its uppercase name; an index outside 0 to 11 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String parseMonth(int plngMonth)
	{
		return (new String[] { "JANEIRO", "FEVEREIRO", "MARÇO", "ABRIL", "MAIO", "JUNHO", "JULHO", "AGOSTO", "SETEMBRO", "OUTUBRO",
			"NOVEMBRO", "DEZEMBRO" })[plngMonth];
	}
	
	/**
	 * Service fee = fee member 4 of the active fee set × count, rounded half-up to cents; for
	 * example, 15.00 × 3 = 45.00. Unlike calcBill, it always uses the fee set active now, not the
	 * one for the group's date.
	 */
	private static BigDecimal calcService(UUID pidNameSpace, int plngCount)
		throws AgirException
	{
		VerificationFees lrefFees = VerificationFees.GetActiveInstance(pidNameSpace);
		
		try
		{
			BigDecimal ldblTS = (BigDecimal)lrefFees.getAt(4);
			return ldblTS.multiply(new BigDecimal(plngCount)).setScale(2, BigDecimal.ROUND_HALF_UP);
		}
    	catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
	}
	
	private static BigDecimal calcBill(UUID pidNameSpace, int plngCount, Location prefLoc, Timestamp pdtRef)
		throws AgirException
	{
		// With no billed verification the bill is zero, and no fee set is read.
		if(plngCount < 1) return BigDecimal.ZERO;
		
		VerificationFees lrefFees = VerificationFees.GetActiveInstance(pidNameSpace, pdtRef);

		try
		{
			BigDecimal ldblR = (BigDecimal)lrefFees.getAt(1);
			BigDecimal ldblCN = (BigDecimal)lrefFees.getAt(2);
			BigDecimal ldblCD = (BigDecimal)lrefFees.getAt(3);
			BigDecimal ldblAvD = (BigDecimal)lrefFees.getAt(5);
			BigDecimal ldblScF = (BigDecimal)lrefFees.getAt(7);
			int llngThreshold = ((Integer)lrefFees.getAt(6)).intValue();
			
			// The threshold is compared with count / 2 in integer division; for example, 7 gives
			// 3. Below the threshold the distance term is member 5; at or above it, member 5 ×
			// member 7.
			BigDecimal ldblDist = ((plngCount / 2) < llngThreshold)? ldblAvD: ldblAvD.multiply(ldblScF);
			
			// Bill = member 1 × (member 2 × ⌊count / 2⌋ + member 3 × distance), rounded to cents.
			// For example, with member 1 = 1.10, member 2 = 10, member 3 = 0.50, distance = 40 and
			// count 5, the bill is 1.10 × (20 + 20) = 44.00. A count of 1 leaves only the distance
			// term.
			return ldblR.multiply(ldblCN.multiply(new BigDecimal(plngCount / 2)).add(ldblCD.multiply(ldblDist))).setScale(
					2, BigDecimal.ROUND_HALF_UP);
		}
    	catch (Throwable e)
        {
            throw new AgirException(e.getMessage(), e);
        }
	}
	
	/**
	 * Tests on or before VERSION_10_FEV_2017 get the first qualification text, later ones the
	 * second. Both start with a line break so that they sit under the logo.
	 */
	private static String IRQualificationText(Verification pobjSource){
		if(((Timestamp)pobjSource.getAt(7)).compareTo(
    			   VERSION_10_FEV_2017) < 1)
    			return "<br>I/R Qualificação n.º 301.25.94.6.020";
    		
    		return "<br>I/R Qualificação n.º 301.25.16.6.23";
	}
	
	//	report process documentation
	   private static String FootNoteText(Verification pobjSource){
	    	// Picks the form revision from member 7: before REV_13_CUTOFF_DATE_2014 it is 8, up to
	    	// and including VERSION_10_FEV_2017 it is 9, after that 12.
	    	Timestamp computerProcessRev = (Timestamp)pobjSource.getAt(7);
	    	
	    	String revNumber = "12";
	    	
	    	if(computerProcessRev.compareTo(REV_13_CUTOFF_DATE_2014) < 0)
	    	{
	    		revNumber = "8";
	    	}
	    	else if(computerProcessRev.compareTo(VERSION_10_FEV_2017) < 1)
	    	{
	    		revNumber = "9";
	    	}
	    	
	    	return "IMP-7.5.38 Rev." + revNumber + " (processado por computador)";
	    }
	   
 //	verification report observation
	    private static String ObservationRevText(Verification pobjSource){
	    	// Uses the same three periods as FootNoteText, giving procedure revisions 12, 13 and
	    	// 14.
	    	Timestamp computerProcessRev = (Timestamp)pobjSource.getAt(7);
	    
	    	String revNumber = "14";
	    	
	    	if(computerProcessRev.compareTo(REV_13_CUTOFF_DATE_2014) < 0)
	    	{
	    		revNumber = "12";
	    	}
	    	else if(computerProcessRev.compareTo(VERSION_10_FEV_2017) < 1)
	    	{
	    		revNumber = "13";
	    	}
	    	
	    	return "Ensaio realizado de acordo com o procedimento interno PO-7.5-20 Rev. " +
	    			revNumber;
	    }
	    
	    /**
	     * The second condition label reads "Reparado" up to VERSION_10_FEV_2017 and names a
	     * software change afterwards; both reports use it.
	     */
	    private static String ObservationReparedLabel(Verification pobjSource){
	    	if(((Timestamp)pobjSource.getAt(7)).compareTo(
	 			   VERSION_10_FEV_2017) < 1)
	    		return "Reparado";
	    		
	    	return "Alteração de Software";
	    }
	    
	    /**
	     * Newer tests have four data rows (two per test), so cells shared by both tests span 4.
	     * Older records have only the first test and span 2.
	     */
	    private static int getRowSpanByRev(Verification pobjSource){
	    	if(((Timestamp)pobjSource.getAt(7)).compareTo(
	    			VERSION_10_FEV_2017) < 1)
	    		return 2;
	    	
	    	return 4;
	    }

	    /**
	     * Percentage error of the first test, from nominal member 11 and real member 12; 900 and
	     * 898 give 0.222…. A nominal of 0 yields NaN or an infinity.
	     */
	    private static Double calculate900Acceptance(Verification pobjSource){
	    	return (((Integer)pobjSource.getAt(11)) -
			    		((Integer)pobjSource.getAt(12))) * 100.0  /
			    				(1.0 * ((Integer)pobjSource.getAt(11)));
	    }
	    
	    /**
	     * Percentage error of the second test, from nominal member 38 and real member 35; 1800 and
	     * 1795 give 0.277….
	     */
	    private static Double calculate1800Acceptance(Verification pobjSource){
	    	return (((Integer)pobjSource.getAt(38)) -
		    		((Integer)pobjSource.getAt(35))) * 100.0  /
		    				(1.0 * ((Integer)pobjSource.getAt(38)));
	    }
	    
	    /**
	     * "Não" when member 8 is false. Otherwise "Sim" requires the first error below 1% in
	     * magnitude and, for records after VERSION_10_FEV_2017, also the second. For example,
	     * errors of 0.2 and −1.3 give "Não" on a newer record.
	     */
	    private static String calculateAcceptance(Verification pobjSource){
	    	Timestamp computerProcessRev = (Timestamp)pobjSource.getAt(7);
	    	
	    	if(!(Boolean)pobjSource.getAt(8)) return "Não";
	    	
	    	// Math.abs makes the limit symmetric, so −0.9 passes and 1.0 fails.
	    	return (Math.abs(calculate900Acceptance(pobjSource)) < 1) &&
	    			(computerProcessRev.compareTo(VERSION_10_FEV_2017) < 1 ||
	    			Math.abs(calculate1800Acceptance(pobjSource)) < 1)? "Sim": "Não";
	    	
	    }
	    
	    /**
	     * For records after VERSION_10_FEV_2017, returns the second test's error unless the first
	     * is larger in magnitude; a tie picks the second. For example, 0.2 and −0.5 give −0.5.
	     * Older records always return the first test's error.
	     */
	    private static Double calculateMajAcceptance(Verification pobjSource){
	    	// compareTo(…) >= 1 is the same test as strictly after, since compareTo returns only
	    	// −1, 0 or 1 for timestamps.
	    	if((((Timestamp)pobjSource.getAt(7)).compareTo(
	    			VERSION_10_FEV_2017) >= 1) &&
	    			!(Math.abs(calculate900Acceptance(pobjSource)) >
				Math.abs(calculate1800Acceptance(pobjSource))))
	    		return calculate1800Acceptance(pobjSource);
			
			return calculate900Acceptance(pobjSource);
	    }
	    
	    /**
	     * Like ObservationRevText, except that the middle period ends at REV_14_CUTOFF_DATE_2018
	     * inclusive, so certificates switch to revision 14 later than reports.
	     */
	    private static String CertificateObservationRevText(Verification pobjSource){
	    	Timestamp computerProcessRev = (Timestamp)pobjSource.getAt(7);
	    	
	    	String revNumber = "14";
	    	
	    	if(computerProcessRev.compareTo(REV_13_CUTOFF_DATE_2014) < 0)
	    	{
	    		revNumber = "12";
	    	}
	    	else if(computerProcessRev.compareTo(REV_14_CUTOFF_DATE_2018) < 1)
	    	{
	    		revNumber = "13";
	    	}
	    	
	    	return "A Verificação foi feita de acordo com o Procedimento Interno PO 7.5-20 Rev. " +
	    			revNumber + " tendo como referência o Decreto-Lei Nº 291/90, a Portaria 962/90 e a Portaria 978/2009," +
	    				" por intermédio de um sistema de padrões com rastreabilidade à TAP.";
	    }
	    
	    /**
	     * Strictly before VERSION_10_FEV_2017 gives revision 1, otherwise 2. Because that cutoff
	     * is its day's last second, a midnight test on that day still gives 1.
	     */
	    private static String CertificateFootNoteText(Verification pobjSource){
	    	Timestamp computerProcessRev = (Timestamp)pobjSource.getAt(7);
	    	
	    	String revNumber = "2";
	    	
	    	if(computerProcessRev.compareTo(VERSION_10_FEV_2017) < 0)
	    	{
	    		revNumber = "1";
	    	}
	    	
	    	return "IMP-7.5.51 Rev." + revNumber + " (processado por computador)";
	    }
	    
	    /**
	     * Replaces the five HTML-special characters with entities and leaves the rest as is; for
	     * example, A&B<1> becomes A&amp;B&lt;1&gt;. A null input returns null.
	     */
	    private static String escapeHtml(String pstrText)
	    {
	    	if (pstrText == null)
	    		return null;
	    	
	    	StringBuilder lsb = new StringBuilder(pstrText.length());
	    	for (char c : pstrText.toCharArray())
	    	{
	    		switch (c)
	    		{
	    			case '&': lsb.append("&amp;"); break;
	    			case '<': lsb.append("&lt;"); break;
	    			case '>': lsb.append("&gt;"); break;
	    			case '"': lsb.append("&quot;"); break;
	    			case '\'': lsb.append("&#39;"); break;
	    			default: lsb.append(c);
	    		}
	    	}
	    	return lsb.toString();
	    }

   
}
