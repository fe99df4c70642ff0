/*
 * Checks Notification and the JMX exception wrappers. A null type becomes jmx, and setSource
 * accepts only an ObjectName and keeps the earlier source when it refuses. Serialization carries
 * over the six values the test sets. Each wrapper keeps its target and takes the target's message
 * when its own is null or empty.
 */
package timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

import org.junit.Test;

public class NotificationTest
{
	@Test
	public void nullTypeBecomesJmx()
	{
		assertEquals("jmx", new Notification(null, "s", 1L).getType());
	}

	@Test
	public void sourceMustBeAnObjectName() throws Exception
	{
		Notification notification = new Notification("t", "s", 1L);
		ObjectName name = new ObjectName("a:b=c");
		notification.setSource(name);
		assertSame(name, notification.getSource());
		// A String and null are both refused, each with the core catalog's JMXcr0024E text.
		for (Object source : new Object[] {"x", null})
		{
			try
			{
				notification.setSource(source);
				fail();
			}
			catch (IllegalArgumentException e)
			{
				assertEquals(TimerTest.text("core", "JMXcr0024E", null), e.getMessage());
			}
		}
		// The refused calls must leave the earlier source in place.
		assertSame(name, notification.getSource());
	}

	@Test
	public void serializationKeepsTheFields() throws Exception
	{
		Notification notification = new Notification("t", new ObjectName("a:b=c"), 5L, 1234L, "text");
		notification.setUserData("data");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(notification);
		}
		// Reading back the written bytes gives a new object, so the values are compared with
		// equals.
		Notification copy = (Notification) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(new ObjectName("a:b=c"), copy.getSource());
		assertEquals("t", copy.getType());
		assertEquals(5L, copy.getSequenceNumber());
		assertEquals(1234L, copy.getTimeStamp());
		assertEquals("text", copy.getMessage());
		assertEquals("data", copy.getUserData());
	}

	@Test
	public void wrappersKeepTheTargetAndFallBackToItsMessage()
	{
		IllegalStateException runtime = new IllegalStateException("inner");
		Error error = new Error("inner");
		// A null message and an empty one are both expected to fall back to the target's message
		// "inner".
		for (String message : new String[] {null, ""})
		{
			ReflectionException reflection = new ReflectionException(runtime, message);
			assertSame(runtime, reflection.getTargetException());
			assertEquals("inner", reflection.getMessage());
			RuntimeErrorException errorWrapper = new RuntimeErrorException(error, message);
			assertSame(error, errorWrapper.getTargetError());
			assertEquals("inner", errorWrapper.getMessage());
			RuntimeMBeanException mbean = new RuntimeMBeanException(runtime, message);
			assertSame(runtime, mbean.getTargetException());
			assertEquals("inner", mbean.getMessage());
			RuntimeOperationsException operations = new RuntimeOperationsException(runtime, message);
			assertSame(runtime, operations.getTargetException());
			assertEquals("inner", operations.getMessage());
		}
		// A non-empty message of the wrapper's own takes the place of the target's.
		assertEquals("outer", new RuntimeMBeanException(runtime, "outer").getMessage());
	}
}
