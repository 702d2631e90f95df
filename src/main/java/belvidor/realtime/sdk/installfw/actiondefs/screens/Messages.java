package belvidor.realtime.sdk.installfw.actiondefs.screens;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the screens, read from the messages bundle of this package.
 */
public final class Messages
{
	private static final String BUNDLE_NAME = "belvidor.realtime.sdk.installfw.actiondefs.screens.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages()
	{
	}

	/**
	 * Returns the text of the key as written, or "!key!" when the bundle lacks it.
	 */
	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}

	/**
	 * Returns the text of the key with the arguments filled in by MessageFormat.
	 */
	public static String getString(String key, Object... args)
	{
		return MessageFormat.format(getString(key), args);
	}
}
