/*
 * Holds the user-facing and log text of the metatype commands, parser, storage and activator as
 * public string constants, each built as LOCALE followed by a literal. Numbered slots such as {0}
 * and {1} mark where callers supply values. Many strings instead end in a space, colon or newline
 * so that a value can be appended directly. Bracketed tags such as [Storage], [MetaDataManager] or
 * [Metatype Activator] at the start of a string name the component reporting it, so logs can be
 * filtered on them. Every field is a compile-time constant, so Java copies its text into each
 * class that reads it, and an edit here reaches those classes only when they are recompiled.
 */
package com.zalnoren.mbs.impl.services.commands.metatype;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Declared final with a private constructor, so it can be neither subclassed nor created from
 * other classes, and all use goes through its public static fields.
 */
public final class Messages extends NLS {

    /**
     * Dotted resource base name ending in messages, inside this class's own package. Nothing in
     * this class reads it. Unlike the message fields below, it is not prefixed with LOCALE.
     */
    public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.commands.metatype.messages"; //$NON-NLS-1$
    // Constants
    public static final String LOCALE = ""; //$NON-NLS-1$
    // Constructor not to be inherited
    private Messages(){}

//  [COMMENT:EN]"Activator.start() method executed for : {0}"//{0} = bundle name
    public static final String END_START_METHOD = LOCALE+ "[Metatype Activator] [END - start method] Activator.start() method executed for : {0}";//$NON-NLS-1$
    
//  [COMMENT:EN]"Lists the PIDs of existing metatypes."
    public static final String LIST_PIDS_EXISTING_METATYPES = LOCALE+ "Lists the PIDs of existing metatypes.";//$NON-NLS-1$
//  [COMMENT:EN]"Returns aggregated metatype provider for the specified pid."
    public static final String RETURN_AGGREGATED_METATYPE_PROVIDER = LOCALE+ "Returns aggregated metatype provider for the specified pid.";//$NON-NLS-1$
//  [COMMENT:EN]"Associated bundle id."
    public static final String ASSOCIATED_BUNDLE_ID = LOCALE+ "Associated bundle id.";//$NON-NLS-1$
//  [COMMENT:EN]"Matatype pid to aggregate."
    public static final String METATYPE_PID_AGGREGATE = LOCALE+ "Matatype pid to aggregate.";//$NON-NLS-1$
//  [COMMENT:EN]"Parses a metatype xml."
    public static final String PARSE_METATYPE_XML = LOCALE+ "Parses a metatype xml.";//$NON-NLS-1$
//  [COMMENT:EN]"Matatype XML file location."
    public static final String METATYPE_XML_FILE_LOCATION = LOCALE+ "Matatype XML file location.";//$NON-NLS-1$
//  [COMMENT:EN]"Processes metadata info of the bundle with the supplied bundle id. "
    public static final String PROCESSES_METADATA_INFO = LOCALE+ "Processes metadata info of the bundle with the supplied bundle id. ";//$NON-NLS-1$
//  [COMMENT:EN]"Bundle id."
    public static final String BUNDLE_ID = LOCALE+ "Bundle id.";//$NON-NLS-1$
//  [COMMENT:EN]"Deletes bundle related data from the storage. If parameter not passed all bundle data is deleted."
    public static final String DELETE_BUNDLE_RELATED_DATA = LOCALE+ "Deletes bundle related data from the storage. If parameter not passed all bundle data is deleted.";//$NON-NLS-1$
//  [COMMENT:EN]"Bundle id. Used only with -m option."
    public static final String BUNDLE_ID_M_OPTION = LOCALE+ "Bundle id. Used only with -m option.";//$NON-NLS-1$
//  [COMMENT:EN]"Lists the database stored information."
    public static final String LIST_DB_STORED_INFO = LOCALE+ "Lists the database stored information.";//$NON-NLS-1$
//  [COMMENT:EN]"What to list. Meta types | Bundle IDs | Meta info(s)"
    public static final String WHAT_TO_LIST = LOCALE+ "What to list. Meta types | Bundle IDs | Meta info(s)";//$NON-NLS-1$
//  [COMMENT:EN]"Pid of the MetaType provider."
    public static final String PID_METATYPE_PROVIDER = LOCALE+ "Pid of the MetaType provider.";//$NON-NLS-1$
//  [COMMENT:EN]"Type(s) of the meta info."
    public static final String TYPE_METAINFO = LOCALE+ "Type(s) of the meta info.";//$NON-NLS-1$
//  [COMMENT:EN]"Meta info type(s). Used only with -m option."
    public static final String META_INFO_TYPES_M_OPTION = LOCALE+ "Meta info type(s). Used only with -m option.";//$NON-NLS-1$
//  [COMMENT:EN]"Prints information about MetaType provider associated with given pid & its version."
    public static final String PRINT_INFO_METATYPE_PROVIDER = LOCALE+ "Prints information about MetaType provider associated with given pid & its version.";//$NON-NLS-1$

//  [COMMENT:EN]"Circular pid dependence."
    public static final String CIRCULAR_PID_DEPENDENCE = LOCALE+ "Circular pid dependence.";//$NON-NLS-1$

//  [COMMENT:EN]"Meta Info Types"
    public static final String META_INFO_TYPES = LOCALE+ "Meta Info Types";//$NON-NLS-1$

//  [COMMENT:EN]"Bundle IDs"
    public static final String BUNDLE_IDS = LOCALE+ "Bundle IDs";//$NON-NLS-1$
//  [COMMENT:EN]"Vector"
    public static final String VECTOR = LOCALE+ "Vector";//$NON-NLS-1$
//  [COMMENT:EN]"Array"
    public static final String ARRAY = LOCALE+ "Array";//$NON-NLS-1$
//  [COMMENT:EN]"unknown"
    public static final String UNKNOWN = LOCALE+ "unknown";//$NON-NLS-1$
//  [COMMENT:EN]"Bundle data is treated as if bundle was updated."
    public static final String BUNDLE_DATA_TREATED_AS_BUNDLE_UPDATED = LOCALE
			+ "Bundle data is treated as if bundle was updated.";//$NON-NLS-1$

//  [COMMENT:EN]"Illegal DICTIONARY syntax. Line {0}"
    public static final String ILLEGAL_DICTIONARY_SYNTAX = LOCALE+ "Illegal DICTIONARY syntax. Line {0}";//$NON-NLS-1$
//  [COMMENT:EN]"Non String key"
    public static final String NON_STRING_KEY = LOCALE+ "Non String key";//$NON-NLS-1$
//  [COMMENT:EN]"Error getting locales"
    public static final String ERROR_GETTING_LOCALES = LOCALE+ "[MetaTypeInformationImpl::getLocales()] Error getting locales";//$NON-NLS-1$
//  [COMMENT:EN]"Missing value for required attribute."
    public static final String MISSING_VALUE_REQUIRED_ATTRIBUTE = LOCALE+ "Missing value for required attribute.";//$NON-NLS-1$
//  [COMMENT:EN]"Child elements required. Line {0}"
    public static final String CHILD_ELEMENT_REQUIRED = LOCALE+ "Child elements required. Line {0}";//$NON-NLS-1$
//  [COMMENT:EN]"Error getting ObjectClassDefinition."
    public static final String ERROR_GETTING_OBJECTCLASSDEFINITION = LOCALE+ "[MetaTypeInformationImpl::getObjectClassDefinition()] Error getting ObjectClassDefinition.";//$NON-NLS-1$
//  [COMMENT:EN]"Error processing getting id for MTPInfo."
    public static final String ERROR_GETTING_ID_FOR_MTPINFO = LOCALE+ "[MetaDataManager] Error processing getting id for MTPInfo.";//$NON-NLS-1$
//  [COMMENT:EN]"Non-paired element '{0}' at line {1}"
    public static final String NON_PAIRED_ELEMENT = LOCALE+ "Non-paired element '{0}' at line {1}";//$NON-NLS-1$
//  [COMMENT:EN]"Empty valued '{0}' attribute. Line {1}"
    public static final String EMPTY_VALUED_ATTRIBUTE = LOCALE+ "Empty valued '{0}' attribute. Line {1}";//$NON-NLS-1$
//  [COMMENT:EN]"Unsupported version "
    public static final String UNSUPPORTED_VERSION = LOCALE+ "Unsupported version ";//$NON-NLS-1$
//  [COMMENT:EN]"Unknown element at line {0}"
    public static final String UNKNOWN_ELEMENT = LOCALE+ "Unknown element at line: {0}";//$NON-NLS-1$
//  [COMMENT:EN]"Invalid '{0}' element at line {1}. 'property' element expected."
    public static final String INVALID_ELEMENT_PROPERTY_ELEMENT_EXPECTED = LOCALE+ "Invalid '{0}' element at line {1}. 'property' element expected.";//$NON-NLS-1$
//  [COMMENT:EN]"Empty '{0}' element content. Line {1}"
    public static final String EMPTY_ELEMENT_CONTENT = LOCALE+ "Empty '{0}' element content. Line {1}";//$NON-NLS-1$
//  [COMMENT:EN]"Illegal '{0}' element at line {1}. Element '{2}' expected."
    public static final String ILLEGAL_ELEMENT_OTHER_ELEMENT_EXPECTED = LOCALE+ "Illegal '{0}' element at line {1}. Element '{2}' expected.";//$NON-NLS-1$
//  [COMMENT:EN]"Illegal element '{0}' at line {1}. 'scalar' element expected."
    public static final String ILLEGAL_ELEMENT_SCALAR_ELEMENT_EXPECTED = LOCALE+ "Illegal element '{0}' at line {1}. 'scalar' element expected.";//$NON-NLS-1$
//  [COMMENT:EN]"Illegal '{0}' attribute value '{1}'. Line {2}"
    public static final String ILLEGAL_ATTRIBUTE_VALUE = LOCALE+ "Illegal '{0}' attribute value '{1}'. Line {2}";//$NON-NLS-1$
//  [COMMENT:EN]"Key "
    public static final String KEY = LOCALE+ "Key ";//$NON-NLS-1$
//  [COMMENT:EN]"Non String value"
    public static final String NON_STRING_VALUE = LOCALE+ "Non String value: {0}";//$NON-NLS-1$
//  [COMMENT:EN]" Value "
    public static final String VALUE = LOCALE+ "Value ";//$NON-NLS-1$
//  [COMMENT:EN]"Illegal cardinality value '{0}'. Line {1}"
    public static final String ILLEGAL_CARDINALITY_VALUE = LOCALE+ "Illegal cardinality value '{0}'. Line {1}";//$NON-NLS-1$
//  [COMMENT:EN]"Incorrect cardinality value '{0}' for DICTIONARY attribute. Line {1}"
    public static final String INCORRECT_CARDINALITY_VALUE_DICTIONARY_ATTRIBUTE = LOCALE+ "Incorrect cardinality value '{0}' for DICTIONARY attribute. Line {1}";//$NON-NLS-1$
//  [COMMENT:EN]"Elements count exceeds allowed maximum of "
    public static final String ELEMENTS_COUNT_EXCEED_MAXIMUM = LOCALE+ "Elements count exceeds allowed maximum of ";//$NON-NLS-1$
//  [COMMENT:EN]"Longer than allowed default value length. Line {0}"
    public static final String LONGER_THAN_ALLOWED_DEFAULT_LENGTH = LOCALE+ "Longer than allowed default value length. Line {0} ";//$NON-NLS-1$
//  [COMMENT:EN]"Wrong valued attribute '{0}' at line {1}"
    public static final String WRONG_VALUED_ATTRIBUTE = LOCALE+ "Wrong valued attribute '{0}' at line {1}";//$NON-NLS-1$
//  [COMMENT:EN]"Missing or empty valued attribute '{0}'. Line {1}"
    public static final String MISSING_OR_EMPTY_VALUED_ATTRIBUTE = LOCALE+ "Missing or empty valued attribute '{0}'. Line {1}";//$NON-NLS-1$
//  [COMMENT:EN]"Unresolved reference '{0}'. Line {1}"
    public static final String UNRESOLVED_REFERENCE = LOCALE+ "Unresolved reference '{0}'. Line {1}";//$NON-NLS-1$
//  [COMMENT:EN]"Duplicate attribute id '{0}'. Line {1}"
    public static final String DUPLICATE_ATTRIBUTE_ID = LOCALE+ "Duplicate attribute id '{0}'. Line {1}";//$NON-NLS-1$
//  [COMMENT:EN]"No referable objects present. Line {0}"
    public static final String NO_REFERABLE_OBJECTS = LOCALE+ "No referable objects present. Line {0}";//$NON-NLS-1$
//  [COMMENT:EN]"Invalid '{0}' element at line {1}. 'property' tag expected."
    public static final String INVALID_ELEMENT_PROPERTY_TAG_EXPECTED = LOCALE+ "Invalid '{0}' element at line {1}. 'property' tag expected.";//$NON-NLS-1$
//  [COMMENT:EN]"Child element '{0}' expected at position {1} in '{2}' element at line {3}"
    public static final String CHILD_ELEMENT_EXPECTED_AT_POSITION = LOCALE+ "Child element '{0}' expected at position {1} in '{2}' element at line {3}";//$NON-NLS-1$
//  [COMMENT:EN]"Error: One OBJECT is required! At Designate tag at line: {0}."
    public static final String ERROR_ONE_OBJECT_REQUIRED = LOCALE+ "Error: One OBJECT is required! At Designate tag at line: {0}.";//$NON-NLS-1$
//  [COMMENT:EN]"Error: Object tag must have only Attribute child-tags: {0}."
    public static final String ERROR_OBJECT_MUST_HAVE_ATTRIBUTES_CHILD_TAGS = LOCALE+ "Error: Object tag must have only Attribute child-tags: {0}.";//$NON-NLS-1$
//  [COMMENT:EN]"No such option "
    public static final String NO_SUCH_OPTION_1 = LOCALE+ "No such option ";//$NON-NLS-1$
//  [COMMENT:EN]"Missing attribute '{0}' at line {1}"
    public static final String MISSING_ATTRIBUTE = LOCALE+ "Missing attribute '{0}' at line {1}";//$NON-NLS-1$
//  [COMMENT:EN]"String '{0}' is longer than defined: {1}"
    public static final String STRING_LONGER_THAN_DEFINED = LOCALE+ "String '{0}' is longer than defined: {1}";//$NON-NLS-1$
//  [COMMENT:EN]"Non String value found: "
    public static final String NON_STRING_VALUE_FOUND = LOCALE+ "Non String value found: ";//$NON-NLS-1$
//  [COMMENT:EN]"String '{0}' is shorter than defined: {1}"
    public static final String STRING_SHORTER_THAN_DEFINED = LOCALE+ "String '{0}' is shorter than defined: {1}";//$NON-NLS-1$
    /**
     * Carries neither tag nor slot. NO_SUCH_BUNDDLE further down adds the [MetaDataManager] tag
     * and a {0} slot for the bundle, so choose between them by whether the caller has a value to
     * pass.
     */
    public static final String NO_SUCH_BUNDLE = LOCALE+ "No such bundle";//$NON-NLS-1$

//  [COMMENT:EN]"No metatype provider for pid:"
    public static final String NO_METATYPE_PROVIDER_1 = LOCALE+ "No metatype provider for pid ";//$NON-NLS-1$
//  [COMMENT:EN]"No MetaTypeProvider for pid:"
    public static final String NO_METATYPE_PROVIDER = LOCALE+ "No MetaTypeProvider for pid: ";//$NON-NLS-1$
	
