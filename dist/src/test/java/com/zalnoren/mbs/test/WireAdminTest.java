/*
 * Checks the wire admin console commands wa.c, wa.ls and wa.d against one producer bundle with PID
 * p1 and one consumer bundle with PID c1, both installed once for the whole class from the WireEnd
 * activator. Each test makes a wire with create, compares the text that Platform.run returns for
 * the commands, and deletes the wire with wa.d at its end. The tests share the two bundles, so the
 * test that stops them starts them again in a finally block.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class WireAdminTest {
	private static Bundle producer;
	private static Bundle consumer;

	@BeforeClass
	public static void setUp() throws Exception {
		Platform.awaitGroup("wa");
		producer = end("producer", "p1");
		consumer = end("consumer", "c1");
	}

	/**
	 * Installs a bundle named wa.<pid> whose headers are given as name, value pairs; WireEnd reads
	 * Wire-End to register a Producer or a Consumer, and Wire-Pid for its service.pid.
	 */
	private static Bundle end(String end, String pid) throws Exception {
		Object[] classes = Platform.classFiles("com.zalnoren.mbs.test.bundles.WireEnd");
		return Platform.install("wa." + pid, new String[] { "Bundle-Activator", "com.zalnoren.mbs.test.bundles.WireEnd",
			"Import-Package", "org.osgi.framework,org.osgi.service.wireadmin", "Wire-End", end, "Wire-Pid", pid }, classes);
	}

	/** Creates a wire from p1 to c1 and returns its PID. */
	private static String create(String filter) {
		Platform.run("wa.c " + filter + " p1 c1");
		// The pattern is anchored at the end of the whole listing, so it takes the last wire from
		// p1 to c1; this relies on wa.ls printing the wire just created last.
		Matcher m = Pattern.compile("wireadmin.pid: (\\S+)\nwireadmin.producer.pid: p1\nwireadmin.consumer.pid: c1\nSTATUS: \\S+\n\n$")
			.matcher(Platform.run("wa.ls"));
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void listsAndFindsWires() throws Exception {
		String wire = create("");
		String all = Platform.run("wa.ls");
		assertTrue(all, all.endsWith("wireadmin.pid: " + wire + "\nwireadmin.producer.pid: p1\nwireadmin.consumer.pid: c1\nSTATUS: CONNECTED\n\n"));
		assertTrue(Platform.run("wa.ls -p p1").contains(wire));
		assertTrue(Platform.run("wa.ls -c c1").contains(wire));
		assertEquals("No valid wire(s) matching the search condition.\n", Platform.run("wa.ls -c nosuch"));
		assertTrue(Platform.run("wa.ls -w " + wire).startsWith("wireadmin.pid: " + wire + "\n"));
		// Stopping a bundle unregisters its services, so each stop and start below changes which
		// end the status reports as not registered.
		consumer.stop();
		try {
			assertTrue(Platform.run("wa.ls -w " + wire).contains("STATUS: NOT CONNECTED - CONSUMER IS NOT REGISTERED\n"));
			assertTrue(Platform.run("wa.ls -d -p p1").contains(wire));
			// While c1 is stopped, wa.ls -d finds the wire by producer p1 but prints nothing at
			// all for consumer c1.
			assertEquals("", Platform.run("wa.ls -d -c c1"));
			producer.stop();
			assertTrue(Platform.run("wa.ls -w " + wire).contains("STATUS: NOT CONNECTED - BOTH ARE NOT REGISTERED\n"));
			consumer.start();
			assertTrue(Platform.run("wa.ls -w " + wire).contains("STATUS: NOT CONNECTED - PRODUCER IS NOT REGISTERED\n"));
			assertTrue(Platform.run("wa.ls -d -c c1").contains(wire));
		} finally {
			// Starting a bundle that is already active does nothing, so both calls can run
			// whichever assertion failed, and later tests find both ends registered.
			consumer.start();
			producer.start();
		}
		Platform.run("wa.d " + wire);
	}

	@Test
	public void inspectsProducersAndConsumers() {
		String wire = create("");
		assertTrue(Platform.run("wa.ls -p").contains("p1\n"));
		assertTrue(Platform.run("wa.ls -c").contains("c1\n"));
		assertTrue(Platform.run("wa.ls -i -p p1").startsWith("wireadmin.producer.flavors:\n  class java.lang.String\nConnected to:\n"));
		assertTrue(Platform.run("wa.ls -i -c c1").contains(wire + " Producer is: p1\n"));
		assertEquals("No registered service(s).\n", Platform.run("wa.ls -i -p nosuch"));
		Platform.run("wa.d " + wire);
	}

	@Test
	public void createsAWire() {
		String wire = create("(a=b)");
		assertTrue(Platform.run("wa.ls -w " + wire).contains("wireadmin.filter: (a=b)\n"));
		Platform.run("wa.d " + wire);
	}

	@Test
	public void deletesAWire() {
		String wire = create("");
		Platform.run("wa.d " + wire);
		assertEquals("No valid wire(s) matching the search condition.\n", Platform.run("wa.ls -w " + wire));
		assertTrue(Platform.run("wa.d nosuch").contains("nosuch"));
	}
}
