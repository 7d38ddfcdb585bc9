/*
 * Exposes UPnP device operations as shell commands in the "upnp" group, covering listing, details,
 * event subscriptions, action invocation and control point requests. Each command method reads its
 * options, prints any table header itself with println and dashLine, then hands the writer to one
 * UPnPDeviceFinder that does the lookup and formatting. That finder is the only state the commands
 * share, so listener ids created by subscribe are the ones unsubscribe removes. When several
 * options are given, each command runs only the first branch that matches.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.mbs.services.upnp.api.UPnPControlPoint;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.PrintStream;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.util.tracker.ServiceTracker;

/**
 * <p>
 * Command processor used to execute commands on UPnP Service objects.
 * </p>
 */
public class UPnPCommands extends AnnotatedCommands {

	/**
	 * Created once in the constructor and used by every command, so all subscriptions and lookups
	 * go through the same finder instance.
	 */
	private final UPnPDeviceFinder df;

	public UPnPCommands(BundleContext bc) {
		super(bc, "upnp", "Holds the UPnP Service commands.");
		// Both trackers come from the base class and must exist before the finder is built,
		// because the finder takes them in its constructor.
		ServiceTracker upnpDeviceTracker = getServiceTracker(UPnPDevice.class);
		ServiceTracker upnpControlPointTracker = getServiceTracker(UPnPControlPoint.class);
		df = new UPnPDeviceFinder(bc, upnpDeviceTracker, upnpControlPointTracker);
	}

	@Command(description = "Lists UPnP devices as a tree (also has options to view subscribed listeners as a table, or registered services by UPnP Devices).", aliases = { "ls" })
	public void list(
			PrintStream writer,
			@Option(name = "l", def = "false", description = "Lists listeners instead.") boolean listeners,
			@Option(name = "s", def = "false", description = "Lists services instead.") boolean services,
			@Option(name = "d", def = "3", description = "The maximum depth of the tree[Default value is 3].") int depth,
			@Argument(description = "A substring of the name(s) of the device(s) to list.", required = false) String filterString) {

		// A missing filter argument becomes an empty string, so the finder is never passed null.
		if ( filterString == null ) {
			filterString = "";
		}
		// Option precedence: -l wins over -s, and the device tree is the default; the filter is
		// ignored when listing listeners, and -d only affects the tree.
		if ( listeners ) {

			println("%-5s %s", //$NON-NLS-1$
					new Object[] { "#", "Name" }); //$NON-NLS-1$ //$NON-NLS-2$
			dashLine();

			df.listListeners(writer);
		} else if ( services ) {
			// The finder returns preformatted rows, and each is printed on its own line under the
			// three-column header.
			String[] toPrint = df.getContextServices(filterString);

			println("%-5s %-15s %s", //$NON-NLS-1$ 
					new Object[] { "#", "Property", "Value" }); //$NON-NLS-1$ //$NON-NLS-2$
			dashLine();

			for ( int i = 0; i < toPrint.length; i++ ) {
				println("%s", //$NON-NLS-1$ 
						new Object[] { toPrint[i] });
			}
		} else {
			println("%-15s %s", //$NON-NLS-1$ 
					new Object[] { "IP", "Name" }); //$NON-NLS-1$ //$NON-NLS-2$
			dashLine();

			df.listTree(writer, depth, filterString);
			// Prints an empty line to close off the tree output.
			println("", new Object[0]);
		}
	}

	@Command(description = "Shows details about UPnP devices.", aliases = { "d" })
	public void details(
			PrintStream writer,
			@Option(name = "s", def = "false", description = "If set, lists services supplied by the matching device(s).") boolean services,
			@Option(name = "a", def = "", description = "If set, lists actions by the given service(s) of the filtered device(s). Set to * to search all services of the device(s).") String actionServiceFilter,
			@Option(name = "sv", def = "", description = "If set, lists state variables by the given service(s) of the filtered device(s). Set to * to search all services of the device(s).") String stateVariablesServiceFilter,
			@Argument(description = "A substring of the name(s) of the device(s) to list. Set to * to search all devices.") String deviceFilter) {

		// An empty string is the default for -a and -sv, so it means the option was not given;
		// precedence is -a, then -sv, then -s, then full device details.
		if ( !"".equals(actionServiceFilter) ) {
			df.printActions(writer, deviceFilter, actionServiceFilter);
		} else if ( !"".equals(stateVariablesServiceFilter) ) {
			df.printStateVariables(writer, deviceFilter,
					stateVariablesServiceFilter);
		} else if ( services ) {
			println("%-18s %s", new Object[] { "Property", "Value" });
			dashLine();

			df.printServices(writer, deviceFilter);
		} else {
			df.detailsWithProps(writer, deviceFilter);
		}
	}

