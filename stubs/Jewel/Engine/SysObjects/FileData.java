// Stand-in for the host engine that loads this plug-in (not the real engine): the content of a
// file to build from a file spec, as groups of section entries.
package Jewel.Engine.SysObjects;

import Jewel.Engine.Interfaces.IFileSpec;

public class FileData
{
	private final FileSectionData[][] marrData;

	/**
	 * The data is built with the spec it is given to, so the spec is not kept.
	 */
	public FileData(IFileSpec prefSpec, FileSectionData[][] parrData)
	{
		marrData = parrData;
	}

	public FileSectionData[][] getData()
	{
		return marrData;
	}
}
