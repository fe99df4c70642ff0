package javax.management;

import com.tivoli.jmx.utils.logging.CatUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.EventObject;

/**
 * Keeps its own serialized copy of the source next to the one in EventObject, which is transient
 * there; the constructors and setSource set both together.
 */
public class Notification extends EventObject
{
	/**
	 * @serial
	 */
	private String type = "jmx";

	/**
	 * @serial
	 */
	protected Object source;

	/**
	 * @serial
	 */
	private long sequenceNumber;

	/**
	 * @serial
	 */
	private long timeStamp;

	/**
	 * @serial
	 */
	private String message;

	/**
	 * @serial
	 */
	private Object userData;

	/**
	 * Constructs a new Notification with the specified type, source and sequence number.
	 *
	 * @param notificationType the type of the notification; if null, "jmx" is used.
	 * @param notificationSource source of the notification,
	 * @param number the sequence number of the notification within the source object.
	 */
	public Notification(String notificationType, Object notificationSource, long number)
	{
		// EventObject rejects a null source with IllegalArgumentException, so every constructor
		// fails before any field is set.
		super(notificationSource);
		source = notificationSource;
		// A null type leaves the default "jmx" in place.
		if (notificationType != null)
		{
			type = notificationType;
		}
		sequenceNumber = number;
		// The time stamp is the creation time in milliseconds since the epoch.
		timeStamp = new Date().getTime();
	}

	/**
	 * Constructs a new Notification with the specified type, source, sequence number and time stamp.
	 *
	 * @param notificationType the type of the notification; if null, "jmx" is used.
	 * @param notificationSource source of the notification,
	 * @param number the sequence number of the notification within the source object.
	 * @param time the date the notification was generated.
	 */
	public Notification(String notificationType, Object notificationSource, long number, long time)
	{
		super(notificationSource);
		source = notificationSource;
		if (notificationType != null)
		{
			type = notificationType;
		}
		sequenceNumber = number;
		// The given time is stored as is and is not checked against the current time.
		timeStamp = time;
	}

	/**
	 * Constructs a new Notification with the specified type, source, sequence number, time stamp and message.
	 *
	 * @param notificationType the type of the notification; if null, "jmx" is used.
	 * @param notificationSource source of the notification,
	 * @param number the sequence number of the notification within the source object.
	 * @param time the date the notification was generated.
	 * @param text the message.
	 */
	public Notification(String notificationType, Object notificationSource, long number, long time, String text)
	{
		super(notificationSource);
		source = notificationSource;
		if (notificationType != null)
		{
			type = notificationType;
		}
		sequenceNumber = number;
		timeStamp = time;
		message = text;
	}

	/**
	 * Constructs a new Notification with the specified type, source, sequence number and message.
	 *
	 * @param notificationType the type of the notification; if null, "jmx" is used.
	 * @param notificationSource source of the notification,
	 * @param number the sequence number of the notification within the source object.
	 * @param text the message.
	 */
	public Notification(String notificationType, Object notificationSource, long number, String text)
	{
		super(notificationSource);
		source = notificationSource;
		if (notificationType != null)
		{
			type = notificationType;
		}
		sequenceNumber = number;
		message = text;
		timeStamp = new Date().getTime();
	}

	/**
	 * Only the serialized fields come back; EventObject's transient source is not restored, so
	 * getSource reads this class's own field.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
	}

	/**
	 * Returns the type of the notification.
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Returns the source of the notification.
	 */
	public Object getSource()
	{
		// Returns this class's field so the source survives serialization.
		return source;
	}

	/**
	 * Returns the sequence number of the notification.
	 */
	public long getSequenceNumber()
	{
		return sequenceNumber;
	}

	/**
	 * Returns the time stamp of the notification.
	 */
	public long getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * Returns the message of the notification
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Returns the object user data.
	 */
	public Object getUserData()
	{
		return userData;
	}

	/**
	 * Sets the sequence number of the notification.
	 */
	public void setSequenceNumber(long number)
	{
		sequenceNumber = number;
	}

	/**
	 * Sets the time stamp of the notification.
	 */
	public void setTimeStamp(long time)
	{
		timeStamp = time;
	}

	/**
	 * Sets the user data object.
	 */
	public void setUserData(Object data)
	{
		userData = data;
	}

	/**
	 * Allows to change the source of the notification.
	 *
	 * @param newSource the object name of the source.
	 */
	public void setSource(Object newSource) throws IllegalArgumentException
	{
		// Only an ObjectName is accepted; null or any other object throws and leaves both source
		// fields unchanged.
		if (newSource != null && newSource instanceof ObjectName)
		{
			source = newSource;
			// Updates the inherited field too so both views of the source agree.
			super.source = newSource;
		}
		else
		{
			throw new IllegalArgumentException(CatUtil.core.getMessage("JMXcr0024E"));
		}
	}
}
