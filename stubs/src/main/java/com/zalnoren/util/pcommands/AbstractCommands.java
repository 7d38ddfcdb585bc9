/* Stand-in for the platform's base of the annotated command groups. Only the classes in ng/ use it
 * and nothing runs them: it carries what they call, with plain bodies. */
package com.zalnoren.util.pcommands;

public abstract class AbstractCommands {
	public AbstractCommands register() {
		return this;
	}

	public void close() {
	}
}
