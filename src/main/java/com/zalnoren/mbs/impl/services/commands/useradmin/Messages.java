package com.zalnoren.mbs.impl.services.commands.useradmin;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Constant texts for the UserAdmin console commands and the SimpleLogin messages. Entries with
 * {0}, {1}... take arguments by position, so callers must pass them in that order.
 */
public final class Messages extends NLS
{
	/**
	 * "Holds the commands of the UserAdmin Service"
	 */
	public static final String HOLD_COMMANDS			= "Holds the commands of the UserAdmin Service";
	
	/**
	 * "Unknown role type={0}"
	 */
	public static final String UNKNOWN_ROLE_TYPE	= "Unknown role type={0}";
	
	/**
	 * "Required "
	 */
	public static final String REQUIRED_1			= "Required ";
	
	/**
	 * The leading space separates this marker from the text printed before it on the same line.
	 */
	public static final String NONE					= " <none>";

	/**
	 * "UserAdmin service not available"
	 */
	public static final String USERADMIN_SERVICE_NOT_AVAILABLE	= "UserAdmin service not available";

	/**
	 * "UserAdmin is not available"
	 */
	public static final String USERADMIN_NOT_AVAILABLE			= "UserAdmin is not available";
	
	/**
	 * "Lists the public information for this Role"
	 */
	public static final String LIST_ROLE_INFO		= "Lists the public information for this Role";
	
	/**
	 * "Creates a new Role/User/Group"
	 */
	public static final String CREATE_NEW							= "Creates a new Role/User/Group";
	
	/**
	 * "The Role"
	 */
	public static final String ROLE_1								= "The Role";
	
	/**
	 * "Lists all roles"
	 */
	public static final String LIST_ALL_ROLES						= "Lists all roles";
	
	
	/**
	 * "Lists only users"
	 */
	public static final String LIST_USERS							= "Lists only users";
	
	/**
	 * "Lists only groups"
	 */
	public static final String LIST_GROUPS							= "Lists only groups";
			
	/**
	 * "Properties:"
	 */
	public static final String PROPERTIES							= "Properties:";
	
	/**
	 * "BundleID "
	 */
	public static final String BUNDLE_ID							= "BundleID ";
	
	/**
	 * "There is no {0}{1} in {2}: {3}"
	 */
	public static final String NO_CREDENTIAL_PROPERTY					= "There is no {0}{1} in {2}: {3}"; 

	/**
	 * "{0} for {1}: {2}"
	 */
	public static final String CREDENTIAL_PROPERTIES_FOR				= "{0} for {1}: {2}";
		
	/**
	 * "{0}{1} has been removed from {2}: {3}"
	 */
	public static final String CREDENTIAL_PROPERTY_REMOVED				= "{0}{1} has been removed from {2}: {3}";
	
	/**
	 * "Specify the name of the role to be deleted"
	 */
	public static final String ROLE_DELETE								= "Specify the name of the role to be deleted";
	
	/**
	 * "There are no roles in the UserAdmin"
	 */
	public static final String NO_ROLES_USERADMIN						= "There are no roles in the UserAdmin";
					
	/**
	 * "The name of the Role"
	 */
	public static final String NAME_ROLE								= "The name of the Role";
	
	/**
	 * "Location "
	 */
	public static final String LOCATION									= "Location ";

	/**
	 * "ServiceID "
	 */
	public static final String SERVICE_ID								= "ServiceID ";
	
	/**
	 * "Property: "
	 */
	public static final String PROPERTY_2								= "Property: ";
	
	/**
	 * "Value"
	 */
	
	public static final String VALUE									= "Value";
	
	/**
	 * "Credential: "
	 */
	public static final String CREDENTIAL_2								= "Credential: ";
	
	/**
	 * "Role: "
	 */
	public static final String ROLE_2									= "Role: ";
	
	/**
	 * "Deletes the specified Role"
	 */
	public static final String DELETE_ROLE								= "Deletes the specified Role";
	
