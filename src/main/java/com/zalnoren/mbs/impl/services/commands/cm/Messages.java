/*
 * Holds the fixed English text of the Configuration Admin commands as public static final String
 * constants: error and warning messages, help lines for commands and options, and padded labels
 * and header rows for table output. Some messages carry numbered placeholders such as {0} and {1}
 * for values the caller supplies, while others end in ": " or begin with a space so a value or
 * sentence can be joined on by concatenation. The class extends NLS, is final and has only a
 * private constructor, so its constants are reached statically through the class name. The
 * //$NON-NLS-1$ markers are the Eclipse tag telling its string externalization tooling to skip the
 * first literal on that line.
 */
package com.zalnoren.mbs.impl.services.commands.cm;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Messages used by the CM commands.
 */
public final class Messages extends NLS	{
	/**
	 * Every member is static, so no instance is needed; the private constructor together with
	 * final keeps both instances and subclasses out.
	 */
	private Messages() { /* no instances */ }

	/**
	 * The value is this class's own package name followed by ".messages", in dotted resource-path
	 * form.
	 */
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.commands.cm.messages"; //$NON-NLS-1$

	public static final String LOCALE = ""; //$NON-NLS-1$

	/**
	 * Table format string.
	 */
	public static final String DISPLAY_NAME = "  Display Name    "; //$NON-NLS-1$

	//Commands==============================================================================================
	public static final String ERROR_LISTING_CONFIGURATIONS = "Error occurred while trying to list configurations!"; //$NON-NLS-1$
	/**
	 * {0} is where the PID goes; the trailing space leaves room for more text to be joined after
	 * it.
	 */
	public static final String NO_CONFIG_PID_AVAILABLE = "No configuration with PID {0} currently available! "; //$NON-NLS-1$
	public static final String NO_CONFIG = "No configurations!"; //$NON-NLS-1$
	public static final String MISSING_OCD = "Missing OCD for PID {0}"; //$NON-NLS-1$
	public static final String ERROR_DELETING_CONFIG = "Error deleting configuration with PID {0}!"; //$NON-NLS-1$
	/**
	 * Two placeholders in a fixed order: {0} takes the PID and {1} the reason, so the arguments
	 * must be supplied in that order.
	 */
	public static final String ERROR_CREATING_CONFIG = "An error while trying to create configuration with PID: {0}, reason: {1}"; //$NON-NLS-1$
	public static final String ERROR_DELETING_ZOMBIE_CONFIGS = "An Error occurred while deleting zombie configurations. "; //$NON-NLS-1$
	public static final String NO_CONFIG_SUCH_PID = "No configuration with such a PID {0}"; //$NON-NLS-1$
	/**
	 * The first 18 characters match the padded PROPERTY label, so the word Value starts in the
	 * same column as the values printed after the other labels.
	 */
	public static final String PROPERTY_VALUE = "  Property        Value"; //$NON-NLS-1$
	public static final String NO_METATYPE_SERVICE = "No metatype service available!"; //$NON-NLS-1$