	/**
	 * The [PSObjectClassCreator] tag marks this string and the next one. CANNOT_PARSE_XML further
	 * down has the same wording under the [OSGiObjectClassCreator] tag, so log searches on the tag
	 * tell the two sources apart.
	 */
	public static final String PSOCC_CANNOT_PARSE_XML = LOCALE+ "[PSObjectClassCreator] Cannot parse XML.";
	/**
	 * Has no slot. The text names the unsupported format but not which XML was being read, so a
	 * caller that wants the resource named must report it separately.
	 */
	public static final String UNSUPPORTED_OLD_LOCALES_FORMAT = LOCALE+ "[PSObjectClassCreator] Unsupported old locales format in Acme's metatype XMLs.";
	
	/**
	 * {0} takes a line number, as the surrounding words show. BUNDLE_REQUIRED and
	 * ATTRIBUTEDEFINITION_REQUIRED on the next two lines have the same single-slot shape.
	 */
	public static final String DEFAULT_VALUE_CANNOT_BE_NULL= LOCALE+ "Default value cannot be null when cardinality is zero on : {0} line.";
	public static final String BUNDLE_REQUIRED= LOCALE+ "Bundle is required on : {0} line.";
	public static final String ATTRIBUTEDEFINITION_REQUIRED = LOCALE+ "At least one AttributeDefinition is REQUIRED at line: {0}";
	/**
	 * Plain form with no slot. The next line is the variant that names the class in {0}.
	 */
	public static final String ATTRIBUTE_DEFINITION_CLASS_NOT_AS_EXPECTED = LOCALE+ "AttributeDefinition class not as expected.";
	/**
	 * Joined from two literals, the first ending in a space and the second starting with one, so
	 * the result has two spaces after the slot. With {0} = X it reads AttributeDefinition class of
	 * X  not as expected. The whole expression is still a compile-time constant.
	 */
	public static final String ATTRIBUTE_DEFINITION_CLASS_NOT_EXPECTED_1 = LOCALE+ "AttributeDefinition class of {0} "+ " not as expected.";
	
