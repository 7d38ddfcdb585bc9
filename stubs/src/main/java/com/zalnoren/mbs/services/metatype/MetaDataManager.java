/* Stand-in for the platform's metatype manager service: the metatype that bundles provide, by bundle
 * and by PID. */
package com.zalnoren.mbs.services.metatype;

import java.io.IOException;

import org.osgi.framework.Bundle;

public interface MetaDataManager {
	/** @return the provider of the PID, or null. */
	MetaTypeProviderExtern getMetaTypeProvider(String pid, boolean original) throws IOException;

	/** @return the provider of the PID with the definitions of every provider of it, or null. */
	MetaTypeProviderExtern getAggregatedMetaTypeProvider(String pid) throws IOException;

	/** @return the version of the bundle providing the PID, or null. */
	String getMetaTypeProviderVersion(String pid) throws IOException;

	/** @return the PIDs of the bundle (not the factory PIDs). */
	String[] getMetaTypeProvidedPids(long bundleId);

	/**
	 * @param types "Config" and/or "FactoryConfig"; null for both.
	 * @return pid, name, pid, name...
	 */
	String[] getMetaTypeProvidedPids(long bundleId, String[] types);

	/** @return the factory PIDs of the bundle. */
	String[] getMetaTypeProvidedFactoryPids(long bundleId);

	/** @return the ID of the bundle providing the PID, or -1. */
	long getProvidingBundle(String pid) throws IOException;

	/** Reads the bundle's metatype again. */
	void updateBundleData(Bundle bundle);

	/** @param bundleIds the bundles whose data is dropped; null for all. */
	void deleteBundleData(long[] bundleIds) throws IOException;
}
