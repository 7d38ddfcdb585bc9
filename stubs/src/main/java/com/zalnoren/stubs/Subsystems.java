/* Stand-in for the platform's SubsystemUtils service. It updates a subsystem by installing it again,
 * from the given content or from its own location, under the same parent; and it counts, from the
 * subsystems that the served Subsystems implementation reports, how many subsystems installed a
 * bundle or a subsystem and how many active ones hold it. So that the bundles of the root region
 * (the commands among them) can name the bundles of every subsystem, it lets the root region see
 * them, and only them: packages and services stay isolated. */
package com.zalnoren.stubs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Resource;
import org.osgi.service.subsystem.Subsystem;
import org.osgi.service.subsystem.Subsystem.State;
import org.osgi.util.tracker.ServiceTracker;
import org.eclipse.equinox.region.Region;
import org.eclipse.equinox.region.RegionDigraph;
import org.eclipse.equinox.region.RegionFilter;

import com.zalnoren.mbs.services.subsystem.ReferenceTracker;
import com.zalnoren.mbs.services.subsystem.SubsystemUtils;

class Subsystems extends ServiceTracker<Subsystem, Subsystem> implements SubsystemUtils {
	Subsystems(BundleContext context) {
		super(context, Subsystem.class, null);
	}

	@Override
	public Subsystem addingService(ServiceReference<Subsystem> reference) {
		Subsystem subsystem = context.getService(reference);
		ServiceReference<RegionDigraph> ref = context.getServiceReference(RegionDigraph.class);
		RegionDigraph digraph = ref == null ? null : context.getService(ref);
		if (digraph != null && subsystem.getSubsystemId() != 0) {
			Region root = digraph.getRegion(context.getBundle());
			Region region = digraph.getRegion(subsystem.getBundleContext().getBundle());
			try {
				if (region != null && region != root) {
					root.connectRegion(region, digraph.createRegionFilterBuilder().allowAll(RegionFilter.VISIBLE_BUNDLE_NAMESPACE).build());
				}
			} catch (BundleException alreadyConnected) {
				// the root region sees that region already
			}
			context.ungetService(ref);
		}
		return subsystem;
	}

	public ReferenceTracker getInstallationReferenceTracker() {
		return new Counter(false);
	}

	public ReferenceTracker getActivationReferenceTracker() {
		return new Counter(true);
	}

	public void updateSubsystem(Subsystem subsystem) throws Exception {
		updateSubsystem(subsystem, null);
	}

	/** Installs the subsystem again, under its first parent, and starts it again if it was active. */
	public void updateSubsystem(Subsystem subsystem, InputStream content) throws Exception {
		Subsystem parent = subsystem.getParents().iterator().next();
		boolean active = subsystem.getState() == State.ACTIVE;
		String location = subsystem.getLocation();
		if (active) {
			subsystem.stop();
		}
		subsystem.uninstall();
		Subsystem updated = parent.install(location, content);
		if (active) {
			updated.start();
		}
	}

	/** @return the subsystems that the Subsystems implementation registered. */
	private List<Subsystem> all() {
		List<Subsystem> all = new ArrayList<Subsystem>();
		try {
			for (ServiceReference<Subsystem> ref : context.getServiceReferences(Subsystem.class, null)) {
				all.add(context.getService(ref));
				context.ungetService(ref);
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		return all;
	}

	/** Counts the subsystems (the active ones only, or all) that hold a bundle or a subsystem. */
	private class Counter implements ReferenceTracker {
		private final boolean activeOnly;

		Counter(boolean activeOnly) {
			this.activeOnly = activeOnly;
		}

		public int getCount(Bundle bundle) {
			int count = 0;
			for (Subsystem subsystem : all()) {
				for (Resource resource : subsystem.getConstituents()) {
					if (resource instanceof BundleRevision && ((BundleRevision) resource).getBundle() == bundle
							&& (!activeOnly || subsystem.getState() == State.ACTIVE)) {
						count++;
					}
				}
			}
			return count;
		}

		public int getCount(Subsystem subsystem) {
			int count = 0;
			for (Subsystem parent : subsystem.getParents()) {
				count += !activeOnly || parent.getState() == State.ACTIVE ? 1 : 0;
			}
			return count;
		}
	}
}
