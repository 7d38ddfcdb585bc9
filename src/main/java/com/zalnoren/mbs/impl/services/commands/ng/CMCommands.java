/*
 * Implements the "config" shell command group, which creates, lists, prints, updates and deletes
 * configurations through an extended Configuration Admin service. Read commands go through
 * listConfigurations, which builds one LDAP filter from bundle, PID and free filter selectors and
 * sorts the result with sorter. Every write goes through updateConfiguration, which optionally
 * merges the stored properties, converts string values to metatype types, validates them and only
 * then calls update. Metatype data is looked up through the MetaDataManager service, keyed on the
 * factory PID for factory instances and on the PID otherwise. A configuration whose getters throw
 * IllegalStateException is treated as deleted and is skipped or refused by each command.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;
import com.zalnoren.mbs.services.metatype.AttributeDefinitionEx;
import com.zalnoren.mbs.services.metatype.Convertor;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern;
import com.zalnoren.mbs.services.metatype.Util;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable state besides the injected service and the sorter, so every command reads the
 * current configurations from configAdmin at the time it runs.
 */
public class CMCommands extends AnnotatedCommands {

	/**
	 * Used for every lookup, creation, listing and persistence query; the non-persistent
	 * operations exist only on this extended interface.
	 */
	private final ExtConfigurationAdmin configAdmin;

	/**
	 * Width of the separator under the ls header, matching the 60+50+10+50 column widths plus
	 * separating spaces; details uses the default dashLine width instead.
	 */
	private static final int DASHLINE_LENGTH=140;
	
	private static final Logger LOG = LoggerFactory.getLogger(CMCommands.class);

	/**
	 * This is the resources that this class uses
	 */
	private static final String IGNORE_VALIDATION = "<<<IGNORE VALIDATION>>>";

	/**
	 * These strings are compile-time constants because they are used as annotation values, which
	 * Java requires to be constant.
	 */
	private static final String CONF_PID = "Configuration PID.";
	private static final String CONF_DATA = "Configuration properties. For example {a=15,b=test} .";
	private static final String BIND_LOCATION = "Bind the configuration to the specified location.";
	private static final String BIND_BUNDLE = "Bind the location to the specified bundle. Ignored if -l option is used.";
	private static final String PRINT_AFTER_OP = "Print the configuration after the operation is completed successfully.";

	
	/**
	 * Registers the command group under the name "config" with the given description.
	 */
	public CMCommands(ExtConfigurationAdmin configAdmin, BundleContext context) {
		super(context, "config", "Holds the Configuration Admin Service commands.");
		this.configAdmin = configAdmin;
	}

