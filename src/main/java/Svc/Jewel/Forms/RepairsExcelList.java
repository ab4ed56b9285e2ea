/*
 * Builds an Excel repair report from worksheets chosen by optional filters and returns the built
 * file through the caller's parameter array. Generate turns the supplied filters into
 * alias/criteria pairs for a report query and walks the resulting worksheets in sort order. For
 * each worksheet it asks getFilteredJewelObjects for its operations and emits one report row per
 * operation. The row list accumulates across all worksheets and becomes the single section of a
 * file built from the repair report file spec.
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
import Svc.Jewel.Objects.CompModel;
import Svc.Jewel.Objects.CompType;
import Svc.Jewel.Objects.Component;
import Svc.Jewel.Objects.Operation;
import Svc.Jewel.Objects.OperationToReport;
import Svc.Jewel.Objects.OperationType;
import Svc.Jewel.Objects.Worksheet;
import Svc.Jewel.Objects.WorksheetType;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class RepairsExcelList
	{
	/**
	 * parrParams is read by position: 0 From timestamp, 1 To timestamp, 2 component type key, 3
	 * manufacturer key, 4 worksheet type key; a slot holding anything of another type is ignored.
	 * The built file is written to index 5, so the array must hold at least six slots.
	 */
	public static void Generate(UUID pidNamespace,Object[] parrParams) throws AgirException
		{
		//Vai modificar o 5 parametro do array

		int llngLen=0;
		Timestamp ldtFrom=null;
		Timestamp ldtTo=null;
		Calendar ldtAux=null;
		UUID lobjCompTypeParam=null;
		UUID lobjManufacturerParam=null;
		UUID lobjWsheetType=null;

		IEntity lrefWorksheets=null;
		MasterDB ldb=null;
		ResultSet lrsWorksheets=null;

		IFileSpec lrefSpec=null;
		IFileSection lrefSection=null;
		List<FileSectionData> larrSections=new ArrayList<FileSectionData>();
		ArrayList<FileFieldData> larrFields=null;
		IUser lobjUser=null;
		WorksheetType lobjWorksheetType=null;
		CompType lobjCompType=null;
		CompModel lobjCompModel=null;
		Component lobjComponent=null;
		Worksheet lobjWorksheet=null;
		List<OperationToReport> larrOperations;

		// llngLen counts the filters actually supplied so both criteria arrays are sized exactly;
		// with no filters both arrays are empty and every worksheet is selected.
		if(parrParams[0] instanceof Timestamp)
			{
			llngLen++;
			ldtFrom=(Timestamp)parrParams[0];
			}
		if(parrParams[1] instanceof Timestamp)
			{
			llngLen++;
			// To is made inclusive: one day is added and the bound below uses strict less-than, so
			// a To of day D becomes "< D+1" and keeps every worksheet created during D.
			ldtAux=Calendar.getInstance();
			ldtAux.setTimeInMillis(((Timestamp)parrParams[1]).getTime());
			ldtAux.add(Calendar.DAY_OF_MONTH,1);
			ldtTo=new Timestamp(ldtAux.getTimeInMillis());
			}
		if(parrParams[2] instanceof UUID)
			{
			llngLen++;
			lobjCompTypeParam=(UUID)parrParams[2];
			}
		if(parrParams[3] instanceof UUID)
			{
			llngLen++;
			lobjManufacturerParam=(UUID)parrParams[3];
			}
		if(parrParams[4] instanceof UUID)
			{
			llngLen++;
			lobjWsheetType=(UUID)parrParams[4];
			}
		String larrAliases[] = new String[llngLen];
		String larrCriteria[] = new String[llngLen];

		// Aliases and criteria are filled in the same order as the checks above, so index i of one
		// always pairs with index i of the other, and i ends equal to llngLen.
		int i=0; //position for array building
		if(ldtFrom!=null)
			{
			larrAliases[i]="[:Created]";
			// Only the first ten characters of Timestamp.toString(), the yyyy-mm-dd part, are
			// used, so the time of day in From is dropped and the bound starts at midnight.
			larrCriteria[i]=" >= '" + ldtFrom.toString().substring(0, 10) + "'";
			i++;
			}
		if(ldtTo!=null)
			{
			larrAliases[i]="[:Created]";
			larrCriteria[i]=" < '" + ldtTo.toString().substring(0, 10) + "'";
			i++;
			}
		if(lobjCompTypeParam!=null)
			{
			larrAliases[i]="[:Owner:Model:Type]";
			larrCriteria[i]=" = '" + lobjCompTypeParam.toString() + "'";
			i++;
			}
		if(lobjManufacturerParam!=null)
			{
			larrAliases[i]="[:Owner:Model:Supplier]";
			larrCriteria[i]=" = '" + lobjManufacturerParam.toString() + "'";
			i++;
			}
		if(lobjWsheetType!=null)
			{
			larrAliases[i]="[:Type]";
			larrCriteria[i]=" = '" + lobjWsheetType.toString() + "'";
			i++;
			}
		// Rows come sorted by component type, then by creation time, and this sets the row order
		// in the report.
		String larrSorts[] = new String[2];
		larrSorts[0]="[:Owner:Model:Type]";
		larrSorts[1]="[:Created]";
		try
			{
			lrefWorksheets=Entity.GetInstance(Engine.FindEntity(pidNamespace,Constants.GUID_Worksheet));
			ldb=new MasterDB();
			lrsWorksheets=lrefWorksheets.SelectForReports(ldb, larrAliases, larrCriteria, larrSorts);
			//recolher tdas as operations do worksheet
			//Build & insert file
			lrefSpec=FileSpec.GetInstance(pidNamespace,Constants.FileSpec_RepairReport);
			// Eight fields of the spec's first section are used: 0 to 5 describe the worksheet and
			// 6 and 7 the operation.
			lrefSection=lrefSpec.getSections()[0];

			for(i=0;lrsWorksheets.next();i++)
				{
				// Column 1 of each report row holds the worksheet key as a string.
				lobjWorksheet=Worksheet.GetInstance(pidNamespace,UUID.fromString(lrsWorksheets.getString(1)));
				// Operations are matched on member 0 equal to the worksheet key; a worksheet with
				// no operations adds no rows at all.
				larrOperations=getFilteredJewelObjects(Constants.GUID_Operation,new int[] {0},new Object[] {lobjWorksheet.getKey()},ldb);
				for(int k=0;k<larrOperations.size();k++)
					{
					larrFields=new ArrayList<FileFieldData>();
					// Only the first operation row of a worksheet carries the worksheet data; the
					// following rows leave these six cells blank so each worksheet reads as one
					// block.
					if(k==0)
						{
						// Worksheet member 0 leads to the component, its member 1 to the model,
						// and the model's member 1 to the component type; worksheet member 5 is
						// the user and member 1 the worksheet type.
						lobjComponent=Component.GetInstance(pidNamespace,(UUID)lobjWorksheet.getAt(0));
						lobjCompModel=CompModel.GetInstance(pidNamespace,(UUID)lobjComponent.getAt(1));
						lobjCompType=CompType.GetInstance(pidNamespace,(UUID)lobjCompModel.getAt(1));
						lobjUser=User.GetInstance(pidNamespace,(UUID)lobjWorksheet.getAt(5));
						lobjWorksheetType=WorksheetType.GetInstance(pidNamespace,(UUID)lobjWorksheet.getAt(1));

						larrFields.add(new FileFieldData(lrefSection.getFields()[0],lobjCompType.getAt(0).toString()));
						larrFields.add(new FileFieldData(lrefSection.getFields()[1],lobjUser.getFullName()));
						larrFields.add(new FileFieldData(lrefSection.getFields()[2],lobjComponent.getAt(0).toString()));
						// substring(0, 16) keeps yyyy-mm-dd hh:mm of the creation time.
						larrFields.add(new FileFieldData(lrefSection.getFields()[3],((Timestamp)lobjWorksheet.getAt(2)).toString().substring(0, 16)));
						// Worksheet member 4 may be null; the cell then gets a single space.
						larrFields.add(new FileFieldData(lrefSection.getFields()[4],lobjWorksheet.getAt(4)==null?" ":((Timestamp)lobjWorksheet.getAt(4)).toString().substring(0, 16)));
						larrFields.add(new FileFieldData(lrefSection.getFields()[5],lobjWorksheetType.getAt(0).toString()));
						}
					else
						for(int h=0;h<6;h++)
							larrFields.add(new FileFieldData(lrefSection.getFields()[h],""));
					larrFields.add(new FileFieldData(lrefSection.getFields()[6],larrOperations.get(k).getType()));
					larrFields.add(new FileFieldData(lrefSection.getFields()[7],larrOperations.get(k).getComment()));
					larrSections.add(new FileSectionData(lrefSection,larrFields.toArray(new FileFieldData[larrFields.size()])));
					}
				}
			lrsWorksheets.close();
			ldb.Disconnect();
			FileSectionData[][] larrData = new FileSectionData[1][];
			larrData[0]=larrSections.toArray(new FileSectionData[larrSections.size()]);
			// The output of BuildFile goes into slot 5, which is how the result reaches the
			// caller.
			parrParams[5]=lrefSpec.BuildFile(new FileData(lrefSpec,larrData),"reparacoesrelatorio.xlsx");
			}
		catch(Throwable e)
			{
			// Any failure disconnects the database if it was opened and is rethrown as an
			// AgirException carrying the original cause.
			if(ldb!=null)
				try{ldb.Disconnect();}catch(Throwable e1){}
			throw new AgirException(e.getMessage(),e);
			}
		}
	/*
	 * Loads the objects of the given type that match the member filter and
	 * returns them as operation type names with their comments
	 */
	private static List<OperationToReport> getFilteredJewelObjects(UUID objTypeGuid,int[] members, Object[] fields,MasterDB db) throws AgirException
		{
		ResultSet results=null;
		IEntity entity=null;
		List<OperationToReport> larrOperations=new ArrayList<OperationToReport>();

		try
			{
			// The entity is looked up in the engine's current namespace, and a new MasterDB is
			// opened here and disconnected before returning.
			entity=Entity.GetInstance(Engine.FindEntity(Engine.getCurrentNameSpace(),objTypeGuid));
			db=new MasterDB();
			}
		catch(Throwable e)
			{
			// Each stage throws its own fixed message without the underlying cause, so the message
			// tells which stage failed.
			throw new AgirException("ERROR_JEWEL_ENGINE_READ FIND ENTITY");
			}
		try
			{
			results=entity.SelectByMembers(db,members,fields,new int[0]);
			}
		catch(Throwable e)
			{
			try	{db.Disconnect();} catch(Throwable e2){}
			//close db
			throw new AgirException("ERROR_JEWEL_ENGINE_READ SELECT BY MEMBERS");
			}
		try
			{
			Operation lobjOperation;
			OperationType lobjOperationType;
			while (results.next())
				{
				// Each row becomes an Operation; its member 3 keys the operation type, whose
				// member 0 gives the type name, and its member 4 is the comment.
				lobjOperation=(Operation)Engine.GetWorkInstance(entity.getKey(),results);
				lobjOperationType=OperationType.GetInstance(Engine.getCurrentNameSpace(), (UUID)lobjOperation.getAt(3));
				larrOperations.add(new OperationToReport((String)lobjOperationType.getAt(0),(String)lobjOperation.getAt(4)));
				}
			}
		catch(Throwable e)
			{
			// Closing the results and disconnecting are tried separately so that a failure in one
			// does not skip the other.
			try	{results.close();} catch(Throwable e2){}
			try	{db.Disconnect();} catch(Throwable e2){}
			throw new AgirException("ERROR_JEWEL_ENGINE_READ ADDING RESULTS");
			}
		try
			{
			results.close();
			db.Disconnect();
			}
		catch(Throwable e)
			{
			//close db
			try	{db.Disconnect();} catch(Throwable e2){}
			throw new AgirException("ERROR_JEWEL_ENGINE_READ CLOSE");
			}
		return larrOperations;
		}
	}
