package com.zalnoren.mbs.impl.services.commands.device;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.device.Device;

/**
 * <p>
 * An implementation of the {@link PluggableCommands} interface, that provides
 * commands allowing user to see various information about the Device Manager.
 * </p>
 */
public class DeviceManagerCommands implements PluggableCommands,
		SynchronousBundleListener {

	/**
	 * <p>
	 * Contains all the information that is needed by the commands in the group.
	 * </p>
	 * 
	 */
	private Container container;

	/**
	 * <p>
	 * The context of the bundle which is used to register this command group.
	 * </p>
	 * 
	 */
	private BundleContext context;

	/**
	 * <p>
	 * The service from the Device Manager to which this command group talks.
	 * </p>
	 * 
	 */
	private Object ms;

	/**
	 * <p>
	 * The bundle which should provide the Device Manager service.
	 * </p>
	 * 
	 */
	private Bundle dmBundle;

	/**
	 * <p>
	 * This object is used as a lock guarding the creation of the
	 * {@link #container}.
	 * </p>
	 */
	private Object lock = new Object();

	/**
	 * <p>
	 * The constructor which is used to construct a Device Manager command
	 * group.
	 * </p>
	 * 
	 * @param ms
	 *            A object which implements the Device Manager service.
	 * @param context
	 *            The context of the bundle which is used to register this
	 *            command group.
	 * @param dmBundle
	 *            The bundle which should provide the Device Manager service.
	 */
	public DeviceManagerCommands(Object ms, BundleContext context, Bundle dmBundle) {

		this.context = context;
		this.ms = ms;
		this.dmBundle = dmBundle;
		// The listener is registered before the state check so that an activation happening
		// between the check and the registration is still seen; if the bundle is already active
		// the container is built here and the listener is removed again.
		context.addBundleListener(this);
		synchronized (lock) {
			if (container == null) {
				if (dmBundle.getState() == Bundle.ACTIVE) {
					try {
						// A failing Container constructor is swallowed, leaving container null;
						// the listener is still removed, so no later bundle event retries the
						// creation.
						container = new Container(ms);
					} catch (Exception exc) {
					}
					context.removeBundleListener(this);
				}
			}

		}

	}

	/**
	 * <p>
	 * This method is called when the bundle of the Device Manager changes its
	 * state. Ensures the creation of the internal {@link #container} if needed.
	 * </p>
	 * 
	 * @see SynchronousBundleListener#bundleChanged(BundleEvent)
	 */
	public void bundleChanged(BundleEvent event) {
		// Identity comparison is enough here because the framework hands out one Bundle object per
		// installed bundle.
		if ((dmBundle != event.getBundle()) || (event.getType() != BundleEvent.STARTED)) {
			/*
			 * Events of all other bundles, and this bundle's events before it has started, are ignored.
			 */
			return;
		}
		// The constructor and this callback can race, so both check and set container under the
		// same lock; whichever runs first creates it and the other returns.
		synchronized (lock) {
			if (container != null) {
				return;
			}
			try {
				// Only the STARTED event of the Device Manager bundle triggers the attempt.
				container = new Container(ms);
			} catch (Exception exc) {
			}
			context.removeBundleListener(this);
		}

	}

	/**
	 * <p>
	 * Returns the name of this group of plugged commands. This name must be
	 * different from the names of other groups. One can use the group name when
	 * commands must be taken from particular group.
	 * </p>
	 * 
	 * @return The name of this group of plugged commands.
	 */
	public String getGroupName() {
		return "dm";
	}

	/**
	 * <p>
	 * Returns a group help message that can be shown inside the basic shells'
	 * commands. This help message should give user suggestion of what these
	 * commands can do or what they are made for.
	 * </p>
	 * 
	 * @return A group help message that can be shown inside the basic shells'
	 *         commands.
	 */
	public String getGroupHelpMessage() {
		return "Holds the Device Manager Service commands";
	}

	/**
	 * <p>
	 * Returns an array of objects presenting information about the plugged
	 * commands. All elements in the returned array cannot be null. In order to
	 * construct a <i>CommandInfo</i> object one could use its constructor as
	 * follows:<br>
	 * 
	 * <pre>
	 * new CommandInfo(new String[] { &quot;exit&quot;, &quot;e&quot; }, &quot;Exits from this shell&quot;, null)
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @return An array of objects presenting information about the plugged
	 *         commands.
	 */
	public CommandInfo[] getCommandsInfo() {
		return initCommands();
	}

	/**
	 * <p>
	 * This method is invoked every time a command with this group is entered in
	 * the basic shells. Implementation of this method should include all the
	 * logic necessary to execute a command.
	 * </p>
	 * 
	 * @param command
	 *            The name of the executing command.
	 * @param params
	 *            An array of parameters that should be supplied on executing a
	 *            given command. Some commands happen not to take any
	 *            parameters, then <i>null</i> value should be provided
	 *            instead.
	 * @param writer
	 *            A stream where to write the output of the execution of the
	 *            command.
	 */
	public void executeCommand(String command, String[] params,
			PrintStream writer) {
		// Command handlers dereference container without a null check, so if it was never created
		// the resulting exception is reported by the Throwable branch below instead of escaping to
		// the shell.
		try {
			if (command.equals("drivers") || command.equals("dr")) {
				commandDrivers(writer, false);
			} else if (command.equals("devr")) {
				commandDrivers(writer, true);
			} else if (command.equals("devices") || command.equals("dev")) {
				commandDevices(writer);
			} else if (command.equals("locators") || command.equals("l")) {
				commandLocators(writer);
			} else if (command.equals("idledevices") || command.equals("idev")) {
				commandIdleDevices(writer);
			} else if (command.equals("attachlogs") || command.equals("a")) {
				commandAttachLog(writer);
			} else if (command.equals("info") || command.equals("i")) {
				info(writer);
			} else if (command.equals("attachments") || command.equals("at")) {
				attachments(writer);
			}

			else {
				writer.println(NLS.fmt("No such command: {0}", command));
			}
		} catch (NumberFormatException ex) {
			writer.println("Exception: Incorrect parameter!");
			ex.printStackTrace(writer);
		} catch (Throwable ex) {
			writer.println(NLS.fmt("Exception: Could not execute the command : "
					+ "{0}", ex.getMessage()));
			ex.printStackTrace(writer);
		}
	}

	/**
	 * <p>
	 * Initializes this command group.
	 * </p>
	 * 
	 * <p>
	 * The commands initialized here are the following:
	 * <ul>
	 * <li>&lt;drivers|dr&gt; show all drivers</li>
	 * <li>devr show all drivers and the devices registered by them</li>
	 * <li>&lt;devices|dev&gt; show all devices</li>
	 * <li>&lt;locators|l&gt; show all locators</li>
	 * <li>&lt;idledevices|idev&gt; show all idle devices</li>
	 * <li>&lt;attachlogs|a&gt; show all attachment logs</li>
	 * <li>&lt;info|i&gt; show info</li>
	 * <li>&lt;attachments|at&gt; show all attachments</li>
	 * </ul>
	 * </p>
	 * 
	 * @return The plugged commands of this command group.
	 */
	private static CommandInfo[] initCommands() {
		// The array size must match the number of entries filled below, and each alias here must
		// also be matched in executeCommand.
		CommandInfo commands[] = new CommandInfo[8];

		commands[0] = new CommandInfo(new String[] { "drivers", "dr" },
				"Prints all registered drivers", null);
		commands[1] = new CommandInfo(new String[] { "devr" },
				"Prints all registered drivers and devices registered by them",
				null);
		commands[2] = new CommandInfo(new String[] { "devices", "dev" },
				"Prints all registered devices", null);
		commands[3] = new CommandInfo(new String[] { "locators", "l" },
				"Prints all registered driver locators", null);
		commands[4] = new CommandInfo(new String[] { "idledevices", "idev" },
				"Prints all idle devices", null);
		commands[5] = new CommandInfo(new String[] { "attachlogs", "a" },
				"Prints all attached logs from the log file", null);
		commands[6] = new CommandInfo(new String[] { "info", "i" },
				"Shows the current values of the device manager configuration",
				null);
		commands[7] = new CommandInfo(new String[] { "attachments", "at" },
				"Prints information for all attachments done by the "
						+ "Device Manager", null);

		return commands;
	}

	/**
	 * <p>
	 * This method is called when this command group should be disposed. Those
	 * commands are not in the bundle of the basic shell. For this reason those
	 * commands can be disposed when the bundle of the shell is stopping. For
	 * release the commands should perform all disposing needed by them. If such
	 * is not performed the garbage collector will not be able to clean all the
	 * objects allocated by the commands objects.
	 * </p>
	 */
	public void dispose() {
		// Container may be null when the Device Manager bundle never became active or construction
		// failed; Cover is disposed regardless.
		if (container != null) {
			container.dispose();
		}
		Cover.dispose();
		context.removeBundleListener(this);
	}

	/**
	 * <p>
	 * Prints all the attachments done by the Device Manager.
	 * </p>
	 * 
	 * @param writer
	 *            The output of this command.
	 */
	private void attachments(PrintStream writer) {

		// Container.ps and Cover.ps are static, so every command points them at the current writer
		// before using those classes; concurrent commands overwrite each other's target.
		Container.ps = writer;
		Cover.ps = writer;

		boolean hasAttachments = false;
		Hashtable devs = container.getDevicesField();
		if (devs == null) {
			writer.println("No attachments are done by the Device Manager.");
			return;
		}
		Enumeration keys = devs.keys();
		while (keys.hasMoreElements()) {
			ServiceReference ref = (ServiceReference) keys.nextElement();
			try {
				Cover device = new Cover(devs.get(ref));
				// Only devices whose cover state is ATTACHED are listed, and only when exactly one
				// attachment exists; zero or several attachments skip the device.
				if (device.getCoverState() == Container.ATTACHED) {
					Object[] getAtts = device.getAttachments();
					Cover atts[] = (getAtts != null) ? new Cover[getAtts.length]
							: null;
					for (int i = 0; ((atts != null) && (i < atts.length)); i++) {
						atts[i] = new Cover(getAtts[i]);
					}
					Cover driver = ((atts != null) && (atts.length == 1)) ? atts[0]
							: null;
					if (driver == null) {
						continue;
					}
					hasAttachments = true;
					writer.println();
					printDev(writer, device, -1);
					writer.println("  Attached To:");
					printDriver(-1, driver, writer);
					PCommandsUtils.printChars(writer, '-', 40, true);
				}
			} catch (Exception exc) {
			}
		}

		if (!hasAttachments) {
			writer.println("No attachments are done by the Device Manager.");
		}

	}

	/**
	 * <p>
	 * Prints information for the given driver if needed with an index.
	 * </p>
	 * 
	 * @param i
	 *            The index of the driver.
	 * @param driver
	 *            The object presenting a driver.
	 * @param writer
	 *            The output of this command.
	 */
	private final void printDriver(int i, Cover driver, PrintStream writer) {
		Container.ps = writer;
		Cover.ps = writer;
		// An index below zero drops the "N. " prefix; attachments passes -1 for that reason.
		writer.println(NLS
				.fmt(
						"{0} DRIVER_ID: {1} \nInstalled by DM: {2}\n"
								+ "Bundle ID: {3}\nService ID: {4}\n"
								+ "Service Ranking: {5}\n",
						new Object[] {
								(i < 0) ? "" : i + ". ",
								driver.getName(),
								driver.isInstalledByDM() ? Boolean.TRUE
										: Boolean.FALSE,
								Long.toString(driver.getBundle().getBundleId()),
								Long.toString(driver.getServiceID()),
								Integer.toString(driver.getServiceRanking()) }));
	}

	/**
	 * <p>
	 * Prints all registered drivers optionally also prints the devices
	 * registered by each driver.
	 * </p>
	 * 
	 * @param writer
	 *            The output of this command.
	 * @param reg
	 *            Whether to print the devices registered by each driver.
	 */
	private void commandDrivers(PrintStream writer, boolean reg) {

		Container.ps = writer;
		Cover.ps = writer;

		Enumeration drivers = container.getAllDrivers();

		if ((drivers == null) || (!drivers.hasMoreElements())) {
			writer.println("There aren't any drivers registered in framework.");
			return;
		}

		int i = 1;
		while (drivers.hasMoreElements()) {
			// Numbering starts at 1 and is incremented only after the driver, its attachments and
			// its registered devices are printed.
			Cover driver = new Cover(drivers.nextElement());
			printDriver(i, driver, writer);

			Object atts[] = driver.getAttachments();
			Cover attachments[] = (atts != null) ? new Cover[atts.length]
					: null;

			for (int j = 0; ((atts != null) && (j < atts.length)); j++) {
				attachments[j] = new Cover(atts[j]);
			}

			if ((attachments != null) && attachments.length > 0) {
				writer.println("driver attached to: ");
				for (int l = 0; l < attachments.length; l++) {
					writer.println("   Device: "
							+ attachments[l].getRealService());

				}
			} else {
				writer.println("driver not attached");
			}

			boolean devicesFound = false;

			if (reg && (driver.getBundle() != null)) {
				ServiceReference regDev[] = driver.getBundle()
						.getRegisteredServices();
				if ((regDev != null) && (regDev.length > 0)) {

					for (int k = 0; k < regDev.length; k++) {
						boolean isDevice = false;
						// A service counts as a device if it carries a DEVICE_CATEGORY property or
						// its object implements Device; either is enough.
						if (regDev[k].getProperty("DEVICE_CATEGORY") != null) {
							isDevice = true;
						}
						// Every registered service is fetched and then released with ungetService,
						// keeping the use count balanced even for non-device services.
						Object o = context.getService(regDev[k]);
						if (o instanceof Device) {
							isDevice = true;
						}
						if (isDevice) {
							// devicesFound stays false until the first device is found, so the "driver
							// registered:" header is printed once and "no devices" only when none
							// matched.
							if (!devicesFound) {
								writer.println("driver registered:");
							}
							writer.println("   Device: " + o);
							devicesFound = true;
						}
						context.ungetService(regDev[k]);

					}
					if (!devicesFound) {
						writer.println("driver registered no devices");
					}
				} else {
					writer.println("driver registered no devices");

				}
			}
			writer.println();

			i++;
		}
	}

	/**
	 * <p>
	 * Prints all the registered devices.
	 * </p>
	 * 
	 * @param writer
	 *            The output of this command.
	 */
	public void commandDevices(PrintStream writer) {

		Container.ps = writer;
		Cover.ps = writer;

		Enumeration devices = container.getAllDevices();

		if ((devices == null) || (!devices.hasMoreElements())) {
			writer.println("There are no devices registered in framework.");
			return;
		}

		int i = 1;
		while (devices.hasMoreElements()) {
			Object d = devices.nextElement();
			printDev(writer, new Cover(d), i++);
		}
	}

	/**
	 * <p>
	 * Prints the given device.
	 * </p>
	 * 
	 * @param writer
	 *            The output of this command.
	 * @param d
	 *            The object presenting a device.
	 * @param num
	 *            The index of the device.
	 */
	private static void printDev(PrintStream writer, Cover d, int num) {

		Container.ps = writer;
		Cover.ps = writer;

		Object atts[] = d.getAttachments();
		Cover driver[] = (atts != null) ? new Cover[atts.length] : null;
		for (int i = 0; ((driver != null) && (i < driver.length)); i++) {
			driver[i] = new Cover(atts[i]);
		}
		// Only the first attachment is shown as the driver ID; a device with no attachments prints
		// null there.
		Cover dc = (driver == null || driver.length == 0) ? null : driver[0];

		Vector cat = null;
		String cts[] = d.getCategories();
		// cat stays null when the device has no categories, so the Category line prints the
		// formatter's rendering of null rather than an empty list.
		for (int i = 0; ((cts != null) && (i < cts.length)); i++) {
			if (cat == null) {
				cat = new Vector(2);
			}
			cat.addElement(cts[i]);
		}

		writer.println(NLS
				.fmt(
						"{0} DEVICE : {1}\nPID : {2}\nDriver ID : {3}\nBundle ID : "
								+ "{4}\nCategory : {5}\nDescription : {6}\nSerial : {7}\n",
						new Object[] {
								(num == -1) ? "" : num + ". ",
								d.getName(),
								d.getPid(),
								(dc != null ? dc.getName() : null),
								Long.toString(d.getBundle().getBundleId()),
								cat,
								d
										.getProperty(org.osgi.service.device.Constants.DEVICE_DESCRIPTION),
								d
										.getProperty(org.osgi.service.device.Constants.DEVICE_SERIAL) }));
	}

	/**
	 * <p>
	 * Prints all the idle devices.
	 * </p>
	 * 
	 * @param writer
	 *            The output of this command.
	 */
	private void commandIdleDevices(PrintStream writer) {

		Container.ps = writer;
		Cover.ps = writer;

		Enumeration idle = container.getIdleDevices();
		if (idle == null) {
			writer.println("There are no idle devices in framework.");
			return;
		}
		int i = 1;
		while (idle.hasMoreElements()) {
			Object d = idle.nextElement();
			// Null entries from the idle enumeration still consume an index and are printed as
			// "null" to keep numbering continuous.
			if (d != null) {
				printDev(writer, new Cover(d), i++);
			} else {
				writer.println(i++ + ". " + "null");
			}
		}
	}

	/**
	 * <p>
	 * Prints all the registered locators.
	 * </p>
	 * 
	 * @param writer
	 *            The output of this command.
	 */
	private void commandLocators(PrintStream writer) {
		Container.ps = writer;
		Cover.ps = writer;

		Enumeration locators = container.getLocators();

		if ((locators == null) || (!locators.hasMoreElements())) {
			writer
					.println("There are no driver locators registered "
							+ "in framework.");
			return;
		}

		// Starts at 0 because it is pre-incremented in the format call, giving 1-based numbering.
		int i = 0;
		while (locators.hasMoreElements()) {
			Cover locator = new Cover(locators.nextElement());
			writer
					.println(NLS
							.fmt(
									"{0}. {1}\nBundle ID: {2}\n ",
									Integer.toString(++i),
									locator.getRealService(),
									Long.toString(locator.getBundle()
											.getBundleId())));
		}
	}

	/**
	 * <p>
	 * Prints the attached logs.
	 * </p>
	 * 
	 * @param writer
	 *            The output of this command.
	 */
	private void commandAttachLog(PrintStream writer) {
		Container.ps = writer;
		Cover.ps = writer;

		Hashtable hash = container.getAttachmentsLog();

		// Both a null table and an empty one print the same message.
		if ((hash == null) || (hash.size() <= 0)) {
			writer.println("There are no attachments.");
		} else {
			Enumeration e = hash.keys();
			while (e.hasMoreElements()) {
				Object devicePID = e.nextElement();
				writer.println(NLS.fmt("Device PID: {0}\nDriver  ID: {1}\n",
						devicePID, hash.get(devicePID)));
			}
		}

		writer.println();

	}

	/**
	 * <p>
	 * Prints the current values of the Device Manager configuration.
	 * </p>
	 * 
	 * @param writer
	 *            The output of this command.
	 */
	private void info(PrintStream writer) throws Exception {
		Container.ps = writer;
		Cover.ps = writer;
		container.readSettings();

		writer
				.println(NLS
						.fmt(
								"devicem.idledriver.uninstall.timeout   : {0} ms\n"
										+ "devicem.check.dirty.drivers            : {1}\n"
										+ "devicem.unlog.attachments              : {2}\n"
										+ "devicem.check.locators.identical.drvid : {3}\n"
										+ "installed driver bundles                   : {4}\n",
								new Object[] {
										Long.toString(container.timeOut),
										container.checkDirtyDrivers ? Boolean.TRUE
												: Boolean.FALSE,
										(container.hasLogger() && container.unlogAttachments) ? Boolean.TRUE
												: Boolean.FALSE,
										container.checkLocators ? Boolean.TRUE
												: Boolean.FALSE,
										Integer
												.toString(container.howInstalledByDM()) }));
	}

}