	@Command(description = "Creates a new configuration.")
	public void create(@Option(name = "l", def = "", description = BIND_LOCATION) String location,
			@Option(name = "b", def = "", description = BIND_BUNDLE) Bundle bundle,
			@Option(name = "f", def = "false", description = "If set, the PID parameter is considered as factory PID.") boolean factory,
			@Option(name = "d", def = "false", description = "Use the default property values from the metatype (if available).") boolean defaults,
			@Option(name = "p", def = "false", description = PRINT_AFTER_OP) boolean print,
			@Option(name = "n", def = "false", description = "If set, creates a non-persistent configuration.") boolean nonPersistent,
			@Option(name = "cfe", def = "false", description = "If set, checks for existing configurations with the same properties.") boolean checkForMatches,
			@Argument(description = CONF_PID) String pid, @Argument(description = CONF_DATA) Map<String, Object> data) throws IOException, InvalidSyntaxException {
		// Factory creation is not checked because each call makes a new instance; pidExists only
		// matches service.pid, so a plain PID that already exists is refused.
		if (!factory && pidExists(pid)) {
			println("PID %s already exists!", pid);
			return;
		}

		// checkForMatches prints the PID of each match itself, so create only has to stop here.
		if (checkForMatches) {
			boolean matchingsExist = checkForMatches(data);
			if (matchingsExist) {
				return;
			}
		}

		// A non-empty -l wins over -b; an empty -l with no bundle yields null, e.g. location ""
		// and bundle b gives b.getLocation().
		location = getLocation(bundle, location);

		Configuration configuration;
		// The non-persistent creation calls take no location, so -l and -b have no effect on this
		// branch.
		if (nonPersistent) {
			if (factory) {
				configuration = configAdmin.createNonPersistentFactoryConfiguration(pid);
			} else {
				configuration = configAdmin.createNonPersistentConfiguration(pid);
			}
		} else {
			configuration = factory ? configAdmin.createFactoryConfiguration(pid, location) : configAdmin.getConfiguration(pid, location);
		}

		// Defaults fill only keys the user did not supply and only when the metatype gives a
		// default, so explicit values always win; data must therefore be a mutable map.
		if (defaults) {
			ObjectClassDefinition ocd = getOCD(configuration);
			AttributeDefinition[] ads = null == ocd ? null : ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
			for (int i = 0; ads != null && i < ads.length; ++i) {
				AttributeDefinition ad = ads[i];
				if (!data.containsKey(ad.getID()) && ad.getDefaultValue() != null) {
					// The metatype default is given as strings; it is turned into a typed object
					// using the attribute's cardinality and type before it joins data.
					Object toAdd = Util.getRealObject(ad.getDefaultValue(), ad.getCardinality(), ad.getType());
					data.put(ad.getID(), toAdd);
				}
			}
		}

		// merge is false, so the resulting property set is exactly data (after conversion and
		// validation).
		updateConfiguration(configuration, false, data);
		if (print) {
			// Prints only the new configuration by passing its PID as the single selector, with no
			// bundle or filter restriction.
			details(null, null, false, new String[]{configuration.getPid()});
		}
	}

	/**
	 * Returns true if any persistent configuration has exactly the same non-PID properties as
	 * data, with values compared by equals.
	 */
	private boolean checkForMatches(Map<String, Object> data) throws IOException, InvalidSyntaxException {
		boolean matchingsExist = false;
		// All selectors are null, so the filter is null and every persistent configuration is
		// checked.
		Configuration configs[] = listConfigurations(null, null, null, false);
		for (int i = 0; configs != null && i < configs.length; i++) {
			Dictionary<String, Object> props = configs[i].getProperties();
			Enumeration<String> e = props.keys();
			boolean configMatches = true;
			// size counts the keys data offers plus the PID keys the stored configuration carries;
			// it must equal props.size() for an exact match.
			int size = data.size();
			while (e.hasMoreElements()) {
				String k = e.nextElement();
				// service.pid and service.factoryPid are never in the user's data, so they are
				// counted as present instead of compared.
				if (Constants.SERVICE_PID.equals(k)) {
					size++;
					continue;
				} else if (org.osgi.service.cm.ConfigurationAdmin.SERVICE_FACTORYPID.equals(k)) {
					size++;
					continue;
				}

				Object current = props.get(k);
				Object compare = data.get(k);
				// A stored key missing from data rules this configuration out at once.
				if (compare == null) {
					configMatches = false;
					break;
				}

				if (!compare.equals(current)) {
					configMatches = false;
					break;
				}
			}

			// Example: stored {service.pid, a=15, b=test} and data {a=15, b=test} gives size 2+1=3
			// equal to 3, a match; data with an extra key c gives 4 and no match.
			if (size == props.size() && configMatches) {
				println("Configuration with the same properties already exists! Its PID is:" + configs[i].getPid());
				matchingsExist = true;
			}
		}

		return matchingsExist;
	}

