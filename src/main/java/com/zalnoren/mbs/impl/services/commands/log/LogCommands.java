package com.zalnoren.mbs.impl.services.commands.log;

import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.text.DateFormat;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

/**
 * <p>
 * This class is an implementation of the {@link PluggableCommands} interface,
 * containing commands for viewing the current content of the log.
 * </p>
 * 
 */
public class LogCommands implements PluggableCommands {
    /**
     * <p>
     * Holds the bundle context associated with the framework.
     * </p>
     */
	private final BundleContext bc;
	
    /**
     * <p>
     * Holds the {@link LogReaderService} service.
     * </p>
     */
	private final LogReaderService reader;
	
	/**
	 * <p>
	 * This object is used for specifying the command filter options.
	 * </p>
	 */
	private final Filter filter = new Filter();

    /**
     * <p>
     * Holds the command time mark. 
     * </p>
     */
    private long markTimestamp;
    
    /**
     * <p>
     * Holds the timestamp string to be printed in the response of the mark
     * command. 
     * </p>
     */
    private String markTimestampString;
	
	/**
	 * <p>
	 * Creates a new LogCommands.
	 * </p>
	 * 
	 * @param reader a reference to the {@link LogReaderService} service.
	 * @param bc the bundle context associated with the framework.
	 */
	public LogCommands(LogReaderService reader, BundleContext bc) {
		this.reader = reader;
		this.bc = bc;
	}

	/**
	 * <p>
	 * Returns descriptions of the pluggable commands.
	 * </p>
	 * 
	 * @return the commands that are plugged.
	 */
	public CommandInfo[] getCommandsInfo() {
	    int i = 0;
        // The array size must equal the number of entries added below, or the last assignment
        // throws.
        CommandInfo commands[] = new CommandInfo[9];
        String params[] = new String[] {
                "-e", "Print all ERROR level log entries",
                "-w", "Print all WARNING level log entries",
                "-i", "Print all INFO level log entries",
                "-d", "Print all DEBUG level log entries", 
                "-l <level>", "Print all entries above that level, 1=ERROR, 2=WARN, 3=INFO, 4=DEBUG",
                "-n <count>", "How many log entries to print. Default is to print all matching entries",
                "-t <minutes>", "Print all entries from the previous N minutes",
                "-b <bundle>", "Print all entries from that bundle(s), matched by ID, part of it's (symbolic) name or location",
                "-x", "Also dump the exceptions",
                "-s", "Print bundle as symbolic name, instead of ID", 
        };
        commands[i++] = new CommandInfo(new String[] { "all", "a", "ls" }, "Prints a list of log entries",
                params);
        commands[i++] = new CommandInfo(new String[] { "info", "i" }, "Prints info log entries (same as -i option)",
                params);
        commands[i++] = new CommandInfo(new String[] { "error", "er" }, "Prints error log entries (same as -e option)",
                params);
        commands[i++] = new CommandInfo(new String[] { "warning", "w" }, "Prints warning log entries (same as -w option)",
                params);
        commands[i++] = new CommandInfo(new String[] { "debug", "d" }, "Prints debug log entries (same as -d option)",
                params);
        commands[i++] = new CommandInfo(new String[] { "last", "n" }, "Prints the last N log entries (same as -n option)",
                params);
        commands[i++] = new CommandInfo(new String[] { "ago", "t" }, "Prints all log entries in the last N minutes (same as -t option)",
                params);
        commands[i++] = new CommandInfo(new String[] { "mark" }, "Sets a time mark (will only show logs newer than the current time)",
            null);
        commands[i++] = new CommandInfo(new String[] { "unmark" }, "Removes the time mark (will show all captured logs)",
            null);
        return commands;
	}

	/**
	 * <p>
	 * Returns the command group name.
	 * </p>
	 * 
	 * @return the command group name.
	 */
	public String getGroupName() {
		return "log";
	}

	/**
	 * <p>
	 * Returns a description of these commands.
	 * </p>
	 * 
	 * @return a description of these commands.
	 */
	public String getGroupHelpMessage() {
		return "Holds the Log Service commands";
	}

