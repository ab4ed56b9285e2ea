// Stand-in for the host engine that loads this plug-in (not the real engine): the value of one
// field of a file section; the field is named by its title.
package Jewel.Engine.SysObjects;

public class FileFieldData
{
	private final String mstrField;
	private final String mstrValue;

	public FileFieldData(String pstrField, String pstrValue)
	{
		mstrField = pstrField;
		mstrValue = pstrValue;
	}

	public String getField()
	{
		return mstrField;
	}

	public String getValue()
	{
		return mstrValue;
	}
}
