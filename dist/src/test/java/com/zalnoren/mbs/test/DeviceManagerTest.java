/*
 * Checks the dm.* device manager commands against bundles that all run the DeviceEnd activator and
 * differ only in their Device-Category, Device-Pid and Driver-Id headers. setUp installs a lamp
 * device, a toaster device and a lamp driver, so the lamp is attached and the toaster stays idle.
 * Tests read that state back from command output. Tests that add drivers or change the devicem
 * settings undo the change in finally blocks. One test restarts the com.zalnoren.mbs.stubs bundle
 * and expects the lamp attachment to return.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class DeviceManagerTest {
	/**
	 * Its bundle id appears in the dm.dr output.
	 */
	private static Bundle driver;

	@BeforeClass
	public static void setUp() throws Exception {
		Platform.awaitGroup("dm");
		install("dm.lamp", "Device-Category", "lamp", "Device-Pid", "dm.lamp.1");
		install("dm.toaster", "Device-Category", "toaster", "Device-Pid", "dm.toaster.1");
		driver = install("dm.driver", "Device-Category", "lamp", "Driver-Id", "lamp.driver");
	}

	/** Installs a DeviceEnd bundle with the headers (name, value...). */
	private static Bundle install(String name, String... headers) throws Exception {
		// copyOf pads the four fixed entries with nulls up to 4 + headers.length; for example,
		// four caller values give an array of 8. arraycopy then fills slots 4 onward with the
		// caller's pairs.
		String[] all = java.util.Arrays.copyOf(new String[] { "Bundle-Activator", "com.zalnoren.mbs.test.bundles.DeviceEnd",
			"Import-Package", "org.osgi.framework,org.osgi.service.device" }, 4 + headers.length);
		System.arraycopy(headers, 0, all, 4, headers.length);
		// Every bundle carries the DeviceEnd class files, so only the headers decide whether it
		// acts as a device or a driver.
		return Platform.install(name, all, Platform.classFiles("com.zalnoren.mbs.test.bundles.DeviceEnd"));
	}

	@Test
	public void listsDrivers() {
		String out = Platform.run("dm.dr");
		// The service id varies, so it is matched as \d+; everything else, including trailing
		// spaces, must match exactly, and (?s) lets the pattern span lines.
		assertTrue(out, out.matches("(?s)1.  DRIVER_ID: lamp.driver \nInstalled by DM: false\nBundle ID: " + driver.getBundleId()
			+ "\nService ID: \\d+\nService Ranking: 0\n\ndriver attached to: \n   Device: lamp\n\n"));
		assertTrue(Platform.run("dm.devr").contains("driver attached to: \n   Device: lamp\ndriver registered no devices\n"));
	}

	@Test
	public void listsDevices() {
		String out = Platform.run("dm.dev");
		assertTrue(out, out.contains(" DEVICE : a lamp\nPID : dm.lamp.1\nDriver ID : lamp.driver\n"));
		assertTrue(out, out.contains(" DEVICE : a toaster\nPID : dm.toaster.1\nDriver ID : null\n") && out.contains("Category : [toaster]\n"));
	}

	@Test
	public void listsIdleDevices() throws Exception {
		String out = Platform.run("dm.idev");
		// Only the toaster is idle, because the lamp has the lamp driver attached.
		assertTrue(out, out.contains(" DEVICE : a toaster\n") && !out.contains("a lamp"));
		// With a toaster driver and a UPnP driver added, no device is left idle. The finally block
		// uninstalls both so other tests still see an idle toaster.
		Bundle toasters = install("dm.toasters", "Device-Category", "toaster", "Driver-Id", "toaster.driver");
		Bundle upnp = install("dm.upnp", "Device-Category", "UPnP", "Driver-Id", "upnp.driver");
		try {
			assertEquals("There are no idle devices in framework.\n", Platform.run("dm.idev"));
		} finally {
			toasters.uninstall();
			upnp.uninstall();
		}
	}

	@Test
	public void listsLocators() {
		assertEquals("There are no driver locators registered in framework.\n", Platform.run("dm.l"));
	}

	@Test
	public void showsAttachments() {
		String live = Platform.run("dm.at");
		assertTrue(live, live.contains(" DEVICE : a lamp\n") && live.contains("  Attached To:\n DRIVER_ID: lamp.driver \n"));
		assertTrue(Platform.run("dm.a").contains("Device PID: dm.lamp.1\nDriver  ID: lamp.driver\n"));
	}

	@Test
	public void showsTheSettings() throws Exception {
		// The four settings and the values the output shows before any configuration is applied.
		String settings = "devicem.idledriver.uninstall.timeout   : 300000 ms\ndevicem.check.dirty.drivers            : false\n"
			+ "devicem.unlog.attachments              : false\ndevicem.check.locators.identical.drvid : false\n";
		assertTrue(Platform.run("dm.i").startsWith(settings));
		String keys = "config.cr -e mbs.devicem.pid devicem.idledriver.uninstall.timeout %s devicem.check.dirty.drivers %s"
			+ " devicem.unlog.attachments %s devicem.check.locators.identical.drvid %s";
		// The expected text is derived from the defaults: 300000 becomes 7000 and each false
		// becomes true.
		String configured = settings.replace("300000", "7000").replace("false", "true");
		Platform.run(String.format(keys, "7000", "true", "true", "true"));
		try {
			// The expected text is the condition given to runUntil, and the returned output is
			// checked against it again.
			assertTrue(Platform.runUntil("dm.i", o -> o.startsWith(configured)).startsWith(configured));
		} finally {
			// The defaults are written back, and the test waits for them to show, so tests that
			// follow see the original settings.
			Platform.run(String.format(keys, "300000", "false", "false", "false"));
			Platform.runUntil("dm.i", o -> o.startsWith(settings));
		}
	}

	@Test
	public void answersAfterTheDeviceManagerComesBack() throws Exception {
		Bundle manager = Platform.bundle("com.zalnoren.mbs.stubs");
		// Stopping and starting the stubs bundle drops the device manager. The assertions then
		// require the lamp's driver to be attached again.
		manager.stop();
		manager.start();
		Platform.awaitGroup("dm");
		assertTrue(Platform.runUntil("dm.dev", o -> o.contains("Driver ID : lamp.driver")).contains(" DEVICE : a lamp\nPID : dm.lamp.1\n"));
		assertTrue(Platform.run("dm.dr").contains("driver attached to: \n   Device: lamp\n"));
	}
}
