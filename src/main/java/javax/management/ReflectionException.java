/*
 * Wraps an exception as a JMException, using a given non-empty message or else the wrapped
 * exception's own, and hands the exception back.
 */
package javax.management;

public class ReflectionException extends JMException
{
	/**
	 * @serial
	 */
	private Exception exception;

	public ReflectionException(Exception e)
	{
		super(e.getMessage());
		exception = e;
	}

	public ReflectionException(Exception e, String message)
	{
		super((message != null && !message.equals("")) ? message : e.getMessage());
		exception = e;
	}

	public Exception getTargetException()
	{
		return exception;
	}
}
