/*
 * Exercises the deployment.* commands with packages built at run time. dp() creates a bundle jar
 * NAME.b1, then wraps its bytes in a .dp jar whose manifest carries the DeploymentPackage headers
 * and a named section for the bundle entry. Tests install with deployment.i, then check listings,
 * bundles, resources, headers and uninstalls through the returned text. A plain bundle jar
 * installed with -b also shows up as a package, but only deployment.ls -a lists it. Each test uses
 * its own name prefix so its packages do not collide with others.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeploymentTest {
	@BeforeClass
	public static void setUp() throws Exception {
		Platform.awaitGroup("deployment");
	}

	private static String dp(String name) throws Exception {
		// Every package built through this overload is version 1.0.0.
		return dp(name, "1.0.0");
	}

	/** @return a deployment package NAME of the version holding the bundle NAME.b1. */
	private static String dp(String name, String version) throws Exception {
		// The inner bundle is built and read into memory first, so it can be stored as the
		// bundles/b1.jar entry of the package.
		byte[] bundle = Files.readAllBytes(Platform.jar(name + ".b1.jar", Platform.manifest(name + ".b1", "Bundle-Version", "1.0.0")).toPath());
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("DeploymentPackage-SymbolicName", name);
		manifest.getMainAttributes().putValue("DeploymentPackage-Version", version);
		manifest.getMainAttributes().putValue("DeploymentPackage-Name", "Sample " + name);
		Attributes entry = new Attributes();
		entry.putValue("Bundle-SymbolicName", name + ".b1");
		entry.putValue("Bundle-Version", "1.0.0");
		// The named section is keyed by the resource path and declares which bundle symbolic name
		// and version that resource holds.
		manifest.getEntries().put("bundles/b1.jar", entry);
		// The file is named NAME-VERSION.dp, so two versions of one package get separate files.
		// The path string is what deployment.i receives.
		return Platform.jar(name + "-" + version + ".dp", manifest, "bundles/b1.jar", bundle).getPath();
	}

	@Test
	public void listsPackages() throws Exception {
		Platform.run("deployment.i " + dp("ls.dp"));
		// -b installs an ordinary bundle jar rather than a deployment package.
		Platform.run("deployment.i " + Platform.jar("ls.plain.jar", Platform.manifest("ls.plain", "Bundle-Version", "2.0.0")).getPath() + " -b");
		String list = Platform.run("deployment.ls");
		assertTrue(list, list.startsWith("State     Version   Symbolic Name\n---------------------------------\n") && list.contains("Active    1.0.0     ls.dp\n"));
		// The default listing leaves out the package created for the plain bundle; -a below
		// includes it.
		assertFalse(list, list.contains("ls.plain"));
		String all = Platform.run("deployment.ls -a");
		assertTrue(all, all.contains("Active    1.0.0     ls.dp\n") && all.contains("Active    2.0.0     ls.plain\n"));
	}

	@Test
	public void inspectsAPackage() throws Exception {
		Platform.run("deployment.i " + dp("in.dp"));
		assertEquals("Symbolic Name Version\n-----------------\nin.dp.b1  1.0.0\n", Platform.run("deployment.b in.dp"));
		assertEquals("Resources names\n---------------\nbundles/b1.jar\n", Platform.run("deployment.r in.dp"));
		// Values of headers in the manifest are quoted. A name that is not in the manifest, X
		// here, prints "no value".
		String headers = Platform.run("deployment.hr in.dp DeploymentPackage-Name X");
		assertTrue(headers, headers.contains("DeploymentPackage-Name                  \"Sample in.dp\"\nX                                       no value\n"));
		assertEquals("There is no deployment package with symbolic name 'nosuch' !\n", Platform.run("deployment.b nosuch"));
	}

	@Test
	public void listsEveryHeaderOfTheManifest() throws Exception {
		Platform.run("deployment.i " + dp("hr.dp"));
		// Installing 2.0.0 under the same symbolic name replaces 1.0.0, so the headers report the
		// newer version.
		Platform.run("deployment.i " + dp("hr.dp", "2.0.0"));
		String headers = Platform.run("deployment.hr hr.dp");
		assertTrue(headers, headers.contains("DeploymentPackage-Name                  \"Sample hr.dp\"\n")
			&& headers.contains("DeploymentPackage-Version               \"2.0.0\"\n"));
		Platform.run("deployment.i " + Platform.jar("hr.plain.jar", Platform.manifest("hr.plain", "Bundle-Version", "2.0.0")).getPath() + " -b");
		String plain = Platform.run("deployment.hr hr.plain");
		// The package made for a plain bundle reports DeploymentPackage-SymbolicName equal to the
		// bundle's symbolic name.
		assertTrue(plain, plain.contains("DeploymentPackage-SymbolicName          \"hr.plain\"\n"));
	}

	@Test
	public void installsPackagesAndBundles() throws Exception {
		assertEquals("Deployment package 'i.dp' installed.\n", Platform.run("deployment.i " + dp("i.dp")));
		assertEquals(org.osgi.framework.Bundle.ACTIVE, Platform.bundle("i.dp.b1").getState());
		File plain = Platform.jar("i.plain.jar", Platform.manifest("i.plain", "Bundle-Version", "2.0.0"));
		// The file is given as a URI instead of a path, and that form is accepted too.
		assertEquals("Deployment package 'i.plain' installed.\n", Platform.run("deployment.i " + plain.toURI() + " -b"));
		// Bundles installed this way get a location with the osgi-dp: scheme.
		assertTrue(Platform.bundle("i.plain").getLocation().startsWith("osgi-dp:"));
	}

	@Test
	public void uninstallsPackages() throws Exception {
		Platform.run("deployment.i " + dp("un.dp"));
		Platform.run("deployment.i " + dp("un.forced"));
		// -f forces the uninstall; both the forced and the normal uninstall print the same
		// confirmation.
		assertEquals("Deployment package 'un.forced' uninstalled.\n", Platform.run("deployment.un -f un.forced"));
		assertEquals("Deployment package 'un.dp' uninstalled.\n", Platform.run("deployment.un un.dp"));
		// Uninstalling a package also removes the bundle it carried.
		assertTrue(Platform.bundle("un.dp.b1") == null && Platform.bundle("un.forced.b1") == null);
		assertEquals("There is no deployment package with symbolic name 'un.dp' !\n", Platform.run("deployment.un un.dp"));
	}
}
