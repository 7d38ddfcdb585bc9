/*
 * Covers the events.* commands. events.sub creates subscriptions under explicit ids, events.view
 * reads back what they captured with count, time, bundle and filter options, and events.clear and
 * events.unsub empty or drop them. Events come from installing small bundles and from logging
 * through a bundle's LogService via Platform.call. Views are read with Platform.runUntil, and
 * printed output is polled, before assertions run.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class EventsTest {
	@BeforeClass
	public static void setUp() throws Exception {
		Platform.awaitGroup("events");
	}

	@Test
	public void capturesAndViewsFrameworkEvents() throws Exception {
		assertEquals("Subscription ID is 'fw'", Platform.run("events.sub -tosgi -i fw").trim());
		Bundle bundle = Platform.install("events.capture", new String[0]);
		// -n 5 keeps five events and -b keeps the new bundle's events. Splitting on a newline
		// followed by org/osgi/ gives six pieces: the header plus five event rows.
		String out = Platform.runUntil("events.view fw -n 5 -v -b " + bundle.getBundleId(),
			o -> o.contains("org/osgi/framework/BundleEvent/STARTED") && o.split("\norg/osgi/").length == 6);
		assertTrue(out, out.startsWith("Topic                                             Time           Bundle"));
		assertTrue(out, out.contains("\n  bundle.id           : " + bundle.getBundleId() + "\n"));
		assertEquals(out, 5, out.split("\norg/osgi/").length - 1);
		// Level 3 is logged, which shows up under the LOG_INFO topic.
		Platform.call(bundle.getBundleContext(), "org.osgi.service.log.LogService", "log",
			new Class<?>[] { int.class, String.class }, 3, "timed");
		// -t 5 narrows the view by time, so the new log entry shows up and the earlier bundle
		// events do not.
		String recent = Platform.runUntil("events.view fw -t 5 -v", o -> o.contains("timed"));
		assertTrue(recent, recent.contains("org/osgi/service/log/LogEntry/LOG_INFO") && !recent.contains("org/osgi/framework/BundleEvent"));
		String list = Platform.run("events.ls");
		assertTrue(list, list.contains("Subscription fw\n  Topics: [org/osgi/*]\n  Events: "));
	}

	@Test
	public void printsAndFiltersWhatItCaptures() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The topic and filter limit capture to events.print starting, and -p also prints each
		// event to the printed stream.
		Platform.run("events.sub -t org/osgi/framework/BundleEvent/STARTED -f (bundle.symbolicName=events.print) -p -i pr", printed);
		Platform.install("events.print", new String[0]);
		Platform.install("events.other", new String[0]);
		String view = Platform.runUntil("events.view pr", o -> o.contains("BundleEvent/STARTED"));
		// events.other also starts, but the filter leaves exactly one BundleEvent.
		assertEquals(1, view.split("BundleEvent").length - 1);
		// Waits at most 100 × 50 ms, about 5 seconds, for the printed line.
		for (int i = 0; i < 100 && !printed.toString().contains("org/osgi/framework/BundleEvent/STARTED"); i++) {
			Thread.sleep(50);
		}
		assertTrue(printed.toString(), printed.toString().contains("org/osgi/framework/BundleEvent/STARTED"));
		// When the filter matches nothing, only the header is printed, ending with its dash row.
		assertTrue(Platform.run("events.view pr -f (bundle.symbolicName=nothing)").endsWith("-\n"));
	}

	@Test
	public void clearsCapturedEvents() throws Exception {
		Platform.run("events.sub -tosgi -i c1");
		Platform.run("events.sub -tosgi -i c2");
		Platform.install("events.clear", new String[0]);
		Platform.runUntil("events.view c2", o -> o.contains("BundleEvent/STARTED"));
		// Unknown ids are reported while the known one, c1, is still cleared; c2 keeps its events.
		assertTrue(Platform.run("events.clear c1 nosuch").contains("No subscriptions found for the following IDs: [nosuch]"));
		assertFalse(Platform.run("events.view c1").contains("BundleEvent"));
		assertTrue(Platform.run("events.view c2").contains("BundleEvent"));
		// Without ids, every subscription is cleared.
		assertTrue(Platform.run("events.clear").startsWith("Sucessfully cleared events for subscriptions with IDs: "));
		assertFalse(Platform.run("events.view c2").contains("BundleEvent"));
	}

	@Test
	public void removesSubscriptions() throws Exception {
		Platform.run("events.sub -i u1");
		Platform.run("events.sub -i u2");
		assertEquals("Sucessfully unsubscribed : [u1]", Platform.run("events.unsub u1").trim());
		assertEquals("Unable to find subscription with ID: u1", Platform.run("events.view u1").trim());
		// Without ids, every subscription is removed, so events.ls prints nothing.
		assertTrue(Platform.run("events.unsub").startsWith("Sucessfully unsubscribed : "));
		assertEquals("", Platform.run("events.ls"));
		assertEquals("Unable to find subscription with ID: u2", Platform.run("events.view u2").trim());
	}
}
