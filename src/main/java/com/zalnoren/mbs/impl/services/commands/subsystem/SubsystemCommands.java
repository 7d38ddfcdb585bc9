/*
 * Implements the "sub" group of console commands, which inspect and manage OSGi subsystems through
 * the Subsystem services registered in the framework. executeCommand buffers all output from
 * executeCommand0, which matches the command name against the alias arrays and passes the
 * parameters to a do* helper. Most helpers resolve a user-typed identifier with getSubsystem, take
 * the service from the bundle context and unget it when finished. Updates and reference counts go
 * through a separate SubsystemUtils service. Content streams are opened from a URL, from a base
 * directory named by a system property or, for updates, from a plain local file.
 */
package com.zalnoren.mbs.impl.services.commands.subsystem;

import com.zalnoren.mbs.services.subsystem.ReferenceTracker;
import com.zalnoren.mbs.services.subsystem.SubsystemUtils;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Resource;
import org.osgi.service.subsystem.Subsystem;
import org.osgi.service.subsystem.SubsystemException;
import org.osgi.service.subsystem.SubsystemConstants;

public class SubsystemCommands implements PluggableCommands {

	/**
	 * Group name returned by getGroupName; it groups the commands below under one prefix.
	 */
	private final static String GROUP_NAME = "sub";
	private final static String MESSAGE = "Holds the Subsystems Service commands";
	/**
	 * Directory against which relative content paths are resolved. It stays null until initBase
	 * finds the mbs.subsystem.base system property, and because it is static it is shared by every
	 * instance of this class.
	 */
	private static File SUB_BASE = null; 
	/**
	 * Command aliases: executeCommand0 compares a command with index 0 and, where present, index 1
	 * of these arrays. Matching ignores case for every command except refs.
	 */
	private final static String[] GET_SUBSYSTEM_INFO = new String[] {"info", "ls"};
	private final static String[] INSTALL_SUB = new String[] {"install", "i"};
	private final static String[] START_SUB = new String[] {"start"};
	private final static String[] STOP_SUB = new String[] {"stop"};
	private final static String[] UNINSTALL_SUB = new String[] {"uninstall", "un"};
	private final static String[] UPDATE_SUB = new String[] {"update", "up"};
	private final static String[] GET_MANIFEST = new String[] {"manifest", "mf"};
	private final static String[] GET_REF_COUNT = new String[]{"refs"};
	private final static String[] LIST_TREE = new String[] {"tree", "tr"};
	
	/**
	 * Each usage array alternates an argument syntax and its description, so this one holds three
	 * pairs and the others hold one.
	 */
	private final static String[] INFO_DESCR = new String[] {"[-d]", "view detail info(optional)", "[id]", "subsystem identifier(id/name/location)(optional)", "[-f]", "full subsystem info including contents(optional)"};
	private final static String[] INSTALL_DESCR = new String[] {"[location] [url path]* [id]", "location and url path(optional) of the subsystem to install, identifier(id/name/location) of the parent subsystem to attach the newly installed subsystem"};
	private final static String[] START_DESCR = new String[] {"[id]+", "subsystem(s) to start"};
	private final static String[] STOP_DESCR = new String[] {"[id]+", "subsystem(s) to stop"};
	private final static String[] UN_DESCR = new String[] {"[id]+", "subsystem(s) to uninstall"};
	private final static String[] UP_DESCR = new String[] {"[id] [update location]*", "id of the subsystem to update, location to take the new subsystem content from (optional) "};
	private final static String[] MF_DESCR = new String[] {"[id] [locale]", "subsystem id, locale for which to get headers(optional)"};
	private final static String[] REFS_DESCR = new String[] {"([-s] *[subsystem] | [-b] *[bundle]) *[-sort]", "subsystem or bundle to count references to it, will count references to all resources if not specified"};
	private final static String[] TR_DESCR = new String[] {"", "Prints current subsystem tree(parent-child relations)"};
	
	/**
	 * Table returned by getCommandsInfo; each entry ties an alias array to a one-line summary and
	 * its usage pairs.
	 */
	private final static CommandInfo COMMANDS[] = new CommandInfo[] {
		new CommandInfo(GET_SUBSYSTEM_INFO, "Info about installed subsystems", INFO_DESCR),
		new CommandInfo(INSTALL_SUB, "Install a new subsystem", INSTALL_DESCR),
		new CommandInfo(START_SUB, "Start the specified subsystem", START_DESCR),
		new CommandInfo(STOP_SUB, "Stop the specified subsystem", STOP_DESCR),
		new CommandInfo(UNINSTALL_SUB, "Uninstall  the specified subsystem", UN_DESCR),
		new CommandInfo(UPDATE_SUB, "Updates the specified subsystem", UP_DESCR),
		new CommandInfo(GET_MANIFEST, "Get subsystem's manifest", MF_DESCR),
		new CommandInfo(GET_REF_COUNT, "Get subsystem's references", REFS_DESCR),
		new CommandInfo(LIST_TREE, "Prints subsystem tree", TR_DESCR)
	};
	
