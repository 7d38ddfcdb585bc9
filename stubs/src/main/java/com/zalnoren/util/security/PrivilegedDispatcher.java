/* Stand-in for the platform's callback of a privileged run. */
package com.zalnoren.util.security;

public interface PrivilegedDispatcher {
	Object dispatchPrivileged(int reason, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception;
}
