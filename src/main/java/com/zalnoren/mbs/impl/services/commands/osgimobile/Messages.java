/*
 * Gathers the English texts for the device management console commands as public string constants:
 * help for the application, monitoring, deployment package and DMT tree commands, table headings,
 * and the error, warning and status messages those commands print. Numbered placeholders such as
 * {0} and {1} mark where a value is inserted, while texts ending in a colon carry none and expect
 * detail to be appended after them. The class is final with a private constructor, so it is used
 * through its static fields, and any behaviour beyond these fields comes from NLS. Several
 * constants share identical text under different names, so editing one never changes the other.
 */
package com.zalnoren.mbs.impl.services.commands.osgimobile;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * All fields are compile-time constants with literal values, so the compiler copies each text into
 * every class that reads it; a changed text reaches those classes only after they are recompiled.
 */
public final class Messages extends NLS {

    /**
     * Dotted base name of a resource called messages in this same package; it has to be edited by
     * hand if the package changes.
     */
    public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.commands.osgimobile.messages"; //$NON-NLS-1$

    public static final String LOCALE = "";

    public static final String HOLD_APPLICATION_COMMANDS = "Holds the Application Admin Service commands";
    public static final String CMD_SESSION_CLEAR_CACHE = "DMT sessions cache is cleared!";
    public static final String CMD_SESSION_STATUS_ALL = "lists information about all sessions";
    public static final String CMD_SESSION_STATUS_ARG = "session status argument";
    /**
     * Closed and Open describe a session's state; together with Active, Stale, Invalid and Unknown
     * further down, they are bare words with no placeholder or punctuation.
     */
    public static final String CLOSED = "Closed";
    public static final String OPEN = "Open";

