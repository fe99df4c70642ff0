package com.tivoli.jmx.utils.logging;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A message catalog: the texts of one properties file under this package, read by key. A key
 * with no text throws MissingResourceException.
 */
public class CatUtil
{
	public static final CatUtil core = new CatUtil("core");
	public static final CatUtil timer = new CatUtil("timer");

	private ResourceBundle catalog;

	private CatUtil(String name)
	{
		catalog = ResourceBundle.getBundle("com.tivoli.jmx.utils.logging." + name);
	}

	public String getMessage(String key)
	{
		return catalog.getString(key);
	}

	/**
	 * Returns the text for the key with the argument put in place of {0}.
	 */
	public String getMessage(String key, Object arg)
	{
		return MessageFormat.format(catalog.getString(key), arg);
	}
}
