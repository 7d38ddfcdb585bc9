/*
 * Shell commands for the Felix Service Component Runtime: they list components, print their
 * details, and enable or disable them, all through the ScrService passed to the constructor. The
 * ls and details methods take components from the runtime, filter them by bundle, ID or name
 * substring, and print tables through the inherited println and dashLine helpers. The enable and
 * disable methods share one selection path: they parse the filter, hand it to getComponents, and
 * call enable or disable on each component it returns. getStateStringRepresentation turns state
 * codes into words, and ls orders its rows with one shared stateless comparator.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import org.apache.felix.scr.Component;
import org.apache.felix.scr.Reference;
import org.apache.felix.scr.ScrService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Extends AnnotatedCommands, which supplies the println, dashLine and getValueString helpers used
 * throughout.
 */
public class SCRCommands extends AnnotatedCommands {

	/**
	 * The runtime every command queries; it is set once at construction and never replaced.
	 */
	private final ScrService scrManager;

	/**
	 * Shared by every ls call; it holds no state, so one static instance is enough.
	 */
	private static final ComponentComparator componentComparator = new ComponentComparator();

	private static final String SERVICE_ID_PROP = Constants.SERVICE_ID;

	/**
	 * Passes the command scope name "scr" and its description to the base class along with the
	 * bundle context.
	 */
	public SCRCommands(ScrService scrManager, BundleContext context) {
		super(context, "scr", "Holds the Service Component Runtime (SCR) Commands.");
		this.scrManager = scrManager;
	}

	/**
	 * With -b, components of each given bundle are gathered in bundle order, and bundles that
	 * report none are skipped. Without -b, every component is listed, and a null or empty answer
	 * from the runtime ends the command early. Either way the list is sorted by name in reverse
	 * order before printing, so "zeta" appears above "alpha".
	 */
	@Command(description = "Lists information about existing components. Use without options to list all components.")
	public final void ls(
			@Option(name = "b", def = "<nil>", description = "The bundle(s) to list information about.") Bundle[] bundles) {

		List<Component> components = new ArrayList<Component>();

		if (bundles != null) {
			for (int i = 0; i < bundles.length; i++) {
				Component[] results = scrManager.getComponents(bundles[i]);
				// getComponents(Bundle) may return null for a bundle without components, hence the
				// check before wrapping the array.
				if (results != null) {
					List<Component> toAdd = Arrays.asList(scrManager.getComponents(bundles[i]));
					components.addAll(toAdd);
				}
			}
		} else {
			println("Printing all components!");
			Component[] result = scrManager.getComponents();
			if (result == null || result.length == 0) {
				println("No components available.");
				return;
			}
			components = Arrays.asList(scrManager.getComponents());
		}

		Collections.sort(components, componentComparator);

		if (null == components || components.isEmpty()) {
			println("No components found");
			return;
		}

		// Columns are left-aligned to 6, 15 and 25 characters; a longer value pushes the rest of
		// the row right instead of being cut.
		println("%-6s %-15s %-25s %s", "ID", "State", "Component Name", "Bundle");
		dashLine();
		for (int i = 0; i < components.size(); i++) {
			Component sc = components.get(i);
			Bundle bnd = sc.getBundle();
			// The bundle column joins the bundle's text form with its numeric ID, so a bundle with
			// ID 7 ends in "(bid=7)".
			println("%-6s %-15s %-25s %s", sc.getId(), getStateStringRepresentation(sc.getState()), sc.getName(),
					BundleUtils.toString(bnd) + "(bid=" + bnd.getBundleId() + ")");
		}

	}