	@Command(description = "Provides brief listing of the available configurations.")
	public void ls(@Option(name = "b", def = "<nil>", description = "Limit the result(s) to the configurations bound to the specified bundle(s).") Bundle[] bundles,
			@Option(name = "f", def = "<nil>", description = "Limit the result(s) to the configurations matching the specified filter.") Filter filterOption,
			@Option(name = "n", def = "false", description = "List only non-persistent configurations.") boolean nonPersistent,
			@Argument(description = "The PID(s) or Factory PID(s) of the configuration(s).", required = false) String[] pids) throws IOException, InvalidSyntaxException {
		// A null result, including the case of an empty bundle array, is reported as no
		// configurations.
		Configuration [] configs = listConfigurations(bundles, filterOption, pids, nonPersistent);
		if (configs == null) {
			println("No configurations found.");
			return;
		}
		
		println("%-60s %-50s %-10s %-50s", "PID", "Bundle", "Persistent", "Description");
		dashLine(DASHLINE_LENGTH);

		// Holds the factory whose heading was printed last; since sorter puts instances of one
		// factory next to each other, each factory gets a single "| fpid:" heading.
		String currentFactory = null;
		for (Configuration config : configs) {
			if(checkForDeletedState(config, true))
				continue;
			
			String fPid = config.getFactoryPid();
			String pid = config.getPid();
			if (fPid != null) {
				// Factory instances are indented under their heading with a "\- " prefix.
				pid = "\\- " + pid;
				if (currentFactory == null || !currentFactory.equals(fPid)) {
					currentFactory = fPid;
					println("| %s:", fPid);
				}
			} else {
				// Reset so the heading is printed again if the same factory shows up after a plain
				// PID.
				currentFactory = null;
			}
			String location = config.getBundleLocation();
			String [] prettyPid = PCommandsUtils.breakDownString(pid, 60);
			String [] prettyLoc = PCommandsUtils.breakDownString(location, 50);
			String [] prettyPersistent = null;
			
			// The persistence flag can be null; the column is then left blank instead of failing
			// on toString.
			Boolean isPersistent = configAdmin.isPersistent(config.getPid());
			
			if(isPersistent != null){
				prettyPersistent = PCommandsUtils.breakDownString(isPersistent.toString(), 10);
			}else{
				prettyPersistent = new String[]{""};
			}

			// Shows "-" when no metatype is available for the configuration.
			String [] prettyDescription = PCommandsUtils.breakDownString(getDescription(config), 50);

			// Each column was wrapped to its own width, so the arrays can have different lengths.
			prettyPrintConfiguration(prettyPid, prettyLoc, prettyPersistent, prettyDescription);
		}
	}

	@Command(description = "Prints the configuration properties.", aliases = { "d" })
	public void details(@Option(name = "b", def = "<nil>", description = "Limit the result to the configuration(s) bound to the specified bundle(s). If no bundles are found, all are listed.") Bundle[] bundles,
			@Option(name = "f", def = "<nil>", description = "Limit the result to the configuration(s) matching the specified filter.") Filter filterOption,
			@Option(name = "v", def = "false", description = "Verbose display. When enabled will also show available metatype details.") boolean verbose,
			@Argument(description = "The PID(s) or Factory PID(s) of the configuration(s).", required = false) String[] pids) throws IOException, InvalidSyntaxException {
		// Always lists persistent configurations; there is no option here for the non-persistent
		// listing.
		Configuration [] configs = listConfigurations(bundles, filterOption, pids, false);
		if (configs == null) {
			println("No configurations found.");
			return;
		}
		println("%-30s %-30s %-10s %s", "ID", "Value", "Type", "Default Value");
		dashLine();

		for (Configuration config : configs) {
			printConfiguration(config, verbose);
		}
	}
	
	@Command(description="Removes property(or properties) from an existing configuration.")
	public void removeProperty(@Argument(description=CONF_PID) String pid,
			@Argument(description="A list of keys to remove from the configuration properties.") String [] keysToRemove)
			throws IOException, InvalidSyntaxException {

		Map<String, Object> data = null;

		// Only a plain PID is accepted, since pidExists matches service.pid and not
		// service.factoryPid.
		if (!pidExists(pid)) {
			println("PID %s doesn't exist!", pid);
			return;
		}
		Configuration configuration = configAdmin.getConfiguration(pid);
		
		// Deleted configurations throw on access, so they are refused before their properties are
		// read.
		if(checkForDeletedState(configuration, true)){
			println("Configuration has a DELETED state! Cannot perform the requested operation.");
			return;
		}

		//removes the keys that are specified in keysToRemove argument
		if (keysToRemove != null) {
			// Removing keys from this dictionary reaches the stored configuration only through the
			// update below, whose merge=false replaces the whole property set with data.
			Dictionary<String, Object> props = configuration.getProperties();
			for (int i = 0; i < keysToRemove.length; i++) {
				props.remove(keysToRemove[i]);

			}
			data = PCommandsUtils.addDictionaryToMap(props, new HashMap<String,Object>());
		}

		// data stays null when no keys were given, so nothing is updated and no message is
		// printed.
		if (data != null) {
			updateConfiguration(configuration, false, data);
			println("Keys of configuration with PID: %s successfully removed!", pid);
		}

	}

