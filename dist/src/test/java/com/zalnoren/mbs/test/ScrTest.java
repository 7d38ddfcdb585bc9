/*
 * Exercises the scr console commands on a bundle built in setUp. Its Service-Component header
 * points to inline XML that declares two components. test.greeter provides Runnable with
 * greeting=hello, and test.user references a Runnable filtered on that property. setUp packs both
 * compiled classes into the bundle and polls scr.ls until both components show Active. The tests
 * share the bundle ID in bid and look up component IDs by name from the listing. Each disabling
 * test waits for the new states and then restores both components to Active for the others.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.zalnoren.mbs.test.bundles.Greeter;
import com.zalnoren.mbs.test.bundles.GreeterUser;

public class ScrTest {
	/**
	 * The target filter ties test.user to test.greeter, which is why disabling the greeter leaves
	 * the user Unsatisfied.
	 */
	private static final String COMPONENTS = "<components xmlns:scr=\"http://www.osgi.org/xmlns/scr/v1.1.0\">\n"
		+ "<scr:component name=\"test.greeter\" immediate=\"true\"><implementation class=\"" + Greeter.class.getName() + "\"/>"
		+ "<property name=\"greeting\" value=\"hello\"/><service><provide interface=\"java.lang.Runnable\"/></service></scr:component>\n"
		+ "<scr:component name=\"test.user\" immediate=\"true\"><implementation class=\"" + GreeterUser.class.getName() + "\"/>"
		+ "<reference name=\"runner\" interface=\"java.lang.Runnable\" bind=\"setRunner\" target=\"(greeting=hello)\"/></scr:component>\n"
		+ "</components>";

	private static Bundle bundle;
	private static String bid;

	@BeforeClass
	public static void setUp() throws Exception {
		Platform.awaitGroup("scr");
		// classFiles returns path, bytes pairs, so two classes give four entries, passed after the
		// XML entry.
		Object[] classes = Platform.classFiles(Greeter.class.getName(), GreeterUser.class.getName());
		bundle = Platform.install("scr.sample", new String[] { "Service-Component", "OSGI-INF/components.xml" },
			"OSGI-INF/components.xml", COMPONENTS, classes[0], classes[1], classes[2], classes[3]);
		bid = String.valueOf(bundle.getBundleId());
		// Splitting on "Active" gives three parts when the word occurs twice with text after it,
		// one occurrence per component.
		Platform.runUntil("scr.ls " + bid, o -> o.split("Active").length == 3);
	}

	/** @return the ID of the named component, from scr.ls. */
	private static String id(String name) {
		// Matches a row that starts on a new line with the ID digits, spaces, a tab, the state
		// word, spaces, and then the exact name followed by a space; group 1 is the ID.
		Matcher m = Pattern.compile("\n(\\d+) +\t\\w+ +" + Pattern.quote(name) + " ").matcher(Platform.run("scr.ls " + bid));
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void listsComponents() {
		String out = Platform.run("scr.ls " + bid);
		assertTrue(out, out.startsWith("Components in bundle " + bid + " scr.sample :\nID      State         Component Name"));
		assertTrue(out, out.matches("(?s).*\n\\d+ +\tActive +test.greeter +" + bid + " scr.sample\\(bid=" + bid + "\\)\n.*"));
		assertTrue(out, out.contains("test.user"));
		assertTrue(Platform.run("scr.ls").startsWith("All Components:\n"));
		assertTrue(Platform.run("scr.ls -c " + bid).contains("Dynamic information :"));
		// A bundle argument that is not a number gets a not-found reply that echoes it as typed.
		assertEquals("Bundle with ID nosuch.bundle was not found!\n", Platform.run("scr.ls nosuch.bundle"));
	}

	@Test
	public void inspectsAComponent() {
		String out = Platform.run("scr.comp " + id("test.user"));
		assertTrue(out, out.contains("Dynamic information :") && out.contains("      Bound References:\n        [java.lang.Runnable]\n"));
		assertTrue(out, out.contains("  All component references are satisfied"));
		assertTrue(Platform.run("scr.comp " + id("test.greeter")).contains("      greeting = hello\n"));
		assertEquals("Wrong parameter abc! It is not a number! \n", Platform.run("scr.comp abc"));
		assertEquals("Invalid component ID!\n", Platform.run("scr.comp 9999"));
	}

	@Test
	public void disablesAndEnablesAComponent() throws Exception {
		String id = id("test.greeter");
		assertEquals("Sent request for disabling component test.greeter \n", Platform.run("scr.dis " + id));
		// Disabling only sends a request, so the listing is polled until the greeter is Disabled
		// and its dependent user is Unsatisfied.
		String out = Platform.runUntil("scr.ls " + bid, o -> o.contains("\tDisabled    test.greeter") && o.contains("\tUnsatisfied test.user"));
		assertTrue(out, out.contains("\tUnsatisfied test.user"));
		// scr.en accepts the component name here, where scr.dis was given the numeric ID.
		assertEquals("Sent request for enabling component test.greeter \n", Platform.run("scr.en test.greeter"));
		assertTrue(Platform.runUntil("scr.ls " + bid, o -> o.split("Active").length == 3).contains("\tActive      test.user"));
		assertEquals("Invalid component ID!\n", Platform.run("scr.en 9999"));
	}

	@Test
	public void disablesAndEnablesAllOfABundle() throws Exception {
		assertEquals("Disabling all components in bundle " + bid + " scr.sample \n", Platform.run("scr.disAll " + bid));
		// Two "Disabled" occurrences, one per component, mean the request has taken effect.
		Platform.runUntil("scr.ls " + bid, o -> o.split("Disabled").length == 3);
		assertEquals("Enabling all components in bundle " + bid + " scr.sample\n", Platform.run("scr.enAll " + bid));
		assertEquals(3, Platform.runUntil("scr.ls " + bid, o -> o.split("Active").length == 3).split("Active").length);
	}
}
