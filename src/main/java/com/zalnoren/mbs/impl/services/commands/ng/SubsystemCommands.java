/*
 * Provides the "sub" shell command group for OSGi subsystems: it installs, uninstalls, starts,
 * stops and updates them, lists the subsystem tree with optional region and policy detail, and
 * prints per-subsystem details. Each command resolves its target through getSubsystem, which
 * accepts a numeric ID, a symbolic name or a location. It then takes the Subsystem service from
 * the registry and releases it with ungetService in a finally block. Install and update read
 * content through getInputStream, which tries a URL first and then a path under the static subBase
 * directory; install reads subBase from a system property whenever it is still null.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.mbs.services.subsystem.ReferenceTracker;
import com.zalnoren.mbs.services.subsystem.SubsystemUtils;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.namespace.IdentityNamespace;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.service.subsystem.Subsystem;
import org.osgi.service.subsystem.SubsystemConstants;

/**
 * Command provider for the Subsystems Service.
 * 
 */
public class SubsystemCommands extends AnnotatedCommands {

	/**
	 * Subsystems base directory for path resolution.
	 */
	private static File subBase;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            the bundle's context.
	 */
	public SubsystemCommands(BundleContext context) {
		// Passes the group name "sub" and its description to the base class, together with the
		// context later used as bundleContext.
		super(context, "sub", "Holds the Subsystems Service commands.");
	}

	/**
	 * Updates a specific subsystem.
	 * 
	 * @param writer
	 *            the print stream the result should be sent to.
	 * @param id
	 *            the unique identifier of the subsystem whose resources to update.
	 * @param addr
	 *            the address of the new resources of the update.
	 */
	@Command(description = "Updates the given subsystem with the given address.", aliases = {
			"up"
	}, name = "update")
	public void update(PrintStream writer,
			@Argument(description = "The ID of the subsystem.") String id,
			@Argument(description = "The address of the new subsystem.") String addr) {

		// The utils service is looked up before any subsystem service, so a missing service ends
		// the command while nothing yet needs releasing.
		ServiceReference<SubsystemUtils> utilsRef = bundleContext.getServiceReference(SubsystemUtils.class);
		if (utilsRef == null) {
			println("Cannot get subsystem utils service.");
			return;
		}
		SubsystemUtils subUtils = bundleContext.getService(utilsRef);

		ServiceReference<Subsystem> subRef = null;
		Subsystem subsystem = null;
		// A null reference leaves subsystem null, which the try block reports and then returns
		// from.
		subRef = getSubsystem(id);
		if (subRef != null) {
			subsystem = bundleContext.getService(subRef);
		}

		// The finally block releases the utils service on every path, including the early returns
		// inside the try, and releases the subsystem service only when one was obtained.
		try {
			if (subsystem == null) {
				println("No subsystem ID : %s", id);
				return;
			}
			// With no address, the one-argument updateSubsystem is used; otherwise the content at
			// addr is streamed to the two-argument form.
			if (addr == null) {
				subUtils.updateSubsystem(subsystem);
				println("Successfully updated subsystem with id : %s ", id);
			} else {
				// checkLocalFile is true here, so after trying a URL and a path under subBase, the
				// address may also name an ordinary local file.
				InputStream is = getInputStream(addr, true);
				if (is == null) {
					println("Cannot get input stream from address : " + addr);
					return;
				}
				subUtils.updateSubsystem(subsystem, is);
				println("Successfully updated subsystem with id : %s", id);
			}
		} catch (Exception e) {
			// Any exception, including a runtime one, is reported, and its stack trace goes to
			// writer rather than to the inherited output.
			println("Error performing command \"Update\" for ID : %s and address : %s", id, addr);
			e.printStackTrace(writer);
		} finally {
			bundleContext.ungetService(utilsRef);
			if (subRef != null) {
				bundleContext.ungetService(subRef);
			}
		}
	}

