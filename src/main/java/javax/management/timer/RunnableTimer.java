/*
 * Drives a Timer's emissions on its own thread, sharing the Timer's date-ordered list and using
 * its own monitor as the lock Timer also synchronizes on. start first sends or drops overdue
 * entries, by the Timer's past-notification flag, then starts the thread; run sends each due head
 * entry, re-queues repeating ones and waits for the next. stop clears active and notifies the loop
 * so it ends.
 */
package javax.management.timer;

import com.tivoli.jmx.utils.logging.LogUtil;

import java.io.Serializable;
import java.util.LinkedList;

class RunnableTimer implements Runnable, Serializable
{

	/**
	 * Transient, so a deserialized instance starts inactive; run keeps looping only while this is
	 * true.
	 */
	transient boolean active;
	Timer timer;
	LinkedList timerNotifications;

	RunnableTimer(Timer owner)
	{
		timer = owner;
		timerNotifications = owner.getTimerNotifications();
	}

	synchronized void start()
	{
		if (active)
		{
			LogUtil.core.message(2L, this, "start", "JMXcr0001W");
		}
		else
		{
			Thread thread = new Thread(this, "RunnableTimer");
			try
			{
				thread.setDaemon(true);
			}
			catch (SecurityException se)
			{
				// If marking it daemon is refused, the thread still starts, as a non-daemon
				// thread.
				LogUtil.timer.log(4L, this, "start", se.toString());
			}
			active = true;
			// Overdue entries are handled on the caller's thread, with this monitor held, before
			// the loop starts.
			checkExpiredNotifications();
			thread.start();
			LogUtil.core.message(1L, this, "start", "JMXcr0003I");
		}
	}

	synchronized void stop()
	{
		if (active)
		{
			active = false;
			// Wakes run out of wait so it sees active false and returns.
			notify();
			LogUtil.core.message(1L, this, "stop", "JMXcr0002I");
		}
		else
		{
			LogUtil.core.message(2L, this, "stop", "JMXcr0002W");
		}
	}

	public synchronized void run()
	{
		try
		{
			while (active)
			{
				// The result is a positive wait until the head is due, or 0 for an empty list, and
				// wait(0) blocks until wakeUp or stop notifies.
				long delay = emitNotification();
				if (delay >= 0L)
				{
					// sleep until the next notification is due or the list changes
					wait(delay);
				}
				else
				{
					LogUtil.timer.message(4L, this, "run", "JMXtm0001E");
					active = false;
				}
			}
		}
		catch (InterruptedException ie)
		{
			LogUtil.timer.log(4L, this, "run", ie.toString());
		}
	}

	private long emitNotification()
	{
		long delay = 0L;
		do
		{
			try
			{
				// Briefly releases the monitor each pass so Timer calls waiting on this lock can
				// run between emissions.
				wait(1L);
		
				if (timerNotifications.isEmpty())
				{
					delay = 0L;
					LogUtil.timer.message(1L, this, "emitNotification", "JMXtm0004I");
					break;
				}
				TimerNotification timerNotification = (TimerNotification) timerNotifications.getFirst();
				long now = System.currentTimeMillis();
				// Example: head due at 10,500 ms with now at 10,000 gives 500, ending the loop so
				// run waits 500 ms.
				delay = timerNotification.getEmissionDate().getTime() - now;
				if (delay <= 0L)
				{
					LogUtil.timer.message(1L, this, "emitNotification", "JMXtm0010I", timerNotification.getType());
					timer.sendNotification(timerNotification);
					boolean reAdd = false;
					// Only an entry still listed after sending is removed and possibly re-queued;
					// one removed meanwhile is dropped.
					if (timerNotifications.contains(timerNotification))
					{
						timer.removeNotification(timerNotification);
						reAdd = timerNotification.isToBeReAdded();
					}
					if (reAdd)
					{
						timerNotification.update();
						LogUtil.timer.message(1L, this, "emitNotification", "JMXtm0011I");
						timer.addNotification(timerNotification);
						
					}
					else
					{
						LogUtil.timer.message(1L, this, "emitNotification", "JMXtm0017I", timerNotification.getNotificationID());
					}
				}
			}
			catch (InterruptedException ie)
			{
				LogUtil.timer.log(4L, this, "emitNotification", ie.toString());
			}
		}
		while (delay <= 0L);
		return delay;
	}

	/**
	 * Timer calls this when the head entry is inserted or removed, or the list is cleared, so a
	 * waiting run recomputes its delay.
	 */
	synchronized void wakeUp()
	{
		notify();
	}

	private synchronized void checkExpiredNotifications()
	{
		if (timerNotifications.isEmpty())
		{
			return;
		}
		if (timer.getSendPastNotifications())
		{
			sendExpiredNotification();
		}
		else
		{
			removeExpiredNotifications();
		}
	}

	private void sendExpiredNotification()
	{
		LogUtil.timer.message(1L, this, "sendExpiredNotification", "JMXtm0003I");
		TimerNotification timerNotification = (TimerNotification) timerNotifications.getFirst();
		if (timerNotification == null)
		{
			LogUtil.timer.message(1L, this, "sendExpiredNotification", "JMXtm0004I");
			return;
		}
		do
		{
			// The list is date-ordered, so the first entry not yet due ends the scan.
			if (timerNotification.getEmissionDate().getTime() >= System.currentTimeMillis())
			{
				break;
			}
			long times = timerNotification.timesToUpdate();
			boolean toBeAdded = timerNotification.isToBeAdded();
			timer.removeNotification(timerNotification);
			timer.sendNotification(timerNotification);
			
			// The notification is sent as many times as timesToUpdate gives, at least once, and
			// updated before each extra send; with 3 it goes out three times.
			for (int i = 1; i < times; i++)
			{
				timerNotification.update();
				timer.sendNotification(timerNotification);
			}

			if (toBeAdded)
			{
				timerNotification.update();
				timer.addNotification(timerNotification);
			}
			if (!timerNotifications.isEmpty())
			{
				timerNotification = (TimerNotification) timerNotifications.getFirst();
			}
			else
			{
				LogUtil.timer.message(1L, this, "sendExpiredNotification", "JMXtm0004I");
				break;
			}
		}
		while (true);
		LogUtil.timer.message(1L, this, "sendExpiredNotification", "JMXtm0005I");
	}

	private void removeExpiredNotifications()
	{
		LogUtil.timer.message(1L, this, "removeExpiredNotifications", "JMXtm0006I");
		TimerNotification timerNotification = (TimerNotification) timerNotifications.getFirst();
		do
		{
			if (timerNotification.getEmissionDate().getTime() >= System.currentTimeMillis())
			{
				break;
			}

			timer.removeNotification(timerNotification);

			// Overdue entries are dropped unsent; tryToUpdate decides whether a repeating one is
			// put back.
			if (timerNotification.tryToUpdate())
			{
				timer.addNotification(timerNotification);
			}
			if (!timerNotifications.isEmpty())
			{
				timerNotification = (TimerNotification) timerNotifications.getFirst();
			}
			else
			{
				LogUtil.timer.message(1L, this, "removeExpiredNotifications", "JMXtm0004I");
				break;
			}
		}
		while (true);
		LogUtil.timer.message(1L, this, "removeExpiredNotifications", "JMXtm0005I");
	}

}