	/**
	 * Bundle context used for every service lookup, getService/ungetService pair and bundle lookup
	 * in this class.
	 */
	private BundleContext context;

	public SubsystemCommands(BundleContext ctx) {
		context = ctx;
	}

	public String getGroupName() {
		return GROUP_NAME;
	}

	public String getGroupHelpMessage() {
		return MESSAGE;
	}

	/**
	 * When full is true, the region bundle, children, parents and constituents are also printed.
	 * Constituents that are neither subsystems nor bundle revisions are printed as they are.
	 */
	private void printSub(Subsystem s, boolean full, PrintStream writer) {
		writer.println();
		writer.println("SUBSYSTEM #"+s.getSubsystemId());
		writer.println("-------------");
		writer.println("id: "+s.getSubsystemId());
		writer.println("name: "+s.getSymbolicName());
		writer.println("version: "+s.getVersion());
		writer.println("type: "+s.getType());
		writer.println("location: "+s.getLocation());
		writer.println("state: "+s.getState());
		if(full) {
			writer.println("region bundle: "+s.getBundleContext().getBundle());
			// Children and parents are printed as space-separated subsystem ids; the leading
			// newline of the next print ends each of those lines.
			writer.print("children: ");
			for(Subsystem sb : s.getChildren()) {
				writer.print(sb.getSubsystemId()+" ");
			}
			writer.print("\nparents: ");
			for(Subsystem sb : s.getParents()) {
				writer.print(sb.getSubsystemId()+" ");
			}
			writer.println("\nContents:");
			for(Resource res : s.getConstituents()) {
				writer.print(" - ");
				if(res instanceof Subsystem) {
					writer.println("[subsystem] "+res);
				} else if(res instanceof BundleRevision) {
					// Bundle constituents are shown by the symbolic name of the bundle that owns
					// the revision.
					writer.println("[bundle] "+((BundleRevision)res).getBundle().getSymbolicName());
				} else {
					writer.println(res);
				}
			}
		}
		writer.println("========================================================");
	}

	/**
	 * When the property is absent, SUB_BASE keeps its null value, so doInstall calls this again on
	 * each later install until the property is present.
	 */
	private void initBase() {
		String path = System.getProperty("mbs.subsystem.base");
		if(path == null)
			return;
		SUB_BASE = new File(path);
	}
	
	/**
	 * Returns null instead of throwing when addr is not a well-formed URL, which is how
	 * getInputStream tells URLs from plain paths; e.g. "a.esa" has no protocol and yields null.
	 */
	private URL getURL(String addr) {
		try {
			return new URL(addr);
		} catch(MalformedURLException mue) {
			return null;
		}
	}
	
	/**
	 * Tries path as a URL first and, if it is not a URL and SUB_BASE is set, as a file under
	 * SUB_BASE. An IOException from either try is swallowed. When checkLocalFile is true, path is
	 * then tried as a plain file relative to the working directory. Returns null when no source
	 * could be opened; the caller owns and closes any stream returned.
	 */
	private InputStream getInputStream(String path, boolean checkLocalFile) {
		try {
			URL u = getURL(path);
			if(u != null)
				return u.openStream();
			if(SUB_BASE != null) {
				return new FileInputStream(new File(SUB_BASE, path));
			}
		} catch(IOException ioe) {}
		if(checkLocalFile) {
			File f = new File(path);
			if(f.isFile()) {
				try {
					return new FileInputStream(f);
				} catch(Exception ignore) {}
			}
		}
		return null;
	}

