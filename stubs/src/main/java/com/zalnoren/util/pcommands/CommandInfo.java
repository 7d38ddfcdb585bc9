/* Stand-in for the platform's command description: the names of a command, its help text and its
 * parameters as (syntax, help text) pairs. */
package com.zalnoren.util.pcommands;

public class CommandInfo {
	private final String[] names;
	private final String description;
	private final String[] params;

	/**
	 * @param names the command name followed by its aliases.
	 * @param description the help text.
	 * @param params (syntax, help text) pairs, or null when the command takes none.
	 */
	public CommandInfo(String[] names, String description, String[] params) {
		this.names = names;
		this.description = description;
		this.params = params;
	}

	public String[] getNames() {
		return names;
	}

	public String getDescription() {
		return description;
	}

	public String[] getParams() {
		return params;
	}
}
