// Stand-in for the host engine that loads this plug-in (not the real engine): the engine's error.
package Jewel.Engine.SysObjects;

public class JewelEngineException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JewelEngineException(String pstrMessage)
	{
		super(pstrMessage);
	}

	public JewelEngineException(Throwable pobjCause)
	{
		super(pobjCause);
	}

	public JewelEngineException(String pstrMessage, Throwable pobjCause)
	{
		super(pstrMessage, pobjCause);
	}
}
