/* Stand-in for the platform's extended DeploymentAdmin, which takes install properties and can list
 * bundles installed as deployment packages. */
package com.zalnoren.mbs.services.deploymentadmin;

import java.io.InputStream;
import java.util.Hashtable;

import org.osgi.service.deploymentadmin.DeploymentAdmin;
import org.osgi.service.deploymentadmin.DeploymentException;
import org.osgi.service.deploymentadmin.DeploymentPackage;

public interface ExtendedDeploymentAdmin extends DeploymentAdmin {
	/**
	 * @param properties "PACKAGE_TYPE" is "OSGi.DP" for a deployment package or "OSGi.bundle" for a
	 *            plain bundle, which "Location" then names.
	 */
	DeploymentPackage installDeploymentPackage(InputStream in, Hashtable properties) throws DeploymentException;

	/** @param properties not null: bundles installed as deployment packages are listed too. */
	DeploymentPackage[] listDeploymentPackages(Hashtable properties);
}
