/*
 * Exposes console commands under the "ua" scope that create, list, inspect, edit and delete OSGi
 * User Admin roles, their properties, credentials and group memberships. Each command first checks
 * that the User Admin reference is present, then looks roles up by name and prints results through
 * the inherited println. The commands do not go live when register is called; register only opens
 * a tracker for the SimpleLogin service. They are registered when that service arrives and closed
 * when it leaves. The same SimpleLogin instance is used by update to turn "password" entries into
 * credentials.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.pcommands.AbstractCommands;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Defines commands to manage the OSGi User Admin Service.
 * The commands are registered once a SimpleLogin service is available.
 */
public class UserAdminCommands extends AnnotatedCommands implements ServiceTrackerCustomizer<SimpleLogin, SimpleLogin>
{


	/**
	 * Set once in the constructor; every command reads it through isUserAdminAvailable before
	 * using it.
	 */
	private UserAdmin 	ua;
	/**
	 * Written by addingService and read by update. It is not cleared in removedService, so it can
	 * still point at a released service.
	 */
	private SimpleLogin sl; // Zalnoren simple login.


	/**
	 * Drives the command lifecycle: it is opened in register and closed in close, and its
	 * callbacks register or unregister the commands.
	 */
	private ServiceTracker<SimpleLogin,SimpleLogin> tracker;

	/**
	 * Constructor.
	 * @param ua The User Admin service
	 * @param ref The service reference of the User Admin service
	 * @param context The bundle context
	 */
	public UserAdminCommands(UserAdmin ua, ServiceReference<UserAdmin> ref, BundleContext context)
	{
		super(context, "ua", "Holds the User Admin Service commands.");
		this.ua = ua;

		// The tracker is only created here. Opening it waits until register, so no callback can
		// fire before the object is fully built.
		tracker = new ServiceTracker<SimpleLogin,SimpleLogin>(context, SimpleLogin.class, this);


	}



	/* Constant name of the base user preference */
	private static final String USERNAME 				= "username";

	/* constants used by user admin to print messages to the console */
	private static final String NO_USER_ADMIN_AVAILABLE = "No User Admin available!";


	/**
	 * Users get a "username" property equal to their name, which is what authorization searches
	 * on. Groups get no properties.
	 */
	@Command(description = "Creates a user or group.")
	public void create(@Option(name = "g", def = "false", description = "If set,creates a group. Otherwise, a user is created.")
	boolean group, @Argument(description = "The name of the user or group to create.")
			String name)
	{
		if (!isUserAdminAvailable()) {
			return;
		}

		boolean user = false; Role role = null;

		if (group) // Create a group
		{
			// User Admin returns null when a role with this name already exists, so a duplicate
			// name ends in the "Unable to create role" message below.
			role = ua.createRole(name, Role.GROUP);
		}
		else // Create a user
		{
			role = ua.createRole(name, Role.USER);
			user = true;
		}



		if (role == null)
		{
			println("Unable to create role: %s", name);
			return;
		}

		// The flag records which branch ran, so only newly created users receive the base
		// preference.
		if (user) // For user - prepare the base preference. Groups don't have any prefs.
		{
        	Dictionary<String, Object> props = role.getProperties();
        	props.put (USERNAME, name);
        }

        println("Role created: %s", name);
	}


	/**
	 * Root groups are printed as trees. Unless -g is given, users that are no basic member of any
	 * group are also printed as flat rows.
	 */
	@Command(description = "Lists roles as a tree.", aliases= {"ls"})
	public void list(@Option(name = "g", def = "false", description = "If set, prints only groups and their members, otherwise prints all users and groups.")
					boolean printOnlyGroups) throws InvalidSyntaxException
	{
		if (!isUserAdminAvailable()) {
			return;
		}

		// Get all roles defined
		Role[] roles = null;
		// A null filter asks for every role; the result can be null when none exist, which the
		// next check handles.
		roles = ua.getRoles (null);

		if (roles == null || roles.length == 0)
		{
			println("No roles available in UserAdmin!");
			return;
		}

		listRoles (roles, printOnlyGroups);
	}



