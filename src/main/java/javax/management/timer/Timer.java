package javax.management.timer;

import com.tivoli.jmx.utils.logging.CatUtil;
import com.tivoli.jmx.utils.logging.LogUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

/**
 * Keeps notifications in one list ordered by emission date. Every access to the list synchronizes
 * on timerThread, the same monitor the worker waits on, so a change to the head can wake it.
 */
public class Timer extends NotificationBroadcasterSupport implements TimerMBean, MBeanRegistration, Serializable
{
	public static final long ONE_SECOND = 1000L;
	/**
	 * Durations are in milliseconds: a minute is 60000, a day 86400000 and a week 604800000.
	 */
	public static final long ONE_MINUTE = 60L * ONE_SECOND;
	public static final long ONE_HOUR = 60L * ONE_MINUTE;
	public static final long ONE_DAY = 24L * ONE_HOUR;
	public static final long ONE_WEEK = 7L * ONE_DAY;

	/**
	 * @serial
	 */
	private int identifier = 0;

	/**
	 * @serial
	 */
	private long sequenceNumber = 0L;

	/**
	 * @serial
	 */
	RunnableTimer timerThread;

	/**
	 * @serial
	 */
	private LinkedList timerNotifications;

	/**
	 * @serial
	 */
	private boolean sendPastNotifications;

	public Timer()
	{
		sendPastNotifications = false;
		timerNotifications = new LinkedList();
		// RunnableTimer reads the list in its constructor, so the list must exist first.
		timerThread = new RunnableTimer(this);
		// The timer starts inactive; nothing is sent until start is called.
		timerThread.active = false;
	}

	/**
	 * Registration needs both a server and a name; the given name is kept unchanged.
	 */
	public ObjectName preRegister(MBeanServer mbs, ObjectName objectName) throws Exception
	{
		if (mbs != null && objectName != null)
		{
			return objectName;
		}
		else
		{
			throw new Exception();
		}
	}

	public void postRegister(Boolean registrationDone)
	{}

	public void preDeregister() throws Exception
	{
		// Holding the worker's monitor keeps the active check and the stop together; stop takes
		// the same monitor again, which Java allows.
		synchronized (timerThread)
		{
			if (timerThread.active)
			{
				LogUtil.timer.message(1L, "Timer", "preDeregister", "JMXtm0002I");
			}
			stop();
		}
	}

	public void postDeregister()
	{
	}

	public void start()
	{
		LogUtil.timer.message(1L, "Timer", "start", "JMXtm0001I");
		// Starting an already active timer only logs a warning.
		timerThread.start();
	}

	public void stop()
	{
		LogUtil.timer.message(1L, "Timer", "stop", "JMXtm0002I");
		timerThread.stop();
	}

	/**
	 * Returns the live list; callers must hold timerThread's monitor while using it.
	 */
	LinkedList getTimerNotifications()
	{
		return timerNotifications;
	}

	/**
	 * Return the state of the timer MBean. This property is <TT>false</TT> by default and is set to <TT>true</TT> when the start method is called.
	 * It is set to <TT>false</TT> when the stop method is called. When the timer state is <TT>false</TT> notifications are not sent.
	 *
	 * @returns boolean
	 */
	public boolean isActive()
	{
		synchronized (timerThread)
		{
			return timerThread.active;
		}
	}

	/**
	 * Determine if the timer notification list is empty.
	 *
	 * @returns boolean
	 */
	public boolean isEmpty()
	{
		synchronized (timerThread)
		{
			return timerNotifications.isEmpty();
		}
	}

	/**
	 * Determine the number of timed notifications in the list.
	 *
	 * @returns int
	 */
	public int getNbNotifications()
	{
		synchronized (timerThread)
		{
			return timerNotifications.size();
		}
	}