	/**
	 * <p>
	 * Executes the specified command.
	 * </p>
	 * 
	 * @param command the command to execute.
	 * @param params the parameters of the command.
	 * @param writer the output of the command.
	 */
	public void executeCommand(String command, 
			String[] params, PrintStream writer) {
        try {
    		if (command.equals("info") 
    		        || command.equals("i")) {
                list(writer, asList(params, "-i"));
    		} else if (command.equals("error") 
                    || command.equals("er") 
                    || command.equals("e")) {
    		    list(writer, asList(params, "-e"));
    		} else if (command.equals("warning") 
                    || command.equals("w")) {
                list(writer, asList(params, "-w"));
            } else if (command.equals("debug") 
                    || command.equals("d")) {
                list(writer, asList(params, "-d"));                       
    		} else if (command.equals("all") 
                    || command.equals("a") 
                    || command.equals("ls")) {
                list(writer, asList(params));
    		} else if (command.equals("mark")) {
                synchronized (this.filter) { // the lock that list reads the mark under
                    this.markTimestamp = System.currentTimeMillis();
                    // Characters 16 to 26 of the formatted date are taken as the clock part; this
                    // assumes DateFormat output is at least 26 characters long.
                    this.markTimestampString = DateFormat.format(this.markTimestamp).substring(16, 26).trim();
                    writer.println(NLS.fmt("Showing logs newer than: {0}", this.markTimestampString));
                }
    		} else if (command.equals("unmark")) {
                synchronized (this.filter) {
                    this.markTimestamp = 0;
                    this.markTimestampString = null;
                }
                writer.println(NLS.fmt("Time mark removed", null));
    		} else if (command.equals("last") 
    		        || command.equals("n")) {
    		    List<String> cmd = null;
    		    if (params != null && params.length != 0) {
    		        cmd = asList(params, "-n");
    		    } else {
                    // Without parameters "last" shows 10 entries; with parameters the first one is
                    // taken as the count.
                    cmd = Arrays.asList(new String[] {"-n", "10"});
    		    }
                list(writer, cmd);
            } else if (command.equals("ago") 
                    || command.equals("t")) {
                List<String> cmd = null;
                if (params != null && params.length != 0) {
                    cmd = asList(params, "-t");
                } else {
                    // Without parameters "ago" covers the last minute.
                    cmd = Arrays.asList(new String[] { "-t", "1" });
                }
                list(writer, cmd);
            } else {
    		    writer.println(NLS.fmt("No such command: {0}", command));
    		}
        } catch (Throwable ex) {
            ex.printStackTrace(writer);
        }
	}
    
    /**
     * Shared and mutable; asList(String[], String) only copies from it and never adds to it.
     */
    private static final List<String> EMPTY = new ArrayList<String>();
    
    private static final List<String> asList(String params[]) {
        if (params == null) {
            return EMPTY;
        }
        return Arrays.asList(params);
    }
    
    private static final List<String> asList(String params[], String prepend) {
        List<String> l = new ArrayList<String>();
        l.addAll(asList(params));
        // The implied option goes first so that following user parameters are read after it; an
        // explicit -l is then ignored because a level switch is set.
        l.add(0, prepend);
        return l;
    }
	
	private void list(PrintStream writer, List<String> params) {
		// The filter is one shared instance, so parse, match and reset must run under this lock to
		// stop concurrent commands mixing their options.
		synchronized (this.filter) {
            if (this.markTimestampString != null) {
                writer.println(NLS.fmt("Showing logs newer than: {0}",
                    this.markTimestampString));
            }
			this.filter.parse(params.toArray(new String[params.size()]), bc);
            this.filter.setMarkTimestamp(this.markTimestamp);
			print(writer, reader.getLog(), filter);
			this.filter.reset();
		}
	}		

