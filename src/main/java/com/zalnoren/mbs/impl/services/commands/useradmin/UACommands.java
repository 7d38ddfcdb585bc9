/*
 * Provides a shell command group named "ua" that inspects and edits an OSGi UserAdmin service:
 * listing roles and role trees, creating and destroying roles, editing group membership,
 * properties and credentials, showing authorizations, and switching between registered UserAdmin
 * services. The host calls executeCommand, which picks a branch by the first letter of the command
 * and confirms the full name against the shared COMMANDS_INFO table through checkCommand. Each
 * branch then calls one private execute method, which returns a message or null. The current
 * UserAdmin, its reference and its service id are instance state set at construction and replaced
 * by executeChangeUserAdmin. Every execute method except the listing and switching ones starts
 * with isUserAdminAvailable and returns at once when no service is set.
 */
package com.zalnoren.mbs.impl.services.commands.useradmin;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.SecurityUtil;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/** 
 * This class implements PluggableCommands interface.
 * <p>
 * It gives access to UserAdmin service.  
 * </p> 
 */
public class UACommands implements PluggableCommands {
	/**
	 * Property key that executeCreate writes on every new User and that executeAuthorization uses
	 * to find a user, so authorization only finds users whose "username" property holds their
	 * name.
	 */
	private final static String USERNAME = "username";
	/**
	 * Built lazily by getCommandsInfo and shared by all instances; checkCommand relies on the
	 * fixed index of each entry (0 list ... 9 authorization).
	 */
	private static CommandInfo[] COMMANDS_INFO; 
	private UserAdmin ua;
	/**
	 * Reference of the current UserAdmin; its bundle id is shown by executeListUserAdmins.
	 */
	private ServiceReference uaSRef;
	/**
	 * The "service.id" of the current UserAdmin, compared by executeChangeUserAdmin to refuse
	 * switching to the already active service.
	 */
	private long uaServiceID;
	/**
	 * Set only when setUserAdmin gets both a non-null service and a non-null reference.
	 */
	private boolean isUASetted = false;
	/**
	 * Context used to list every registered UserAdmin in executeListUserAdmins.
	 */
	private final BundleContext bc;
	/**
	 * Lookups made when switching services go through this helper rather than through bc directly.
	 */
	private final SecurityUtil securityUtil = new SecurityUtil(true);
	
	/** 
	 * Constructor. 
	 * <p>
	 * It sets the UserAdmin for managing.
	 * </p>
	 * @param ua UserAdmin for managing.
	 * @param ref UserAdmin service reference.
	 * @param bc caller BundleContext
	 */
	public UACommands(UserAdmin ua, ServiceReference ref, BundleContext bc){
		// bc is assigned before setUserAdmin runs, so it is set for every later command.
		this.bc = bc;
		// A null ua is accepted here; commands then answer "UserAdmin is not available" until
		// setuseradmin picks a service.
		setUserAdmin(ua, ref);
	}
	
	/** 
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupName()
	 */
	public String getGroupName() {
		// Group prefix under which the host exposes these commands.
		return "ua";
	}

	/** 
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupHelpMessage()
	 */
	public String getGroupHelpMessage() {
		return "Holds the User Admin Service commands";
	}