	/**
	 * With -c the role's credentials are shown instead of its properties. A non-null last argument
	 * narrows the output to a single entry.
	 */
	@Command(description = "Prints details about a role.", aliases = {"d"})
	public void details(PrintStream writer,
						@Option(name = "c", def = "false", description = "If set, credentials for the role in the first argument are listed instead of properties.")
						boolean isCredential,
						@Option(name = "d", def = "false", description = "If set, the byte-arrays are printed in DEC format.")
						boolean isDECFormat,
						@Argument(description = "The name of the role.")
						String roleName,
						@Argument(description = "The name of the property/credential to list. Leave empty for all properties/credentials.", required = false)
						String propName)
	{
		if (!isUserAdminAvailable()) {
			return;
		}

		// Control checks
		Role role = ua.getRole (roleName);
		if (role == null)
		{
			println ("Role does not exist: %s", roleName);
			return;
		}

		Dictionary	<String,Object> dict = null;

		// Getting the correct Dictionary
		if (isCredential) // Get credentials
		{
			// Group extends User in the User Admin API, so either type makes the cast on the next
			// step valid. Any other type stops here.
			if (role.getType() != Role.USER && role.getType() != Role.GROUP)
			{
				println("Role type is not valid (user or group)!");
				return;
			}

			// Get the credentials
			dict = ((User)role).getCredentials();

			if (dict.size() == 0)
			{
				println ("No credentials available for role: %s", role.getName());
				return;
			}

		}
		else // Just get and print the properties.
		{
	    	dict = role.getProperties();

	    	if (dict.size() == 0)
	    	{
	    		// An empty property table is not the end for a group: its basic members are still
	    		// listed before returning.
	    		println ("No properties available for role: %s", role.getName());

	    		// Still continue in case of group
	    		if (role instanceof Group)
	    		{
	    			Group toPrintMembers = (Group)role;
	    			println("\nMembers:");

	    			Role[] members =  toPrintMembers.getMembers();
	    			if (members != null)
	    			{
	    				for (int f = 0; f < members.length; f++)
	    				{
	    					println("    %s", members[f].getName()); // Print a roles members.
	    				}
	    			}
	    		}

	    		return;
	    	}
		}


		// Reports a missing name as absent rather than printing an empty row. printProperties is
		// only reached when the value exists.
		if (propName != null) // Certain property
		{
			// Check for existence
			Object value = dict.get(propName);

			if (value == null)
			{
				println ("%s doesn't exist for role %s : %s", isCredential ? "Credential" : "Property", roleName,propName);
			}
			else
			{
				printProperties (dict, propName, isDECFormat);
			}

		}
		else // List all.
		{
			println ("Printing %s for %s : %s", isCredential ? "credentials" : "properties", getStringType(role.getType()) , role.getName());

			printProperties (dict, null, isDECFormat);

			if (role instanceof Group)
			{
				Group toPrintMembers = (Group)role;
				println("\nMembers:");

				Role[] members =  toPrintMembers.getMembers();
				if (members != null)
				{
					for (int f = 0; f < members.length; f++)
					{
						println ("    %s", members[f].getName()); // Print a roles members.
					}
				}
			}
		}


	}


	/**
	 * Each map entry is written into the role's properties, or into its credentials with -c. A
	 * String "password" entry on a user goes to SimpleLogin instead of being stored directly.
	 */
	@Command(description = "Updates a property/credential of the specified role/user.", aliases = {"up"})
	public void  update (PrintStream writer,
						 @Option(name = "c", def = "false", description = "If set, the name argument is treated as a credential.")
						boolean isCred,
						@Argument(description = "The role. Must be user or group if -c has been specified.")
						 String roleName,
						 @Argument(description = "The name of the property/credential.")
						 Map<String,Object> props)
	{
		if (!isUserAdminAvailable()) {
			return;
		}

		Role role = ua.getRole (roleName);
		if (role == null)
		{
			println ("Role does not exist: %s", roleName);
			return;
		}

		Dictionary dict = null;

		if (isCred) {

			if ((role.getType() != Role.USER && role.getType() != Role.GROUP))
			{
				println ("Option -c specified,but no user or group used!");
				return;
			}


			dict = ((User)role).getCredentials();
		}
		else {
			dict = role.getProperties();
		}


		for (String currentPropKey : props.keySet())
		{
			Object currentPropValue = props.get(currentPropKey);

			if (currentPropValue instanceof String)
			{
				SimpleLogin simpleLogin = sl;


				// Only applies when the role is exactly a user, a SimpleLogin is held and the key
				// is "password". For a group, or while no SimpleLogin is known, the password is
				// stored like any other string.
				if (role.getType() == Role.USER && simpleLogin != null && "password".equals(currentPropKey))
				{
					simpleLogin.createCredential ((User)role, (String)currentPropValue);
					continue;
				}
			}

			// Values must be String or byte[]. The first value of another type stops the loop, but
			// entries handled before it have already been written.
			if (!((currentPropValue instanceof String) || (currentPropValue instanceof byte[])))
			{
				println("Property %s = %s not String or Byte array!",currentPropKey,getValueString(currentPropValue));
				return;
			}

			dict.put(currentPropKey,currentPropValue);
		}

	}


