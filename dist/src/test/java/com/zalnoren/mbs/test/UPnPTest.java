/*
 * Exercises the upnp console commands against the devices present in the platform: a root device
 * listed as index 1 with one child device. The console keeps a current device, a service list, the
 * service in use, an action list and listeners from one call to the next. toTheRoot therefore
 * resets them before every test, and each test builds its selection in order (upnp.dev, upnp.serv,
 * upnp.use, upnp.actions) before acting. Indexes given to a command refer to the most recent
 * listing of that kind.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class UPnPTest {
	/**
	 * The exact line for the root device at index 1, compared against the whole output of several
	 * commands.
	 */
	private static final String ROOT = "     1 = Stand-in Calculator\n";

	@BeforeClass
	public static void setUp() throws Exception {
		Platform.awaitGroup("upnp");
	}

	@Before
	public void toTheRoot() {
		// upnp.c -s brings back devices that drivesTheControlPoint removes, upnp.r returns to the
		// top level, and upnp.u 1 drops listener 1 in case a test left it registered.
		Platform.run("upnp.c -s");
		Platform.run("upnp.r");
		Platform.run("upnp.u 1");
	}

	@Test
	public void browsesAndSelectsDevices() {
		assertEquals(ROOT, Platform.run("upnp.ls"));
		assertEquals(ROOT + "     2 = Stand-in Light\n", Platform.run("upnp.ls -a"));
		assertEquals(ROOT + "     2 = /---Stand-in Light\n", Platform.run("upnp.tree"));
		// upnp.dev N selects the Nth listed device and prints its children: from the top, 1
		// selects the root device and shows its child; the second call selects that child, which
		// has none.
		assertEquals("     1 = Stand-in Light\n", Platform.run("upnp.dev 1"));
		// With no index, upnp.p shows the current device; with index 1 it shows listed child 1,
		// which carries a parentUDN.
		assertTrue(Platform.run("upnp.p").contains("     UPnP.device.UDN          = :   uuid:stand-in-calculator\n"));
		assertTrue(Platform.run("upnp.p 1").contains("UPnP.device.parentUDN"));
		assertEquals("No child devices found.\n", Platform.run("upnp.dev 1"));
		// Each upnp.dev parent climbs one level and prints that level's list: first the root's
		// child, then the root itself.
		assertEquals("     1 = Stand-in Light\n", Platform.run("upnp.dev parent"));
		assertEquals(ROOT, Platform.run("upnp.dev parent"));
		assertTrue(Platform.run("upnp.ls -p").contains("     1's UPnP.device.friendlyName = :   Stand-in Calculator\n"));
		assertEquals(ROOT, Platform.run("upnp.r"));
	}

	@Test
	public void listsAndSelectsServices() {
		Platform.run("upnp.dev 1");
		assertEquals("     1 = Service: urn:upnp-org:serviceId:Calc\n          Provider: Stand-in Calculator: uuid:stand-in-calculator\n",
			Platform.run("upnp.serv"));
		assertTrue(Platform.run("upnp.serv -a").contains("Service: urn:upnp-org:serviceId:SwitchPower\n"));
		// upnp.serv -a replaced the listing, so the current device's services are listed again
		// before index 1 is used.
		Platform.run("upnp.serv");
		assertEquals("", Platform.run("upnp.use 1"));
		// Only one service was listed, so index 5 is rejected.
		assertEquals("Please input a valid service index.\n", Platform.run("upnp.use 5"));
	}

	@Test
	public void inspectsAService() {
		Platform.run("upnp.dev 1");
		Platform.run("upnp.serv");
		Platform.run("upnp.use 1");
		assertEquals("     1 = Add\n", Platform.run("upnp.actions"));
		String action = Platform.run("upnp.action 1");
		assertTrue(action, action.startsWith("     Name :         = Add\n     {argument 1}:  = A associated with var: A_ARG_TYPE_Operand\n"));
		assertTrue(action, action.contains("     {argument 2}:  = B associated with var: A_ARG_TYPE_Operand\n"));
		String vars = "     1 = A_ARG_TYPE_Operand java.lang.Integer\n     2 = Sum java.lang.Integer\n";
		assertEquals(vars, Platform.run("upnp.vars"));
		// upnp.v gives the same listing as upnp.vars.
		assertEquals(vars, Platform.run("upnp.v"));
	}

	@Test
	public void actsOnTheServiceInUse() throws Exception {
		// Adds a bundle built from the compiled TwoServices class, reached below as root device 2,
		// and uninstalls it in finally so later tests see only the original devices.
		Bundle two = Platform.install("upnp.two", new String[] { "Bundle-Activator", "com.zalnoren.mbs.test.bundles.TwoServices",
			"Import-Package", "org.osgi.framework,org.osgi.service.upnp" }, Platform.classFiles("com.zalnoren.mbs.test.bundles.TwoServices"));
		try {
			Platform.run("upnp.r");
			Platform.run("upnp.dev 2");
			Platform.run("upnp.serv");
			Platform.run("upnp.use 2");
			assertEquals("     1 = secondAction\n", Platform.run("upnp.actions"));
			// Switching the service in use clears the action list, so index 1 is rejected by both
			// upnp.action and upnp.invoke until upnp.actions lists the new service's actions.
			Platform.run("upnp.use 1");
			assertEquals("Please input a valid action index.\n", Platform.run("upnp.action 1"));
			assertEquals("Please input a valid action index.\n", Platform.run("upnp.invoke 1"));
			assertEquals("     1 = firstAction\n", Platform.run("upnp.actions"));
			assertEquals("Action completed and returned:\n     ran = first\n", Platform.run("upnp.invoke 1"));
		} finally {
			two.uninstall();
		}
	}

	@Test
	public void invokesAnAction() {
		// With no service selected yet, any action index is rejected.
		assertEquals("Please input a valid action index.\n", Platform.run("upnp.invoke 9"));
		Platform.run("upnp.dev 1");
		Platform.run("upnp.serv");
		Platform.run("upnp.use 1");
		Platform.run("upnp.actions");
		// Arguments are NAME=value pairs: A=2 and B=3 give Sum = 5, while leaving out B ends in an
		// execution error.
		assertEquals("Action completed and returned:\n     Sum = 5\n", Platform.run("upnp.invoke 1 A=2 B=3"));
		assertTrue(Platform.run("upnp.invoke 1 A=2").startsWith("Error while executing command: \n"));
	}

	@Test
	public void watchesEvents() {
		// The listener keeps the stream it was created with, so events raised by later commands
		// are written to this buffer rather than to the fresh buffers of later runs.
		ByteArrayOutputStream events = new ByteArrayOutputStream();
		assertEquals("Adding listener with index 1.\n     1 = Listener for all UPnP events\n", Platform.run("upnp.w all", events));
		Platform.run("upnp.dev 1");
		// After upnp.dev 1 selected the root device, index 1 names its listed child, so the second
		// listener watches that child device.
		assertTrue(Platform.run("upnp.w 1").startsWith("Adding listener with index 2.\n"));
		assertTrue(Platform.run("upnp.l").contains("     2 = Device Listener for uuid:stand-in-light\n"));
		Platform.run("upnp.serv");
		Platform.run("upnp.use 1");
		Platform.run("upnp.actions");
		// Adding 20 and 22 sets Sum to 42, which reaches the catch-all listener's buffer as an
		// event for the root device's service.
		Platform.run("upnp.invoke 1 A=20 B=22");
		assertTrue(events.toString(), events.toString().contains(
			"New Event: \nDevice: uuid:stand-in-calculator\nService: urn:upnp-org:serviceId:Calc\n     Variable: Sum    Value:  = 42\n"));
		// Removing listener 1 prints the listeners that remain.
		assertEquals("Successful unregistration.\n     2 = Device Listener for uuid:stand-in-light\n", Platform.run("upnp.u 1"));
		Platform.run("upnp.u 2");
		assertEquals("No registered listeners.\n", Platform.run("upnp.l"));
	}

	@Test
	public void drivesTheControlPoint() {
		// Removing root device 1 leaves nothing to list until upnp.c -s sends a search and the
		// device returns; index 7 matches no device.
		Platform.run("upnp.c -r 1");
		assertEquals("No child devices found.\n", Platform.run("upnp.ls"));
		assertEquals("M-SEARCH requests sequence will be sent asynchronously.\n", Platform.run("upnp.c -s"));
		assertEquals(ROOT, Platform.run("upnp.ls"));
		assertEquals("There is no device with the given index.\n", Platform.run("upnp.c -r 7"));
	}
}
