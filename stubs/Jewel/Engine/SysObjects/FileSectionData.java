// Stand-in for the host engine that loads this plug-in (not the real engine): one entry of a file
// section, a value for each of its fields.
package Jewel.Engine.SysObjects;

import Jewel.Engine.Interfaces.IFileSection;

public class FileSectionData
{
	private final IFileSection mrefSection;
	private final FileFieldData[] marrFields;

	public FileSectionData(IFileSection prefSection, FileFieldData[] parrFields)
	{
		mrefSection = prefSection;
		marrFields = parrFields;
	}

	public IFileSection getSection()
	{
		return mrefSection;
	}

	public FileFieldData[] getFields()
	{
		return marrFields;
	}
}
