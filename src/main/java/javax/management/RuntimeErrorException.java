/*
 * Wraps an Error in a JMRuntimeException, using a given non-empty message or else the Error's own,
 * and returns the Error.
 */
package javax.management;

public class RuntimeErrorException extends JMRuntimeException
{
	/**
	 * @serial
	 */
	private Error error;

	public RuntimeErrorException(Error e)
	{
		super(e.getMessage());
		error = e;
	}

	public RuntimeErrorException(Error e, String message)
	{
		super((message != null && !message.equals("")) ? message : e.getMessage());
		error = e;
	}

	public Error getTargetError()
	{
		return error;
	}
}
