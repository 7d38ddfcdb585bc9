package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class DeviceManagerTest {
	private static Bundle driver;

	@BeforeClass
	public static void setUp() throws Exception {
		Platform.awaitGroup("dm");
		String[] common = { "Bundle-Activator", "com.zalnoren.mbs.test.bundles.DeviceEnd",
			"Import-Package", "org.osgi.framework,org.osgi.service.device" };
		Object[] classes = Platform.classFiles("com.zalnoren.mbs.test.bundles.DeviceEnd");
		Platform.install("dm.lamp", concat(common, "Device-Category", "lamp", "Device-Pid", "dm.lamp.1"), classes);
		Platform.install("dm.toaster", concat(common, "Device-Category", "toaster", "Device-Pid", "dm.toaster.1"), classes);
		driver = Platform.install("dm.driver", concat(common, "Device-Category", "lamp", "Driver-Id", "lamp.driver"), classes);
	}

	private static String[] concat(String[] a, String... b) {
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	public void listsDrivers() {
		String out = Platform.run("dm.dr");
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
	public void listsIdleDevices() {
		String out = Platform.run("dm.idev");
		assertTrue(out, out.contains(" DEVICE : a toaster\n") && !out.contains("a lamp"));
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
	public void showsTheSettings() {
		assertTrue(Platform.run("dm.i").startsWith("devicem.idledriver.uninstall.timeout   : 300000 ms\n"
			+ "devicem.check.dirty.drivers            : false\n"));
	}

	@Test
	public void answersAfterTheDeviceManagerComesBack() throws Exception {
		Bundle manager = Platform.bundle("com.zalnoren.mbs.stubs");
		manager.stop();
		manager.start();
		Platform.awaitGroup("dm");
		assertTrue(Platform.runUntil("dm.dev", o -> o.contains("Driver ID : lamp.driver")).contains(" DEVICE : a lamp\nPID : dm.lamp.1\n"));
		assertTrue(Platform.run("dm.dr").contains("driver attached to: \n   Device: lamp\n"));
	}
}
