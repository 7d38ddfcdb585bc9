package com.zalnoren.mbs.test.bundles;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.device.Constants;
import org.osgi.service.device.Device;
import org.osgi.service.device.Driver;

/**
 * A test bundle's activator: registers a device (a service with a DEVICE_CATEGORY) of category
 * Device-Category with PID Device-Pid, or,
 * with a Driver-Id header, a Driver of that ID that matches the devices of category Device-Category.
 */
public class DeviceEnd implements BundleActivator, Driver {
	/**
	 * The Device-Category header; a driver matches devices of this category, and toString returns
	 * it.
	 */
	private String category;

	public void start(BundleContext context) {
		Dictionary<String, String> headers = context.getBundle().getHeaders();
		category = headers.get("Device-Category");
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The Driver-Id header decides the role, so one bundle registers either a driver or a
		// device, never both.
		if (headers.get("Driver-Id") != null) {
			props.put(Constants.DRIVER_ID, headers.get("Driver-Id"));
			context.registerService(Driver.class.getName(), this, props);
		} else {
			// Given as a String array, the only form match accepts.
			props.put(Constants.DEVICE_CATEGORY, new String[] { category });
			props.put(Constants.DEVICE_DESCRIPTION, "a " + category);
			props.put("service.pid", headers.get("Device-Pid"));
			// Registered as Object, not Device; only the DEVICE_CATEGORY property marks it as a
			// device.
			context.registerService(Object.class.getName(), this, props);
		}
	}

	public void stop(BundleContext context) {
	}

	public int match(ServiceReference reference) {
		Object categories = reference.getProperty(Constants.DEVICE_CATEGORY);
		// Compares only the first category; a category given as a plain String, not an array,
		// never matches.
		return categories instanceof String[] && category.equals(((String[]) categories)[0]) ? 1 : Device.MATCH_NONE;
	}

	public String attach(ServiceReference reference) {
		// In the Device Access API, null means this driver took the device and refers it to no
		// other driver.
		return null;
	}

	@Override
	public String toString() {
		return category;
	}
}