	/**
	 * Enable or disable the sending of past notifications when the timer MBean is started. 
	 *
	 *	@param sendPast <TT>true</TT> allow to send past notifications, <TT>false</TT> prevent from sending past notifications.
	 */
	public void setSendPastNotifications(boolean sendPast)
	{
		// The worker reads this flag when it starts, so a change takes effect on the next start.
		sendPastNotifications = sendPast;
		LogUtil.timer.message(1L, this, "setSendPastNotifications", "JMXtm0007I", "" + sendPastNotifications);
	}

	/**
	 * Return the sending past notification enabling flag.
	 *
	 * @return <TT>true</TT> if the sending of past notifications is enabled, else <TT>false</TT>.
	 */
	public boolean getSendPastNotifications()
	{
		return sendPastNotifications;
	}

	/**
	 * Allows to add a timed notification to the list.
	 *
	 * @param type the type of the notification.
	 * @param message the message associated to this type of notification.
	 * @param userData the user data contains any optional user metadata or data information.
	 * @param date the date the notification has to be emitted; must not be <TT>null</TT> nor in the past.
	 * @return the unique identifier corresponding to the notification just added.
	 */
	public Integer addNotification(String type, String message, Object userData, Date date)
			throws IllegalArgumentException
	{
		LogUtil.timer.message(1L, this, "addNotification", "JMXtm0008I");
		// A date equal to the current millisecond is accepted; earlier dates and null are not.
		if (date == null || date.getTime() < System.currentTimeMillis())
		{
			throw new IllegalArgumentException(CatUtil.timer.getMessage("JMXtm0002E"));
		}
		// Identifiers start at 1, and each add takes the next identifier and the next sequence
		// number, under the list's lock so that adds from several threads never share one.
		synchronized (timerThread)
		{
			identifier++;
			Integer id = new Integer(identifier);
			sequenceNumber++;
			TimerNotification timerNotification = new TimerNotification(type, this, sequenceNumber, message, date, id);
			timerNotification.setUserData(userData);
			addNotification(timerNotification);
			return id;
		}
	}

	/**
	 * Allows to add a repetitive timed notification to the list.
	 *
	 * @param type the type of the notification.
	 * @param message the message associated to this type of notification.
	 * @param userData the user data contains any optional user metadata or data information.
	 * @param date the date the notification has to be emitted; must not be <TT>null</TT>.
	 * @param period the period (in milliseconds).
	 * @return the unique identifier corresponding to the notification just added.
	 */
	public Integer addNotification(String type, String message, Object userData, Date date, long period)
			throws IllegalArgumentException
	{
		LogUtil.timer.message(1L, this, "addNotification", "JMXtm0008I");
		// A period of 0 passes this check; an already expired notification is rejected below.
		if (period < 0L || date == null)
		{
			throw new IllegalArgumentException(CatUtil.timer.getMessage("JMXtm0002E"));
		}
		synchronized (timerThread)
		{
			identifier++;
			Integer id = new Integer(identifier);
			sequenceNumber++;
			TimerNotification timerNotification = new TimerNotification(type, this, sequenceNumber, message, date, id, period);
			timerNotification.setUserData(userData);
			if (timerNotification.isExpired())
			{
				// Both counters are undone so a rejected add does not use up an identifier.
				identifier--;
				sequenceNumber--;
				throw new IllegalArgumentException(CatUtil.timer.getMessage("JMXtm0003E"));
			}
			addNotification(timerNotification);
			return id;
		}
	}

