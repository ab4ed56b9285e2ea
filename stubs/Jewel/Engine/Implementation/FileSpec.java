// Stand-in for the host engine that loads this plug-in (not the real engine): a spreadsheet layout
// of one section, whose fields are the rows of tblFileFields for the spec; files are built as
// .xlsx with Apache POI.
package Jewel.Engine.Implementation;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Interfaces.IFileSection;
import Jewel.Engine.Interfaces.IFileSpec;
import Jewel.Engine.SysObjects.FileData;
import Jewel.Engine.SysObjects.FileFieldData;
import Jewel.Engine.SysObjects.FileSectionData;
import Jewel.Engine.SysObjects.FileXfer;
import Jewel.Engine.SysObjects.JewelEngineException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FileSpec implements IFileSpec, IFileSection
{
	private final String[] marrFields;

	private FileSpec(String[] parrFields)
	{
		marrFields = parrFields;
	}

	public static IFileSpec GetInstance(UUID pidNameSpace, UUID pidKey) throws JewelEngineException
	{
		List<String> larrFields = new ArrayList<String>();

		try
		{
			MasterDB ldb = new MasterDB();
			try
			{
				ResultSet lrs = Entity.Query(ldb, "SELECT [Title] FROM [tblFileFields] WHERE [Spec] = ? ORDER BY [Position]", pidKey);
				while (lrs.next())
					larrFields.add(lrs.getString(1));
			}
			finally
			{
				ldb.Disconnect();
			}
		}
		catch (SQLException e)
		{
			throw new JewelEngineException(e.getMessage(), e);
		}
		if (larrFields.isEmpty())
			throw new JewelEngineException("Unknown file spec " + pidKey);
		return new FileSpec(larrFields.toArray(new String[larrFields.size()]));
	}

	public IFileSection[] getSections()
	{
		return new IFileSection[] {this};
	}

	public String[] getFields()
	{
		return marrFields;
	}

	/**
	 * A title row with the field titles, then a row per section entry, group after group, each value
	 * in the column of its field.
	 */
	public Object BuildFile(FileData pobjData, String pstrFileName) throws JewelEngineException
	{
		try (XSSFWorkbook lwb = new XSSFWorkbook(); ByteArrayOutputStream lstream = new ByteArrayOutputStream())
		{
			Sheet lsheet = lwb.createSheet();
			Row lrow = lsheet.createRow(0);
			for (int i = 0; i < marrFields.length; i++)
				lrow.createCell(i).setCellValue(marrFields[i]);
			for (FileSectionData[] larrGroup : pobjData.getData())
				for (FileSectionData lobjEntry : larrGroup)
				{
					FileFieldData[] larrValues = lobjEntry.getFields();
					lrow = lsheet.createRow(lsheet.getLastRowNum() + 1);
					for (FileFieldData lobjValue : larrValues)
						lrow.createCell(Arrays.asList(marrFields).indexOf(lobjValue.getField())).setCellValue(lobjValue.getValue());
				}
			lwb.write(lstream);
			return new FileXfer(lstream.toByteArray(), pstrFileName, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		}
		catch (IOException e)
		{
			throw new JewelEngineException(e.getMessage(), e);
		}
	}
}