	/**
	 * List all Subsystems/regions
	 */
	@Command(description = "Lists available subsystems/subsystem regions.")
	public void ls(@Option(name = "r", def = "false", description = "If set, prints the subsystem regions.") boolean listRegions,
			@Option(name = "rp", def = "false", description = "If set prints the subsystem regions and their policies.") boolean printRegionsPolicy) {

		// The -rp option implies -r, since policies are printed per region row.
		listRegions = listRegions | printRegionsPolicy;

		// The tree always starts at the subsystem with ID 0, found through the same resolver used
		// for user input.
		ServiceReference<Subsystem> rootRef = getSubsystem("0");

		if (rootRef == null) {
			println("Error - Root subsystem not found!");
			return;
		}

		Subsystem root = bundleContext.getService(rootRef);

		// These column widths match the format traverseTree uses for each row.
		println("%-5s %-15s %s", "ID", "State", "Name and Version");
		dashLine();

		try {
			// Depth 0 gives the root row no indent prefix.
			traverseTree(root, 0, listRegions, printRegionsPolicy);
		} finally {
			bundleContext.ungetService(rootRef);
		}
	}

	/**
	 * Prints details about the matching subsystems.
	 */
	@Command(description = "Lists details about subsystem(s). Also prints the number of installed and active resources which depend on the given subsystem(s)(and their constituents).", aliases = {
			"d"
	})
	public void details(@Option(name = "l", def = "", description = "If set, uses the given locale of the manifest headers.") String locale,
			@Option(name = "f", def = "false", description = "If set, also prints resource information for the subsystem(s).") boolean full,
			@Argument(description = "The subsystem id, (part of) symbolic name, or location.", required = true) String[] names) {

		// A name can match several subsystems: the exact match plus every symbolic-name substring
		// match. The set drops duplicates, and a null return means the registry held no subsystem
		// services.
		Set<ServiceReference> subsystems = getSubsystems(names);
		if (subsystems == null || subsystems.size() == 0) {
			println("No subsystems found.");
			return;
		}

		// Each reference is released after its details are printed, even if printing throws.
		for (ServiceReference currentRef : subsystems) {
			try {
				Subsystem currentSub = (Subsystem) bundleContext.getService(currentRef);
				println("Displaying information about subsystem : " + currentSub.getSymbolicName());
				println("");
				detailsSubsystem(currentSub, full);
				println("");
				println("");
				// The option's default empty locale reaches detailsManifest, which turns it into a
				// null locale.
				detailsManifest(currentSub, locale);
				println("");
				println("");
				detailsReferences(currentSub);
				println("");
				println("");
			} finally {
				bundleContext.ungetService(currentRef);
			}
		}
	}

