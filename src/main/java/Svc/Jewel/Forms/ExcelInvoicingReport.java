/*
 * Builds an invoicing spreadsheet of requests from optional filters in parrParams: 0 and 1 a date
 * range, 2 a client, 3 one location or an array of locations, 4 an invoiced flag. The filters
 * become alias/criterion pairs for SelectForReports, sorted by client, location and date. Each
 * returned request becomes one row of nine fields, drawn from its client, location, user and an
 * incident count. The file built from FileSpec_InvoiceReport is stored in parrParams[5], so the
 * array must hold at least six items.
 */
package Svc.Jewel.Forms;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;
import Jewel.Engine.Implementation.Entity;
import Jewel.Engine.Implementation.FileSpec;
import Jewel.Engine.Implementation.User;
import Jewel.Engine.Interfaces.IEntity;
import Jewel.Engine.Interfaces.IFileSection;
import Jewel.Engine.Interfaces.IFileSpec;
import Jewel.Engine.Interfaces.IUser;
import Jewel.Engine.SysObjects.FileData;
import Jewel.Engine.SysObjects.FileFieldData;
import Jewel.Engine.SysObjects.FileSectionData;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;
import Svc.Jewel.Objects.Client;
import Svc.Jewel.Objects.Location;
import Svc.Jewel.Objects.Request;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class ExcelInvoicingReport {
	
	public static void Generate(UUID pidNameSpace, Object[] parrParams) throws AgirException {
		int i, j;
		
		// llngLen counts active filters so the alias and criteria arrays are sized exactly; each
		// kept filter adds one and a dropped one subtracts one.
		int llngLen = 0;
		Timestamp ldtFrom = null;
		if (parrParams[0] instanceof Timestamp) {
			ldtFrom = (Timestamp)parrParams[0];
			llngLen++;
		}
		Timestamp ldtTo = null;
		if (parrParams[1] instanceof Timestamp) {
			Calendar ldtAux = Calendar.getInstance();
			ldtAux.setTimeInMillis(((Timestamp)parrParams[1]).getTime());
			// The upper bound is moved forward one day and later compared with <, so a To value on
			// day D becomes D+1 and requests from all of day D are kept.
			ldtAux.add(Calendar.DATE, 1);
			ldtTo = new Timestamp(ldtAux.getTimeInMillis());
			llngLen++;
		}
		UUID lidClient = null;
		if (parrParams[2] instanceof UUID) {
			lidClient = (UUID)parrParams[2];
			llngLen++;
		}
		UUID lidLocation = null;
		UUID[] larrLocations = null;
		if (parrParams[3] instanceof UUID) {
			// A location filter replaces the client filter. With client, location and flag all
			// given, the count goes 1, back to 0, 1, then 2, leaving only the location and flag
			// criteria.
			if (lidClient != null) {
				lidClient = null;
				llngLen--;
			}
			lidLocation = (UUID)parrParams[3];
			llngLen++;
		} else if (parrParams[3] instanceof UUID[]) {
			if (lidClient != null) {
				lidClient = null;
				llngLen--;
			}
			larrLocations = (UUID[])parrParams[3];
			llngLen++;
		}
		Boolean lbInvoiced = null;
		if (parrParams[4] instanceof Boolean) {
			lbInvoiced = (Boolean)parrParams[4];
			llngLen++;
		}
		String[] larrAliases = new String[llngLen];
		String[] larrCriteria = new String[llngLen];
		// The blocks below fill slots in the same order and under the same conditions as the
		// counting above, so i ends equal to llngLen.
		i = 0;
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
			// Two ids a and b give " IN ('a', 'b')", with the separator written only between
			// items; an empty array gives " IN ('')".
			lstrAux.append(" IN ('");
			for (j = 0;  j < larrLocations.length;  j++) {
				if (j > 0) {
					lstrAux.append("', '");
				}
				lstrAux.append(larrLocations[j].toString());
			}
			lstrAux.append("')");
			larrCriteria[i] = lstrAux.toString();
			i++;
		}
		if (ldtFrom != null) {
			larrAliases[i] = "[:Date]";
			// Timestamp.toString begins with yyyy-mm-dd, so the first ten characters compare by
			// day and drop the time.
			larrCriteria[i] = " >= '" + ldtFrom.toString().substring(0, 10) + "'";
			i++;
		}
		if (ldtTo != null) {
			larrAliases[i] = "[:Date]";
			larrCriteria[i] = " < '" + ldtTo.toString().substring(0, 10) + "'";
			i++;
		}
		if (lbInvoiced != null) {
			larrAliases[i] = "[:Invoiced]";
			// The flag is compared as the number 1 or 0.
			larrCriteria[i] = " = " + (lbInvoiced.booleanValue() ? "1" : "0");
			i++;
		}
		String[] larrSorts = new String[3];
		larrSorts[0] = "[:Location:Entity]";
		larrSorts[1] = "[:Location]";
		larrSorts[2] = "[:Date]";
		MasterDB ldb = null;
		try {
			IEntity lrefRequests = Entity.GetInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Request));
			IEntity lrefIncidents = Entity.GetInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Incident));
			// Prefix of a per-request count over the incident entity's storage, filtered on the
			// column of incident member 11; each row appends the request key and the closing
			// quote.
			String lstrSQL = "SELECT COUNT([PK]) FROM " +
					lrefIncidents.Storage() + " WHERE " +
					lrefIncidents.getDefObject().getMembers()[11].ColumnForTableDrop() +
					" = '";
			ldb = new MasterDB();			
			ResultSet lrsRequests = lrefRequests.SelectForReports(ldb, larrAliases, larrCriteria, larrSorts);
			// Client and location ids are read through their alias column names, while column 1 is
			// taken as the request key.
			int llngColClient = lrsRequests.findColumn(":Location:Entity");
			int llngColLocation = lrsRequests.findColumn(":Location");
			IFileSpec lrefSpec = FileSpec.GetInstance(pidNameSpace, Constants.FileSpec_InvoiceReport);
			IFileSection lrefSection = lrefSpec.getSections()[0];
			ArrayList<FileSectionData> larrSections = new ArrayList<FileSectionData>();
			while (lrsRequests.next()) {
				Client lobjClient = Client.GetInstance(pidNameSpace, UUID.fromString(lrsRequests.getString(llngColClient)));
				Location lobjLocation = Location.GetInstance(pidNameSpace, UUID.fromString(lrsRequests.getString(llngColLocation)));
				Request lobjRequest = Request.GetInstance(pidNameSpace, UUID.fromString(lrsRequests.getString(1)));
				// The user field is filled only when member 8 of the request holds a UUID;
				// otherwise it stays empty.
				IUser lobjUser = (lobjRequest.getAt(8) instanceof UUID) ? User.GetInstance(pidNameSpace, (UUID)lobjRequest.getAt(8)) : null;
				Object laux = ldb.ExecuteFunction(lstrSQL + lobjRequest.getKey().toString() + "';");
				ArrayList<FileFieldData> larrFields = new ArrayList<FileFieldData>();
				larrFields.add(new FileFieldData(lrefSection.getFields()[0], (String)lobjClient.getAt(0)));
				// The first sixteen characters keep the date with hours and minutes.
				larrFields.add(new FileFieldData(lrefSection.getFields()[1], ((Timestamp)lobjRequest.getAt(0)).toString().substring(0, 16)));
				larrFields.add(new FileFieldData(lrefSection.getFields()[2], (String)lobjLocation.getAt(0)));
				larrFields.add(new FileFieldData(lrefSection.getFields()[3], (lobjRequest.getAt(4) instanceof String) ? (String)lobjRequest.getAt(4) : ""));
				larrFields.add(new FileFieldData(lrefSection.getFields()[4], (lobjUser == null) ? "" : lobjUser.getDisplayName()));
				larrFields.add(new FileFieldData(lrefSection.getFields()[5], (lobjRequest.getAt(11) instanceof Integer) ? ((Integer)lobjRequest.getAt(11)).toString() : ""));
				// Any count result that is not an Integer, null included, is written as "0".
				larrFields.add(new FileFieldData(lrefSection.getFields()[6], (laux instanceof Integer) ? ((Integer)laux).toString() : "0"));
				larrFields.add(new FileFieldData(lrefSection.getFields()[7], (lobjRequest.getAt(12) instanceof String) ? (String)lobjRequest.getAt(12) : ""));
				// A null member 15 shows "(erro)"; otherwise true becomes "Sim" and false "Não".
				larrFields.add(new FileFieldData(lrefSection.getFields()[8], (lobjRequest.getAt(15) == null) ? "(erro)" : ((Boolean)lobjRequest.getAt(15)).booleanValue() ? "Sim" : "Não"));
				larrSections.add(new FileSectionData(lrefSection, larrFields.toArray(new FileFieldData[larrFields.size()])));
			}			
			lrsRequests.close();
			ldb.Disconnect();
			FileSectionData[][] larrData = new FileSectionData[1][];
			larrData[0] = larrSections.toArray(new FileSectionData[larrSections.size()]);
			// The report is handed back through the parameter array rather than a return value.
			parrParams[5] = lrefSpec.BuildFile(new FileData(lrefSpec, larrData), "relatorio.xlsx");
		} catch (Throwable e) {
			// Any failure, such as a malformed UUID string or a missing column, closes the
			// connection if one was opened and surfaces as an AgirException with the original
			// message.
			if (ldb != null)
				try { ldb.Disconnect(); } catch (Throwable e1) {}
			throw new AgirException(e.getMessage(), e);
		}
	}

}