	/**
	 * Resolves an identifier in up to three steps: text that parses as a long is matched only
	 * against the subsystem.id property, otherwise the symbolic name is tried and then each
	 * subsystem's location. Returns a reference or null; the caller must getService it and later
	 * unget it.
	 */
	private ServiceReference<Subsystem> getSubsystem(String param) {
		try {
			// The parsed value is discarded, because parsing only decides the lookup path. "12"
			// matches id 12, while "12a" falls through to the name lookup. A number that matches
			// no id returns null without trying names.
			Long.parseLong(param);
			return getSubsystemFiltered("(subsystem.id="+param+')');
		} catch(NumberFormatException ignore) {
			// escape filter special characters so the name is matched literally
			String escaped = param.replace("\\", "\\\\").replace("*", "\\*").replace("(", "\\(").replace(")", "\\)");
			ServiceReference<Subsystem> ref = getSubsystemFiltered("(subsystem.symbolicName="+escaped+')');
			if(ref != null)
				return ref;

			// may be a location
			Collection<ServiceReference<Subsystem>> refs = null;
			try {
				refs = context.getServiceReferences(Subsystem.class, null);
			} catch(InvalidSyntaxException ignore2) {
			}
			if(refs == null)
				return null;

			// Each service is held only long enough to read its location, so the returned
			// reference carries no outstanding service hold.
			for(ServiceReference<Subsystem> subRef : refs) {
				Subsystem s = context.getService(subRef);
				String location = s.getLocation();
				context.ungetService(subRef);
				if(param.equals(location))
					return subRef;
			}

			return null;
		}
	}

	/**
	 * Returns the first reference the matching collection yields, or null when nothing matches or
	 * the filter is malformed.
	 */
	private ServiceReference<Subsystem> getSubsystemFiltered(String filter) {
		try {
			Collection<ServiceReference<Subsystem>> refs = context.getServiceReferences(Subsystem.class, filter);
			if(refs == null || refs.size() == 0)
				return null;
			else 
				return refs.iterator().next();
		} catch(InvalidSyntaxException ise) {
			return null;
		}
	}

	/**
	 * Only numeric bundle ids are accepted; non-numeric text gives null, and so does an id with no
	 * installed bundle.
	 */
	private Bundle getBundle(String iid) {
		long id;
		try {
			id = Long.parseLong(iid);
		} catch(NumberFormatException nfe) {
			return null;
		}
		return context.getBundle(id);
	}

	/**
	 * Installs new content as a child of the subsystem named by id. location is the identifier
	 * given to Subsystem.install and addr is where the content is read from. The parent service
	 * and the content stream are both released in finally. When start is true, the new subsystem
	 * is started right after a successful install.
	 */
	private void doInstall(String location, String addr, String id, boolean start, PrintStream writer) {
		// SUB_BASE is resolved here, before getInputStream may need it for a relative addr.
		if(SUB_BASE == null)
			initBase();

		ServiceReference<Subsystem> ref = getSubsystem(id);
		Subsystem installer = ref != null ? context.getService(ref) : null;
		if(installer == null) {
			writer.println(NLS.fmt("No subsystem with id {0}!",id));
			return;
		}

		// With checkLocalFile false, a plain relative path is only tried under SUB_BASE; the
		// resulting stream, possibly null, is handed to install unchanged.
		InputStream is = getInputStream(addr, false);
		try {
			Subsystem s = installer.install(location, is);
			writer.println(NLS.fmt("Subsystem with id {0} successfully installed!", new Long(s.getSubsystemId())));
			if(start) {
				s.start();
			}
		} catch(SubsystemException se) {
			writer.println(NLS.fmt("Error installing subsystem {0} from location {1}", id, location));
			writer.println(se.getMessage());
			se.printStackTrace(writer);
		} finally {
			try {
				if(is != null) is.close();
			} catch(IOException ioe) {}
			if(ref != null) context.ungetService(ref);
		}
	}

	/**
	 * Applies one lifecycle operation to one subsystem: "start" and "stop" are matched exactly,
	 * and any other type uninstalls, so callers pass only those three strings. A failure of any
	 * kind is reported on a single line, and the service is released in finally.
	 */
	private void doOp(String type, String id, PrintStream writer) {
		ServiceReference<Subsystem> ref = getSubsystem(id);
		Subsystem s = ref != null ? context.getService(ref) : null;
		if(s == null) {
			writer.println(NLS.fmt("No subsystem with id {0}!", id));
			return;
		}
		try {
			if(type.equals("start")) {
				s.start();
			} else if(type.equals("stop")) {
				s.stop();
			} else {
				s.uninstall();
			}
			writer.println(NLS.fmt("Operation {0} successfully performed on id {1}!", type, id));
		} catch(Exception e) {
			writer.println(NLS.fmt("Error performing command {0} on id {1} - {2}!", type, id, e.getMessage()));
		} finally {
			if(ref != null) context.ungetService(ref);
		}
	}

