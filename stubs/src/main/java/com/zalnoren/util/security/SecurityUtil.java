/* Stand-in for the platform's security helper: service look-ups, run privileged when asked to. */
package com.zalnoren.util.security;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class SecurityUtil {
	private final boolean privileged;

	/** @param privileged whether the look-ups run inside doPrivileged. */
	public SecurityUtil(boolean privileged) {
		this.privileged = privileged;
	}

	private <T> T run(PrivilegedAction<T> action) {
		return privileged ? AccessController.doPrivileged(action) : action.run();
	}

	public ServiceReference[] getServiceReferences(final String clazz, final String filter,
			final BundleContext context) throws InvalidSyntaxException {
		context.createFilter(filter == null ? "(objectClass=*)" : filter);
		return run(new PrivilegedAction<ServiceReference[]>() {
			public ServiceReference[] run() {
				try {
					return context.getServiceReferences(clazz, filter);
				} catch (InvalidSyntaxException e) {
					return null; // the filter was checked above
				}
			}
		});
	}

	public Object getService(final ServiceReference reference, final BundleContext context) {
		return run(new PrivilegedAction<Object>() {
			public Object run() {
				return context.getService(reference);
			}
		});
	}
}