	//Helps=================================================================================================
	public static final String HOLD_CONFIG_ADMIN_COMMANDS = "Holds the Configuration Admin commands"; //$NON-NLS-1$
	public static final String SHOW_LIST_ALL_CONFIGS = "Shows a short list of all configurations"; //$NON-NLS-1$
	public static final String SHOW_PROPERTY_NAME_VALUE_CLASS = "Shows property name, value and class type"; //$NON-NLS-1$
	public static final String INCORRECT_PARAM_BUNDLE_ID = "Incorrect parameter: {0}. No such bundle id."; //$NON-NLS-1$
	public static final String INCORRECT_PID = "Incorrect PID: {0}"; //$NON-NLS-1$
	public static final String LOCATION_EXPECTED = "A location parameter expected."; //$NON-NLS-1$
	public static final String SHOW_PID_CONFIG_MATCHING_LDAP_FILTER = "Shows the PIDs, of the configurations matching an LDAP filter. Possible parameters are LDAP_FILTER [ ID {ID}]. Searches only the configurations of the bundles pointed. If no bundle IDs are passed, then all configurations are searched."; //$NON-NLS-1$
	public static final String LOCATION_SET = "Location successfully set."; //$NON-NLS-1$
	public static final String PIDS_TO_DELETE = "Specifies the PIDs which will be deleted"; //$NON-NLS-1$
	public static final String CREATE_FACTORY_CONFIG = "Creates a factory configuration"; //$NON-NLS-1$
	public static final String CREATE_NEW_CONFIG = "Creates a new (factory) configuration. It is updated with default data. Properties can be passed to overwrite default values."; //$NON-NLS-1$
	public static final String DELETE_CONFIG = "Deletes one or more configurations."; //$NON-NLS-1$
	/**
	 * The \" escapes are Java string escapes and print as plain double quotes around zombie.
	 */
	public static final String DELETE_ZOMBIE_CONFIGS = "Deletes \"zombie\" configurations: which have not bound to a bundle since their last bundle-association was uninstalled. When using this option other options and parameters are ignored."; //$NON-NLS-1$
	public static final String BUNDLE_IDS_CONFIGS_WILL_BE_LISTED = "IDs of bundles, whose configurations' PIDs will be listed"; //$NON-NLS-1$
	public static final String GET_CONFIG_LOCATION = "Gets the location of one or more configurations."; //$NON-NLS-1$
	public static final String SET_CONFIG_NEW_VALUE = "Sets new values to a configuration or a set of configurations."; //$NON-NLS-1$
	public static final String SET_CONFIG_LOCATION = "Sets location to a configuration."; //$NON-NLS-1$
	public static final String LIST_PROPERTIES_SRTED_BY_KEY = "Lists properties, sorted by property key. Valid when all properties will be listed and no description option is supplied. Only a PID parameter is required!"; //$NON-NLS-1$
	public static final String LIST_PID_EXISTING_CONFIG = "Lists the PIDs of existing configurations. Use options for refined listing."; //$NON-NLS-1$
	public static final String GET_VALUE_ACCORDING_CONFIG_PID_NAME = "Gets property value according to its configuration PID and name."; //$NON-NLS-1$
	public static final String SHOW_PROPERTIES_DESCRIPTION = "Shows entire description of all properties"; //$NON-NLS-1$
	public static final String SHOW_PID_PROPERTIES_MATCHING_CONFIG = "Shows the PIDs and the properties of the matching configurations"; //$NON-NLS-1$
	public static final String CREATE_EMPTY_CONFIG = "Creates a new configuration, without using default values from the meta data. In that case you MUST specify the properties as parameters to the create command. Note, that you SHOULD set all mandatory properties, or the configuration will not be validated/accepted by the service you configure."; //$NON-NLS-1$
	public static final String NO_PROPS_CONFIG = "Empty configurations do not copy configuration properties from the meta type, so you MUST specify them as parameters to create command."; //$NON-NLS-1$
	public static final String USE_LDAP_FILTER_SPECIFY_RANGE_CONFIGS = "Use an LDAP filter to specify the range of configurations, whose properties will be modified. First parameter is considered LDAP filter"; //$NON-NLS-1$
	/**
	 * Per this text, a type name such as int gives a single value, int[] an array and int<> a
	 * list; with no type given the value is a string.
	 */
	public static final String KEY_VALUES_TO_UPDATE_CONFIG = "Key and values to update the configuration with. Optionally, you can specify the property type. It can be: int, integer, long, double, float, byte, short, char, character; type<> or type[] to create a list or array of the specified type. If not set, the type defaults to 'string'."; //$NON-NLS-1$
	public static final String LDAP_FILTER_SPECIFY_RANGE_CONFIGS_DELETE = "Use an LDAP filter to specify the range of configurations to be deleted. The other parameter is considered LDAP filter"; //$NON-NLS-1$
	public static final String LDAP_FILTER_SHOULD_BE_PASSED = "LDAP Filter string should be passed."; //$NON-NLS-1$
	public static final String SPECIFY_FACTORY_CONFIG_PID = "Specifies the PID or factory PID of the configuration"; //$NON-NLS-1$
	public static final String SPECIFY_PROPERTY_NAME = "Specifies property names"; //$NON-NLS-1$
	public static final String SPECIFY_LDAP_FILTER_FOR_SET_OPERATION = "Specifies an LDAP filter for the set operation"; //$NON-NLS-1$
	public static final String SPECIFY_LDAP_FILTER = "Specifies an LDAP filter"; //$NON-NLS-1$
	public static final String SPECIFIES_BUNDLE_LOCATION = "Specifies the location of the bundle"; //$NON-NLS-1$
	public static final String LOCATION_PARAMETER_PASSED = "Indicates that a location parameter is passed"; //$NON-NLS-1$
	public static final String SPECIFY_CONFIG_PID = "Specifies the PID of the configuration"; //$NON-NLS-1$
	public static final String SPECIFY_CONFIG_PID_1 = "Specifies the configuration PID"; //$NON-NLS-1$
	public static final String SET_PID_LOCATION = "Specifies the PID and location to set"; //$NON-NLS-1$
	public static final String SPECIFY_PROPERTY_TYPE = "Specify property type. It can be: int, integer, long, double, float, byte, short, char, character; type<> or type[] to create a list or array of the specified type."; // $NON-NLS

