/* Stand-in for the platform's description of an alias registered with the HTTP service. */
package com.zalnoren.mbs.services.http;

public interface AliasProperties {
	String getAlias();

	/** @return the resource path, or null for a servlet. */
	String getResourcePath();

	long getBundleId();
}