	/**
	 * Allows to add a repetitive timed notification to the list.
	 *
	 * @param type the type of the notification.
	 * @param message the message associated to this type of notification.
	 * @param userData the user data contains any optional user metadata or data information.
	 * @param date the date the notification has to be emitted; must not be <TT>null</TT>.
	 * @param period the period (in milliseconds).
	 * @param occurrences the number of occurrences.
	 * @return the unique identifier corresponding to the notification just added.
	 */
	public Integer addNotification(String type, String message, Object userData, Date date, long period, long occurrences)
			throws IllegalArgumentException
	{
		LogUtil.timer.message(1L, this, "addNotification", "JMXtm0008I");
		// A zero period and zero occurrences both pass this check.
		if (period < 0L || occurrences < 0L || date == null)
		{
			throw new IllegalArgumentException(CatUtil.timer.getMessage("JMXtm0002E"));
		}
		synchronized (timerThread)
		{
			identifier++;
			Integer id = new Integer(identifier);
			sequenceNumber++;
			TimerNotification timerNotification = new TimerNotification(type, this, sequenceNumber, message, date, id, period, occurrences);
			timerNotification.setUserData(userData);
			if (timerNotification.isExpired())
			{
				identifier--;
				sequenceNumber--;
				throw new IllegalArgumentException(CatUtil.timer.getMessage("JMXtm0003E"));
			}
			addNotification(timerNotification);
			return id;
		}
	}

	void addNotification(TimerNotification timerNotification)
	{
		synchronized (timerThread)
		{
			int size = timerNotifications.size();
			boolean added = false;
			Date date = timerNotification.getEmissionDate();
			int index = 0;
			if (!timerNotifications.isEmpty())
			{
				// keep the list ordered by emission date
				while (index < size && !added)
				{
					// An equal date moves past existing entries, so entries with the same date
					// fire in the order they were added. For example, dates 10, 20, 20, 30 and a
					// new 20 give index 3.
					if (date.compareTo(((TimerNotification) timerNotifications.get(index)).getEmissionDate()) >= 0)
					{
						index++;
					}
					else
					{
						added = true;
						timerNotifications.add(index, timerNotification);
						LogUtil.timer.message(1L, this, "addNotification", "JMXtm0009I", new Integer(index));
					}
				}
				if (!added)
				{
					// A date later than every entry goes last, and index then equals the old size.
					timerNotifications.addLast(timerNotification);
					LogUtil.timer.message(1L, this, "addNotification", "JMXtm0009I", new Integer(index));
				}
			}
			else
			{
				timerNotifications.add(index, timerNotification);
				LogUtil.timer.message(1L, this, "addNotification", "JMXtm0009I", new Integer(index));
			}
			// Only a new head can shorten the worker's current wait, so the worker is woken only
			// then.
			if (index < 1)
			{
				if (timerThread != null && timerThread.active)
				{
					timerThread.wakeUp();
				}
				else
				{
					// An inactive worker needs no wake-up, since start reads the list afresh.
					LogUtil.core.message(1L, this, "addNotification", "JMXcr0004I");
				}
			}
		}
	}

	void removeNotification(TimerNotification timerNotification)
	{
		synchronized (timerThread)
		{
			// The list must not be empty, since LinkedList.getFirst throws NoSuchElementException;
			// every caller passes an entry that is in the list.
			TimerNotification first = (TimerNotification) timerNotifications.getFirst();
			timerNotifications.remove(timerNotification);
			// Only the head decides how long the worker waits, so removing any other entry needs
			// no wake-up.
			if (first == timerNotification)
			{
				timerThread.wakeUp();
			}
		}
	}

	/**
	 * Allow the removal of a notification from the list.
	 *
	 * @param id the identifier of the notification to be removed.
	 */
	public void removeNotification(Integer id) throws InstanceNotFoundException
	{
		// A null id throws NullPointerException here, before the lock is taken.
		LogUtil.timer.message(1L, this, "removeNotification", "JMXtm0018I", id.toString());
		synchronized (timerThread)
		{
			int size = timerNotifications.size();
			boolean found = false;
			int index = 0;
			while (index < size && !found)
			{
				TimerNotification timerNotification = (TimerNotification) timerNotifications.get(index);
				if (timerNotification.isEqual(id))
				{
					// The worker is not woken; if this entry was the head, the worker finds the
					// new head when its timed wait ends.
					timerNotifications.remove(timerNotification);
					found = true;
					index--;
					size--;
				}
				index++;
			}
			if (!found)
			{
				throw new InstanceNotFoundException(CatUtil.timer.getMessage("JMXtm0004E", id));
			}
			LogUtil.timer.message(1L, this, "removeNotification", "JMXtm0012I");
		}
	}