    /**
     * <p>
     * Prints log entries from the given <code>entries</code>.
     * </p>
     * 
     * @param writer an output to print log entries to.
     * @param entries a list of log entries to print.
     * @param filter the filter to take into consideration while printing
     *            log entries.
     */
    private static final void print(PrintStream writer, Enumeration entries,
            Filter filter) {
        List<LogEntry> logs = new ArrayList<LogEntry>();            
        while (entries.hasMoreElements()) {
            LogEntry entry = (LogEntry) entries.nextElement();
            if (!filter.matches(entry)) {
                continue;
            }
            // The count check runs after matching, so -n limits matched entries, not scanned ones;
            // 0 means no limit.
            if (filter.count > 0 && logs.size() >= filter.count) {
                break;
            }
            logs.add(entry);
        }
        // Print in reverse order of collection
        for (int i=logs.size()-1; i>=0; i--) {
            print(writer, logs.get(i), filter.exceptions, filter.full);
        }
    }

    private static final int BFULL_COLUMN_SIZE = 14;
    private static final int BID_COLUMN_SIZE = 4;
    private static final int TIME_COLUMN_SIZE = 9;
    private static final int LEVEL_COLUMN_SIZE = 6;
    private static final int EXC_COLUMN_SIZE = 4;

    /**
     * <p>
     * Prints a log entry.
     * </p>
     * 
     * @param writer an output to print log entries to.
     * @param entry the entry to print.
     * @param exceptions if true, the exceptions are printed as well.
     * @param full if true, the bundle is printed as her symbolic name.
     */
    private static final void print(PrintStream writer, LogEntry entry,
            boolean exceptions, boolean full) {
        // print the bundle
        Bundle bundle = entry.getBundle();
        String tmp;
        int off = 0;
        int maxBundleColumn = BFULL_COLUMN_SIZE;
        if (null == bundle) {
            tmp = full ? "#0 system" : "#0";
        } else if (!full) {
            maxBundleColumn = BID_COLUMN_SIZE;
            tmp = '#' + String.valueOf(bundle.getBundleId());
        } else {
            tmp = BundleUtils.toString(bundle);
            if (tmp.length() > maxBundleColumn) {
                // If the bundle string has no space, indexOf returns -1 and substring throws; the
                // shortening keeps the first word plus the last 16 characters.
                int space = tmp.indexOf(' ');
                tmp = '[' + tmp.substring(0, space) + ".."
                        + tmp.substring(tmp.length() - maxBundleColumn - 2)
                        + ']';
            }
        }
        writer.print(tmp);
        off += PCommandsUtils.printSpaces(writer, maxBundleColumn, tmp.length());
        
        // print the date
        tmp = DateFormat.format(entry.getTime()).substring(16, 26).trim();
        writer.print(tmp);
        off += PCommandsUtils.printSpaces(writer, TIME_COLUMN_SIZE, tmp.length());
        
        // print the level
        switch (entry.getLevel()) {
        // Other levels print an empty column.
        case LogService.LOG_ERROR:
            tmp = "ERROR";
            break;
        case LogService.LOG_WARNING:
            tmp = "WARN";
            break;
        case LogService.LOG_INFO:
            tmp = "INFO";
            break;
        case LogService.LOG_DEBUG:
            tmp = "DEBUG";
            break;
        default:
            tmp = "";
        }
        writer.print(tmp);
        off += PCommandsUtils.printSpaces(writer, LEVEL_COLUMN_SIZE, tmp.length());

        // print if there's an exception
        Throwable throwable = entry.getException();
        tmp = throwable != null ? "Yes" : " - ";
        writer.print(tmp);
        off += PCommandsUtils.printSpaces(writer, EXC_COLUMN_SIZE, tmp.length());

        // print the message with the correct offset
        int columnStart = maxBundleColumn + TIME_COLUMN_SIZE
                + LEVEL_COLUMN_SIZE + EXC_COLUMN_SIZE + off;
        PCommandsUtils.fillColumn(writer, columnStart, entry.getMessage(), 0);
        if (throwable != null && exceptions) {
            throwable.printStackTrace(writer);
        }
    }
    
}