	//Help==================================================================================================
	public static final String OPTIONS = "  Options         "; //$NON-NLS-1$
	/**
	 * An inline prefix ending in ": ", unlike the 18-character DESCRIPTION column label further
	 * down.
	 */
	public static final String DESCRIPTION_1 = "Description: "; //$NON-NLS-1$

	/**
	 * NO is mixed case while YES is all upper case, so a yes/no column prints "YES" and "No"; keep
	 * this in mind if output is matched as text.
	 */
	public static final String NO = "No"; //$NON-NLS-1$

	//Common===============================================================================================
	public static final String YES = "YES"; //$NON-NLS-1$

	//Listing Names========================================================================================
	public static final String CARDINALITY = "  Cardinality     "; //$NON-NLS-1$
	/**
	 * Each listing label is padded to 18 characters: two spaces, "Description" (11) and five
	 * spaces give 18, the same as "  Type            " (2 + 4 + 12), so the values after them
	 * start in one column.
	 */
	public static final String DESCRIPTION = "  Description     "; //$NON-NLS-1$
	public static final String CURRENT_VALUE = "  Current Value   "; //$NON-NLS-1$
	public static final String DEFAULT_VALUE = "  Default Value   "; //$NON-NLS-1$
	public static final String TYPE = "  Type            "; //$NON-NLS-1$
	public static final String PROPERTY = "  Property        "; //$NON-NLS-1$


	//Equivalents==========================================================================================
	public static final String BID_PID_FACTORY_PID_EDITABLE = "BID      Pid                           Factory Pid                   Provider?"; //$NON-NLS-1$
	/**
	 * Starts with three spaces rather than the 18-character label layout, so its column positions
	 * are set only by the gaps inside this string.
	 */
	public static final String NAME_TYPE_VALUE = "   Name                          Type           Value"; //$NON-NLS-1$
	public static final String NAME_VALUE = "   Name                                    Value"; //$NON-NLS-1$
	/**
	 * Header for a two-column listing, with the location column beginning where the gap after PID
	 * ends.
	 */
	public static final String PID_LOCATION = "PID                           Location"; //$NON-NLS-1$

	//Warnings==============================================================================================
	public static final String VALIDATE_PROPS_WARNING = "Error validating properties {0}!"; //$NON-NLS-1$
	/**
	 * {0} takes the PID and {1} a further detail appended after the sentence.
	 */
	public static final String IOERROR_GETTING_METATYPE_PROVIDER = "IO error while getting MetaType Provider of PID {0}. {1}"; //$NON-NLS-1$
	public static final String NO_METATYPE_PROVIDER_AVAILABLE_PID = "No MetaTypeProvider available for PID: {0}. Will list only current configuration."; //$NON-NLS-1$
	public static final String NOTE_PROPERTY_NOT_SET = "Note, that the property {0} is not set in the Configuration, but is defined in the MetaTypeProvider."; //$NON-NLS-1$
	public static final String CONFIG_PID_MUST_BE_PASSED = "Configuration PID must be passed as parameter."; //$NON-NLS-1$
	public static final String SOME_PARAMETER_MUST_BE_PASSED = "Some parameters must be passed!"; //$NON-NLS-1$
	/**
	 * Example per the text: a filter followed by "a 1 b 2" has four parameters, an even count
	 * forming two key value pairs, while "a 1 b" would be three.
	 */
	public static final String SOME_KEY_VALUE_PAIRS_SHOULD_BE_PASSED = "Some key value pairs should be passed. The count of parameters following the filter string must be an even number."; //$NON-NLS-1$
	/**
	 * Begins with a space so it can be appended directly to the end of another sentence.
	 */
	public static final String PROPERTIES_MUST_BE_EVEN_NUMBER = " Properties must be an even number, representing name value pairs."; // $NON-NLS$