    /**
     * Ends with a space, so whatever the caller appends reads as a separate word.
     */
    public static final String TOO_MUCH_DEPENDENCIES = LOCALE+ "[MetaDataManager] Too much dependencies ";
	
	/**
	 * Two-slot storage trace with the type in {0} and the storable in {1}. SET_TYPE below uses the
	 * same order, so callers can pass the same arguments to either.
	 */
	public static final String ADD_TYPE = LOCALE+ "[Storage] Add type {0} storable {1}";
	/**
	 * The two values are joined by a colon with no space: {0} = a and {1} = b print as [Storage]
	 * Deleted: a:b. DELETED_2 is the one-value form.
	 */
	public static final String DELETED = LOCALE+ "[Storage] Deleted: {0}:{1}";
	/**
	 * {0} appears left of the => arrow and {1} right of it. STORED_2 logs only one value.
	 */
	public static final String STORED = LOCALE+ "[Storage] Stored {0} => {1}";
	public static final String STORED_2 = LOCALE+ "[Storage] Stored: {0}";
	public static final String NOT_PROPERLY_STORED = LOCALE+ "[Storage] Not properly stored: {0}";
	public static final String SET_TYPE = LOCALE+ "[Storage] Set type {0} storable {1}";
	/**
	 * One slot only. Unlike ADD_TYPE and SET_TYPE it has no storable argument, and a space
	 * precedes its colon.
	 */
	public static final String REMOVE_TYPE = LOCALE+ "[Storage] Remove type : {0}";
	public static final String DELETED_2 = LOCALE+ "[Storage] Deleted: {0}";
	public static final String NOT_PRESENT = LOCALE+ "[Storage] Not present: {0}";
	/**
	 * The wording is plural, but there is a single slot, so all loaded types arrive as one
	 * argument.
	 */
	public static final String LOADED_TYPES = LOCALE+ "[Storage] Loaded types: {0}";
	public static final String UNKNOWN_BUNDLE = LOCALE+ "[Storage] Unknown bundle: {0}";
	/**
	 * Tagged [MetaDataManager] although it sits among the [Storage] strings, so a search on the
	 * [Storage] tag does not find it. {0} is the pid.
	 */
	public static final String DIFFERENT_META_INFO_VERSION_TYPE_XMLLOCATION = LOCALE+ "[MetaDataManager] Different meta info version, type or xmlLocation for pid: {0}";
	/**
	 * Tagged [Metatype] and takes its value in {0}. The next line has no slot and ends with a
	 * colon and space, so its value must be appended by concatenation instead.
	 */
	public static final String NOT_PROPERLY_SAVED_MTPINFO = LOCALE+ "[Metatype] Not properly saved MTPInfo: {0}";
	public static final String NOT_PROPERLY_STORED_METATYPEPROVIDERIMPL = LOCALE+ "[Metatype] Not properly stored MetatypeProviderImpl: ";