	@Command(description = "Subscribes for a listener.", aliases = { "sub" })
	public void subscribe(
			PrintStream writer,
			@Option(name = "s", def = "", description = "If set, uses a service ID and subscribes a listener to it.") String serviceID,
			@Argument(description = "The device(s) to subscribe a listener to. Use * to subscribe to all devices and services.", required = false) String deviceFilter) {

		// Holds the value returned by the finder, which is echoed as the new listener only when it
		// is positive.
		int i = 0;

		// A service ID takes priority, and any device filter is then ignored.
		if ( !"".equals(serviceID) ) {
			try {
				i = df.listenToService(writer, serviceID);
			} catch ( InvalidSyntaxException ex ) {
				println("Unable to add listener for service ID :" + serviceID, //$NON-NLS-1$
						new Object[0]);
				return;
			}

			if ( i > 0 ) {
				println("Adding listener:%s", new Object[] { new Integer(i) }); //$NON-NLS-1$
			}

			return;
		}

		// With no argument the command subscribes nothing and only shows the current listeners.
		if ( deviceFilter == null ) {

			println("%-5s %s", new Object[] { "ID", "Filter" }); //$NON-NLS-1$ //$NON-NLS-2$
			dashLine();

			df.listListeners(writer);
			return;
		}

		// For "*", a result of zero prints nothing, unlike the per-device branch below, which
		// reports a failure.
		if ( "*".equals(deviceFilter) ) {
			try {
				i = df.listenToAll(writer);
			} catch ( InvalidSyntaxException ex ) {
				println("Unable to add listener(s).", new Object[0]); //$NON-NLS-1$
				return;
			}
			if ( i > 0 ) {
				println("Adding listener:%s", //$NON-NLS-1$
						new Object[] { new Integer(i) });
			}
			return;
		}

		try {
			i = df.listenToDevices(writer, deviceFilter);
		} catch ( InvalidSyntaxException ex ) {
			println("Unable to add listener for filter : " + deviceFilter, //$NON-NLS-1$
					new Object[0]);
			return;
		}
		// For example, a filter matching no device returns 0 and prints the failure message.
		if ( i > 0 ) {
			println("Adding listener:%s", //$NON-NLS-1$
					new Object[] { new Integer(i) });
		} else {
			println("Unable to add listener(s).", new Object[0]); //$NON-NLS-1$
		}
	}

	@Command(description = "Unsubscribes for a listener.", aliases = { "unsub" })
	public void unsubscribe(
			PrintStream writer,
			@Argument(description = "The index of the listener to unsubscribe to. Use '*' to unsubscribe every listener.") String index) {
		boolean result = false;

		// The keys are copied into an int array first, so the loop below unregisters from a
		// snapshot rather than while walking the live key set.
		if ( "*".equals(index) ) {
			Hashtable listeners = df.getListeners();
			int[] ids = new int[listeners.size()];
			int i = 0;
			for ( Object key : listeners.keySet() ) {
				ids[i++] = ((Integer) key).intValue();
			}
			// With no listeners the message is printed and the removal loop below runs zero times.
			if ( listeners.size() == 0 ) {
				println("No listeners available.", new Object[0]); //$NON-NLS-1$
			}

			for ( int current : ids ) {
				result = df.unregisterListener(current);
				// In bulk mode a failed removal is skipped silently; only successes are reported.
				if ( result ) {
					println("Removing of listener successful:%s", //$NON-NLS-1$
							new Object[] { new Integer(current) });
				}
			}
			return;
		}

		int id;
		try {
			// Input such as "abc" is rejected here; for a valid number, the messages below echo
			// the raw text the user typed.
			id = Integer.parseInt(index);
		} catch ( NumberFormatException e ) {
			println(
					"Index argument %s is not a valid number of a subscription!", //$NON-NLS-1$
					new Object[] { index });
			return;
		}

		result = df.unregisterListener(id);

		if ( result ) {
			println("Removing of listener successful:%s", //$NON-NLS-1$
					new Object[] { index });
		} else {
			println("Removing of listener unsuccessful:%s", //$NON-NLS-1$
					new Object[] { index });
		}
	}

	@Command(description = "Invokes action(s).")
	public void invoke(
			PrintStream writer,
			@Argument(description = "The name of the device(s).") String deviceName,
			@Argument(description = "The name of the service(s).") String serviceID,
			@Argument(description = "The name of the action.") String actionName,
			@Argument(description = "The parameters of the action(s). The format is KEY1=VAL1 KEY2=VAL2 .. KEYn=VALn, where KEY is an argument name, and VAL - a correct value.", required = false) String[] params)
			throws Exception {

		// Any exception from the invocation reaches the command framework, because this method
		// declares throws Exception; params is optional and may be absent.
		df.invokeAction(writer, deviceName, serviceID, actionName, params);

	}

	@Command(description = "Provides UPnP Control Point actions.")
	public void control(
			PrintStream writer,
			@Option(name = "s", def = "false", description = "If set, initiates a new M-SEARCH request sequence.") boolean search,
			@Option(name = "r", def = "<nil>", description = "If set, UPnP Device with the given name will be processed as expired.") String expireFilter) {

		// A search request takes priority over the expire option.
		if ( search ) {
			df.forceSearch(writer);
			return;
		}

		if ( null != expireFilter ) {
			df.removeDevice(writer, expireFilter);
			return;
		}

		println("No parameters specified!", new Object[0]);
	}
}
