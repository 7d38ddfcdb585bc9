/*
 * Drives the dmt.* management tree commands: sessions, adding nodes, values and titles, deletion,
 * execution, atomic commit and rollback, plus listener and alert-sender registrations. close()
 * runs after every test and closes the session and removes all listeners and alert senders, so
 * none carry over. tree() opens a root session and builds one interior node with a string leaf,
 * and each test picks a different node name. Listener and alert commands get a
 * ByteArrayOutputStream as the second argument of Platform.run, and the tests read later event
 * output from it.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DmtTest {
	@BeforeClass
	public static void setUp() throws Exception {
		Platform.awaitGroup("dmt");
	}

	@After
	public void close() {
		// Runs even when an assertion fails, so the next test does not inherit an open session or
		// stale registrations.
		Platform.run("dmt.close");
		Platform.run("dmt.rml -all");
		Platform.run("dmt.rmas -all");
	}

	/** Opens an exclusive session on the root and makes the interior node NAME with the leaf NAME/x = hi. */
	private static void tree(String name) {
		Platform.run("dmt.open .");
		Platform.run("dmt.add ./" + name + " -t node");
		// The leaf must be added after its interior parent. A path under a leaf cannot be added,
		// as addsNodes shows with ./C/x/y.
		Platform.run("dmt.add ./" + name + "/x -t string -v hi");
	}

	@Test
	public void opensAndClosesASession() {
		assertEquals("Session is not opened! Please use the open command first!\n", Platform.run("dmt.ls"));
		// -s opens a shared session and prints nothing; dmt.s then lists it as Shared and Open.
		assertEquals("", Platform.run("dmt.open ./ -s"));
		assertTrue(Platform.run("dmt.s").contains(" Shared      Open    NA          .\n"));
		assertEquals("session closed\n", Platform.run("dmt.close"));
		Platform.run("dmt.open ./");
		// Opening a second session on a missing node fails, and afterwards no session is open, as
		// the next dmt.ls shows.
		assertTrue(Platform.run("dmt.open ./nosuch").startsWith("Failed to open the session:\n"));
		assertEquals("Session is not opened! Please use the open command first!\n", Platform.run("dmt.ls"));
	}

	@Test
	public void browsesTheTree() {
		tree("B");
		// -r recurses into children and -v adds each node's value.
		String out = Platform.run("dmt.ls ./B -r -v");
		assertTrue(out, out.startsWith("./B\n\t    format : node\n") && out.contains("./B/x\n\t    format : string\n") && out.contains("value : hi\n"));
		assertTrue(Platform.run("dmt.ls . -tree").contains("+--B (node)"));
		// The size 2 matches the two characters of the leaf's value, hi.
		assertTrue(Platform.run("dmt.ls ./B/x -s -y -m").contains("\t      size : 2\n"));
	}

	@Test
	public void addsNodes() {
		tree("C");
		// A path without the ./ prefix still lands under the root, since ./C/n lists afterwards.
		Platform.run("dmt.add C/n -t int -v 7");
		assertTrue(Platform.run("dmt.ls ./C/n -v").contains("\t    format : int\n"));
		Platform.run("dmt.add ./C/b -t b64 -v aGk=");
		String b64 = Platform.run("dmt.ls ./C/b -v");
		// The b64 type is reported as format base64, and its value is shown as space-separated hex
		// bytes.
		assertTrue(b64, b64.contains("\t    format : base64\n") && b64.contains("value : 61 47 6B 3D\n"));
		assertTrue(Platform.run("dmt.add ./C/x/y -t string -v z").startsWith("Failed to set node value:\n"));
		// Without -t the add is refused; add needs an explicit type.
		assertEquals("Error: please specify the correct type\n", Platform.run("dmt.add ./C/m -v 1"));
	}

	@Test
	public void setsValuesAndTitles() {
		tree("D");
		Platform.run("dmt.setvalue ./D/x -v there");
		Platform.run("dmt.settitle ./D/x -t Greeting");
		String out = Platform.run("dmt.ls ./D/x -t -v");
		// After one value edit and one title edit, the node's version reads 2.
		assertTrue(out, out.contains("title : Greeting\n") && out.contains("value : there\n") && out.contains("version : 2\n"));
		// x holds a string, so retyping it as int is refused.
		assertEquals("Error: the specified format is not allowed!\n", Platform.run("dmt.setvalue ./D/x -v 3 -t int"));
		assertEquals("Error: cannot set value to interior nodes!\n", Platform.run("dmt.setvalue ./D -v 3"));
		// ./D/e is added with no type or value, so setvalue may still give it a format.
		Platform.run("dmt.add ./D/e");
		assertEquals("", Platform.run("dmt.setvalue ./D/e -t string -v filled"));
		String filled = Platform.run("dmt.ls ./D/e -v");
		assertTrue(filled, filled.contains("\t    format : string\n") && filled.contains("value : filled\n"));
	}

	@Test
	public void deletesANode() {
		tree("E");
		assertEquals("", Platform.run("dmt.del ./E/x"));
		assertFalse(Platform.run("dmt.ls ./E -r").contains("./E/x"));
		// A second delete of the same node fails.
		assertTrue(Platform.run("dmt.del ./E/x").startsWith("Delete operation failed:\n"));
	}

	@Test
	public void executesANode() {
		tree("F");
		// Without -c the execution fails. With correlator c1 it succeeds, and the alert sender
		// registered below writes the alert, showing the correlator, source and data.
		assertTrue(Platform.run("dmt.x ./F/x -d go").startsWith("Execution failed:\n"));
		ByteArrayOutputStream alerts = new ByteArrayOutputStream();
		Platform.run("dmt.aas", alerts);
		assertEquals("", Platform.run("dmt.x ./F/x -d go -c c1"));
		assertTrue(alerts.toString(), alerts.toString().contains("Alert received:1226\ncorrelator:c1\n   AlertItem\n    source:./F/x\n    data:go\n"));
	}

	@Test
	public void commitsAndRollsBack() {
		// -a opens an atomic session; only this kind takes commit and rollback, as the warning at
		// the end shows.
		Platform.run("dmt.open ./ -a");
		Platform.run("dmt.add ./G -t node");
		Platform.run("dmt.commit");
		Platform.run("dmt.add ./G/x -t string -v hi");
		// The rollback undoes only the leaf added after the commit, so ./G remains.
		Platform.run("dmt.rollback");
		String out = Platform.run("dmt.ls . -r");
		assertTrue(out, out.contains("./G\n") && !out.contains("./G/x"));
		Platform.run("dmt.close");
		Platform.run("dmt.open .");
		assertEquals("Warning: nothing to commit, session not atomic!\n", Platform.run("dmt.commit"));
	}

	@Test
	public void inspectsSessions() throws Exception {
		Platform.run("dmt.open ./ -s");
		// The session list must show a numeric id followed by the root URI under a dash separator.
		assertTrue(Platform.runUntil("dmt.s -a", o -> o.contains(" .\n")).matches("(?s)ID           URI\n-+\n.*\\d+ +\\.\n.*"));
		assertEquals("DMT sessions cache is cleared!\n", Platform.run("dmt.s -c"));
		assertEquals("No information is available for the DMT sessions.\n", Platform.run("dmt.s -a"));
	}

	@Test
	public void watchesTreeEvents() throws Exception {
		ByteArrayOutputStream events = new ByteArrayOutputStream();
		ByteArrayOutputStream handled = new ByteArrayOutputStream();
		// -a and -d subscribe to ADDED and DELETED under ./H, as the lsl line shows. ./I lies
		// outside that subtree, so no event may mention it.
		assertTrue(Platform.run("dmt.al ./H -a -d", events).startsWith("DmtListener registered with id: "));
		// -eh registers an EventHandler for the DELETED topic, writing into handled.
		Platform.run("dmt.al -eh -t org/osgi/service/dmt/DmtEvent/DELETED", handled);
		assertTrue(Platform.run("dmt.lsl").contains(" - DmtEventListener ADDED,DELETED ./H\n"));
		assertTrue(Platform.run("dmt.lsl -eh").contains(" - EventHandler org/osgi/service/dmt/DmtEvent/DELETED\n"));
		Platform.run("dmt.open ./");
		Platform.run("dmt.add ./H -t node");
		Platform.run("dmt.add ./I -t node");
		Platform.run("dmt.del ./H");
		assertTrue(events.toString(), events.toString().contains("\nEvent received: ADDED \nsessionId: "));
		assertTrue(events.toString(), events.toString().contains("nodes:./H\nEvent received: DELETED \n") && !events.toString().contains("./I"));
		// Polls at most 100 times at 50 ms each, about 5 seconds, until the handler output names
		// ./H.
		for (int i = 0; i < 100 && !handled.toString().contains("nodes:./H"); i++) {
			Thread.sleep(50);
		}
		assertTrue(handled.toString(), handled.toString().contains("\nEvent received: org/osgi/service/dmt/DmtEvent/DELETED \n"));
		Platform.run("dmt.rml -all");
		assertEquals("No registered listeners\n", Platform.run("dmt.lsl"));
		// Removing an unknown id prints a message instead of failing.
		assertEquals("No listener with id 999 found.\n", Platform.run("dmt.rml 999"));
	}

	@Test
	public void capturesRemoteAlerts() {
		Platform.run("dmt.aas -p admin -r 5");
		Platform.run("dmt.aas");
		String list = Platform.run("dmt.lsas");
		// A sender registered with no options lists as <no principals> 0; the one with -p admin -r
		// 5 lists as admin 5.
		assertTrue(list, list.contains(" - RemoteAlertSender admin 5\n") && list.contains(" - RemoteAlertSender <no principals> 0\n"));
		Platform.run("dmt.rmas -all");
		assertEquals("No registered alert senders\n", Platform.run("dmt.lsas"));
		assertEquals("No alert sender with id 999 found.\n", Platform.run("dmt.rmas 999"));
	}
}
