/*
 * Exercises the sub console commands on application subsystems built as the tests run. esa writes
 * a manifest-only bundle NAME.b1 and then an .esa whose SUBSYSTEM.MF lists that bundle as content
 * in the range [1.0,2). install passes the .esa URI to sub.i with parent 0 and reads the new ID
 * from the reply. Each test installs under its own name, so subsystems left by other tests in the
 * shared framework do not clash with its checks. The root subsystem, ID 0, is expected to be
 * ACTIVE.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class SubsystemTest {
	@BeforeClass
	public static void setUp() throws Exception {
		Platform.awaitGroup("sub");
	}

	/** @return an application subsystem NAME of the version, holding the bundle NAME.b1. */
	private static File esa(String name, String version) throws Exception {
		// The bundle jar holds only a manifest; its Bundle-Version 1.0.0 falls inside the content
		// range declared below.
		byte[] bundle = Files.readAllBytes(Platform.jar(name + ".b1.jar", Platform.manifest(name + ".b1", "Bundle-Version", "1.0.0")).toPath());
		Manifest manifest = new Manifest();
		// The .esa's jar manifest carries only the version; the subsystem headers live in the
		// OSGI-INF/SUBSYSTEM.MF entry written next.
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		return Platform.jar(name + "-" + version + ".esa", manifest, "OSGI-INF/SUBSYSTEM.MF", "Subsystem-ManifestVersion: 1\n"
			+ "Subsystem-SymbolicName: " + name + "\nSubsystem-Version: " + version + "\nSubsystem-Type: osgi.subsystem.application\n"
			+ "Subsystem-Content: " + name + ".b1;version=\"[1.0,2)\"\n", name + ".b1.jar", bundle);
	}

	/** Installs the subsystem under the root and returns its ID. */
	private static String install(String name, String... options) throws Exception {
		// The 0 is the parent ID; options such as -s are appended after it, so with no options the
		// line ends in a space.
		String out = Platform.run("sub.i " + esa(name, "1.0.0").toURI() + " 0 " + String.join(" ", options));
		Matcher m = Pattern.compile("Subsystem with id (\\d+) successfully installed!").matcher(out);
		assertTrue(out, m.find());
		return m.group(1);
	}

	@Test
	public void listsSubsystems() throws Exception {
		String id = install("sub.list");
		String out = Platform.run("sub.ls");
		assertTrue(out, out.startsWith("ID  State          Name    ") && out.contains("\n0   ACTIVE         org.osgi.service.subsystem.root "));
		// The ID column is padded to four characters: a one-digit ID such as 5 is followed by
		// three spaces, and a two-digit ID such as 12 by two.
		assertTrue(out, out.contains("\n" + id + (id.length() == 1 ? "   " : "  ") + "INSTALLED      sub.list "));
	}

	@Test
	public void showsDetails() throws Exception {
		String id = install("sub.details");
		String out = Platform.run("sub.ls " + id + " -d");
		assertTrue(out, out.contains("SUBSYSTEM #" + id + "\n-------------\nid: " + id + "\nname: sub.details\nversion: 1.0.0\n"
			+ "type: osgi.subsystem.application\n"));
		String full = Platform.run("sub.ls " + id + " -f");
		assertTrue(full, full.contains("parents: 0 \nContents:\n") && full.contains(" - [bundle] sub.details.b1\n"));
		// sub.ls ends its not-found reply with an extra blank line, unlike sub.start.
		assertEquals("No subsystem with id nosuch!\n\n", Platform.run("sub.ls nosuch"));
	}

	@Test
	public void printsTheTree() throws Exception {
		String id = install("sub.tree");
		// The installed subsystem appears as a child of the root, indented four spaces further.
		assertTrue(Platform.run("sub.tr").matches("(?s)/---\\[0\\] org.osgi.service.subsystem.root 1.0.0\n.*    /---\\[" + id + "\\] sub.tree 1.0.0\n.*"));
	}

	@Test
	public void installsSubsystems() throws Exception {
		String id = install("sub.install", "-s");
		assertTrue(Platform.run("sub.ls").contains("\n" + id + (id.length() == 1 ? "   " : "  ") + "ACTIVE         sub.install "));
		File esa = esa("sub.url", "1.0.0");
		// When a location comes first, the URL moves to the second argument, and sub.ls then
		// accepts that location in place of an ID.
		String out = Platform.run("sub.i my.location " + esa.toURI() + " 0");
		assertTrue(out, out.contains("successfully installed!"));
		assertTrue(Platform.run("sub.ls my.location -d").contains("location: my.location\n"));
		// With 999 in the parent position, the reply names 999 as a missing subsystem.
		assertTrue(Platform.run("sub.i x 999").startsWith("No subsystem with id 999!"));
	}

	@Test
	public void startsAndStops() throws Exception {
		String id = install("sub.start");
		assertEquals("Operation start successfully performed on id " + id + "!\n", Platform.run("sub.start " + id));
		assertTrue(Platform.run("sub.ls " + id + " -d").contains("state: ACTIVE\n"));
		// Commands also accept the symbolic name in place of the ID, and the reply echoes the
		// argument as given; after stopping, the state reads RESOLVED.
		assertEquals("Operation stop successfully performed on id sub.start!\n", Platform.run("sub.stop sub.start"));
		assertTrue(Platform.run("sub.ls " + id + " -d").contains("state: RESOLVED\n"));
		assertEquals("No subsystem with id 999!\n", Platform.run("sub.start 999"));
	}

	@Test
	public void uninstalls() throws Exception {
		String id = install("sub.un");
		assertEquals("Operation uninstall successfully performed on id " + id + "!\n", Platform.run("sub.un " + id));
		assertEquals("No subsystem with id " + id + "!\n\n", Platform.run("sub.ls " + id));
	}

	@Test
	public void updates() throws Exception {
		install("sub.up");
		Platform.run("sub.start sub.up");
		// The update takes a plain file path, prints nothing on success, and leaves the subsystem
		// ACTIVE at version 2.0.0.
		assertEquals("", Platform.run("sub.up sub.up " + esa("sub.up", "2.0.0").getPath()));
		String out = Platform.run("sub.ls sub.up -d");
		assertTrue(out, out.contains("version: 2.0.0\n") && out.contains("state: ACTIVE\n"));
		// A path that cannot be opened gets an exact error naming it.
		assertEquals("Cannot get an input stream to nosuch.esa!\n", Platform.run("sub.up sub.up nosuch.esa"));
	}

	@Test
	public void printsTheManifest() throws Exception {
		String id = install("sub.mf");
		String out = Platform.run("sub.mf " + id);
		assertTrue(out, out.startsWith("Manifest information for subsystem with id " + id + "\n"));
		assertTrue(out, out.contains("| Subsystem-SymbolicName | sub.mf                                            |\n"));
	}

	@Test
	public void countsReferences() throws Exception {
		install("sub.refs", "-s");
		String bundle = String.valueOf(Platform.bundle("sub.refs.b1").getBundleId());
		String out = Platform.run("sub.refs -b " + bundle);
		// Started with -s, the bundle's row shows 1 and 1; after the subsystem stops, the second
		// count drops to 0 while the first stays 1.
		assertTrue(out, out.contains("| [bnd] sub.refs.b1                            | 1            | 1            |\n"));
		Platform.run("sub.stop sub.refs");
		assertTrue(Platform.run("sub.refs -b " + bundle).contains("| [bnd] sub.refs.b1                            | 1            | 0            |\n"));
		assertTrue(Platform.run("sub.refs -s sub.refs").contains("| [sub] sub.refs                               | 1            | 1            |\n"));
	}
}