	@Command(description = "Updates an existing configuration.", aliases = { "up" })
	public void update(@Option(name = "l", def = "<nil>", description = BIND_LOCATION) String location,
			@Option(name = "b", def = "<nil>", description = BIND_BUNDLE) Bundle bundle,
			@Option(name = "r", def = "false", description = "Replace the configuration instead of merging it.") boolean replace,
			@Option(name = "p", def = "false", description = PRINT_AFTER_OP) boolean print,
			@Option(name = "n", def = "false", description = "If set, turns the configuration into a non-persistent one.") boolean nonPersistent,
			@Option(name = "k", def = "<nil>", description = "If set, ignores the given data map and removes the keys given in the option from the existing configuration properties.") String[] keysToRemove,
			@Argument(description = CONF_PID) String pid, @Argument(description = CONF_DATA, required = false) Map<String, Object> data) throws IOException, InvalidSyntaxException {
		if (!pidExists(pid)) {
			println("PID %s doesn't exist!", pid);
			return;
		}

		// Looked up with the one-argument form, so the stored location is not changed here;
		// rebinding happens only through -l or -b below.
		Configuration configuration = configAdmin.getConfiguration(pid);
		
		//removes the keys that are specified in keysToRemove argument
		if (keysToRemove != null) {
			// With -k the remaining properties form the complete new set, so merging is forced off
			// and the given data map is discarded.
			replace = true;
			Dictionary<String, Object> props = configuration.getProperties();
			for (int i = 0; i < keysToRemove.length; i++) {
				// Null entries in the key list are skipped.
				if (keysToRemove[i] != null) {
					props.remove(keysToRemove[i]);
				}
			}
			data = PCommandsUtils.addDictionaryToMap(props, new HashMap<String,Object>());
		}

		if (nonPersistent) {
			// Marked non-persistent before the update, so the update is applied to the
			// configuration after the switch.
			configAdmin.setNonPersistent(pid);
		}

		// Rebinding happens only if -l or -b was given; an empty -l with no bundle makes
		// getLocation return null, and that null is set as the location.
		if (location != null || bundle != null) {
			location = getLocation(bundle, location);
			configuration.setBundleLocation(location);
		}
		// Example: stored {a=1, b=2} and data {b=3} gives {a=1, b=3} when merging, and {b=3} with
		// -r.
		updateConfiguration(configuration, !replace, data);
		if (print) {
			details(null, null, false, new String[]{configuration.getPid()});
		}
	}

	@Command(description = "Removes existing configuration(s).")
	public void rm(@Option(name = "b", def = "<nil>", description = "Remove configuration(s) bound to the specified bundle(s).") Bundle[] bundles,
			@Option(name = "f", def = "<nil>", description = "Remove configuration(s) that match the specified filter.") Filter filterOption,
			@Argument(description = "The PID(s) or Factory PID(s) of the configuration(s) to remove.", required = false) String[] pids) throws IOException, InvalidSyntaxException {
		// Refuses to run without a selector, because an empty selector builds no filter and
		// listConfigurations would then return every configuration for deletion.
		if (bundles == null && filterOption == null && pids.length == 0) {
			println("Empty rm command! Nothing will get deleted.");
			return;
		}

		Configuration [] configs = listConfigurations(bundles, filterOption, pids, false);
		// Nothing matched; returns without a message.
		if (configs == null) {
			return;
		}
		
		for (Configuration config : configs) {
			if(checkForDeletedState(config, true)){
				println("Unable to delete a configuration with DELETED state.");
			}else{
				println("Deleting pid:" + config.getPid());
				config.delete();
			}
		}
	}