	/**
	 * Allow the removal of a notification group from the list.
	 *
	 * @param type the type of notifications to be removed.
	 */
	public void removeNotifications(String type) throws InstanceNotFoundException
	{
		LogUtil.timer.message(1L, this, "removeNotifications", "JMXtm0014I", type);
		synchronized (timerThread)
		{
			int size = timerNotifications.size();
			boolean found = false;
			for (int index = 0; index < size; index++)
			{
				TimerNotification timerNotification = (TimerNotification) timerNotifications.get(index);
				if (!timerNotification.isEqual(type))
				{
					continue;
				}
				timerNotifications.remove(timerNotification);
				found = true;
				// Stepping back after a removal re-examines the same position, so adjacent matches
				// are all removed. For example, types a, a, b with type a removes both.
				index--;
				size--;
			}
			if (!found)
			{
				// If nothing matches, this throws rather than returning quietly.
				throw new InstanceNotFoundException(CatUtil.timer.getMessage("JMXtm0005E", type));
			}
			LogUtil.timer.message(1L, this, "removeNotifications", "JMXtm0015I");
		}
	}

	/**
	 * Allow the removal of all notifications from the list.
	 */
	public void removeAllNotifications()
	{
		LogUtil.timer.message(1L, this, "removeAllNotifications", "JMXtm0016I");
		synchronized (timerThread)
		{
			timerNotifications.clear();
			// Identifiers restart at 1 after clearing, while the sequence number keeps counting.
			identifier = 0;
			// Wakes the worker so it sees the empty list and waits until notified.
			timerThread.wakeUp();
		}
		LogUtil.timer.message(1L, this, "removeAllNotifications", "JMXtm0015I");
	}

	/**
	 * Returns the period (in milliseconds) of the specified notification.
	 *
	 * @param id the identifier of the notification.
	 */
	public Long getPeriod(Integer id)
	{
		Long result = null;
		boolean found = false;
		synchronized (timerThread)
		{
			int size = timerNotifications.size();
			for (int index = 0; index < size; index++)
			{
				TimerNotification timerNotification = (TimerNotification) timerNotifications.get(index);
				if (timerNotification.isEqual(id))
				{
					result = timerNotification.getPeriod();
					found = true;
					break;
				}
			}
			if (!found)
			{
				// An unknown identifier throws IllegalArgumentException here, unlike
				// removeNotification, which throws InstanceNotFoundException.
				throw new IllegalArgumentException(CatUtil.timer.getMessage("JMXtm0004E", id));
			}
		}
		return result;
	}

	/**
	 * Returns the user data of the specified notification.
	 *
	 * @param id the identifier of the notification.
	 */
	public Object getNotificationUserData(Integer id)
	{
		Object result = null;
		boolean found = false;
		synchronized (timerThread)
		{
			int size = timerNotifications.size();
			for (int index = 0; index < size; index++)
			{
				TimerNotification timerNotification = (TimerNotification) timerNotifications.get(index);
				if (timerNotification.isEqual(id))
				{
					result = timerNotification.getUserData();
					found = true;
					break;
				}
			}
			if (!found)
			{
				throw new IllegalArgumentException(CatUtil.timer.getMessage("JMXtm0004E", id));
			}
		}
		return result;
	}

	/**
	 * Returns the type of the specified notification.
	 *
	 * @param id the identifier of the notification.
	 */
	public String getNotificationType(Integer id)
	{
		String result = null;
		boolean found = false;
		synchronized (timerThread)
		{
			int size = timerNotifications.size();
			for (int index = 0; index < size; index++)
			{
				TimerNotification timerNotification = (TimerNotification) timerNotifications.get(index);
				if (timerNotification.isEqual(id))
				{
					result = timerNotification.getType();
					found = true;
					break;
				}
			}
			if (!found)
			{
				throw new IllegalArgumentException(CatUtil.timer.getMessage("JMXtm0004E", id));
			}
		}
		return result;
	}