	/**
	 * Updates through SubsystemUtils: without addr the single-argument updateSubsystem is called,
	 * and with addr the content comes from getInputStream with the local-file fallback enabled. An
	 * unopenable addr is reported without attempting the update.
	 */
	private void doUpdate(String id, String addr, PrintStream writer) {
		ServiceReference<SubsystemUtils> utilsRef = context.getServiceReference(SubsystemUtils.class);
		if(utilsRef == null) {
			writer.println("Cannot get SubsystemUtils service!");
			return;
		}
		SubsystemUtils subUtils = context.getService(utilsRef);
		ServiceReference<Subsystem> subRef = getSubsystem(id);
		
		Subsystem subsystem = subRef != null ? context.getService(subRef) : null;
		
		try {
			if(subsystem == null) {
				writer.println(NLS.fmt("No subsystem with id {0}!", id));
				return;
			}
		
			if(addr == null) {
				subUtils.updateSubsystem(subsystem);
				return;
			}
					
			InputStream is = getInputStream(addr, true);
			if(is == null) {
				writer.println(NLS.fmt("Cannot get an input stream to {0}!", addr));
				return;
			}
			subUtils.updateSubsystem(subsystem, is);
		} catch(Exception e) {
			writer.println(NLS.fmt("Error performing command {0} on id {1} - {2}!", "Update", id, e.getMessage()));
			e.printStackTrace(writer);
		} finally {
			// Both service holds are released here, including on the early returns inside the try
			// block.
			context.ungetService(utilsRef);
			if(subRef != null) context.ungetService(subRef);
		}
	}


	/**
	 * Writes c the given number of times with no line break; zero or a negative count writes
	 * nothing.
	 */
	private void doPrint(char c, int times, PrintStream writer) {
		StringBuffer buff = new StringBuffer();
		for(int i=0; i<times; i++) buff.append(c);
		writer.print(buff.toString());
	}


	/**
	 * Left-aligns s in a column of maxLen characters by padding with spaces; e.g. "State" in 15
	 * gets 10 spaces. A longer s is written in full and pushes later columns to the right.
	 */
	private void doAlign(String s, int maxLen, PrintStream writer) {
		writer.print(s);
		if(maxLen > s.length()) {
			doPrint(' ', maxLen-s.length(), writer);
		}
	}

	/**
	 * Prints the subsystem headers as a table 78 characters wide, wrapping each key at 23
	 * characters and each value at 50 characters per row.
	 */
	private void doMf(String id, String locale, PrintStream writer) {
		ServiceReference<Subsystem> ref = getSubsystem(id);
		Subsystem s = ref != null ? context.getService(ref) : null;
		if(s == null) {
			writer.println(NLS.fmt("No subsystem with id {0}!", id));
			return;
		}

		// Without a locale argument, null is passed; a given argument is used as the Locale
		// language, e.g. "de".
		Map<String, String> headers = s.getSubsystemHeaders(locale != null ? new Locale(locale) : null);
		// The service is released as soon as the headers map has been obtained; the map is read
		// afterwards.
		if(ref != null) context.ungetService(ref);

		writer.println(NLS.fmt("Manifest information for subsystem with id {0}", id));
		doPrint('-', 78, writer);
		// Header cells add up to the same 78 characters as a data row: 2+23 for the key cell, 2+50
		// for the value cell and 1 for the closing bar.
		writer.print("\n| Key");
		doPrint(' ', 20, writer);
		writer.print("| Value");
		doPrint(' ', 45, writer);
		writer.println('|');
		doPrint('+', 78, writer);
		writer.println();
		String value;
		for(String key : headers.keySet()) {
			value = headers.get(key);
			// Row count is whichever column needs more slices. E.g. a 30-character key and a
			// 120-character value give max(30/23+1, 120/50+1) = max(2, 3) = 3 rows.
			int lines = Math.max(key.length()/23+1, value.length()/50+1);
			int pos1 = 0;
			int pos2 = 0;
			int len1 = key.length();
			int len2 = value.length();
			for(int i=0; i<lines; i++) {
				writer.print("| ");
				// Once a column's text is used up, its remaining rows are padded with blanks so
				// the borders stay aligned.
				if(pos1 < len1) {
					doAlign(key.substring(pos1, Math.min(pos1+23, len1)), 23, writer);
				} else {
					doPrint(' ', 23, writer);
				}
				writer.print("| ");
				if(pos2 < len2) {
					doAlign(value.substring(pos2, Math.min(pos2+50, len2)), 50, writer);
				} else {
					doPrint(' ', 50, writer);
				}
				writer.println('|');
				pos1+=23;
				pos2+=50;
			}
		}
		doPrint('-', 78, writer);
		writer.println('\n');
	}

