package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class HttpTest {
	private static Bundle bundle;

	@BeforeClass
	public static void setUp() throws Exception {
		Platform.awaitGroup("http");
		Object[] activator = Platform.classFiles("com.zalnoren.mbs.test.bundles.HelloActivator");
		bundle = Platform.install("http.sample", new String[] { "Bundle-Activator", "com.zalnoren.mbs.test.bundles.HelloActivator",
			"Import-Package", "javax.servlet,javax.servlet.http,org.osgi.framework,org.osgi.service.http" },
			activator[0], activator[1], "www/index.txt", "static text");
	}

	private static String get(String path) throws Exception {
		// On an HTTP error status, openStream throws, and for a missing path the tests expect
		// FileNotFoundException.
		try (InputStream in = new URL("http://127.0.0.1:" + Platform.context().getProperty("org.osgi.service.http.port") + path).openStream();
				Scanner scanner = new Scanner(in, "UTF-8")) {
			// \A as the delimiter makes next() return the whole stream as a single token.
			return scanner.useDelimiter("\\A").next();
		}
	}

	@Test
	public void listsAliasRegistrations() throws Exception {
		assertEquals("hello", get("/hello"));
		assertEquals("static text", get("/static/index.txt"));
		String owner = bundle.getBundleId() + " http.sample\n";
		String byAlias = Platform.run("http.ls");
		// The default listing equals the -a listing.
		assertEquals(byAlias, Platform.run("http.ls -a"));
		String hello = "/hello                  Servlet Registration                          " + owner;
		String stat = "/static                 /www                                          " + owner;
		assertEquals(byAlias, true, byAlias.endsWith(hello + stat + "\n"));
		// -r lists the same two rows in the reverse order, /static before /hello.
		assertEquals(true, Platform.run("http.ls -r").endsWith(stat + hello + "\n"));
		assertEquals(true, Platform.run("http.ls -b").contains(owner));
		assertEquals("Unsupported parameter:-x\n", Platform.run("http.ls -x"));
		// Stopping the bundle removes its registrations; it is started again so the other test
		// finds /hello and /static.
		bundle.stop();
		assertEquals(false, Platform.run("http.ls").contains("/hello"));
		bundle.start();
	}

	@Test
	public void showsSetsAndClearsTheRedirectPage() throws Exception {
		assertEquals("No Redirect Page\n", Platform.run("http.rp"));
		assertEquals("Redirect Page: /static/index.txt\n", Platform.run("http.rp /static/index.txt"));
		assertEquals("Redirect Page: /static/index.txt\n", Platform.run("http.rp"));
		// With the redirect set, the root serves the redirect target's text.
		assertEquals("static text", get("/"));
		try {
			get("/nothing");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// The word none clears the redirect, after which the root is not found.
		assertEquals("No Redirect Page\n", Platform.run("http.rp none"));
		assertEquals("No Redirect Page\n", Platform.run("http.rp"));
		try {
			get("/");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
