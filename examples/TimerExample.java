/*
 * Starts a Timer MBean in the platform MBean server, prints each notification it sends, and
 * schedules one notification per command-line SPEC through the server's generic invoke call. Each
 * SPEC is split on commas into an argument array and a matching signature, and the length of that
 * signature selects the addNotification overload. A refused SPEC prints the reason instead of an
 * id. The timer then runs for RUN_MS milliseconds, prints how many notifications are still listed,
 * and is unregistered.
 */
import java.lang.management.ManagementFactory;
import java.util.Date;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.timer.TimerNotification;

/**
 * Runs a Timer in the JDK's platform MBean server:
 * java --patch-module java.management=target/classes examples/TimerExample.java RUN_MS SPEC...
 * where each SPEC is type,delayMs[,periodMs[,occurrences]].
 */
public class TimerExample
{
	public static void main(String[] args) throws Exception
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("examples:type=Timer");
		server.createMBean("javax.management.timer.Timer", name);
		NotificationListener listener = (Notification n, Object handback) -> System.out.println("received " + n.getType()
				+ " id=" + ((TimerNotification) n).getNotificationID() + " seq=" + n.getSequenceNumber()
				+ " time=" + n.getTimeStamp() + " message=" + n.getMessage() + " source=" + n.getSource());
		server.addNotificationListener(name, listener, null, null);
		for (int i = 1; i < args.length; i++)
		{
			String[] fields = args[i].split(",");
			// Two fixed values come before the SPEC fields, so tick,100,50,3 gives six parameters
			// ending with period 50 and count 3, which selects the six-argument overload.
			Object[] params = new Object[2 + fields.length];
			String[] signature = new String[params.length];
			params[0] = fields[0];
			params[1] = "message of " + args[i];
			params[2] = "data of " + args[i];
			params[3] = new Date(System.currentTimeMillis() + Long.parseLong(fields[1]));
			signature[0] = signature[1] = String.class.getName();
			signature[2] = Object.class.getName();
			signature[3] = Date.class.getName();
			for (int f = 2; f < fields.length; f++)
			{
				params[2 + f] = Long.parseLong(fields[f]);
				signature[2 + f] = long.class.getName();
			}
			try
			{
				// The server wraps an exception the timer throws, such as a refused date, in
				// RuntimeMBeanException.
				System.out.println(args[i] + ": id " + server.invoke(name, "addNotification", params, signature));
			}
			catch (RuntimeMBeanException e)
			{
				System.out.println(args[i] + ": " + e.getTargetException().getMessage());
			}
		}
		server.invoke(name, "start", null, null);
		Thread.sleep(Long.parseLong(args[0]));
		System.out.println("still listed: " + server.getAttribute(name, "NbNotifications"));
		server.unregisterMBean(name);
	}
}
