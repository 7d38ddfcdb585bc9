/* Stand-in for the platform's login service (used only by ng/). */
package com.zalnoren.mbs.services.useradmin;

import org.osgi.service.useradmin.User;

public interface SimpleLogin {
	void createCredential(User user, String password);
}