	/**
	 * Selection has three modes, checked in order. With -id, the given IDs alone decide, and both
	 * -b and the names are ignored. Otherwise a component is kept if any given name occurs in its
	 * name as a substring and, when -b is set, it belongs to one of the listed bundles. With no
	 * names, -b alone filters, and without -b every component is printed.
	 */
	@Command(description = "Prints details about components.", aliases = "d")
	public void details(
			@Option(name = "id", def = "<nil>", description = "When set, finds components by their IDs instead of names.") long[] componentIDs,
			@Option(name = "b", def = "<nil>", description = "When set, filters components to those belonging to the following bundle(s).") Bundle[] bundles,
			@Argument(description = "The component names (or part of them).", required = false) String[] componentNames) {
		Component[] components = scrManager.getComponents();
		List<Component> toPrint = new ArrayList<Component>();

		if (components == null || components.length == 0) {
			println("No components available!");
			return;
		}

		if (componentIDs != null) {
			for (int i = 0; i < componentIDs.length; i++) {
				Component specificComponent = scrManager.getComponent(componentIDs[i]);
				if (specificComponent != null)
					toPrint.add(specificComponent);
			}
			if (toPrint.size() == 0) {
				println("No components with given ID(s) found.");
				return;
			}
		} else {
			for (int i = 0; i < components.length; i++) {
				// contains keeps a component from being added twice, for example when both "http"
				// and "servlet" occur in "org.http.servlet", or when a bundle is listed twice.
				boolean contains = false;
				if (componentNames.length == 0) {
					if (bundles != null) {
						for (int k = 0; k < bundles.length; k++) {
							// Bundles are compared by reference, so a match needs the very Bundle
							// object the runtime returns.
							if (components[i].getBundle() == bundles[k] && !contains) {
								toPrint.add(components[i]);
								contains = true;
							}
						}
					} else {
						toPrint.add(components[i]);
						contains = true;
					}
				} else {
					for (int j = 0; j < componentNames.length; j++) {

						if (bundles != null) {
							if (components[i].getName().contains(componentNames[j])) {
								for (int k = 0; k < bundles.length; k++) {
									if (components[i].getBundle() == bundles[k] && !contains) {
										toPrint.add(components[i]);
										contains = true;
									}
								}
							}
						} else {
							if (components[i].getName().contains(componentNames[j])) {
								if (!contains) {
									toPrint.add(components[i]);
									contains = true;
								}
							}
						}
					}
				}
			}
		}
		// Each component gets its own header block, and the final dash line after the loop closes
		// the last one.
		for (int i = 0; i < toPrint.size(); i++) {

			dashLine();
			println("Component name: " + toPrint.get(i).getName());
			dashLine();
			println("%-30s %s", "Property", "Value");
			dashLine();

			printComponent(toPrint.get(i));
		}
		dashLine();
	}

	/**
	 * getComponents resolves the filter in this order: "*" selects everything, then -b, then a
	 * numeric ID, then a name substring. A null result, from an unknown ID or an empty runtime,
	 * prints nothing more here; an empty array prints only the header.
	 */
	@Command(description = "Enables component(s).")
	public void enable(
			@Option(name = "b", def = "<nil>", description = "If set, enables all components of the given bundle(s).") Bundle[] bundles,
			@Argument(description = "The ID or name of the component. Use * for all components.") String filter) {

		boolean all = false;

		// "*" also fails to parse below, so parsed stays null and the all flag alone decides the
		// selection.
		if ("*".equals(filter)) {
			all = true;
		}

		Integer parsed = null;

		try {
			// Parses the filter; a non-number is swallowed by the catch below and parsed stays
			// null, so the name is matched instead. Any number, 0 included, is taken as an ID.
			parsed = Integer.parseInt(filter);
		} catch (NumberFormatException e) {

		}

		Component[] components = getComponents(all, bundles, filter, parsed);

		if (components != null) {
			println("%s", "Enable request sent to component(s):");
			println("%-20s %s", "ID", "Name");
			dashLine();
			for (int i = 0; i < components.length; i++) {
				components[i].enable();
				println("%-20s %s", components[i].getId(), components[i].getName());
			}
		}

	}

	/**
	 * Follows enable exactly, including the selection order in getComponents, but calls disable on
	 * each chosen component.
	 */
	@Command(description = "Disables component(s).")
	public void disable(
			@Option(name = "b", def = "<nil>", description = "If set, disables all components of the given bundle(s).") Bundle[] bundles,
			@Argument(description = "The ID or name of the component. Use * for all components. Note that this property is mandatory, even if you search for bundles.") String filter) {

		boolean all = false;

		if ("*".equals(filter)) {
			all = true;
		}

		Integer parsed = null;
		try {
			// Same parsing as in enable: non-numbers fall through to name matching.
			parsed = Integer.parseInt(filter);
		} catch (NumberFormatException e) {

		}
		Component[] components = getComponents(all, bundles, filter, parsed);

		if (components != null) {
			println("%s", "Disable request sent to component(s):");
			println("%-20s %s", "ID", "Name");
			dashLine();
			for (int i = 0; i < components.length; i++) {
				components[i].disable();
				println("%-20s %s", components[i].getId(), components[i].getName());
			}
		}
	}