	@Command(description = "Removes a role.", aliases = {"rm"})
	public void remove(@Argument(description = "The role to remove.")
						String role)
	{
		if (!isUserAdminAvailable()) {
			return;
		}

		// removeRole returns false when no role has that name, which is the only failure reported
		// here.
		if (ua.removeRole(role))
		{
			println("Role successfully removed: %s", role);
		}
		else
		{
			println("Role %s doesn't exist! Removal unsuccessful.",role);
		}
	}


	/**
	 * Looks the name up in either the credentials or the properties. An empty table, or a name
	 * with no value, is reported and nothing is removed.
	 */
	@Command(description = "Removes a property/credential from a role/user.", aliases = {"rprop"})
	public void removeProperty(@Option(name = "c", def = "false", description = "If set, the property is treated as a credential.")
							   boolean isCredential,
							   @Argument(description = "The role/user whose property to remove.")
	String roleName,
	@Argument(description = "The property name.")
	String propName)
	{
		if (!isUserAdminAvailable()) {
			return;
		}

		// Control checks
		Role role = ua.getRole (roleName);
		if (role == null)
		{
			println ("Role does not exist: %s", roleName);
			return;
		}


		Dictionary<String,Object> dict = null;

		// Getting the correct Dictionary
		if (isCredential) // Remove credentials
		{
			// Same type rule as in details: only users and groups, which both implement User, have
			// credentials.
			if (role.getType() != Role.USER && role.getType() != Role.GROUP)
			{
				println ("Role %s type is not User or Group!", roleName);
				return;
			}

			// Get the credentials
			dict = ((User)role).getCredentials();

			if (dict.size() == 0)
			{
				println ("Role %s has no credentials!", roleName);
				return;
			}

		}
		else // Just the properties.
		{
	    	// Get the properties.
	    	dict = role.getProperties();

	    	if (dict.size() == 0)
	    	{
	    		println ("Role %s has no properties!", roleName);
	    		return;
	    	}
		}


		Object value = dict.get(propName);

		if (value == null)
		{
			println (isCredential ? "No value for credential %s of role %s with type %s" : "No value for property %s of role %s with type %s",
					 propName,
					 roleName,
					 getStringType(role.getType())
					 );
		}
		else
		{
			dict.remove (propName);
			println (isCredential ? "Credential %s successfully removed for role %s with type %s." : "Property %s successfully removed for role %s with type %s.",
					propName,
			 roleName,
			 getStringType(role.getType()));
		}

	}


	@Command(description = "Removes a member from a group.", aliases = {"rmem"})
	public void removeMember(@Argument(description = "The name of the group.")
							 String groupName,
							 @Argument(description = "The name of the role.")
	String roleName)
	{
		if (!isUserAdminAvailable()) {
			return;
		}

		// Control checks
		Role group = ua.getRole (groupName);
		if (group == null)
		{
			println ("Group does not exist: %s", groupName);
			return;
		}

		// The type check guards the Group cast below; a user or a plain role named here is
		// refused.
		if (group.getType() != Role.GROUP)
		{
			println ("Given role is not a group: %s", groupName);
			return;
		}

		Role role = ua.getRole (roleName);

		if (role != null)
		{
			// Only basic or required membership of this exact role is removed. User Admin returns
			// false when the role is not a member.
			boolean success = ((Group)group).removeMember (role);
			if (!success)
			{
				println ("Removal unsuccessful for role %s and group %s.",roleName, groupName);
				return;
			}
			println ("Removed role %s with type %s from group %s.", roleName, getStringType(role.getType()), groupName);

		}
		else
		{
			println ("Role does not exist: %s",roleName);
		}

	}