	/**
	 * Prints installation and activation counts from the SubsystemUtils reference trackers. -s
	 * limits the listing to subsystems, -b limits it to bundles and no option lists both. resId
	 * narrows the listing to one resource, and -sort as the last parameter orders the rows by
	 * count.
	 */
	private void doRefs(String option, String resId, String doSort, PrintStream writer) {
		final ServiceReference<SubsystemUtils> utilsRef = context.getServiceReference(SubsystemUtils.class);
		if(utilsRef == null) {
			writer.println("Cannot get SubsystemUtils service!");
			return;
		}
		SubsystemUtils subUtils = context.getService(utilsRef);
		List<ServiceReference<Subsystem>> refs = new ArrayList<ServiceReference<Subsystem>>(1);
		List<Object> toPrint = new ArrayList<Object>(1);
		boolean sort = "-sort".equals(doSort);

		// Only -b, -s, -sort or no option pass. A "-sort" in the option or id slot is then
		// cleared, so "refs -sort" lists everything sorted and "refs -s -sort" lists all
		// subsystems sorted.
		if(option != null && !"-b".equals(option) && !"-s".equals(option) && !"-sort".equals(option)) {
			writer.println(NLS.fmt("No such option - {0}!", option));
			context.ungetService(utilsRef);
			return;
		}
		
		if("-sort".equals(option)) {
			option = null;
		} if("-sort".equals(resId)) {
			resId = null;
		}
		
		// Subsystem services are taken here and held until the finally block, because the objects
		// placed in toPrint are read later.
		if("-s".equals(option) || option == null) {
			if(resId == null) {
				try {
					refs.addAll(context.getServiceReferences(Subsystem.class, null));
				} catch(InvalidSyntaxException cantHappen) {}
			} else {
				ServiceReference<Subsystem> ref = getSubsystem(resId);
				if(ref == null) {
					writer.println(NLS.fmt("No subsystem with id {0}!", resId));
					context.ungetService(utilsRef);
					return;
				} 
				refs.add(ref);
			}
		}

		Subsystem sub;
		// A reference whose service is gone yields null and is left out of the listing.
		for(ServiceReference<Subsystem> ref : refs) {
			sub = context.getService(ref);
			if(sub != null) toPrint.add(sub);
		}
		
		// With no option, resId is looked up both as a subsystem and as a bundle id, so the
		// command stops with "No bundle" when no bundle has that id, even if the subsystem was
		// found.
		if("-b".equals(option) || option == null) {
			if(resId == null) {
				toPrint.addAll(Arrays.asList(context.getBundles()));
			} else {
				Bundle bundle = getBundle(resId);
				if(bundle == null) {
					writer.println(NLS.fmt("No bundle with id {0}!", resId));
					context.ungetService(utilsRef);
					for(ServiceReference<Subsystem> ref : refs) context.ungetService(ref);
					return;
				} 
				toPrint.add(bundle);
			}
		}

		// Widths match the data rows: 47 for the resource cell (2, plus 6 for the [bnd]/[sub] tag,
		// plus 39 name characters, or 2+45 on continuation rows), 15 for each count cell and 1 for
		// the closing bar, 78 in all.
		doPrint('-', 78, writer);
		writer.print("\n| Resource");
		doPrint(' ', 37, writer);
		writer.print("| Installation");
		doPrint(' ', 1, writer);
		writer.print("| Activation");
		doPrint(' ', 3, writer);
		writer.println('|');
		doPrint('+', 78, writer);
		writer.println();

		// print installation and activation refs
		try {

			final ReferenceTracker installation = subUtils.getInstallationReferenceTracker();
			final ReferenceTracker activation = subUtils.getActivationReferenceTracker();

			if(sort) {
				// Sorting puts subsystems before bundles, then orders each kind by installation
				// count descending and breaks ties by activation count descending. If a count
				// lookup throws, the counts not yet read stay 0.
				Collections.sort(toPrint, new Comparator<Object>() {

					public int compare(Object o1, Object o2) {
						Bundle b1 = null;
						Bundle b2 = null;
						Subsystem s1 = null;
						Subsystem s2 = null;
						int c1 = 0;
						int c2 = 0;
						int a1 = 0;
						int a2 = 0;
						if(o1 instanceof Bundle) b1 = (Bundle)o1; else s1 = (Subsystem)o1;
						if(o2 instanceof Bundle) b2 = (Bundle)o2; else s2 = (Subsystem)o2;
						if(b1 == null && b2 != null) return -1;
						if(b1 != null && b2 == null) return 1;
						try {
							if(b1 != null && b2 != null) {
								c1 = installation.getCount(b1);
								c2 = installation.getCount(b2);
								a1 = activation.getCount(b1);
								a2 = activation.getCount(b2);
							} else {
								c1 = installation.getCount(s1);
								c2 = installation.getCount(s2);
								a1 = activation.getCount(s1);
								a2 = activation.getCount(s2);
							}
						} catch(Exception ignore) {}
						if(c1 < c2) {
							return 1;
						} else if(c1 > c2) {
							return -1;
						}
						// E.g. equal installation counts of 3 with activations 1 and 2 return 1,
						// so the entry with 2 activations comes first.
						return a1 == a2 ? 0 : (a1 < a2 ? 1 : -1);
					}
				});
			}

			boolean first;
			for(Object o : toPrint) {
				if(o instanceof Bundle) {
					final Bundle bundle = (Bundle) o;
					int c = installation.getCount(bundle);
					int a = activation.getCount(bundle);

					// Resources with no references of either kind are skipped, so the table may
					// have no rows.
					if(c == 0 && a == 0)
						continue;

					writer.print("| ");
					String value = bundle.getSymbolicName();
					writer.print("[bnd] ");
					int pos = 0;
					int len = value.length();
					first = true;
					// The symbolic name wraps: the first row holds 39 characters beside the tag
					// and the counts, and later rows hold 45 characters with empty count cells.
					// E.g. a 100-character name fills rows of 39, 45 and 16 characters.
					while(pos < len) {
						int sz = first ? 39 : 45;
						if(!first) writer.print("| ");
						if(pos < len) {
							doAlign(value.substring(pos, Math.min(pos+sz, len)), sz, writer);
						} else {
							doPrint(' ', sz, writer);
						}
						writer.print("| ");
						String vcnt = first ? String.valueOf(c) : "";
						doAlign(vcnt, 13, writer);
						writer.print("| ");
						vcnt = first ? String.valueOf(a) : "";
						doAlign(vcnt, 13, writer);
						writer.println('|');
						pos+=sz;
						first = false;
					}
				} else {
					// Subsystem rows use the same layout as bundle rows, tagged [sub].
					sub = (Subsystem) o;
					int c = installation.getCount(sub);
					int a = activation.getCount(sub);

					if(c == 0 && a == 0)
						continue;

					writer.print("| ");
					String value = sub.getSymbolicName();
					writer.print("[sub] ");
					int pos = 0;
					int len = value.length();
					first = true;
					while(pos < len) {
						int sz = first ? 39 : 45;
						if(!first) writer.print("| ");
						if(pos < len) {
							doAlign(value.substring(pos, Math.min(pos+sz, len)), sz, writer);
						} else {
							doPrint(' ', sz, writer);
						}
						writer.print("| ");
						String vcnt = first ? String.valueOf(c) : "";
						doAlign(vcnt, 13, writer);
						writer.print("| ");
						vcnt = first ? String.valueOf(a) : "";
						doAlign(vcnt, 13, writer);
						writer.println('|');
						pos+=sz;
						first = false;
					}
				}
			}

			doPrint('-', 78, writer);
			writer.println();
		} catch(Exception exc) {
			writer.println(NLS.fmt("Reflection error - {0}!", exc.getMessage()));
			exc.printStackTrace();
		} finally {
			// Releases the utils service and every subsystem service taken above, both on success
			// and on failure.
			context.ungetService(utilsRef);
			for(ServiceReference<Subsystem> ref : refs) {
				try {
					context.ungetService(ref);
				} catch(Exception ignore) {}
			}
		}
	}

