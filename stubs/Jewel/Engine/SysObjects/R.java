// Stand-in for the host engine that loads this plug-in (not the real engine): a value passed by
// reference.
package Jewel.Engine.SysObjects;

public class R<T>
{
	private T mobjValue;

	public R(T pobjValue)
	{
		mobjValue = pobjValue;
	}

	public T get()
	{
		return mobjValue;
	}

	public void set(T pobjValue)
	{
		mobjValue = pobjValue;
	}
}
