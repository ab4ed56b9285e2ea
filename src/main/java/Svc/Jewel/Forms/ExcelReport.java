/*
 * Builds a spreadsheet report of incidents from optional date, client and location filters.
 * Generate turns the filters into paired alias and criterion arrays and runs one sorted report
 * query. For each row it loads the client, location, equipment, component, incident, author and
 * malfunction objects and formats them into the nine fields of the report spec's first section. It
 * builds the file from those rows and returns it through the fifth slot of the parameter array.
 * Any failure closes the database connection and is rethrown as an AgirException.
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
import Svc.Jewel.Objects.Component;
import Svc.Jewel.Objects.Equipment;
import Svc.Jewel.Objects.Incident;
import Svc.Jewel.Objects.Location;
import Svc.Jewel.Objects.MalfSubtype;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class ExcelReport
{
    /**
     * The parameter slots are start timestamp, end timestamp, client key, then either one location
     * key or an array of location keys, then an output slot. Any slot of the wrong type counts as
     * no filter, so an empty parameter set reports every incident.
     */
    public static void Generate(UUID pidNameSpace, Object[] parrParams /* Timestamp, Timestamp, Client, Location, File */) throws AgirException
    {
        int llngLen;
        Timestamp ldtFrom, ldtTo;
        Calendar ldtAux;
        UUID lidClient;
        UUID lidLocation, larrLocations[];
        String larrAliases[], larrCriteria[], larrSorts[];
        IEntity lrefIncidents;
        Incident lobjIncident;
        Client lobjClient;
        Location lobjLocation;
        Equipment lobjEquipment;
        Component lobjComponent;
        MasterDB ldb = null;
        IFileSpec lrefSpec;
        IFileSection lrefSection;
        ArrayList<FileSectionData> larrSections;
        ResultSet lrsIncidents;
        int llngColClient, llngColLocation, llngColEquipment, llngColComponent;
        IUser lobjUser;
        MalfSubtype lobjMalf;
        String lstrText;
        ArrayList<FileFieldData> larrFields;
        FileSectionData[][] larrData;

        // This first pass only counts the active filters, so the alias and criteria arrays can be
        // sized exactly before they are filled in the same order below.
        llngLen = 0;
        if (parrParams[0] instanceof Timestamp) { ldtFrom = (Timestamp)parrParams[0]; llngLen++; } else ldtFrom = null;
        // One day is added to the end date, and the criterion below uses a strict less-than. So an
        // end day D becomes "< D+1", which still includes every incident logged during day D.
        if (parrParams[1] instanceof Timestamp) { ldtAux = Calendar.getInstance(); ldtAux.setTimeInMillis(((Timestamp)parrParams[1]).getTime()); ldtAux.add(Calendar.DATE, 1); ldtTo = new Timestamp(ldtAux.getTimeInMillis()); llngLen++; } else ldtTo = null;
        if (parrParams[2] instanceof UUID) { lidClient = (UUID)parrParams[2]; llngLen++; } else lidClient = null;
        // A location filter replaces the client filter, because a location already fixes its
        // client. The count is decremented so it is not counted twice.
        if (parrParams[3] instanceof UUID) { lidLocation = (UUID)parrParams[3]; llngLen++; if (lidClient != null) { lidClient = null; llngLen--; } } else lidLocation = null;
        if (parrParams[3] instanceof UUID[]) { larrLocations = (UUID[])parrParams[3]; llngLen++; if (lidClient != null) { lidClient = null; llngLen--; } } else larrLocations = null;
        larrAliases = new String[llngLen];
        larrCriteria = new String[llngLen];
        // The count is reused as the write index, so alias i always pairs with criterion i.
        llngLen = 0;
        if (lidClient != null) { larrAliases[llngLen] = "[:Location:Entity]"; larrCriteria[llngLen] = " = '" + lidClient.toString() + "'"; llngLen++; }
        if (lidLocation != null) { larrAliases[llngLen] = "[:Location]"; larrCriteria[llngLen] = " = '" + lidLocation.toString() + "'"; llngLen++; }
        if (larrLocations != null)
        {
            larrAliases[llngLen] = "[:Location]";
            // Two keys a and b give the criterion " IN ('a', 'b')". An empty key array gives " IN
            // ('')".
            lstrText = " IN ('";
            for (int i = 0; i < larrLocations.length; i++)
            {
                if (i > 0) lstrText += "', '";
                lstrText += larrLocations[i].toString();
            }
            lstrText += "')";
            larrCriteria[llngLen] = lstrText;
            
            llngLen++;
        }
        // The first 10 characters of Timestamp.toString() are the yyyy-mm-dd part, so both date
        // bounds compare on whole days only.
        if (ldtFrom != null) { larrAliases[llngLen] = "[:Timestamp]"; larrCriteria[llngLen] = " >= '" + ldtFrom.toString().substring(0, 10) + "'"; llngLen++; }
        if (ldtTo != null) { larrAliases[llngLen] = "[:Timestamp]"; larrCriteria[llngLen] = " < '" + ldtTo.toString().substring(0, 10) + "'"; llngLen++; }

        // Rows come out grouped by client, location, equipment and component, and in time order
        // within each group.
        larrSorts = new String[5];
        larrSorts[0] = "[:Location:Entity]";
        larrSorts[1] = "[:Location]";
        larrSorts[2] = "[:Equipment]";
        larrSorts[3] = "[:Component]";
        larrSorts[4] = "[:Timestamp]";

        try
        {
            lrefIncidents = Entity.GetInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Incident));
            ldb = new MasterDB();
            lrsIncidents = lrefIncidents.SelectForReports(ldb, larrAliases, larrCriteria, larrSorts);
            // Columns are looked up by name once, outside the loop. Column 1 is read directly
            // below as the incident key.
            llngColClient = lrsIncidents.findColumn(":Location:Entity");
            llngColLocation = lrsIncidents.findColumn(":Location");
            llngColEquipment = lrsIncidents.findColumn(":Equipment");
            llngColComponent = lrsIncidents.findColumn(":Component");
            lrefSpec = FileSpec.GetInstance(pidNameSpace, Constants.FileSpec_Report);
            lrefSection = lrefSpec.getSections()[0];
            larrSections = new ArrayList<FileSectionData>();

            while (lrsIncidents.next())
            {
                lobjClient = Client.GetInstance(pidNameSpace, UUID.fromString(lrsIncidents.getString(llngColClient)));
                lobjLocation = Location.GetInstance(pidNameSpace, UUID.fromString(lrsIncidents.getString(llngColLocation)));
                // Equipment and component may be absent from an incident. A SQL null here makes
                // the report print a placeholder instead of loading an object.
                if (lrsIncidents.getObject(llngColEquipment) == null) lobjEquipment = null; else lobjEquipment = Equipment.GetInstance(pidNameSpace, UUID.fromString(lrsIncidents.getString(llngColEquipment)));
                if (lrsIncidents.getObject(llngColComponent) == null) lobjComponent = null; else lobjComponent = Component.GetInstance(pidNameSpace, UUID.fromString(lrsIncidents.getString(llngColComponent)));
                lobjIncident = Incident.GetInstance(pidNameSpace, UUID.fromString(lrsIncidents.getString(1)));
                lobjUser = User.GetInstance(pidNameSpace, (UUID)lobjIncident.getAt(0));
                // The malfunction text comes from the first available source: the incident's free
                // text (field 6), then the subtype's field 4, then the subtype's field 0, and
                // otherwise an empty string.
                if (lobjIncident.getAt(6) instanceof String) lstrText = (String)lobjIncident.getAt(6); // Malfunction
                else if ((lobjIncident.getAt(5) instanceof UUID) && (lobjIncident.getAt(5) != null)) // MalfSubtype
                {
                    lobjMalf = MalfSubtype.GetInstance(pidNameSpace, (UUID)lobjIncident.getAt(5));
                    if (lobjMalf.getAt(4) instanceof String) lstrText = (String)lobjMalf.getAt(4); // MalfunctionName
                    else if (lobjMalf.getAt(0) instanceof String) lstrText = (String)lobjMalf.getAt(0); // SubtypeName
                    else lstrText = "";
                }
                else
                {
                    lstrText = "";
                }

                larrFields = new ArrayList<FileFieldData>();
                // The field order here must match the section's field indexes 0 to 8 in the report
                // spec.
                larrFields.add(new FileFieldData(lrefSection.getFields()[0], (String)lobjClient.getAt(0)));
                larrFields.add(new FileFieldData(lrefSection.getFields()[1], (String)lobjLocation.getAt(0)));

                // When equipment is present, the text is field 8 (or "-" if that is not a string),
                // then " / ", then field 0. For example, "- / <name>" appears when field 8 is
                // empty.
                larrFields.add(new FileFieldData(lrefSection.getFields()[2], (lobjEquipment == null) ? "(nenhuma)" : ((lobjEquipment.getAt(8) instanceof String) ? (String)lobjEquipment.getAt(8) : "-") + " / " + (String)lobjEquipment.getAt(0)));
                larrFields.add(new FileFieldData(lrefSection.getFields()[3], (lobjComponent == null) ? "(nenhum)" : (String)lobjComponent.getAt(0)));
                larrFields.add(new FileFieldData(lrefSection.getFields()[4], lobjUser.getFullName()));
                // The first 16 characters of Timestamp.toString() give the date and time to the
                // minute, without seconds.
                larrFields.add(new FileFieldData(lrefSection.getFields()[5], ((Timestamp)lobjIncident.getAt(1)).toString().substring(0, 16)));
                larrFields.add(new FileFieldData(lrefSection.getFields()[6], lstrText));
                larrFields.add(new FileFieldData(lrefSection.getFields()[7], (lobjIncident.getAt(3) instanceof Integer) ? ((Integer)lobjIncident.getAt(3)).toString() : ""));
                larrFields.add(new FileFieldData(lrefSection.getFields()[8], (lobjIncident.getAt(8) instanceof String) ? (String)lobjIncident.getAt(8) : ""));

                // Each incident becomes one data row of the single report section.
                larrSections.add(new FileSectionData(lrefSection, larrFields.toArray(new FileFieldData[larrFields.size()])));
            }
            lrsIncidents.close();
            ldb.Disconnect();
            
            // The file holds one section group, and all incident rows go into that group.
            larrData = new FileSectionData[1][0];
            larrData[0] = larrSections.toArray(new FileSectionData[larrSections.size()]);
            
            // The built file is handed back to the caller through the output slot parrParams[4],
            // not as a return value.
            parrParams[4] = lrefSpec.BuildFile(new FileData(lrefSpec, larrData), "relatorio.xlsx");
        }
        catch (Throwable e)
        {
            // The connection is only opened after the entity lookup succeeds, so it may still be
            // null here. A failure while disconnecting is swallowed so that the original error is
            // the one reported.
            if (ldb != null)
                try { ldb.Disconnect(); } catch (Throwable e1) {}
            throw new AgirException(e.getMessage(), e);
        }
    }
}
