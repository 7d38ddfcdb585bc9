/* Stand-in for the platform's property helper: reads a framework property (or a system property). */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public class PropertyUtils {
	/** @return the framework property, or null when it is unset. */
	public static String getProperty(BundleContext context, String key) {
		return context.getProperty(key);
	}
}
