/* Stand-in for the platform's subsystem reference counter. */
package com.zalnoren.mbs.services.subsystem;

import org.osgi.framework.Bundle;
import org.osgi.service.subsystem.Subsystem;

public interface ReferenceTracker {
	int getCount(Bundle bundle);

	int getCount(Subsystem subsystem);
}