	/**
	 * Prints the fixed fields first, then every configuration property, then each reference with
	 * the services bound to it. Property keys are cast to String and their values are formatted by
	 * the inherited getValueString.
	 */
	private void printComponent(Component component) {

		println("%-30s %s", "Name", component.getName());
		println("%-30s %s", "State", getStateStringRepresentation(component.getState()));
		println("%-30s %s", "Bundle", component.getBundle());
		println("%-30s %s", "Service Factory", component.getFactory());
		println("%-30s %s", "Configuration Policy", component.getConfigurationPolicy());
		// True only when the property dictionary is non-null and holds at least one entry.
		println("%-30s %s", "Configuration Exists", ((component.getProperties() != null)
				&& (component.getProperties().size() > 0)));

		Dictionary<String, Object> props = component.getProperties();

		Enumeration keyset = props.keys();

		while (keyset.hasMoreElements()) {
			Object current = keyset.nextElement();
			println("%-30s %s", (String) current, getValueString(props.get(current)));
		}

		// The References heading is printed only for a non-null array; the loop condition repeats
		// that check, so a null array prints nothing.
		Reference[] references = component.getReferences();
		if (references != null) {
			println("%s", "References:");
			println("%-2s %-20s %s", "", "Property", "Value");
			println("%-2s ----------------------------------------------", "");
		}
		for (int i = 0; references != null && i < references.length; i++) {
			Reference reference = references[i];
			println("%-2s %-20s %s", "", "Name", reference.getName());
			println("%-2s %-20s %s", "", "Target", reference.getTarget());
			println("%-2s %-20s %s", "", "Reference Service", reference.getServiceName());
			println("%-2s %-20s %s", "", "Satisfied", reference.isSatisfied());
			// For each bound service, the index, the service ID and every interface name from the
			// objectClass property are printed, with the interfaces and the source bundle indented
			// by 23 spaces.
			ServiceReference[] sRefs = reference.getServiceReferences();
			if (null != sRefs) {
				println("%-2s %-20s", "", "Bound Services:");
				for (int j = 0; j < sRefs.length; j++) {
					ServiceReference sRef = sRefs[j];
					println("%-4s %-18s %s", "", "[" + j + "]Service ID: ", sRef.getProperty(SERVICE_ID_PROP));
					String[] interfaces = (String[]) sRef.getProperty(Constants.OBJECTCLASS);
					println("%-6s %s", "", "Interfaces:");
					for (int k = 0; k < interfaces.length; k++) {
						println("%23s %s", "", interfaces[k]);
					}
					println("%-6s %s", "", "From Bundle:");
					println("%23s %s", "", sRef.getBundle());
				}
			}
			println("%-2s ----------------------------------------------", "");
		}

	}

	/**
	 * Maps each SCR state constant to a display word; any value that is not one of the ten listed
	 * constants yields "Unknown".
	 */
	private static String getStateStringRepresentation(final int state) {
		String result;

		switch (state) {
		case Component.STATE_DISABLED:
			result = "Disabled";
			break;
		case Component.STATE_UNSATISFIED:
			result = "Unsatisfied";
			break;
		case Component.STATE_ACTIVATING:
			result = "Activating";
			break;
		case Component.STATE_ACTIVE:
			result = "Active";
			break;
		case Component.STATE_REGISTERED:
			result = "Registered";
			break;
		case Component.STATE_FACTORY:
			result = "Factory";
			break;
		case Component.STATE_DEACTIVATING:
			result = "Deactivating";
			break;
		case Component.STATE_DISPOSED:
			result = "Disposed";
			break;
		case Component.STATE_ENABLING:
			result = "Enabling";
			break;
		case Component.STATE_DISPOSING:
			result = "Disposing";
			break;
		default:
			result = "Unknown";
		}

		return result;
	}

	/**
	 * Precedence runs all, then bundles, then componentId, then componentName as a substring. For
	 * example, filter "42" with no -b gives componentId 42 and a one-element array, or null plus
	 * an "Invalid component ID" message if no such component exists. Filter "log" returns every
	 * component whose name contains "log", which may be an empty array.
	 */
	private Component[] getComponents(final boolean all, final Bundle[] bundles, final String componentName,
			final Integer componentId) {

		Component[] components = null;
		if (all) {
			components = scrManager.getComponents();
		} else if (bundles != null) {
			List<Component> usedBundleComponents = new ArrayList<Component>();
			for (int i = 0; i < bundles.length; i++) {
				Component[] toAdd = scrManager.getComponents(bundles[i]);
				if (toAdd != null) {
					usedBundleComponents.addAll(Arrays.asList(toAdd));
				}
			}
			// Components from all bundles are joined in bundle order; a bundle listed twice
			// contributes its components twice.
			components = usedBundleComponents.toArray(new Component[usedBundleComponents.size()]);
		}

		else if (componentId != null) {
			Component component = scrManager.getComponent(componentId);
			if (null != component) {
				components = new Component[] { component };
			}
			if (components == null) {
				println("Invalid component ID:%s", componentId);
				return null;
			}

		} else {
			List<Component> toArray = new ArrayList<Component>();
			components = scrManager.getComponents();
			if (components == null) {
				println("No components available!");
				return null;
			}
			for (int i = 0; i < components.length; i++) {
				if (components[i].getName().contains(componentName)) {
					toArray.add(components[i]);
				}
			}

			components = toArray.toArray(new Component[toArray.size()]);

			if (components == null) {
				println("Invalid component name:%s", componentName);
				return null;
			}
		}
		return components;

	}

	/**
	 * Compares o2 against o1, so names sort in descending order, for example "b" before "a".
	 */
	private static final class ComponentComparator implements Comparator<Component> {

		public int compare(final Component o1, final Component o2) {
			return o2.getName().compareTo(o1.getName());
		}

	}

}