	/**
	 * "The role {0} do not exists or can not be removed"
	 */
	public static final String ROLE_NOT_EXIST_NOT_REMOVED				= "The role {0} do not exists or can not be removed";
	
	/**
	 * "Type "
	 */
	public static final String TYPE										= "Type ";
	
	/**
	 * "Length "
	 */
	public static final String LENGTH									= "Length ";
	
	/**
	 * "Puts/updates a Property/Credential of the specified Role/User"
	 */
	public static final String	PUT_UPDATE								= "Puts/updates a Property/Credential of the specified Role/User";
	
	/**
	 * "The name of the Property/Credential"
	 */
	public static final String NAME_PROPERTY_CREDENTIAL					= "The name of the Property/Credential";
	
	/**
	 * Help text for the optional value argument. It states the empty string or byte-array default,
	 * so it must change together with the command's handling of a missing value.
	 */
	public static final String VALUE_PROPERTY_CREDENTIAL					= "A new Value for the Property/Credential. If it is not specified then an empty string/byte-array will be added";
	
	/**
	 * Shown when no UserAdmin is selected for editing. NO_USERADMIN_SERVICE_REGISTERED covers the
	 * case where none is registered at all.
	 */
	public static final String NO_ACTIVE_USERADMIN						= "Currently there is no active UserAdmin";
	
	/**
	 * "There is no UserAdmin services registered with ServiceID={0}"
	 */
	public static final String NO_USERADMIN_SERVICE_REGISTER_SERVICEID	= "There is no UserAdmin services registered with ServiceID={0}";
	
	/**
	 * "Currently active UserAdmin is registered with ServiceID={0} by bundle with BundleID={1}"
	 */
	public static final String USERADMIN_REGISTERED_SERVICEID			= "Currently active UserAdmin is registered with ServiceID={0} by bundle with BundleID={1}";
	
	/**
	 * "There are no UserAdmin services registered"
	 */
	public static final String NO_USERADMIN_SERVICE_REGISTERED			= "There are no UserAdmin services registered";
	
	/**
	 * "Currently registered UserAdmin services:"
	 */
	public static final String REGISTERED_USERADMIN_SERVICES			= "Currently registered UserAdmin services:";
	
	/**
	 * "This UserAdmin is currently active"
	 */
	public static final String USERADMIN_ACTIV							= "This UserAdmin is currently active";
	
	/**
	 * Lower-case label with a trailing space. It is a different entry from CREDENTIAL_2 and
	 * CREDENTIAL.
	 */
	public static final String CREDENTIAL_1								= "credential: ";
	
	/**
	 * "Credentials"
	 */
	public static final String CREDENTIALS								= "Credentials";
	
	/**
	 * "Removes the specified Property/Credential of the specified Role/User"
	 */
	public static final String REMOVE_PROPERTY_CREDENTIAL				= "Removes the specified Property/Credential of the specified Role/User";
	
	/**
	 * Help text for the role argument of the credential commands. It ties to the -c option and to
	 * the SPECIFY_USER_GROUP_* errors.
	 */
	public static final String ROLE											= "The Role. Must be User or Group if -c has been specified";
	
	/**
	 * "The name of the Property/Credential. All if it is not specified"
	 */
	public static final String NAME_PROPERTY_CREDENTIAL_1					= "The name of the Property/Credential. All if it is not specified";
	
	/**
	 * "No such property/credential!"
	 */
	public static final String NO_SUCH_PROPERTY_CREDENTIAL					= "No such property/credential!";
	
	/**
	 * "Gets the value of the specified Property/Credential of the specified Role/User"
	 */
	public static final String GET_VALUE									= "Gets the value of the specified Property/Credential of the specified Role/User";
	
	/**
	 * "Input is in String format (only for byte-arrays). The specified String will be converted in byte-array"
	 */
	public static final String STRING_FORMAT = "Input is in String format (only for byte-arrays). The specified String will be converted in byte-array";
	
