/*
 * Exercises the mtp.* metatype commands and, through document(), supplies the XML that ConfigTest
 * also installs. The document has two OCDs, srv with port, mode and skip, and conn with host,
 * designated as the PID PREFIX.srv and the factory PID PREFIX.conn. setUp installs it in
 * mtp.sample at version 1.2.3. deletesAndReprocessesBundleData deletes and reprocesses the
 * bundle's metatype data and ends with mtp.srv available again.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class MetatypeTest {
	/** A metatype document with a PID and a factory PID, under the given PID prefix. */
	static String document(String prefix) {
		// The x namespace is declared so skip can carry x:load="false". mode's two Option elements
		// are the only values accepted for it.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<metatype:MetaData xmlns:metatype=\"http://www.osgi.org/xmlns/metatype/v1.2.0\" xmlns:x=\"urn:x\">\n"
			+ "<OCD id=\"srv\" name=\"Sample server\" description=\"A server\">\n"
			+ "<AD id=\"port\" name=\"Port\" type=\"Integer\" default=\"8080\" min=\"1\" max=\"65535\" description=\"The port\"/>\n"
			+ "<AD id=\"mode\" name=\"Mode\" type=\"String\" default=\"fast\"><Option label=\"Fast\" value=\"fast\"/>"
			+ "<Option label=\"Slow\" value=\"slow\"/></AD>\n"
			+ "<AD id=\"skip\" name=\"Skip\" type=\"String\" default=\"no\" required=\"false\" x:load=\"false\"/>\n"
			+ "</OCD>\n<OCD id=\"conn\" name=\"Connection\"><AD id=\"host\" name=\"Host\" type=\"String\" default=\"localhost\"/></OCD>\n"
			+ "<Designate pid=\"" + prefix + ".srv\"><Object ocdref=\"srv\"/></Designate>\n"
			+ "<Designate factoryPid=\"" + prefix + ".conn\"><Object ocdref=\"conn\"/></Designate>\n</metatype:MetaData>\n";
	}

	private static Bundle bundle;
	/**
	 * The bundle id as text, for building command lines.
	 */
	private static String id;

	@BeforeClass
	public static void setUp() throws Exception {
		Platform.awaitGroup("mtp");
		bundle = Platform.install("mtp.sample", new String[] { "Bundle-Version", "1.2.3" }, "OSGI-INF/metatype/srv.xml", document("mtp"));
		id = String.valueOf(bundle.getBundleId());
	}

	@Test
	public void listsTheBundlesPids() {
		// Both PIDs are listed in the order the document designates them.
		assertEquals("[Pid, Name]:\n[mtp.srv, Sample server]\n[mtp.conn, Connection]\n", Platform.run("mtp.ls " + id));
		// The FactoryConfig argument leaves only the factory PID.
		assertEquals("[Pid, Name]:\n[mtp.conn, Connection]\n", Platform.run("mtp.ls " + id + " FactoryConfig"));
		assertEquals("List command requires parameter.\n", Platform.run("mtp.ls"));
		// Bundle 0 has no metatype.
		assertEquals("Not found metatype associated with bundle 0\n", Platform.run("mtp.ls 0"));
	}

	@Test
	public void showsTheProviderOfAPid() {
		String out = Platform.run("mtp.get mtp.srv");
		assertTrue(out, out.startsWith("Provider: mtp.srv Version: 1.2.3\nProvider data: bundle " + id + " (mtp.sample 1.2.3)"));
		// The attribute line reports cardinality, required, the default and the option values from
		// the document.
		assertTrue(out, out.contains("  AD mode (Mode): String, cardinality 0, required, default [fast], options [fast, slow]\n"));
		assertTrue(Platform.run("mtp.agg mtp.conn").startsWith("Aggregated Metatype Provider for pid mtp.conn:\nbundle " + id));
		assertEquals("No metatype provider for pid nosuch\n", Platform.run("mtp.get nosuch"));
	}

	@Test
	public void deletesAndReprocessesBundleData() {
		Platform.run("mtp.del " + id);
		assertEquals("Not found metatype associated with bundle " + id + "\n", Platform.run("mtp.ls " + id));
		// Each argument is handled in turn: the id is reprocessed, and x is reported as not a
		// bundle id, as the repeated call below shows.
		Platform.run("mtp.pr " + id + " x");
		assertTrue(Platform.run("mtp.ls " + id).contains("[mtp.srv, Sample server]"));
		// Without an id, metatype data is removed for every bundle.
		Platform.run("mtp.del");
		assertEquals("No metatype provider for pid mtp.srv\n", Platform.run("mtp.get mtp.srv"));
		assertEquals("Not a bundle id x\n", Platform.run("mtp.pr " + id + " x"));
		assertTrue(Platform.run("mtp.get mtp.srv").startsWith("Provider: mtp.srv"));
	}

	@Test
	public void parsesAMetatypeFile() throws Exception {
		// The file under dist/target uses the prefix file, so its PIDs are file.srv and file.conn.
		File file = new File("dist/target/parse.xml");
		Files.write(file.toPath(), document("file").getBytes("UTF-8"));
		String out = Platform.run("mtp.ps " + file.getPath());
		assertTrue(out, out.startsWith("Metatype Provider:\nOCD srv: Sample server - A server\n  AD port (Port): Integer"));
		assertTrue(out, out.contains("PID file.srv -> OCD srv\nFactory PID file.conn -> OCD conn\n"));
		// A missing file gives a message instead of a parse result.
		assertEquals("No such file nosuch.xml\n", Platform.run("mtp.ps nosuch.xml"));
	}
}
