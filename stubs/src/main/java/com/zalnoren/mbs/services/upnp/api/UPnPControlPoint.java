/* Stand-in for the platform's UPnP control point service. */
package com.zalnoren.mbs.services.upnp.api;

public interface UPnPControlPoint {
	/** Searches for devices; those found are registered later. */
	void forceSearch();

	/** Treats the device as expired: its service goes away. */
	void forceRemoveDeviceFromCache(String udn);
}