	/**
	 * The lookup goes by the "username" property, not the role name, so it finds users created by
	 * create and any role carrying that property.
	 */
	@Command(description = "Prints all roles currently implied by the specified username [The username property].", aliases = {"auth"})
	public void authorization(@Argument(description = "The user name of the user.")
							  String userName)
	{
		if (!isUserAdminAvailable()) {
			return;
		}

		// Control checks


		User user = ua.getUser (USERNAME,userName);
		if (user == null)
		{
			println ("User does not exist: %s",userName);
			return;
		}

		// getRoles returns null when the user implies no roles, hence the null check before the
		// length check.
		Authorization autho = ua.getAuthorization (user);

		String[] implied = autho.getRoles();
		if (implied == null || implied.length == 0)
		{
			println ("No rules implied for user: %s", userName);
			return;
		}

		println ("User %s implies the following roles:",userName);
		for (int i = 0; i < implied.length; i++)
		{
			println ("  " + implied[i]);
		}
	}

	/**
	 * With -r the role becomes a required member; otherwise it becomes a basic member. The group
	 * must already exist and have the group type.
	 */
	@Command(description = "Adds a specified role to a specified group.", aliases = {"addm"})
	public void addMember(@Option(name = "r", def = "false", description = "Adds as a Required member instead of a basic one.")
						  boolean required, // required or basic membership
						  @Argument(description = "The group to add to.")
							String addTo,
						  @Argument(description = "The role to add.")
							String toAdd)
	{
		if (!isUserAdminAvailable()) {
			return;
		}

		Role group = ua.getRole (addTo);
		if (group == null)
		{
			println ("Group does not exist: %s", addTo);
			return;
		}

		if (group.getType() != Role.GROUP)
		{
			println ("Specified group: %s does not have a group role.", addTo);
			return;
		}

		Role role = ua.getRole (toAdd);
		if (role == null)
		{
			println ("Role %s does not exist.",toAdd);
			return;
		}

		boolean success = false;

		// User Admin returns false when the role is already a member of that kind, which becomes
		// the "Couldn't add" message.
		success = required ? (((Group)group).addRequiredMember(role)) : ((Group)group).addMember(role);

		if (!success)
		{
			println ("Couldn't add role %s to group %s",toAdd, addTo);
			return;
		}

		println ("Role of type %s with name %s added to group %s", getStringType (role.getType()), toAdd, addTo);

	}



	/**
	 * Builds index-based membership arrays and then prints each root group as a tree. Any groups
	 * left unprinted, which can only be those reachable solely through cycles, are printed
	 * afterwards as extra trees.
	 */
	private void listRoles (Role[] roles, boolean printOnlyGroups)
	{
		// After the loop below, a root is a group that appears in no group's basic or required
		// members. Example: roles [A group, B group, U user] with A containing B and U marks B and
		// U, leaving only A as a root.
		boolean[] isNotRoot = new boolean[roles.length]; // For each role - true if it is a non-root role - a user or a member of a group
		boolean[] allPrinted = new boolean[roles.length];
		boolean[] printed = new boolean[roles.length]; // Marks the roles already printed in a tree
		// Holds the role indices from the current tree root down to the node being printed;
		// printTree reads it to detect cycles.
		int[] printPath = new int[roles.length];

		// Getting all members of all roles.
		int[][][] members = new int[roles.length][2][];
		for (int i = 0; i < roles.length; i++)
		{
			if (roles[i].getType() == Role.GROUP)
			{
				for (int j = 0; j < 2; j++) // Both basic and required members.
				{
					Role[] mems = j == 0 ? (((Group)roles[i]).getMembers()) : (((Group)roles[i]).getRequiredMembers());
					if (mems != null && mems.length > 0)
					{
						members[i][j] = new int[mems.length];

						for (int k = 0; k < mems.length; k++)
						{
							for (int l = 0; l < roles.length; l++)
							{
								// Members are matched to the roles array by name, and the stored
								// value is that role's position in the array.
								if (mems[k].getName().equals(roles[l].getName()))
								{
									isNotRoot[l] = true;
									members[i][j][k] = l; // Save the actual index.
									break;
								}
							}
						}
					}
				}
			}
			else
			{
				isNotRoot[i] = true; // Users cannot contain other roles
			}
		}


		// Print the table header.
		println ("%-40s %s", "Role Tree(s)", "Member type");
		dashLine();


		if (!printOnlyGroups) // Print users and groups
		{
			for (int i = 0; i < roles.length; i++) // Roles with no groups
			{
				// Only users can be flat rows, and only when no group lists them as a basic
				// member. A user that is solely a required member still counts as ungrouped here.
				if (roles[i].getType() == Role.USER)
				{
					// Don't print members of groups.
					boolean hasGroup = false;
					for (int j = 0; j < roles.length; j++)
					{
						if ((roles[j].getType() == Role.GROUP))
						{
							Role[] membersToCheck = ((Group)roles[j]).getMembers();
							if (membersToCheck != null && membersToCheck.length > 0)
							{
								for (Role member : membersToCheck)
								{
									if (member.getType() == Role.USER && member.getName().equals(roles[i].getName()))
									{
										hasGroup = true;
										break;
									}

								}
							}


						}
					}

					if (!hasGroup)
					{
						println ("%-40s %s",roles[i].getName(),getStringType(roles[i].getType()));
					}
				}

			}
		}


		// Every root group, and any group reachable from a root, is printed and marked in printed
		// by these calls.
		for (int i = 0; i < isNotRoot.length; i++)
		{
			if (!isNotRoot[i]) // Root roles.
			{
				printPath[0] = i;
				printTree (i,0,false,roles,members,allPrinted,printed,printPath); // By default - not basic membership to print
			}
		}

		// If something hasn't been present (cycles), print in the rest of iterations
		while (true) // Continue - looking for groups which don't belong to other groups. (Something in cycle)
		{
			int i = 0;
			// Stops at the first group not yet printed. If every group is printed, i reaches the
			// array length and the method returns.
			while (i < printed.length	// Check all roles looking for a GROUP which wasn't printed
					&&
					(roles[i].getType() != Role.GROUP ||  printed[i] ))
						{
							i++;
						}

			if (i == printed.length) // All printed.
			{
				return;
			}

			// Print the remaining group as a new tree.
			printTree (i,0,false,roles,members,allPrinted,printed,printPath); // By default - not basic membership to print;
		}


	}