	/**
	 * Help text for the DEC input option. It must stay consistent with WRONG_VALUE_ELEMENT, which
	 * gives the accepted ranges: [-128; 255] in DEC, [00; FF] in HEX.
	 */
	public static final String DEC_FORMAT			= "Input is in DEC format {byte {byte}} (only for byte-arrays). If it is not specified the format is HEX {XX  {XX}}";
	
	
	/**
	 * "property: "
	 */
	public static final String PROPERTY 							= "property: ";
	
	/**
	 * "This is a Credential"
	 */
	public static final String CREDENTIAL							= "This is a Credential";
				
	/**
	 * "Too many parameters"
	 */
	public static final String TOO_MANY_PARAMS						= "Too many parameters";
	
	/**
	 * "Unable to create role: {0}. May be it already exists"
	 */
	public static final String UNABLE_CREATE_ROLE		= "Unable to create role: {0}. May be it already exists";	
	
	
	/**
	 * "Role {0} is not a group"
	 */
	public static final String ROLE_NOT_GROUP				= "Role {0} is not a group";
	
	/**
	 * "Role {0} is already added to Group: {1}"
	 */
	public static final String ROLE_ADDED_GROUP				= "Role {0} is already added to Group: {1}";
	
	/**
	 * "Role {0}  successfully created"
	 */
	public static final String ROLE_CREATED					= "Role {0}  successfully created";
	
	/**
	 * "Role {0} successfully removed"
	 */
	public static final String ROLE_REMOVED					= "Role {0} successfully removed";
	
	/**
	 * "Role {0} do not exists"
	 */
	public static final String ROLE_NOT_EXIST					= "Role {0} do not exists";
	
	/**
	 * "This is an User"
	 */
	public static final String USER					= "This is an User";
	
	
	/**
	 * "    Basic:"
	 */
	public static final String BASIC 								= "    Basic:";
	
	/**
	 * "This is a Group"
	 */
	public static final String GROUP								= "This is a Group";
	
	/**
	 * "User"
	 */
	public static final String USER_3								= "User";
	
	/**
	 * "Role"
	 */
	public static final String ROLE_3								= "Role";
	
	
	/**
	 * "User: {0} implies:"
	 */
	public static final String USER_IMPLIES  = "User: {0} implies:";
	
	/**
	 * "ERROR! Cycle detected!"
	 */
	public static final String ERROR_CYCLE_DETECTED  = "ERROR! Cycle detected!";
	
	/**
	 * Takes one argument, the user name. It is the empty-result counterpart of USER_IMPLIES.
	 */
	public static final String NO_ROLES_IMPLIED_USER  = "There are no roles implied by User: {0}";
	
	/**
	 * "There are no any properties for this role"
	 */
	public static final String NO_PROPERTIES_ROLE  = "There are no any properties for this role";
	
	/**
	 * "There are no any credentials for this role"
	 */
	public static final String NO_CREDENTIALS_ROLE  = "There are no any credentials for this role";
	
	/**
	 * "Print byte-arrays in DEC format"
	 */
	public static final String BYTE_ARRAY_DEC    = "Print byte-arrays in DEC format";
	
	
	/**
	 * "From byte-array type"
	 */
	public static final String BYTE_ARRAY_TYPE      = "From byte-array type";
	
	/**
	 * "Properties" 
	 */
	public static final String PROPERTIES_1 = "Properties";
	

	/**
	 * "Prints all roles currently implied by the specified User"
	 */
	public static final String PRINT_ROLES_USER = "Prints all roles currently implied by the specified User";
	
	/**
	 * "User: "
	 */
	public static final String USER_2 = "User: ";
	
	
	/**
	 * "No such role: {0}"
	 */
	public static final String NO_SUCH_ROLE = "No such role: {0}";
	
	/**
	 * Help text for the name argument of the create command.
	 */
	public static final String NAME_ROLE_USER_GROUP = "A name for the Role(User/Group)";
	