	/** 
	 * @see com.zalnoren.util.pcommands.PluggableCommands#executeCommand(java.lang.String, java.lang.String[], java.io.PrintStream)
	 */
	public void executeCommand(String command, String[] params,
			PrintStream writer) {
		// Default result; it is printed unless a branch below matches a known command name and
		// replaces it, so an unknown name such as "lx" falls through with this message.
		String error = NLS.fmt("No such command:{0}", command);
		// The command must be non-empty, since charAt(0) is read first; the letter only narrows
		// the search, and checkCommand then requires an exact, case-insensitive match with a
		// listed name.
		switch(Character.toLowerCase(command.charAt(0))){
			case 'l' :{
//				list [-t] [-u/g] [role]
				if(checkCommand(command, 0)){
					// With no argument executeList prints users, groups and plain roles; the
					// single argument may be -t, -u, -g or a role name.
					if(params == null || params.length == 0){
						error = executeList(null, writer);
					} else if(params.length == 1){
						error = executeList(params[0], writer);
					} else {
						error = "Wrong parameters number";
					}
				}
				break;
			}
			case 'p' :{
//				put [-c] [-b [-d/-s]] role name value ...
				if(checkCommand(command, 1)){
					// put needs at least a role and a name; executePut checks the flags and the
					// value itself.
					if(params == null || params.length < 2)
						error = "Wrong parameters number";
					else
						error = executePut(params);
				}
				break;
			}
			case 'g' :{
//				get [-c] [-d] role [name]
				if(checkCommand(command, 2)){
					// Accepts 1 to 4 tokens: optional -c and -d flags first, then the role, then
					// an optional property name.
					if(params == null || params.length <= 0 || params.length > 4){
						error = "Wrong parameters number";
					} else {
						String roleName = null, propName = null;
						boolean isCredential = false;
						boolean isDECFormat = false;
						// Examples: "get bob" lists all properties; "get -c bob" lists all
						// credentials; "get -d bob key" prints one property with byte arrays in
						// decimal; "get -c -d bob key" sets both flags.
						switch(params.length){
							case 1 : {
								roleName = params[0]; break;
							}
							case 2 : {
								// With two tokens a leading flag means "all entries of the role";
								// otherwise the two tokens are role and name.
								if(params[0].equalsIgnoreCase("-c")){
									isCredential = true;
									roleName = params[1];
								} else if(params[0].equalsIgnoreCase("-d")){
									isDECFormat = true;
									roleName = params[1];
								} else {
									roleName = params[0];
									propName = params[1];
								}
								break;
							}
							case 3 : {
								// Three tokens need a flag first; the second token is either the
								// other flag (then all entries) or the role (then role and name).
								if(params[0].equalsIgnoreCase("-c")){
									isCredential = true;
									if(params[1].equalsIgnoreCase("-d")){
										isDECFormat = true;
										roleName = params[2];
									} else {
										roleName = params[1];
										propName = params[2];
									}
								} else if(params[0].equalsIgnoreCase("-d")){
									isDECFormat = true;
									if(params[1].equalsIgnoreCase("-c")){
										isCredential = true;
										roleName = params[2];
									} else {
										roleName = params[1];
										propName = params[2];
									}
								} else error = "Wrong parameter(s)";
								break;
							}
							case 4 : {
								// With four tokens only positions 0 and 1 are checked for -c or
								// -d, and positions 2 and 3 are always the role and the name.
								if(params[0].equalsIgnoreCase("-c") ||
										params[1].equalsIgnoreCase("-c"))
									isCredential = true;
								if(params[0].equalsIgnoreCase("-d") ||
										params[1].equalsIgnoreCase("-d"))
									isDECFormat = true;
								roleName = params[2];
								propName = params[3];
								break;
							}
							default : {
							}
						}
						// roleName stays null only after the "Wrong parameter(s)" case, so that
						// message is printed instead of running the query.
						if(roleName != null){
							error = executePrintPropsCreds(roleName, propName, isCredential, isDECFormat, writer);
						}
					}
				}
				break;
			}
			case 'r' :{
//				remove [-c].. role name
				if(checkCommand(command, 3)){
					// remove takes "role name" or "-c role name"; removemember shares the letter
					// and is checked below when the name is not remove or rem.
					if(params == null || ((params.length != 2) && (params.length != 3))){
						error = "Wrong parameters number";
					} else {
						boolean isCredential = false;
						if(params.length == 2){
							error = executeRemovePropCred(params[0], params[1], isCredential);
						} else {
							// With three tokens the first must be -c; the break leaves the case
							// with the error set.
							if(params[0].equalsIgnoreCase("-c"))
								isCredential = true;
							else {
								error = "Wrong parameter";
								break;
							}
							error = executeRemovePropCred(params[1], params[2], isCredential);
						}
					}
					break;
				}
//				removemember group role
				if(checkCommand(command, 7)){
					// removemember takes exactly a group name and a role name.
					if(params == null || params.length != 2)
						error = "Wrong parameters number";
					else
						error = executeRemoveMember(params[0], params[1]);
				}
				break;
			}
			case 'c' : 
			case 'n' :{
//				create [-u/-g] name
				if(checkCommand(command, 4)){
					if(params == null || params.length == 0 || params.length > 2){
						error = "Wrong parameters number";
					} else {
						// A single token creates a plain Role; "-u name" and "-g name" create a
						// User or a Group.
						if(params.length == 1){
							error = executeCreate(params[0], Role.ROLE);
						} else {
							String roleName;
							int type;
							// "new" reaches this branch through the shared case label for 'n',
							// since it is an alias of create.
							if(params[0].equalsIgnoreCase("-u")){
								type = Role.USER;
								roleName = params[1];
								error = executeCreate(roleName, type);
							} else if(params[0].equalsIgnoreCase("-g")){
								type = Role.GROUP;
								roleName = params[1];
								error = executeCreate(roleName, type);
							} else error = "Wrong role type specified";
						}
					}
				}
				break;
			}
			case 'd' :{
//				destroy name
				if(checkCommand(command, 5)){
					// destroy removes exactly one role per call.
					if(params == null || params.length != 1)
						error = "Specify the name of the role to be deleted";
					else
						error = executeDestroy(params[0]);
				}
				break;
			}
			case 'a' :{
//				addmember [-r] group role
				if(checkCommand(command, 6)){
					// addmember and authorization share the letter; each inner branch ends with
					// break, so only one of them runs.
					if(params == null || params.length <= 0){
						error = "Wrong parameters number";
					} else {
						// Two tokens add a basic member; three tokens need -r first to add a
						// required member.
						if(params.length == 2)
							error = executeAddMember(params[0], params[1], false);
						else if(params.length == 3){
							if(params[0].equalsIgnoreCase("-r")){
								error = executeAddMember(params[1], params[2], true);
							} else 
								error = NLS.fmt("Wrong parameter: {0}", params[0]);
						} else 
							error = "Wrong parameters number";
					}
					break;
				}
//				authorization user
				if(checkCommand(command, 9)){
					// authorization takes exactly one user name, looked up by its "username"
					// property.
					if(params == null || params.length != 1)
						error = "Wrong parameters number";
					else
						error = executeAuthorization(params[0], writer);
					break;
				}
				break;
			}
			case 's' :{
//				setuseradmin [ServiceID]
				if(checkCommand(command, 8)){
					// Without arguments the registered UserAdmin services are listed and nothing
					// extra is printed, so error is cleared first.
					if(params == null || params.length == 0){
						error = null;
						executeListUserAdmins(writer);
					} else {
						if(params.length != 1){
							error = "Wrong parameters number";
						} else {
							// The ServiceID is parsed as decimal; input that is not a number is
							// reported as a wrong parameter.
							try {
								// Parsing in radix 10 means "12" selects the service whose
								// service.id is 12.
								error = executeChangeUserAdmin(Long.parseLong(params[0], 10));
							} catch (NumberFormatException nfe) {
								error = NLS.fmt("Wrong parameter: {0}", params[0]);
							}
						}
					}
				}
			}
		}
		// Both failure and success messages reach the writer here, because the execute methods
		// return both through the same string.
		if(error != null)
			writer.println(error);
	}