	/**
	 * With a key, only that entry is printed. Otherwise every entry is printed, with keys sorted
	 * when there is more than one. Values are assumed to be String or byte[], and Length is the
	 * character count or the byte count.
	 */
	private void printProperties (Dictionary<String,Object> dict, String key, boolean dec)
	{
		println("%-40s %-5s %-7s %s", "Name", "Type","Length", "Value");
		dashLine();


		if (key != null) // For just one property
		{
			String length = "0";

			Object value = dict.get (key);


			if (value instanceof String) {
				length = String.valueOf(((String)value).length());
			}
			else
			{
				byte[] bytes = (byte[]) value;
				length = String.valueOf(bytes.length);
			}

			// Type is "Str" for strings and "Bin" for everything else, matching the byte[] cast
			// above.
			println ("%-40s %-5s %-7s %s", key, value instanceof String ? "Str" : "Bin", length ,getValueString(value), dec);
		}
		else
		{
			if (dict.size() > 1)
			{
				String[] keys = new String[dict.size()];
				int i = 0;
				int size = 0;
				// in some framework implementations
				// keys in preferences are not always String
				boolean allOK = true;

				// The generic Enumeration casts each key to String on nextElement, so a key of
				// another type raises ClassCastException here. That slot is left null and i still
				// advances.
				for (Enumeration<String> keysEnum = dict.keys(); keysEnum.hasMoreElements();)
				{
					try
					{
						keys[i] = keysEnum.nextElement();
						size++;
					}
					catch(ClassCastException cce)
					{
						println ("Casting error! Wrong key type in dictionary.");
						keys[i] = null;
						allOK = false;
					}
					i++;
				}

				// Drops the null slots. Example: three keys with one Integer key gives size 2, and
				// temp keeps the two String keys in their original order.
				if (!allOK)
				{
					int j = 0;
					String[] temp = new String[size];
					for (i=0; i < keys.length; i++)
					{
						if (keys[i] != null)
						{
							temp[j++] = keys[i];
						}
					}
					keys = temp;
				}

				PCommandsUtils.sort (keys,true,false);
				for (i = 0; i < keys.length; i++)
				{
					String length = "0";

					Object value = dict.get (keys[i]);

					if (value instanceof String) {
						length = String.valueOf(((String)value).length());
					}
					else
					{
						byte[] bytes = (byte[]) value;
						length = String.valueOf(bytes.length);
					}

					println ("%-40s %-5s %-7s %s", keys[i], value instanceof String ? "Str" : "Bin", length, getValueString(value), dec);
				}
			}
			else // One property printer
			{
				// Callers return on an empty dictionary before calling, so this branch sees
				// exactly one entry.
				Enumeration<String> keysEnum = dict.keys();
				try
				{
					key = keysEnum.nextElement();

					String length = "0";

					Object value = dict.get (key);


					if (value instanceof String) {
						length = String.valueOf(((String)value).length());
					}
					else
					{
						byte[] bytes = (byte[]) value;
						length = String.valueOf(bytes.length);
					}

					println ("%-40s %-5s %-7s %s", key, value instanceof String ? "Str" : "Bin", length ,getValueString(value), dec);


				}
				catch (ClassCastException cce)
				{
					println ("Property credential error - wrong key detected!");
				}
			}

		}
	}