	/**
	 * "Tree view"
	 */
	public static final String TREE_VIEW = "Tree view";
	
	/**
	 * "Role {0} is not added to Group: {1}"
	 */
	public static final String ROLE_NOT_ADDED_GROUP = "Role {0} is not added to Group: {1}";
	
	/**
	 * "{0}: {1} added to Group: {2}"
	 */
	public static final String ADDED_TO_GROUP = "{0}: {1} added to Group: {2}";
	
	/**
	 * Takes three arguments: member type, role name, then group name. The double space after the
	 * colon is part of the text.
	 */
	public static final String REMOVED_FROM_GROUP = "{0}:  {1} removed from Group: {2}";
	
	/**
	 * "Wrong parameters number"
	 */
	public static final String WRONG_PARAMS_NUMBER = "Wrong parameters number";
	
	/**
	 * "Duplicate parameter"
	 */
	public static final String DUPLICATE_PARAM = "Duplicate parameter";
	
	/**
	 * "Wrong parameter"
	 */
	public static final String WRONG_PARAM = "Wrong parameter";
	
	/**
	 * "Wrong parameter(s)"
	 */
	public static final String WRONG_PARAMS = "Wrong parameter(s)";
	
	/**
	 * "Option -d already specified"
	 */
	public static final String OPTION_D_SPECIFIED = "Option -d already specified";
	
	/**
	 * "Option -s already specified"
	 */
	public static final String OPTION_S_SPECIFIED = "Option -s already specified";
	
	/**
	 * "You can not specify -d or -s without -b option"
	 */
	public static final String SPECIFY_D_S_WITHOUT_B_OPTION = "You can not specify -d or -s without -b option";
	
	/**
	 * The leading spaces set the indent in nested listings. BASIC uses the same four-space indent.
	 */
	public static final String REQUIRED = "    Required:";
	
	
	/**
	 * The two-space indent places this heading one level above REQUIRED and BASIC.
	 */
	public static final String MEMBERS = "  Members:";
	
	/**
	 * The two-space indent keeps this warning aligned with MEMBERS in listings.
	 */
	public static final String PROP_CRED_WRONG_KEY_DETECTED = "  Prop/cred with wrong key detected!";
	
	/**
	 * "The User"
	 */
	public static final String USER_1 = "The User";
	
	/**
	 * "Basic "
	 */
	public static final String BASIC_1 = "Basic ";
	
	/**
	 * "The Group"
	 */
	public static final String GROUP_1 = "The Group";
	
	/**
	 * "The Group to which to add"
	 */
	public static final String GROUP_TO_ADD = "The Group to which to add";
	
	/**
	 * Help text for the role argument of the add command. It pairs with GROUP_TO_ADD.
	 */
	public static final String ROLE_TO_ADD = "The Role to be added";
	
	/**
	 * Help text that points to the list command's -t option for cycle checks. ERROR_CYCLE_DETECTED
	 * is the text that tree view reports.
	 */
	public static final String ADD_ROLE_GROUP = "Adds the specified Role to the specified Group. Hint: You may use list command with option -t to check for cycles";
	
	/**
	 * Help text for the remove-from-group command. REMOVED_FROM_GROUP is its success text.
	 */
	public static final String REMOVE_ROLE_GROUP = "Removes the specified Role from the specified Group";
	
	/**
	 * "Adds as a Required member or as a basic if this option is not specified"
	 */
	public static final String ADD_REQUIRED_MEMBER = "Adds as a Required member or as a basic if this option is not specified";
	
	/**
	 * "Group: "
	 */
	public static final String GROUP_2 = "Group: ";
	
	/**
	 * "Group"
	 */
	public static final String GROUP_3 = "Group";
	
	/**
	 * "User: {0} do not exists" 
	 */
	public static final String USER_NOT_EXIST = "User: {0} do not exists";
	
	/**
	 * "Wrong role type specified"
	 */
	public static final String WRONG_ROLE_TYPE = "Wrong role type specified";
	
