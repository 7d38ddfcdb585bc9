/* Stand-in for the platform's ExtendedDeploymentAdmin: it hands the work on to the served Felix
 * DeploymentAdmin, installs a plain bundle as a deployment package of its own, and hides Felix's
 * registration from the commands bundle so that the commands get this one. */
package com.zalnoren.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.deploymentadmin.DeploymentAdmin;
import org.osgi.service.deploymentadmin.DeploymentException;
import org.osgi.service.deploymentadmin.DeploymentPackage;

import com.zalnoren.mbs.services.deploymentadmin.ExtendedDeploymentAdmin;

class Deployments extends Replacement<DeploymentAdmin> implements ExtendedDeploymentAdmin {
	/** The header that marks a package made from a plain bundle. */
	private static final String PACKAGE_TYPE = "PACKAGE_TYPE";

	Deployments(BundleContext context) {
		super(context, DeploymentAdmin.class, new String[] { DeploymentAdmin.class.getName(),
			ExtendedDeploymentAdmin.class.getName() }, null);
	}

	boolean hiddenFrom(Bundle bundle) {
		return "com.zalnoren.mbs.impl.services.commands".equals(bundle.getSymbolicName());
	}

	public DeploymentPackage installDeploymentPackage(InputStream in) throws DeploymentException {
		return served.installDeploymentPackage(in);
	}

	public DeploymentPackage installDeploymentPackage(InputStream in, Hashtable properties) throws DeploymentException {
		if (!"OSGi.bundle".equals(properties.get(PACKAGE_TYPE))) {
			return served.installDeploymentPackage(in);
		}
		try {
			return served.installDeploymentPackage(wrap(in, String.valueOf(properties.get("Location"))));
		} catch (IOException e) {
			throw new DeploymentException(DeploymentException.CODE_OTHER_ERROR, e.getMessage(), e);
		}
	}

	/** @return a deployment package that holds the bundle alone, named and versioned as the bundle. */
	private static InputStream wrap(InputStream bundle, String location) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = bundle.read(buffer)) > 0;) {
			content.write(buffer, 0, n);
		}
		Manifest manifest = new JarInputStream(new ByteArrayInputStream(content.toByteArray())).getManifest();
		Attributes headers = manifest == null ? new Attributes() : manifest.getMainAttributes();
		String name = headers.getValue("Bundle-SymbolicName");
		if (name == null) {
			throw new IOException("Not a bundle: " + location);
		}
		name = name.split(";")[0].trim();
		String version = headers.getValue("Bundle-Version") != null ? headers.getValue("Bundle-Version") : "0.0.0";
		String path = location.substring(location.lastIndexOf('/') + 1);
		Manifest dp = new Manifest();
		dp.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		dp.getMainAttributes().putValue("DeploymentPackage-SymbolicName", name);
		dp.getMainAttributes().putValue("DeploymentPackage-Version", version);
		dp.getMainAttributes().putValue(PACKAGE_TYPE, "OSGi.bundle");
		Attributes entry = new Attributes();
		entry.putValue("Bundle-SymbolicName", name);
		entry.putValue("Bundle-Version", version);
		dp.getEntries().put(path, entry);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(out, dp)) {
			jar.putNextEntry(new JarEntry(path));
			jar.write(content.toByteArray());
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	public DeploymentPackage[] listDeploymentPackages() {
		return listDeploymentPackages(null);
	}

	public DeploymentPackage[] listDeploymentPackages(Hashtable properties) {
		List<DeploymentPackage> list = new ArrayList<DeploymentPackage>();
		for (DeploymentPackage dp : served.listDeploymentPackages()) {
			if (properties != null || !"OSGi.bundle".equals(dp.getHeader(PACKAGE_TYPE))) {
				list.add(dp);
			}
		}
		return list.toArray(new DeploymentPackage[list.size()]);
	}

	public DeploymentPackage getDeploymentPackage(String symbName) {
		return served.getDeploymentPackage(symbName);
	}

	public DeploymentPackage getDeploymentPackage(Bundle bundle) {
		return served.getDeploymentPackage(bundle);
	}

	public boolean cancel() {
		return served.cancel();
	}
}
