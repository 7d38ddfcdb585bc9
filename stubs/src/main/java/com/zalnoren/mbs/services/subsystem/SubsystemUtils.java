/* Stand-in for the platform's subsystem helper service. */
package com.zalnoren.mbs.services.subsystem;

import java.io.InputStream;

import org.osgi.service.subsystem.Subsystem;

public interface SubsystemUtils {
	/** @return how many subsystems installed a bundle or a subsystem. */
	ReferenceTracker getInstallationReferenceTracker();

	/** @return how many active subsystems hold a bundle or a subsystem. */
	ReferenceTracker getActivationReferenceTracker();

	/** Updates the subsystem from its own location. */
	void updateSubsystem(Subsystem subsystem) throws Exception;

	/** Updates the subsystem from the given content. */
	void updateSubsystem(Subsystem subsystem, InputStream content) throws Exception;
}
