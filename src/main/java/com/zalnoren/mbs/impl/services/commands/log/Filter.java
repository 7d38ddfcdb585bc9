package com.zalnoren.mbs.impl.services.commands.log;

import com.zalnoren.util.pcommands.BundleUtils;

import java.util.Arrays;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogService;

/**
 * <p>
 * This class is used for filtering log entries according to command
 * parameters.
 * </p>
 * 
 */
final class Filter {
	
	/**
	 * <p>
	 * Specifies if debug entries should be taken into account.
	 * </p>
	 */
	private boolean debug;
	
	/**
	 * <p>
	 * Specifies if info entries should be taken into account.
	 * </p>
	 */
	private boolean info;
	
	/**
	 * <p>
	 * Specifies if warning entries should be taken into account.
	 * </p>
	 */
	private boolean warning;
	
	/**
	 * <p>
	 * Specifies if error entries should be taken into account.
	 * </p>
	 */
	private boolean error;
	
	/**
	 * <p>
	 * Specifies the {@link Bundle} which produced the entries to be printed.
	 * </p>
	 */
	private List<Bundle> bundles;
	
	/**
	 * <p>
	 * Specifies the time mark after which entries should be printed.
	 * </p>
	 */
	private long after;

	/**
	 * <p>
	 * Specifies if exceptions should be printed.
	 * </p>
	 */
	boolean exceptions;

	/**
	 * <p>
	 * Specifies if full {@link Bundle} information should be responded.
	 * </p>
	 */
	boolean full;

	/**
	 * <p>
	 * Specifies the maximal number of entries to be printed
	 * </p>
	 */	
	int count;

	/**
     * <p>
     * Holds the command time mark. 
     * </p>
     */
    long markTimestamp;

	/**
	 * <p>
	 * Creates a new filter instance.
	 * </p>
	 */
	Filter() {
	}
	
	/**
     * <p>
     * Set the timestamp to which all entries before that moment are ignored.
     * </p>
     * 
     * @param time the timestamp to set.
     */
    final void setMarkTimestamp(long time) {
        this.markTimestamp = time;
    }

	/**
	 * <p>
	 * Resets this filter.
	 * </p>
	 *
	 */
	final void reset() {
		// Every flag is cleared so a new parse never inherits levels or limits from a previous
		// command.
		full = exceptions = error = warning = info = debug = false;
		count = 0;
		after = 0;
		bundles = null;
        this.markTimestamp = 0;
	}
	
	/**
	 * <p>
	 * Parses the given parameters in order to filter the log entries. 
	 * </p>
	 * 
	 * @param params a command parameters containing filter directives.
	 * @param bc the bundle context for accessing bundles.
	 */
	final void parse(String params[], BundleContext bc) {
		reset();
		boolean levelSet = false;
		int level = 0;
		// A null params array is treated as no parameters, which leads to the default of all
		// levels below.
		for (int i = 0; params != null && i < params.length; i++) {
			String param = params[i] ;
			if ("-e".equals(param)) {
				levelSet = true;
				error = true;
			} else if ("-w".equals(param)) {
				levelSet = true;
				warning = true;
			} else if ("-i".equals(param)) {
				levelSet = true;
				info = true;	
			} else if ("-d".equals(param)) {
				levelSet = true;
				debug = true;
			} else if ("-l".equals(param)) {
				// Options with a value read the next element; a missing value throws
				// ArrayIndexOutOfBoundsException and a non-number NumberFormatException.
				level = Integer.parseInt(params[++i]);
			} else if ("-n".equals(param)) {
				count = Integer.parseInt(params[++i]);
			} else if ("-t".equals(param)) {
				int minutes = Integer.parseInt(params[++i]);
				// Minutes are converted with long arithmetic, so large counts do not overflow; for
				// example 5 minutes gives now minus 300000 ms.
				after = System.currentTimeMillis() - minutes * 60 * 1000L;
			} else if ("-b".equals(param)) {
				String pattern = params[++i];
	            Bundle b[] = BundleUtils.getBundles(pattern, bc);
	            if (b != null) {
	                // When no bundle matches the pattern, bundles stays null and entries from
	                // every bundle pass.
	                bundles = Arrays.asList(b);	               
	            }
			} else if ("-x".equals(param)) {
				exceptions = true;						
			} else if ("-s".equals(param)) {
				full = true;						
			}
		}
		// Explicit level switches override -l; -l only applies when none of -e, -w, -i or -d was
		// given.
		if (!levelSet) {
			switch (level) {
			case LogService.LOG_ERROR:
				error = true;
				break;
			case LogService.LOG_WARNING:
				error = true;
				warning = true;
				break;
			case LogService.LOG_INFO:
				error = true;
				warning = true;
				info = true;
				break;
			// Zero (no -l) and any unknown level fall through to printing all four levels.
			case LogService.LOG_DEBUG:
			default:
				error = true;
				warning = true;
				info = true;
				debug = true;
			}
		}
	}
	
	/**
	 * <p>
	 * Checks whether the given <code>entry</code> matches to this filter. 
	 * </p>
	 * 
	 * @param entry the log entry to check.
	 * @return true if the specified <code>entry</code> matches to the filter.
	 */
	boolean matches(LogEntry entry) {
        // Entries from before the mark are dropped; with no mark the timestamp is 0 and nothing is
        // excluded.
        if (entry.getTime() < this.markTimestamp) {
            return false;
        }
        int level = entry.getLevel();
        // Levels outside the four known values are not filtered by level at all.
        switch (level) {
        case LogService.LOG_DEBUG:
            if (!debug) {
                return false;
            }
            break;
        case LogService.LOG_INFO:
            if (!info) {
                return false;
            }
            break;
        case LogService.LOG_WARNING:
            if (!warning) {
                return false;
            }
            break;
        case LogService.LOG_ERROR:
            if (!error) {
                return false;
            }
            break;
        }
		// The -t bound is exclusive: an entry stamped exactly at the cutoff is rejected.
		if (after > 0 && entry.getTime() <= after) {
			return false;
		}
		if (bundles != null) {
			return bundles.contains(entry.getBundle());
		}
		return true;
	}
}
