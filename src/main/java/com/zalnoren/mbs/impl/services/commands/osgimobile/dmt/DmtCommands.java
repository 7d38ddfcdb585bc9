/*
 * Provides the "dmt" console command group for an OSGi DMT Admin service. It keeps one console
 * DmtSession, runs tree operations such as list, add, set, delete, execute, commit and rollback
 * through it, and registers event listeners, event handlers and remote alert senders as OSGi
 * services under integer ids. executeCommand dispatches each command by name, working on a copy of
 * the session field taken under sessionLock; open and close replace that field under the same
 * lock. The listener and sender tables are guarded by the instance monitor through synchronized
 * methods. dispose stops the session observer, unregisters every service and closes a still-open
 * session.
 */
package com.zalnoren.mbs.impl.services.commands.osgimobile.dmt;

import com.zalnoren.mbs.impl.services.commands.osgimobile.Util;
import com.zalnoren.util.dmt.DmtUtils;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.dmt.DmtAdmin;
import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.DmtEvent;
import org.osgi.service.dmt.DmtEventListener;
import org.osgi.service.dmt.DmtException;
import org.osgi.service.dmt.DmtSession;
import org.osgi.service.dmt.MetaNode;
import org.osgi.service.dmt.notification.spi.RemoteAlertSender;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * DMT Admin commands.
 *
 */
public class DmtCommands implements PluggableCommands {
    /**
     * May be null. The open command and DmtEventListener registration print a "service is missing"
     * message and stop when it is null; EventHandler registration does not use it.
     */
    private DmtAdmin dmtAdmin;
    private Object lock = new Object();
    /**
     * Used to register every listener, handler and alert-sender service and to start the session
     * observer.
     */
    private BundleContext context;
    /**
     * Built on the first getCommandsInfo call and returned unchanged afterwards.
     */
    private CommandInfo[] commands;

	/**
	 * DMT session observer
	 * */
	private DmtSessionObserver dmtSessionObserver;

	/**
	 * Current dmt session
	 * */
	private DmtSession session;

	/**
	 * Lock object to synchronize access to the current session
	 * */
	private final Object sessionLock = new Object();

	/**
	 * The id of the next listener to register
	 * */
	private int listenersID = 0;

	/**
	 * Storage for registered listeners
	 * */
	private HashIntObjNS listeners = new HashIntObjNS();

	/**
	 * The id of the next alert sender to register
	 * */
	private int alertSendersID = 0;

	/**
	 * Storage for registered remote alert senders
	 * */
	private HashIntObjNS alertSenders = new HashIntObjNS();

	/**
	 * group name of the commands
	 * */
	private static final String GROUP_NAME = "dmt";

	/**
	 * Group name description
	 * */
	private static final String COMMANDS_GROUP_DESCRIPTION = "Holds the DMT Service commands";

	
	/**
	 * Construction starts the session observer at once, so cached session information begins to
	 * collect before any command runs; dispose is what stops it again.
	 */
	public DmtCommands(final DmtAdmin dmtAdmin, final BundleContext context) {
		super();
		this.context = context;
		this.dmtAdmin = dmtAdmin;
		this.init();
	}
	
	/**
	 * Initializes
	 */
	private void init() {
		dmtSessionObserver = new DmtSessionObserver();
		// The observer needs the bundle context to start; stop in dispose undoes this.
		dmtSessionObserver.start(this.context);
	}

	/**
	 * dispose stops the observer and releases the registered listeners, the alert senders and an
	 * open session.
	 */
	public void dispose() {
		// The field is cleared after stopping, so a second dispose call skips the stop.
		if (null != dmtSessionObserver) {
			dmtSessionObserver.stop();
			dmtSessionObserver = null;
		}
		// Service registrations are released before the session is closed; no console stream
		// exists at this point, so null is passed as the writer.
		removeAllListeners(null);
		removeAllAlertSenders(null);
		// With closeIfOpened set, close is called only on a session still in STATE_OPEN, but the
		// field is cleared in either case.
		closePerformed(null, true);
	}

	public String getGroupName() {
		return GROUP_NAME;
	}
	
	public String getGroupHelpMessage() {
		return COMMANDS_GROUP_DESCRIPTION;
	}

	/**
	 * Prints the status of the console session, or of all observed sessions
	 * with the <i>-a</i> option. The <i>-c</i> option clears the cached
	 * session information.
	 *
	 * @see DmtSessionObserver
	 *
	 * @param sessionLocal
	 *            Current Dmt session
	 * @param params
	 *            The given arguments by the user
	 * @param writer
	 *            Stream which to print the result
	 * @throws Exception
	 *             General exception
	 */
	private void doSessionStatus(final DmtSession sessionLocal, final String[] params, final PrintStream writer) throws Exception {
		// The labelled block lets a parse error or the clear request jump to the end without
		// printing a status. Unrecognised arguments are ignored, and -c wins over -a: "s -a -c"
		// only clears the cache.
		toDo: {
			boolean all = false;
			boolean clear = false;
			try {
				for (int i = 0; i < params.length; i++) {
					if (isOption("-a", "-all", params, i)) {
						all = true;
					} else if (isOption("-c", "-clear", params, i)) {
						clear = true;
					}
				}
			} catch (Exception e) {
				writer.println(e.getMessage());
				break toDo;
			}

			if (clear) {
				dmtSessionObserver.clear();
				writer.println("DMT sessions cache is cleared!");
				break toDo;
			}

			if (all) {
				printDmtSessionsStatus(writer);
			}
			else {
				printOwnDmtSessionStatus(sessionLocal, writer);
			}
		}
	}

	/**
	 * Matches the argument at index exactly and case-sensitively against either spelling; a null
	 * name never matches. The index must lie inside the array.
	 */
	private static boolean isOption(final String shortName, final String longName, final String[] arguments, final int index) {
		String argument = arguments[index];

		if ((shortName != null && shortName.equals(argument)) || (longName != null && longName.equals(argument))) {
			return true;
		}

		return false;
	}
	
	/**
	 * Prints status of all sessions.
	 * 
	 * @param writer
	 *            Stream to the print output
	 */
	private void printDmtSessionsStatus(final PrintStream writer) {
		// Each event from the observer is read for its "session.id" Integer and its "nodes" String
		// array.
		Event[] sessionEvents = this.dmtSessionObserver.getSessionEvents();
		if (null == sessionEvents || sessionEvents.length == 0) {
			writer.println("No information is available for the DMT sessions.");
			return;
		}
		
		Util.print(writer, "ID", DmtCommandsConstants.SESSION_STATUS_ID_RANGE);
		writer.println("URI");
		writer.println("---------------------------------------------");
		
		for (int i = 0; i < sessionEvents.length; i++) {
			Integer currentSessionId = (Integer) sessionEvents[i].getProperty("session.id");
			// The id column has the fixed width SESSION_STATUS_ID_RANGE so the URIs line up under
			// the header.
			Util.print(writer, currentSessionId.toString(), DmtCommandsConstants.SESSION_STATUS_ID_RANGE);			
			// print the Root Uri of the session.
			String[] nodes = (String[]) sessionEvents[i].getProperty("nodes");
			// The first entry of the nodes array is printed as the session's root URI.
			writer.println(nodes[0]);
		}
	}

