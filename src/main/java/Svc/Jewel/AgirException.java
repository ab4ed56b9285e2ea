package Svc.Jewel;

/**
 * Classe simples para manipular exceções especificas ligadas à aplicação.
 * <p>
 * Esta classe não traz nenhuma funcionalidade adicional à classe base Exception.
 */
public class AgirException extends Exception
{
	/**
	 * Kept fixed so serialized instances still deserialize after this class is recompiled with
	 * changes.
	 */
	private static final long serialVersionUID = 1L;
	
	public AgirException()
	{
		super();
	}
	
	public AgirException(String message)
	{
		super(message);
	}

	public AgirException(Throwable cause)
	{
		super(cause);
	}
	
	public AgirException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
