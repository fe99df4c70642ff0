/*
 * Tests the Timer MBean both as a plain object and registered in the platform MBean server. A
 * listener collects each sent notification in a list that the test thread reads. JUnit makes a new
 * TimerTest, and so a new Timer, for each test, and stopTimer runs after each one. Timing checks
 * poll through waitFor for up to five seconds rather than relying on a fixed wait, then sleep
 * longer where they must show that nothing more arrives. Expected exception texts are built
 * through text from the same catalogs the messages come from.
 */
package timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.timer.Timer;
import javax.management.timer.TimerNotification;

import org.junit.After;
import org.junit.Test;

public class TimerTest
{
	private Timer timer = new Timer();
	/**
	 * Copy-on-write, so the test thread can read and iterate while the listener adds from the
	 * sending thread.
	 */
	private List<Notification> received = new CopyOnWriteArrayList<>();
	private NotificationListener listener = (n, handback) -> received.add(n);

	@After
	public void stopTimer()
	{
		// Stops the timer after every test so that no started timer keeps sending into the next
		// test.
		timer.stop();
	}

	/**
	 * The catalog's text for the key, with the argument in place.
	 */
	static String text(String catalog, String key, Object arg)
	{
		// Reads the bundle that CatUtil also reads, so expected texts follow whatever the catalogs
		// hold.
		return MessageFormat.format(ResourceBundle.getBundle("com.tivoli.jmx.utils.logging." + catalog).getString(key), arg);
	}

