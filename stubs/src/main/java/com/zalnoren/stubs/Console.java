/* Stand-in for the platform's shell: hands each typed line "group.command param ..." to the
 * PluggableCommands service registered with that group, and answers "help", "help group" and "exit". */
package com.zalnoren.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

public class Console implements Runnable {
	private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
	private static ServiceTracker<PluggableCommands, PluggableCommands> groups;
	private static BundleContext context;

	Console(BundleContext bc) {
		context = bc;
		groups = new ServiceTracker<PluggableCommands, PluggableCommands>(bc, PluggableCommands.class, null);
		groups.open();
	}

	void close() {
		groups.close();
	}

	/** Reads lines from standard input until it ends or "exit" stops the framework. */
	public void run() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			for (String line; context.getBundle().getState() == org.osgi.framework.Bundle.ACTIVE
					&& (line = in.readLine()) != null;) {
				execute(line, System.out);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** @return the registered groups by name. */
	private static Map<String, ServiceReference<PluggableCommands>> groups() {
		Map<String, ServiceReference<PluggableCommands>> found = new TreeMap<String, ServiceReference<PluggableCommands>>();
		ServiceReference<PluggableCommands>[] refs = groups.getServiceReferences();
		for (int i = 0; refs != null && i < refs.length; i++) {
			found.put(String.valueOf(refs[i].getProperty("group")), refs[i]);
		}
		return found;
	}

	/** Runs one typed line, printing its output to out. */
	public static void execute(String line, PrintStream out) {
		List<String> words = new ArrayList<String>();
		for (Matcher m = WORD.matcher(line); m.find();) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		if (words.isEmpty()) {
			return;
		}
		String first = words.remove(0);
		Map<String, ServiceReference<PluggableCommands>> all = groups();
		if ("exit".equals(first)) {
			try {
				context.getBundle(0).stop();
			} catch (BundleException e) {
				e.printStackTrace(out);
			}
		} else if ("help".equals(first) && words.isEmpty()) {
			for (Map.Entry<String, ServiceReference<PluggableCommands>> e : all.entrySet()) {
				out.println(e.getKey() + " - " + e.getValue().getProperty("description"));
			}
			out.println("help <group> - the commands of a group; exit - stops the framework");
		} else if ("help".equals(first)) {
			PluggableCommands group = get(all, words.get(0), out);
			for (CommandInfo info : group == null ? new CommandInfo[0] : group.getCommandsInfo()) {
				printHelp(info, out);
			}
		} else if (first.indexOf('.') < 0) {
			out.println("Unknown command: " + first + " (type help)");
		} else {
			String name = first.substring(0, first.indexOf('.'));
			PluggableCommands group = get(all, name, out);
			try {
				if (group != null) {
					group.executeCommand(first.substring(name.length() + 1), words.toArray(new String[words.size()]), out);
				}
			} catch (RuntimeException e) {
				e.printStackTrace(out);
			}
		}
	}

	private static PluggableCommands get(Map<String, ServiceReference<PluggableCommands>> all, String name, PrintStream out) {
		PluggableCommands group = all.containsKey(name) ? groups.getService(all.get(name)) : null;
		if (group == null) {
			out.println("No such group: " + name);
		}
		return group;
	}

	private static void printHelp(CommandInfo info, PrintStream out) {
		out.println(String.join(", ", info.getNames()) + " - " + info.getDescription());
		String[] params = info.getParams();
		for (int i = 0; params != null && i + 1 < params.length; i += 2) {
			out.println(String.format("    %-20s %s", params[i], params[i + 1]));
		}
	}
}
