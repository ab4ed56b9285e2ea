// Stand-in for the host engine that loads this plug-in (not the real engine): a file held in
// memory, as stored in a record or built by a file spec.
package Jewel.Engine.SysObjects;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;

public class FileXfer
{
	private final byte[] marrData;
	private final String mstrFileName;
	private final String mstrContentType;

	/**
	 * A stored file: its type is guessed from its first bytes.
	 */
	public FileXfer(byte[] parrData)
	{
		this(parrData, null, GuessType(parrData));
	}

	public FileXfer(byte[] parrData, String pstrFileName, String pstrContentType)
	{
		marrData = parrData;
		mstrFileName = pstrFileName;
		mstrContentType = pstrContentType;
	}

	public byte[] getData()
	{
		return marrData;
	}

	public String getFileName()
	{
		return mstrFileName;
	}

	public String getContentType()
	{
		return mstrContentType;
	}

	private static String GuessType(byte[] parrData)
	{
		String lstrType;

		try
		{
			lstrType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(parrData));
		}
		catch (IOException e)
		{
			lstrType = null;
		}
		return (lstrType == null ? "application/octet-stream" : lstrType);
	}
}
