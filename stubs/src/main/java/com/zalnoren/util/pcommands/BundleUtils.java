/* Stand-in for the platform's bundle helpers: the text forms of a bundle and the search for bundles
 * by ID, part of the symbolic name or part of the location. */
package com.zalnoren.util.pcommands;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class BundleUtils {
	/** @return the bundle ID, a space and the symbolic name (the location when it has none). */
	public static String toString(Bundle bundle) {
		String name = bundle.getSymbolicName();
		return bundle.getBundleId() + " " + (name != null ? name : bundle.getLocation());
	}

	/** @return the Bundle-Name header, else the symbolic name, else the location. */
	public static String getBundleName(Bundle bundle) {
		String name = bundle.getHeaders().get(Constants.BUNDLE_NAME);
		if (name == null) {
			name = bundle.getSymbolicName();
		}
		return name != null ? name : bundle.getLocation();
	}

	/**
	 * @param pattern a bundle ID, or a part of the symbolic name or location.
	 * @return the matching bundles, or null when none matches.
	 */
	public static Bundle[] getBundles(String pattern, BundleContext context) {
		List<Bundle> found = new ArrayList<Bundle>();
		for (Bundle bundle : context.getBundles()) {
			String name = bundle.getSymbolicName();
			if (pattern.equals(String.valueOf(bundle.getBundleId()))
					|| (name != null && name.contains(pattern)) || bundle.getLocation().contains(pattern)) {
				found.add(bundle);
			}
		}
		return found.isEmpty() ? null : found.toArray(new Bundle[found.size()]);
	}
}