	/**
	 * Install a Subsystem.
	 */
	@Command(description = "Installs a subsystem.", aliases = {
			"i"
	})
	public void install(@Option(name = "u", def = "", description = "The URL of the subsystem to install.") String addr,
			@Option(name = "s", def = "false", description = "If set, starts the subsystem after installing it.") boolean start,
			@Argument(description = "The location of the subsystem.") String location,
			@Argument(description = "The ID of the subsystem to attach the new system to.") String id) {

		// subBase is read from the system property only here and only while still null, so a
		// property set later is picked up on the next install.
		if (subBase == null) {
			initBase();
		}

		// id names the parent that performs the install; under the Subsystem API the new subsystem
		// becomes its child.
		ServiceReference<Subsystem> ref = getSubsystem(id);
		Subsystem installer = ref != null ? bundleContext.getService(ref) : null;

		if (installer == null) {
			println("No such ID:%s", id);
			return;
		}

		// checkLocalFile is false, so addr is tried only as a URL or as a path under subBase. With
		// the default empty addr, or on any failure, is is null, and the Subsystem API then reads
		// the content from location.
		InputStream is = getInputStream(addr, false);
		try {
			Subsystem s = installer.install(location, is);

			println("Successfully installed subsystem:%s", new Long(s.getSubsystemId()));

			// If start throws, the exception propagates after the finally block and the subsystem
			// stays installed.
			if (start) {
				s.start();
			}
		} finally {
			// The stream is closed whether install succeeded or threw, and close failures are
			// ignored.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				// ignoring
			}

			if (ref != null) {
				bundleContext.ungetService(ref);
			}
		}
	}

	/**
	 * Uninstall a Subsystem.
	 */
	@Command(description = "Uninstalls a subsystem.", aliases = {
			"un"
	})
	public void uninstall(@Argument(description = "The subsystem ID.") String id) {
		ServiceReference<Subsystem> ref = getSubsystem(id);
		Subsystem s = ref != null ? bundleContext.getService(ref) : null;

		if (s == null) {
			println("No such ID:%s", id);
			return;
		}

		try {
			s.uninstall();
			println("Uninstall successful:%s", id);
		} catch (Exception e) {
			// Unlike update, failures here are reported by message only, with no stack trace.
			println("Error performing uninstall command, ID = %s \n %s", id, e.getMessage());
		} finally {
			if (ref != null) {
				bundleContext.ungetService(ref);
			}
		}
	}

	/**
	 * Starts a Subsystem.
	 */
	@Command(description = "Starts a subsystem.")
	public void start(@Argument(description = "The subsystem ID.") String id) {
		ServiceReference<Subsystem> ref = getSubsystem(id);
		Subsystem s = ref != null ? bundleContext.getService(ref) : null;

		if (s == null) {
			println("No such ID:%s", id);
			return;
		}

		try {
			// Failures from start are caught and reported the same way as in uninstall.
			s.start();
			println("Start successful:%s", id);
		} catch (Exception e) {
			println("Error performing start command, ID = %s \n %s", id, e.getMessage());
		} finally {
			if (ref != null) {
				bundleContext.ungetService(ref);
			}
		}
	}

	/**
	 * Stops a Subsystem.
	 */
	@Command(description = "Stops a subsystem.")
	public void stop(@Argument(description = "The subsystem ID.") String id) {
		ServiceReference<Subsystem> ref = getSubsystem(id);
		Subsystem s = ref != null ? bundleContext.getService(ref) : null;

		if (s == null) {
			println("No such ID:%s", id);
			return;
		}

		try {
			// Failures from stop are caught and reported the same way as in uninstall.
			s.stop();
			println("Stop successful:%s", id);
		} catch (Exception e) {
			println("Error performing stop command, ID = %s \n %s", id, e.getMessage());
		} finally {
			if (ref != null) {
				bundleContext.ungetService(ref);
			}
		}
	}

	/** Init subsystem base. */
	private void initBase() {
		// Without the property, subBase stays null and getInputStream skips the base-directory
		// step.
		String path = System.getProperty("mbs.subsystem.base");
		if (path == null) {
			return;
		}
		subBase = new File(path);
	}

	/**
	 * Helper class for details command.
	 */
	class DetailsReferencesValueHolder implements Comparable<DetailsReferencesValueHolder> {
		/** Installation count. */
		private int installation;
		/** Activation count. */
		private int activation;
		/** Resource HRN. */
		String hrn;

		/**
		 * Constructor.
		 * 
		 * @param hrn
		 * @param installation
		 * @param activation
		 */
		DetailsReferencesValueHolder(String hrn, int installation, int activation) {
			this.hrn = hrn;
			this.installation = installation;
			this.activation = activation;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(DetailsReferencesValueHolder o) {
			// Orders holders by their total installation plus activation count. For example,
			// counts (3,1) against (2,0) give 4 - 2 = 2, so the first sorts after the second. hrn
			// is ignored, so holders that equals treats as different can compare as 0.
			return installation + activation - o.installation - o.activation;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object o) {
			if (!(o instanceof DetailsReferencesValueHolder)) {
				return false;
			}
			DetailsReferencesValueHolder other = (DetailsReferencesValueHolder) o;
			// Equality compares all three fields, the same ones hashCode combines.
			return hrn.equals(other.hrn) && installation == other.installation && activation == other.activation;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			// Example: installation 2 and activation 1 add 26 + 1 = 27 to 37 times the hrn hash.
			return 37 * hrn.hashCode() + 13 * installation + activation;
		}
	}

	/**
	 * Prints out the resources of a subsystem along with their reference track
	 * counts.
	 * 
	 * @param sub
	 *            - subsystem to inspect
	 * @param installation
	 *            - installation reference tracker
	 * @param activation
	 *            - activation reference tracker
	 */
	private void printResourcesOfSubsystem(Subsystem sub, ReferenceTracker installation, ReferenceTracker activation) {
		// Bundles are listed through the context of bundle 0, the system bundle, rather than
		// through this bundle's own context.
		BundleContext systemBundleContext = bundleContext.getBundle(0).getBundleContext();
		Bundle[] allBundles = systemBundleContext.getBundles();
		List<DetailsReferencesValueHolder> references = new ArrayList<DetailsReferencesValueHolder>();
		for (Resource currentResource : sub.getConstituents()) {
			// A resource with exactly one bundle-namespace capability is treated as a bundle; any
			// other count falls to the subsystem check.
			List<Capability> bundleCapabilities = currentResource.getCapabilities(BundleRevision.BUNDLE_NAMESPACE);

			if (bundleCapabilities.size() == 1) {
				// The symbolic name is read from the attribute keyed by the namespace name itself,
				// and a resource without it is skipped.
				String symbolicName = (String) bundleCapabilities.get(0).getAttributes().get(BundleRevision.BUNDLE_NAMESPACE);
				if (symbolicName == null) {
					continue;
				}
				// Only the first bundle with that symbolic name in the getBundles array is
				// counted. A bundle not found there adds no row.
				for (Bundle bundle : allBundles) {
					if (symbolicName.equals(bundle.getSymbolicName())) {
						references.add(new DetailsReferencesValueHolder("[bnd] " + symbolicName, installation
								.getCount(bundle), activation.getCount(bundle)));
						break;
					}
				}
			} else {
				// non-bundle resources are listed only when they are subsystems
				if (currentResource instanceof Subsystem) {
					Subsystem current = (Subsystem) currentResource;
					references.add(new DetailsReferencesValueHolder("[sub] " + current.getSymbolicName(), installation
							.getCount(current), activation.getCount(current)));
				}
			}
		}
		// Sorting ascending and then reversing puts the most-referenced resources first.
		Collections.sort(references);
		Collections.reverse(references);

		for (DetailsReferencesValueHolder holder : references) {
			// Names of 50 or more characters are shortened to "..", plus their last 48 characters,
			// so the end of the name stays visible in the 60-wide column.
			println("%-60s %-15s %s", trimFromRight(holder.hrn, 50), holder.installation, holder.activation);
		}
	}

	/**
	 * Helper method for ls command.
	 * 
	 * @param subsystem
	 * @param depth
	 * @param listRegions
	 * @param printRegionsPolicy
	 */
	private void traverseTree(Subsystem subsystem, int depth, boolean listRegions, boolean printRegionsPolicy) {
		// Builds the indent from three spaces per level above the parent and a "\- " marker for
		// the last level; for example, depth 2 gives "   \- ".
		String spaces = "";
		for (int i = 0; i < depth; i++) {
			if (i == depth - 1) {
				spaces += "\\- ";
			} else {
				spaces += "   ";
			}
		}

		// Uses print rather than println so region information can continue on the same line.
		print("%-5s %-15s %s", subsystem.getSubsystemId(), subsystem.getState(), spaces + subsystem.getSymbolicName() + ' '
				+ subsystem.getVersion());

		Collection<Subsystem> children = subsystem.getChildren();

		if (listRegions) {
			print("| %s|", subsystem.getType());

			// Feature children are counted and searched recursively, and they get no row of their
			// own. Each first non-feature subsystem found beneath them is collected and becomes a
			// child row. cntr is a one-element array so the recursion can increment one shared
			// count.
			List<Subsystem> childRegionSubs = new ArrayList<Subsystem>();
			int[] cntr = new int[] {
				0
			};
			for (Subsystem child : children) {
				getSubsystemsInChildRegions(child, childRegionSubs, cntr);
			}
			println(" %d feature subsystem(s) in region", cntr[0]);
			if (printRegionsPolicy) {
				println("%35s", "Region Policy");
				println("");
				println("%30s", "Imports:");
				// An application subsystem is shown as importing everything and exporting nothing;
				// other types list their own requirements and capabilities.
				if (SubsystemConstants.SUBSYSTEM_TYPE_APPLICATION.equals(subsystem.getType())) {
					println("%27s", "<ALL>");
				} else {
					// get all requirements
					List<Requirement> requirements = ((Resource) subsystem).getRequirements(null);

					if (requirements.size() > 0) {
						for (Requirement requirement : requirements) {
							printImport(requirement);
						}
					} else {
						println("%28s", "<NONE>");
					}
				}
				println("");
				println("%30s", "Exports:");
				if (SubsystemConstants.SUBSYSTEM_TYPE_APPLICATION.equals(subsystem.getType())) {
					println("%28s", "<NONE>");
				} else {
					List<Capability> capabilities = ((Resource) subsystem).getCapabilities(null);
					if (capabilities.size() > 0) {
						for (Capability capability : capabilities) {
							printExport(capability);
						}
					} else {
						println("%28s", "<NONE>");
					}
				}
				println("");
			}
			for (Subsystem chr : childRegionSubs) {
				// The recursion keeps listRegions true for the whole subtree.
				traverseTree(chr, depth + 1, true, printRegionsPolicy);
			}

		} else {
			// Ends the row begun by print before the plain, non-region recursion.
			println("");
			for (Subsystem child : children) {
				traverseTree(child, depth + 1, false, false);
			}
		}
	}

	/**
	 * Helper method for the verbose commands.
	 * 
	 * @param parameter
	 * @return
	 */
	private ServiceReference<Subsystem> getSubsystem(String parameter) {
		// A parameter that parses as a long is matched only by subsystem.id and never falls back;
		// for example, "12" matches ID 12 only. Any other text is tried as an escaped symbolic
		// name, and then as an exact location match across all subsystems.
		try {
			Long.parseLong(parameter);
			return getSubsystemFiltered("(subsystem.id=" + parameter + ')');
		} catch (NumberFormatException e) {
			ServiceReference<Subsystem> ref = getSubsystemFiltered("(subsystem.symbolicName=" + escapeFilterValue(parameter) + ')');
			if (ref != null) {
				return ref;
			} else {
				Collection<ServiceReference<Subsystem>> refs = null;
				try {
					// The location fallback lists every subsystem service and takes each one only
					// long enough to read its location.
					refs = bundleContext.getServiceReferences(Subsystem.class, null);
				} catch (InvalidSyntaxException e1) {
				}

				if (refs == null) {
					return null;
				} else {
					for (ServiceReference<Subsystem> subRef : refs) {
						Subsystem s = bundleContext.getService(subRef);
						String location = s.getLocation();
						bundleContext.ungetService(subRef);
						// The first reference whose location is exactly equal is returned; the
						// reference remains usable after its service is released.
						if (parameter.equals(location)) {
							return subRef;
						}
					}
				}
			}

			return null;
		}
	}

	/**
	 * Escapes the characters with special meaning in an LDAP filter value.
	 */
	private static String escapeFilterValue(String value) {
		// Backslash, asterisk and parentheses are prefixed with a backslash so they match
		// literally; for example, "a*b" becomes "a\*b".
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Helper method for the verbose commands.
	 * 
	 * @param filter
	 * @return - first service reference matching filter or null if no services
	 *         are found.
	 */
	private ServiceReference<Subsystem> getSubsystemFiltered(String filter) {
		try {
			// When several services match, the first one in the collection's iteration order is
			// used.
			Collection<ServiceReference<Subsystem>> refs = bundleContext.getServiceReferences(Subsystem.class, filter);
			if (refs == null || refs.isEmpty()) {
				return null;
			}
			return refs.iterator().next();
		} catch (InvalidSyntaxException ise) {
			// this shall not happen
		}
		return null;
	}

	/**
	 * Helper method for the details command.
	 * 
	 * @param s
	 * @param toLen
	 * @return
	 */
	private static String trimFromRight(String s, int toLen) {
		if (s == null) {
			return null;
		}
		// Shorter strings are returned whole. Otherwise the front is dropped so that ".." plus the
		// last toLen - 2 characters totals toLen. For example, 55 characters with toLen 50 loses
		// 7. A string of exactly toLen characters has its first two replaced by "..".
		if (s.length() < toLen) {
			return s;
		}
		return new StringBuilder(s).delete(0, s.length() - toLen + 2).insert(0, "..").toString();
	}

	/**
	 * Helper method for details command.
	 * 
	 * @param sub
	 */
	private void detailsReferences(Subsystem sub) {
		println("Subsystem constituents:");

		// The trackers come from the SubsystemUtils service, which is released after printing even
		// if printing throws.
		ServiceReference<SubsystemUtils> utilsRef = bundleContext.getServiceReference(SubsystemUtils.class);
		if (utilsRef == null) {
			println("Error: cannot get SubsystemUtils service.");
			return;
		}
		SubsystemUtils subUtils = bundleContext.getService(utilsRef);

		println("%-60s %-15s %s", "Resource", "Installation", "Activation");
		dashLine();
		try {
			printResourcesOfSubsystem(sub, subUtils.getInstallationReferenceTracker(), subUtils
					.getActivationReferenceTracker());
		} finally {
			bundleContext.ungetService(utilsRef);
		}
	}

	/**
	 * Helper method for details command
	 * 
	 * @param s
	 * @param locale
	 */
	private void detailsManifest(Subsystem s, String locale) {

		println("Manifest:");
		// An empty or null locale passes null to getSubsystemHeaders; any other value is used as
		// the language of a new Locale.
		Map<String, String> headers = s.getSubsystemHeaders(("".equals(locale) || locale == null) ? null : new Locale(locale));
		println("%-30s %s", "Key", "Value");
		dashLine();
		Set<String> keySet = headers.keySet();
		List<String> toSort = new ArrayList<String>();
		toSort.addAll(keySet);
		// Keys are copied and sorted so the output order does not depend on the map.
		Collections.sort(toSort);
		for (String key : toSort) {
			String value = headers.get(key);
			println("%-30s %s", key, value);
		}
	}

	/**
	 * Helper method for details command
	 * 
	 * @param sub
	 * @param full
	 */
	private void detailsSubsystem(Subsystem sub, boolean full) {
		println("%-45s %s", "Property", "Value");
		dashLine();
		printSubSystem(sub, full);
	}

	/**
	 * Helper method for details command.
	 * 
	 * @param s
	 * @param full
	 *            indicates if full details should be printed or not.
	 */
	private void printSubSystem(Subsystem s, boolean full) {
		println("%-45s %s", "ID:", s.getSubsystemId());
		println("%-45s %s", "Name:", s.getSymbolicName());
		println("%-45s %s", "Version:", s.getVersion());
		println("%-45s %s", "Type:", s.getType());
		println("%-45s %s", "Location:", s.getLocation());
		println("%-45s %s", "State:", s.getState());
		// Shows the bundle behind the subsystem's own bundle context, under the label "Region
		// bundle".
		println("%-45s %s", "Region bundle:", s.getBundleContext().getBundle());
		String childrenString = "";
		// Prepending each ID reverses the iteration order of getChildren and leaves a trailing
		// space; parents below are built the same way.
		for (Subsystem sb : s.getChildren()) {
			childrenString = sb.getSubsystemId() + " " + childrenString;
		}
		println("%-45s %s", "IDs of children:", childrenString);

		String parentString = "";
		for (Subsystem sb : s.getParents()) {
			parentString = sb.getSubsystemId() + " " + parentString;
		}
		println("%-45s %s", "IDs of parents:", parentString);
		if (full) {
			println("%-45s", "Resources:");
			for (Resource res : s.getConstituents()) {
				// Constituents whose class name ends in "SubsystemRev" are shown by their identity
				// attribute, and bundle revisions by their bundle's symbolic name. All other
				// resources are left out.
				if (res.getClass().getName().endsWith("SubsystemRev")) {
					List<Capability> idCaps = res.getCapabilities(IdentityNamespace.IDENTITY_NAMESPACE);
					if (idCaps != null && !idCaps.isEmpty()) {
						println("%-45s[subsystem] %s", "", (String) idCaps.get(0).getAttributes().get(IdentityNamespace.IDENTITY_NAMESPACE), 30);
					}
				} else if (res instanceof BundleRevision) {
					println("%-45s[bundle] %s", "", ((BundleRevision) res).getBundle().getSymbolicName(), 30);
				}
			}
		}
	}

	/**
	 * Helper method for subsystem tree printout
	 * 
	 * @param current
	 * @param subsystems
	 * @param cntr
	 */
	private void getSubsystemsInChildRegions(Subsystem current, List<Subsystem> subsystems, int[] cntr) {
		// The recursion passes only through feature subsystems, and each non-feature subsystem it
		// reaches is collected without being searched. For example, a feature F with an
		// application child A and a childless feature child G adds 2 to cntr and collects A.
		if (SubsystemConstants.SUBSYSTEM_TYPE_FEATURE.equals(current.getType())) {
			cntr[0]++;
			Collection<Subsystem> children = current.getChildren();
			for (Subsystem child : children) {
				getSubsystemsInChildRegions(child, subsystems, cntr);
			}
		} else {
			subsystems.add(current);
		}
	}

	/**
	 * Helper method for printing out imports for ls -rp
	 * 
	 * @param importDeclaration
	 */
	private void printImport(Requirement importDeclaration) {
		// Indents by 22 spaces, then prints the namespace, attributes and directives separated by
		// "| "; printExport below does the same for capabilities.
		print("%22s", "");
		println(importDeclaration.getNamespace() + "| " + importDeclaration.getAttributes() + "| "
				+ importDeclaration.getDirectives());
	}

	/**
	 * Helper method for printing out exports for ls -rp
	 * 
	 * @param exportDeclaration
	 */
	private void printExport(Capability exportDeclaration) {
		print("%22s", "");
		println(exportDeclaration.getNamespace() + "| " + exportDeclaration.getAttributes() + "| "
				+ exportDeclaration.getDirectives());
	}

	/**
	 * Get URL from path string, or null if it is not a valid URL.
	 */
	private static URL getURL(String addr) {
		try {
			return new URL(addr);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Get stream from path string. Either a URL, a path relative to the
	 * subsystems base directory, optionally a local file path, or null.
	 */
	private static InputStream getInputStream(String path, boolean checkLocalFile) {
		try {
			// A valid URL is opened first; otherwise, when subBase is set, the path is opened
			// relative to it. An IOException from either step falls through to the local-file
			// step. That step runs only when checkLocalFile is set and the path names an existing
			// regular file.
			URL u = getURL(path);
			if (u != null) {
				return u.openStream();
			}
			if (subBase != null) {
				return new FileInputStream(new File(subBase, path));
			}
		} catch (IOException e) {
		}

		if (checkLocalFile) {
			File f = new File(path);
			if (f.isFile()) {
				try {
					return new FileInputStream(f);
				} catch (Exception e) {
				}
			}
		}

		return null;
	}

	/**
	 * Comparator class used for sub list sorting.
	 */
	class SubIDComparator implements Comparator<ServiceReference<Subsystem>> {

		public int compare(ServiceReference<Subsystem> o1, ServiceReference<Subsystem> o2) {
			long id1 = (Long) o1.getProperty(SubsystemConstants.SUBSYSTEM_ID_PROPERTY);
			long id2 = (Long) o2.getProperty(SubsystemConstants.SUBSYSTEM_ID_PROPERTY);
			// Compares the IDs as longs, giving ascending numeric order, e.g. 2 before 10.
			return id1 == id2 ? 0 : id1 < id2 ? -1 : 1;
		}

	}

	/**
	 * Get subsystem references matching pattern.
	 */
	private Set<ServiceReference> getSubsystems(String[] filters) {
		try {
			// For each filter, the result combines the one reference getSubsystem resolves with
			// every subsystem whose symbolic name contains the filter. A null filter becomes "",
			// which every name contains. The HashSet keeps none of the sorted order.
			Set<ServiceReference> result = new HashSet<ServiceReference>();

			for (String filter : filters) {
				if (filter == null) {
					filter = "";
				}
				ServiceReference firstMatch = getSubsystem(filter);
				if (firstMatch != null) {
					result.add(firstMatch);
				}
				// list all subsystems and keep those whose symbolic name contains the filter
				Collection<ServiceReference<Subsystem>> refs = bundleContext.getServiceReferences(Subsystem.class, null);
				if (refs == null) {
					println("No subsystems found.");
					// Returns null for the whole lookup, which details treats the same as an empty
					// result.
					return null;
				} else {
					List<ServiceReference<Subsystem>> subRefs = new ArrayList<ServiceReference<Subsystem>>(refs);
					Collections.sort(subRefs, new SubIDComparator());
					for (ServiceReference<Subsystem> ref : subRefs) {
						Subsystem s = bundleContext.getService(ref);
						String symbolicName = s.getSymbolicName();
						bundleContext.ungetService(ref);
						if (symbolicName.contains(filter)) {
							result.add(ref);
						}
					}
				}
			}

			return result;
		} catch (InvalidSyntaxException cantHappen) {
			return null;
		}
	}
}