	private void waitFor(int count) throws InterruptedException
	{
		// Polls every 10 ms until at least count notifications arrive, failing after five seconds;
		// more than count also passes.
		long deadline = System.currentTimeMillis() + 5000L;
		while (received.size() < count && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10L);
		}
		assertTrue("received " + received.size() + " of " + count, received.size() >= count);
	}

	private static Date in(long ms)
	{
		// A negative ms gives a date in the past, as the refusal and past-date tests use.
		return new Date(System.currentTimeMillis() + ms);
	}

	private int count(String type)
	{
		int n = 0;
		for (Notification notification : received)
		{
			n += notification.getType().equals(type) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void oneShotIsSentThroughTheServerAndLeavesTheList() throws Exception
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("timertest:type=Timer,name=oneShot");
		server.createMBean("javax.management.timer.Timer", name);
		try
		{
			server.addNotificationListener(name, listener, null, null);
			// The four-name signature selects the one-shot overload, due 100 ms from now.
			Object id = server.invoke(name, "addNotification", new Object[] {"once", "hello", "data", in(100L)},
					new String[] {"java.lang.String", "java.lang.String", "java.lang.Object", "java.util.Date"});
			server.invoke(name, "start", null, null);
			waitFor(1);
			TimerNotification notification = (TimerNotification) received.get(0);
			assertEquals("once", notification.getType());
			assertEquals("hello", notification.getMessage());
			assertEquals("data", notification.getUserData());
			assertEquals(id, notification.getNotificationID());
			// It is the first notification this newly created MBean sends, so the test expects
			// sequence number 1.
			assertEquals(1L, notification.getSequenceNumber());
			// The source is the ObjectName the MBean was registered under.
			assertEquals(name, notification.getSource());
			// The one-shot leaves the list after it is sent, so the count is polled until it
			// reaches 0.
			long deadline = System.currentTimeMillis() + 5000L;
			while (!server.getAttribute(name, "NbNotifications").equals(0) && System.currentTimeMillis() < deadline)
			{
				Thread.sleep(10L);
			}
			assertEquals(0, server.getAttribute(name, "NbNotifications"));
			// Another 300 ms with no second arrival shows it was sent only once.
			Thread.sleep(300L);
			assertEquals(1, received.size());
		}
		finally
		{
			server.unregisterMBean(name);
		}
	}

	@Test
	public void addsFromSeveralThreadsGetDistinctIds() throws Exception
	{
		// The log would keep the threads apart, so it is turned off while they add.
		Logger log = Logger.getLogger("com.tivoli.jmx");
		log.setLevel(Level.OFF);
		Set<Integer> ids = ConcurrentHashMap.newKeySet();
		// Each date is earlier than the last, so each add goes in at the head at once.
		AtomicLong earlier = new AtomicLong(System.currentTimeMillis() + Timer.ONE_DAY);
		// Both threads run this loop and share earlier, so all 400000 dates differ; the lowest is
		// only 400 s below one day ahead, so every date stays in the future.
		Runnable adds = () ->
		{
			for (int i = 0; i < 200000; i++)
			{
				Date date = new Date(earlier.decrementAndGet());
				// i cycles through the three overloads, so each is called concurrently; period 100
				// and count 2 are valid values.
				ids.add(i % 3 == 0 ? timer.addNotification("t", "m", null, date)
						: i % 3 == 1 ? timer.addNotification("t", "m", null, date, 100L)
						: timer.addNotification("t", "m", null, date, 100L, 2L));
			}
		};
		Thread first = new Thread(adds);
		Thread second = new Thread(adds);
		try
		{
			first.start();
			second.start();
			first.join();
			second.join();
		}
		finally
		{
			// Null restores inheriting the level from the parent logger.
			log.setLevel(null);
		}
		// 400000 distinct ids means no id was handed out twice across the threads.
		assertEquals(400000, ids.size());
		assertEquals(400000, timer.getNbNotifications());
	}

	@Test
	public void periodicIsSentEveryPeriodAndStaysListed() throws Exception
	{
		timer.addNotificationListener(listener, null, null);
		Date first = in(100L);
		Integer id = timer.addNotification("tick", "m", null, first, 100L);
		timer.start();
		waitFor(3);
		// A periodic notification without a count stays listed after each send.
		assertEquals(1, timer.getNbNotifications());
		// Sends at first, first+100 and first+200 move the date on to at least first+300.
		assertTrue(timer.getDate(id).getTime() >= first.getTime() + 300L);
	}

	@Test
	public void countedIsSentExactlyItsCountThenGone() throws Exception
	{
		timer.addNotificationListener(listener, null, null);
		// With period 50 and 3 occurrences it is sent at about +100, +150 and +200 ms and then
		// removed.
		timer.addNotification("burst", "m", null, in(100L), 50L, 3L);
		timer.start();
		waitFor(3);
		// The extra 400 ms would catch a fourth send.
		Thread.sleep(400L);
		assertEquals(3, received.size());
		assertTrue(timer.isEmpty());
	}

	@Test
	public void stopHoldsNotificationsAndStartResumes() throws Exception
	{
		timer.addNotificationListener(listener, null, null);
		assertFalse(timer.isActive());
		timer.addNotification("tick", "m", null, in(100L), 100L);
		timer.start();
		assertTrue(timer.isActive());
		waitFor(1);
		timer.stop();
		assertFalse(timer.isActive());
		// While stopped, nothing is sent even as 100 ms periods pass.
		int sent = received.size();
		Thread.sleep(400L);
		assertEquals(sent, received.size());
		timer.start();
		// Only one more arrival is required after restart; how many missed ticks are sent then is
		// not checked.
		waitFor(sent + 1);
	}

	@Test
	public void unregisteringStopsAndRegistrationNeedsServerAndName() throws Exception
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("timertest:type=Timer,name=unregister");
		server.registerMBean(timer, name);
		timer.start();
		// Unregistering from the server stops the timer.
		server.unregisterMBean(name);
		assertFalse(timer.isActive());
		// preRegister must refuse a null server and a null name; any exception type passes.
		for (Object[] args : new Object[][] {{null, name}, {server, null}})
		{
			try
			{
				timer.preRegister((MBeanServer) args[0], (ObjectName) args[1]);
				fail("preRegister took a null argument");
			}
			catch (Exception expected)
			{
			}
		}
	}

	@Test
	public void pastNotificationsAreSentAtStartWhenAsked() throws Exception
	{
		timer.addNotificationListener(listener, null, null);
		timer.setSendPastNotifications(true);
		Date first = in(50L);
		timer.addNotification("once", "m", null, first);
		Integer periodic = timer.addNotification("tick", "m", null, first, 200L);
		timer.addNotification("burst", "m", null, first, 100L, 2L);
		// The timer is not started, so after 550 ms all three dates lie in the past.
		Thread.sleep(550L);
		timer.start();
		// Counts are checked right after stop, so start must send the overdue notifications before
		// it returns.
		timer.stop();
		assertEquals(1, count("once"));
		// The counted one was due at +50 and +150 ms, both past, so both are sent.
		assertEquals(2, count("burst"));
		// One tick is sent per missed period and the date moves past now: 550 ms later now is
		// first+500, ticks at first, first+200 and first+400 were missed, the date becomes
		// first+600, and missed is 600/200 = 3.
		long missed = (timer.getDate(periodic).getTime() - first.getTime()) / 200L;
		assertTrue(missed >= 2L);
		assertEquals(missed, count("tick"));
		// Only the periodic one remains; the one-shot and the exhausted counted one are gone.
		assertEquals(Arrays.asList(periodic), timer.getAllNotificationIDs());
	}

	@Test
	public void pastNotificationsAreDroppedOrMovedOnWhenNotAsked() throws Exception
	{
		timer.addNotificationListener(listener, null, null);
		Date first = in(50L);
		timer.addNotification("once", "m", null, first);
		Integer periodic = timer.addNotification("tick", "m", null, first, 200L);
		// first now lies about 300 ms back, so the one-shot and ticks at first and first+200 were
		// missed.
		Thread.sleep(350L);
		long started = System.currentTimeMillis();
		timer.start();
		timer.stop();
		// Without sendPastNotifications nothing overdue is sent.
		assertEquals(0, received.size());
		// The overdue one-shot is dropped rather than sent.
		assertEquals(Arrays.asList(periodic), timer.getAllNotificationIDs());
		long date = timer.getDate(periodic).getTime();
		// The periodic date moves forward by whole periods to no earlier than the start, here to
		// first+400.
		assertTrue(date >= started);
		assertEquals(0L, (date - first.getTime()) % 200L);
	}

	@Test
	public void removalByIdTypeAndAll() throws Exception
	{
		timer.addNotification("a", "m", null, in(10000L));
		timer.addNotification("a", "m", null, in(10000L));
		Integer b = timer.addNotification("b", "m", null, in(20000L));
		Integer c = timer.addNotification("c", "m", null, in(30000L));
		timer.removeNotification(c);
		// Removing c leaves the other three.
		assertEquals(3, timer.getNbNotifications());
		// Removing by type drops both entries of type a.
		timer.removeNotifications("a");
		assertEquals(Arrays.asList(b), timer.getAllNotificationIDs());
		try
		{
			timer.removeNotification(99);
			fail();
		}
		catch (InstanceNotFoundException e)
		{
			// An unknown id gives JMXtm0004E with the id in place.
			assertEquals(text("timer", "JMXtm0004E", 99), e.getMessage());
		}
		try
		{
			// A type with no entries left is also refused, with JMXtm0005E naming the type.
			timer.removeNotifications("a");
			fail();
		}
		catch (InstanceNotFoundException e)
		{
			assertEquals(text("timer", "JMXtm0005E", "a"), e.getMessage());
		}
		timer.removeAllNotifications();
		assertTrue(timer.isEmpty());
		// After removeAllNotifications, ids start again from 1.
		assertEquals(Integer.valueOf(1), timer.addNotification("c", "m", null, in(10000L)));
	}

	@Test
	public void queriesAnswerForEachId() throws Exception
	{
		Date date = in(10000L);
		Integer once = timer.addNotification("x", "hello", "data", date);
		Integer periodic = timer.addNotification("y", "m", null, in(5000L), 1000L);
		Integer counted = timer.addNotification("x", "m", null, in(20000L), 1000L, 4L);
		assertEquals("x", timer.getNotificationType(once));
		assertEquals("hello", timer.getNotificationMessage(once));
		assertEquals("data", timer.getNotificationUserData(once));
		// getDate hands back a copy, so changing it leaves the stored date as it was.
		timer.getDate(once).setTime(0L);
		assertEquals(date, timer.getDate(once));
		assertNull(timer.getPeriod(once));
		assertEquals(Long.valueOf(1000L), timer.getPeriod(periodic));
		assertEquals(Long.valueOf(4L), timer.getNbOccurences(counted));
		// Ids are listed in date order (periodic at +5 s, once at +10 s, counted at +20 s), not in
		// the order they were added.
		assertEquals(Arrays.asList(periodic, once, counted), timer.getAllNotificationIDs());
		// Filtering by type keeps that date order.
		assertEquals(Arrays.asList(once, counted), timer.getNotificationIDs("x"));
		assertTrue(timer.getNotificationIDs("z").isEmpty());
		assertEquals(3, timer.getNbNotifications());
		assertFalse(timer.isEmpty());
		try
		{
			// A query for an unknown id throws IllegalArgumentException, while removal throws
			// InstanceNotFoundException.
			timer.getNotificationType(99);
			fail();
		}
		catch (IllegalArgumentException e)
		{
			assertEquals(text("timer", "JMXtm0004E", 99), e.getMessage());
		}
	}

	@Test
	public void unknownIdThroughTheServerIsARuntimeMBeanException() throws Exception
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("timertest:type=Timer,name=unknown");
		server.registerMBean(timer, name);
		try
		{
			// The server wraps the timer's IllegalArgumentException in RuntimeMBeanException.
			server.invoke(name, "getNotificationMessage", new Object[] {7}, new String[] {"java.lang.Integer"});
			fail();
		}
		catch (RuntimeMBeanException e)
		{
			assertTrue(e.getTargetException() instanceof IllegalArgumentException);
			assertEquals(text("timer", "JMXtm0004E", 7), e.getTargetException().getMessage());
		}
		finally
		{
			server.unregisterMBean(name);
		}
	}

	/**
	 * Runs each add and expects an IllegalArgumentException carrying the catalog text for key; an
	 * add that returns fails the test.
	 */
	private static void refused(String key, Runnable... adds)
	{
		for (Runnable add : adds)
		{
			try
			{
				add.run();
				fail();
			}
			catch (IllegalArgumentException e)
			{
				assertEquals(text("timer", key, null), e.getMessage());
			}
		}
	}

	@Test
	public void badArgumentsAreRefusedAndUseNoId()
	{
		// JMXtm0002E covers a null date, a past one-shot date, a negative period and a negative
		// count.
		refused("JMXtm0002E",
				() -> timer.addNotification("t", "m", null, null),
				() -> timer.addNotification("t", "m", null, in(-1000L)),
				() -> timer.addNotification("t", "m", null, null, 100L),
				() -> timer.addNotification("t", "m", null, in(100L), -1L),
				() -> timer.addNotification("t", "m", null, in(100L), 100L, -1L),
				() -> timer.addNotification("t", "m", null, null, 100L, 1L));
		// JMXtm0003E covers a past date with a count, or with period 0.
		refused("JMXtm0003E",
				() -> timer.addNotification("t", "m", null, in(-1000L), 100L, 3L),
				() -> timer.addNotification("t", "m", null, in(-1000L), 0L));
		// Refused adds leave nothing listed.
		assertTrue(timer.isEmpty());
		// No refused add used up an id, so the first accepted one gets 1.
		assertEquals(Integer.valueOf(1), timer.addNotification("t", "m", null, in(10000L)));
		// A past date with a positive period and no count is accepted, unlike the other past
		// cases.
		assertEquals(Integer.valueOf(2), timer.addNotification("t", "m", null, in(-1000L), 100L));
	}
}
