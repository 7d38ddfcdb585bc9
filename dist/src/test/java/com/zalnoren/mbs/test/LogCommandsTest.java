/*
 * Checks the log.* commands on entries written by log(), which calls LogService.log(int, String)
 * on the log.test bundle's context through Platform.call. Levels 1, 3 and 4 show up as ERROR, INFO
 * and DEBUG. Every row starts with # and the bundle id. log.mark hides older entries until
 * log.unmark.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class LogCommandsTest {
	private static Bundle bundle;

	@BeforeClass
	public static void setUp() throws Exception {
		Platform.awaitGroup("log");
		bundle = Platform.install("log.test", new String[0]);
	}

	/**
	 * The Class array selects the log(int, String) overload.
	 */
	private static void log(int level, String message) throws Exception {
		Platform.call(bundle.getBundleContext(), "org.osgi.service.log.LogService", "log",
			new Class<?>[] { int.class, String.class }, level, message);
	}

	@Test
	public void viewsFilteredEntries() throws Exception {
		log(1, "disk is on fire");
		log(3, "disk is fine");
		// Every row of a -b listing must begin with this tag and a space.
		String id = "#" + bundle.getBundleId();
		String all = Platform.run("log.ls -b log.test");
		assertTrue(all, all.contains("ERROR  -  disk is on fire") && all.contains("INFO   -  disk is fine"));
		for (String line : all.trim().split("\n")) {
			assertTrue(line, line.startsWith(id + " "));
		}
		// -b takes a bundle id here and a symbolic name above.
		String errors = Platform.run("log.error -b " + bundle.getBundleId());
		assertTrue(errors, errors.contains("disk is on fire") && !errors.contains("disk is fine"));
		// -n 1 keeps only the newest entry, the one logged last.
		String last = Platform.run("log.ls -n 1 -b log.test");
		assertEquals(1, last.trim().split("\n").length);
		assertTrue(last, last.contains("disk is fine"));
	}

	@Test
	public void keepsDebugEntries() throws Exception {
		log(4, "disk is spinning");
		String debug = Platform.run("log.debug -b log.test");
		assertTrue(debug, debug.contains("DEBUG  -  disk is spinning") && !debug.contains("disk is on fire"));
		// -d adds debug entries to log.ls.
		assertTrue(Platform.run("log.ls -d -b log.test").contains("disk is spinning"));
	}

	@Test
	public void markShowsOnlyNewerEntries() throws Exception {
		log(3, "before the mark");
		// The 5 ms sleeps on each side keep both entry times away from the mark's time.
		Thread.sleep(5);
		assertTrue(Platform.run("log.mark").startsWith("Showing logs newer than: "));
		Thread.sleep(5);
		log(3, "after the mark");
		String marked = Platform.run("log.ls -b log.test");
		assertTrue(marked, marked.contains("after the mark") && !marked.contains("before the mark"));
		assertEquals("Time mark removed", Platform.run("log.unmark").trim());
		String all = Platform.run("log.ls -b log.test");
		assertTrue(all, all.contains("after the mark") && all.contains("before the mark"));
	}
}