	/** 
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getCommandsInfo()
	 */
	public CommandInfo[] getCommandsInfo() {
		// Built on first use; executeCommand reaches it through checkCommand before any command
		// runs.
		if (COMMANDS_INFO == null) {
			// Ten entries; the index of each is the one executeCommand passes to checkCommand, so
			// reordering them changes which command each branch accepts.
			COMMANDS_INFO = new CommandInfo[10];
			COMMANDS_INFO[0] = new CommandInfo(new String[]{"list", "ls"}, 
				"Lists all roles", new String[]{
				"[-t], [-T]", "Tree view",
				"[-u], [-U]", "Lists only users",
				"[-g], [-G]", "Lists only groups",
				"[role]", "Lists the public information for this Role"});

			COMMANDS_INFO[1] = new CommandInfo(new String[]{"put"},
				"Puts/updates a Property/Credential of the specified Role/User", new String[]{
				"[-c], [-C]",	"This is a Credential",
				"[-b], [-B]",	"From byte-array type",
				"[-d], [-D]",	"Input is in DEC format {byte {byte}} (only for byte-arrays). If it is not specified the format is HEX {XX  {XX}}",
				"[-s], [-S]",	"Input is in String format (only for byte-arrays). The specified String will be converted in byte-array",
				"role",			"The Role. Must be User or Group if -c has been specified",
				"name",			"The name of the Property/Credential",
				"[value]",		"A new Value for the Property/Credential. If it is not specified then an empty string/byte-array will be added"});
			
			COMMANDS_INFO[2] = new CommandInfo(new String[]{"get"},
				"Gets the value of the specified Property/Credential of the specified Role/User", new String[]{
				"[-c], [-C]",		"This is a Credential",
				"[-d], [-D]",		"Print byte-arrays in DEC format",
				"role", 			"The Role. Must be User or Group if -c has been specified",
				"[name]",			"The name of the Property/Credential. All if it is not specified"});

			COMMANDS_INFO[3] = new CommandInfo(new String[]{"remove", "rem"},
				"Removes the specified Property/Credential of the specified Role/User", new String[]{
				"[-c], [-C]",		"This is a Credential",
				"role", 			"The Role. Must be User or Group if -c has been specified",
				"name",				"The name of the Property/Credential"});
			
			COMMANDS_INFO[4] = new CommandInfo(new String[]{"create", "new"},
				"Creates a new Role/User/Group", new String[]{
				"[-u], [-U]",		"This is an User",
				"[-g], [-G]",						"This is a Group",
				"name",								"A name for the Role(User/Group)"});

			COMMANDS_INFO[5] = new CommandInfo(new String[]{"destroy"}, 
				"Deletes the specified Role", new String[]{
				"name",								"The name of the Role"});

			COMMANDS_INFO[6] = new CommandInfo(new String[]{"addmember", "addm"},
				"Adds the specified Role to the specified Group. Hint: You may use "
					+"list command with option -t to check for cycles", new String[]{
				"[-r], [-R]",		"Adds as a Required member or as a basic if this option is not specified",
				"group",								"The Group to which to add",
				"role",									"The Role to be added"});

			COMMANDS_INFO[7] = new CommandInfo(new String[]{"removemember", "remm"},
				"Removes the specified Role from the specified Group", new String[]{
				"group",							"The Group",
				"role",								"The Role"});

			COMMANDS_INFO[8] = new CommandInfo(new String[]{"setuseradmin", "setua"},
				"Changes the UserAdmin service which to be edited. If there is "
					+"no parameter specified - lists all UserAdmin services", new String[]{
				"[ServiceID]",						"The ID of the UserAdmin service"});

			COMMANDS_INFO[9] = new CommandInfo(new String[]{"authorization", "autho"},
				"Prints all roles currently implied by the specified User", new String[]{
				"user",								"The User"});
		}
		return COMMANDS_INFO;
	}