	/**
	 * "Group: {0} do not exists"
	 */
	public static final String GROUP_NOT_EXIST = "Group: {0} do not exists";
	
	/**
	 * "No such command:{0}"
	 */
	public static final String NO_SUCH_COMMAND = "No such command:{0}";
	
	/**
	 * "You must specify User or Group in order to put a credential"
	 */
	public static final String SPECIFY_USER_GROUP_PUT = "You must specify User or Group in order to put a credential";
	
	/**
	 * "You must specify User or Group in order to get a credential(s)"
	 */
	public static final String SPECIFY_USER_GROUP_GET = "You must specify User or Group in order to get a credential(s)";
	
	/**
	 * "You must specify User or Group in order to remove a credential(s)"
	 */
	public static final String SPECIFY_USER_GROUP_REMOVE = "You must specify User or Group in order to remove a credential(s)";

	/**
	 * "Value with wrong type detected. Must be java.lang.String or byte-array"
	 */
	public static final String VALUE_WRONG_TYPE_DETECTED = "Value with wrong type detected. Must be java.lang.String or byte-array";
	
	/**
	 * "Not enough parameters"
	 */
	public static final String NOT_ENOUGH_PARAMS = "Not enough parameters";
	
	/**
	 * Error text shown when a number fails to parse.
	 */
	public static final String NUMBER_FORMAT_EXCEPTION = "Number format error";
	
	/**
	 * Messages from here on carry the "[User Admin SimpleLogin]" prefix, except
	 * UNABLE_RESTORE_OLD_SECURITY_MANAGER, which uses "[SimpleLogin]".
	 */
	public static final String ERROR_SETTING_SECURITYMANAGER = "[User Admin SimpleLogin] Error occurred while setting SecurityManager!";
	
	public static final String LOGIN_NAME_PASS = "[User Admin SimpleLogin] Login: Name: {0} Pass:{1}";
	
	public static final String LOGIN_NAME_ALGO_CRED = "[User Admin SimpleLogin] Login: Name: {0} Algo:{1} Cred: {2}";
	
	public static final String FAIL_LOGIN_USER = "[User Admin SimpleLogin] Fail to login the user: {0} Reason: {1}";
	
	public static final String LOGIN_SUCCESSFUL = "[User Admin SimpleLogin] Successful login for user: {0}";
	
	public static final String LOGOUT_USER = "[User Admin SimpleLogin] Logout for user: {0}";
	
	public static final String LOGOUT_ERROR = "[User Admin SimpleLogin] Logout Error";
	
	public static final String BAD_AUTHOOBJECT = "bad authoObject";
	
	public static final String NULL_ALGORITHM = "algorithm is null";
	
	public static final String NULL_CREDENTIAL = "credential is null";
	
	public static final String NULL_NEW_PASSWORD = "newPassword is null";
	
	public static final String RETURN_AUTHORIZATION = "[User Admin SimpleLogin] Returning authorization: Handle: {0}";
	
	public static final String SET_AUTHORIZATION = "[User Admin SimpleLogin] Setting authorization: Handle: {0} Auth:{1}";
	
	public static final String NO_PSECURITY_MANAGER_INSTALLED = "[User Admin SimpleLogin] There is no PSecurity Manager installed.";
	
	public static final String OLD_SECURITY_MANAGER_RESTORED = "[User Admin SimpleLogin] Old Security Manager ({0}) restored.";
	
	public static final String UNABLE_RESTORE_OLD_SECURITY_MANAGER = "[SimpleLogin] Unable to restore the old Security Manager.";
	
	/**
	 * "class can't be null"
	 */
	public static final String CLASS_NOT_NULL = "class can't be null";
	
	/**
	 * Takes two arguments: the old security manager, then the new one.
	 */
	public static final String OLD_SECURITY_MANAGER_REPLACED = "[User Admin SimpleLogin] Old Security Manager ({0}) successfully replaced with the new one: {1}";
	
