/*
 * Exercises the ua console commands against the UserAdmin service in the shared framework. Each
 * test creates roles under its own name prefix and checks only those, using contains or exact
 * replies. choosesTheUserAdmin registers the current UserAdmin object again under a new service
 * ID. It then checks that ua.setua lists both registrations and switches between them, ending with
 * the first one active.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class UserAdminTest {
	@BeforeClass
	public static void setUp() throws Exception {
		Platform.awaitGroup("ua");
	}

	@Test
	public void listsRoles() {
		Platform.run("ua.new -u ls.user");
		Platform.run("ua.new -g ls.group");
		Platform.run("ua.addm ls.group ls.user");
		String all = Platform.run("ua.ls");
		assertTrue(all, all.startsWith("Users:\n") && all.contains("  ls.user\n") && all.contains("Groups:\n") && all.contains("  ls.group\n"));
		// -t prints each group as a root, with its members beneath after "\-" and labelled by
		// membership kind; a plain addm gives Basic User and addm -r gives Required User.
		assertTrue(Platform.run("ua.ls -t").contains("  ls.group                              Root (This group is not a member)\n  \\-ls.user                             Basic User\n"));
		assertTrue(Platform.run("ua.ls -u").contains("  ls.user\n"));
		assertTrue(Platform.run("ua.ls ls.user").startsWith("User: ls.user\nProperties:\n"));
	}

	@Test
	public void inspectsARole() {
		Platform.run("ua.new -u get.user");
		// -b stores the hex values as bytes, so 0A 0B becomes a 2-byte value shown as 0A0B, and -d
		// shows the same bytes in decimal as 10 and 11.
		Platform.run("ua.put -b get.user key 0A 0B");
		assertTrue(Platform.run("ua.get get.user").contains("key                                    Bin  2      0A0B"));
		assertTrue(Platform.run("ua.get -d get.user key").contains("key                                    Bin  2       10  11"));
		// The not-found reply is pinned word for word.
		assertEquals("Role nosuch do not exists\n", Platform.run("ua.get nosuch"));
	}

	@Test
	public void createsRoles() {
		// The reply holds two spaces after the role name, and the test matches it exactly.
		assertEquals("Role new.user  successfully created\n", Platform.run("ua.new -u new.user"));
		// ua.create behaves like ua.new.
		assertEquals("Role new.group  successfully created\n", Platform.run("ua.create -g new.group"));
		assertTrue(Platform.run("ua.ls -g").contains("  new.group\n"));
		assertEquals("Wrong role type specified\n", Platform.run("ua.new -x nobody"));
	}

	@Test
	public void destroysARole() {
		Platform.run("ua.new -u gone.user");
		assertEquals("Role gone.user successfully removed\n", Platform.run("ua.destroy gone.user"));
		assertEquals("Role gone.user do not exists\n", Platform.run("ua.get gone.user"));
	}

	@Test
	public void putsPropertiesAndCredentials() {
		Platform.run("ua.new -u put.user");
		Platform.run("ua.put -c put.user password secret");
		Platform.run("ua.put put.user mail a@b.c");
		// With -b -s the text is stored as bytes, so "AB" becomes 2 bytes shown as 4142.
		Platform.run("ua.put -b -s put.user code AB");
		// -c reads credentials instead of properties; Str 6 is the length of "secret".
		assertTrue(Platform.run("ua.get -c put.user password").contains("password                               Str  6      secret\n"));
		String props = Platform.run("ua.get put.user");
		assertTrue(props, props.contains("mail                                   Str  5      a@b.c\n") && props.contains("code                                   Bin  2      4142"));
	}

	@Test
	public void removesPropertiesAndCredentials() {
		Platform.run("ua.new -u rem.user");
		Platform.run("ua.put -c rem.user password secret");
		Platform.run("ua.put rem.user mail a@b.c");
		assertEquals("Credential: password has been removed from User: rem.user\n", Platform.run("ua.rem -c rem.user password"));
		// Once its only credential is removed, the user shows the no-credentials reply.
		assertEquals("There are no any credentials for this role\n", Platform.run("ua.get -c rem.user"));
		Platform.run("ua.rem rem.user mail");
		assertTrue(!Platform.run("ua.get rem.user").contains("mail"));
	}

	@Test
	public void editsMembership() {
		Platform.run("ua.new -u m.user");
		Platform.run("ua.new -g m.group");
		assertEquals("User: m.user added to Group: m.group\n", Platform.run("ua.addm m.group m.user"));
		assertTrue(Platform.run("ua.autho m.user").contains("  m.group\n"));
		// This reply has two spaces after "User:", unlike the add reply, and is matched exactly.
		assertEquals("User:  m.user removed from Group: m.group\n", Platform.run("ua.remm m.group m.user"));
		assertTrue(!Platform.run("ua.autho m.user").contains("m.group"));
		Platform.run("ua.addm -r m.group m.user");
		assertTrue(Platform.run("ua.ls -t").contains("  \\-m.user                              Required User\n"));
	}

	@Test
	public void checksAuthorization() {
		Platform.run("ua.new -u a.user");
		Platform.run("ua.new -g a.group");
		Platform.run("ua.addm a.group a.user");
		// ua.autho lists the implied roles in order: the user itself, then each group it belongs
		// to.
		assertEquals("User: a.user implies:\n  a.user\n  a.group\n", Platform.run("ua.autho a.user"));
	}

	@Test
	public void choosesTheUserAdmin() throws Exception {
		BundleContext context = Platform.context();
		ServiceReference<?> first = context.getServiceReference("org.osgi.service.useradmin.UserAdmin");
		Object id = first.getProperty("service.id");
		// The same service object is registered a second time, so two UserAdmin references exist
		// with different service IDs.
		ServiceReference<?> second = context.registerService("org.osgi.service.useradmin.UserAdmin", context.getService(first), null).getReference();
		String list = Platform.run("ua.setua");
		assertTrue(list, list.startsWith("Currently active UserAdmin is registered with ServiceID=" + id + " by bundle with BundleID="));
		assertTrue(list, list.contains("\n" + second.getProperty("service.id") + "  "));
		// Choosing the one already active gets its own reply; switching to the second and back
		// leaves the first active for the other tests.
		assertEquals("This UserAdmin is currently active\n", Platform.run("ua.setua " + id));
		assertEquals("Active UserAdmin service has been changed\n", Platform.run("ua.setua " + second.getProperty("service.id")));
		assertEquals("Active UserAdmin service has been changed\n", Platform.run("ua.setua " + id));
		assertEquals("There is no UserAdmin services registered with ServiceID=999999\n", Platform.run("ua.setua 999999"));
		// An ID that is not a number gets a reply that echoes the argument.
		assertEquals("Wrong parameter: x\n", Platform.run("ua.setua x"));
	}
}