	/**
	 * Lists subsystems as rows of id, state and symbolic name, sorted by id. When no subsystem is
	 * registered, nothing is printed, not even the header.
	 */
	private void doCompactInfo(PrintStream writer) {
		try {
			final Collection<ServiceReference<Subsystem>> refs = context.getServiceReferences(Subsystem.class, null);
			if(refs == null) return;

			final List<ServiceReference<Subsystem>> subRefs = new ArrayList<ServiceReference<Subsystem>>(refs);
			Collections.sort(subRefs, new SubsystemCommands.SubIDComparator());

			doAlign("ID", 4, writer);
			doAlign("State", 15, writer);
			doAlign("Name",60, writer);
			writer.println();
			doPrint('-', 79, writer);
			writer.println();
			for(ServiceReference<Subsystem> ref : subRefs) {
				final Subsystem subsystem = context.getService(ref);
				doAlign(String.valueOf(subsystem.getSubsystemId()), 4, writer);
				doAlign(subsystem.getState().toString(), 15, writer);
				doAlign(subsystem.getSymbolicName(), 60, writer);
				writer.println();
				context.ungetService(ref);
			}
		} catch(InvalidSyntaxException cantHappen) {}
	}

	/**
	 * Chooses between the compact table and detailed printSub output. No parameters give the
	 * compact table. A -d or -f, or any other word (taken as a subsystem identifier), switches to
	 * detailed output.
	 */
	private void doInfo(String[] params, PrintStream writer) {
		boolean compactInfo = true;
		boolean forSpecificId = false;
		for(String param: params) {
			if("-d".equals(param) || "-f".equals(param)) {
				compactInfo = false;
			}
			else {
				forSpecificId = true;
			}
		}
		if(compactInfo && !forSpecificId) {
			doCompactInfo(writer);
			return;
		}

		// -d only switches the mode; it is removed so the remaining parameters can be read by
		// position as [id] [-f] or as -f alone.
		List<String> newParams = new ArrayList<String>(Arrays.asList(params));
		newParams.remove("-d");
		params = new String[newParams.size()];
		newParams.toArray(params);
		
		// fullDesc is the second remaining parameter, or the only one. "info 5 -f" gives id 5 in
		// full. "info -f" gives no id, so every subsystem is printed in full. "info -d 5" gives id
		// 5, not full.
		String fullDesc = params.length > 1 ? params[1] : params.length > 0 ? params[0] : null;
		boolean full = "-f".equalsIgnoreCase(fullDesc) || "-full".equalsIgnoreCase(fullDesc);
		String subId = params.length > 1 ? params[0] : params.length == 1 ? (full ? null : params[0]) : null;
				
		// Without an id, every subsystem is printed in ascending id order, each service held only
		// while it is printed.
		if(subId == null) {
			try {
				final Collection<ServiceReference<Subsystem>> refs = context.getServiceReferences(Subsystem.class, null);
				if(refs == null) return;
				
				final List<ServiceReference<Subsystem>> subRefs = new ArrayList<ServiceReference<Subsystem>>(refs);
				Collections.sort(subRefs, new SubsystemCommands.SubIDComparator());
				for(ServiceReference<Subsystem> ref : subRefs) {
					Subsystem s = context.getService(ref);
					printSub(s, full, writer);
					context.ungetService(ref);
				}
			} catch(InvalidSyntaxException cantHappen) {}
		} else {
			ServiceReference<Subsystem> ref = getSubsystem(subId);
			Subsystem target = ref != null ? context.getService(ref) : null;
			if(target != null) {
				printSub(target, full, writer);
			} else {
				writer.println(NLS.fmt("No subsystem with id {0}!", subId));
			}
			if(ref != null) context.ungetService(ref);
		}
		writer.println();
	}

