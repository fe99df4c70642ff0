/*
 * Declares what the MBean server exposes for a timer. It covers starting and stopping, three
 * addNotification overloads that differ in whether a period and then an occurrence count follow
 * the date, removal, and queries keyed by the Integer id that addNotification returns.
 */
package javax.management.timer;

import java.util.Date;
import java.util.Vector;

import javax.management.InstanceNotFoundException;

/**
 * The management interface of Timer: the methods that the MBean server exposes.
 */
public interface TimerMBean
{
	public void start();

	public void stop();

	/**
	 * Through the server, an IllegalArgumentException thrown here reaches the caller wrapped in
	 * RuntimeMBeanException.
	 */
	public Integer addNotification(String type, String message, Object userData, Date date)
			throws IllegalArgumentException;

	public Integer addNotification(String type, String message, Object userData, Date date, long period)
			throws IllegalArgumentException;

	public Integer addNotification(String type, String message, Object userData, Date date, long period, long occurrences)
			throws IllegalArgumentException;

	public void removeNotification(Integer id) throws InstanceNotFoundException;

	public void removeNotifications(String type) throws InstanceNotFoundException;

	public void removeAllNotifications();

	/**
	 * Under the standard getter naming this is the attribute NbNotifications, which the example
	 * and the tests read.
	 */
	public int getNbNotifications();

	public Vector getAllNotificationIDs();

	public Vector getNotificationIDs(String type);

	public String getNotificationType(Integer id);

	public String getNotificationMessage(Integer id);

	public Object getNotificationUserData(Integer id);

	public Date getDate(Integer id);

	public Long getPeriod(Integer id);

	public Long getNbOccurences(Integer id);

	/**
	 * When true, start sends notifications whose dates have already passed; TimerTest checks both
	 * settings.
	 */
	public boolean getSendPastNotifications();

	public void setSendPastNotifications(boolean sendPast);

	public boolean isActive();

	public boolean isEmpty();
}
