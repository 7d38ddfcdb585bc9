/*
 * Builds a UPnP device and its two services out of dynamic proxies, each answering only a few
 * methods by name and null to all others, and registers the device with its UDN, names, maker and
 * type. The device hands out both services from one array, each service has one action, and
 * invoking an action returns a table naming the service it belongs to.
 */
package com.zalnoren.mbs.test.bundles;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;

/**
 * A test bundle's activator: registers the UPnP device "Two Services", whose services "first" and
 * "second" each have one action (firstAction, secondAction) that returns {ran=its service}.
 */
public class TwoServices implements BundleActivator {
	public void start(BundleContext context) {
		UPnPService[] services = { service("first"), service("second") };
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put(UPnPDevice.UDN, "uuid:two-services");
		props.put(UPnPDevice.FRIENDLY_NAME, "Two Services");
		props.put(UPnPDevice.MODEL_NAME, "Two Services");
		props.put(UPnPDevice.MANUFACTURER, "Test");
		props.put(UPnPDevice.TYPE, "urn:test:device:Two:1");
		// getService picks by ID: "first" gives the first service, any other ID the second.
		context.registerService(UPnPDevice.class.getName(), proxy(UPnPDevice.class, (p, m, a) -> m.getName().equals("getServices")
			? services : m.getName().equals("getService") ? services["first".equals(a[0]) ? 0 : 1] : null), props);
	}

	public void stop(BundleContext context) {
	}

	private static UPnPService service(String id) {
		// Every invoke makes a new table, e.g. {ran=second} for the action of service "second",
		// whatever arguments it gets.
		UPnPAction action = proxy(UPnPAction.class, (p, m, a) -> m.getName().equals("getName") ? id + "Action"
			: m.getName().equals("invoke") ? new Hashtable<String, String>(Collections.singletonMap("ran", id)) : null);
		return proxy(UPnPService.class, (p, m, a) -> m.getName().equals("getId") ? id
			: m.getName().equals("getActions") ? new UPnPAction[] { action } : null);
	}

	/**
	 * Wraps the handler in a proxy of the one interface, loaded by that interface's class loader,
	 * and casts it to that type.
	 */
	private static <T> T proxy(Class<T> type, InvocationHandler answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, answers));
	}
}
