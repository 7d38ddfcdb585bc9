/* Stand-in for the platform's annotated command group base (used only by ng/, which nothing runs):
 * the members ng/ calls, with plain bodies and no argument parser or dispatcher. */
package com.zalnoren.util.pcommands;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class AnnotatedCommands extends AbstractCommands {
	protected BundleContext bundleContext;
	private final Map<Class<?>, ServiceTracker<?, ?>> trackers = new HashMap<Class<?>, ServiceTracker<?, ?>>();

	protected AnnotatedCommands(BundleContext context, String groupName, String description) {
		this.bundleContext = context;
	}

	protected void println(String format, Object... args) {
		System.out.println(String.format(format, args));
	}

	protected void print(String format, Object... args) {
		System.out.print(String.format(format, args));
	}

	protected void dashLine() {
		dashLine(80);
	}

	protected void dashLine(int length) {
		PCommandsUtils.printChars(System.out, '-', length, true);
	}

	protected <T> T getService(Class<T> clazz) {
		ServiceReference<T> ref = bundleContext.getServiceReference(clazz);
		return ref == null ? null : bundleContext.getService(ref);
	}

	@SuppressWarnings("unchecked")
	protected synchronized <T> ServiceTracker<T, T> getServiceTracker(Class<T> clazz) {
		ServiceTracker<T, T> tracker = (ServiceTracker<T, T>) trackers.get(clazz);
		if (tracker == null) {
			tracker = new ServiceTracker<T, T>(bundleContext, clazz, null);
			tracker.open();
			trackers.put(clazz, tracker);
		}
		return tracker;
	}

	protected String getValueString(Object value) {
		if (value != null && value.getClass().isArray()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < Array.getLength(value); i++) {
				sb.append(i == 0 ? "" : ", ").append(getValueString(Array.get(value, i)));
			}
			return sb.toString();
		}
		return String.valueOf(value);
	}
}