	/**
	 * Returns an error message or null; all listing output goes straight to writer.
	 */
	private final String executeList(String param, PrintStream writer){
		String error = isUserAdminAvailable();
		if(error != null) return error;
		try{
			boolean flag = true;
			Role[] roles = null;
			// Tree view: each role becomes an index into roles, and group membership becomes
			// arrays of indices, so printTree can walk the hierarchy without more service calls.
			if(param != null && param.equalsIgnoreCase("-t")){
				roles = ua.getRoles(null);
				if(roles == null || roles.length == 0)
					error = "There are no roles in the UserAdmin";
				else {
					// isNotRoot marks users, plain roles and every role that appears as a member,
					// so the remaining entries are groups that belong to no group, and those are
					// the tree roots.
					boolean[] isNotRoot = new boolean[roles.length];
					boolean[] allPrinted = new boolean[roles.length];
					boolean[] printed = new boolean[roles.length];
					int[] printPath = new int[roles.length];
					// members[i][0] holds indices of basic members and members[i][1] of required
					// members; entries stay null for non-groups and for groups with no such
					// members.
					int[][][] members = new int[roles.length][2][];// 0 - Basic 1 - Required	
					
					// A member is matched to its index by comparing names with each entry of
					// roles, and the first match is taken.
					for(int i=0; i<roles.length; i++){
						if(roles[i].getType() == Role.GROUP){
							for(int j=0; j<2; j++){
								Role[] mems = (j==0)?((Group)roles[i]).getMembers():((Group)roles[i]).getRequiredMembers();
								if(mems != null && mems.length > 0){
									members[i][j] = new int[mems.length];
									for(int k=0; k<mems.length; k++){
										for(int l=0; l<roles.length; l++){
											if(mems[k].getName().equals(roles[l].getName())){
												isNotRoot[l] = true;
												members[i][j][k] = l;
												break;
												
											}
										}
									}
								}
							}
						} else {
							// A non-group role is never a root, even when it belongs to no group.
							isNotRoot[i] = true;
						}
					}
					
					writer.print("Tree(s)");
					PCommandsUtils.printChars(writer, ' ', 33, false);
					writer.println("Member type");
					PCommandsUtils.printChars(writer, '-', 79, true);
					// Each root starts a tree at depth 0 with printPath[0] set to its index.
					for (int i=0; i<isNotRoot.length; i++){
						if(!isNotRoot[i]){
							printPath[0] = i;
							printTree(i, 0, false, false, roles, members, allPrinted, printed, printPath, writer);
						}
					}

					// groups not reached from any root (e.g. members of a cycle)
					while(true){
						// Repeats until every group has been printed; groups reachable only
						// through a cycle have no root, so one of them is printed as a root here,
						// and each call sets printed for its start index, so the loop ends.
						int i;
						for (i=0; i<printed.length; i++)
							if(!printed[i] && roles[i].getType() == Role.GROUP) break;
						if(i == printed.length) break;
						printTree(i, 0, false, false, roles, members, allPrinted, printed, printPath, writer);
					}
				}
			} else {
				// With no argument both this block and the groups block run on a single getRoles
				// result; with -u only users are printed here.
				if(param == null || param.equalsIgnoreCase("-u")){
					roles = ua.getRoles(null);
					writer.print("Users:");
					if(roles == null || roles.length == 0) writer.println(" <none>");
					else {
						writer.println();
						for(int i=0; i<roles.length; i++)
							if(roles[i].getType() == Role.USER)
								writer.println("  ".concat(roles[i].getName()));
					}
					flag = false;
				}
				if(param == null || param.equalsIgnoreCase("-g")){
					// Fetches the roles only when -g was given, since with no argument they were
					// fetched above.
					if(param != null && roles == null)
						roles = ua.getRoles(null);
					writer.print("Groups:");
					if(roles == null || roles.length == 0) writer.println(" <none>");
					else {
						writer.println();
						for(int i=0; i<roles.length; i++)
							if(roles[i].getType() == Role.GROUP)
								writer.println("  ".concat(roles[i].getName()));
					}
					flag = false;
				}
				// flag is false after -u, -g or no argument, and plain Roles are then listed under
				// a header printed only if one exists; otherwise param is taken as a role name.
				if(!flag){
					boolean rolesPrinted = false;
					for(int i=0; roles != null && i<roles.length; i++){
						if(roles[i].getType() == Role.ROLE){
							if(!rolesPrinted){
								writer.println("Roles:");
								rolesPrinted = true;
							}
							writer.println("  "+roles[i].getName());
						}
					}
				} else {
					// Detailed view of one role: its type, its properties and, for a Group, its
					// basic and required members.
					Role role = ua.getRole(param);
					if(role == null) 
						error = NLS.fmt("No such role: {0}", param);
					else {
						int type = role.getType();
						switch(type){
							case Role.ROLE : {
								writer.print("Role: "); break;
							}
							case Role.USER : {
								writer.print("User: "); break;
							}
							case Role.GROUP : {
								writer.print("Group: "); break;
							}
							default : {
								error = NLS.fmt("Unknown role type={0}", Integer.toString(type));
							}
						}
						if(error == null){
							writer.println(role.getName());
							Dictionary props = role.getProperties();
							writer.print("Properties:");
							if(props == null || props.size() == 0) writer.println(" <none>");
							else {
								writer.println();
								printProperties(props, null, false, writer);
							}
							if(type == Role.GROUP){
								writer.println("  Members:");
								Role[] members = null;
								writer.print("    Basic:");
								members = ((Group)role).getMembers();
								if(members==null || members.length == 0) writer.println(" <none>");
								else {
									writer.println();
									printMembers(members, writer);
								}
								writer.print("    Required:");
								members = ((Group)role).getRequiredMembers();
								if(members==null || members.length == 0) writer.println(" <none>");
								else {
									writer.println();
									printMembers(members, writer);
								}
							}
						}
					}
				}
			}
		} catch(InvalidSyntaxException ise){
		}
		return error;
	}

	/**
	 * Returns the success message preset below unless createRole gives null, which the message
	 * attributes to a role that may already exist.
	 */
	private final String executeCreate(String name, int type){
		String error = isUserAdminAvailable();
		if(error != null) return error;
		error = NLS.fmt("Role {0}  successfully created", name);
		Role role = ua.createRole(name, type);
		if(role == null)
			error = NLS.fmt("Unable to create role: {0}. May be it already exists", name);
		else if(type == Role.USER){
			// Users get "username" set to their own name so that executeAuthorization can later
			// find them through getUser.
			Dictionary props = role.getProperties();
			props.put(USERNAME, name);
		}
		return error;
	}

	private final String executeDestroy(String name){
		String error = isUserAdminAvailable();
		if(error != null) return error;
		// removeRole returns false when the role is absent or cannot be removed, and both cases
		// give the same message.
		if(ua.removeRole(name))
			error = NLS.fmt("Role {0} successfully removed", name);
		else 
			error = NLS.fmt("The role {0} do not exists or can not be removed", name);
		return error;
	}

	/**
	 * Checks in order that the group exists and is a Group and that the role exists, then adds it
	 * as a basic or required member.
	 */
	private final String executeAddMember(String addTo, String toAdd, boolean addAsRequired){
		String error = isUserAdminAvailable();
		if(error != null) return error;
		Role group = ua.getRole(addTo);
		if(group == null)
			error = NLS.fmt("Group: {0} do not exists", addTo);
		else if(group.getType() != Role.GROUP)
			error = NLS.fmt("Role {0} is not a group", addTo);
		else {
			Role role = ua.getRole(toAdd);
			if(role == null)
				error = NLS.fmt("Role {0} do not exists", toAdd);
			else {
//бага: не проверява дали отиде където не трябва - напр цикъл. Ако се намира изходно ниво и в под-йерархията да съдържа цикъл тогава добавя!
				boolean success = (addAsRequired)?((Group)group).addRequiredMember(role):((Group)group).addMember(role);
				if(!success)
					error = NLS.fmt("Role {0} is already added to Group: {1}", toAdd, addTo);
			}
			// error is still null only after a successful add, when role is known to be non-null,
			// so role.getType() is reached only in that case.
			if(error == null)
				error = NLS.fmt("{0}: {1} added to Group: {2}", getStringType(role.getType()), toAdd, addTo);
		}
		return error;
	}

