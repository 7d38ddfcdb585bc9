/*
 * Serves as either end of a wire in the wire admin tests, chosen by the bundle's headers when it
 * starts. It registers itself only under the Producer or the Consumer interface, with service.pid
 * from Wire-Pid and String as its only flavor. As a producer it answers each poll with "value";
 * the other callbacks do nothing.
 */
package com.zalnoren.mbs.test.bundles;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.wireadmin.Consumer;
import org.osgi.service.wireadmin.Producer;
import org.osgi.service.wireadmin.Wire;
import org.osgi.service.wireadmin.WireConstants;

/** A test bundle's activator: registers a Producer or a Consumer (header Wire-End) under the PID of header Wire-Pid. */
public class WireEnd implements BundleActivator, Producer, Consumer {
	public void start(BundleContext context) {
		// Any Wire-End other than "producer", a missing one too, makes a consumer.
		boolean producer = "producer".equals(context.getBundle().getHeaders().get("Wire-End"));
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("service.pid", context.getBundle().getHeaders().get("Wire-Pid"));
		// The flavors go under the producer or the consumer key to match the role registered
		// below.
		props.put(producer ? WireConstants.WIREADMIN_PRODUCER_FLAVORS : WireConstants.WIREADMIN_CONSUMER_FLAVORS, new Class[] { String.class });
		context.registerService(producer ? Producer.class.getName() : Consumer.class.getName(), this, props);
	}

	public void stop(BundleContext context) {
	}

	public Object polled(Wire wire) {
		return "value";
	}

	public void consumersConnected(Wire[] wires) {
	}

	public void updated(Wire wire, Object value) {
	}

	public void producersConnected(Wire[] wires) {
	}
}
