/*
 * Turns catalog keys into log entries written through a System.Logger named after the catalog. The
 * message methods look up the key's text in the matching CatUtil catalog, then pass it to log,
 * which maps the numeric level and prefixes the source and method.
 */
package com.tivoli.jmx.utils.logging;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;

/**
 * Writes entries through java.lang.System.Logger, each naming its source and method. Levels: 1
 * information, 2 warning, 4 error.
 */
public class LogUtil
{
	public static final LogUtil core = new LogUtil(CatUtil.core, "core");
	public static final LogUtil timer = new LogUtil(CatUtil.timer, "timer");

	private CatUtil catalog;
	private Logger logger;

	private LogUtil(CatUtil catalog, String name)
	{
		this.catalog = catalog;
		logger = System.getLogger("com.tivoli.jmx." + name);
	}

	public void message(long level, Object source, String method, String key)
	{
		// The key leads the entry, so a text for JMXtm0004E is logged as "JMXtm0004E " followed by
		// that text.
		log(level, source, method, key + " " + catalog.getMessage(key));
	}

	public void message(long level, Object source, String method, String key, Object arg)
	{
		log(level, source, method, key + " " + catalog.getMessage(key, arg));
	}

	public void log(long level, Object source, String method, String text)
	{
		// Any level other than 2 or 4, including 1, is logged as INFO.
		Level l = Level.INFO;
		if (level == 2L)
		{
			l = Level.WARNING;
		}
		else if (level == 4L)
		{
			l = Level.ERROR;
		}
		logger.log(l, source + " " + method + ": " + text);
	}
}