	/**
	 * Prints the hierarchy from the subsystem with id 0, found through the subsystem.id property;
	 * the root service is released even if printing throws.
	 */
	private void listTree(PrintStream writer) {
		ServiceReference<Subsystem> rootRef = getSubsystem("0");
		if(rootRef == null) {
			writer.println("Error - Root subsystem not found!");
			return;
		}
		Subsystem root = context.getService(rootRef);
		try {
			traverseTree(root, 0, writer);
		} finally {
			context.ungetService(rootRef);
		}
	}

	/**
	 * Prints a subsystem and all its descendants depth-first, one line each. The first level is
	 * indented four spaces and each later level three, with a "|" after every level but the last;
	 * e.g. depth 2 prints "    |   /---[id] name version".
	 */
	private void traverseTree(Subsystem subsystem, int depth, PrintStream writer) {
		for(int i=0; i<depth; i++) {
			writer.print(i==0 ? "    " : "   ");
			if(i < depth-1) writer.print('|');
		}

		writer.println("/---["+subsystem.getSubsystemId()+"] "+subsystem.getSymbolicName() + ' ' + subsystem.getVersion());
		Collection<Subsystem> children = subsystem.getChildren();
		// Children are followed without tracking visited nodes, so a subsystem with several
		// parents is printed once under each of them.
		for(Subsystem child : children) {
			traverseTree(child, depth+1, writer);
		}
	}

	/**
	 * Runs the command against an in-memory buffer, then copies the whole result to output in one
	 * write, so output receives nothing until the command has finished.
	 */
	public void executeCommand(final String command, final String[] parameters, final PrintStream output) {
		final ByteArrayOutputStream byteArray = new ByteArrayOutputStream(4096);
		executeCommand0(command, parameters, new PrintStream(byteArray, false));
		output.flush();
		try {
			byteArray.writeTo(output);
		} catch(IOException ignore) {}
	}