    /**
     * Name first, then the limit: {0} = list and {1} = 5 give list has too many (more than 5)
     * elements. NO_MORE_ALLOWED_FOR_ATTRIBUTE takes its values the other way round, with the count
     * in {0}.
     */
    public static final String TOO_MANY_ELEMENTS = LOCALE+ "{0} has too many (more than {1}) elements";
    /**
     * Starts with a comma and space and has no slot. It only reads correctly when appended after
     * another message and followed by the problem text.
     */
    public static final String PROBLEM = LOCALE+ ", problem: ";

    public static final String PROVIDER_DATA = LOCALE+ "Provider data: {0}";

    /**
     * Starts a long run of [MetaDataManager] trace and error strings. Those with {0} take the pid
     * or bundle named in their text. The others end in a space or colon so the value can be
     * appended.
     */
    public static final String PROCESSED_META_INFO = LOCALE+ "[MetaDataManager] Processed meta info for pid: {0}";
    /**
     * {0} comes before a full stop and {1} after it. An empty second argument therefore still
     * leaves the full stop and trailing space in the output.
     */
    public static final String ILLEGAL_DATA_RECEIVED = LOCALE+ "Illegal data received: {0}. {1}";
    public static final String MISSING_MANIFEST = LOCALE+ "[MetaDataManager] Missing manifest headers for bundle {0}";
    public static final String DB_NODE_NOT_AVAILABLE = LOCALE+ "Node not available!";
    public static final String NO_META_INFO_IN_STORAGE = LOCALE+ "[MetaDataManager] No meta info in storage for pid: {0}";
    public static final String NO_PROPERTIES = LOCALE+ "No properties to set!";
    public static final String NOT_FOUND_METADATA = LOCALE+ "[MetaDataManager] Not found metadata for pid: {0}";
    /**
     * No slot and a trailing space, so the bundle is appended. ERROR_DELETE_MTPS on the next line
     * takes the bundle in {0} instead.
     */
    public static final String ERROR_DELETE_METATYPE_INFO = LOCALE+ "[MetaDataManager] Error while deleting metatype info of bundle ";
    public static final String ERROR_DELETE_MTPS = LOCALE+ "[MetaDataManager] Error deleting mtps for bundle : {0}";
    public static final String ERROR_PROCESSING_OSGI_METATYPE_XML = LOCALE+ "[MetaDataManager] Error processing OSGi's metatype XMLs.";
    /**
     * Three slots in order: the bundle, the header name, then the header's new value.
     */
    public static final String BUNDLE_UPDATED = LOCALE+ "[MetaDataManager] Bundle {0} updated, new {1} header: {2}";
    /**
     * Written like a call with two arguments, {0} and {1} in parameter order, so the log line
     * reads like the invocation. GET_METATYPE_PROVIDER_PIDS below follows the same pattern.
     */
    public static final String GET_METATYPE_PROVIDER = LOCALE+ "[MetaDataManager] getMetaTypeProvider({0}, {1})";
    public static final String GET_METATYPE_PROVIDER_VERSION = LOCALE+ "[MetaDataManager] getMetaTypeProviderVersion for : {0}";
    /**
     * Ends with a colon and space. NO_SUCH_OPTION_1 above has the same words without the colon, so
     * the two print differently for the same appended option.
     */
    public static final String NO_SUCH_OPTION = LOCALE+ "No such option: ";
    /**
     * The two values are separated by a semicolon and a space.
     */
    public static final String FOUND = LOCALE+ "[MetaDataManager] found: {0}; {1}";
    public static final String GET_METATYPE_PROVIDER_XML = LOCALE+ "[MetaDataManager] getMetaTypeProviderXML for : {0}";
    /**
     * Prefix only. The command name goes after the trailing space.
     */
    public static final String NO_SUCH_COMMAND = LOCALE+ "No such command: ";
    public static final String GET_PROVIDING_BUNDLE = LOCALE+ "[MetaDataManager] getProvidingBundle for : {0}";
    public static final String NEW_META_INFO_TYPE = LOCALE+ "[MetaDataManager] New meta info type: {0}";
    /**
     * Has no slot and does not name the key. UNABLE_TO_FIND_ATTRIBUTE_DEFFINITION_FOR_KEY further
     * down ends in a space so the key can be appended.
     */
    public static final String UNABLE_TO_FIND_ATTRIBUTE_DEFINITION = LOCALE+ "Unable to find attribute definition for this key!";
    public static final String GET_METATYPE_PROVIDER_PIDS = LOCALE+ "[MetaDataManager] getMetaTypeProvidedPids({0}, {1})";
    public static final String ERROR_RETRIEVING_INFO = LOCALE+ "[MetaDataManager] Error retrieving info for ";
    public static final String CACHED_METATYPE_PROVIDER = LOCALE+ "[MetaDataManager] Cached metatype provider with ocd: {0}";
    /**
     * {0} is the bundle and {1} the meta info, separated by a colon and space.
     */
    public static final String NEW_META_INFO_BUNDLE = LOCALE+ "[MetaDataManager] New meta info for bundle {0}: {1}";
    public static final String NOT_FOUND_OCD = LOCALE+ "[MetaDataManager] Not found ocd for pid: {0}";
    public static final String NOT_FOUND_RESOURCE = LOCALE+ "[MetaDataManager] Not found resource for url: {0}";
    public static final String STORAGE_ERROR = LOCALE+ "[MetaDataManager] Storage Error";
    public static final String FOUND_REGISTERED_MTP = LOCALE+ "[MetaDataManager] found registered mtp {0}";
    /**
     * Prefix ending in a space, with the missing item appended by the caller.
     */
    public static final String NO_DATA_FOUND = LOCALE+ "No data found for ";
    public static final String NOT_FOUND_META_INFO = LOCALE+ "[MetaDataManager] Not found meta info for pid: {0}";
    /**
     * Ends with a colon and no space, so an appended value is joined straight onto it.
     */
    public static final String INCORRECT_METATYPE_PROVIDER_DATA = LOCALE+ "[MetaDataManager] Incorrect metatype provider data:";
    /**
     * The first argument prints after event= and the second after info=, separated by a semicolon.
     */
    public static final String NOTIFY_LISTENERS = LOCALE+ "[MetaDataManager] Notify Listeners: event={0}; info={1}";
    public static final String ERROR_LOAD_PROVIDER = LOCALE+ "[MetaDataManager] Error loading provider for pid ";
    /**
     * {0} and {1} print inside angle brackets, separated by a comma and space.
     */
    public static final String AGGREGATE = LOCALE+ "[MetaDataManager] aggregate <{0}, {1}>";
    /**
     * This line and the five add, change and remove strings after it each take one slot. They
     * differ only in the verb and in AD versus ObjectClassDefinitionImpl, so a search on the verb
     * covers both kinds.
     */
    public static final String AD_REMOVE = LOCALE+ "[MetaDataManager] AD remove: {0}";
    public static final String NULL_PID = LOCALE+ "Null pid.";
    public static final String AD_CHANGE = LOCALE+ "[MetaDataManager] AD change: {0}";
    public static final String OBJECTCLASSDEFINITIONIMPL_REMOVE = LOCALE+ "[MetaDataManager] ObjectClassDefinitionImpl remove: {0}";
    public static final String OBJECTCLASSDEFINITIONIMPL_CHANGE = LOCALE+ "[MetaDataManager] ObjectClassDefinitionImpl change: {0}";
    public static final String AD_ADD = LOCALE+ "[MetaDataManager] AD add: {0}";
    public static final String OBJECTCLASSDEFINITIONIMPL_ADD = LOCALE+ "[MetaDataManager] ObjectClassDefinitionImpl add: {0}";
    public static final String PROCESS_BUNDLE = LOCALE+ "[MetaDataManager] Process bundle {0}";
    /**
     * Holds only the tag and a trailing space. It lets a caller build a [MetaDataManager] line
     * around text that is not itself a constant here.
     */
    public static final String METADATA_MANAGER_HEADER = LOCALE+ "[MetaDataManager] ";
    public static final String NOT_APPLICABLE_FOR_ATTRIBUTE = LOCALE+ "Not applicable for this attribute.";
    public static final String SAME_META_INFO = LOCALE+ "[MetaDataManager] The same meta info for pid: {0}";
    public static final String STORE_CONFIGS = LOCALE+ "[MetaDataManager] store configs: {0}";
    /**
     * Header text with no slot, ending in a colon.
     */
    public static final String PID_NAME = LOCALE+ "[Pid, Name]:";
    /**
     * {0} and {1} are joined by an equals sign, giving Header for X=Y.
     */
    public static final String HEADER = LOCALE+ "[MetaDataManager] Header for {0}={1}";
    public static final String NULL_RESOURCE = LOCALE+ "[MetaDataManager] Null resource for pid: {0}";
    public static final String PROCESS_META_INFO = LOCALE+ "[MetaDataManager] Process meta info for pid: {0}";
    /**
     * Two-slot form with the value in {0} and the plugin in {1}. UNEXPECTED_METADATA_VALUE on the
     * next line keeps only the value.
     */
    public static final String UNEXPECTED_METADATA_VALUE_PLUGIN = LOCALE+ "[MetaDataManager] Unexpected MetaData value {0} for plugin {1}";
    public static final String UNEXPECTED_METADATA_VALUE = LOCALE+ "[MetaDataManager] Unexpected MetaData value {0}";
    /**
     * Ends with pid and a space, so the failing pid is appended directly.
     */
    public static final String ERROR_PARSING_METADATA = LOCALE+ "[MetaDataManager] Error parsing meta data. Problem at pid: ";
    public static final String NO_OBJECTCLASSDEFINITION = LOCALE+ "No ObjectClassDefinition for pid: ";
    /**
     * Tagged [MetatypeProviderImpl], as is INVALID_OCD further down. This line and the next have
     * no slot, so the XML source is not named in the text.
     */
    public static final String ERROR_PARSE_METATYPE_XML = LOCALE+ "[MetatypeProviderImpl] Error parsing Metatype XML";
    public static final String NOT_METATYPE = LOCALE+ "[MetatypeProviderImpl] Not a metatype xml.";
    /**
     * Storage failures use the [Storage ERROR] tag, distinct from the [Storage] tag on the trace
     * lines, so the two can be filtered apart.
     */
    public static final String COULD_NOT_GET_CUSTOM_DB = LOCALE+ "[Storage ERROR] Could not get custom DB!";
    public static final String ERROR_STORE_DATA = LOCALE+ "[MetaDataManager] Error storing data for pid ";
    /**
     * Count first: {0} = 3 and {1} = port give No more than 3 allowed for attribute port.
     */
    public static final String NO_MORE_ALLOWED_FOR_ATTRIBUTE = LOCALE+ "No more than {0} allowed for attribute {1}";
    /**
     * {0} names what is processed and {1} what it is processed for.
     */
    public static final String PROCESS = LOCALE+ "[MetaDataManager] Process {0} for {1}";
    public static final String ERROR_CLOSING_DB = LOCALE+ "[Storage ERROR] Error closing DB!";
    /**
     * One slot for the bundle. ERROR_STORE_DATA above has none and ends with a space so the pid
     * can be appended.
     */
    public static final String ERROR_STORE_DATA_OSGI_XML = LOCALE+ "[MetaDataManager] Error storing data for OSGi XML contained in bundle: {0}";
    public static final String UNEXPECTED_ERROR_OCCURED = LOCALE+ "[MetaDataManager] Unexpected error occured.";
    public static final String ERROR_OCCURED = LOCALE+ "[MetaDataManager] Error occured.";
    /**
     * Same text as the next line. The two names differ by one letter, and either yields identical
     * output.
     */
    public static final String INCORRECT_METAYPE_PROVIDER_REGISTRATION_PROPERTIES = LOCALE+ "[MetaDataManager] Incorrect metatype provider registration properties:";
    public static final String INCORRECT_METATYPE_PROVIDER_REGISTRATION_PROPERTIES = LOCALE+ "[MetaDataManager] Incorrect metatype provider registration properties:";
    /**
     * Prefix with a trailing space for the file name.
     */
    public static final String NO_SUCH_FILE = LOCALE+ "No such file ";
    /**
     * Tagged, one-slot bundle message. NO_SUCH_BUNDLE above has neither tag nor slot.
     */
    public static final String NO_SUCH_BUNDDLE = LOCALE+ "[MetaDataManager] No such bundle: {0}";
    public static final String INVALID_OCD = LOCALE+ "[MetatypeProviderImpl] Invalid OCD pid: {0}";
    public static final String UNEXPECTED_ERROR_WHILE_SEARCHING_METATYPE_PROVIDER = LOCALE+ "[MetaDataManager] Unexpected error while searching for a MetaTypeProvider!";
    public static final String ERROR_GET_STORED_BUNDLE = LOCALE+ "[MetaDataManager] Error while getting stored bundle pids.";
    /**
     * Ends with a colon and space, so the value is appended after it.
     */
    public static final String ERROR_NOTIFY_METADATA_LISTENER = LOCALE+ "[MetaDataManager] Error notifying metadata listener: ";
    public static final String BAD_MTP_RES = LOCALE+ "Bad metatype resource: {0}";
    /**
     * This line and the next three, all about the super attribute or parent metadata, end in pid
     * and a space with no slot, so the pid is appended by concatenation.
     */
    public static final String PARENT_NOT_SPECIFIED_BY_SUPER_ATTRIBUTE = LOCALE+ "Parent not specified by the 'super' attribute for pid ";
    public static final String NOT_FOUND_PARENT_METADATA = LOCALE+ "Can not be found metadata for parent pid ";
    public static final String MULTIPLE_PARENTS_SPECIFIED_BY_SUPER_ATTRIBUTE = LOCALE+ "Multiple parents specified by the 'super' attribute for pid ";
    public static final String PARENT_METATYPE_NOT_PROVIDE_DATA = LOCALE+ "Parent metatype provider does not provide data for pid ";
    /**
     * The newline after the colon starts {1} on its own line, below the header that holds the pid
     * in {0}.
     */
    public static final String AGGREGATED_METATYPE_PROVIDER = LOCALE+ "Aggregated Metatype Provider for pid {0}:\n{1}";
    /**
     * Tagged [Commands] and ends in a space. ERROR_EXECUTE_COMMAND_2 below takes the command and
     * the detail as {0} and {1} instead.
     */
    public static final String ERROR_EXECUTE_COMMAND = LOCALE+ "[Commands] Error while executing command ";
    /**
     * Opens the activator timing strings. Each one through REGISTER_PLUGGABLECOMMANDS_SERVICE ends
     * in took and a space so the elapsed time can be appended. END_START_METHOD near the top
     * closes the sequence, with the bundle name in {0}.
     */
    public static final String BEGIN_START_METHOD = LOCALE+ "[Metatype Activator] [BEGIN - start method] Creating Log instance took ";
    public static final String CREATE_METATYPEUTIL_INSTANCE = LOCALE+ "[Metatype Activator] Creating MetaTypeUtils instance took ";
    public static final String CREATE_METADATAMANAGER_INSTANCE = LOCALE+ "[Metatype Activator] Creating MetaDataManager instance took ";
    public static final String CREATE_OBJECTCLASSCREATOR_INSTANCE = LOCALE+ "[Metatype Activator] Creating ObjectClassCreator instance took ";
    public static final String GET_PACKAGE_ADNIM_SERVICE = LOCALE+ "[Metatype Activator] Getting PackageAdmin service took ";
    public static final String GET_FW_ACCESS_SERVICE = LOCALE+ "[Metatype Activator] Getting FrameworkAccess service took ";
    public static final String GET_STORAGE_INSTANCE = LOCALE+ "[Metatype Activator] Creating Storage instance took ";
    /**
     * Loading the storage is timed on its own line, separate from creating the Storage instance on
     * the line before, so the two durations are reported apart.
     */
    public static final String LOAD_STORAGE = LOCALE+ "[Metatype Activator] Loading storage took ";
    public static final String START_METADATAMANAGER = LOCALE+ "[Metatype Activator] Starting MetaDataManager took ";
    public static final String REGISTER_METADATAMANAGER_SERVICE = LOCALE+ "[Metatype Activator] Registering MetaDataManager service took ";
    public static final String REGISTER_METATYPEUTIL_SERVICE = LOCALE+ "[Metatype Activator] Registering MetaTypeUtils service took ";
    public static final String REGISTER_OBJECTCLASSCREATOR_SERVICE = LOCALE+ "[Metatype Activator] Registering ObjectClassCreator service took ";
    public static final String REGISTER_PLUGGABLECOMMANDS_SERVICE = LOCALE+ "[Metatype Activator] Registering PluggableCommands service took ";
    /**
     * This and the five strings after it have no slot and end with a full stop. They differ only
     * in the command they name.
     */
    public static final String PARSE_COMMAND_REQUIRES_PARAM = LOCALE+ "Parse command requires parameter.";
    public static final String LIST_COMMAND_REQUIRES_PARAM = LOCALE+ "List command requires parameter.";
    public static final String LIST_DB_COMMAND_REQUIRES_PARAM = LOCALE+ "List database command requires parameter.";
    public static final String AGGREGATE_COMMAND_REQUIRES_PARAMETER = LOCALE+ "Aggregate command requires parameter.";
    public static final String GET_COMMAND_REQUIRES_PARAM = LOCALE+ "Get command requires parameter.";
    public static final String PROCESS_COMMAND_REQUIRES_PARAM = LOCALE+ "Process command requires parameter.";
    public static final String RUNTIME_ERROR = LOCALE+ "RuntimeError";
    public static final String REPORT_BUG = LOCALE+ "Please report a BUG, with a stackTrace included!";
    /**
     * {0} is the command and {1} the error detail, after a colon.
     */
    public static final String ERROR_EXECUTE_COMMAND_2 = LOCALE+ "Error while executing {0} command: {1}";
    /**
     * The text names the mbs.mtp.externalDir setting literally, and {0} is the path it held. The
     * next line is the same except for the failure it reports.
     */
    public static final String EXTERNAL_DIR_IS_NOT_DIRECTORY = LOCALE+ "External dir defined by mbs.mtp.externalDir: {0} is not a directory.";
    public static final String EXTERNAL_DIR_DOES_NOT_EXIST = LOCALE+ "External dir defined by mbs.mtp.externalDir: {0} does not exist.";
    /**
     * Ends with a newline, so appended provider text starts on the following line.
     */
    public static final String METATYPE_PROVIDER = LOCALE+ "Metatype Provider:\n";
    /**
     * Trailing space for an appended level number.
     */
    public static final String LEVEL = LOCALE+ "Level ";
    public static final String DATA_FORMAT_NOT_EXPECTED = LOCALE+ "Data format not as expected.";
    public static final String METADATA_RELATED_COMMANDS = LOCALE+ "MetaData related commands";
    /**
     * Two slots: the provider in {0} and the version in {1}.
     */
    public static final String PROVIDER_VERSION = LOCALE+ "Provider: {0} Version: {1}";
    /**
     * Prefix for an appended bundle identifier.
     */
    public static final String META_INFO_BUNDLE = LOCALE+ "Meta infos for bundle ";

