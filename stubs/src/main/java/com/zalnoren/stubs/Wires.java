/* Stand-in for a WireAdmin (none usable is served): it holds the wires it creates, each carrying the
 * properties that the specification gives it, and a wire is connected while a Producer and a Consumer
 * with its PIDs are registered. Values are not passed along the wires. */
package com.zalnoren.stubs;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.wireadmin.Consumer;
import org.osgi.service.wireadmin.Producer;
import org.osgi.service.wireadmin.Wire;
import org.osgi.service.wireadmin.WireAdmin;
import org.osgi.service.wireadmin.WireConstants;

class Wires implements WireAdmin {
	private final BundleContext context;
	private final List<WireImpl> wires = new CopyOnWriteArrayList<WireImpl>();
	private final AtomicLong next = new AtomicLong(1);

	Wires(BundleContext context) {
		this.context = context;
	}

	public Wire createWire(String producerPID, String consumerPID, Dictionary properties) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		for (Object key : java.util.Collections.list(properties.keys())) {
			props.put((String) key, properties.get(key));
		}
		props.put(WireConstants.WIREADMIN_PID, "wire." + next.getAndIncrement());
		props.put(WireConstants.WIREADMIN_PRODUCER_PID, producerPID);
		props.put(WireConstants.WIREADMIN_CONSUMER_PID, consumerPID);
		WireImpl wire = new WireImpl(props);
		wires.add(wire);
		return wire;
	}

	public void deleteWire(Wire wire) {
		wires.remove(wire);
	}

	/**
	 * This stub leaves the wire's properties as they are, unlike WireAdmin, whose updateWire
	 * replaces them with the given ones and sends a WIRE_UPDATED event.
	 */
	public void updateWire(Wire wire, Dictionary properties) {
	}

	/** @return the wires whose properties match the filter (all for null), or null when none does. */
	public Wire[] getWires(String filter) throws InvalidSyntaxException {
		Filter f = filter == null ? null : FrameworkUtil.createFilter(filter);
		List<Wire> found = new ArrayList<Wire>();
		for (WireImpl wire : wires) {
			if (f == null || f.match(wire.properties)) {
				found.add(wire);
			}
		}
		return found.isEmpty() ? null : found.toArray(new Wire[found.size()]);
	}

	/** @return whether a service of the class with the PID is registered. */
	private boolean registered(Class<?> type, Object pid) {
		try {
			return context.getServiceReferences(type.getName(), "(" + Constants.SERVICE_PID + "=" + pid + ")") != null;
		} catch (InvalidSyntaxException e) {
			return false;
		}
	}

	private class WireImpl implements Wire {
		final Hashtable<String, Object> properties;

		WireImpl(Hashtable<String, Object> properties) {
			this.properties = properties;
		}

		public boolean isValid() {
			return wires.contains(this);
		}

		public boolean isConnected() {
			return isValid() && registered(Producer.class, properties.get(WireConstants.WIREADMIN_PRODUCER_PID))
				&& registered(Consumer.class, properties.get(WireConstants.WIREADMIN_CONSUMER_PID));
		}

		public Class[] getFlavors() {
			return null;
		}

		public void update(Object value) {
		}

		public Object poll() {
			return null;
		}

		public Object getLastValue() {
			return null;
		}

		public Dictionary getProperties() {
			return properties;
		}

		public boolean hasScope(String name) {
			return true;
		}

		public String[] getScope() {
			return null;
		}
	}
}
