/*
 * Exposes DMT Admin operations as shell commands in the "dmt" group, with help text and options
 * taken from the annotations. The commands share one DMT session held in a field under
 * sessionLock. open creates that session, and every tree command copies it into a local and prints
 * an error if none exists, so open must run before ls, update, create and the rest. Values typed
 * for update and create pass through getValue and convertFormat, which turn a type name and the
 * node's meta data into a DmtData. Event listeners and remote alert senders are kept in ID-keyed
 * tables whose counters only grow; sub/unsub and aas/ras/las manage them.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.util.dmt.DmtUtils;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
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
import org.osgi.service.dmt.DmtException;
import org.osgi.service.dmt.DmtSession;
import org.osgi.service.dmt.MetaNode;
import org.osgi.service.dmt.notification.spi.RemoteAlertSender;

public class DmtCommands extends AnnotatedCommands {

  /**
   * Given at construction and possibly null; open and subscribe check for null before using it.
   */
  private final DmtAdmin dmtAdmin;
  /**
   * The one session shared by all commands; only open and close write it, both under sessionLock,
   * and each open replaces the previous session.
   */
  private DmtSession session;
  /**
   * Guards only the session field; the synchronized methods lock the instance instead, so the two
   * locks never block each other.
   */
  private final Object sessionLock = new Object();

  //data for DMT listeners
  private int listenersID = 0;
  /**
   * Maps each listener ID to its DmtListener; because listenersID only counts up, a removed ID is
   * never handed out again.
   */
  private final HashIntObjNS listeners = new HashIntObjNS();

  /**
   * Next alert sender ID, used as the table key and shown to the user, so ras takes the same
   * number that aas printed.
   */
  private int alertSendersID = 0;
  /**
   * Maps alert sender IDs to DmtRemoteAlertSender objects, whose stored registration lets ras
   * unregister the service.
   */
  private final HashIntObjNS alertSenders = new HashIntObjNS();

  /**
   * Printed by every command that needs the session when none is open; the session command prints
   * its own wording instead.
   */
  private static final String NOT_OPEN = "DMT session for the commands is not open! Please use the open command first.";

  /**
   * Registers the commands under the "dmt" group; dmtAdmin is stored as is, even when null.
   */
  public DmtCommands(final DmtAdmin dmtAdmin, final BundleContext context) {
    super(context, "dmt", "Holds the DMT Service commands.");
    this.dmtAdmin = dmtAdmin;
  }

  @Command(description = "Executes a node operation.")
  public void dmtexec(@Argument(description = "The execution data.") final String data,
                      @Argument(description = "Identifier to associate this operation with generated response.") final String correlator,
                      @Argument(description = "The name of the node.") final String node) throws DmtException {
    // Each command copies the field under the lock and then calls the DMT outside it, so a slow
    // DMT call never holds up open or close, and the local keeps referring to one session even if
    // another thread opens a new one meanwhile.
    DmtSession sessionLocal;
    synchronized (sessionLock) {
      sessionLocal = session;
    }
    if (sessionLocal == null) {
      println(NOT_OPEN);
      return;
    }
    // execute takes node, correlator, data, which is the reverse of the command's argument order.
    sessionLocal.execute(node, correlator, data);
    println("Exec command commencing for node %s", node);
  }

  @Command(description = "Lists nodes in the DMT tree.")
  public void ls(final PrintStream writer,
                 @Option(name = "n", def = "1", description = "Maximum depth of the tree.") final int max,
                 @Argument(description = "The name of the node.", required = false) String node) throws DmtException {
    // A missing node name becomes "", which listNode prints as the session root URI.
    if (node == null) {
      node = "";
    }
    DmtSession sessionLocal;
    synchronized (sessionLock) {
      sessionLocal = session;
    }
    if (sessionLocal == null) {
      println(NOT_OPEN);
      return;
    }
    // Starts at depth 0; with the default -n 1 this prints the node and its direct children only.
    listNode(sessionLocal, node, 0, max);
  }

  @Command(description = "Lists nodes in the DMT tree in detail.", aliases = "d")
  public void details(final PrintStream writer,
                      @Option(name = "t", def = "false", description = "When set, prints the title of the node.") final boolean title,
                      @Option(name = "y", def = "false", description = "When set, prints information about the node type.") final boolean type,
                      @Option(name = "d", def = "false", description = "When set, prints a brief node description.") final boolean description,
                      @Option(name = "v", def = "false", description = "When set, prints the version of the node.") final boolean version,
                      @Option(name = "s", def = "false", description = "When set, prints the size of the node.") final boolean size,
                      @Option(name = "m", def = "false", description = "When set, prints the meta data of the node.") final boolean meta,
                      @Option(name = "a", def = "false", description = "When set, lists node ACLs.") final boolean acl,
                      @Option(name = "e", def = "false", description = "When set, lists effective node ACLs.") final boolean eacl,
                      @Option(name = "n", def = "1",
                              description = "Maximum depth of the DMT tree [when using -tree option].") final int max,
                      @Option(name = "tree", def = "false", description = "When set, lists the information as a tree.") final boolean recurseTreeLike,
                      @Option(name = "tnds", def = "false", description = "When set, lists results using syncml xml format.") final boolean tndsXML,
                      @Argument(description = "The name of the node.", required = false) String node) throws DmtException {
    if (node == null) {
      node = "";
    }
    DmtSession sessionLocal;
    synchronized (sessionLock) {
      sessionLocal = session;
    }
    if (sessionLocal == null) {
      println(NOT_OPEN);
      return;
    }
    // print types: 0 - plain list, 2 - tree, 3 - TNDS xml
    int printType = 0;
    // -tree is checked first, so when both -tree and -tnds are given the tree form wins; type 1 is
    // never chosen here.
    if (recurseTreeLike) {
      printType = 2;
    } else if (tndsXML) {
      printType = 3;
    }
    DmtCommandsUtil.printTree(sessionLocal, max, "", writer, node, null, size, title, type, version, meta, acl,
            eacl, description, printType, true, true);
  }

  @Command(description = "Updates the title and/or value of a DMT node.", aliases = "up")
  public void update(@Option(name = "t", def = "", description = "The title to set.") final String title,
                     @Option(name = "v", def = "", description = "The value to set.") final String value,
                     @Option(name = "f", def = "false",
                             description = "When set together with -v option, uses raw types (if applicable) for the value.") final boolean raw,
                     @Option(name = "p", def = "",
                             description = "When set together with -v option, uses one of the following types: \n [node|int|long|float|string|boolean|date|time|date|datetime|bin|b64|rawstr|rawbin|xml|null].") final String type,
                     @Argument(description = "The name of the node.") final String node) throws DmtException, UnsupportedEncodingException {
    DmtSession sessionLocal;
    synchronized (sessionLock) {
      sessionLocal = session;
    }
    if (sessionLocal == null) {
      println(NOT_OPEN);
      return;
    }
    // Both options default to empty strings, so an omitted -t or -v skips that step; when both are
    // given the title is set first.
    if (title.length() != 0) {
      sessionLocal.setNodeTitle(node, title);
    }
    if (value.length() != 0) {
      String formatName = null;
      final DmtData data = getValue(sessionLocal, node, value, type, formatName);
      // A null result means getValue has already printed the reason, so the node is left unchanged
      // and no success message is printed.
      if (data == null) {
        return;
      }
      sessionLocal.setNodeValue(node, data);
      println("Operation completed successfully.");
    }
  }

  @Command(description = "Removes a node from the DMT tree.")
  public void rm(@Argument(description = "The name of the node.") final String node) throws DmtException {
    DmtSession sessionLocal;
    synchronized (sessionLock) {
      sessionLocal = session;
    }
    if (sessionLocal == null) {
      println(NOT_OPEN);
      return;
    }
    sessionLocal.deleteNode(node);
    println("Operation completed successfully.");
  }

  @Command(description = "Creates a new node.")
  public void create(@Option(name = "v", def = "", description = "The value of the node.") final String value,
                     @Option(name = "f", def = "false",
                             description = "When set together with -v option, uses raw types (if applicable) for the value.") final boolean raw,
                     @Option(name = "p", def = "",
                             description = "When set together with -v option, uses one of the following types: \n [node|int|long|float|string|boolean|date|time|date|datetime|bin|b64|rawstr|rawbin|xml|null].") final String type,
                     @Argument(description = "The name of the node.") final String node)
          throws DmtException, UnsupportedEncodingException {
    DmtSession sessionLocal;
    synchronized (sessionLock) {
      sessionLocal = session;
    }
    if (sessionLocal == null) {
      println(NOT_OPEN);
      return;
    }
    String formatName = null;
    final MetaNode meta = sessionLocal.getMetaNode(node);
    // The node is a leaf unless the type is exactly "node" and the meta data does not mark it as a
    // leaf; e.g. "create -p node ./A" with no meta data makes an interior node, while the default
    // empty type makes a leaf.
    final boolean isLeaf = !"node".equals(type) || (meta != null && meta.isLeaf());
    if (isLeaf) {
      if (value != null) {
        final DmtData data = getValue(sessionLocal, node, value, type, formatName);
        if (data == null) {
          return;
        }
        sessionLocal.createLeafNode(node, data);
        println("Operation completed successfully.");
      } else {
        sessionLocal.createLeafNode(node);
        println("Operation completed successfully.");
      }
    } else {
      sessionLocal.createInteriorNode(node);
      println("Operation completed successfully.");
    }
  }

  @Command(description = "Opens a DMT session for command usage.", aliases =
          "open")
  public void openSession(@Option(name = "s", def = "false", description = "When set,opens the session in shared mode.") final boolean shared,
                          @Option(name = "a", def = "false", description = "When set,opens the session in atomic mode.") final boolean atomic,
                          @Argument(description = "The name of the node.") final String node) throws DmtException {
    if (null == dmtAdmin) {
      println("Service doesn't exist: DmtAdmin");
      return;
    }
    // Exclusive is the default; -s is checked before -a, so giving both opens a shared session.
    int lockMode = DmtSession.LOCK_TYPE_EXCLUSIVE;
    if (shared) {
      lockMode = DmtSession.LOCK_TYPE_SHARED;
    } else if (atomic) {
      lockMode = DmtSession.LOCK_TYPE_ATOMIC;
    }
    synchronized (sessionLock) {
      // Any earlier session is closed first and errors from its close are ignored, so a stale or
      // broken session never stops a new one from opening.
      if (null != session) {
        try {
          session.close();
        } catch (Throwable t) {
        }
        session = null;
      }
      // If getSession throws, the field stays empty rather than pointing at the closed session.
      session = dmtAdmin.getSession(node, lockMode);
      println("Opening of DMT session for the commands successful.");
    }
  }

  @Command(description = "Closes the current DMT session for command usage.",
          aliases =
                  "close")
  public void closeSession() throws DmtException {
    DmtSession sessionLocal;
    synchronized (sessionLock) {
      sessionLocal = session;
    }
    if (sessionLocal == null) {
      println(NOT_OPEN);
      return;
    }
    // A session in another state is still passed to close; the message is only a warning.
    if (sessionLocal.getState() != DmtSession.STATE_OPEN) {
      println("Session exists, but its state is not open!");
    }
    sessionLocal.close();
    // The field is cleared only after close returns, so a throwing close leaves the session in
    // place; a session opened meanwhile by another thread is kept.
    synchronized (sessionLock) {
      if (session == sessionLocal) {
        session = null;
      }
    }
    println("DMT session for the commands closed successfully.");
  }

  @Command(description = "Commits the changes in the session if opened in atomic mode.")
  public void commit() throws DmtException {
    // Unlike most commands, commit and rollback read the session field without taking the lock,
    // once, into a local.
    final DmtSession session = this.session;
    if (session == null) {
      println(NOT_OPEN);
      return;
    }
    // Only atomic sessions can commit; for the other lock types the command reports this and
    // changes nothing.
    if (session.getLockType() == DmtSession.LOCK_TYPE_ATOMIC) {
      session.commit();
      println("Commit successful!");
    } else {
      println("Commit not possible - session not atomic!");
    }
  }

  @Command(description = "Discards the changes in the session if opened in atomic mode.")
  public void rollback() throws DmtException {
    final DmtSession session = this.session;
    if (session == null) {
      println(NOT_OPEN);
      return;
    }
    // Same atomic-only rule as commit; a non-atomic session is left untouched.
    if (session.getLockType() == DmtSession.LOCK_TYPE_ATOMIC) {
      session.rollback();
      println("Rollback successful!");
    } else {
      println("Rollback not possible: session not atomic!");
    }
  }

  @Command(description = "Prints information about the DMT session used by the commands.")
  public void session() {
    DmtSession sessionLocal;
    synchronized (sessionLock) {
      sessionLocal = session;
    }
    if (sessionLocal == null) {
      println("Session is not opened! Please use the open command first.");
      return;
    }
    // The status printer reads the field again itself, so a close between the two reads makes it
    // print "Session not opened!" instead.
    printOwnDmtSessionStatus();
  }

  @Command(description = "Creates a listener or lists available listeners[Choose no options to " +
          "list].", aliases = "sub")
  public synchronized void subscribe(final PrintStream writer,
                                     @Option(name = "a", def = "false",
                                             description = "If set, registers a listener for events of type: ADDED .") final boolean added,
                                     @Option(name = "c", def = "false",
                                             description = "If set, registers a listener for events of type: COPIED .") final boolean copied,
                                     @Option(name = "d", def = "false",
                                             description = "If set, registers a listener for events of type: DELETED .") final boolean deleted,
                                     @Option(name = "rn", def = "false",
                                             description = "If set, registers a listener for events of type: RENAMED .") final boolean renamed,
                                     @Option(name = "rp", def = "false",
                                             description = "If set, registers a listener for events of type: REPLACED .") final boolean replaced,
                                     @Option(name = "so", def = "false",
                                             description = "If set, registers a listener for events of opened sessions.") final boolean opened,
                                     @Option(name = "sc", def = "false",
                                             description = "If set, registers a listener for events of closed sessions.") final boolean closed,
                                     @Option(name = "t", def = "0",
                                             description = "The event type bitmask for the DmtEventListener.") final int[] bitmask,
                                     @Argument(
                                             description = "Listener subtree root. \".\" if omitted.",
                                             required = false) final String uri) {
    // Listing happens only when no flag is set, -t holds just its single default 0 and no URI is
    // given; e.g. "sub" lists, while "sub ./A" registers a listener under ./A with the default
    // mask.
    final boolean list = !(added || copied || deleted || renamed || replaced || opened ||
            closed || bitmask.length != 1 || bitmask[0] != 0 || uri != null);

    if (list) {
      doListListeners();
    } else {
      doAddListener(writer, added, copied, deleted, renamed, replaced, opened, closed, bitmask, uri);
    }
  }

  @Command(description = "Removes a subscribed listener.", aliases = "unsub")
  public void unsubscribe(@Argument(description = "The listener ID to unsubscribe to.") final int id) {
    // remove returns the stored listener, or null for an unknown ID; the listener is closed only
    // after it is out of the table.
    final DmtListener listener = (DmtListener) listeners.remove(id);
    if (listener == null) {
      println("No such listener found:%s", Integer.toString(id));
      return;
    }
    listener.close();
    println("Unregistration successful for DMT listener:%s", id);
  }

  @Command(description = "Adds an alert sender.", aliases = "aas")
  public synchronized void addAlertSender(final PrintStream writer,
                                          @Option(name = "p", def = "<nil>",
                                                  description = "Principals to use for the alert sender.") final String[] principals,
                                          @Option(name = "r", def = "0",
                                                  description = "The value of the service ranking property for the alert sender.") final int serviceRanking) {

    // serviceRanking is boxed here, so registerAlertSender always adds a service.ranking property.
    registerAlertSender(principals, serviceRanking, writer);
  }

  @Command(description = "Removes an alert sender.", aliases = "ras")
  public synchronized void removeAlertSender(@Option(name = "all", def = "false",
                                                     description = "If set, removes all alert senders.") final boolean all,
                                             @Argument(
                                                     required = false,
                                                     description = "The ID of the alert sender to remove.") final Integer id) {
    // -all takes precedence over an ID; with neither, nothing is removed and an error is printed.
    if (all) {
      removeAllAlertSenders();
    } else if (null != id && !all) {
      removeAlertSender(id.intValue());
    } else {
      println("Error: No options given!");
    }
  }

  @Command(description = "Lists all registered alert senders.", aliases = "las")
  public synchronized void listAlertSenders() {
    if (alertSenders.size() == 0) {
      println("No alert senders available.");
      return;
    }
    // The array is sized to the entry count and prefilled with -1, so any slot left unfilled sorts
    // first and is skipped when printing; assigned IDs start at 0.
    final int[] keys = new int[alertSenders.size()];
    Arrays.fill(keys, -1);
    int j = 0;
    // Walks the table's raw slot arrays and takes keys only from slots holding a value; e.g.
    // senders 3 and 0 give {3, 0}, which is sorted to {0, 3}.
    for (int i = 0; i < alertSenders.keys.length; i++) {
      if (alertSenders.values[i] != null) {
        keys[j++] = alertSenders.keys[i];
      }
    }
    Arrays.sort(keys);
    println("%-5s %s", "ID", "Properties");
    dashLine();
    for (int i = 0; i < keys.length; ++i) {
      if (keys[i] >= 0) {
        println("%-5s %s", Integer.toString(keys[i]), alertSenders.get(keys[i]));
      }
    }
  }

  private void listNode(final DmtSession session, String node, int depth, int max) throws DmtException {
    // The label is the last element of the path split on "/", e.g. "./Dev/Ext" prints "Ext"; the
    // empty name prints the session root URI instead.
    String pName = node;
    if (node.length() != 0) {
      final String[] path = DmtUtils.split(node, "/");
      pName = path[path.length - 1];
    } else {
      pName = session.getRootUri();
    }

    // Adds three spaces for each level above the node's own and ends with "\- " at that level,
    // e.g. depth 2 gives "   \- ".
    String prefix = "";
    for (int i = 0; i < depth; i++) {
      if (i != depth - 1) {
        prefix += "   ";
      } else {
        prefix += "\\- ";
      }
    }

    println("%s%s", prefix, pName);
    // Stops at the maximum depth before fetching children, so -n 0 prints only the starting node.
    if (depth == max) {
      return;
    }
    // Children are sorted by name and visited depth-first, each with its full path built by
    // canonicName from the parent path.
    if (!session.isLeafNode(node)) {
      final String[] names = session.getChildNodeNames(node);
      Arrays.sort(names);
      prefix += "  ";
      for (String name : names) {
        listNode(session, DmtCommandsUtil.canonicName(node, name), depth + 1, max);
      }
    }
  }

  /**
   * Scans the raw slots and removes each present entry through removeAlertSender, which
   * unregisters its service and prints one line per sender.
   */
  private synchronized void removeAllAlertSenders() {
    for (int i = 0; i < alertSenders.keys.length; i++) {
      if (alertSenders.values[i] != null) {
        removeAlertSender(alertSenders.keys[i]);
      }
    }
  }

  private void removeAlertSender(final int id) {
    // An unknown ID only prints an error; a known sender is taken out of the table before its
    // service is unregistered.
    final DmtRemoteAlertSender alertSender = (DmtRemoteAlertSender) alertSenders.remove(id);
    if (alertSender == null) {
      println("Alert sender doesn't exist:%s!", Integer.toString(id));
      return;
    }
    final ServiceRegistration sReg = alertSender.sReg;
    sReg.unregister();
    println("Removal of alert sender : %s successful", id);
  }

  private void doListListeners() {
    if (listeners.size() == 0) {
      println("No listeners available!");
      return;
    }
    // IDs are boxed as Integer so that Collections.sort can order them, since the table keeps no
    // order of its own.
    final List keys = new LinkedList();
    for (int i = 0; i < listeners.keys.length; i++) {
      if (listeners.values[i] != null) {
        keys.add(new Integer(listeners.keys[i]));
      }
    }
    println("%-15s %s", "Listener ID", "Key");
    dashLine();
    Collections.sort(keys);
    final int length = keys.size();
    for (int i = 0; i < length; i++) {
      final Integer key = (Integer) keys.get(i);
      println("%-15s %s", keys.get(i), listeners.get(key));
    }
  }

  private void doAddListener(
          final PrintStream writer,
          final boolean added,
          final boolean copied,
          final boolean deleted,
          final boolean renamed,
          final boolean replaced,
          final boolean opened,
          final boolean closed,
          final int[] topics,
          final String uri) {
    // Each flag ORs its DmtEvent bit into the mask, e.g. -a and -d together give ADDED | DELETED;
    // registerDmtListener may replace this value.
    int eventType = 0;

    if (added) {
      eventType |= DmtEvent.ADDED;
    }
    if (copied) {
      eventType |= DmtEvent.COPIED;
    }
    if (deleted) {
      eventType |= DmtEvent.DELETED;
    }
    if (renamed) {
      eventType |= DmtEvent.RENAMED;
    }
    if (replaced) {
      eventType |= DmtEvent.REPLACED;
    }
    if (opened) {
      eventType |= DmtEvent.SESSION_OPENED;
    }
    if (closed) {
      eventType |= DmtEvent.SESSION_CLOSED;
    }

    if (null == dmtAdmin) {
      println("Missing service: DmtAdmin");
      return;
    }

    registerDmtListener(writer, eventType, uri, topics);
  }

  private void registerAlertSender(final String[] principals, final Integer ranking, final PrintStream write) {
    // create the properties dictionary
    Dictionary props = null;

    // Properties are added only for the values given; if there are none, props stays null and is
    // passed to registerService as null.
    if (principals != null) {
      props = new Hashtable(2, 1);
      props.put("principals", principals);
    }

    if (ranking != null) {
      if (props == null) {
        props = new Hashtable(1, 1);
      }
      props.put("service.ranking", ranking);
    }


    // The sender itself gets 0 when no ranking is given.
    final DmtRemoteAlertSender alertSender = new DmtRemoteAlertSender(principals, ranking == null ? 0 : ranking.intValue(), write);
    final ServiceRegistration sReg = bundleContext.registerService(RemoteAlertSender.class.getName(),
            alertSender,
            props);
    // The registration is stored on the sender so that removeAlertSender can unregister it later.
    alertSender.sReg = sReg;
    // Printed before the increment below, so the ID shown is the key the sender is stored under.
    println("Adding of alert sender successful:%s", alertSendersID);

    final int lId = alertSendersID++;
    alertSenders.put(lId, alertSender);
  }

  private void registerDmtListener(final PrintStream writer,
                                   int eventType,
                                   final String uri,
                                   final int[] topics) {
    // An explicit -t mask replaces the flags entirely: e.g. "-a -t 1 -t 4" registers with mask 5,
    // and -a is dropped.
    if (topics == null || topics.length == 1 && topics[0] == 0) {
      //no explicit bitmask given; the event type comes from the option flags
      if (eventType == 0) {
        eventType = 127; //all values for bitmask
      }
    } else {
      eventType = 0;
      for (int i = 0; i < topics.length; i++) {
        eventType |= topics[i];
      }
    }

    String uriPrefix = uri;
    // Without a URI the listener watches ".", the subtree root named in the subscribe help text.
    if (uriPrefix == null) {
      uriPrefix = ".";
    }

    final DmtListener listener = new DmtListener(eventType, uriPrefix, null, writer);
    // Registration comes before an ID is taken, so if register throws, no ID is used and the table
    // is unchanged.
    listener.register(bundleContext);

    final int lId = listenersID++;
    listeners.put(lId, listener);
    println("DMT Listener registered:%s", String.valueOf(lId));
  }

  private void printOwnDmtSessionStatus() {
    // Reads the field once without the lock, so it can see a session closed since the caller
    // checked it, but not one that turns null part way.
    final DmtSession session = this.session;
    if (null == session) {
      println("Session not opened!");
      return;
    }
    final String sessionId = Integer.toString(session.getSessionId());
    final String sessionLockType = DmtCommandsUtil.sessionLockTypeToString(session.getLockType());
    final String sessionState = DmtCommandsUtil.sessionStateToString(session.getState());
    final String sessionPrincipal = DmtCommandsUtil.toUserFriendlyString(session.getPrincipal());
    println("%-15s %-15s %-15s %-15s %s", "ID", "Lock Type", "State", "Principal", "URI");
    dashLine();
    // The first four columns are cut to 15 characters to keep the table aligned with its header;
    // the root URI in the last column is printed in full.
    println("%-15s %-15s %-15s %-15s %s",
            PCommandsUtils.trimFromRight(sessionId, 15),
            PCommandsUtils.trimFromRight(sessionLockType, 15),
            PCommandsUtils.trimFromRight(sessionState, 15),
            PCommandsUtils.trimFromRight(sessionPrincipal, 15),
            session.getRootUri());
  }

  private DmtData getValue(final DmtSession session, final String node, final String value,
                           final String type, final String formatName) throws DmtException, UnsupportedEncodingException {
    MetaNode meta = null;

    // A null meta node sets no format limits: convertFormat then starts from -1, so any known type
    // name passes its check.
    meta = session.getMetaNode(node);
    if (meta != null && !meta.isLeaf()) {
      println("Error: cannot get value of interior nodes!");
      return null;
    }

    // A null format means convertFormat has already printed an error.
    final Integer format = convertFormat(meta, type);
    if (format == null) {
      return null;
    }
    StringTokenizer tok;
    byte[] bs;
    // Text formats are handed with their format code to DmtUtils.getData, which builds the value
    // from the typed string.
    switch (format.intValue()) {
      case DmtData.FORMAT_INTEGER:
      case DmtData.FORMAT_FLOAT:
      case DmtData.FORMAT_STRING:
      case DmtData.FORMAT_BOOLEAN:
      case DmtData.FORMAT_DATE:
      case DmtData.FORMAT_TIME:
      case DmtData.FORMAT_XML:
      case DmtData.FORMAT_LONG:
      case DmtData.FORMAT_DATE_TIME:
        return DmtUtils.getData(value, format);
      case DmtData.FORMAT_BINARY:
      case DmtData.FORMAT_RAW_BINARY:
        // Binary input is a list of numbers split at commas, semicolons, dashes, spaces or tabs.
        // Integer.decode reads decimal, 0x or # hex, and leading-zero octal, and byteValue keeps
        // the low 8 bits, e.g. "0x10, 255" gives {16, -1}.
        tok = new StringTokenizer
                (value, ",;- \t");
        // Get values
        bs = new byte[tok.countTokens()];
        for (int i = 0; i < bs.length; i++) {
          bs[i] = Integer.decode(tok.nextToken()).byteValue();
        }
        // Raw binary also needs a format name to build a raw DmtData; plain binary uses the bytes
        // alone.
        if (format == DmtData.FORMAT_RAW_BINARY) {
          if (formatName == null) {
            println("Error: missing format name!");
            return null;
          }
          return new DmtData(formatName, bs);
        }
        return new DmtData(bs);
      case DmtData.FORMAT_BASE64:
        // The base64 text is stored as its ASCII bytes, marked as base64 data.
        return new DmtData(value.getBytes("ASCII"), true);
      // The typed value is ignored, and the shared NULL_VALUE is returned.
      case DmtData.FORMAT_NULL:
        println("Warning: null value for DmtData!");
        return DmtData.NULL_VALUE;
      case DmtData.FORMAT_RAW_STRING:
        if (formatName == null) {
          println("Error: missing format name!");
          return null;
        }
        return new DmtData(formatName, value);
      // Reached when the format is not one known constant, e.g. a meta node that allows several
      // formats and no -p type given.
      default:
        println("Error: incorrect type!");
        return null;
    }
  }

  private Integer convertFormat(final MetaNode meta, final String type) {
    // Without a type name (null or the empty option default) the meta node's format bitmask is
    // returned as it stands, which the switch in getValue only matches when it names exactly one
    // format.
    int format = (meta != null) ? meta.getFormat() : -1;
    // Starting from -1 sets every bit, so with no meta node the check below accepts any recognised
    // type name.
    if (type != null && type.length() != 0) {
      int f = 0;
      if ("int".equals(type)) {
        f = DmtData.FORMAT_INTEGER;
      } else if ("long".equals(type)) {
        f = DmtData.FORMAT_LONG;
      } else if ("float".equals(type)) {
        f = DmtData.FORMAT_FLOAT;
      } else if ("string".equals(type)) {
        f = DmtData.FORMAT_STRING;
      } else if ("boolean".equals(type)) {
        f = DmtData.FORMAT_BOOLEAN;
      } else if ("date".equals(type)) {
        f = DmtData.FORMAT_DATE;
      } else if ("time".equals(type)) {
        f = DmtData.FORMAT_TIME;
      } else if ("datetime".equals(type)) {
        f = DmtData.FORMAT_DATE_TIME;
      } else if ("rawstr".equals(type)) {
        f = DmtData.FORMAT_RAW_STRING;
      } else if ("rawbin".equals(type)) {
        f = DmtData.FORMAT_RAW_BINARY;
      } else if ("bin".equals(type)) {
        f = DmtData.FORMAT_BINARY;
      } else if ("b64".equals(type)) {
        f = DmtData.FORMAT_BASE64;
      } else if ("xml".equals(type)) {
        f = DmtData.FORMAT_XML;
      } else if ("null".equals(type)) {
        f = DmtData.FORMAT_NULL;
      }

      // The chosen format must be among the bits the meta node allows; e.g. with integer and
      // string allowed, -p int passes and -p boolean fails. An unknown name or "node" leaves f at
      // 0, so the check always fails.
      if ((f & format) == 0) {
        println("Error: unallowed format!");
        return null;
      }
      format = f;
    }
    return format;
  }
}