	/**
	 * Orders by factory PID plus PID for factory instances and by '_' plus PID for plain ones,
	 * e.g. factory "f" with PID "f.1" sorts on "ff.1" and plain "a" on "_a", which keeps the
	 * instances of one factory next to each other.
	 */
	final Comparator<Configuration> sorter = new Comparator<Configuration>() {
		@Override
		public int compare(Configuration o1, Configuration o2) {
			// Deleted configurations throw on their getters, so they compare as equal instead of
			// breaking the sort; logging is off because this runs once per comparison.
			if (checkForDeletedState(o1, false) || checkForDeletedState(o2, false)){
				return 0;
			}
			String f1 = o1.getFactoryPid();
			String p1 = o1.getPid();
			String f2 = o2.getFactoryPid();
			String p2 = o2.getPid();
			String m1 = null != f1 ? f1 + p1 : '_' + p1;
			String m2 = null != f2 ? f2 + p2: '_' + p2;
			return m1.compareTo(m2);
		}
	};

	/**
	 * Prints one row per property with value, type and metatype default, followed by a separator;
	 * deleted configurations print nothing.
	 */
	private void printConfiguration(Configuration config, boolean verbose) throws IOException {
		if(checkForDeletedState(config, true)){
			return;
		}
		
		Dictionary<String, Object> props = config.getProperties();
		//service.pid is not printed among the properties
		props.remove(Constants.SERVICE_PID);
		// Keys are sorted so the output order does not depend on the dictionary's order.
		Object[] keys = Collections.list(props.keys()).toArray();
		Arrays.sort(keys);

		println("Information for '%s' (bound to %s)", config.getPid(), config.getBundleLocation());
		for (Object key : keys) {
			Object val = props.get(key);
			// getAD looks up the metatype again for each property; null means the property has no
			// definition, which leaves the default column empty.
			AttributeDefinition ad = getAD(config, (String) key);
			// The type column shows the simple class name of the value, with "[]" for arrays, or
			// "<NULL>" for a missing value.
			println("%-30s %-30s %-10s %s", key, getValueString(val), val == null ? "<NULL>" : getDisplayType(val.getClass()),
				ad != null ? getValueString(ad.getDefaultValue()) : "", ad != null ? ad.getDescription() : "");
			// Verbose mode adds the attribute description and, when the metatype lists choices,
			// the allowed option values.
			if (verbose && ad != null) {
				println("  (%s)", ad.getDescription());
				if (ad.getOptionValues() != null) {
					println("  (select from: %s)", getValueString(ad.getOptionValues()));
				}
			}
		}
		dashLine();
	}

	/**
	 * Rewrites String and String[] values in data into the types the metatype declares; values of
	 * other types and properties with no definition are left untouched.
	 */
	private void convert(Configuration configuration, Map<String, Object> data) throws IOException {
		ObjectClassDefinition ocd = getOCD(configuration);

		if (null == ocd) {
			println("Warning: no metatype found for the specified configuration. Automatic type conversion skipped!");
			return;
		}

		Bundle provider = getProvider(configuration);

		AttributeDefinition[] ads = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
		for (int i = 0; ads != null && i < ads.length; ++i) {
			AttributeDefinition ad = ads[i];
			String id = ad.getID();
			Object value = data.get(id);
			// An enum type name is available only from the extended attribute definition and is
			// passed on together with the providing bundle.
			String className = ad instanceof AttributeDefinitionEx ? ((AttributeDefinitionEx) ad).getEnumType() : null;
			if (value instanceof String) {
				value = Util.makeObject((String) value, ad.getType(), className, provider);
				data.put(id, value);
			} else if (value instanceof String[]) {
				value = Util.makeArr((String[]) value, ad.getType(), className, provider, false);
				// Negative cardinality means a Vector/List attribute in the metatype model, so the
				// converted array is copied element by element into a Vector.
				if (ad.getCardinality() < 0) {
					List<Object> list = new Vector<Object>();
					for (int x = 0; value != null && x < Array.getLength(value); ++x) {
						list.add(Array.get(value, x));
					}
					value = list;
				}
				data.put(id, value);
			}
		}
	}

