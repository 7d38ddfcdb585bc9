/*
 * Provides the "config" console command group, which turns command words and arguments into calls
 * on the OSGi Configuration Admin service to list, read, set, create, delete and relocate
 * configurations, and prints the results as text tables. executeCommand runs one handler at a time
 * under a lock and writes its output to a memory buffer, which is then copied to the caller's
 * stream. A metatype helper is built only while both tracked metatype services are registered.
 * Without it, type names fall back to plain class names and validation is skipped. Handlers mark
 * option words by nulling their params entries and counting them, so later steps find the PID, the
 * filter and the key/value pairs among the remaining non-null entries. String values set through
 * "create -e" are remembered per PID, and a ConfigurationListener drops that record once the
 * configuration is deleted.
 */
package com.zalnoren.mbs.impl.services.commands.cm;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Plugs into the console as a command group. It also listens for the two metatype service classes
 * and is registered as a ConfigurationListener service.
 */
public class CMCommands implements PluggableCommands, ServiceListener,
		ConfigurationListener {

	/**
	 * Every configuration read and write goes through this service, which the constructor
	 * supplies.
	 */
	private ConfigurationAdmin configAdmin;
	// Provides synchronization with the MetatypeHelperImpl instance
	private Object lock = new Object();

	private BundleContext context;

	/**
	 * Built on the first call to getCommandsInfo and reused after that.
	 */
	private CommandInfo[] commands;

	/**
	 * Null while metatype is disabled or either metatype service is missing. serviceChanged sets
	 * or clears it under the lock that executeCommand holds, so one command sees the same helper
	 * from start to end.
	 */
	private MetatypeHelperImpl meta;

	private static final String GROUP_NAME = "config";

	/**
	 * Matches a service whose objectClass is either metatype class. The two names are compile-time
	 * constants, so using them before their declarations still yields the full strings.
	 */
	private static final String MT_FILTER_STR = "(|(objectClass=" + CMCommands.METADATA_MANAGER_CLASS + ")(objectClass=" + CMCommands.METATYPE_UTILS_CLASS + "))";

	private static final String METATYPE_UTILS_CLASS = "com.zalnoren.mbs.services.metatype.MetaTypeUtils";

	private static final String METADATA_MANAGER_CLASS = "com.zalnoren.mbs.services.metatype.MetaDataManager";

	/**
	 * Reference to the metatype utility service. It is set in the constructor or by a REGISTERED
	 * event and cleared by an UNREGISTERING event.
	 */
	private ServiceReference<?> mtuRef;

	/**
	 * Reference to the metadata manager service, kept the same way as mtuRef.
	 */
	private ServiceReference<?> mdmRef;

	private Log log;
	
	/**
	 * Read once in the constructor. When true, no metatype references are looked up or tracked, so
	 * meta stays null for the life of the object.
	 */
	private boolean disableMetatype;
	
	/**
	 * Kept so dispose can take the ConfigurationListener registration down.
	 */
	private ServiceRegistration<ConfigurationListener> listenerReg; 

	/** properties set without metatype validation, per PID */
	private Map<String, Dictionary<String, Object>> nonValidationProperties = Collections.synchronizedMap(new HashMap<String, Dictionary<String, Object>>(4));
	
	/**
	 * Runs in this order: read the disable property, look up both service references, build the
	 * helper if both exist, then start listening so services registered later are still picked up,
	 * and finally register as a ConfigurationListener.
	 */
	public CMCommands(ConfigurationAdmin configAdmin, BundleContext context) {
		this.context = context;
		this.configAdmin = configAdmin;
		log = new Log(context);
		// Metatype support is turned off only when the property is exactly "true"; if it is unset or
		// has any other value, disableMetatype is false and the metatype services are tracked.
		disableMetatype = "true".equals(PropertyUtils.getProperty(context, "mbs.config.disableMetatype"));
		// When metatype is disabled, none of this runs, and dispose skips removing the listener to
		// match.
		if (!disableMetatype) {
			mtuRef = context.getServiceReference(METATYPE_UTILS_CLASS);
			mdmRef = context.getServiceReference(METADATA_MANAGER_CLASS);

			// The helper needs both services. If only one is present now, serviceChanged finishes
			// the setup when the other one appears.
			if (mtuRef != null && mdmRef != null) {
				initMetaType();
			}
			try {
				// Adding the listener after the initial lookup means a service that registers in
				// between is still seen through an event.
				context.addServiceListener(this, MT_FILTER_STR);
	
			} catch (InvalidSyntaxException cantHappen) {
				// constant filter
			}
		}
		// The null properties register the listener with no extra service properties. It receives
		// configurationEvent callbacks for deletions.
		listenerReg = context.registerService(ConfigurationListener.class, this, null);
	}

	/**
	 * Reverses the constructor. It stops the service listener only if it was added, releases any
	 * held metatype references, unregisters the ConfigurationListener and closes the log, clearing
	 * it so a second call does not close it again.
	 */
	public void dispose() {
		if (!disableMetatype) {
			context.removeServiceListener(this);
		}
		if (mtuRef != null) {
			context.ungetService(mtuRef);
		}
		if (mdmRef != null) {
			context.ungetService(mdmRef);
		}
		if (listenerReg != null) {
			listenerReg.unregister();
		}
		if (log != null) {
	        log.close();
	        log = null;
        }
	}

	/**
	 * Exceptions from building the helper or fetching either service are logged as a warning
	 * instead of being thrown, so the config commands keep working without metatype support.
	 */
	private void initMetaType() {
		try {
			meta = new MetatypeHelperImpl();
			meta.setMetatypeUtil(context.getService(mtuRef));
			meta.setMetaDataManager(context.getService(mdmRef));
		} catch (Exception exc) {
			log.warning("No metatype service available!", exc);
		}
	}

	public String getGroupName() {
		return GROUP_NAME;
	}

	public String getGroupHelpMessage() {
		return "Holds the Configuration Admin Service commands";
	}

	/**
	 * The command writes into a buffer that starts at 4096 bytes while the lock is held. The lock
	 * keeps serviceChanged from swapping meta in the middle of a command. Copying to the caller's
	 * stream happens after the lock is released.
	 */
	public void executeCommand(String command, String[] params,
			PrintStream writer) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
		synchronized (lock) {
			executeCommand0(command, params, new PrintStream(baos, false));
		}
		try {
			// A failure writing to the caller's stream is ignored, because the command has already
			// finished.
			baos.writeTo(writer);
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * Parses a decimal bundle id and returns that bundle's location. Text that is not a number and
	 * an id with no installed bundle both become an IllegalArgumentException carrying a readable
	 * message, and callers catch it and print a per-id warning.
	 */
	private String getBundleLocation(String bundleIdText)
			throws IllegalArgumentException {
		try {
			long bId = Long.parseLong(bundleIdText);
			Bundle b = context.getBundle(bId);
			if (b == null) {
				throw new IllegalArgumentException(NLS.fmt("Incorrect parameter: {0}. No such bundle id.", bundleIdText));
			}
			return b.getLocation();
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException(NLS.fmt("Incorrect number formatted parameter: {0}!", bundleIdText));
		}

	}

	/**
	 * Draws a 78-character row of '-' used as the table divider throughout the output.
	 */
	private void printDivider(PrintStream writer) {
		PCommandsUtils.printChars(writer, '-', 78, true);
	}

	/**
	 * List version of the table printer. A null or empty list prints "No configurations!". The
	 * header's column widths (9, 30, 30) match the padding writeConfiguration uses.
	 */
	private void writeConfigurations(List<Configuration> configs,
			PrintStream writer, boolean listProperties) {
		if (configs != null && configs.size() != 0) {
			writer.println("BID      Pid                           Factory Pid                   Provider?");
			printDivider(writer);
			for (int i = 0; i < configs.size(); i++) {
				writeConfiguration(configs.get(i), writer, listProperties);
			}
		} else {
			writer.println("No configurations!");
		}
	}

	/**
	 * Array version of the same table. It is needed because listConfigurations returns an array,
	 * or null when nothing matches, and null lands in the "No configurations!" branch.
	 */
	private void writeConfigurations(Configuration[] configs,
			PrintStream writer, boolean listProperties) {
		if (configs != null && configs.length != 0) {
			writer.println("BID      Pid                           Factory Pid                   Provider?");
			printDivider(writer);
			for (int i = 0; i < configs.length; i++) {
				writeConfiguration(configs[i], writer, listProperties);
			}
		} else {
			writer.println("No configurations!");
		}
	}

	/**
	 * A null dictionary prints nothing. The sorted path gets its key order from
	 * PCommandsUtils.sort. The unsorted path reads keys() and elements() side by side, which
	 * relies on both enumerations walking the dictionary in the same order, as a Hashtable's do.
	 */
	private void printDictionary(Dictionary<String, Object> d,
			PrintStream writer, int leftColumnNum, int rightColumnNum,
			boolean type, boolean toSort) {
		if (d == null) {
			return;
		}
		if (toSort) {
			String[] keys = PCommandsUtils.sort(d.keys(), d.size(), true, false);
			for (int i = 0; i < keys.length; i++) {
				printDictionaryLine(writer, keys[i], d.get(keys[i]), leftColumnNum, rightColumnNum, type);
			}
		} else {
			Enumeration<String> keys = d.keys();
			Enumeration<Object> values = d.elements();
			while (keys.hasMoreElements()) {
				printDictionaryLine(writer, keys.nextElement(), values.nextElement(), leftColumnNum, rightColumnNum, type);
			}
		}
	}

	/**
	 * Removes the 10-character "java.lang." prefix, so "java.lang.Integer" prints as "Integer".
	 * Other names are left unchanged.
	 */
	private String cropType(String s) {
		return s.startsWith("java.lang.") ? s.substring(10) : s;
	}

	/**
	 * Returns {type name, printable value}. With the metatype helper it delegates. Without it, the
	 * text after the last dot of the runtime class name is used, so Long 5 gives {"Long", "5"}.
	 * The value must be non-null because getClass is called on it.
	 */
	private String[] getTypeAndString(Object value) {
		if (meta != null) {
			return meta.getTypeAndString(value);
		}
		String objClass = value.getClass().getName();
		int pos = objClass.lastIndexOf('.');
		if (pos != -1) {
			objClass = objClass.substring(pos + 1);
		}
		return new String[] { objClass, value.toString() };
	}

	/**
	 * Prints one row: three spaces, the key padded to leftColumnNum, then either the cropped type
	 * padded to rightColumnNum followed by the value, or the value alone. The value column
	 * includes the three-space indent. With left 30 and right 15, values start at column 48.
	 * Without types and left 40, they start at column 43.
	 */
	private void printDictionaryLine(PrintStream writer, String key, Object value, int leftColumnNum, int rightColumnNum, boolean type) {
		writer.print("   ");
		writer.print(key);
		int off = PCommandsUtils.printSpaces(writer, leftColumnNum, key.length());
		String[] typeAndString = getTypeAndString(value);
		if (type) {
			String ttype = cropType(typeAndString[0]);
			writer.print(ttype);
			off = PCommandsUtils.printSpaces(writer, rightColumnNum, ttype.length());
			PCommandsUtils.fillColumn(writer, (leftColumnNum + rightColumnNum + 3), typeAndString[1], off);
		} else {
			PCommandsUtils.fillColumn(writer, (leftColumnNum + 3), typeAndString[1], 0);
		}
	}

	/**
	 * Linear scan over the installed bundles. It returns -1 when no bundle was installed from that
	 * location, and writeConfiguration then leaves the BID column blank.
	 */
	public long getBundleId(String location) {
		Bundle[] bundles = context.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			if (bundles[i].getLocation().equals(location)) {
				return bundles[i].getBundleId();
			}
		}
		return -1;
	}

	/**
	 * The Configuration accessors throw IllegalStateException once the configuration has been
	 * deleted, which can happen between listing and printing. Each of these four helpers replaces
	 * that case with a placeholder so a table row still prints.
	 */
	private String getPid(Configuration c) {
		try {
			return c.getPid();
		} catch (IllegalStateException e) {
			return "DELETED";
		}
	}

	/**
	 * Returns null for a deleted configuration, the same value a non-factory configuration gives,
	 * so it prints as an empty factory column.
	 */
	private String getFPid(Configuration c) {
		try {
			return c.getFactoryPid();
		} catch (IllegalStateException e) {
			return null;
		}
	}

	/**
	 * Returns null for a deleted configuration, so the row prints with an empty BID column.
	 */
	private String getLoc(Configuration c) {
		try {
			return c.getBundleLocation();
		} catch (IllegalStateException e) {
			return null;
		}
	}

	/**
	 * An empty table stands in for a deleted configuration. A live configuration that was never
	 * updated can still return null, which printDictionary accepts.
	 */
	private Dictionary<String, Object> getProps(Configuration c) {
		try {
			return c.getProperties();
		} catch (IllegalStateException e) {
			return new Hashtable<String, Object>(1);
		}
	}

	/**
	 * Prints one table row of bundle id, PID, factory PID and whether a metatype provider exists,
	 * and optionally a nested property table after it.
	 */
	private void writeConfiguration(Configuration c, PrintStream writer, boolean listProperties) {
		long bid;
		// The assignment inside the condition computes bid only when a location exists. An unbound
		// location and a location with no installed bundle both print nine blank columns.
		if (getLoc(c) != null && (bid = getBundleId(getLoc(c))) != -1) {
			String temp = String.valueOf(bid);
			writer.print(temp);
			PCommandsUtils.printSpaces(writer, 9, temp.length());
		} else {
			PCommandsUtils.printSpaces(writer, 9, 0);
		}
		writer.print(getPid(c));
		PCommandsUtils.printSpaces(writer, 30, getPid(c).length());
		// Check for a provider, too:
		boolean providerPresent = false;
		// For a factory configuration, the provider is looked up by its factory PID, otherwise by
		// its PID. A providing bundle id of -1 means "No". Without the helper, the answer is
		// always "No".
		try {
			if (getFPid(c) != null) {
				writer.print(c.getFactoryPid());
				PCommandsUtils.printSpaces(writer, 30, getFPid(c).length());
				if (meta != null) {
					providerPresent = meta.getProvidingBundle(getFPid(c)) != -1;
				}
			} else {
				PCommandsUtils.printSpaces(writer, 30, 0);
				if (meta != null) {
					providerPresent = meta.getProvidingBundle(getPid(c)) != -1;
				}
			}
			if (providerPresent) {
				writer.println("YES");
			} else {
				writer.println("No");
			}
		} catch (IOException ioe) {
			String temp = getFPid(c) == null ? getPid(c) : getFPid(c);
			writer.println(NLS.fmt("IO error while getting MetaType Provider of PID {0}. {1}",
					temp, ioe.getMessage()));
		}

		// list properties:
		if (listProperties) {
			// The nested property table uses a 40-wide name column and no type column (false,
			// false), so values start at column 43 in insertion order.
			printDivider(writer);
			writer.println("   Name                                    Value");
			printDivider(writer);
			printDictionary(getProps(c), writer, 40, 20, false, false);
		}
	}

	/**
	 * Turns the metatype type constant into a short display name. Any type code not listed here
	 * prints "unknown".
	 */
	private String getType(AttributeDefinition attr) {
		switch (attr.getType()) {
		case AttributeDefinition.BOOLEAN:
			return "Boolean";
		case AttributeDefinition.BYTE:
			return "Byte";
		case AttributeDefinition.CHARACTER:
			return "Char";
		case AttributeDefinition.DOUBLE:
			return "Double";
		case AttributeDefinition.FLOAT:
			return "Float";
		case AttributeDefinition.INTEGER:
			return "Integer";
		case AttributeDefinition.LONG:
			return "Long";
		case AttributeDefinition.SHORT:
			return "Short";
		case AttributeDefinition.STRING:
			return "String";
		default:
			return "unknown";
		}
	}

	/**
	 * Follows the metatype rule: 0 is a single value, a positive number is an array of up to that
	 * many entries, and a negative one is a Vector. For example, 5 gives "Array" and -3 gives
	 * "Vector".
	 */
	private String getCardinality(AttributeDefinition attr) {
		int card = attr.getCardinality();
		if (card == 0) {
			return "Single";
		} else if (card > 0) {
			return "Array";
		} else {
			return "Vector";
		}
	}

	/**
	 * Prints one attribute's description block. Labels fill the first 18 columns, and long values
	 * wrap from column 18. Lines for description, display name, options and default appear only
	 * when the metatype supplies them. The block ends with extra properties taken from the helper.
	 */
	private void appendDescrProperty(PrintStream writer, AttributeDefinition attr,
	         Object currentValue) {
		
		writer.print("  Property        ");
		writer.println(attr.getID());
		writer.print("  Current Value   ");
		// A null value prints placeholder text instead of calling getTypeAndString, which would
		// fail on null.
		PCommandsUtils.fillColumn(writer, 18, currentValue != null ? getTypeAndString(currentValue)[1] : "ServiceReference is null", 0);
		if ((attr.getDescription() != null) && (attr.getDescription().length() > 0)) {
			writer.print("  Description     ");
			PCommandsUtils.fillColumn(writer, 18, attr.getDescription(), 0);
		}
		if ((attr.getName() != null) && (attr.getName().length() > 0)) {
			writer.print("  Display Name    ");
			writer.println(attr.getName());
		}
		// Options are listed only when labels and values are both present and the same length, so
		// each "label: value" line pairs entries with the same index.
		if ((attr.getOptionLabels() != null) && (attr.getOptionValues() != null)
				&& (attr.getOptionLabels().length == attr.getOptionValues().length)) {
			String[] labels = attr.getOptionLabels();
			String[] values = attr.getOptionValues();
			writer.println("  Options         "); 
			for (int i = 0; i < labels.length; i++) {
				writer.println("    " + labels[i] + ": " + values[i]);
			}
		}
		writer.print("  Type            ");
		writer.println(getType(attr));
		writer.print("  Cardinality     ");
		writer.println(getCardinality(attr));
		// A single default prints as plain text. Several defaults pass the whole String[] to
		// getTypeAndString, and any exception from that formatting is printed instead of ending
		// the block.
		if ((attr.getDefaultValue() != null) && (attr.getDefaultValue().length > 0)) {
			String[] def = attr.getDefaultValue();
			if (def.length == 1) { // single default value:
				writer.print("  Default Value   ");
				PCommandsUtils.fillColumn(writer, 18, def[0], 0);
			} else { // multiple default values:
				try {
					String[] temp = getTypeAndString(def);
					writer.print("  Default Value   ");
					PCommandsUtils.fillColumn(writer, 18, temp[1], 0);
				} catch (Exception exc) {
					writer.print("Unexpected error: ");
					writer.println(exc.getMessage());
				}
			}
		}

		// Extra properties to print:
		Dictionary props = meta.getProperties(attr);
		// Each extra key is indented two spaces and padded to 16 columns, and then two more spaces
		// put the value at column 18. For "max" the label "  max" is 5 long, so 11 spaces follow.
		// Labels of 16 characters or more get no padding.
		if (props != null) {
			Enumeration e = props.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String temp = "  ".concat(key);
				writer.print(temp);
				// Negative when the label is longer than 16, so the padding step is skipped.
				int i = 16 - temp.length();
				if (i > 0) {
					PCommandsUtils.printChars(writer, ' ', i, false);
				}
				writer.print("  ");
				PCommandsUtils.fillColumn(writer, 18, (String) props.get(key), 0);
			}
		}
	}

	/**
	 * Handles "getvalue -d". The first non-null param is the PID, and the non-null params after it
	 * are optional attribute names. getValuePerformed guarantees at least one non-null entry, so
	 * pidIndex is always set.
	 */
	private void getDescrPerformed(PrintStream writer, String[] params) {
		int pidIndex = -1;
		int nullCount = 0;
		// Only the null (option) entries are counted, so params.length == 1 + nullCount holds only
		// when the PID is the only non-null entry, meaning no names follow.
		for (int i = 0; i < params.length; i++) {
			if ((pidIndex == -1) && (params[i] != null)) {
				pidIndex = i;
			} else if (params[i] == null) {
				nullCount++;
			}
		}
		try {
			// A missing configuration is not fatal here, because the metatype can still describe
			// the PID, so d stays null.
			Configuration cfg = getExistingConf(params[pidIndex]);
			Dictionary<String, Object> d = null;
			if (cfg == null) {
				writer.println(NLS.fmt("No configuration with PID {0} currently available! ",
						params[pidIndex]));
			} else {
				d = getProps(cfg);
			}
			MetaTypeProvider mtPr = null;
			// A factory configuration is described by its factory PID's provider, anything else by
			// the PID given. The true flag is passed through to the helper as is.
			if (meta != null) {
				if ((cfg != null) && (getFPid(cfg) != null)) {
					mtPr = meta.getMetaTypeProvider(getFPid(cfg), true);
				} else {
					mtPr = meta.getMetaTypeProvider(params[pidIndex], true);
				}
			}
			// With no provider, the command ends either with an error (no configuration either) or
			// with a plain typed listing of the current properties: 30-wide names, 15-wide types,
			// unsorted.
			if (mtPr == null) {
				if (cfg == null) {
					writer.println("Wrong PID! No configuration or MetaTypeProvider for this PID! ");
					return;
				} else {
					writer.print(NLS.fmt("No MetaTypeProvider available for PID: {0}. Will list only current configuration.",
								params[pidIndex]));
					writer.println("   Name                          Type           Value");
					printDivider(writer);
					printDictionary(d, writer, 30, 15, true, false);
					return;
				}
			}
			ObjectClassDefinition objClDef = null;
			try {
				// The null locale asks the provider for its default localization. A null result is
				// turned into an exception so both failure kinds go to the factory-PID retry
				// below.
				objClDef = mtPr.getObjectClassDefinition(params[pidIndex], null);
				if (objClDef == null) {
					// a provider may answer null instead of throwing for an unknown id:
					throw new IllegalArgumentException(params[pidIndex]);
				}
			} catch (Exception e) {
				// try getting with factory pid:
				objClDef = mtPr.getObjectClassDefinition(getFPid(cfg), null);
				// The retry uses the configuration's factory PID. When there is no configuration,
				// cfg is null and the outer catch prints the resulting error.
				if (objClDef == null) {
					writer.println("Missing Object Class Definition.");
					return;
				}
			}

			// -1 is the ALL filter, so required and optional attributes are both returned.
			AttributeDefinition[] attrs = objClDef.getAttributeDefinitions(-1);

			writer.println("  Property        Value");
			printDivider(writer);
			Object currentValue;
			// True only when no names follow the PID. Each attribute is then printed with its
			// current value, or with its first default when the property is unset.
			if (params.length == 1 + nullCount) {
				for (int i = 0; i < attrs.length; i++) {
					currentValue = d != null ? d.get(attrs[i].getID()) : null;

					if (currentValue == null) {
						String[] def = attrs[i].getDefaultValue();
						if (def != null && def.length > 0) {
							currentValue = def[0];
						}
					}

					// Note, that if currentValue is null the method prints default and extra values, if any.
					appendDescrProperty(writer, attrs[i], currentValue);

					// Separates consecutive blocks with 18 dashes, but not after the last one.
					if (i < attrs.length - 1) {
						PCommandsUtils.printChars(writer, '-', 18, true);
					}
				}
			} else { // print for defined arguments only:
				// Named mode prints only the requested attributes in the order given. Names the
				// OCD does not define are reported one by one. Unlike the mode above, an unset
				// value is passed as null, with no default filled in.
				for (int i = pidIndex + 1; i < params.length; i++) {
					if (params[i] != null) {
						boolean exists = false;
						for (int j = 0; j < attrs.length; j++) {
							if (attrs[j].getID().equals(params[i])) {
								exists = true;
								if (d != null) {
									appendDescrProperty(writer, attrs[j], d.get(attrs[j].getID()));
								} else { // for null configuration print only properties, defined in OCD
									appendDescrProperty(writer, attrs[j], null);
								}
								break;
							}
						}
						if (!exists) {
							writer.println(NLS.fmt("The property {0} cannot be found.", params[i]));
						}
					}
				}
			}
		} catch (Exception exc) {
			writer.print("Unexpected error: ");
			writer.println(exc.getMessage());
		}
	}

	/**
	 * Handles "list". "-p" adds property tables. "-f" makes the first remaining word an LDAP
	 * filter. Any other remaining words are bundle ids that limit the output to configurations
	 * bound to those bundles' locations. With no words, or only options, everything is listed.
	 */
	private void listPerformed(String[] params, PrintStream writer)
			throws Exception {
		boolean toFilter = false;
		boolean listProperties = false;
		boolean listAll = true;
		int count = 0;
		if ((params != null) && (params.length > 0)) {
			for (int i = 0; i < params.length; i++) {
				if (params[i].equalsIgnoreCase("-p")) {
					listProperties = true;
					params[i] = null;
					count++;
				} else if (params[i].equalsIgnoreCase("-f")) {
					toFilter = true;
					params[i] = null;
					count++;
				}
			}
			// listAll is true when every word was an option. When params is null or empty it keeps
			// its initial value of true, and the full listing at the end runs.
			listAll = count == params.length;
			if (toFilter) {
				// "-f" with nothing else after the options has no filter string, so the command
				// stops.
				if (count == params.length) {
					writer.println("Filter String parameter expected.");
					return;
				}
				String filterStr = null;
				for (int i = 0; i < params.length; i++) {
					if (params[i] != null) {
						filterStr = params[i];
						count++;
						params[i] = null;
						break;
					}
				}
				// Words left after the filter are bundle ids. An id that fails to resolve is
				// reported and leaves a null slot, which never equals a location, so it matches
				// nothing.
				if (count < params.length) {
					String locations[] = new String[params.length - count];
					int j = 0;
					for (int i = 0; i < params.length; i++) {
						if (params[i] != null) {
							try {
								locations[j++] = getBundleLocation(params[i]);
							} catch (IllegalArgumentException iae) {
								writer.println(params[i].concat(" is not a correct bundle id."));
							}
						}
					}
					try {
						Configuration[] all = configAdmin.listConfigurations(filterStr);
						List<Configuration> result = new ArrayList<Configuration>(5);
						String location;
						for (int i = 0; i < locations.length; i++) {
							// The outer loop runs over the given ids, so results are grouped in
							// the order the ids were typed.
							for (int k = 0; (all != null) && (k < all.length); k++) {
								location = getLoc(all[k]);
								// The filtered, per-bundle path also needs non-null properties, so
								// configurations that were never updated are left out here, while
								// the unfiltered id path below keeps them.
								if ((location != null) && (getProps(all[k]) != null)
										&& (location.equals(locations[i]))) {
									result.add(all[k]);
								}
							}
						}
						if (result.size() > 0) {
							writeConfigurations(result, writer, listProperties);
						} else {
							writer.println("No matching configurations.");
						}
					} catch (InvalidSyntaxException ise) {
						writer.println("Invalid filter: ".concat(ise.getMessage()));
					}

				} else { // only the filter is passed:
					// Filter only: all matches are printed. A bad filter prints the parser
					// message, and an IOException prints its stack trace to the output.
					try {
						writeConfigurations(configAdmin.listConfigurations(filterStr),
								writer, listProperties);
					} catch (InvalidSyntaxException ise) {
						writer.println("Invalid filter: ".concat(ise.getMessage()));
					} catch (IOException ioExc) {
						writer
								.println("Error occurred while trying to list configurations!");
						ioExc.printStackTrace(writer);
					}
				}
			} else { // id parameters follow:
				// Without -f, every remaining word is a bundle id, resolved the same way as in the
				// filtered path.
				if (count < params.length) {
					String locations[] = new String[params.length - count];
					int j = 0;
					for (int i = 0; i < params.length; i++) {
						try {
							if (params[i] != null) {
								locations[j++] = getBundleLocation(params[i]);
							}
						} catch (IllegalArgumentException iae) {
							writer.println(params[i].concat(" is not a correct bundle id."));
						}
					}
					//match provided locations with the configuration
					// array's locations:
					Configuration[] all = configAdmin.listConfigurations(null);
					// Matches every configuration against each resolved location. Configurations
					// with no bound location are skipped.
					List<Configuration> result = new ArrayList<Configuration>(5);
					String location;
					for (int i = 0; i < locations.length; i++) {
						for (int k = 0; (all != null) && (k < all.length); k++) {
                            location = getLoc(all[k]);
                            if (location != null && location.equals(locations[i])) {
                                result.add(all[k]);
                            }
                        }
					}
					// print found configurations:
					if ((result != null) && (result.size() > 0)) {
						writeConfigurations(result, writer, listProperties);
					} else {
						writer.println("No matching configurations.");
					}
				}
			}
		}
		// Runs after the option parsing, so "ls -p" gives the full listing with property tables.
		if (listAll) {
			writeConfigurations(configAdmin.listConfigurations(null), writer, listProperties);
		}
	}

	/**
	 * Finds a configuration by an exact service.pid filter and returns the first match. It returns
	 * null when nothing matches, and also when the filter cannot be parsed or the store fails, so
	 * callers treat all three as "no such PID".
	 */
	private Configuration getExistingConf(String pid) {
		Configuration[] all = null;
		try {
			all = configAdmin.listConfigurations("(service.pid=" + pid + ')');
		} catch (InvalidSyntaxException ignore) {	// ignore
		} catch (IOException ignore) {			// ignore
		}
		return ((all != null) && (all.length > 0)) ? all[0] : null;
	}

	/**
	 * Handles "getvalue" without -d. nullCount comes in as the number of option entries already
	 * nulled. The first non-null entry is taken as the PID, then nulled and counted, and its
	 * position is kept so the search for property names starts there.
	 */
	private void getPerformed(PrintStream writer, String[] params, int nullCount, boolean type, boolean toSort) {
		String pid = null;
		int index = 0;
		for (int i = 0; i < params.length; i++) {
			if (params[i] != null) {
				pid = params[i];
				params[i] = null;
				nullCount++;
				index = i;
				break;
			}
		}
		try {
			Configuration cfg = getExistingConf(pid);
			if (cfg == null) {
				writer.println(NLS.fmt("Incorrect PID: {0}", pid));
				return;
			} else {
				// Replaces the typed word with the configuration's own PID before the metatype
				// lookup.
				pid = getPid(cfg); // In case of factory pid
			}

			// The typed header is printed only with -t. Without -t, output starts directly with
			// the divider.
			if (type) {
				writer.println(type ? "   Name                          Type           Value"
						: "   Name                                    Value");
			}
			// Metatype lookup failures are ignored here, because they only affect the notes about
			// unset attributes.
			MetaTypeProvider mtPr = null;
			try {
				if (meta != null) {
					if ((cfg != null) && (getFPid(cfg) != null)) {
						mtPr = meta.getMetaTypeProvider(getFPid(cfg), true);
					} else {
						mtPr = meta.getMetaTypeProvider(getPid(cfg), true);
					}
				}
			} catch (Exception ignore) {	// ignore
			}
			printDivider(writer);

			// A configuration that was never updated has null properties, and an empty table
			// stands in for it so the name lookups below work.
			Dictionary<String, Object> dict = getProps(cfg);
			if (dict == null) {
				dict = new Hashtable<String, Object>();
			}

			// Prints a note for each attribute that the configuration does not set but that has a
			// metatype default. The values themselves are not printed.
			if (mtPr != null) {
				ObjectClassDefinition objClDef = null;
				try {
					objClDef = mtPr.getObjectClassDefinition(getPid(cfg), null);
				} catch (Exception e) {
					try {
						objClDef = mtPr.getObjectClassDefinition(getFPid(cfg), null);
					} catch (Exception e2) {
						// ignore
					}
				}
				if (objClDef != null) {
					AttributeDefinition[] attrs = objClDef.getAttributeDefinitions(-1);
					AttributeDefinition attr;
					String[] defaultValue;
					for (int k = 0; (attrs != null) && (k < attrs.length); k++) {
						if (dict.get(attrs[k].getID()) == null) {
							attr = attrs[k];
							defaultValue = attr.getDefaultValue();
							if (defaultValue != null && defaultValue.length > 0) {
								writer.println(NLS.fmt("Note, that the property {0} is not " +
										"set in the Configuration, but is defined in " +
										"the MetaTypeProvider.", attrs[k].getID()));
							}
						}
					}
				}
			}
			// Named mode ends once every entry has been counted. For params [null(-t), "my.pid",
			// "a", "b"], count 1 gives nullCount 2 after the PID. k=1 is skipped, "a" makes it 3,
			// "b" makes it 4, and the loop stops.
			if (nullCount < params.length) { // print only non-null parameters:
				Object obj;
				for (int k = index; nullCount < params.length; k++) {
					if (params[k] != null) {
						nullCount++;
						obj = dict.get(params[k]);
						if (obj == null) {
							writer.print("No such property: ");
							writer.println(params[k]);
						} else {
							// Name width is 30 with types and 40 without, matching the headers
							// above. The trailing println separates rows, because fillColumn
							// output is followed directly by the next row.
							printDictionaryLine(writer, params[k], obj, type ? 30 : 40, 15, type);
							writer.println();
						}
					}
				}
			} else { // default, no parameters as property names
				// No names given: the whole dictionary is printed, sorted only with -s.
				printDictionary(dict, writer, type ? 30 : 40, 15, type, toSort);
			}
		} catch (Exception exc) {
			writer.print("Unexpected error: ");
			writer.println(exc.getMessage());
		}
	}

	/**
	 * Options -d, -t and -s can appear anywhere and are matched case-insensitively. -d switches to
	 * the metatype description and ignores -t and -s. If only options were given, no PID is left
	 * and the command stops.
	 */
	private void getValuePerformed(String[] params, PrintStream writer) {
		if ((params != null) && (params.length >= 1)) {
			boolean descr = false;
			boolean type = false;
			boolean toSort = false;
			int count = 0;
			for (int i = 0; i < params.length; i++) {
				if (params[i].equalsIgnoreCase("-d")) {
					descr = true;
					params[i] = null;
					count++;
				} else if (params[i].equalsIgnoreCase("-t")) {
					type = true;
					params[i] = null;
					count++;
				} else if (params[i].equalsIgnoreCase("-s")) {
					toSort = true;
					params[i] = null;
					count++;
				}
			}
			if (count == params.length) {
				writer.println("Configuration PID must be passed as parameter.");
				return;
			}
			if (descr) {
				getDescrPerformed(writer, params);
			} else {
				getPerformed(writer, params, count, type, toSort);
			}
		} else {
			writer.println("Command parameters are missing!");
		}
	}
	
	/**
	 * Picks the properties to send for metatype validation: String values that were not recorded
	 * as unvalidated for this PID. Typed values made with -t are not Strings, so they are left
	 * out. Returns null only when props is null.
	 */
	private Dictionary<String, String> getValidationProperties(String pid, Dictionary<String, Object> props) {
		if (props == null) {
			return null;
		}
		Dictionary<String, String> stProps = new Hashtable<String, String>(props.size());
		Enumeration<String> en = props.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			Object val = props.get(key);
			if (val instanceof String && !isNonValidationProperty(pid, key)) {
				stProps.put(key, (String) val);
			}
		}
		return stProps;
	}
	
	/**
	 * Does the reverse of getValidationProperties. It copies unchanged into converted every
	 * non-String value and every String recorded as unvalidated, so these keep the exact value the
	 * user gave. A null converted means nothing is added.
	 */
	private void addNonValidationProperties(String pid, Dictionary<String, Object> props, Dictionary<String, Object> converted) {
		if (converted == null) {
			return;
		}
		Enumeration<String> en = props.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			Object val = props.get(key);
			if ((val instanceof String) && (!isNonValidationProperty(pid, key))) {
				continue;
			}
			converted.put(key, val);
		}
	}
	
	/**
	 * Creates the per-PID table on first use. A later value for the same key replaces the earlier
	 * one, and any non-null value marks the key.
	 */
	private void addNonValidationProperty(String pid, String key, Object value) {
		Dictionary<String, Object> dict = nonValidationProperties.get(pid);
		if (dict != null) {
			dict.put(key, value);
		} else {
			dict = new Hashtable<String, Object>(3);
			dict.put(key, value);
			nonValidationProperties.put(pid, dict);
		}
	}
	
	private boolean isNonValidationProperty(String pid, String key) {
		Dictionary<String, Object> dict = nonValidationProperties.get(pid);
		return ((dict != null) && (dict.get(key) != null));
	}
	
	/**
	 * Builds the new properties from the defaults and the key/value words, then either validates,
	 * converts and merges them into the existing properties (useMetatype), or replaces the
	 * properties outright and records the String keys as unvalidated. Returns true only when
	 * update was called.
	 */
	private boolean setProperties(Configuration c, String[] params, PrintStream writer,
			  Dictionary<String, Object> defProps, boolean useMetatype) throws IOException {
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		Enumeration<String> en;

		if (defProps != null) {
			en = defProps.keys();
			while (en.hasMoreElements()) {
				String key = en.nextElement();
				props.put(key, defProps.get(key));
			}
		}
		int j;
		// Each non-null entry is a key, and the next non-null entry that is not "-t" is its value.
		// A key at the very end with no value is dropped.
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null) {
				continue;
			}
			for (j = i + 1; j < params.length; j++) {
				if ((params[j] != null) && (!"-t".equals(params[j]))) {
					props.put(params[i], params[j]);
					break;
				}
			}
			// A value followed by "-t" and a type name is converted. For [null, "port", "8080",
			// "-t", "int"], key "port" sits at i=1 and the value at j=2. Since 2 < 5-2 and
			// params[3] is "-t", the value becomes Integer 8080, and i jumps to 4 so the loop
			// ends.
			if ((j < (params.length - 2)) && 
					("-t".equals(params[j + 1]))) {
				props.put(params[i], getPropValueObj(params[j], params[j + 2]));
				i = j + 2;
			} else {
				i = j;
			}
		}

		if (useMetatype) {
			// Validation and conversion use the factory PID when there is one. The unvalidated
			// record below, however, is keyed by the configuration's own PID.
			String cpid = getFPid(c);
			String pid = (cpid != null) ? cpid : getPid(c);

			boolean valid = true;
			Dictionary stProps = getValidationProperties(c.getPid(), props);
			boolean allPropsRemoved = false;
			
			// allPropsRemoved marks the case where there are properties but none are left to
			// validate, for example when every value was typed with -t. Validation is then
			// skipped, and an empty table is filled only by addNonValidationProperties.
			if ((props != null) && (props.size() > 0)) {
				allPropsRemoved = (stProps.size() == 0);
			}
			
			if (!allPropsRemoved) {
				try {
					// Without the helper, err is null and the properties count as valid. Any
					// non-empty error table prints one "attribute: message" line per entry and
					// blocks the update.
					Dictionary<String, String> err = (meta != null) ? meta.
					     validateProperties(pid, stProps, 0) : null;
					// An empty result means no errors were reported.
					if (err != null && !err.isEmpty()) {
						valid = false;
						writer.println(NLS.fmt("Error validating properties {0}!", props));
						Enumeration<String> keys = err.keys();
						String attr = null;
						while (keys.hasMoreElements()) {
							attr = keys.nextElement();
							writer.println(attr + ": " + err.get(attr));
						}
					}
				} catch (IllegalArgumentException ise) {
					// An IllegalArgumentException from validation also blocks the update. It is
					// both printed and logged with its stack trace.
					valid = false;
					writer.println(NLS.fmt("Error validating properties {0}!",
								stProps));
					log.warning(NLS.fmt("Error validating properties {0}!", stProps), ise);
				}
			}
			
			if (valid) {
				// converted is null only when there is no helper and some properties were left to
				// validate. The merge below then falls back to the raw props.
				Dictionary<String, Object> converted = ((meta != null) && (valid) && (!allPropsRemoved)) ?
					meta.convertProperties(pid, stProps) : null;
				if (allPropsRemoved) {
					converted = new Hashtable<String, Object>();
				}
				
				addNonValidationProperties(c.getPid(), props, converted);
	
				// Merge both dictionaries:
				Dictionary<String, Object> d = getProps(c);
	
				Object k;
				// Merges into the existing properties: keys not given keep their values, and given
				// keys are overwritten. d starts as null for a configuration that was never
				// updated, and is created on the first key.
				Enumeration keys = converted != null ? converted.keys() : props.keys();
				while (keys.hasMoreElements()) {
					if (d == null) {
						d = new Hashtable<String, Object>(1);
					}
					k = keys.nextElement();
					d.put((String) k, (converted != null ? converted.get(k)
					   : props.get(k)));
				}
				c.update(d);
				return true;
			}
			return false;
		} else {
			// Without metatype, the new table replaces all existing properties. Each String value
			// is recorded so later setvalue calls skip validation for it.
			en = props.keys();
			while (en.hasMoreElements()) {
				String key = en.nextElement();
				Object val = props.get(key);
				if (val instanceof String) {
					addNonValidationProperty(c.getPid(), key, val);
				}
			}
			c.update(props);
			return true;
		}
	}

	/**
	 * Handles "setvalue". With "-f", the filter is whichever of the first two entries is not "-f",
	 * and both are nulled, so "sv -f (a=b) k v" and "sv (a=b) -f k v" behave the same. Without it,
	 * the first entry is the PID and the rest are pairs.
	 */
	private void setValuePerformed(String[] params, PrintStream writer) {
		if ((params == null) || (params.length < 3)) {
			writer.println("Incorrect parameters. PID *[key value] expected.");
		} else {
			boolean filter = false;
			String filterStr = null;
			for (int i = 0; i < params.length; i++) {
				if (params[i].equalsIgnoreCase("-f")) {
					filter = true;
					params[i] = null;
					if (i == 0) {
						filterStr = params[1];
						params[1] = null;
					} else {
						filterStr = params[0];
						params[0] = null;
					}
					break;
				}
			}
			try {
				// Case filter passed:
				if (filter) {
					// With a filter, the length must be even and at least 4: "-f", the filter and
					// at least one pair.
					if ((params.length < 4) || (params.length % 2 != 0)) {
						writer.println("Some key value pairs should be passed. The count of parameters following " + 
						"the filter string must be an even number.");
					} else {
						try {
							Configuration[] configs = configAdmin.listConfigurations(filterStr);
							if (configs == null) {
								writer.println("No configurations matching this filter!");
								return;
							}
							// Each matching configuration gets the same pairs. A validation
							// failure prints and moves on to the next one. An IOException from an
							// update ends the loop through the catch below.
							for (int configIndex = 0; configIndex < configs.length; configIndex++) {
								setProperties(configs[configIndex], params, writer,
										null, true);
							}
						} catch (InvalidSyntaxException ise) {
							writer.println("Invalid filter: ".concat(ise.getMessage()));
						} catch (IOException ioExc) {
							writer.println("Error occurred while trying to list " +
									"configurations!");
							ioExc.printStackTrace(writer);
						}
					}
				} else {
					// Case only PID passed
					if (params.length % 2 != 0) {
						// Only an odd length is accepted here: a PID plus an even number of key
						// and value words. The PID entry is nulled before the parse.
						Configuration c = getExistingConf(params[0]);
						if (c != null) {
							params[0] = null;
						} else {
							writer.println("No configuration with PID".concat(params[0]));
							return;
						}
						setProperties(c, params, writer, null, true);
					} else {
						writer
								.println("Wrong number of parameters. A PID followed " +
										"by an even count of parameters expected.");
					}
				}
			} catch (IllegalArgumentException iae) {
				writer.println("Description: ".concat(iae.getMessage()));
			} catch (Exception exc) {
				writer.println("Unexpected error: ".concat(exc.toString()));
			}
		}
	}

	/**
	 * Compares element with every step-th entry starting at index 0. With step 2 and a 5-entry
	 * array, 5/2 = 2 positions are checked, indexes 0 and 2, so the fifth entry is never compared.
	 */
	private boolean isIn(String element, String[] arr, int step) {
		if ((arr == null) || (arr.length == 0)) {
			return false;
		}
		for (int i = 0; i < (arr.length / step); i++) {
			if (element.equals(arr[i * step])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by attribute ID against the OCD's required list. A null list means no attribute is
	 * required.
	 */
	private boolean isRequired(AttributeDefinition ad,
			AttributeDefinition[] required) {
		if (required == null) {
			return false;
		}
		for (int i = 0; i < required.length; i++) {
			if (ad.getID().equals(required[i].getID())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Required attributes always get their default. An optional one is skipped only when the
	 * helper reports its "load" modifier as "false", in any letter case.
	 */
	private boolean toLoad(AttributeDefinition ae, boolean isRequired) {
		if (isRequired) {
			return true;
		}
		if ("false".equalsIgnoreCase(meta.getModifier(ae, "load"))) {
			return false;
		}
		return true;
	}

	/**
	 * Builds the starting properties for create from the OCD defaults. Required attributes are
	 * fetched with filter 1 and all attributes with -1. Each loaded attribute with a default is
	 * converted by the helper using its cardinality and type. A missing OCD throws, and
	 * createPerformed prints that as a creation error.
	 */
	private Dictionary<String, Object> getDefaultConfiguration(String pid, MetaTypeProvider mtp) {
		ObjectClassDefinition ocd = mtp.getObjectClassDefinition(pid, null);
		if (ocd == null) {
			throw new IllegalArgumentException(NLS.fmt("Missing OCD for PID {0}", pid));
		}
		AttributeDefinition[] ad = ocd.getAttributeDefinitions(-1);
		AttributeDefinition[] req = ocd.getAttributeDefinitions(1);
		Hashtable<String, Object> props = new Hashtable<String, Object>(ad.length, 1.0f);
		for (int j = 0; j < ad.length; j++) {
			if (toLoad(ad[j], isRequired(ad[j], req)) &&
					(ad[j].getDefaultValue() != null)) {
				props.put(ad[j].getID(), meta.getRealObject(
						ad[j].getDefaultValue(), ad[j].getCardinality(),
						ad[j].getType(), null));
			}
		}
		return props;
	}

	/**
	 * Splits on commas, semicolons, spaces and tabs. Empty tokens are dropped, so "1, 2;3" gives
	 * ["1", "2", "3"].
	 */
	private List<String> splitByElements(String toSplit) {
		List<String> elements = new ArrayList<String>(2);
		StringTokenizer tok = new StringTokenizer(toSplit, ",; \t");
		while (tok.hasMoreTokens()) {
			elements.add(tok.nextToken());
		}
		return elements;
	}

	/**
	 * Converts a word to the type named by -t. A null type or "string" keeps the text. A "[]"
	 * suffix makes a primitive array and "<>" makes an ArrayList, with each element converted by a
	 * recursive call on the stripped type name, so "1,2,3" with "int[]" gives int[]{1, 2, 3}.
	 */
	private Object getPropValueObj(String value, String type) {
		if ((type == null) || "string".equalsIgnoreCase(type)) {
			return value;
		}
		boolean isArray = type.endsWith("[]");
		boolean isList = type.endsWith("<>");
		if (isArray || isList) {
			type = type.substring(0, type.length() - 2);
			List<String> elements = splitByElements(value);
			List<Object> ret = new ArrayList<Object>();
			Object array = null;
			// Only the listed element names get a primitive array. Any other name with "[]" leaves
			// array null, so an ArrayList is returned.
			if (isArray) {
				if ("int".equalsIgnoreCase(type) || 
						"integer".equalsIgnoreCase(type)) {
					array = new int[elements.size()];
				}
				if ("long".equalsIgnoreCase(type)) {
					array = new long[elements.size()];
				}
				if ("double".equalsIgnoreCase(type)) {
					array = new double[elements.size()];
				}
				if ("float".equalsIgnoreCase(type)) {
					array = new float[elements.size()];
				}
				if ("byte".equalsIgnoreCase(type)) {
					array = new byte[elements.size()];
				}
				if ("short".equalsIgnoreCase(type)) {
					array = new short[elements.size()];
				}
				if ("char".equalsIgnoreCase(type) || 
						"character".equalsIgnoreCase(type)) {
					array = new char[elements.size()];
				}
			}
			Object vv;

			for (int i = 0; i < elements.size(); i++) {
				String el = elements.get(i);
				vv = getPropValueObj(el, type);
				if (array != null) {
					// Array.set unboxes each converted element into the primitive slot. An element
					// that stayed a String after a failed parse makes Array.set throw
					// IllegalArgumentException, which the calling command prints.
					Array.set(array, i, vv);
				} else {
					ret.add(vv);
				}
			}
			return (null != array) ? array : ret;
		} else {
			// A number that fails to parse prints its stack trace to standard error and falls
			// through, so the original text is stored. An unknown type name also returns the text.
			try {
				if ("int".equalsIgnoreCase(type) || "integer".equalsIgnoreCase(type)) {
					return new Integer(value);
				}
				if ("long".equalsIgnoreCase(type)) {
					return new Long(value);
				}
				if ("double".equalsIgnoreCase(type)) {
					return new Double(value);
				}
				if ("float".equalsIgnoreCase(type)) {
					return new Float(value);
				}
				if ("byte".equalsIgnoreCase(type)) {
					return new Byte(value);
				}
				if ("short".equalsIgnoreCase(type)) {
					return new Short(value);
				}
				if ("char".equalsIgnoreCase(type) || "character".equalsIgnoreCase(type)) {
					// Only a single character becomes a Character. Longer text stays a String.
					return value.length() == 1 ? new Character(value.charAt(0)) : value;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	/**
	 * Handles "create". Flags -f, -l and -e may appear anywhere, the first other word is the PID,
	 * and with -l the next remaining word is the location. The rest are key/value pairs. Without
	 * -e, the metatype decides whether the PID is a factory and supplies the defaults.
	 */
	private void createPerformed(String[] params, PrintStream writer) {
		String pid = null;
		boolean isFactory = false;
		boolean hasLocation = false;
		boolean isEmpty = false;
		String location;
		if ((params == null) || (params.length == 0)) {
			writer.println("Some parameters must be passed!");
		} else {
			// parse input parameters:
			int count = 0;
			for (int i = 0; i < params.length; i++) {
				if (params[i].equalsIgnoreCase("-f")) {
					isFactory = true;
					params[i] = null;
					count++;
				} else if (params[i].equalsIgnoreCase("-l")) {
					hasLocation = true;
					params[i] = null;
					count++;
				} else if (params[i].equalsIgnoreCase("-e")) {
					isEmpty = true;
					params[i] = null;
					count++;
				} else if (pid == null) {
					pid = params[i];
					params[i] = null;
					count++;
				}
			}
			if (pid == null) {
				writer.println("A PID parameter required.");
				return;
			}
			// "-l" with nothing left after the flags and PID has no location to read.
			if ((count == params.length) && hasLocation) {
				writer.println("A location parameter expected.");
				return;
			}
			location = null;
			if (hasLocation) {
				for (int i = 0; i < params.length; i++) {
					if (params[i] != null) {
						// The location entry is nulled, so setProperties sees only the pairs.
						location = params[i];
						params[i] = null;
						count++;
						break;
					}
				}
			}

			// create configuration / or create empty configuration / :
			try {
				// An empty configuration gets no metatype defaults, so at least one pair is
				// required and the pairs must add up to an even count.
				if (isEmpty) {
					if (count == params.length) {
						writer.println();
						writer.println("Empty configurations do not copy configuration " +
								"properties from the meta type, so you MUST specify them as parameters to create command.");
						return;
					}
					if (count < params.length) {
						if ((params.length - count) % 2 != 0) {
							writer.println();
							writer.println(" Properties must be an even number, representing name value pairs.");
							return;
						}
					}
					Configuration c = null;
					if (isFactory) {
						c = configAdmin.createFactoryConfiguration(pid, location);
						writer.println("Configuration created successfully.");
					} else {
						// For a non-factory PID, an existing configuration is reused and only its
						// properties are updated. A factory PID always creates a new instance.
						if ((c = getExistingConf(pid)) == null) {
							c = configAdmin.getConfiguration(pid, location);
							writer.println("Configuration created successfully.");
						} else {
							writer.println("Configuration already existing.");
						}
					}
					if (count < params.length) {
						// useMetatype false stores the pairs as given and records the String ones
						// as unvalidated for this PID.
						if (setProperties(c, params, writer, null, false)) {
							writer.println("Properties updated successfully.");
						}
					}
				} else {	
				
					// Load regular (non-empty) configuration:
					MetaTypeProvider mtp = (meta != null) ? meta.getMetaTypeProvider(pid, true) : null;
		
					// When a provider exists, its declared PID lists override the -f flag. isIn
					// with step 2 compares only entries at even indexes.
					if (mtp != null) { // check for factory element:
						long bundleId = meta.getProvidingBundle(pid);
						String[] fPids = meta.getMetaTypeProvidedFactoryPids(bundleId);
						String[] pids = meta.getMetaTypeProvidedPids(bundleId);
						if (isIn(pid, pids, 2)) {
							isFactory = false;
						} else if (isIn(pid, fPids, 2)) {
							isFactory = true;
						}
					}
					Configuration c = null;
		
					if (isFactory) {
						c = configAdmin.createFactoryConfiguration(pid, location);
						writer.println("Configuration created successfully.");
					} else {	// regular mode:
						if ((c = getExistingConf(pid)) == null) {
							// A new plain configuration with no pairs is refused here, before
							// getConfiguration creates it.
							if ((!isFactory) && (count == params.length)) {
								writer.println();
								writer.println("Empty configurations do not copy configuration " +
										"properties from the meta type, so you MUST specify them as parameters to create command.");
								return;
							}
							c = configAdmin.getConfiguration(pid, location);
							writer.println("Configuration created successfully.");
						} else {
							writer.println("Configuration already existing.");
						}
					}
					// Without a provider, defaults are an empty table, so only the given pairs are
					// stored.
					Dictionary<String, Object> d = (mtp != null) ? getDefaultConfiguration(pid, mtp) : new Hashtable<String, Object>(2);
		
					// A factory configuration with no pairs still goes through setProperties,
					// because 0 is even, so it receives the metatype defaults.
					if ((count < params.length) || (isFactory && (count == params.length))) {
						if ((params.length - count) % 2 == 0) {
							if (setProperties(c, params, writer, d, true)) {
								writer.println("Properties updated successfully.");
							}
						} else {
							writer.println();
							writer.println(" Properties must be an even number, representing name value pairs.");
						}
					}
				}
			} catch (Exception e) {
				writer.println(NLS.fmt("An error while trying to create configuration with PID: {0}, reason: {1}", pid, e.getMessage()));	
			}
		}
	}

	/**
	 * Handles "delete". "-a" deletes everything, "-z" deletes configurations with no bound
	 * location, "-f" uses whichever of the first two entries is not "-f" as the filter, and
	 * otherwise every word is a PID. The checks run in that order, so -a wins over -z, and -z wins
	 * over -f.
	 */
	private void deletePerformed(String[] params, PrintStream writer) throws Exception {
		if ((params != null) && (params.length >= 1)) {
			boolean zombies = false;
			boolean filter = false;
			boolean all = false;

			String filterStr = null;
			for (int i = 0; i < params.length; i++) {
				if (params[i].equalsIgnoreCase("-f")) {
					filter = true;
					if (params.length == 1) {
						writer.println("LDAP Filter string should be passed.");
						return;
					}
					// With "-f", the filter is the other of the first two entries. The flag stays
					// in params, but only the filter string is used in this mode.
					filterStr = (i == 0) ? params[1] : params[0];
				} else if (params[i].equalsIgnoreCase("-z")) {
					zombies = true;
					break;
				} else if (params[i].equalsIgnoreCase("-a")) {
					all = true;
					break;
				}
			}

			// Determine operation mode:
			
			if (all) {
				Configuration[] configs = configAdmin.listConfigurations(null);
				if (configs == null) {
					writer.println("No matching configurations.");
				} else {
					for (int i = 0 ; i < configs.length; i++) {
						deleteConfig(configs[i], configs[i].getPid(), writer);
					}
				}
			} else if (zombies) {
				try {
					Configuration[] configs = configAdmin.listConfigurations(null);
					String dpid;
					for (int i = 0; (configs != null)
							&& (i < configs.length); i++) {
						// Check for zombie property:
						if (configs[i] != null
								&& configs[i].getBundleLocation() == null) {
							dpid = getPid(configs[i]);
							configs[i].delete();
							writer.println(NLS.fmt("Configuration with PID {0} successfully deleted!", dpid));
						}
					}
				} catch (IOException ioe) {
					writer.println("An Error occurred while deleting zombie " +
							"configurations. ".concat(ioe.getMessage()));
				}
			} else if (filter) {
				try {
					Configuration[] configs = configAdmin.listConfigurations(filterStr);
					if (configs == null) {
						writer.println("No matching configurations.");
					} else {
						for (int i = 0; i < configs.length; i++) {
							deleteConfig(configs[i], configs[i].getPid(), writer);
						}
					}
				} catch (InvalidSyntaxException ise) {
					writer.println("Invalid filter: ".concat(ise.getMessage()));
				} catch (IOException ioExc) {
					writer.println("Error occurred while trying to list configurations!");
					ioExc.printStackTrace(writer);
				}
			} else {
				// no filter set
			for (int i = 0; i < params.length; i++) {
				// Each PID is looked up and deleted on its own. Unknown PIDs are reported and do
				// not stop the rest.
				Configuration cfg = getExistingConf(params[i]);
				if (cfg == null) {
					writer.println(NLS.fmt("No configuration with such a PID {0}", params[i]));
				} else {
					deleteConfig(cfg, params[i], writer);
				}
			}
			}
		} else {
			writer.println("Command parameters are missing!");
		}
	}

	/**
	 * Handles "getlocation". With no words, every configuration is printed with its location. With
	 * PIDs, only existing ones are printed, the header appears once before the first match, and
	 * unknown PIDs get a message.
	 */
	private void getLocationPerformed(String[] params, PrintStream writer) throws Exception {
		// 1. no more params: list all:
		if ((params == null) || (params.length == 0)) {
			Configuration[] all = configAdmin.listConfigurations(null);
			writer.println("PID                           Location");
			printDivider(writer);
			String loc;
			int off = 0;
			for (int i = 0; (all != null) && (i < all.length); i++) {
				writer.print(all[i].getPid());
				off = PCommandsUtils.printSpaces(writer, 30, all[i].getPid().length());
				loc = all[i].getBundleLocation();
				if (loc != null) {
					// off is the value printSpaces returned after padding the PID. Unbound
					// locations print blank padding followed by a newline, which ends the row.
					PCommandsUtils.fillColumn(writer, 50, loc, off);
				} else {
					PCommandsUtils.printSpaces(writer, 50, 0);
					writer.println();
				}
			}
		} else {
			// 2. list only for parameters: 
			// (note that the PIDs are verified by the getExistingConf(..))
			Configuration c;
			int off = 0;
			boolean writeFirstLine = true;
			String loc;
			for (int i = 0; i < params.length; i++) {
				c = getExistingConf(params[i]);
				if (c != null) {
					if (writeFirstLine) {
						writer.println("PID                           Location");
						printDivider(writer);
						writeFirstLine = false;
					}
					writer.print(params[i]);
					off = PCommandsUtils.printSpaces(writer, 30, params[i].length());
					loc = c.getBundleLocation();
					if (loc != null) {
						PCommandsUtils.fillColumn(writer, 50, loc, off);
					} else {
						PCommandsUtils.printSpaces(writer, 50, 0);
						writer.println();
					}
				} else {
					writer.println(NLS.fmt("No configuration with PID {0}", params[i]));
				}
			}
		}
	}

	/**
	 * An IOException while deleting is printed rather than thrown, so bulk deletes carry on with
	 * the next configuration.
	 */
	private void deleteConfig(Configuration cfg, String pid, PrintStream writer) {
		try {
			cfg.delete();
			writer.println(NLS.fmt("Configuration with PID {0} successfully deleted!", pid));
		} catch (IOException ioe) {
			String msg = NLS.fmt("Error deleting configuration with PID {0}!", pid);
			writer.println(msg);
		}
	}

	/**
	 * Takes PID/location pairs. The literal word "null" unbinds the configuration from any bundle.
	 * An odd count is rejected before any change is made.
	 */
	private void setLocationPerformed(String[] params, PrintStream writer) throws Exception {
		if ((params == null) || (params.length < 2)) {
			writer.println("setlocation command needs at least one PID-location pair of paramters.");
		} else {
			if (params.length % 2 != 0) {
				writer.println("setlocation command accepts an even number of parameters.");
				return;
			}
			Configuration c;
			for (int i = 0; i < params.length; i++) {
				c = getExistingConf(params[i]);
				if (c != null) {
					// The index is advanced past the location, whether or not the PID exists.
					c.setBundleLocation(params[++i].equals("null") ? null : params[i]);
					writer.println("Location successfully set.");
				} else {
					writer.println(NLS.fmt("No configuration with PID {0}", params[i++]));
				}
			}
		}
	}

	/**
	 * Maps each command name and its short alias to a handler. Anything thrown, including errors,
	 * is printed into the buffered output instead of reaching the console.
	 */
	private void executeCommand0(String command, String[] params, PrintStream writer) {
		try {
			if (command.equals("list") || command.equals("ls")) {
				listPerformed(params, writer);
				return;
			}
			if (command.equals("getvalue") || command.equals("gv")) {
				getValuePerformed(params, writer);
				return;
			}
			if (command.equals("setvalue") || command.equals("sv")) {
				setValuePerformed(params, writer);
				return;
			}
			if (command.equals("create") || command.equals("cr")) {
				createPerformed(params, writer);
				return;
			}
			if (command.equals("delete") || command.equals("del")) {
				deletePerformed(params, writer);
				return;
			}
			if (command.equals("setlocation") || command.equals("sl")) {
				setLocationPerformed(params, writer);
				return;
			}
			if (command.equals("getlocation") || command.equals("gl")) {
				getLocationPerformed(params, writer);
				return;
			}
			writer.println("No such command: ".concat(command));
		} catch (Throwable th) {
			th.printStackTrace(writer);
		}
	}

	/**
	 * Builds the help entries on the first call and returns the same array afterwards. Each entry
	 * pairs command names with a description and alternating parameter names and descriptions.
	 */
	public CommandInfo[] getCommandsInfo() {
		if (commands != null) {
			return commands;
		}
		commands = new CommandInfo[7];
		commands[0] = new CommandInfo(new String[] {
				"list", // command name
				"ls" // another possible name
		}, "Lists the PIDs of existing configurations. Use options for refined listing.", // command desc
				new String[] {
						"[-p], [-P]", // param name
						"Shows the PIDs and the properties of the matching configurations", // param desc
						"[-f], [-F]", // param name
						"Shows the PIDs, of the configurations matching an LDAP filter." +
						" Possible parameters are LDAP_FILTER [ ID {ID}]. Searches" +
						" only the configurations of the bundles pointed. If no bundle IDs are passed, " +
						"then all configurations are searched.", // param desc
						"[ID {ID}]",
						"IDs of bundles, whose configurations' PIDs will be listed",
						"missing", 
						"Shows a short list of all configurations"
		});
		commands[1] = new CommandInfo(new String[] {
				"getvalue", // command name
				"gv" // another possible name
		}, "Gets property value according to its configuration PID and name.", // command desc
				new String[] {
						"[-t], [-T]",
						"Shows property name, value and class type",
						"[-d], [-D]",
						"Shows entire description of all properties",
						"[-s], [-S]",
						"Lists properties, sorted by property key. Valid when all properties will be listed " +
						"and no description option is supplied. Only a PID parameter is required!",
						"PID",
						"Specifies the PID of the configuration",
						"[NAME {NAME}]",
						"Specifies property names"
		});
		commands[2] = new CommandInfo(new String[] {
				"setvalue", // command name
				"sv" // another possible name
			}, "Sets new values to a configuration or a set of configurations.", // command desc
			new String [] {
				"[-f], [-F]",
				"Use an LDAP filter to specify the range of configurations, " +
				"whose properties will be modified. First parameter is considered LDAP filter",
				"[FILTER]",
				"Specifies an LDAP filter for the set operation",
				"PID",
				"Specifies the PID of the configuration",
				"[KEY VAL [-t <type>]*",
				"Key and values to update the configuration with. Optionally, you can specify the property type. " +
				"It can be: int, integer, long, double, float, byte, short, char, character; type<> or type[] to create " +
				"a list or array of the specified type. If not set, the type defaults to 'string'."
		});
		commands[3] = new CommandInfo(new String[] {
				"create", // command name
				"cr" // another possible name
			}, "Creates a new (factory) configuration. It is updated with default data." +
			" Properties can be passed to overwrite default values." , // command desc
			new String [] {
				"[-f], [-F]", // param name
				"Creates a factory configuration", // param desc
				"[-l], [-L]", // param name
				"Indicates that a location parameter is passed", // param desc
				"[-e], [-E]",
				"Creates a new configuration, without using default values from the meta data. In that " +
				"case you MUST specify the properties as parameters to the create command. Note, that " +
				"you SHOULD set all mandatory properties, or the configuration will not be validated/accepted " + 
				"by the service you configure.",
				"PID | FPID",
				"Specifies the PID or factory PID of the configuration",
				"[LOCATION]",
				"Specifies the location of the bundle",
				"[KEY VAL [-t type]]*",
				"Key and values to update the configuration with. Optionally, you can specify the property type. " +
				"It can be: int, integer, long, double, float, byte, short, char, character; type<> or type[] to create " +
				"a list or array of the specified type. If not set, the type defaults to 'string'."
		});
		commands[4] = new CommandInfo(new String[] {
				"delete", // command name
				"del" // another possible name
			}, "Deletes one or more configurations." , // command desc
			new String [] {
				"[-f], [-F]",
				"Use an LDAP filter to specify the range of configurations to be deleted." +
				" The other parameter is considered LDAP filter",
				"[-z], [-Z]",
				"Deletes \"zombie\" configurations: which have not bound to a bundle since their last " +
				"bundle-association was uninstalled. When using this option other options and parameters are ignored.",
				"[FILTER]",
				"Specifies an LDAP filter",
				"[PID {PID}]",
				"Specifies the PIDs which will be deleted"
		});
		commands[5] = new CommandInfo(new String[] {
				"setlocation", // command name
				"sl" // another possible name
			}, "Sets location to a configuration." , // command desc
			new String [] {
				"PID LOC [{PID LOC}]", // param name
				"Specifies the PID and location to set", // param desc
		});
		commands[6] = new CommandInfo(new String[] {
				"getlocation", // command name
				"gl" // another possible name
			}, "Gets the location of one or more configurations." , // command desc
			new String [] {
				"[PID {PID}]",
				"Specifies the configuration PID",
		});
		return commands;
	}

	/**
	 * Keeps the first reference registered for each class and clears a class's reference when a
	 * service of that class unregisters. Then, under the command lock, it builds the helper once
	 * both are known, or drops it once either is gone.
	 */
	public void serviceChanged(ServiceEvent event) {
		ServiceReference<?> sRef = event.getServiceReference();
		String[] oClasses = (String[]) sRef.getProperty("objectClass");
		for (int i = 0; i < oClasses.length; i++) {
			if (event.getType() == ServiceEvent.REGISTERED) {
				if (METATYPE_UTILS_CLASS.equals(oClasses[i]) && (mtuRef == null)) {
					mtuRef = sRef;
				} else if (METADATA_MANAGER_CLASS.equals(oClasses[i]) && (mdmRef == null)) {
					mdmRef = sRef;
				}
			} else if (event.getType() == ServiceEvent.UNREGISTERING) {
				if (METATYPE_UTILS_CLASS.equals(oClasses[i])) {
					mtuRef = null;
				} else if (METADATA_MANAGER_CLASS.equals(oClasses[i])) {
					mdmRef = null;
				}
			}
		}

		synchronized (lock) {
			if ((meta == null) && (mtuRef != null) && (mdmRef != null)) {
				initMetaType();
			} else if ((meta != null) && ((mtuRef == null) || (mdmRef == null))) {
				meta = null;
			}
		}
	}
	
	/**
	 * When a configuration is deleted, its record of unvalidated keys is removed, so a new
	 * configuration with the same PID starts with full validation.
	 */
	public void configurationEvent(ConfigurationEvent event) {
		if (event.getType() == ConfigurationEvent.CM_DELETED) {
			nonValidationProperties.remove(event.getPid());
		}
	}
}