	private final String executeRemoveMember(String groupName, String roleName){
		String error = isUserAdminAvailable();
		if(error != null) return error;
		Role group = ua.getRole(groupName);
		if(group == null)
			error = NLS.fmt("Group: {0} do not exists", groupName);
		else if(group.getType() != Role.GROUP)
			error = NLS.fmt("Role {0} is not a group", groupName);
		else {
			Role role = ua.getRole(roleName);
			if(role == null)
				error = NLS.fmt("Role {0} do not exists", roleName);
			else {
				// Removes the role from the group through removeMember; on success the message
				// names the member's type.
				boolean success = ((Group)group).removeMember(role);
				if(!success)
					error = NLS.fmt("Role {0} is not added to Group: {1}", roleName, groupName);
				else
					error = NLS.fmt("{0}:  {1} removed from Group: {2}",
							getStringType(role.getType()), roleName, groupName);
			}
		}
		return error;
	}

 	/**
 	 * Prints the current service, then one row per registered UserAdmin with service id, bundle id
 	 * and location in columns 10 and 9 characters wide.
 	 */
 	private final void executeListUserAdmins(PrintStream writer){
 		ServiceReference[] srefs = null;
 		if(ua == null)
 			writer.println("Currently there is no active UserAdmin"); 
 		else
 			writer.println(NLS.fmt("Currently active UserAdmin is registered with ServiceID={0} by bundle with BundleID={1}",
 				Long.toString(uaServiceID), Long.toString(uaSRef.getBundle().getBundleId())));
 		// Any exception from this fixed objectClass filter is swallowed, and srefs stays null,
 		// which is reported as no services.
 		try{
 			srefs = bc.getServiceReferences(UserAdmin.class.getName(), 
 				"(objectClass="+UserAdmin.class.getName()+")");
 		} catch(InvalidSyntaxException ise){
 		}
 		if(srefs == null || srefs.length ==0){
 			writer.println("There are no UserAdmin services registered");
 		} else {
 			writer.println("Currently registered UserAdmin services:");
 			writer.print("ServiceID ");
 			writer.print("BundleID ");
 			writer.println("Location ");
 			PCommandsUtils.printChars(writer, '-', 79, true);
 			for(int i=0; i<srefs.length; i++){
 				String serviceIDS = null;
 				String bundleIDS = null;
 				// "service.id" is a Long set by the framework; the following padding assumes the
 				// id takes at most 10 characters.
 				writer.print(serviceIDS =  ((Long)srefs[i].getProperty("service.id")).toString());
 				PCommandsUtils.printChars(writer, ' ', 10-serviceIDS.length(), false);
 				writer.print(bundleIDS = String.valueOf(srefs[i].getBundle().getBundleId()));
 				PCommandsUtils.printChars(writer, ' ', 9-bundleIDS.length(), false);
 				writer.println(srefs[i].getBundle().getLocation());
 			}
 		}
 	}
 	
 	/**
 	 * Looks the services up through securityUtil, keeps the one whose service.id matches, and
 	 * replaces ua, uaSRef and uaServiceID together.
 	 */
 	private final String executeChangeUserAdmin(long serviceID){
 		String error = null;
 		if(serviceID == uaServiceID)
 			error = "This UserAdmin is currently active";
 		else{
 			ServiceReference[] srefs = null;
 			try{
 				srefs = securityUtil.getServiceReferences(UserAdmin.class.getName(), 
 					"(objectClass="+UserAdmin.class.getName()+")", bc);
 			} catch(InvalidSyntaxException ise){
 			}
 			if(srefs == null || srefs.length ==0){
 				error = "There are no UserAdmin services registered";
 			} else {
 				// The loop stops at the first match, because setting error ends the loop
 				// condition.
 				for(int i=0; i<srefs.length && error==null; i++){
 					if(((Long)srefs[i].getProperty("service.id")).longValue() == serviceID){
 						ua = (UserAdmin)securityUtil.getService(srefs[i], bc);
 						uaSRef = srefs[i];
 						uaServiceID = serviceID;
 						error = "Active UserAdmin service has been changed";
 					} 
 				}
 				if(error == null)
 					error = NLS.fmt("There is no UserAdmin services registered with ServiceID={0}", Long.toString(serviceID));
 			}
 		}
		return error;
	}

	/**
	 * Resolves the role, picks its credentials (-c) or properties, then prints one entry or the
	 * whole dictionary through printProperties.
	 */
	private final String executePrintPropsCreds(String roleName,
			String propName, boolean isCredential, boolean isDECFormat, PrintStream writer){

		String error = isUserAdminAvailable();
		if(error != null) return error;
		Role role = ua.getRole(roleName);
		if(role == null){
			error = NLS.fmt("Role {0} do not exists", roleName);
		} else {
			Dictionary dict = null;
			if(isCredential){
				if(role.getType() != Role.USER && role.getType() != Role.GROUP){
					error = "You must specify User or Group in order to get a credential(s)";
				} else {
					// Casting to User also serves Groups, because Group extends User in the
					// UserAdmin API.
					dict = ((User)role).getCredentials();
					if(dict.size() == 0)
						error = "There are no any credentials for this role";
				}
			} else {
				dict = role.getProperties();
				if(dict.size() == 0)
					error = "There are no any properties for this role";
			}
			if(error == null){
				// Checking the value first gives a message naming the missing key instead of a
				// table row for it.
				if(propName != null) {			//get one property
					Object value = dict.get(propName);
					if(value == null){
						error = NLS.fmt("There is no {0}{1} in {2}: {3}", new Object[]{
								isCredential ?"credential: ":"property: ",
								propName, getStringType(role.getType()), roleName});
					} else {
						printProperties(dict, propName, isDECFormat, writer);
					}
				} else {						//get all properties
					writer.println(NLS.fmt("{0} for {1}: {2}", isCredential?"Credentials":"Properties",
							getStringType(role.getType()), roleName));
					printProperties(dict, null, isDECFormat, writer);
				}
			}
		}
		return error;
	}

