/*
 * Exposes a console command group, "mtp", that drives a MetaDataManager and an OSGi BundleContext
 * from text commands. executeCommand matches each command name or alias without regard to case,
 * checks that required parameters are present, and hands off to one private handler per command.
 * Handlers print their results to the caller's PrintStream. Any Throwable from a handler is
 * caught, printed to the same stream and logged, so it never reaches the caller. The Log opened in
 * the constructor is released by dispose.
 */
package com.zalnoren.mbs.impl.services.commands.metatype;

import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern;
import com.zalnoren.mbs.services.metatype.ObjectClassCreator;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class MetatypeCommands implements PluggableCommands {
	private MetaDataManager mdManager;
	private BundleContext context;
	private Log log;

	private static String GROUP_NAME = "mtp";

	public MetatypeCommands(MetaDataManager mdManager, BundleContext context) {
		this.context = context;
		this.mdManager = mdManager;
		this.log = new Log(context);
	}
	
	public void dispose() {
		if (log != null) {
			log.close();
			log = null;
		}
	}

	public String getGroupName() {
		return GROUP_NAME;
	}

	public String getGroupHelpMessage() {
		return "Holds the Meta Type Service commands";
	}

	public CommandInfo[] getCommandsInfo() {
		// Each entry lists the command's names (the long name and its short alias), a description,
		// and an array that alternates parameter name and parameter description.
		CommandInfo[] commands = { 
			new CommandInfo(
					new String[] { "list", "ls" },
					"Lists the PIDs of existing metatypes.",
					new String[] {
							"bid", "Associated bundle id.",
							"[type]*", "Type(s) of the meta info." }),
			new CommandInfo(
					new String[] { "get" },
					"Prints information about MetaType provider associated with given pid & its version.",
					new String[] {
							"pid", "Pid of the MetaType provider." }),
			new CommandInfo(new String[] {
					"delete", "del" }, 
					"Deletes bundle related data from the storage. If parameter not passed all bundle data is deleted.",
					new String[] { "[bid]", "Bundle id." }), 
			new CommandInfo(new String[] {
					"process", "pr" },
					"Processes metadata info of the bundle with the supplied bundle id. Bundle data is treated as if bundle was updated.",
					new String[] { "bid*", "Bundle IDs" }),
			new CommandInfo(new String[] {
					"aggregate", "agg" },
					"Returns aggregated metatype provider for the specified pid.",
					new String[] { "pid", "Matatype pid to aggregate." }),
			new CommandInfo(new String[] {
					"parse", "ps" },
					"Parses a metatype xml.",
					new String[] { "location", "Matatype XML file location." })
		};
		return commands;
	}

	public void executeCommand(String command, String[] params,
			PrintStream writer) {
		// Catching Throwable also covers NumberFormatException from bad ids and runtime errors
		// from the manager, turning them into a printed message plus a log entry.
		try {
			if ("ls".equalsIgnoreCase(command) || "list".equalsIgnoreCase(command)) {
				if (params == null || params.length == 0)
					writer.println("List command requires parameter.");
				else
					listPerformed(params, writer);
			} else if ("get".equalsIgnoreCase(command)) {
				if (params == null || params.length == 0)
					writer.println("Get command requires parameter.");
				else
					getPerformed(params, writer);
			} else if ("del".equalsIgnoreCase(command) || "delete".equalsIgnoreCase(command)) {
				// No parameter check here, because deletePerformed treats an empty or null
				// parameter list as a request to delete all bundle data.
				deletePerformed(params, writer);
			} else if ("pr".equalsIgnoreCase(command) || "process".equalsIgnoreCase(command)) {
				if (params == null || params.length == 0)
					writer.println("Process command requires parameter.");
				else
					processPerformed(params, writer);
			} else if ("ps".equalsIgnoreCase(command) || "parse".equalsIgnoreCase(command)) {
				if (params == null || params.length == 0)
					writer.println("Parse command requires parameter.");
				else
					parsePerformed(params, writer);
			} else if ("agg".equalsIgnoreCase(command) || "aggregate".equalsIgnoreCase(command)) {
				if (params == null || params.length == 0)
					writer.println("Aggregate command requires parameter.");
				else
					aggregatePerformed(params, writer);
			} else {
				writer.println("No such command: " + command);
			}

		} catch (Throwable th) {
			writer.println(NLS.fmt("Error while executing {0} command: {1}",
					command, th));
			log.error("[Commands] Error while executing command " + command, th);
		}
	}
	
	/**
	 * Prints the pid/name pairs of the metatypes provided by a bundle.
	 */
	private void listPerformed(String[] params, PrintStream writer) {
		// A non-numeric id throws NumberFormatException here, which executeCommand reports as a
		// command error.
		long bundleId = Long.parseLong(params[0]);
		String[] types = null;
		// Every parameter after the bundle id becomes a type filter. For example, "ls 5 a b" gives
		// bundleId 5 and types {"a", "b"}, while "ls 5" leaves types null.
		if(params.length > 1) {
			types = new String[params.length - 1];
			System.arraycopy(params, 1, types, 0, types.length);
		}
		String[] pids = mdManager.getMetaTypeProvidedPids(bundleId, types);
		if (pids == null || pids.length == 0) {
			writer.println("Not found metatype associated with bundle "
					+ params[0]);
			return;
		} else {
			writer.println("[Pid, Name]:");
			// The returned array is read as flattened pid/name pairs, so j is the number of
			// complete pairs. A length of 5 gives j = 2, and the unpaired last element is not
			// printed.
			int j = pids.length / 2;
			for (int i = 0; i < j; i++) {
				writer.println('[' + pids[2*i] + ", " + pids[2*i + 1] + ']');
			}
		}
	}

	private void processPerformed(String[] params, PrintStream writer) {
		// Each id is handled on its own, so a malformed or unknown id is reported and the loop
		// goes on with the rest.
		for (int i = 0; i < params.length; i++) {
			try {
				long bundleId = Long.parseLong(params[i]); 
				Bundle bundle = context.getBundle(bundleId);

				if (bundle == null) {
					writer.println("No such bundle " + params[i]);
				} else {
					mdManager.updateBundleData(bundle);
				}
			} catch (NumberFormatException nfe) {
				writer.println("Not a bundle id " + params[i]);
			}
		} 
	}

	private void parsePerformed(String[] params, PrintStream writer)
			throws IOException {
		File xml = new File(params[0]);
		int type = 1;
		if (xml.exists() && xml.isFile()) {
			// The service is looked up on every call and released in the finally block below, so
			// no reference is kept between commands.
			ServiceReference<?> ref = context
					.getServiceReference(ObjectClassCreator.class.getName());
			ObjectClassCreator occ = ref != null ? (ObjectClassCreator) context
					.getService(ref) : null;
			if (occ == null) {
				writer.println("ObjectClassCreator service is not available!");
			} else {
				InputStream is = null;
				try {
					is = new FileInputStream(xml);
					writer.println("Metatype Provider:\n"
							+ occ.parseXML(is, type));
				} finally {
					// The service is released before the stream is closed, and both happen even
					// when parseXML throws. A failure to close is ignored so that it cannot hide
					// the parse result or the parse error.
					context.ungetService(ref);
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException ignore) {
					}
				}
			}
		} else {
			writer.println("No such file " + params[0]);
		}
	}

	private void aggregatePerformed(String[] params, PrintStream writer) throws Exception {
		MetaTypeProviderExtern mtp = mdManager.getAggregatedMetaTypeProvider(params[0]);
		writer.println(NLS.fmt("Aggregated Metatype Provider for pid {0}:\n{1}", params[0], mtp));
	}

	private void getPerformed(String[] params, PrintStream writer)
			throws IOException {
		MetaTypeProviderExtern mtp = mdManager.getMetaTypeProvider(params[0], false);
		if(mtp == null) {
			writer.println("No metatype provider for pid " + params[0]);
			return;
		} else {
			// The version is looked up only after a provider is found. A null version is shown as
			// "unknown".
			String version = mdManager.getMetaTypeProviderVersion(params[0]);
			writer.println(NLS.fmt(
				"Provider: {0} Version: {1}", params[0], version == null ? "unknown" : version));
			writer.println(NLS.fmt("Provider data: {0}", mtp));
		}
	}

	/**
	 * Deletes the stored data of the given bundles, or of all bundles when no id is given.
	 */
	private void deletePerformed(String[] params, PrintStream writer)
			throws IOException {
		// Passing null to the manager requests deletion of the data of all bundles.
		if(params == null || params.length == 0 ) {
			mdManager.deleteBundleData(null);
			return;
		}

		// Malformed ids are reported and skipped, while the valid ones are still collected. For
		// example, "del 3 x 7" prints "Not a bundle id x" and deletes bundles 3 and 7.
		List<Long> bids = new ArrayList<Long>(params.length);
		for (int i = 0; i < params.length; i++) {
			try {
				bids.add(Long.valueOf(params[i]));
			} catch (NumberFormatException nfe) {
				writer.println("Not a bundle id " + params[i]);
			}
		}
		// When no id parses, nothing is deleted; the command does not fall back to the delete-all
		// case.
		if (bids.size() > 0) {
			long[] arr = new long[bids.size()];
			for (int i = 0; i < arr.length; i++) {
				arr[i] = bids.get(i).longValue();
			}
			mdManager.deleteBundleData(arr);
		}
	}
}
