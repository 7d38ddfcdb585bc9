/* Stand-in for the platform's message base class: the Messages classes of the groups extend it, and
 * fmt fills a message's {n} placeholders as java.text.MessageFormat does. */
package com.zalnoren.util.propertiesfile;

import java.text.MessageFormat;

public class NLS {
	protected NLS() {
	}

	/**
	 * @return the pattern with its {n} placeholders filled from args (args may be null). The callers
	 *         quote values as in "Unknown command '{0}'!", so a single quote stays as it is.
	 */
	public static String fmt(String pattern, Object... args) {
		return new MessageFormat(pattern.replace("'", "''")).format(args);
	}
}
