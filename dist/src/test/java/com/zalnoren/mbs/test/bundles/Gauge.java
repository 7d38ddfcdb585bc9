/*
 * Serves two status variables to a monitor: "count", an integer counter starting at 42 that a
 * reset sets to 0, and "name", the fixed text "gauge".
 */
package com.zalnoren.mbs.test.bundles;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.monitor.Monitorable;
import org.osgi.service.monitor.StatusVariable;

/** A test bundle's activator: registers a Monitorable "test.gauge" with a resettable counter and a fixed name. */
public class Gauge implements BundleActivator, Monitorable {
	private int count = 42;

	public void start(BundleContext context) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("service.pid", "test.gauge");
		context.registerService(Monitorable.class.getName(), this, props);
	}

	public void stop(BundleContext context) {
	}

	public String[] getStatusVariableNames() {
		return new String[] { "count", "name" };
	}

	public StatusVariable getStatusVariable(String id) {
		// Any ID other than "count" is answered as a string variable with that ID and the value
		// "gauge".
		return "count".equals(id) ? new StatusVariable(id, StatusVariable.CM_CC, count) : new StatusVariable(id, StatusVariable.CM_SI, "gauge");
	}

	/**
	 * No variable sends change notices, so a monitor has to read the values itself.
	 */
	public boolean notifiesOnChange(String id) {
		return false;
	}

	public boolean resetStatusVariable(String id) {
		// Only "count" can be reset; any other ID leaves the counter as it is and returns false.
		count = "count".equals(id) ? 0 : count;
		return "count".equals(id);
	}

	public String getDescription(String id) {
		return "count".equals(id) ? "How many" : "The name";
	}
}
