// Stand-in for the host engine that loads this plug-in (not the real engine): a file layout.
package Jewel.Engine.Interfaces;

import Jewel.Engine.SysObjects.FileData;
import Jewel.Engine.SysObjects.JewelEngineException;

public interface IFileSpec
{
	IFileSection[] getSections();

	Object BuildFile(FileData pobjData, String pstrFileName) throws JewelEngineException;
}
