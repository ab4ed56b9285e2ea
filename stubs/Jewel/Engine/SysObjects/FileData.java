// Stand-in for the host engine that loads this plug-in (not the real engine): the content of a
// file to build from a file spec, as groups of section entries.
package Jewel.Engine.SysObjects;

import Jewel.Engine.Interfaces.IFileSpec;

public class FileData
{
	private final IFileSpec mrefSpec;
	private final FileSectionData[][] marrData;

	public FileData(IFileSpec prefSpec, FileSectionData[][] parrData)
	{
		mrefSpec = prefSpec;
		marrData = parrData;
	}

	public IFileSpec getSpec()
	{
		return mrefSpec;
	}

	public FileSectionData[][] getData()
	{
		return marrData;
	}
}