	private final String executeRemovePropCred(String roleName,
			String propName, boolean isCredential){

		String error = isUserAdminAvailable();
		if(error != null) return error;
		Role role = ua.getRole(roleName);
		if(role == null){
			error = NLS.fmt("Role {0} do not exists", roleName);
		} else {
			Dictionary dict = null;
			if(isCredential){
				if(role.getType() != Role.USER && role.getType() != Role.GROUP){
					error = "You must specify User or Group in order to remove a credential(s)";
				} else {
					dict = ((User)role).getCredentials();
					if(dict.size() == 0)
						error = "There are no any credentials for this role";
				}
			} else {
				dict = role.getProperties();
				if(dict.size() == 0)
					error = "There are no any properties for this role";
			}
			if(error == null){
				// The key must be present before remove is called, so a missing name is reported
				// with the role type and name.
				Object value = dict.get(propName);
				if(value == null){
					error = NLS.fmt("There is no {0}{1} in {2}: {3}", new Object[]{
							isCredential?"credential: ":"property: ",
							propName, getStringType(role.getType()), roleName});
				} else {
					dict.remove(propName);
					error = NLS.fmt("{0}{1} has been removed from {2}: {3}", new Object[]{
							(isCredential?"Credential: ":"Property: "),
							propName, getStringType(role.getType()), roleName});
				}
			}
		}
		return error;
	}

	/**
	 * Parses "[-c] [-b [-d|-s]] role name [value...]" and stores a String or byte-array value in
	 * the role's properties or credentials.
	 */
	private final String executePut(String[] params){
		String error = isUserAdminAvailable();
		if(error != null) return error;
		boolean isCred = false;
		boolean isArr = false;
		boolean isDEC = false;
		boolean isSTR = false;
		String roleName = null;
		String propName = null;
		Object propValue = null;
		// lastFound is the index of the last flag seen, and the role name is expected right after
		// it.
		int lastFound = 0;
		int valueLength = 0;
//Retrieve all command params and detect wrong formats
		for(int i=0; i<params.length; i++){
			if(params[i].equalsIgnoreCase("-c")){
				if(isCred){
					error = "Duplicate parameter";
					break;
				} else {
					isCred = true;
					lastFound = i;
				}
			} else if(params[i].equalsIgnoreCase("-b")){
				if(isArr){
					error = "Duplicate parameter";
					break;
				} else {
					isArr = true;
					lastFound = i;
				}
			} else if(params[i].equalsIgnoreCase("-d")){
				if(isDEC){
					error = "Duplicate parameter";
					break;
				} else if(isSTR){
					error = "Option -s already specified";
					break;
				} else {
					isDEC = true;
					lastFound = i;
				}
			} else if(params[i].equalsIgnoreCase("-s")){
				if(isSTR){
					error = "Duplicate parameter";
					break;
				} else if(isDEC){
					error = "Option -d already specified";
					break;
				} else {
					isSTR = true;
					lastFound = i;
				}
			}
		}
		// -d and -s only change how byte values are read, so they are rejected without -b.
		if((isDEC || isSTR) && !isArr)
			error = "You can not specify -d or -s without -b option";
		if(error == null){
//General checks - this procedure is valid for both byte-arrays and not
			if(isCred || isArr) lastFound++;
			// When a flag was seen, lastFound moves one past it; without flags it stays 0 and
			// params[0] is the role. Example: "-c -b -d bob key 1 2" gives lastFound 2, then role
			// "bob" at 3, name "key" at 4 and valueLength 7-5 = 2.
			if(lastFound >= params.length){
				error = "Not enough parameters";
			} else {
				roleName = params[lastFound];
				lastFound++;
				if(lastFound >= params.length){
					error = "Not enough parameters";
				} else {
					propName = params[lastFound];
					lastFound++;
					if(lastFound < params.length)
						valueLength = params.length - lastFound;
				}
				Role role = ua.getRole(roleName);
				if(role == null){
					error = NLS.fmt("Role {0} do not exists", roleName);
				} else {
					Dictionary dict = null;
					if(isCred){
						if(role.getType() != Role.USER && role.getType() != Role.GROUP){
							error = "You must specify User or Group in order to put a credential";
						} else {
							dict = ((User)role).getCredentials();
						}
					} else {
						dict = role.getProperties();
					}
					if(error == null){
//Specific checks
					if(!isArr){				//not a byte-array
						if(valueLength == 0) propValue = "";
						else if(valueLength == 1) propValue = params[lastFound];
						else error = "Too many parameters";
					} else {
						if(isSTR){
							if(valueLength == 0) 
								propValue = new byte[0];
							else if(valueLength == 1)
								propValue = params[lastFound].getBytes();
							else
								error = "Wrong parameters number";
						} else {
							// Without -s each value token is one byte, read in decimal with -d and
							// in hex otherwise, so "put -b bob key 0A ff" stores two bytes.
							propValue = new byte[valueLength];
							for(int i=lastFound; i<params.length && error == null; i++){
								try{
									int j = Integer.parseInt(params[i], isDEC?10:16);
									// The range [-128, 255] allows signed and unsigned forms; both
									// 255 and -1 are stored as byte 0xFF by the cast.
									if(j < -128 || j > 255)
										error = "Wrong value for array element. Must be in interval [-128; 255] in DEC or [00; FF] in HEX";
									else
										((byte[])propValue)[i-lastFound] = (byte)j;
								}catch(NumberFormatException e){
									error = "Number format error";
								}
							}
						}
					}
					if(error == null)
						dict.put(propName, propValue);
					}
				}
			}
		}
		return error;
	}

	/**
	 * Finds the user through its "username" property and prints every role name its Authorization
	 * implies.
	 */
	private final String executeAuthorization(String userName, PrintStream writer){
		String error = isUserAdminAvailable();
		if(error != null) return error;
		// Only users whose "username" property equals userName are found here, as executeCreate
		// sets it for users it creates.
		User user = ua.getUser(USERNAME, userName);
		if(user == null){
			error = NLS.fmt("User: {0} do not exists", userName);
		} else {
			Authorization autho = ua.getAuthorization(user);
			String[] implied = autho.getRoles();
			if (implied == null || implied.length == 0) 
				error = NLS.fmt("There are no roles implied by User: {0}", userName);
			else {
				writer.println(NLS.fmt("User: {0} implies:", userName));
				for(int i=0; i<implied.length; i++)
					writer.println("  "+implied[i]);
			}
		}
		return error;		
	}
	
