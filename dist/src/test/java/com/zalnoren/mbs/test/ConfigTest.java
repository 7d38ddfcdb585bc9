/*
 * Exercises the config.* console commands and checks the text that Platform.run returns, down to
 * exact column padding. setUp installs one bundle whose metatype resource comes from
 * MetatypeTest.document("cfg"), so cfg.srv and the factory PID cfg.conn have descriptions, options
 * and defaults. Each test creates its own configurations with config.cr under its own PID prefix
 * (ls., gv., sv., del., loc.). Tests that use cfg.srv delete it first, so values left by other
 * tests do not change the result. theSettingTurnsMetatypeOff sets a system property and restarts
 * the commands bundle, then clears the property and restarts again in a finally block.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class ConfigTest {
	/**
	 * Shared by all tests: its location binds configurations to it, and its id filters listings
	 * and appears in the BID column.
	 */
	private static Bundle bundle;

	@BeforeClass
	public static void setUp() throws Exception {
		Platform.awaitGroup("config");
		// No extra headers and one resource at OSGI-INF/metatype/srv.xml. This document is what
		// gives cfg.srv and cfg.conn their metatype descriptions and defaults.
		bundle = Platform.install("cfg.sample", new String[0], "OSGI-INF/metatype/srv.xml", MetatypeTest.document("cfg"));
	}

	@Test
	public void listsAndFindsConfigurations() {
		// -l binds ls.a to the sample bundle's location, so ls.a lists under that bundle id. ls.b
		// is created without -l and shows a blank BID column, as the next assertion expects.
		Platform.run("config.cr -e -l ls.a " + bundle.getLocation() + " k v");
		Platform.run("config.cr -e ls.b k w");
		String all = Platform.run("config.ls");
		assertTrue(all, all.startsWith("BID      Pid                           Factory Pid                   Provider?\n"));
		assertTrue(all, all.contains("\n" + bundle.getBundleId() + "       ls.a ") && all.contains("\n         ls.b "));
		// -f takes an LDAP-style filter on the properties. -p adds property rows, with the key and
		// value padded into fixed columns.
		String filtered = Platform.run("config.ls -p -f (k=w)");
		assertTrue(filtered, filtered.contains("ls.b") && !filtered.contains("ls.a") && filtered.contains("   k                                       w\n"));
		// A bare number limits the listing to configurations bound to that bundle id.
		String byBundle = Platform.run("config.ls " + bundle.getBundleId());
		assertTrue(byBundle, byBundle.contains("ls.a") && !byBundle.contains("ls.b"));
		// ls.a matches (k=v) but is bound to the sample bundle, not bundle 0, so the filter and
		// the id together match nothing.
		assertEquals("No matching configurations.\n", Platform.run("config.ls -f (k=v) 0"));
	}

	@Test
	public void viewsValues() {
		// -t int follows the value it types, so port becomes an Integer while name stays a String.
		Platform.run("config.cr -e gv.a port 8080 -t int name x");
		// -t adds the type column and -s sorts by key, which puts name before port.
		String typed = Platform.run("config.gv -t -s gv.a");
		assertTrue(typed, typed.contains("   name                          String         x\n   port                          Integer        8080\n"));
		// The output is split on the dash row that ends the header; index 1 is the body, and it
		// holds only the requested key.
		assertEquals("   port                                    8080\n\n", Platform.run("config.gv gv.a port").split("-\n")[1]);
		assertEquals("Incorrect PID: nosuch\n", Platform.run("config.gv nosuch"));
	}

	@Test
	public void viewsTheMetatypeDescription() {
		Platform.run("config.del cfg.srv");
		Platform.run("config.cr cfg.srv port 9090");
		// -d prints the metatype description of the named property only, so no other attribute and
		// no options appear.
		String port = Platform.run("config.gv -d cfg.srv port");
		assertTrue(port, port.contains("  Property        port\n  Current Value   9090\n  Description     The port\n"));
		assertFalse(port, port.contains("mode") || port.contains("Options"));
		String all = Platform.run("config.gv -d cfg.srv");
		// Without a key, every attribute of the OCD is described, including skip and the labelled
		// options of mode.
		assertTrue(all, all.contains("  Property        mode\n") && all.contains("  Property        skip\n") && all.contains("    Slow: slow\n"));
		// The not-found message is at line index 2, after the heading lines.
		assertEquals("The property nosuch cannot be found.", Platform.run("config.gv -d cfg.srv nosuch").split("\n")[2]);
	}

	@Test
	public void viewsTheMetatypeDescriptionOfAFactoryConfiguration() {
		// A factory configuration gets a generated PID, so the test finds it by listing with the
		// host filter and matching cfg.conn. followed by non-space characters.
		Platform.run("config.cr -f cfg.conn host h2");
		java.util.regex.Matcher pid = java.util.regex.Pattern.compile("cfg\\.conn\\.\\S+").matcher(Platform.run("config.ls -f (host=h2)"));
		assertTrue(pid.find());
		String out = Platform.run("config.gv -d " + pid.group());
		assertTrue(out, out.contains("  Property        host\n  Current Value   h2\n") && out.contains("  Default Value   localhost\n"));
	}

	@Test
	public void editsValues() {
		// sv.b and sv.c share group=g, so a single filtered config.sv below updates both of them.
		Platform.run("config.cr -e sv.a port 1 -t int");
		Platform.run("config.cr -e sv.b group g");
		Platform.run("config.cr -e sv.c group g");
		Platform.run("config.sv sv.a port 8081 -t int");
		assertTrue(Platform.run("config.gv -t sv.a port").contains("   port                          Integer        8081"));
		Platform.run("config.sv -f (group=g) color red");
		assertTrue(Platform.run("config.gv sv.b color").contains("red") && Platform.run("config.gv sv.c color").contains("red"));
		// The message has no space between PID and the name, unlike the config.gl message.
		assertEquals("No configuration with PIDnosuch\n", Platform.run("config.sv nosuch a b"));
	}

	@Test
	public void refusesWhatTheMetatypeRejects() {
		Platform.run("config.del cfg.srv");
		Platform.run("config.cr cfg.srv port 9090");
		// The metatype allows only fast and slow for mode. cfg.srv was created without -e and got
		// the default fast, which the refused update leaves in place.
		assertEquals("Error validating properties {mode=medium}!\nmode: not a valid option\n", Platform.run("config.sv cfg.srv mode medium"));
		assertTrue(Platform.run("config.gv cfg.srv mode").contains("fast"));
		Platform.run("config.sv cfg.srv mode slow");
		assertTrue(Platform.run("config.gv cfg.srv mode").contains("slow"));
	}

	@Test
	public void createsWithMetatypeDefaults() {
		Platform.run("config.del cfg.srv");
		// The metatype defaults fill in mode. skip is not added; the document marks it
		// required=false and x:load=false.
		String created = Platform.run("config.cr -l cfg.srv here port 9091");
		assertTrue(created, created.contains("Properties updated successfully."));
		String values = Platform.run("config.gv -t -s cfg.srv");
		assertTrue(values, values.contains("   mode                          String         fast\n   port                          Integer        9091\n"));
		assertFalse(values, values.contains("   skip "));
		assertTrue(Platform.run("config.gl cfg.srv").contains("cfg.srv                       here\n"));
		// A factory configuration created with no properties still gets the host default,
		// localhost.
		Platform.run("config.cr -f cfg.conn");
		assertTrue(Platform.run("config.ls -p -f (service.factoryPid=cfg.conn)").contains("   host                                    localhost\n"));
		// cr.f has no metatype, so with -e only the given pair a=b is stored.
		Platform.run("config.cr -e -f cr.f a b");
		assertTrue(Platform.run("config.ls -p -f (service.factoryPid=cr.f)").contains("   a                                       b\n"));
		// With -e and no properties, creation is refused and the message asks for them.
		assertTrue(Platform.run("config.cr -e cr.none").contains("you MUST specify them"));
	}

	@Test
	public void deletesConfigurations() {
		Platform.run("config.cr -e del.a k v");
		Platform.run("config.cr -e del.b k v");
		// del.c is bound to the sample bundle's location; the -z and -a steps below treat it
		// differently from the unbound ones.
		Platform.run("config.cr -e -l del.c " + bundle.getLocation() + " k v");
		// One call takes several PIDs and reports each on its own line, including the not-found
		// case.
		assertEquals("Configuration with PID del.a successfully deleted!\nNo configuration with such a PID nosuch\n",
			Platform.run("config.del del.a nosuch"));
		assertEquals("Configuration with PID del.b successfully deleted!\n", Platform.run("config.del -f (service.pid=del.b)"));
		// The -z output does not name del.c, and the following listing shows it still exists.
		assertFalse(Platform.run("config.del -z").contains("del.c"));
		assertTrue(Platform.run("config.ls").contains("del.c"));
		// -a removes every remaining configuration, bound ones included, so the listing is then
		// empty.
		assertTrue(Platform.run("config.del -a").contains("Configuration with PID del.c successfully deleted!"));
		assertEquals("No configurations!\n", Platform.run("config.ls"));
	}

	@Test
	public void changesAndViewsTheLocation() {
		Platform.run("config.cr -e loc.a k v");
		Platform.run("config.sl loc.a somewhere");
		// The separator row is 78 copies of char 45, built from a zeroed char array.
		assertEquals("PID                           Location\n" + new String(new char[78]).replace((char) 0, (char) 45) + "\nloc.a                         somewhere\n",
			Platform.run("config.gl loc.a"));
		// The literal text null clears the location. After that, config.gl pads the location
		// column with 50 copies of char 32.
		assertEquals("Location successfully set.\n", Platform.run("config.sl loc.a null"));
		assertTrue(Platform.run("config.gl").contains("loc.a                         " + new String(new char[50]).replace((char) 0, (char) 32)));
		assertEquals("No configuration with PID nosuch\n", Platform.run("config.gl nosuch"));
	}

	@Test
	public void theSettingTurnsMetatypeOff() throws Exception {
		// The commands bundle is restarted after the property is set and again after it is
		// cleared, so each start runs with the property's current value.
		Bundle commands = Platform.bundle("com.zalnoren.mbs.impl.services.commands");
		System.setProperty("mbs.config.disableMetatype", "true");
		try {
			commands.stop();
			commands.start();
			Platform.awaitGroup("config");
			Platform.run("config.del cfg.srv");
			Platform.run("config.cr -e cfg.srv mode x");
			// With metatype checks off, mode=medium is accepted and nothing is printed, where
			// refusesWhatTheMetatypeRejects gets an error.
			assertEquals("", Platform.run("config.sv cfg.srv mode medium"));
		} finally {
			System.clearProperty("mbs.config.disableMetatype");
			commands.stop();
			commands.start();
		}
	}
}