	/**
	 * Dispatches on the command name. Each branch checks its own minimum parameter count before
	 * calling a helper.
	 */
	private void executeCommand0(final String command, String[] parameters, final PrintStream output) {
		if( GET_SUBSYSTEM_INFO[0].equalsIgnoreCase(command) || GET_SUBSYSTEM_INFO[1].equalsIgnoreCase(command) ) {
			doInfo(parameters, output);
		} else if( INSTALL_SUB[0].equalsIgnoreCase(command) || INSTALL_SUB[1].equalsIgnoreCase(command) ) {
			// install needs at least a location and a parent id. "-s" is only looked for among
			// three or more parameters; it requests a start after the install and is removed
			// before positions are read.
			if(parameters.length < 2) {
				output.println("Not enough parameters for this command!");
				return;
			}
            boolean start = false;
            if(parameters.length > 2) {
                List<String> ps = new ArrayList<String>(parameters.length);
                for(int t=0; t< parameters.length; t++) {
                    if(parameters[t].equalsIgnoreCase("-s")) {
                        start = true;
                    } else {
                        ps.add(parameters[t]);
                    }
                }
                if(start) {
                    parameters = new String[ps.size()];
                    ps.toArray(parameters);
                }
            }
            // With two parameters, the location also serves as the content address, e.g. "install
            // a.esa 0" reads a.esa and attaches it under subsystem 0. With three, "install loc
            // addr 0" uses them as location, content address and parent.
            if(parameters.length <= 2) {
				doInstall(parameters[0], parameters[0], parameters[1], start, output);
            } else {
				doInstall(parameters[0], parameters[1], parameters[2], start, output);
            }
        } else if(START_SUB[0].equalsIgnoreCase(command)) {
			if(parameters.length == 0) {
				output.println("Not enough parameters for this command!");
				return;
			}
			// Each listed subsystem is handled separately, so a failure on one does not stop the
			// rest.
			for(int t=0; t< parameters.length; t++)
				doOp("start", parameters[t], output);
		} else if(STOP_SUB[0].equalsIgnoreCase(command)) {
			if(parameters.length == 0) {
				output.println("Not enough parameters for this command!");
				return;
			}
			for(int t=0; t< parameters.length; t++)
				doOp("stop", parameters[t], output);
		} else if( UNINSTALL_SUB[0].equalsIgnoreCase(command) || UNINSTALL_SUB[1].equalsIgnoreCase(command) ) {
			if(parameters.length == 0) {
				output.println("Not enough parameters for this command!");
				return;
			}
			for(int t=0; t< parameters.length; t++)
				doOp("uninstall", parameters[t], output);
		} else if(GET_MANIFEST[0].equalsIgnoreCase(command) || GET_MANIFEST[1].equalsIgnoreCase(command) ) {
			if(parameters.length == 0) {
				output.println("Not enough parameters for this command!");
				return;
			}
			doMf(parameters[0], parameters.length > 1 ? parameters[1] : null, output);
		} else if(GET_REF_COUNT[0].equals(command)) {
			// refs takes the first parameter as the option, the second as the resource id and the
			// last as the sort flag; e.g. "refs -b 7 -sort" gives option -b, id 7 and sorting on.
			doRefs(parameters.length > 0 ? parameters[0] : null, parameters.length > 1 ? parameters[1] : null,
					parameters.length > 0 ? parameters[parameters.length-1] : null, output);
		} else if(UPDATE_SUB[0].equalsIgnoreCase(command) || UPDATE_SUB[1].equalsIgnoreCase(command)) {
			if(parameters.length == 0) {
				output.println("Not enough parameters for this command!");
				return;
			}
			doUpdate(parameters[0], parameters.length > 1 ? parameters[1] : null, output);
		} else if(LIST_TREE[0].equalsIgnoreCase(command) || LIST_TREE[1].equalsIgnoreCase(command)) {
			listTree(output);
		} else {
				output.println(NLS.fmt("No such command - {0}!", command));
		}
	}

	public CommandInfo[] getCommandsInfo() {
		return COMMANDS;
	}

	/**
	 * Orders references by ascending subsystem.id, read through String.valueOf and parsed as a
	 * long so that a Long or a numeric String property both work. Comparing explicitly instead of
	 * subtracting keeps ids that are far apart from overflowing the int result.
	 */
	private static class SubIDComparator implements Comparator<ServiceReference<Subsystem>> {
		public int compare(ServiceReference<Subsystem> o1, ServiceReference<Subsystem> o2) {
			long sId1 = Long.parseLong(String.valueOf(o1.getProperty(SubsystemConstants.SUBSYSTEM_ID_PROPERTY)));
			long sId2 = Long.parseLong(String.valueOf(o2.getProperty(SubsystemConstants.SUBSYSTEM_ID_PROPERTY)));
			return sId1 < sId2 ? -1 : (sId1 == sId2 ? 0 : 1);
		}
	}
}