	private static void printOwnDmtSessionStatus(DmtSession session, PrintStream write) {
		if(null == session) {
			write.println("Session is not opened! Please use the open command first!");
			return;
		} 

		// The ID column is sized from the id's digits alone, for example id 12 gives 2 +
		// COLUMN_SPACE.
		String sessionId = Integer.toString(session.getSessionId());
		// Each column is COLUMN_SPACE characters wider than the longer of its header and its value,
		// so headers and values line up.
		int sessionIdRange = DmtCommandsConstants.COLUMN_SPACE + sessionId.length();
		String sessionLockType = Util.sessionLockTypeToString(session.getLockType());		
		// "Lock Type" has 9 characters, so a shorter lock type string still gets a column 9 +
		// COLUMN_SPACE wide; the State and Principal columns use 5 and 9 in the same way.
		int sessionLockTypeRange = DmtCommandsConstants.COLUMN_SPACE + ((sessionLockType.length() > "Lock Type".length()) ? sessionLockType.length() : "Lock Type".length());
		String sessionState = Util.sessionStateToString(session.getState());
		int sessionStateRange = DmtCommandsConstants.COLUMN_SPACE + ((sessionState.length() > "State".length()) ? sessionState.length() : "State".length());
		String sessionPrincipal = Util.toUserFriendlyString(session.getPrincipal());
		int sessionPrincipalRange = DmtCommandsConstants.COLUMN_SPACE + ((sessionPrincipal.length() > "Principal".length()) ? sessionPrincipal.length() : "Principal".length());		

		Util.print(write, "ID", sessionIdRange);
		Util.print(write, "Lock Type", sessionLockTypeRange);
		Util.print(write, "State", sessionStateRange);
		Util.print(write, "Principal", sessionPrincipalRange);
		write.println("URI");
		write.println("---------------------------------------------------------");

		Util.print(write, sessionId, sessionIdRange);
		Util.print(write, sessionLockType, sessionLockTypeRange);
		Util.print(write, sessionState, sessionStateRange);
		Util.print(write, sessionPrincipal, sessionPrincipalRange);
		write.println(session.getRootUri());
		return;
	}

	/**
	 * Lists the registered listeners.
	 *
	 * @param params
	 *            Option
	 * @param writer
	 *            Stream to write output
	 */
	private synchronized void listListeners(final String[] params, final PrintStream writer) throws Exception {
		// Synchronized with the add and remove methods, so the table cannot change while its
		// arrays are scanned.
		if (listeners.size() == 0) {
			writer.println("No registered listeners");
		} else {
			// Options
			boolean eventHandlers = false;
			// With no options both kinds are listed. -eh keeps only EventHandlers and -l only
			// DmtEventListeners; the later option wins, so "lsl -eh -l" lists DmtEventListeners.
			boolean all = true;

			for (int i = 0; i < params.length; i++) {
				if ("-eh".equals(params[i])) {
					eventHandlers = true;
					all = false;
				}
				if ("-l".equals(params[i])) {
					eventHandlers = false;
					all = false;
				}
			}

			List keys = new LinkedList();
			// The table's raw key and value arrays are walked directly; a null value marks an
			// empty slot and is skipped.
			for (int i = 0; i < listeners.keys.length; i++) {
				if ((listeners.values[i] != null) &&
						(all || ((DmtListener) listeners.values[i]).isEventHandler == eventHandlers)) {
					keys.add(new Integer(listeners.keys[i]));
				}
			}

			// Sorting the boxed ids gives ascending id order whatever the slot order in the
			// arrays.
			Collections.sort(keys);
			int length = keys.size();
			for (int i = 0; i < length; i++) {
				Integer key = (Integer) keys.get(i);
				// The text after the id comes from the listener object's string form.
				writer.println(NLS.fmt("#{0} - {1}", keys.get(i), listeners.get(key.intValue())));
			}
		}
	}
	
	/**
	 * Registers a new event handler or dmt event listener
	 *
	 * @param params
	 *            Listener options
	 * @param writer
	 *            Stream to write output
	 */
	private synchronized void addListener(final String[] params, final PrintStream writer) throws Exception {
		// Options
		int eventType = 0;
		// Set by -eh; it picks between registering an EventHandler and a DmtEventListener.
		boolean isEventHandler = false;
		StringBuffer topics = null;
		String[] topicsArr = null;
		String filter = null;
		String uri = null;

		// Example: "al -eh -t a/b c/d -f (x=1)" collects "a/b" and "c/d" into one topic list,
		// closes it at "-f" and takes "(x=1)" as the filter.
		for (int i = 0; i < params.length; i++) {
			// Finish the topics list if any other option occurs
			if (topics != null && params[i].charAt(0) == '-') {
				topicsArr = DmtUtils.split(topics.toString(), ",");
				topics = null;
			}

			if ("-a".equals(params[i])) {
				// Event flags are OR-ed together, so "-a -d" gives ADDED | DELETED.
				eventType |= DmtEvent.ADDED;
			} else if ("-c".equals(params[i])) {
				eventType |= DmtEvent.COPIED;
			} else if ("-d".equals(params[i])) {
				eventType |= DmtEvent.DELETED;
			} else if ("-rn".equals(params[i])) {
				eventType |= DmtEvent.RENAMED;
			} else if ("-rp".equals(params[i])) {
				eventType |= DmtEvent.REPLACED;
			} else if ("-so".equals(params[i])) {
				eventType |= DmtEvent.SESSION_OPENED;
			} else if ("-sc".equals(params[i])) {
				eventType |= DmtEvent.SESSION_CLOSED;
			} else if ("-eh".equals(params[i])) {
				isEventHandler = true;
			} else

			if ("-f".equals(params[i])) {
				// The pre-increment consumes the next token as the option's argument; if none is
				// left a RuntimeException is thrown, which executeCommand prints as a stack trace.
				if (params.length == ++i) {
					throw new RuntimeException(NLS.fmt("option {0} needs an argument", params[i - 1]));
				}
				filter = params[i];
			} else

			if ("-t".equals(params[i])) {
				if (params.length == ++i) {
					throw new RuntimeException(NLS.fmt("option {0} needs an argument", params[i - 1]));
				}

				// A comma form such as "x,y" is split at once and leaves the buffer null, so later
				// bare words become the URI. A single topic starts a buffer that later bare words
				// extend.
				if (params[i].indexOf(',') >= 0) {
					topicsArr = DmtUtils.split(params[i], ",");
				} else {
					topics = new StringBuffer(params[i]);
				}
			} else if (topics != null) {
				topics.append(',').append(params[i]);
			} else {
				// Otherwise the last free word becomes the subtree URI; only the DmtEventListener
				// path uses it.
				uri = params[i];
			}
		}

		// A topic list still open when the arguments run out is finished here.
		if (topics != null) {
			topicsArr = DmtUtils.split(topics.toString(), ",");
		}

		// The EventHandler path goes through the framework only, so only the DmtEventListener path
		// needs the DmtAdmin service.
		if (isEventHandler) {
			registerEventHandler(eventType, topicsArr, filter, writer);
		} else {
			if (null == dmtAdmin) {
				writer.println(NLS.fmt("Cannot execute the comment! The {0} service is missing.", "DmtAdmin"));
				return;
			}
			registerDmtListener(eventType, uri, topicsArr, writer);
		}
	}
	