 	/**
 	 * Compares the lowercased command with every name of the given COMMANDS_INFO entry; for
 	 * example "LS" matches entry 0.
 	 */
 	private final boolean checkCommand(String command, int commandsInfoIndex){
 		command = command.toLowerCase();
		// getCommandsInfo is called here so the table exists even if the host never asked for it.
		String[] commandNames = getCommandsInfo()[commandsInfoIndex].getNames();
		for(int i=commandNames.length-1; i>=0; i--)
			if(command.equals(commandNames[i])) return true;
		return false;
	}
 	
 	private final String getStringType(int type){
 		return (type==Role.ROLE)?"Role":(type==Role.USER)?"User":(type==Role.GROUP)?"Group":"Unknown"; 
 	}

 	private final void printMembers(Role[] members, PrintStream writer){
 		int type;
		for(int i=0; i<members.length; i++){
			type = members[i].getType();
			writer.println("      "+members[i].getName()+
			    " ("+getStringType(type)+")");
		}
 	}

 	/**
 	 * Prints one row for roles[currentIndex] and then recurses into its basic and then its
 	 * required members. printPath holds the indices of the ancestors on the current path, and
 	 * allPrinted[a] becomes true while the last child of ancestor a is being printed, so deeper
 	 * rows draw blanks instead of "|" under finished branches.
 	 */
 	private final void printTree(int currentIndex, int offset, boolean basic, 
 		boolean last, Role roles[], int[][][] members, boolean[] allPrinted, 
 		boolean[] printed, int[] printPath, PrintStream writer){
 		int i;
 		writer.print(' ');
 		writer.print(' ');
 		String roleName = roles[currentIndex].getName();
 		// Depth 0 rows have no connector; deeper rows draw one column pair for each ancestor above
 		// the parent, then "\-" for a last child or "|-" for others.
 		if(offset != 0){
	 		for(i=0; i<offset-1; i++){ //position for connectors
	 			if(!allPrinted[printPath[i]]){
	 				writer.print('|');
	 				writer.print(' ');
	 			} else {
	 				writer.print(' ');
	 				writer.print(' ');
	 			}
	 		}
			writer.print((last)?'\\':'|');
			writer.print('-');
 		}
 		writer.print(roleName);
 		// Names fill a 40-column field counting the two leading spaces and two per level; for
 		// depth 2 and name "admins", 2*2+2+6 = 12, so 28 spaces follow.
 		if(offset*2+2+roleName.length()>40)
 			writer.print(' ');
 		else
	 		PCommandsUtils.printChars(writer, ' ', 40-(offset*2+2+roleName.length()), false);
//		checking for cycles
 		for(i=0; i<offset; i++){
 			// A role already on the current path means a cycle; the row ends with an error and the
 			// branch stops without marking the role printed.
 			if(printPath[i] == currentIndex){
				writer.println("ERROR! Cycle detected!");
				return;
			}
		}
		
		if(offset != 0)
			writer.println((basic?"Basic ":"Required ")+getStringType(roles[currentIndex].getType()));
		else {
			writer.println("Root (This group is not a member)");
		}
		// Marks the role printed so the loop in executeList does not start another tree from it.
		printed[currentIndex] = true;
		// Records this role on the path so its descendants can look up its allPrinted flag and
		// check for cycles.
		printPath[offset] = currentIndex;
		// Reset before the children are walked, so a connector is drawn under this role until its
		// last child comes.
		allPrinted[currentIndex] = false;
		if(roles[currentIndex].getType() == Role.GROUP){
			for(int j=0; j<2; j++){
				if(members[currentIndex][j] != null){
					for(i=0; i<members[currentIndex][j].length; i++){
						// A basic member is last only when there are no required members;
						// otherwise the last required member is the last child.
						boolean last_ = (i==members[currentIndex][j].length-1) && 
							((j==1) || 
							(j==0 && (members[currentIndex][1]==null || members[currentIndex][1].length==0)));
								
						// Set before each child is printed, so the child's own subtree sees
						// whether this role still has children to come.
						allPrinted[currentIndex] = last_;
						printTree(members[currentIndex][j][i], offset+1, j==0, 
							last_, roles, members, allPrinted, printed, printPath, writer);
					}
				}
			}
		}
 	}

	/**
	 * Prints a table header, then either the single entry for key or every entry sorted by name.
	 */
	private final void printProperties(Dictionary dict, String key, boolean dec,
			PrintStream writer){

		writer.print("Name");
		PCommandsUtils.printChars(writer, ' ', 35, false);
		writer.print("Type ");
		writer.print("Length ");
		writer.println("Value");
		PCommandsUtils.printChars(writer, '-', 79, true);
		// A given key is printed even if absent, and printProperty then reports that property as
		// missing.
		if(key != null)
			printProperty(key, dict.get(key), dec, writer);
		else {
			// Dictionaries with more than one entry are sorted; a single entry is printed
			// directly.
			if(dict.size() > 1){
				String [] keys = new String[dict.size()];
				int i=0;
				int size = 0;	// for malformed dics
				boolean allOK = true;
				// Non-String keys are reported and left as null in keys, and size counts only the
				// good ones.
				Enumeration keysEnum = dict.keys();
				while(keysEnum.hasMoreElements()){
					try{
						keys[i] = (String)keysEnum.nextElement();
						size++;
					} catch(ClassCastException cce){
						writer.println("  Prop/cred with wrong key detected!");
						keys[i] = null;
						allOK = false;
					}
					i++;
				}
				// Copies the valid keys into an array of exact length so that sorting and lookup
				// never see a null.
				if(!allOK){		//sometimes dictionary has malformed keys!
					int j = 0;
					String[] temp = new String[size];
					for(i=0; i<keys.length; i++){
						if(keys[i] != null) temp[j++] = keys[i];
					}
					keys = temp;
				}
				
				// Sorts the names so the listing order does not depend on the dictionary's
				// enumeration order.
				PCommandsUtils.sort(keys, true, false);
				for(i=0; i<keys.length; i++){
					printProperty(keys[i], dict.get(keys[i]), dec, writer);
				}
			} else {
				// Only one key exists here, since callers skip or reject empty dictionaries before
				// calling this method.
				Enumeration keysEnum = dict.keys();
				try{
					key = (String)keysEnum.nextElement();
					printProperty(key, dict.get(key), dec, writer);
				} catch(ClassCastException cce){
					writer.println("  Prop/cred with wrong key detected!");
				}
			}
		}
	}

