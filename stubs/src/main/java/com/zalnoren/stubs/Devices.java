/* Stand-in for the platform's device manager: the ManagedService "mbs.devicem.pid" and the parts
 * behind it, shaped as the dm group reads them by reflection (the static settings, the device
 * manager with its container, logger and uninstaller, and one cover class for devices, drivers and
 * locators). It tracks Device services, Drivers and DriverLocators, attaches each idle device to
 * the driver whose match is best, and logs each attachment (device PID to driver ID). Drivers are
 * not downloaded through the locators. */
package com.zalnoren.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.device.Device;
import org.osgi.service.device.Driver;
import org.osgi.service.device.DriverLocator;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class Devices implements ManagedService {
	/** Whether locators are asked to check that driver IDs are identical (setting devicem.check.locators.identical.drvid). */
	static boolean checkLocators;
	/** How long an idle driver bundle installed by the device manager stays (setting devicem.idledriver.uninstall.timeout). */
	static long IDLE_DRIVER_UNINSTALL_TIME_OUT = 300000;

	private final DeviceManager deviceManager;

	Devices(BundleContext context) {
		deviceManager = new DeviceManager(context);
	}

	void close() {
		deviceManager.container.close();
	}

	/** Takes each setting that the configuration holds; the others stay as they are. */
	public void updated(Dictionary<String, ?> properties) {
		if (properties == null) {
			return;
		}
		checkLocators = flag(properties, "devicem.check.locators.identical.drvid", checkLocators);
		Object timeOut = properties.get("devicem.idledriver.uninstall.timeout");
		if (timeOut != null) {
			IDLE_DRIVER_UNINSTALL_TIME_OUT = Long.parseLong(String.valueOf(timeOut));
		}
		DriverUninstaller.checkDirtyDrivers = flag(properties, "devicem.check.dirty.drivers", DriverUninstaller.checkDirtyDrivers);
		AttachmentLog.unlogAttachments = flag(properties, "devicem.unlog.attachments", AttachmentLog.unlogAttachments);
	}

	/** @return whether the setting is "true", or the current value where the configuration does not hold it. */
	private static boolean flag(Dictionary<String, ?> properties, String key, boolean current) {
		Object value = properties.get(key);
		return value == null ? current : "true".equals(String.valueOf(value));
	}

	static class DeviceManager {
		final Container container;
		final AttachmentLog logger = new AttachmentLog();
		final DriverUninstaller uninstaller = new DriverUninstaller();

		DeviceManager(BundleContext context) {
			container = new Container(context, logger);
		}
	}

	/** The log of attachments: device PID to driver ID. */
	static class AttachmentLog {
		/** Whether attachments are left out of the log (setting devicem.unlog.attachments). */
		static boolean unlogAttachments;
		private final Hashtable<Object, Object> log = new Hashtable<Object, Object>();

		Hashtable<Object, Object> getAttachmentsLog() {
			return log;
		}
	}

	/** Would uninstall idle driver bundles that the device manager installed; it installs none. */
	static class DriverUninstaller {
		/** Whether driver bundles are checked for leftovers (setting devicem.check.dirty.drivers). */
		static boolean checkDirtyDrivers;

		int howInstalledByDM() {
			return 0;
		}
	}

	/** A device, a driver or a locator as the device manager sees it. */
	static class Cover {
		final String name;
		final Bundle bundle;
		final Long serviceID;
		final int serviceRanking;
		final Object realService;
		final String pid;
		final String[] categories;
		private final ServiceReference<?> reference;
		final List<Cover> attachments = new ArrayList<Cover>();

		Cover(ServiceReference<?> reference, Object service, String name) {
			this.reference = reference;
			this.realService = service;
			this.name = name;
			bundle = reference.getBundle();
			serviceID = (Long) reference.getProperty(Constants.SERVICE_ID);
			Object rank = reference.getProperty(Constants.SERVICE_RANKING);
			serviceRanking = rank instanceof Integer ? (Integer) rank : 0;
			pid = (String) reference.getProperty(Constants.SERVICE_PID);
			Object category = reference.getProperty(org.osgi.service.device.Constants.DEVICE_CATEGORY);
			categories = category instanceof String[] ? (String[]) category : category == null ? null : new String[] { category.toString() };
		}

		/** @return 2 when attached, 1 otherwise. */
		int getCoverState() {
			return attachments.isEmpty() ? 1 : 2;
		}

		Object[] getAttachments() {
			return attachments.toArray();
		}

		boolean isInstalledByDM() {
			return false;
		}

		Object getProperty(String key) {
			return reference.getProperty(key);
		}
	}

	static class Container implements ServiceTrackerCustomizer<Object, Cover> {
		private final BundleContext context;
		private final AttachmentLog logger;
		/** The devices by service reference. */
		final Hashtable<ServiceReference<?>, Cover> devices = new Hashtable<ServiceReference<?>, Cover>();
		private final List<Cover> drivers = new ArrayList<Cover>();
		private final List<Cover> locators = new ArrayList<Cover>();
		private final List<ServiceTracker<Object, Cover>> trackers = new ArrayList<ServiceTracker<Object, Cover>>();

		Container(BundleContext context, AttachmentLog logger) {
			this.context = context;
			this.logger = logger;
			for (String filter : new String[] { "(objectClass=" + DriverLocator.class.getName() + ")",
				"(objectClass=" + Driver.class.getName() + ")",
				"(|(objectClass=" + Device.class.getName() + ")(" + org.osgi.service.device.Constants.DEVICE_CATEGORY + "=*))" }) {
				try {
					ServiceTracker<Object, Cover> tracker = new ServiceTracker<Object, Cover>(context, context.createFilter(filter), this);
					trackers.add(tracker);
					tracker.open();
				} catch (InvalidSyntaxException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}

		void close() {
			for (ServiceTracker<Object, Cover> tracker : trackers) {
				tracker.close();
			}
		}

		private static boolean is(ServiceReference<?> reference, Class<?> type) {
			for (String name : (String[]) reference.getProperty(Constants.OBJECTCLASS)) {
				if (name.equals(type.getName())) {
					return true;
				}
			}
			return false;
		}

		public synchronized Cover addingService(ServiceReference<Object> reference) {
			Object service = context.getService(reference);
			if (is(reference, DriverLocator.class)) {
				Cover locator = new Cover(reference, service, null);
				locators.add(locator);
				return locator;
			}
			if (is(reference, Driver.class)) {
				Cover driver = new Cover(reference, service, String.valueOf(reference.getProperty(org.osgi.service.device.Constants.DRIVER_ID)));
				drivers.add(driver);
				attachIdle();
				return driver;
			}
			Object description = reference.getProperty(org.osgi.service.device.Constants.DEVICE_DESCRIPTION);
			Cover device = new Cover(reference, service, description != null ? description.toString() : String.valueOf(service));
			devices.put(reference, device);
			attach(device);
			return device;
		}

		public void modifiedService(ServiceReference<Object> reference, Cover cover) {
		}

		public synchronized void removedService(ServiceReference<Object> reference, Cover cover) {
			locators.remove(cover);
			drivers.remove(cover);
			devices.remove(reference);
			for (Cover other : cover.attachments) {
				other.attachments.remove(cover);
			}
			cover.attachments.clear();
			context.ungetService(reference);
			attachIdle();
		}

		private void attachIdle() {
			for (Cover device : new ArrayList<Cover>(devices.values())) {
				if (device.attachments.isEmpty()) {
					attach(device);
				}
			}
		}

		/** Attaches the device to the driver whose match is best (then whose ranking is highest). */
		private void attach(Cover device) {
			Cover best = null;
			int bestMatch = Device.MATCH_NONE;
			for (Cover driver : drivers) {
				try {
					int match = ((Driver) driver.realService).match(device.reference);
					// No DriverSelector is consulted here. On equal match and ranking the driver
					// tracked first stays, where an OSGi device manager prefers the lowest service
					// ID.
					if (match > bestMatch || (match == bestMatch && best != null && driver.serviceRanking > best.serviceRanking)) {
						best = match > Device.MATCH_NONE ? driver : null;
						bestMatch = match;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				// A referral returned by attach is dropped here and the device stays idle. An OSGi
				// device manager goes on to locate and try the referred driver.
				if (best != null && ((Driver) best.realService).attach(device.reference) == null) {
					device.attachments.add(best);
					best.attachments.add(device);
					if (!AttachmentLog.unlogAttachments) {
						logger.getAttachmentsLog().put(device.pid != null ? device.pid : device.name, best.name);
					}
				} else if (best == null && device.realService instanceof Device) {
					((Device) device.realService).noDriverFound();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		synchronized Enumeration<Cover> getLocators() {
			return Collections.enumeration(new ArrayList<Cover>(locators));
		}

		/** @return the devices that no driver is attached to, or null when there are none. */
		synchronized Enumeration<Cover> getIdleDevices() {
			List<Cover> idle = new ArrayList<Cover>();
			for (Cover device : devices.values()) {
				if (device.attachments.isEmpty()) {
					idle.add(device);
				}
			}
			return idle.isEmpty() ? null : Collections.enumeration(idle);
		}

		synchronized Enumeration<Cover> getAllDevices() {
			return Collections.enumeration(new ArrayList<Cover>(devices.values()));
		}

		synchronized Enumeration<Cover> getAllDrivers() {
			return Collections.enumeration(new ArrayList<Cover>(drivers));
		}
	}
}
