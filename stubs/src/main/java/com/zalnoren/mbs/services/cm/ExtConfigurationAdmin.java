/* Stand-in for the platform's extended ConfigurationAdmin, with non-persistent configurations. Only
 * ng/CMCommands uses it, and nothing runs that class. */
package com.zalnoren.mbs.services.cm;

import java.io.IOException;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public interface ExtConfigurationAdmin extends ConfigurationAdmin {
	Configuration createNonPersistentConfiguration(String pid) throws IOException;

	Configuration createNonPersistentFactoryConfiguration(String factoryPid) throws IOException;

	Configuration[] listNonPersistentConfigurations(String filter) throws IOException;

	/** @return whether the configuration is persistent, or null when that is unknown. */
	Boolean isPersistent(String pid) throws IOException;

	void setNonPersistent(String pid) throws IOException;
}