	/**
	 * One row in columns matching the header: name padded to 39, a 5-character type, the length
	 * padded to 7, so the value starts at column 51 (39+5+7).
	 */
	private final void printProperty(String name, Object value, boolean dec, PrintStream writer){
		writer.print(name);
		// Names longer than 39 characters take their own line, and the row continues after 39
		// spaces.
		if(name.length()>39){
			writer.println();
			PCommandsUtils.printChars(writer, ' ', 39, false);
		} else
			PCommandsUtils.printChars(writer, ' ', 39-name.length(), false);
		if(value == null)
			writer.println("No such property/credential!");
		else {
			String lengthS = null;
			// Only String and byte[] values are printed; any other type gives a warning row.
			if(value instanceof String){
				writer.print("Str  ");
				writer.print(lengthS = String.valueOf(((String)value).length()));
				// printSpaces pads the length column, and the offset it returns is passed to
				// fillColumn to lay out the value.
				int off = PCommandsUtils.printSpaces(writer, 7, lengthS.length()); 
				if(((String)value).length() == 0)
					writer.println("<empty>");
				else{
					PCommandsUtils.fillColumn(writer, 51, (String)value, off);
				}
			} else if(value instanceof byte[]){
				writer.print("Bin  ");
				byte[] bytes = (byte[])value;
				writer.print(lengthS = String.valueOf(bytes.length));
				int off = PCommandsUtils.printSpaces(writer, 7, lengthS.length());
				if(bytes.length == 0)
					writer.println("<empty>");
				else if(dec){
					// Decimal mode prints each byte unsigned and right-aligned in 3 characters,
					// separated by spaces.
					StringBuffer sb = new StringBuffer(bytes.length*4);
					int bytei;
					for (int i=0;i<bytes.length;i++) {
						// Masking with 0xFF turns byte -1 into 255 rather than -1.
						bytei = bytes[i] & 0xFF;
						if(bytei < 100){	//always printed 3-col columns
							sb.append(' ');
							if(bytei < 10)	//always printed 3-col columns
								sb.append(' ');
						}
						sb.append(bytei);
						if(i<bytes.length-1) sb.append(' ');
					}
					PCommandsUtils.fillColumn(writer, 51, sb.toString(), off);
				} else {
					// Hex mode prints 8 bytes per row, then their characters; every row after the
					// first is indented 50 spaces.
					int i=0, j, index, nibble, bytei;
					for(; i<bytes.length; i+=8){
						if(i>7)//indent of the following rows is 50
	 						PCommandsUtils.printChars(writer, ' ', 50, false);

						j=0;
						index = i;
						while(j<8 && index<bytes.length){
							// Adds a space before every even index except the first of a row,
							// pairing the bytes, for example "4142 4344".
							if(index != i && (index % 2) == 0) writer.print(' ');
							// Each nibble becomes an ASCII hex digit: values 0-9 add 48 ('0') and
							// 10-15 add 55, giving 'A' to 'F'.
							nibble = (bytes[index] & 0xF0) >>> 4;
							writer.print((char)(nibble+((nibble>9)?55:48)));
							nibble = bytes[index] & 0xF;
							writer.print((char)(nibble+((nibble>9)?55:48)));
							index++;
							j++;
						}
						// Pads the hex part to 20 columns: a full row uses 8*2+3 = 19 characters
						// plus one space, and one byte uses 2, leaving 18.
						PCommandsUtils.printChars(writer, ' ', 20-(j*2+(j-1)/2), false);
						j=0;
						index = i;
						while(j<8 && index<bytes.length){
							bytei = bytes[index] & 0xFF;
							// Bytes 32 to 127 are printed as characters and all others as '.'.
							if(bytei>=32 && bytei<=127)
								writer.print((char)bytei);
							else
								writer.print('.');
							index++;
							j++;
						}
						writer.println();
					}
				}
			} else {
				writer.println("Value with wrong type detected. Must be java.lang.String or byte-array");
			}
		}
	}

/**
 * Sets current UserAdmin and its service reference 
 */
 	private final synchronized void setUserAdmin(UserAdmin ua, ServiceReference uaSRef){
 		// Both fields are replaced even when null, so a null service leaves the instance without a
 		// usable UserAdmin.
 		this.ua = ua;
 		this.uaSRef = uaSRef;
 		if(ua != null && uaSRef != null){
	 		isUASetted = true;
 			// The framework stores "service.id" as a Long, which is unboxed here for id
 			// comparisons.
 			uaServiceID = ((Long)uaSRef.getProperty("service.id")).longValue();
 		}
 	}

/**
 * Determines if the UserAdmin is available
 */ 	
 	private final synchronized String isUserAdminAvailable(){
 		// Callers return this message at once, so no UserAdmin method is called while ua is null.
 		if(ua == null)
 			return "UserAdmin is not available";
 		return null;
 	}
 	
/**
 * Returns a service reference for the UserAdmin or null
 */ 	
 	private final synchronized ServiceReference getUserAdminServiceReference(){
 		return uaSRef;
 	}
 	
/**
 * Returns ID of the UserAdmin
 */ 	
 	private final synchronized long getUserAdminServiceId(){
 		return uaServiceID;
 	}
 	
 	/**
 	 * Reports whether setUserAdmin ever received a non-null service and reference; a later call
 	 * with nulls does not reset it.
 	 */
 	private final boolean isUASetted(){
 		return isUASetted;
 	}
}
