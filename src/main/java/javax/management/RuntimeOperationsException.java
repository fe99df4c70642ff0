/*
 * Wraps a RuntimeException in a JMRuntimeException and keeps it for getTargetException.
 */
package javax.management;

public class RuntimeOperationsException extends JMRuntimeException
{
	/**
	 * @serial
	 */
	private RuntimeException runtimeException;

	public RuntimeOperationsException(RuntimeException e)
	{
		// Passing null throws NullPointerException here, because the message is read from the
		// wrapped exception.
		super(e.getMessage());
		runtimeException = e;
	}

	public RuntimeOperationsException(RuntimeException e, String message)
	{
		super((message != null && !message.equals("")) ? message : e.getMessage());
		runtimeException = e;
	}

	public RuntimeException getTargetException()
	{
		return runtimeException;
	}
}
