// Stand-in for the host engine that loads this plug-in (not the real engine): one entry of a file
// section, a value for each of its fields.
package Jewel.Engine.SysObjects;

import Jewel.Engine.Interfaces.IFileSection;

public class FileSectionData
{
	private final FileFieldData[] marrFields;

	/**
	 * A spec here has one section, so the section is not kept.
	 */
	public FileSectionData(IFileSection prefSection, FileFieldData[] parrFields)
	{
		marrFields = parrFields;
	}

	public FileFieldData[] getFields()
	{
		return marrFields;
	}
}