	//Errors================================================================================================
	public static final String NO_CONFIG_PID = "No configuration with PID {0}"; //$NON-NLS-1$
	public static final String NO_MATCHING_CONFIGS = "No matching configurations."; //$NON-NLS-1$
	/**
	 * The pattern "PID *[key value]" reads as one PID followed by zero or more key value pairs.
	 */
	public static final String INCORRECT_PARAM_KEY_VALUE_EXPECTED = "Incorrect parameters. PID *[key value] expected."; //$NON-NLS-1$
	/**
	 * Unlike NO_CONFIG_PID it has no placeholder, so any PID must be joined on separately.
	 */
	public static final String NO_CONFIG_PID_1 = "No configuration with PID"; //$NON-NLS-1$
	public static final String INCORRECT_NUMBER_FORMATTED_PARAM = "Incorrect number formatted parameter: {0}!"; //$NON-NLS-1$
	/**
	 * Ends with ": " so the property name can be concatenated after it, whereas PROPERY_NOT_FOUND
	 * below inserts it through {0}.
	 */
	public static final String NO_SUCH_PROPERTY = "No such property: "; //$NON-NLS-1$
	public static final String PROPERY_NOT_FOUND = "The property {0} cannot be found."; //$NON-NLS-1$
	public static final String NO_CONFIG_MATCHING_FILTER = "No configurations matching this filter!"; //$NON-NLS-1$
	public static final String FILTER_PARAM_EXPECTED = "Filter String parameter expected."; //$NON-NLS-1$
	/**
	 * Parameters come in PID and location pairs, so "p1 loc1 p2 loc2" is four parameters, an even
	 * count.
	 */
	public static final String SETLOCATION_COMMAND_ACCEPTS_EVEN_NUMBER_PARAMS = "setlocation command accepts an even number of parameters."; // $NON-NLS$
	public static final String INVALID_FILTER = "Invalid filter: "; // $NON$
	public static final String UNEXPECTED_ERROR = "Unexpected error: "; // $NON$
	public static final String NO_SUCH_COMMAND = "No such command: "; // $NON$
	/**
	 * Holds the text of a message about a null ServiceReference, not a null value itself.
	 */
	public static final String NULL = "ServiceReference is null"; // $NON$
	public static final String MISSING_OBJECT_CLASS_DEFINITION = "Missing Object Class Definition."; // $NON$
	public static final String COMMAND_PARAMS_MISSING = "Command parameters are missing!"; // $NON$
	public static final String WRONG_PID = "Wrong PID! No configuration or MetaTypeProvider for this PID! "; // $NON$
	/**
	 * Example per the text: "myPid a 1 b 2" is a PID followed by four parameters, an even count.
	 */
	public static final String WRONG_NUMBER_PARAMS = "Wrong number of parameters. A PID followed by an even count of parameters expected."; // $NON$
	/**
	 * At least one pair means at least two parameters, a PID and a location.
	 */
	public static final String SETLOCATION_COMMAND_MISSING_PARAMS = "setlocation command needs at least one PID-location pair of paramters."; // $NON$
	/**
	 * Begins with a space so it reads correctly after a bundle id placed in front of it.
	 */
	public static final String NOT_CORRECT_BUNDLE_ID = " is not a correct bundle id."; // $NON$
	public static final String CONFIG_EXIST = "Configuration already existing."; // $NON$
	public static final String PID_REQUIRED = "A PID parameter required."; // $NON$
	public static final String PROPERTIES_UPDATED = "Properties updated successfully."; // $NON$
	/**
	 * Holds the same text as PROPERTIES_UPDATED, so either constant prints the same output.
	 */
	public static final String CONFIG_UPDATED = "Properties updated successfully."; // $NON$
	/**
	 * {0} takes the PID of the deleted configuration.
	 */
	public static final String CONFIG_DELETED = "Configuration with PID {0} successfully deleted!"; // $NON$
	public static final String CONFIG_CREATED = "Configuration created successfully."; // $NON$
	public static final String UNKNOWN = "unknown"; // $NON$
}//Messages