	/**
	 * Returns the message of the specified notification.
	 *
	 * @param id the identifier of the notification.
	 */
	public String getNotificationMessage(Integer id)
	{
		String result = null;
		boolean found = false;
		synchronized (timerThread)
		{
			int size = timerNotifications.size();
			for (int index = 0; index < size; index++)
			{
				TimerNotification timerNotification = (TimerNotification) timerNotifications.get(index);
				if (timerNotification.isEqual(id))
				{
					result = timerNotification.getMessage();
					found = true;
					break;
				}
			}
			if (!found)
			{
				throw new IllegalArgumentException(CatUtil.timer.getMessage("JMXtm0004E", id));
			}
		}
		return result;
	}

	/**
	 * Returns the date of the specified notification.
	 *
	 * @param id the identifier of the notification.
	 */
	public Date getDate(Integer id)
	{
		Date result = null;
		boolean found = false;
		synchronized (timerThread)
		{
			int size = timerNotifications.size();
			for (int index = 0; index < size; index++)
			{
				TimerNotification timerNotification = (TimerNotification) timerNotifications.get(index);
				if (timerNotification.isEqual(id))
				{
					// Returns a copy, so changing the returned date cannot disturb the list order.
					result = (Date) timerNotification.getEmissionDate().clone();
					found = true;
					break;
				}
			}
			if (!found)
			{
				throw new IllegalArgumentException(CatUtil.timer.getMessage("JMXtm0004E", id));
			}
		}
		return result;
	}

	/**
	 * Returns the number of occurrences of the specified notification.
	 *
	 * @param id the identifier of the notification.
	 */
	public Long getNbOccurences(Integer id)
	{
		Long result = null;
		boolean found = false;
		synchronized (timerThread)
		{
			int size = timerNotifications.size();
			for (int index = 0; index < size; index++)
			{
				TimerNotification timerNotification = (TimerNotification) timerNotifications.get(index);
				if (timerNotification.isEqual(id))
				{
					result = timerNotification.getNumberOccurrences();
					found = true;
					break;
				}
			}
			if (!found)
			{
				throw new IllegalArgumentException(CatUtil.timer.getMessage("JMXtm0004E", id));
			}
		}
		return result;
	}

	/**
	 * Returns all the notification identifiers defined in the list.
	 */
	public Vector getAllNotificationIDs()
	{
		synchronized (timerThread)
		{
			int size = timerNotifications.size();
			// Identifiers are returned in list order, which is by emission date.
			Vector ids = new Vector(size);
			for (int i = 0; i < size; i++)
			{
				ids.addElement(((TimerNotification) timerNotifications.get(i)).getNotificationID());
			}
			if (ids.size() == 0)
			{
				LogUtil.timer.message(1L, this, "getAllNotificationIDs", "JMXtm0004I");
			}
			return ids;
		}
	}

	/**
	 * Returns all the identifiers corresponding to a notification type.
	 *
	 * @param type the type of the notification.
	 */
	public Vector getNotificationIDs(String type)
	{
		synchronized (timerThread)
		{
			int size = timerNotifications.size();
			Vector ids = new Vector();
			for (int i = 0; i < size; i++)
			{
				TimerNotification timerNotification = (TimerNotification) timerNotifications.get(i);
				if (timerNotification.isEqual(type))
				{
					ids.addElement(timerNotification.getNotificationID());
				}
			}
			if (ids.size() == 0)
			{
				// When nothing matches, this is logged as an error but still returns an empty
				// vector.
				LogUtil.timer.message(4L, this, "getNotificationIDs", "JMXtm0005E", type);
			}
			return ids;
		}
	}
}
