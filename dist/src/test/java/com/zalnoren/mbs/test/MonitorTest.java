/*
 * Checks the Monitor console commands against the running framework. setUp installs and starts a
 * bundle whose activator is the compiled Gauge test class. It then polls Monitor.ms until
 * test.gauge is listed, so each test can assume that monitorable exists. The tests list
 * monitorables, print status variables and reset them, matching the printed text.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MonitorTest {
	@BeforeClass
	public static void setUp() throws Exception {
		// Polls help for up to 15 seconds until the Monitor group appears, so the commands below
		// have been registered before they are used.
		Platform.awaitGroup("Monitor");
		Platform.install("monitor.gauge", new String[] { "Bundle-Activator", "com.zalnoren.mbs.test.bundles.Gauge",
			"Import-Package", "org.osgi.framework,org.osgi.service.monitor" }, Platform.classFiles("com.zalnoren.mbs.test.bundles.Gauge"));
		// The activator's registration can lag behind the bundle start, so this reruns the listing
		// every 100 ms until it names test.gauge; it returns without failing if that never
		// happens.
		Platform.runUntil("Monitor.ms", o -> o.contains("test.gauge"));
	}

	@Test
	public void listsMonitorables() {
		// (?s) lets .* span lines, so this needs a line exactly "Monitorables IDs", then later a
		// numbered line such as "3: test.gauge".
		assertTrue(Platform.run("Monitor.ms").matches("(?s).*Monitorables IDs\n.*\n\\d+: test.gauge\n.*"));
		String variables = "ID: test.gauge\nStatus Variables: count, name\n";
		assertTrue(Platform.run("Monitor.ms -s").contains(variables));
		assertTrue(Platform.run("Monitor.ms test.gauge").contains(variables));
	}

	@Test
	public void viewsStatusVariables() {
		String paths = Platform.run("Monitor.sv");
		assertTrue(paths, paths.contains(": test.gauge/count\n") && paths.contains(": test.gauge/name\n"));
		String details = Platform.run("Monitor.sv -d");
		assertTrue(details, details.contains("Monitorable: test.gauge\nID: name\nType: String\n") && details.contains("Value: gauge\n"));
		assertTrue(details, details.contains("Description: The name\n"));
		String one = Platform.run("Monitor.sv test.gauge/name");
		assertTrue(one, one.contains("ID: name\n") && one.contains("Description: The name\n"));
		assertEquals("Invalid parameters count.\n", Platform.run("Monitor.sv a/b c/d"));
	}

	@Test
	public void resetsAStatusVariable() {
		assertEquals("The Monitorable could successfully reset the StatusVariable.\n", Platform.run("Monitor.r test.gauge/count"));
		assertTrue(Platform.run("Monitor.sv test.gauge/count").contains("Value: 0\n"));
		// Reset works on count, which then reads 0, but name refuses it and gets a different
		// reply.
		assertEquals("The Monitorable could not reset the StatusVariable.\n", Platform.run("Monitor.r test.gauge/name"));
	}
}
