/* Stand-in for the platform's pluggable commands interface: a group of console commands, registered
 * as an OSGi service with the properties "group" and "description". */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

public interface PluggableCommands {
	/** @return the name of the group; the console calls it as the prefix of "group.command". */
	String getGroupName();

	/** @return a one-line description of the group. */
	String getGroupHelpMessage();

	/**
	 * Runs a command of this group.
	 * @param command the command name or alias.
	 * @param params the words after the command; an empty array when none follow.
	 * @param writer the output of the command.
	 */
	void executeCommand(String command, String[] params, PrintStream writer);

	/** @return the commands of the group, for the help. */
	CommandInfo[] getCommandsInfo();
}