	private void registerEventHandler(final int eventType, String[] topics, final String filter, final PrintStream writer) {
		// Topics given with -t are used as they are. Without them, event flags are turned into
		// topics, and with no flags at all every DMT topic in ALL_TOPICS is used.
		if (topics == null) {
			// all topics
			if (eventType == 0) {
				topics = DmtCommandsConstants.ALL_TOPICS;
			} else {
				List topicsList = new LinkedList();
				// Walks the single-bit values 1, 2, 4 and so on up to SESSION_CLOSED and adds a
				// topic for each bit set. For example, ADDED | RENAMED yields the ADDED and
				// RENAMED topics in that order.
				for (int i = 1; i <= DmtEvent.SESSION_CLOSED; i <<= 1) {
					if ((i & eventType) != 0) {
						switch (i) {
							case DmtEvent.ADDED :
								topicsList.add("org/osgi/service/dmt/DmtEvent/ADDED");
								break;
							case DmtEvent.COPIED :
								topicsList.add("org/osgi/service/dmt/DmtEvent/COPIED");
								break;
							case DmtEvent.DELETED :
								topicsList.add("org/osgi/service/dmt/DmtEvent/DELETED");
								break;
							case DmtEvent.RENAMED :
								topicsList.add("org/osgi/service/dmt/DmtEvent/RENAMED");
								break;
							case DmtEvent.REPLACED :
								topicsList.add("org/osgi/service/dmt/DmtEvent/REPLACED");
								break;
							case DmtEvent.SESSION_OPENED :
								topicsList.add("org/osgi/service/dmt/DmtEvent/SESSION_OPENED");
								break;
							case DmtEvent.SESSION_CLOSED :
								topicsList.add("org/osgi/service/dmt/DmtEvent/SESSION_CLOSED");
								break;
							default :
								break;
						}
					}
				}
				topics = (String[]) topicsList.toArray(new String[topicsList.size()]);
			}
		}

		// The handler is built with event type 0 and no URI, because event selection for handlers
		// comes from the topic and filter service properties.
		DmtListener handler = new DmtListener(0, null, true, topics, filter, writer);

		Dictionary props = new Hashtable(2, (float) 1.0);
		// The topics go in as a String array. The filter property is added only when -f was given,
		// so without it every event on those topics is delivered.
		props.put(EventConstants.EVENT_TOPIC, topics);
		if (filter != null) {
			props.put(EventConstants.EVENT_FILTER, filter);
		}

		ServiceRegistration sReg = context.registerService(EventHandler.class.getName(), handler,
				props);

		// The registration is kept on the handler so removeListener can later unregister it.
		handler.sReg = sReg;
		// Handlers and DmtEventListeners share one counter that only grows, so an id is never
		// reused for the life of this object.
		int lId = listenersID++;
		listeners.put(lId, handler);

		writer.println(NLS.fmt("EventHandler registered with id: {0}", String.valueOf(lId)));
	}

	private void registerDmtListener(int eventType, String uri, final String[] topics, final PrintStream writer) {
		// topics given with -t are event type bitmasks for DmtEventListeners
		if (topics != null) {
			// Topics here are integers that replace any flags. For example, "-t 1,4" gives mask 5
			// even if -a was also passed; a non-numeric topic throws NumberFormatException.
			eventType = 0;
			for (int i = 0; i < topics.length; i++) {
				eventType |= Integer.parseInt(topics[i]);
			}
		} else if (eventType == 0) {
			// With neither flags nor -t, the listener receives all seven event types.
			eventType = DmtEvent.ADDED | DmtEvent.COPIED | DmtEvent.DELETED | DmtEvent.RENAMED | DmtEvent.REPLACED
					| DmtEvent.SESSION_CLOSED | DmtEvent.SESSION_OPENED;
		}
		// An omitted URI makes the listener cover the tree from its root ".".
		if (uri == null)
			uri = ".";

		DmtListener listener = new DmtListener(eventType, uri, false, null, null, writer);

		Dictionary props = new Hashtable(2, (float) 1.0);
		// These service properties carry the subtree root and event mask that restrict which
		// events the listener receives.
		props.put("osgi.filter.subtree", uri);
		props.put("osgi.filter.event", new Integer(eventType));

		ServiceRegistration sReg = context.registerService(DmtEventListener.class.getName(), listener,
				props);

		listener.sReg = sReg;
		int lId = listenersID++;
		listeners.put(lId, listener);

		writer.println(NLS.fmt("DmtListener registered with id: {0}", String.valueOf(lId)));
	}


	/**
	 * Unregisters a listener
	 *
	 * @param params
	 *            Listener ID
	 * @param writer
	 *            Stream to write output
	 */
	private synchronized void removeListener(final String[] params, final PrintStream writer) throws Exception {
		// With no arguments at all, only a usage hint is printed.
		if (params.length == 0) {
			writer.println("Invalid arguments. Read help.");
			return;
		}
		// Removes the listener with this id
		boolean all = false;
		int lId = 0;

		// "-all" anywhere in the arguments overrides any id. With several ids only the last
		// counts, so "rml 2 5" removes listener 5 only.
		for (int i = 0; i < params.length; i++) {
			if ("-all".equals(params[i])) {
				all = true;
			} else {
				// A non-numeric argument throws NumberFormatException, which executeCommand
				// prints.
				lId = Integer.parseInt(params[i]);
			}
		}

		if (all) {
			removeAllListeners(writer);
		} else
			removeListener(lId, writer);
	}