    /**
     * This line and the next have no slot and do not say which operation needed the service.
     */
    public static final String DB_SERVICE_NOT_AVAILABLE = LOCALE+ "DB service not available.";
    public static final String DBMANAGER_SERVICE_NOT_AVAILABLE = LOCALE+ "DBManager service not available.";
    /**
     * This and the next two activator lifecycle errors share the [Metatype] tag and have no slot.
     */
    public static final String ERROR_START_ACTIVATOR = LOCALE+ "[Metatype] Error while starting Activator!";
    public static final String ERROR_STOP_ACTIVATOR = LOCALE+ "[Metatype] Error while stopping Activator!";
    public static final String ERROR_START_METATYPE_PARSER_ACTIVATOR = LOCALE+ "[Metatype] Error while starting MetatypeParserActivator!";
    /**
     * Paired with the next line. Each takes one slot, for an mtp that was found or one that is
     * incomplete.
     */
    public static final String MTP_FOUND = LOCALE+ "[MetaDataManager] mtp found: {0}";
    public static final String NON_COMPLETE_MTP = LOCALE+ "[MetaDataManager] non complete mtp: {0}";
    /**
     * Element counterpart of EMPTY_VALUED_ATTRIBUTE near the top, with the same slot order: the
     * element name in {0}, then the line in {1}.
     */
    public static final String EMPTY_VALUE_ELEMENT = LOCALE+ "Empty valued '{0}' element. Line {1}";
    public static final String ERROR_IN_GET_METATYPE_PROVIDER_PIDS = LOCALE+ "Error in getMetaTypeProvidedPids";
    /**
     * Ends with a space so the bundle can be appended. The next line ends the same way for an
     * appended objectclass.
     */
    public static final String NO_FOUND_METATYPE_ASSOCIATED_BUNDLE = LOCALE+ "Not found metatype associated with bundle ";
    public static final String MULTIPLE_SUPER_ATTRIBUTES_SPECIFIED_BY_OBJECTCLASS = LOCALE+ "Multiple 'super' attributes specified by objectclass ";
    /**
     * Element name in {0} and line in {1}. The next two strings keep that order and add the reason
     * to the wording.
     */
    public static final String INVALID_ELEMENT = LOCALE+ "Invalid '{0}' element at line {1}";
    public static final String INVALID_ELEMENT_NON_DICTIONARY_SYNTAX = LOCALE+ "Invalid '{0}' element for non DICTIONARY syntax at line {1}";
    public static final String INVALID_ELEMENT_FOR_ZERO_CARDINALITY = LOCALE+ "Invalid '{0}' element for 0 cardinality. Line {1}";
    public static final String BAD_COBJ_PID = LOCALE+ "Bad configobject pid: {0}";
    /**
     * Value in {0} and bound in {1}. On the next line, {0} = 12 and {1} = 10 give Value 12 exceeds
     * its possible maximum: 10.
     */
    public static final String VALUE_LOWER_THAN_MINIMUM = LOCALE+ "Value {0} is lower than its possible minimum: {1}";
    public static final String VALUE_EXCEEDS_MAXIMUM = LOCALE+ "Value {0} exceeds its possible maximum: {1}";
    /**
     * Three slots: the attribute name, its value, then the line, the same order as
     * ILLEGAL_ATTRIBUTE_VALUE near the top.
     */
    public static final String UNKNOWN_ATTRIBUTE_VALUE = LOCALE+ "Unknown '{0}' attribute value '{1}'. Line {2}";
    /**
     * Trailing space for the appended text that failed to be a bundle id.
     */
    public static final String NOT_BUNDLE_ID = LOCALE+ "Not a bundle id ";
    public static final String NOT_EVEN_LENGTH_ARRAY = LOCALE+ "Length of array is not even.";
    public static final String UPDATE_OSGI_XML_META_INFO = LOCALE+ "[MetaDataManager] Updating ... Different OSGi-XML meta infos for bundle: {0}";
    /**
     * Three slots: what was being parsed, the pid, then the bundle.
     */
    public static final String ERROR_PARSING = LOCALE+ "Error parsing {0} for pid {1} in bundle {2}";
    public static final String CANNOT_PARSE_XML = LOCALE+ "[OSGiObjectClassCreator] Cannot parse XML.";
    public static final String BUNDLE_ID_REQUIRED = LOCALE+ "At least bundle id is required.";
    /**
     * This line and the next two end differently. The first two end in a space, while
     * PROBLEMS_VALIDATING_ATTRIBUTE ends in a colon and space, so the appended attribute is
     * separated differently.
     */
    public static final String PROBLEM_ATTRIBUTE = LOCALE+ "Problems at attribute ";
    public static final String PROBLEM_VALIDATE_ATTRIBUTE = LOCALE+ "Problems validating attribute ";
    public static final String PROBLEMS_VALIDATING_ATTRIBUTE = LOCALE+ "Problems validating attribute: ";
    public static final String UNABLE_TO_FIND_ATTRIBUTE_DEFFINITION_FOR_KEY = LOCALE+ "Unable to find AttributeDefinition for key ";
    /**
     * Trailing space for the appended type.
     */
    public static final String UNSUPPORTED_TYPE = LOCALE+ "Unsupported type ";
    public static final String OBJECT_CLASSES_WITH_DIFFERENT_IDS_FOUND = LOCALE+ "Object classes with different ids found.";
    /**
     * Tagged with the method that reports it. One text covers both a null OCD and a duplicate pid,
     * so the line alone does not say which occurred.
     */
    public static final String NULL_OCD_DUPLICATE_PID = LOCALE+ "[MetatypeProviderImpl::addOCD] NULL OCD or Duplicate PID.";
    /**
     * {0} is the bundle and {1} the pid-name pairs, after an equals sign.
     */
    public static final String PID_NAME_PAIR_FOR_BUNDLE = LOCALE+ "[MetaDataManager] Pid-name pairs for bundle {0}={1}";
    /**
     * Three slots: the pid, the pid it depends on, then the value printed after processed=.
     */
    public static final String PID_DEPENDS = LOCALE+ "[MetaDataManager] Pid {0} depends on {1}; processed={2}";
    public static final String GET_METATYPE_PROVIDER_RESOURCE = LOCALE+ "[MetaDataManager] getMetaTypeProviderResource for : {0}";
    /**
     * Ends with a colon and space for the appended key.
     */
    public static final String NON_STRING_KEY_FOUND = LOCALE+ "Non String key found: ";
    public static final String OBJECTCLASSCREATOR_NOT_AVAILABLE = LOCALE+ "ObjectClassCreator service is not available!";
    public static final String PROCESS_CONFIGS = LOCALE+ "[MetaDataManager] process configs: {0}";
    /**
     * Untagged. {0} is the type whose records were not deleted.
     */
    public static final String ERROR_DELETING_STORAGE_RECORDS_FAILED = LOCALE+ "Error. Deleting storage records for type {0} failed.";
    public static final String UNSUPPORTED_METATYPE_XML = LOCALE+ "[ObjectClassCreator] Unsupported Metatype XML format.";
    /**
     * {0} is the type as written and {1} the line.
     */
    public static final String ILLEGAL_TYPE = LOCALE+ "Illegal type '{0}' at line {1}";
    public static final String BUNDLE_PROCESSED = LOCALE+ "[MetaDataManager] Bundle processed: {0}";
    /**
     * {0} prints after pid= and {1} after level=, separated by a semicolon.
     */
    public static final String GET_AGGREGATION = LOCALE+ "[MetaDataManager] get aggregation on pid={0}; level={1}";

}
