/* Stand-in for the platform's log helper: writes through the LogService while one is registered. */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

public class Log {
	private final ServiceTracker<LogService, LogService> tracker;

	public Log(BundleContext context) {
		tracker = new ServiceTracker<LogService, LogService>(context, LogService.class, null);
		tracker.open();
	}

	public void error(String message, Throwable t) {
		log(LogService.LOG_ERROR, message, t);
	}

	public void warning(String message, Throwable t) {
		log(LogService.LOG_WARNING, message, t);
	}

	private void log(int level, String message, Throwable t) {
		LogService log = tracker.getService();
		if (log != null) {
			log.log(level, message, t);
		}
	}

	public void close() {
		tracker.close();
	}
}
