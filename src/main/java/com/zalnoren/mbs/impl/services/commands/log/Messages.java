/*
 * Holds the English help and message texts for the log console commands as public string
 * constants, one per command, option or message, with {0} marking where a value is inserted. The
 * class cannot be instantiated and has no behaviour of its own beyond what it inherits from NLS.
 * Every field is a constant with a literal value, so the compiler copies the text into each class
 * that reads it, and a changed text takes effect there only after those classes are recompiled.
 */
package com.zalnoren.mbs.impl.services.commands.log;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {

    /**
     * Dotted base name of a resource called messages in this same package; it does not follow the
     * class automatically if the package is renamed.
     */
    public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.commands.log.messages"; //$NON-NLS-1$

    public static final String LOCALE = "";

    public static final String OPTION_SYMBOLIC = "Print bundle as symbolic name, instead of ID";

    public static final String ERR_NO_COMMAND = "No such command: {0}";

    public static final String GROUP_MESSAGE = "Provides console interface for inspecting the log entries";

    public static final String CMD_W = "Prints warning log entries (same as -w option)";
    public static final String CMD_I = "Prints info log entries (same as -i option)";
    public static final String CMD_E = "Prints error log entries (same as -e option)";
    public static final String CMD_D = "Prints debug log entries (same as -d option)";
    public static final String CMD_COUNT = "Prints the last N log entries (same as -n option)";
    public static final String CMD_TIME = "Prints all log entries in the last N minutes (same as -t option)";
    public static final String CMD_ALL = "Prints a list of log entries";
    public static final String CMD_MARK = "Sets a time mark (will only show logs newer than the current time)";
    public static final String CMD_UNMARK = "Removes the time mark (will show all captured logs)";
    public static final String OPTION_BUNDLE = "Print all entries from that bundle(s), matched by ID, part of it's (symbolic) name or location";
    public static final String OPTION_W = "Print all WARNING level log entries";
    public static final String OPTION_I = "Print all INFO level log entries";
    public static final String OPTION_E = "Print all ERROR level log entries";
    public static final String OPTION_D = "Print all DEBUG level log entries";
    public static final String OPTION_LEVEL = "Print all entries above that level, 1=ERROR, 2=WARN, 3=INFO, 4=DEBUG";
    public static final String OPTION_COUNT = "How many log entries to print. Default is to print all matching entries";
    public static final String OPTION_TIME = "Print all entries from the previous N minutes";
    public static final String OPTION_EXC = "Also dump the exceptions";

    public static final String MESSAGE_MARK = "Showing logs newer than: {0}";
    public static final String MESSAGE_UNMARK = "Time mark removed";

    /**
     * Private so that no instance is ever made and the texts are reached only through the static
     * fields.
     */
    private Messages() {
    }

}
