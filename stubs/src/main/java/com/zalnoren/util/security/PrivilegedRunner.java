/* Stand-in for the platform's privileged runner: calls the dispatcher back inside doPrivileged. */
package com.zalnoren.util.security;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class PrivilegedRunner {
	/** @param context unused; the run takes the protection domain of this class. */
	public static Object doPrivileged(Object context, final PrivilegedDispatcher dispatcher, final int reason,
			final Object arg1, final Object arg2, final Object arg3, final Object arg4) throws Exception {
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				public Object run() throws Exception {
					return dispatcher.dispatchPrivileged(reason, arg1, arg2, arg3, arg4);
				}
			});
		} catch (PrivilegedActionException e) {
			throw e.getException();
		}
	}
}