	/**
	 * Returns false at the first failing property after printing why; with no metatype it warns
	 * and returns true so the update still goes ahead.
	 */
	private boolean validate(Configuration configuration, Map<String, Object> data) throws IOException {
		ObjectClassDefinition ocd = getOCD(configuration);

		if (null == ocd) {
			println("Warning: no metatype found for the specified configuration. Validation skipped!");
			return true;
		}

		// Required IDs are gathered first so the pass over all definitions below can tell required
		// from optional ones.
		AttributeDefinition[] ads = ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);
		List<String> req = new ArrayList<String>();
		for (int i = 0; ads != null && i < ads.length; ++i) {
			req.add(ads[i].getID());
		}

		ads = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
		for (int i = 0; ads != null && i < ads.length; ++i) {
			AttributeDefinition ad = ads[i];
			String id = ad.getID();
			Object value = data.get(id);
			boolean required = req.contains(id);
			// Only a missing required property fails; a missing optional property is skipped
			// entirely.
			if (required && value == null) {
				println("Required property '%s' is not set! Validation failed!", id);
				return false;
			}

			// run built in classes validation
			if (null != value) {
				String error = validateClass(value, ad.getType(), ad.getCardinality());
				if (null != error && !IGNORE_VALIDATION.equals(error)) {
					println("Validation failed for property '%s': %s", id, error);
					return false;
				}

				// run built in string validation
				error = ad.validate(Convertor.objectToString(value));
				if (null != error && !"".equals(error)) {
					println("Validation failed for property '%s': %s", id, error);
					return false;
				}
			}

		}
		return true;
	}

	/**
	 * Returns null when the value's Java type fits the attribute type, an error text when it does
	 * not, or IGNORE_VALIDATION when there is nothing to check.
	 */
	private String validateClass(Object value, int type, int cardinality) {
		if (value == null) {
			return IGNORE_VALIDATION;
		}

		Class<?> clazz = value.getClass();

		// Arrays need positive cardinality, e.g. an int[] with cardinality 0 gives "Not an array
		// type"; for an accepted array the component type is checked, which is why each case also
		// allows the primitive class.
		if (clazz.isArray()) {
			if (cardinality <= 0) {
				return "Not an array type";
			}
			clazz = clazz.getComponentType();
		}

		// Collections need negative cardinality; a scalar value is not rejected by cardinality and
		// goes straight to the type check.
		if (value instanceof Collection<?>) {
			if (cardinality >= 0) {
				return "Not vector or list type";
			}
			// Check only the first object type. Inner objects can be other type
			Iterator<?> toCheck = ((Collection<?>) value).iterator();
			if (!toCheck.hasNext()) {
				return IGNORE_VALIDATION;
			}
			clazz = toCheck.next().getClass();
		}

		switch (type) {
		case AttributeDefinition.BOOLEAN:
			if (!Boolean.class.equals(clazz) && !boolean.class.equals(clazz)) {
				return "Not a boolean type";
			}
			break;
		case AttributeDefinition.BYTE:
			if (!Byte.class.equals(clazz) && !byte.class.equals(clazz)) {
				return "Not a byte type";
			}
			break;
		case AttributeDefinition.CHARACTER:
			if (!Character.class.equals(clazz) && !char.class.equals(clazz)) {
				return "Not a character type";
			}
			break;
		case AttributeDefinition.DOUBLE:
			if (!Double.class.equals(clazz) && !double.class.equals(clazz)) {
				return "Not a double type";
			}
			break;
		case AttributeDefinition.FLOAT:
			if (!Float.class.equals(clazz) && !float.class.equals(clazz)) {
				return "Not a float type";
			}
			break;
		case AttributeDefinition.INTEGER:
			if (!Integer.class.equals(clazz) && !int.class.equals(clazz)) {
				return "Not an integer type";
			}
			break;
		case AttributeDefinition.LONG:
			if (!Long.class.equals(clazz) && !long.class.equals(clazz)) {
				return "Not a long type";
			}
			break;
		case AttributeDefinition.SHORT:
			if (!Short.class.equals(clazz) && !short.class.equals(clazz)) {
				return "Not a short type";
			}
			break;
		case AttributeDefinition.STRING:
			if (!String.class.equals(clazz)) {
				return "Not a string type";
			}
			break;
		// Attribute types not listed here pass without a class check.
		default:
			return null;
		}

		return null;
	}

	/**
	 * Does nothing but print a message when the configuration is deleted or validation fails;
	 * otherwise stores the merged, converted properties in one update call.
	 */
	private void updateConfiguration(Configuration configuration, boolean merge, Map<String, Object> data) throws IOException, InvalidSyntaxException {
		
		if(checkForDeletedState(configuration, true)){
			println("Configuration has a DELETED state! Cannot perform the requested operation.");
			return;
		}
		
		Hashtable<String, Object> newProps = new Hashtable<String, Object>();
		// When merging, the stored properties are copied first so the user's data overrides them
		// key by key.
		if (merge) {
			Dictionary<String, Object> props = configuration.getProperties();
			Enumeration<String> e = props.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				newProps.put(key, props.get(key));
			}
		}

		if (data != null) {
			newProps.putAll(data);
		}

		// Conversion must come before validation, because values parsed from the command line are
		// strings and would fail the class check for non-string attributes.
		convert(configuration, newProps);
		if (!validate(configuration, newProps)) {
			return;
		}

		configuration.update(newProps);
	}

	/**
	 * An empty location counts as absent; null is returned when neither a location nor a bundle is
	 * given.
	 */
	private static String getLocation(Bundle bundle, String location) {
		if (null != location && location.length() > 0) {
			return location;
		} else if (null != bundle) {
			return bundle.getLocation();
		}
		return null;
	}

	/**
	 * The PID is escaped so it is matched literally, e.g. "a*b" becomes the filter
	 * (service.pid=a\*b) instead of a wildcard match.
	 */
	private boolean pidExists(String pid) throws IOException, InvalidSyntaxException {
		String filter = "(" + Constants.SERVICE_PID + '=' + escapeFilterValue(pid) + ')';
		Configuration [] confs = configAdmin.listConfigurations(filter);
		return confs != null && confs.length > 0;
	}

	// escapes the characters with special meaning in LDAP filter values
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		// Each special character, including the backslash itself, gets a backslash in front, e.g.
		// "a(b" becomes "a\(b".
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '(' || c == ')' || c == '*') {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	/**
	 * Builds (&<bundles><pids><filter>) from whichever selectors are present and returns the
	 * matching configurations sorted, or null when nothing matches.
	 */
	private Configuration[] listConfigurations(Bundle[] bundles, Filter filterOption, String[] pids, boolean nonPersistent) throws IOException, InvalidSyntaxException {
		StringBuilder filterPid = new StringBuilder();
		if (pids != null && pids.length > 0) {
			filterPid.append("(|");
			for (String s : pids) {
				// Each PID is matched exactly on both service.pid and service.factoryPid, so "foo"
				// does not find "my.foo". The PID is not escaped here, so filter characters in it
				// take effect.
				filterPid.append('(').append(Constants.SERVICE_PID).append("=").append(s).append(')')
						.append('(').append(org.osgi.service.cm.ConfigurationAdmin.SERVICE_FACTORYPID)
						.append("=").append(s).append(')');
			}
			filterPid.append(')');
		}

		StringBuilder filterBnd = new StringBuilder();
		if (bundles != null) {
			// An empty bundle array, which a bundle selector matching no bundle produces, yields
			// null instead of an unrestricted search.
			if(bundles.length == 0){
				return null;
			}
			filterBnd.append("(|");
			for (Bundle b : bundles) {
				filterBnd.append('(').append(org.osgi.service.cm.ConfigurationAdmin.SERVICE_BUNDLELOCATION).append('=').append(b.getLocation()).append(')');
			}
			filterBnd.append(')');
		}

		StringBuilder sb = new StringBuilder();
		// Empty builders add nothing, so only the selectors actually given appear in the
		// conjunction.
		sb.append("(&").append(filterBnd).append(filterPid);

		if (filterOption != null) {
			sb.append(filterOption);
		}
		sb.append(')');

		// Length 3 means the filter is just "(&)" with no selector, so null is passed and every
		// configuration is listed; e.g. pids {"x"} alone gives
		// (&(|(service.pid=x)(service.factoryPid=x))).
		String filter = sb.length() == 3 ? null : sb.toString();

		Configuration [] configs;

		if (!nonPersistent) {
			configs = configAdmin.listConfigurations(filter);
		} else {
			configs = configAdmin.listNonPersistentConfigurations(filter);
		}

		if (configs != null) {
			// Sorting here gives every caller the factory grouping that ls relies on for its
			// headings.
			Arrays.sort(configs, sorter);
		}
		return configs;
	}

	/**
	 * Drops the package from the class name and marks arrays, e.g. java.lang.Integer gives
	 * "Integer" and String[] gives "String[]".
	 */
	private static String getDisplayType(Class<?> c) {
		Class<?> pTypeClass = c;
		if (pTypeClass.isArray()) {
			pTypeClass = pTypeClass.getComponentType();
		}
		String pType = pTypeClass.getName();
		int idx = pType.lastIndexOf('.');
		if (idx != -1) {
			pType = pType.substring(idx + 1);
		}
		if (c.isArray()) {
			pType += "[]";
		}

		return pType;
	}

	/**
	 * Returns null when the MetaDataManager service is absent or has no provider for the key;
	 * callers treat null as no metatype.
	 */
	private ObjectClassDefinition getOCD(Configuration config) throws IOException {
		MetaDataManager mdm = getService(MetaDataManager.class);
		if (null == mdm) {
			return null;
		}

		String fPid = config.getFactoryPid();
		String pid = config.getPid();
		String metaPid = fPid != null ? fPid : pid;
		MetaTypeProviderExtern metaTypeProvider = mdm.getMetaTypeProvider(metaPid, true);

		// A null locale requests the default locale of the definition.
		return null == metaTypeProvider ? null : ((MetaTypeProvider) metaTypeProvider).getObjectClassDefinition(metaPid, null);
	}

	/**
	 * Uses the same factory-PID-or-PID key as getOCD to find the bundle that provides the
	 * metatype.
	 */
	private Bundle getProvider(Configuration config) throws IOException {
		MetaDataManager mdm = getService(MetaDataManager.class);
		if (null == mdm) {
			return null;
		}
		String fPid = config.getFactoryPid();
		return bundleContext.getBundle(mdm.getProvidingBundle(fPid != null ? fPid : config.getPid()));
	}

	/**
	 * Linear search by attribute ID over all definitions; null when there is no metatype or no
	 * matching ID.
	 */
	private AttributeDefinition getAD(Configuration config, String prop) throws IOException {
		ObjectClassDefinition ocd = getOCD(config);
		if (null == ocd) {
			return null;
		}
		AttributeDefinition[] attrs = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
		for (int k = 0; attrs != null && k < attrs.length; ++k) {
			AttributeDefinition ad = attrs[k];
			if (ad.getID().equals(prop))
				return ad;
		}
		return null;
	}
	
	private String getDescription(Configuration config) throws IOException {
		ObjectClassDefinition ocd = getOCD(config);
		if(null == ocd){
			return "-";
		}
		return ocd.getDescription();
	}
	
	/**
	 * Runs to the longest column and pads the shorter ones with "", e.g. a PID wrapped onto two
	 * lines gives a second row that holds only its continuation.
	 */
	private void prettyPrintConfiguration(String [] pid, String [] loc, String [] persistent, String [] description){
		for(int i = 0; i < pid.length || i < loc.length || i < persistent.length || i < description.length; i++){
			String currentPid = i < pid.length ? pid[i] : "";
			String currentLoc = i < loc.length ? loc[i] : "";
			String currentPersistent = i < persistent.length ? persistent[i] : "";
			String currentDescription = i < description.length ? description[i] : "";
			println("%-60s %-50s %-10s %-50s", currentPid, currentLoc, currentPersistent, currentDescription);
			
		}
	}
	
	/**
	 * A deleted configuration throws IllegalStateException from its getters, so both are probed
	 * and the exception means deleted; log is false where this runs often, as in sorter.
	 */
	private boolean checkForDeletedState(Configuration configuration, boolean log){
		try {
			configuration.getPid();
			configuration.getFactoryPid();
			return false;
		} catch (IllegalStateException e) {
			if(log){
				LOG.info("Detected corrupted configuration with state \"DELETED\" [2] during execution of configuration commands."+configuration.toString());
			}
			return true;
		}
	}
}
