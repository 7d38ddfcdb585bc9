/* Stand-in for the platform's ExtendedDeploymentAdmin: it hands the work on to the served Felix
 * DeploymentAdmin, installs a plain bundle as a deployment package of its own, hands out each
 * package's manifest text as its header ManifestFile, and hides Felix's registration from the
 * commands bundle so that the commands get this one. */
package com.zalnoren.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.deploymentadmin.DeploymentAdmin;
import org.osgi.service.deploymentadmin.DeploymentException;
import org.osgi.service.deploymentadmin.DeploymentPackage;

import com.zalnoren.mbs.services.deploymentadmin.ExtendedDeploymentAdmin;

class Deployments extends Replacement<DeploymentAdmin> implements ExtendedDeploymentAdmin {
	/** The header that marks a package made from a plain bundle. */
	private static final String PACKAGE_TYPE = "PACKAGE_TYPE";
	/** The manifest text of each installed package, by its name. */
	private final Map<String, String> manifests = new ConcurrentHashMap<String, String>();

	Deployments(BundleContext context) {
		super(context, DeploymentAdmin.class, new String[] { DeploymentAdmin.class.getName(),
			ExtendedDeploymentAdmin.class.getName() }, null);
	}

	boolean hiddenFrom(Bundle bundle) {
		return "com.zalnoren.mbs.impl.services.commands".equals(bundle.getSymbolicName());
	}

	public DeploymentPackage installDeploymentPackage(InputStream in) throws DeploymentException {
		return installDeploymentPackage(in, new Hashtable<String, String>());
	}

	public DeploymentPackage installDeploymentPackage(InputStream in, Hashtable properties) throws DeploymentException {
		try {
			byte[] content = read(in);
			// A plain bundle is accepted here by first wrapping it in a package of its own; the
			// OSGi DeploymentAdmin itself installs only deployment packages.
			if ("OSGi.bundle".equals(properties.get(PACKAGE_TYPE))) {
				content = wrap(content, String.valueOf(properties.get("Location")));
			}
			DeploymentPackage dp = served.installDeploymentPackage(new ByteArrayInputStream(content));
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content));
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if ("META-INF/MANIFEST.MF".equalsIgnoreCase(entry.getName())) {
					manifests.put(dp.getName(), new String(read(zip), "UTF-8"));
					break;
				}
			}
			return withManifest(dp);
		} catch (IOException e) {
			throw new DeploymentException(DeploymentException.CODE_OTHER_ERROR, e.getMessage(), e);
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			content.write(buffer, 0, n);
		}
		return content.toByteArray();
	}

	/** @return the package, answering the header ManifestFile with its manifest text as it was installed. */
	private DeploymentPackage withManifest(final DeploymentPackage dp) {
		return dp == null ? null : (DeploymentPackage) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { DeploymentPackage.class }, (proxy, method, args) -> {
				// Unlike a package from the OSGi DeploymentAdmin, whose getHeader gives only
				// manifest headers, the header ManifestFile here returns the whole manifest text
				// stored at install.
				if (method.getName().equals("getHeader") && "ManifestFile".equals(args[0])) {
					return manifests.get(dp.getName());
				}
				try {
					return method.invoke(dp, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});
	}

	/** @return a deployment package that holds the bundle alone, named and versioned as the bundle. */
	private static byte[] wrap(byte[] content, String location) throws IOException {
		Manifest manifest = new JarInputStream(new ByteArrayInputStream(content)).getManifest();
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
			jar.write(content);
		}
		return out.toByteArray();
	}

	public DeploymentPackage[] listDeploymentPackages() {
		return listDeploymentPackages(null);
	}

	public DeploymentPackage[] listDeploymentPackages(Hashtable properties) {
		List<DeploymentPackage> list = new ArrayList<DeploymentPackage>();
		for (DeploymentPackage dp : served.listDeploymentPackages()) {
			// Without properties, packages made from plain bundles are left out, unlike the OSGi
			// DeploymentAdmin, which lists every installed package.
			if (properties != null || !"OSGi.bundle".equals(dp.getHeader(PACKAGE_TYPE))) {
				list.add(withManifest(dp));
			}
		}
		return list.toArray(new DeploymentPackage[list.size()]);
	}

	public DeploymentPackage getDeploymentPackage(String symbName) {
		return withManifest(served.getDeploymentPackage(symbName));
	}

	public DeploymentPackage getDeploymentPackage(Bundle bundle) {
		return withManifest(served.getDeploymentPackage(bundle));
	}

	public boolean cancel() {
		return served.cancel();
	}
}