	/**
	 * Prints one role at depth offset, then recurses into its basic members and then its required
	 * members at offset + 1. The basic flag tells the child which kind of membership brought it
	 * there.
	 */
	private void printTree (int currentIndex, int offset, boolean basic, Role[] roles, int[][][] members, boolean[] allPrinted, boolean[] printed, int[] printPath)
	{
		String roleName = roles[currentIndex].getName();

		String toPrint = "";
		if (offset != 0)
		{
			// Builds the indent. Offset 1 gives "\- ", and offset 2 gives three spaces followed by
			// "\- ".
			toPrint = "\\- ";
			for (int i = 0; i < offset - 1; i++)
			{
				toPrint = "   " + toPrint;
			}
		}

		// Cycle check
		for (int i = 0; i < offset; i++)
		{
			if (printPath[i] == currentIndex)
			{
				println("Error: cycle detected in tree!");
				return;
			}
		}

		if (offset != 0)
		{
			// The label joins membership kind and type directly. For example, a user reached as a
			// required member shows "RequiredUser".
			println ("%-40s %s", toPrint + roleName, (basic ? "Basic" : "Required") + getStringType(roles[currentIndex].getType()));
		}
		else
		{
			println ("%-40s %s", toPrint + roleName, "Root (This group is not a member)");
		}

		printed[currentIndex] = true;
		// Written after the cycle check so the path up to this depth holds only this node's
		// ancestors. Deeper slots are overwritten by later calls.
		printPath[offset] = currentIndex;

		allPrinted[currentIndex] = false;

		if (roles[currentIndex].getType() == Role.GROUP)
		{
			for (int j = 0; j < 2; j++) // Both basic and required members.
			{
				if (members[currentIndex][j] != null) // Has members of this kind
				{
					for (int i = 0; i < members[currentIndex][j].length; i++)
					{
						printTree (members[currentIndex][j][i],offset + 1,(j == 0), roles, members, allPrinted, printed, printPath);
					}
				}
			}
		}

	}

	private String getStringType (int type)
	{
		// Maps the User Admin type constants to display text; any other value prints as "Unknown".
		return type == Role.ROLE ? "Role" : (type == Role.USER ? "User" : (type == Role.GROUP ? "Group" : "Unknown"));
	}


	private synchronized boolean isUserAdminAvailable ()
	{
		if (ua == null)
		{
			println (NO_USER_ADMIN_AVAILABLE);

		}

		return ua != null;
	}


	/**
	 * Defers command registration: it only starts tracking SimpleLogin, and addingService performs
	 * the actual registration.
	 */
	@Override
	public AbstractCommands register ()
	{
		this.tracker.open ();
		return this;
	}

	@Override
	public void close()
	{
		// The tracker is closed first so its removal callback can run before the commands are
		// closed here.
		tracker.close();
		super.close();
	}

	@Override
	public SimpleLogin addingService(ServiceReference<SimpleLogin> slRef)
	{
		// Commands are registered only when the service object can actually be obtained. Returning
		// null makes the tracker drop this reference.
		sl = bundleContext.getService(slRef);

		if (sl != null)
		{
			super.register();
		}

		return sl;
	}

	@Override
	public void modifiedService(ServiceReference<SimpleLogin> ref, SimpleLogin service)
	{
		// nothing to do
	}

	@Override
	public void removedService(ServiceReference<SimpleLogin> slRef, SimpleLogin slObj)
	{
		// Unregisters the commands when SimpleLogin goes away and releases the service; the sl
		// field keeps the old reference.
		super.close ();
		bundleContext.ungetService(slRef);
	}


}