	public static final String OLD_SECURITY_MANAGER = "[User Admin SimpleLogin] Old Security Manager is: {0}";
	
	/**
	 * "[User Admin SimpleLogin] Fail to start the bundle. Reason: {0}"
	 */
	public static final String FAIL_START_BUNDLE = "[User Admin SimpleLogin] Fail to start the bundle. Reason: {0}";
	
	/**
	 * Takes two arguments: the actual hash length first, then the expected length.
	 */
	public static final String WARN_BAD_HASH_LEN = "[User Admin SimpleLogin] Bad length of the admin password hash: {0} expected: {1}";
	
	/**
	 * Takes one argument, the offending character.
	 */
	public static final String WARN_BAD_HASH_CHAR = "[User Admin SimpleLogin] Bad char in the admin password hash: {0}";
	
	/**
	 * "incorrect length or type of hash for SHA1"
	 */

	public static final String INCORRECT_LENGTH_HASH = "incorrect length or type of hash for SHA1";
	
	/**
	 * Logged before the wrongly typed anonymous user is deleted.
	 */
	public static final String USER_SAVED_WRONG_TYPE_DELETE = "[User Admin SimpleLogin] Anonymous user was saved with wrong type. Deleting it.";
	
	/**
	 * Wrong username or password!
	 */
	public static final String WRONG_USERNAME_PASSWORD = "Wrong username or password!";
	
	/**
	 * "Root (This group is not a member)"
	 */
	public static final String ROOT = "Root (This group is not a member)";
	
	/**
	 * "Wrong value for array element. Must be in interval [-128; 255] in DEC or [00; FF] in HEX"
	 */
	public static final String WRONG_VALUE_ELEMENT = "Wrong value for array element. Must be in interval [-128; 255] in DEC or [00; FF] in HEX";
	
	/**
	 * Shown after the active UserAdmin service is switched.
	 */
	public static final String USERADMIN_SERVICE_CHANGED = "Active UserAdmin service has been changed";
	
	/**
	 * "Changes the UserAdmin service which to be edited. If there is no parameter specified - lists all UserAdmin services"
	 */
	public static final String CHANGE_USERADMIN_SERVICE = "Changes the UserAdmin service which to be edited. If there is no parameter specified - lists all UserAdmin services";
	
	/**
	 * "The ID of the UserAdmin service"
	 */
	public static final String USERADMIN_SERVICE_ID = "The ID of the UserAdmin service";
	
	/**
	 * Same text as HOLD_COMMANDS, kept as a separate key.
	 */
	public static final String HOLD_COMMAND_USERADMIN_BUNDLE = "Holds the commands of the UserAdmin Service";
	
	/**
	 * "Roles:"
	 */
	public static final String ROLES = "Roles:";
	
	/**
	 * List heading that sits beside ROLES and GROUPS.
	 */
	public static final String USERS = "Users:";
	
	public static final String GROUPS = "Groups:";
	
	/**
	 * "Name"
	 */
	public static final String NAME = "Name";
	
	/**
	 * Column heading used in member listings.
	 */
	public static final String MEMBER_TYPE = "Member type";
	
	/**
	 * Heading for the tree view output.
	 */
	public static final String TREE = "Tree(s)";
	
	/**
	 * Fallback label for a value of unknown kind.
	 */
	public static final String UNKNOWN = "Unknown";
	
	/**
	 * Takes one argument, appended directly after "Remote" with no separator.
	 */
	public static final String REMOTE = "Remote{0}";
	
	/**
	 * Takes one argument, unlike WRONG_PARAM, which takes none.
	 */
	public static final String WRONG_PARAM_1                        = "Wrong parameter: {0}";

	/**
	 * Package-style name of the messages bundle, kept in step with this class's package; the
	 * constants below are the built-in texts keyed by their field names.
	 */
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.commands.useradmin.messages";

	public static final String LOCALE = "";
	
	//Never instantiate
	private Messages()
	{
		//Do nothing
	}
}