	/**
	 * Public so dispose can call it. Each occupied slot's id is passed to the single-id removal,
	 * which also unregisters the service.
	 */
	public synchronized void removeAllListeners(final PrintStream writer) {
		for (int i = 0; i < listeners.keys.length; i++) {
			if (listeners.values[i] != null) {
				removeListener(listeners.keys[i], writer);
			}
		}
	}

	/**
	 * Not synchronized itself; every caller already holds the instance monitor. The entry is taken
	 * out of the table first and its service is then unregistered, so events stop reaching it.
	 */
	private void removeListener(final int id, final PrintStream writer) {
		DmtListener listener = (DmtListener) listeners.remove(id);
		if (listener == null) {
			// An unknown id only produces a message; nothing else changes.
			writer.println(NLS.fmt("No listener with id {0} found.", Integer.toString(id)));
		} else {
			ServiceRegistration sReg = listener.sReg;
			sReg.unregister();
		}
	}

	/**
	 * Lists the registered alert senders.
	 *
	 * @param params
	 * @param writer
	 *            Stream to write output
	 */
	private synchronized void listAlertSenders(final String[] params, final PrintStream writer) throws Exception {
		// The same scan-and-sort pattern as listListeners, but over a primitive array.
		if (alertSenders.size() == 0) {
			writer.println("No registered alert senders");
		} else {
			// The array is sized from size() and pre-filled with -1, so any slot not filled by the
			// scan sorts to the front and is skipped by the non-negative check below.
			int[] keys = new int[alertSenders.size()];
			Arrays.fill(keys, -1);
			for (int i = 0, j = 0; i < alertSenders.keys.length; i++) {
				if (alertSenders.values[i] != null) {
					keys[j++] = alertSenders.keys[i];
				}
			}

			Arrays.sort(keys);
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] >= 0) {
					// The text after the id comes from the alert sender's string form.
					writer.println(NLS.fmt("#{0} - {1}", Integer.toString(keys[i]), alertSenders.get(keys[i])));
				}
			}
		}
	}

	/**
	 * Registers a new remote alert sender.
	 *
	 * @param params
	 *            Optional principals and ranking
	 * @param writer
	 *            Stream to write output
	 */
	private synchronized void addAlertSender(final String[] params, final PrintStream writer) throws Exception {
		// Options
		StringBuffer principals = null;
		String[] principalsArr = null;
		Integer ranking = null;

		// Principals are collected like addListener topics: "-p a b -r 5" yields principals a and
		// b with ranking 5, while "-p a,b" is split at once. Free words outside a principal list
		// are ignored.
		for (int i = 0; i < params.length; i++) {
			// Finish the principals list if any other option occurs
			if (principals != null && params[i].charAt(0) == '-') {
				principalsArr = DmtUtils.split(principals.toString(), ",");
				principals = null;
			}

			if ("-p".equals(params[i])) {
				if (params.length == ++i) {
					throw new RuntimeException(NLS.fmt("option {0} needs an argument", params[i - 1]));
				}
				// split by the comma if it occurs else convert in StringBuffer for further manipulations
				if (params[i].indexOf(',') >= 0) {
					principalsArr = DmtUtils.split(params[i], ",");
				} else {
					principals = new StringBuffer(params[i]);
				}
			} else if ("-r".equals(params[i])) {
				// -r needs a following integer; Integer.valueOf throws NumberFormatException for
				// anything else.
				if (params.length == ++i) {
					throw new RuntimeException(NLS.fmt("option {0} needs an argument", params[i - 1]));
				}
				ranking = Integer.valueOf(params[i]);
			} else if (principals != null) {
				principals.append(",").append(params[i]);
			}
		}
		// A principal list still being built is split here; otherwise the already-split array is
		// used, or null when -p was never given.
		registerAlertSender(principals != null ? DmtUtils.split(principals.toString(), ",") : principalsArr,
				ranking, writer);
	}

	/**
	 * Performs the actual registration.
	 *
	 * @param principals
	 *            Principals
	 * @param ranking
	 *            Rank
	 * @param write
	 *            Stream to write output
	 */
	private void registerAlertSender(final String[] principals, final Integer ranking, final PrintStream write) {
		// The properties stay null when neither principals nor a ranking were given, so the
		// service is registered with no extra properties.
		Dictionary props = null;
		if (principals != null) {
			props = new Hashtable(2, (float) 1.0);
			props.put("principals", principals);
		}
		if (ranking != null) {
			if (props == null) {
				props = new Hashtable(1, (float) 1.0);
			}
			// service.ranking is the standard framework property that orders services of the same
			// interface; a higher value is preferred.
			props.put("service.ranking", ranking);
		}

		// A missing ranking is kept as 0 in the sender object, matching the framework's default
		// for services without a ranking.
		AlertSender alertSender = new AlertSender(principals, ranking == null ? 0 : ranking.intValue(), write);
		ServiceRegistration sReg = context.registerService(RemoteAlertSender.class
				.getName(), alertSender, props);
		alertSender.sReg = sReg;
		// Alert senders use their own counter, separate from the listener ids; the new id is not
		// printed here but appears in the lsas listing.
		int lId = this.alertSendersID++;
		alertSenders.put(lId, alertSender);		
	}

	/**
	 * Unregisters a remote alert sender.
	 *
	 * @param params
	 *            ID of the element to be removed
	 * @param writer
	 *            Stream to write output
	 */
	private synchronized void removeAlertSender(final String[] params, final PrintStream writer) throws Exception {
		if (params.length == 0) {
			writer.println("Invalid arguments. Read help.");
			return;
		}
		// Removes the alert sender with this id
		boolean all = false;
		int id = 0;

		// Same rules as listener removal: "-all" overrides any id, the last numeric id wins, and a
		// non-numeric one throws NumberFormatException.
		for (int i = 0; i < params.length; i++) {
			if ("-all".equals(params[i])) {
				all = true;
			} else {
				id = Integer.parseInt(params[i]);
			}
		}

		if (all) {
			removeAllAlertSenders(writer);
		} else
			removeAlertSender(id, writer);
	}

	/**
	 * Unregisters all remote alert senders.
	 *
	 * @param writer
	 *            Stream to write output
	 */
	public synchronized void removeAllAlertSenders(final PrintStream writer) {
		// Public so dispose can call it; each occupied slot is removed and unregistered in turn.
		for (int i = 0; i < alertSenders.keys.length; i++) {
			if (alertSenders.values[i] != null) {
				removeAlertSender(alertSenders.keys[i], writer);
			}
		}
	}

	/**
	 * Unregisters an alert sender.
	 *
	 * @param id
	 *            Sender id
	 * @param writer
	 *            Stream to write output
	 */
	private void removeAlertSender(final int id, final PrintStream writer) {
		// Called with the monitor already held; the sender is removed from the table before its
		// service is unregistered.
		AlertSender alertSender = (AlertSender) alertSenders.remove(id);
		if (alertSender == null) {
			writer.println(NLS.fmt("No alert sender with id {0} found.", Integer.toString(id)));
		} else {
			ServiceRegistration sReg = alertSender.sReg;
			sReg.unregister();
		}
	}

	/**
	 * Executes a dmt command.
	 *
	 * @param sessionLocal
	 *            Session
	 * @param params
	 *            node, data, correlator
	 * @param writer
	 *            Stream to write output
	 */
	private void execPerformed(final DmtSession sessionLocal, final String[] params, final PrintStream writer) {
		// The node defaults to the empty string when no free word is given.
		String node = "";
		String data = null,
		correlator = null;
		toDo: {
			try {
				for (int i = 0; i < params.length; i++) {
					// When an option's argument is found at i, the index skips that argument; each
					// option is taken once. Example: "x ./A/B -d 42" gives node "./A/B", data "42"
					// and a null correlator.
					if (((data == null) && ((data = Util.getOptionArg("-d", "-data", params, i)) != null))
							|| ((correlator == null) && ((correlator = Util.getOptionArg("-c", "-correlator", params,
									i)) != null))) {
						i++;
					} else {
						node = params[i];
					}
				}
			} catch (Exception e) {
				writer.println(e.getMessage());
				break toDo;
			}

			try {
				// Only DmtException is reported here; any other exception reaches the catch-all in
				// executeCommand.
				sessionLocal.execute(node, correlator, data);
			} catch (org.osgi.service.dmt.DmtException e) {
				writer.println("Execution failed:");
				e.printStackTrace(writer);
			}
		}
	}

	/**
	 * Performs a “list” command.
	 *
	 * @param session
	 *            Session
	 * @param params
	 *            options
	 * @param write
	 *            Stream to write output
	 */
	private void listPerformed(final DmtSession session, final String[] params, final PrintStream write) {
		String node = "";
		// Output mode: 0 prints the node alone, 1 recurses, 2 prints a tree and 3 uses TNDS XML.
		// When several are given, the last mode option wins.
		int printType = 0;
		boolean type = false,
		descr = false,
		eacl = false,
		acl = false,
		meta = false,
		size = false,
		version = false,
		title = false;

		toDo : {
			try {
				for (int i = 0; i < params.length; i++) {
					// The first match in the chain sets its flag and stops the chain, so one token
					// sets at most one flag. A token that matches none of them is tested as a mode
					// option, and otherwise becomes the node.
					if((!title && (title = isOption("-t", "-title", params, i))) ||
							(!type &&(type = isOption("-y", "-type", params, i))) ||
							(!descr && (descr = isOption("-d", "-description", params, i))) ||
							(!version && (version = isOption("-v", "-version", params, i))) ||
							(!size && (size = isOption("-s", "-size", params, i))) ||
							(!meta && (meta = isOption("-m", "-meta", params, i))) ||
							(!acl && (acl = isOption("-a", "-acl", params, i))) ||
							(!eacl && (eacl = isOption("-e", "-eacl", params, i)))){
						// the flag is changed
					}
					else
						if (isOption("-r", "-recurse", params, i)) {
							printType = 1;
						} else if (isOption("-tree", "-recurse-tree-like", params, i)) {
							printType = 2;
						} else if (isOption("-tnds", "-tnds-xml", params, i)) {
							printType = 3;
						} else {
							node = params[i];
						}
				}
			} catch (Exception e) {
				write.println(e.getMessage());
				break toDo;
			}

			// The parsed node and flags drive a single printTree call, which does all the node
			// reading and formatting.
			Util.printTree(session, "", write, node, null, size,
					title, type, version, meta, acl, eacl,
					descr, printType, true, true);
		}
	}

	/**
	 * Performs a “settitle” command.
	 *
	 * @param session
	 *            Session
	 * @param params
	 *            node, title
	 * @param write
	 *            Stream to write output
	 */
	private void setTitlePerformed(final DmtSession session, final String[] params, final PrintStream write) {
		String node = "";
		String title = null;

		toDo : {
			try {
				for (int i = 0; i < params.length; i++) {
					// The token after -t or -title is taken as the title and skipped; the last
					// free word is the node.
					if ((title == null) && ((title = Util.getOptionArg("-t", "-title", params, i)) != null)) {
						i++;
					} else {
						node = params[i];
					}
				}
			} catch (Exception e) {
				write.println(e.getMessage());
				break toDo;
			}

			// A title is required; without one no call is made on the session.
			if(null == title) {
				write.print("You must set title option!");
				break toDo;
			}

			try {
				session.setNodeTitle(node, title);
			} catch (org.osgi.service.dmt.DmtException e) {
				write.println("Failed to set node title:");
				e.printStackTrace(write);
			}
		}
	}
	
	/**
	 * Performs a “setvalue” command.
	 *
	 * @param session
	 *            Session
	 * @param params
	 *            options
	 * @param write
	 *            Stream to write output
	 */
	private void setValuePerformed(final DmtSession session, final String[] params, final PrintStream write) {
		String node = "";
		String type = null,
		value = null,
		formatName = null;
		
		toDo : {
			try {
				for (int i = 0; i < params.length; i++) {
					if (((type == null) && ((type = Util.getOptionArg("-t", "-type", params, i)) != null)) ||
							((value == null) && ((value = Util.getOptionArg("-v", "-value", params, i)) != null)) ||
							((formatName == null) && ((formatName = Util.getOptionArg("-f", "-format", params, i)) != null))) {
						i++;
					} else {
						node = params[i];
					}
				}
			} catch (Exception e) {
				write.println(e.getMessage());
				break toDo;
			}
	
			// A value is required; the type and format are optional and are settled by getValue.
			if (value == null) {
				write.println("You must set value option!");
				break toDo;
			}
	
			// A null result means getValue has already printed the reason.
			DmtData data = getValue(session, node, value, type, formatName, write);
			if(null == data) {
				break toDo;
			}
	
			try {
				session.setNodeValue(node, data);
			} catch (org.osgi.service.dmt.DmtException e) {
				write.println("Failed to set node value:");
				e.printStackTrace(write);
			}
		}
	}
	
	/**
	 * Converts readed data to <code>DmtData</code>
	 *
	 * @param session
	 *            Session
	 * @param node
	 *            Uri
	 * @param value
	 *            Value
	 * @param type
	 *            Node type
	 * @param formatName
	 *            Raw format
	 * @param write
	 *            Stream to write output
	 */
	private DmtData getValue(final DmtSession session, final String node, final String value, final String type,
			final String formatName, final PrintStream write) {
		MetaNode meta = null;
		try {
			// Failing to read the metadata is only a warning; the value is then converted without
			// any format restriction.
			meta = session.getMetaNode(node);
		} catch (org.osgi.service.dmt.DmtException e) {
			write.println(NLS.fmt("WARNING: Unable to retrieve meta data for node {0} : {1}", node, e.getMessage()));
			e.printStackTrace();
		}

		// Interior nodes are rejected only when metadata exists and says so.
		if (meta != null && !meta.isLeaf()) {
			write.println("Error: cannot set value to interior nodes!");
			return null;
		}

		try {
			// without meta data every format is allowed
			int format = meta != null ? meta.getFormat() : -1;

			if (type != null) {
				int f = 0;
				// Each known type name maps to one DmtData format constant; an unknown name leaves
				// f at 0.
				if (type.equals("int"))
					f = DmtData.FORMAT_INTEGER;
				else if (type.equals("long"))
					f = DmtData.FORMAT_LONG;
				else if (type.equals("float"))
					f = DmtData.FORMAT_FLOAT;
				else if (type.equals("string"))
					f = DmtData.FORMAT_STRING;
				else if (type.equals("boolean"))
					f = DmtData.FORMAT_BOOLEAN;
				else if (type.equals("date"))
					f = DmtData.FORMAT_DATE;
				else if (type.equals("time"))
					f = DmtData.FORMAT_TIME;
				else if (type.equals("datetime"))
					f = DmtData.FORMAT_DATE_TIME;
				else if (type.equals("rawstr"))
					f = DmtData.FORMAT_RAW_STRING;
				else if (type.equals("rawbin"))
					f = DmtData.FORMAT_RAW_BINARY;
				else if (type.equals("bin"))
					f = DmtData.FORMAT_BINARY;
				else if (type.equals("b64"))
					f = DmtData.FORMAT_BASE64;
				else if (type.equals("xml"))
					f = DmtData.FORMAT_XML;
				else if (type.equals("null"))
					f = DmtData.FORMAT_NULL;

				// Without metadata format is -1, so any known name passes and an unknown one
				// fails. With metadata, the chosen format must be in the allowed mask; for
				// example, a node allowing INTEGER | STRING rejects "long".
				if ((f & format) == 0) {
					write.println("Error: the specified format is not allowed!");
					return null;
				}

				format = f;
			}

			// Without -t, format is the metadata mask itself, which matches a case only when it
			// holds a single format; without metadata it is -1 and reaches the default.
			switch (format) {
				case DmtData.FORMAT_STRING :
				case DmtData.FORMAT_FLOAT :
				case DmtData.FORMAT_INTEGER :
				case DmtData.FORMAT_LONG :
				case DmtData.FORMAT_DATE :
				case DmtData.FORMAT_TIME :
				case DmtData.FORMAT_DATE_TIME :
				case DmtData.FORMAT_BOOLEAN :
				case DmtData.FORMAT_XML :
					return DmtUtils.getData(value, format);

				case DmtData.FORMAT_BINARY :
				case DmtData.FORMAT_RAW_BINARY :
					// Example: "0x0A,255 7" yields the three bytes 10, -1 and 7. Integer.decode
					// accepts decimal, 0x or # hex and leading-0 octal, and byteValue keeps the
					// low 8 bits. Since '-' is a delimiter, a minus sign separates tokens rather
					// than negating them.
					StringTokenizer tok = new StringTokenizer(value, ",;- \t");
					byte bs[] = new byte[tok.countTokens()];
					for (int i = 0; i < bs.length; i++) {
						bs[i] = Integer.decode(tok.nextToken()).byteValue();
					}

					// Raw binary data needs a format name from -f; plain binary does not.
					if (format == DmtData.FORMAT_RAW_BINARY) {
						if (formatName == null) {
							write.println("Error: missing raw format name!");
							return null;
						}
						return new DmtData(formatName, bs);
					}
					return new DmtData(bs);

				case DmtData.FORMAT_RAW_STRING :
					if (formatName == null) {
						write.println("Error: missing raw format name!");
						return null;
					}
					return new DmtData(formatName, value);

				case DmtData.FORMAT_BASE64 :
					// The text's ASCII bytes are stored as given, with the flag marking the data
					// as base64 format.
					return new DmtData(value.getBytes("ASCII"), true);

				case DmtData.FORMAT_NULL :
					write.println("Warning: setting NULL value!");
					return DmtData.NULL_VALUE;

				default :
					write.println("Error: please specify the correct type");
			}
		} catch (Throwable t) {
			write.println(NLS.fmt("Cannot convert value to the correct type: {0}", t.getMessage()));
		}
		return null;
	}
	
	/**
	 * Performs a “del” command.
	 *
	 * @param session
	 *            Session
	 * @param params
	 *            options
	 * @param write
	 *            Stream to write output
	 */
	private void deletePerformed(final DmtSession session, final String[] params, final PrintStream write) {
		// Only the first argument is used as the node; with none, the empty string is passed.
		String node = (params == null || params.length == 0) ? "" : params[0];

		try {
			session.deleteNode(node);
		} catch (org.osgi.service.dmt.DmtException e) {
			write.println("Delete operation failed:");
			e.printStackTrace(write);
		}
	}
	
	/**
	 * Performs a “add” command.
	 *
	 * @param session
	 *            Session
	 * @param params
	 *            options
	 * @param write
	 *            Stream to write output
	 */
	private void addPerformed(final DmtSession session, final String[] params, final PrintStream write) {
		String node = "";
		String type = null,
		value = null,
		formatName = null;

		toDo : {
			try {
				for (int i = 0; i < params.length; i++) {
					if (((type == null) && ((type = Util.getOptionArg("-t", "-type", params, i)) != null)) ||
							((value == null) && ((value = Util.getOptionArg("-v", "-value", params, i)) != null)) ||
							((formatName == null) && ((formatName = Util.getOptionArg("-f", "-format", params, i)) != null))) {
						i++;
					} else {
						node = params[i];
					}
				}
			} catch (Exception e) {
				write.println(e.getMessage());
				break toDo;
			}
			
			try {
				// A failed metadata lookup jumps straight to the error report below.
				MetaNode meta = session.getMetaNode(node);
				// Any type other than "node", including none, creates a leaf. "node" creates an
				// interior node unless metadata marks the URI as a leaf; for example, "add ./A -t
				// node" makes an interior node.
				boolean isLeaf = !"node".equals(type) || (meta != null && meta.isLeaf());
				if (isLeaf) {
					if (value != null) {
						DmtData data = getValue(session, node, value, type, formatName, write);
						if(null == data) {
							break toDo;
						}
						session.createLeafNode(node, data);
					} else {
						// Without a value the leaf is created with its default value.
						session.createLeafNode(node);
					}
				} else {
					session.createInteriorNode(node);
				}
			} catch (org.osgi.service.dmt.DmtException e) {
				write.println("Failed to set node value:");
				e.printStackTrace(write);
			}		
		}
	}
	
	/**
	 * Performs a “open” command.
	 *
	 * @param params
	 *            options
	 * @param write
	 *            Stream to write output
	 */
	private void openPerformed(final String[] params, final PrintStream write) {
		if(null == dmtAdmin) {
			write.println(NLS.fmt("Cannot execute the comment! The {0} service is missing.", "DmtAdmin"));
			return;
		}
		// Exclusive is the default lock type; -s or -a changes it and the last of them wins. The
		// last free word is the node, which is required.
		int lockMode = DmtSession.LOCK_TYPE_EXCLUSIVE;
		String node = null;
		toDo : {
			try {
				for (int i = 0; i < params.length; i++) {
					if (isOption("-s", "-shared", params, i)) {
						lockMode = DmtSession.LOCK_TYPE_SHARED;
					} else if (isOption("-a", "-atomic", params, i)) {
						lockMode = DmtSession.LOCK_TYPE_ATOMIC;
					} else {
						node = params[i];
					}
				}
			} catch (Exception e) {
				write.println(e.getMessage());
				break toDo;
			}

			if(null == node) {
				write.println("expected node option!");
				break toDo;
			}
			
			try {
				// Replacing the session under sessionLock keeps readers from seeing a closed
				// session. Errors while closing the previous session are ignored so the new
				// session can still be opened; the field is cleared in case that fails.
				synchronized (sessionLock) {
					if (null != session) {
						try {
							session.close();
						} catch (Throwable t) {
							//do nothing
						}
						session = null;
					}
					// Under a security manager, doPrivileged makes the permission check for
					// getSession stop at this code's protection domain rather than include the
					// console caller's.
					if (System.getSecurityManager() != null) {
						final int securityLockMode = lockMode;
						final String securityNode = node;
						session = (DmtSession) AccessController.doPrivileged(new PrivilegedExceptionAction() {

							public Object run() throws DmtException {
								return dmtAdmin.getSession(securityNode, securityLockMode);
							}
						});
					} else {
						session = dmtAdmin.getSession(node, lockMode);
					}
				}
			} catch (Throwable e) {
				write.println("Failed to open the session:");
				e.printStackTrace(write);
			}
		}
	}
	
	/**
	 * Performs a “close” command.
	 *
	 * @param writer
	 *            Stream to write output, may be null
	 * @param closeIfOpened
	 *            if set, the session is closed only while it is still open
	 */
	private void closePerformed(final PrintStream writer, final boolean closeIfOpened) {
		// The session is taken and the field cleared under the lock, and close runs outside it so
		// a slow close does not block executeCommand. With closeIfOpened, a session no longer open
		// is dropped without a close call or message.
		toDo: {
			DmtSession sessionLocal;
			synchronized (sessionLock) {
				if (null == session) {
					break toDo;
				}
				sessionLocal = session;
				session = null;
			}

			if(closeIfOpened && sessionLocal.getState() != DmtSession.STATE_OPEN) {
				return;
			}
			
			try {
				// Close errors are reported only when a writer is given.
				sessionLocal.close();
			} catch (Throwable e) {
				if(null != writer) {
					writer.println("Error closing session");
					e.printStackTrace(writer);
				}
			}
			if(null != writer) {
				// Printed after the close attempt, including one that failed.
				writer.println("session closed");
			}
		}
	}

	/**
	 * Reached only with a non-null session. Commit applies only to atomic sessions; any other lock
	 * type gets a warning and no call.
	 */
	private void commitPerformed(final DmtSession session, final PrintStream write) {
		if (session.getLockType() == DmtSession.LOCK_TYPE_ATOMIC) {
			try {
				session.commit();
			} catch (org.osgi.service.dmt.DmtException e) {
				write.println("Commit failed:");
				e.printStackTrace(write);
			}
		} else {
			write.println("Warning: nothing to commit, session not atomic!");
		}
	}

	/**
	 * Performs a “rollback” command.
	 *
	 * @param session
	 *            Session
	 * @param writer
	 *            Stream to write output
	 */
	private void rollbackPerformed(final DmtSession session, final PrintStream writer) {
		// Like commit, rollback is attempted only on atomic sessions.
		if (session.getLockType() == DmtSession.LOCK_TYPE_ATOMIC) {
			try {
				session.rollback();
			} catch (org.osgi.service.dmt.DmtException e) {
				writer.println("Roll-back failed:");
				e.printStackTrace(writer);
			}
		} else {
			writer.println("Warning: nothing to roll-back, session not atomic!");
		}
	}
	
	/**
	 * The session is copied once under the lock. Listener, alert-sender and session-status
	 * commands run without a session; every other command needs one, except open. With no session,
	 * even "close" gets the "not opened" message.
	 */
	public void executeCommand(final String command, final String[] params, final PrintStream writer) {
		try {
			DmtSession sessionLocal;
			synchronized (sessionLock) {
				sessionLocal = session;
			}	

			if (command.equals("session") || command.equals("s")) {
				doSessionStatus(sessionLocal, params, writer);
			} else if (command.equals("listlisteners") || command.equals("lsl")) {
				listListeners(params, writer);
			} else if (command.equals("addlistener") || command.equals("al")) {
				addListener(params, writer);
			} else if (command.equals("removelistener") || command.equals("rml")) {
				removeListener(params, writer);
			} else if (command.equals("listalertsenders") || command.equals("lsas")) {
				listAlertSenders(params, writer);
			} else if (command.equals("addalertsender") || command.equals("aas")) {
				addAlertSender(params, writer);
			} else if (command.equals("removealertsender") || command.equals("rmas")) {
				removeAlertSender(params, writer);
			} else if (sessionLocal != null || command.equals("open")) {
				if (command.equals("dmtexec") || command.equals("dmte") || command.equals("x")) {
					execPerformed(sessionLocal, params, writer);
				} else if (command.equals("list") || command.equals("ls"))
				{
					listPerformed(sessionLocal, params, writer);
				} 
				else if (command.equals("settitle")) {
					setTitlePerformed(sessionLocal, params, writer);
				} else if (command.equals("setvalue")) {
					setValuePerformed(sessionLocal, params, writer);
				} else if (command.equals("del")) {
					deletePerformed(sessionLocal, params, writer);
				} else if (command.equals("add")) {
					addPerformed(sessionLocal, params, writer);
				} else if (command.equals("open")) {
					openPerformed(params, writer);
				} else if (command.equals("close")) {
					closePerformed(writer, false);
				} else if (command.equals("commit")) {
					commitPerformed(sessionLocal, writer);
				} else if (command.equals("rollback")) {
					rollbackPerformed(sessionLocal, writer);
				} else {
					writer.println(NLS.fmt("Unknown command '{0}'!", command));
				}
			} else {
				writer.println("Session is not opened! Please use the open command first!");
			}
		} catch (Throwable th) {
			// Every error from a command, including thrown parse errors, is printed to the console
			// stream instead of leaving this method.
			th.printStackTrace(writer);
		}
	}
	
	/**
	 * Built lazily with 17 entries and cached in the field. Each entry takes its command names, a
	 * description, and an array alternating between argument syntax and its help text, or null
	 * when the command takes no arguments.
	 */
	public CommandInfo[] getCommandsInfo() {
		if (null != commands) {
			return commands;
		}

		commands = new CommandInfo[17];
		commands[0] = new CommandInfo(new String[]{
				"dmtexec", "dmte", "x"
			}, "executes a node operation",
			new String[]{
				"[node]", "the name of the node",
				"-d|-data <data>", "the execution data",
				"-c|-correlator <correlator>", "identifier to associate this operation with generated response"
		});
		commands[1] = new CommandInfo(new String[]{
			"list", "ls"
		}, "lists a node",
		new String[]{
			"[node]", "the name of the node",
			"-s|-size", "print the size of the node",
			"-t|-title", "print the title of the node",
			"-v|-version", "print the version of the node",
			"-y|-type", "list information about the node type",
			"-m|-meta", "print the meta data of the node",
			"-a|-acl", "list node ACLs",
			"-e|-eacl", "list effective node ACL",
			"-d|-description", "prints a brief node description",
			"-r|-recurse", "recurse into sub-nodes",
			"-tree", "list as tree",
			"-tnds", "list using syncml xml format"
		});
		commands[2] = new CommandInfo(new String[]{
			"settitle",
		}, "sets the node title",
		new String[]{
			"[node]", "the name of the node",
			"-t|-title <title>", "*the node title",
		});
		commands[3] = new CommandInfo(new String[]{
			"setvalue"
		}, "sets the node value",
		new String[]{
			"[node]", "the name of the node",
			"-v|-value <value>", "*the node value",
			"-f|-format <format>", "raw format (if applicable)",
			"-t|-type <type>", NLS.fmt("the node type {0}", "[node|int|long|float|string|boolean|date|time|datetime|bin|b64|rawstr|rawbin|xml|null]")
		});
		commands[4] = new CommandInfo(new String[]{
			"del"
		}, "deletes the specified node",
		new String[]{
			"[node]", "the name of the node"
		});
		commands[5] = new CommandInfo(new String[]{
			"add"
		}, "adds a new node",
		new String[]{
			"[node]", "the name of the node",
			"-v|-value <value>", "the node value",
			"-f|-format <format>", "raw format (if applicable)",
			"-t|-type <type>", NLS.fmt("the node type {0}", "[node|int|long|float|string|boolean|date|time|datetime|bin|b64|rawstr|rawbin|xml|null]")
		});
		commands[6] = new CommandInfo(new String[]{
			"open"
		}, "opens a new session (in exclusive mode by default)",
		new String[]{
			"<node>", "the name of the node",
			"-s|-shared", "open the session in shared mode",
			"-a|-atomic", "open the session in atomic mode"
		});
		commands[7] = new CommandInfo(new String[]{
			"close"
		}, "closes the current session",
		null);
		commands[8] = new CommandInfo(new String[]{
			"commit"
		}, "commits the changes in the session if opened in atomic mode",
		null);
		commands[9] = new CommandInfo(new String[]{
			"rollback"
		}, "discards the changes in the session if opened in atomic mode",
		null);
		commands[10] = new CommandInfo(new String[]{
			"session", "s"
		}, "provides information about the sessions; if the arguments are not set, the console session status will be visualized.",
		new String[]{
			"-a|-all", "lists information about all sessions",
			"-c|-clear", "clears information about the cached sessions"
		});
		// These options mirror the flags addListener parses; -t means topics for EventHandlers and
		// an integer bitmask for DmtEventListeners.
		commands[11] = new CommandInfo(new String[]{
				"addlistener", "al"
				}, "registers a dmt event listener",
				new String[] {
				"[uri]", "listener subtree root. Root (\".\") if omitted.",
				"-eh", "registers an EventHandler, instead of DmtEventListener (default)",
				"-a", "registers an ADDED event listener",
				"-c", "registers a COPIED event listener",
				"-d", "registers a DELETED event listener",
				"-rn", "registers a RENAMED event listener",
				"-rp", "registers a REPLACED event listener",
				"-so", "session open lister",
				"-sc", "session closed listener",					
				"-t <topics>", "a comma or space separated list of event topics (for EventHandlers), or event type bitmask (for DmtEventListeners)",
				"-f <filter>", "event LDAP filter (only for EventHandler)"});
			commands[12] = new CommandInfo(new String[]{
				"removelistener", "rml"
				}, "remove a dmt event listener",
				new String[] {"<id>", "the element id",
				"-all", "all elements"});
			commands[13] = new CommandInfo(new String[]{
				"listlisteners", "lsl"
				}, "list registered dmt event listeners",
				new String[]{"-eh", "lists only EventHandlers",
				"-l", "lists only DmtEventListeners"});
			// Principals and ranking follow the -p and -r parsing in addAlertSender; both may be
			// left out.
			commands[14] = new CommandInfo(new String[]{
				"addalertsender", "aas"
				}, "register remote alert sender",
				new String[]{"-p <principal>", "a comma or space separated list of principals. Can be omitted.",
				"-r <service ranking>", "the value of the 'service.ranking' property of the registered remote alert sender. Can be omitted."});
			commands[15] = new CommandInfo(new String[]{
				"removealertsender", "rmas",
				}, "remove a registered remote alert sender",
				new String[] {
				"<id>", "the element id",
				"-all", "all elements"
				});
			commands[16] = new CommandInfo(new String[]{
				"listalertsenders", "lsas"
				}, "list registered remote alert senders",
				null);
		return commands;
	}
}