    public static final String CMD_STATUS_VAR = "Lists available Status Variables by a full path.";
    public static final String CMD_RESET = "Issues a request to reset a given Status Variable.";
    /**
     * The path joins two identifiers with a slash: a Monitorable with id cpu publishing a variable
     * load is written cpu/load. The optional form below uses the same format.
     */
    public static final String STATUS_VAR_MANDATORY_ARG = "Mandatory argument, which specifies Status Variable path in format [Monitorable_id]/[StatusVariable_id]";
    public static final String UNKNOWN_STATUS_VAR_TYPE = "Unknown Status Variable type";
    /**
     * The failure and success texts for a reset request differ only in could not versus could
     * successfully, and neither has a placeholder naming the variable.
     */
    public static final String STATUS_VAR_RESET_FAIL = "The Monitorable could not reset the StatusVariable.";
    public static final String STATUS_VAR_RESET_OK = "The Monitorable could successfully reset the StatusVariable.";
    public static final String STATUS_VAR_OPTIONAL_ARG = "Optional argument, which specifies Status Variable path in format [Monitorable_id]/[StatusVariable_id]";
    public static final String CMD_MONITORABLES = "Lists the names of the Monitorable services that are currently registered.";
    public static final String MONITORABLE_ID_ARGUMENT = "\"Optional argument, which specifies the Monitorable identifier.\"";
    public static final String STATUS_VARS_ARGUMENT = "Optional argument, which lists the Status Variables published by the Monitorables.";
    public static final String STATUS_VAR_DETAILS_ARG = "Optional argument, which displays details about the Status Variables.";
    public static final String MONITOR_DESC = "Holds the Monitor Admin Service commands";
    /**
     * With {0} filled by, say, calc, this reads No such application calc; the launched, scheduled,
     * locked, unlocked and destroyed messages below take the same single value.
     */
    public static final String NO_SUCH_APPLICATION = "No such application {0}";
    public static final String APPLICATION_LAUNCHED = "Application {0} launched";
    public static final String NO_INSTALLED_APPLICATIONS = "There are no installed applications";
    public static final String APPLICATION_SCHEDULED = "Application {0} scheduled";
    /**
     * The embedded line break splits the output in two, with {0} on the first line and the session
     * id from {1} on the second: {0}=A and {1}=7 give Event received: A, then sessionId: 7 on the
     * next line.
     */
    public static final String EVENT_HANDLED = "Event received: {0} \nsessionId: {1}";
    public static final String ERROR = "Error: {0}";
    public static final String NO_RUNNING_APPLICATIONS = "There are no running applications";
    public static final String APPLICATION_LOCKED = "Application {0} locked";
    public static final String APPLICATION_UNLOCKED = "Application {0} unlocked";
    public static final String APPLICATION_DESTROYED = "Application {0} destroyed";
    /**
     * The schedule messages take the schedule identifier in {0}; NO_SCHEDULES has none because it
     * reports that there are no schedules at all.
     */
    public static final String SCHEDULE_REMOVED = "Schedule {0} removed";
    public static final String NO_SUCH_SCHEDULE = "No such schedule {0}";
    public static final String NO_SCHEDULES = "There are no schedules";
    public static final String STALE = "Stale";
    public static final String NO_MONITORABLES = "There are no Monitorables.";
    public static final String CMD_ID = "the element id";
    public static final String ACTIVE = "Active";
    public static final String VALUE = "Value";
    public static final String LOCK_TYPE = "Lock Type";
    public static final String UNKNOWN = "Unknown";
    public static final String INVALID = "Invalid";
    /**
     * Ends in a colon and has no placeholder, so any failure detail has to be appended after it;
     * the same holds for the other failure texts ending in a colon, such as ADD_FAILED_SET_VALUE,
     * DELETE_FAILED, COMMIT_FAILED and EXEC_FAILED.
     */
    public static final String OPEN_SESSION_FAILED = "Failed to open the session:";
    /**
     * Unlike SET_VALUE_NODE_TYPE and ADD_NODE_TYPE, which read the node type with no placeholder,
     * this variant expects the type in {0}.
     */
    public static final String CMD_NODE_TYPE = "the node type {0}";
    public static final String CMD_NODE_VALUE = "the node value";
    public static final String PRINT_ERROR_READING_NODE = "Error reading node {0}";
    /**
     * NODES and NEWNODES are bare labels ending in a colon with no placeholder, so whatever
     * follows them is written separately.
     */
    public static final String NODES = "nodes:";
    public static final String NEWNODES = "newnodes:";
    public static final String CMD_LIST_DESC = "lists a node";
    public static final String LIST_TREE = "list as tree";
    public static final String CMD_LIST_RECURSE = "recurse into sub-nodes";
    public static final String CMD_ALL = "all elements";
    public static final String LIST_XML = "list using syncml xml format";
    public static final String CMD_LIST_NODE_DESC = "prints a brief node description";
    public static final String CMD_ADD_DESC = "adds a new node";
    /**
     * Same text as CMD_NODE_VALUE; the two are separate constants, so an edit to one does not
     * carry over to the other.
     */
    public static final String CMD_ADD_NODE_VALUE = "the node value";
    public static final String ADD_FAILED_SET_VALUE = "Failed to set node value:";
    public static final String CMD_SET_VALUE_DESC = "sets the node value";
    public static final String SET_VALUE_NODE_TYPE = "the node type";
    /**
     * Differs from CMD_NODE_VALUE only by the leading asterisk, and CMD_SET_TITLE_NODE_TITLE pairs
     * with SET_TITLE_NODE_TITLE the same way, so merging either pair would change the visible
     * text.
     */
    public static final String CMD_SET_VALUE_NODE_VALUE = "*the node value";
    public static final String SET_VALUE_MISSING_OPTION = "You must set value option!";
    /**
     * Identical in text to ADD_FAILED_SET_VALUE but a separate constant.
     */
    public static final String SET_VALUE_FAILED = "Failed to set node value:";
    public static final String CMD_DELETE_DESC = "deletes the specified node";
    public static final String CMD_LIST_NODE_VER = "print the version of the node";
    public static final String CMD_LIST_NODE_TITLE = "print the title of the node";
    public static final String CMD_LIST_NODE_META_DATA = "print the meta data of the node";
    public static final String CMD_LIST_NODE_SIZE = "print the size of the node";
    public static final String CMD_LIST_NODE_ACL = "list node ACLs";
    public static final String CMD_LIST_NODE_EFF_ACL = "list effective node ACL";
    public static final String TYPE = "type:";
    public static final String VERSION = "Version";
    /**
     * The GET_VALUE texts cover the cases met when turning typed input into a node value: a
     * disallowed format, an interior node, an unsupported date and time conversion, a missing raw
     * format name, a null value and a wrong type; only the conversion failure takes a placeholder,
     * {0}.
     */
    public static final String GET_VALUE_ERROR_UNALLOWED_FORMAT = "Error: the specified format is not allowed!";
    public static final String NO_VALUE = "no value";
    public static final String GET_VALUE_ERROR_INTERIOR_NODE = "Error: cannot set value to interior nodes!";
    public static final String GET_VALUE_ERROR_DATE_TIME_UNSUPPORTED = "Error: date and time conversion not supported!";
    public static final String GET_VALUE_ERROR_MISSING_FOMAT_NAME = "Error: missing raw format name!";
    public static final String GET_VALUE_WARNING_NULL_VALUE = "Warning: setting NULL value!";
    public static final String GET_VALUE_FAILED_CONVERT_TO_TYPE = "Cannot convert value to the correct type: {0}";
    public static final String GET_VALUE_ERROR_INCORRECT_TYPE = "Error: please specify the correct type";
    public static final String LIST_NODE_ACL = "list node ACL";
    /**
     * Same text as CMD_LIST_NODE_EFF_ACL; likewise OPEN_SESSION_SHARED and OPEN_SESSION_ATOMIC
     * match their CMD_OPEN_SESSION twins, and EXEC_CORRELATOR and EXEC_DATA match their CMD_EXEC
     * twins.
     */
    public static final String LIST_NODE_EFF_ACL = "list effective node ACL";
    public static final String LIST_NODE_META_DATA = "list the node meta data";
    public static final String LIST_NODE_VERSION = "list the node version";
    public static final String LIST_NODE_SIZE = "list the size";
    public static final String LIST_NODE_TITLE = "list the node title";
    public static final String LIST_NODE_DESC = "list the node description";
    public static final String SET_TITLE_NODE_TITLE = "the node title";
    public static final String CMD_SET_TITLE_NODE_TITLE = "*the node title";
    public static final String CMD_SET_TITLE_DESC = "sets the node title";
    public static final String DELETE_FAILED = "Delete operation failed:";
    public static final String NO_SUCH_LISTENER = "No listener with id {0} found.";
    public static final String CMD_ADD_LISTENER_DESC = "registers a dmt event listener";
    /**
     * The escaped quotes put a literal "." in the text, naming the root used when no subtree is
     * given.
     */
    public static final String CMD_ADD_LISTENER_URI = "listener subtree root. Root (\".\") if omitted.";
    public static final String CMD_ADD_LISTENER_EA = "registers an EventHandler, instead of DmtEventListener (default)";
    public static final String CMD_FILTER = "event LDAP filter (only for EventHandler)";
    public static final String ADD_NODE_TYPE = "the node type";
    /**
     * Describes two input forms for one argument: a list of topics split on commas or spaces for
     * EventHandlers, or a single bitmask of event types for DmtEventListeners.
     */
    public static final String CMD_TOPICS = "a comma or space separated list of event topics (for EventHandlers), or event type bitmask (for DmtEventListeners)";
    public static final String CMD_LIST_NODE_TYPE = "list information about the node type";
    public static final String CMD_LIST_LISTENER_EA = "lists only EventHandlers";
    public static final String CMD_LIST_LISTENER = "lists only DmtEventListeners";
    public static final String CMD_REMOVE_LISTENER_DESC = "remove a dmt event listener";
    public static final String DATA = "data:";
    public static final String MARK = "mark:";
    public static final String SOURCE = "source:";
    public static final String PRICIPAL = "principal:";
    public static final String CORRELATOR = "correlator:";
    public static final String EXEC_OPERATION_ERROR = "Unexpected error executing the current operation:";
    public static final String COMMAND_ALREADY_ASSOCIATED = "There is already a command associated with the '{0}' name!";
    public static final String CMD_EXEC_CORRELATOR = "identifier to associate this operation with generated response";
    public static final String CMD_EXEC_DATA = "the execution data";
    public static final String EXEC_DATA = "the execution data";
    public static final String CMD_EXEC_DESC = "executes a node operation";
    public static final String MISSING_SERVICE = "Cannot execute the comment! The {0} service is missing.";
    public static final String NULL_COMMAND = "Command cannot be null";
    public static final String INVALID_INPUT = "Invalid input. Read help.";
    /**
     * The registration texts name one event type each, ADDED, DELETED, COPIED, REPLACED and
     * RENAMED, with the session opened and closed variants next to them.
     */
    public static final String CMD_ADDED_LISTENER = "registers an ADDED event listener";
    public static final String CMD_DELETED_LISTENER = "registers a DELETED event listener";
    public static final String CMD_OPENED_LISTENER = "session open lister";
    public static final String CMD_CLOSED_LISTENER = "session closed listener";
    public static final String CMD_COPIED_LISTENER = "registers a COPIED event listener";
    public static final String CMD_REPLACED_LISTENER = "registers a REPLACED event listener";
    public static final String CMD_RENAMED_LISTENER = "registers a RENAMED event listener";
    public static final String CLOSE_SESSION_ERROR = "Error closing session";
    public static final String CLOSE_SESSION_CLOSED = "session closed";
    public static final String CMD_NODE_NAME = "the name of the node";
    public static final String CMD_CLOSE_SESSION = "closes the current session";
    public static final String CMD_COMMIT_SESSION = "commits the changes in the session if opened in atomic mode";
    public static final String CMD_ROLLBACK_SESSION = "discards the changes in the session if opened in atomic mode";
    /**
     * Exclusive is the default mode; the atomic and shared texts describe the switches that change
     * it.
     */
    public static final String CMD_OPEN_SESSION_DESC = "opens a new session (in exclusive mode by default)";
    public static final String DEPLOYMENT_DESCRIPTION = "Holds the Deployment Admin Service commands";
    public static final String LIST_DESCRPTION = "List currently installed deployment packages.";
    public static final String DP_NAME_DESCRIPTION = "Deployment package symbolic name.";
    public static final String LOCATION_DESCRIPTION = "Deployment package archive location.";
    public static final String INSTALL_DESCRIPTION = "Install deployment package.";
    public static final String INSTALL_BUNDLE_DESCRIPTION = "Install bundle as deployment package.";
    public static final String UNINSTALL_DESCRIPTION = "Uninstall deployment package.";
    public static final String LIST_ALL_DESCRIPTION = "List also bundles installed as deployment packages.";
    /**
     * The escaped quotes show the expected form, names separated by spaces inside one quoted
     * argument; MISSING_HEADER_NAMES is the matching message when none are given.
     */
    public static final String HEADERS_LIST_DESCR = "A list of header names in the form \"header1 header2 ...\".";
    public static final String ALERT_RECEIVED = "Alert received:";
    /**
     * {0} receives the id under which the handler was registered, e.g. 3 gives EventHandler
     * registered with id: 3; DMT_LISTENER_REGISTERED follows the same pattern, and
     * NO_SUCH_LISTENER takes an id in the same place.
     */
    public static final String EVENT_HANDLER_REGISTERED = "EventHandler registered with id: {0}";
    public static final String DMT_LISTENER_REGISTERED = "DmtListener registered with id: {0}";
    public static final String HEADERS_DESCRIPTION = "View deployment package header values.";
    public static final String CMD_ADD_RS_DESC = "register remote alert sender";
    public static final String CMD_ADD_RS_PRINCIPAL = "a comma or space separated list of principals. Can be omitted.";
    /**
     * service.ranking is the standard OSGi service property that orders services registered under
     * the same interface, higher values first.
     */
    public static final String CMD_ADD_RS_RANKING = "the value of the 'service.ranking' property of the registered remote alert sender. Can be omitted.";
    public static final String CMD_LIST_RS_DESC = "list registered remote alert senders";
    public static final String CMD_REMOVE_RS_DESC = "remove a registered remote alert sender";
    public static final String REQUIRE_SHORT_OR_LONG_NAME = "require shortName or longName";
    public static final String COMMIT_FAILED = "Commit failed:";
    public static final String ROLLBACK_COMMIT_FAILED = "Roll-back failed:";
    public static final String SET_TITLE_MISSING_OPTION = "You must set title option!";
    public static final String SET_TITLE_FAILED = "Failed to set node title:";
    public static final String OPEN_SESSION_EXPECTED_OPTION = "expected node option!";
    public static final String CMD_OPEN_SESSION_ATOMIC = "open the session in atomic mode";
    public static final String CMD_OPEN_SESSION_SHARED = "open the session in shared mode";
    /**
     * These two are warnings rather than errors, since commit and roll-back apply only to sessions
     * opened in atomic mode.
     */
    public static final String COMMIT_SESSION_NOT_ATOMIC = "Warning: nothing to commit, session not atomic!";
    public static final String ROLLBACK_SESSION_NOT_ATOMIC = "Warning: nothing to roll-back, session not atomic!";
    public static final String MISSING_HEADER_NAMES = "Please, specify the header names.";
    public static final String EXEC_CORRELATOR = "identifier to associate this operation with generated response";
    public static final String GROUP_HELP = "Commands for DMT manipulation";
    /**
     * With {0} set to abc this reads Not a valid number: abc.
     */
    public static final String INVALID_NUMBER = "Not a valid number: {0}";
    public static final String INVALID_PARAMETERS = "Invalid parameters";
    public static final String INVALID_PARAMETERS_NUMBER = "Invalid parameters count.";
    public static final String INSUFFICIENT_COMMAND_PARAMETERS = "Too few command parameters supplied!";
    public static final String UNKNOWN_COMMAND = "Unknown command '{0}'!";
    /**
     * Both take the option name in {0}: MISSING_OPTION for an unknown option,
     * MISSING_OPTION_ARGUMENT for a known option given without its value, e.g. -t gives option -t
     * needs an argument.
     */
    public static final String MISSING_OPTION = "no such option {0}";
    public static final String MISSING_OPTION_ARGUMENT = "option {0} needs an argument";
    public static final String MISSING_PARAMETER = "You need specify parameter. See command help for usage.";
    public static final String OPEN_SESSION_SHARED = "open the session in shared mode";
    public static final String EXEC_FAILED = "Execution failed:";
    public static final String NO_SUCH_PACKAGE = "There is no deployment package with symbolic name '{0}' !";
    public static final String NO_PACKAGES = "There are no deployment packages installed.";
    public static final String PACKAGE_INSTALLED = "Deployment package '{0}' installed.";
    public static final String UNINSTALL_FAILED = "Failed to uninstall deployment package '{0}'!";
    public static final String UNINSTALL_SUCCESS = "Deployment package '{0}' uninstalled.";
    public static final String UNINSTALL_FORCED = "Uninstall forced.";
    /**
     * Without arguments the status shown is the console's own session; CMD_SESSION_STATUS_CLEAR
     * and CMD_SESSION_CLEAR_CACHE cover clearing the cached sessions.
     */
    public static final String CMD_SESSION_STATUS = "provides information about the sessions; if the arguments are not set, the console session status will be visualized.";
    public static final String CMD_SESSION_STATUS_CLEAR = "clears information about the cached sessions";
    public static final String NO_ALERT_SENDERS = "No registered alert senders";
    public static final String NO_LISTENERS = "No registered listeners";
    /**
     * Row pattern for numbered lists: {0}=2 and {1}=myListener give #2 - myListener.
     */
    public static final String ELEMENTS_LIST_ROW = "#{0} - {1}";
    public static final String NO_SUCH_ALERT_SENDER = "No alert sender with id {0} found.";
    public static final String CMD_SESSION_STATUS_NO_INFO = "No information is available for the DMT sessions.";
    /**
     * Unlike most texts, the placeholder trails the sentence, so whatever is passed in {0} lands
     * after the exclamation mark.
     */
    public static final String CMD_SESSION_MISSING_ID = "The session identifier is missing! {0}";
    public static final String INVALID_ARGUMENTS = "Invalid arguments. Read help.";
    public static final String NO_BUNDLES_IN_PACKAGE = "There are no bundles specified for this deployment package.";
    public static final String STOPPING_ERROR = "An error when stopping {0}";
    public static final String LIST_RECURSE = "recurse into subnodes";
    public static final String SYMBOLIC_NAME = "Symbolic Name";
    public static final String STATUS_VARS_PATHS = "Status Variable Paths";
    public static final String RESOURCES_DESCRIPTION = "List the resources specified in the manifest of a deployment package.";
    public static final String EXEC_SESSION_NOT_OPENED = "Session is not opened! Please use the open command first!";
    public static final String OPEN_SESSION_ATOMIC = "open the session in atomic mode";
    public static final String CMD_NODE_RAW_FORMAT = "raw format (if applicable)";
    public static final String CMD_LIST_LISTENERS_DESC = "list registered dmt event listeners";
    public static final String PRINCIPAL = "Principal";
    public static final String HEADER = "Header";
    public static final String STATE = "State";
    public static final String RESOURCE_NAMES = "Resources names";
    public static final String NO_OPTIONS = "[NO OPTIONS]";
    /**
     * Takes two values, the node in {0} and the reason in {1}: ./A and timeout give WARNING:
     * Unable to retrieve meta data for node ./A : timeout.
     */
    public static final String GET_VALUE_MISSING_META_DATA = "WARNING: Unable to retrieve meta data for node {0} : {1}";
    public static final String NO_STATUS_VARS = "No Status Variables.";
    /**
     * BUNDLES_DESCRIPTION and RESOURCES_DESCRIPTION both list entries from a deployment package's
     * manifest, one for bundles and one for resources.
     */
    public static final String BUNDLES_DESCRIPTION = "List the bundles specified in the manifest of a deployment package.";


    /**
     * Private so no instance can be created; the texts are reached only through the static fields.
     */
    private Messages() {
    }

}
