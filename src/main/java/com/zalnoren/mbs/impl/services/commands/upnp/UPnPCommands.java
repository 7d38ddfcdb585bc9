/*
 * Exposes the "upnp" command group. executeCommand takes a command word, its parameters and an
 * output stream, and picks a branch by the word's first character. That branch checks the exact
 * word and the parameters it needs, calls the single DeviceFinder made in the constructor, and
 * prints the returned table through printInfo. Every branch that handles its command returns; a
 * word or parameter set that no branch accepts drops out of the switch and is reported as an
 * invalid command. The finder is given the caller's stream at the start of every call and is
 * cleaned in dispose; INFOS feeds the help listing, and EventListener calls printInfo statically
 * to print event variables.
 */
package com.zalnoren.mbs.impl.services.commands.upnp;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;

public class UPnPCommands implements PluggableCommands {

  /**
   * Group name and help text, returned unchanged by getGroupName and getGroupHelpMessage at the
   * end of the class.
   */
  private static final String GROUP_NAME                                      = "upnp";

  private static final String GROUP_HELP                                      = "Holds the UPnP Service commands";

  /**
   * Public message texts. Most are either printed directly or passed to printInfo as the fallback
   * it prints when a result is null or empty, so the same kind of empty answer can show a context
   * hint in one branch and an argument error in another.
   */
  public static final String  MESSAGE_NO_ACTIONS                              = "No actions available in the current context. Make sure you have a device and one of its services selected.";

  public static final String  MESSAGE_MISSING_ACTION                          = "Please input a valid action index.";

  public static final String  MESSAGE_INVALID_ARG                             = "Invalid(or missing) argument.";

  public static final String  MESSAGE_NO_CHILDREN                             = "No child devices found.";

  public static final String  MESSAGE_EXCEPTION                               = "Error while executing command: ";

  public static final String  MESSAGE_ACTION_SUCCESS                          = "Action completed and returned:";

  public static final String  MESSAGE_EMPTY                                   = "Empty output.";

  public static final String  MESSAGE_NO_LISTENERS                            = "No registered listeners.";

  public static final String  MESSAGE_NO_DEVICE                               = "No device selected. (Or selected device disappeared).";

  public static final String  MESSAGE_NO_DEVICES                              = "No devices found.";

  public static final String  MESSAGE_NO_SERVICES                             = "No device services.";

  public static final String  MESSAGE_UNSUCCESSFUL_UNREG                      = "Unsuccessful unregistration.";

  public static final String  MESSAGE_NO_LISTENER                             = "There is no listener with the given index.";

  public static final String  MESSAGE_SUCCESSFUL_UNREG                        = "Successful unregistration.";

  public static final String  MESSAGE_INVALID_SERVICE                         = "Please input a valid service index.";

  public static final String  MESSAGE_NO_VARS                                 = "No variables available in the current context. Make sure you have a device and one of its services selected.";

  public static final String  MESSAGE_ADDING_LISTENER                         = "Adding listener with index ";

  /**
   * Printed with the command word and '!' appended once the switch is left without any branch
   * returning.
   */
  public static final String  MESSAGE_INVALID_COMMAND                         = "Invalid command: ";

  /** Command strings */

  private static final String COMMAND_CONTROL                                 = "control";

  /**
   * Used directly as a switch case label, so it must stay a compile-time constant char; it is also
   * turned into the one-letter alias shown in the help.
   */
  private static final char   COMMAND_C                                       = 'c';

  /** Command parameter strings */

  private static final String PARAM_S                                         = "-s";

  private static final String PARAM_R                                         = "-r";

  /**
   * Created once in the constructor and used by every command branch; its output stream is
   * replaced through setWriter at the start of each executeCommand call.
   */
  private DeviceFinder        deviceFinder;

  /**
   * Help entries, one per command: the accepted names with aliases, a description, and a flat
   * array alternating parameter syntax and its explanation, or null where none is listed. These
   * names only feed the help; executeCommand compares against its own string literals, so a new
   * command or alias has to be added both here and in the switch.
   */
  private static final CommandInfo[] INFOS = new CommandInfo[] {
                new CommandInfo(new String[] { "actions" },
                                "Lists the actions provided by the currently selected service.",
                                null), // actions
                new CommandInfo(new String[] { "action" },
                                "Displays information about an action.",
                                new String[] { "N", "The number of the action." }), // action
                                new CommandInfo(new String[] { "device", "dev" },
                                "Selects a device and lists its children.",
                                new String[] { "N", "The number of the device." }), // device
                 new CommandInfo(new String[] { "invoke" }, "Invokes an action.",
                                 new String[] { "N", "The number of the action.", "[KEY=VAL {KEY=VAL}]",
                                                                                  "Arguments to be passed to the action. KEY - an argument name, VAL - a correct value." }),
                                                                                  // invoke
                                 new CommandInfo(new String[] { "list", "ls" }, "Displays devices.",
                                                 new String[] { "-a", "Lists all devices.",
                                                                "-p", "Lists devices with their properties." }), // list
                                  new CommandInfo(new String[] { "listeners", "l" }, "Displays the active listeners.", null), // listeners
                                  new CommandInfo(new String[] { "properties", "p" },
                                                  "Displays the currently selected device's properties.",
                                                  new String[] { "{n}", "Displays the properties of device number n instead." }),
                                                  // properties
                                   new CommandInfo(new String[] { "root", "r" }, "Clears the context - returns you to the root.", null), // root
                                   new CommandInfo(new String[] { "services", "serv" },
                                                   "Lists the services of the currently selected device.",
                                                   new String[] { "{n}", "Lists the services provided by device number n instead. You cannot use a service from this list.",
                                                                  "-a", "Lists all services. You cannot use a service from this list." }),
                                                                  // services
                                    new CommandInfo(new String[] { "treeview", "tree", "t" },
                                                    "Prints all devices in the current context.", null), // treeview
                                    new CommandInfo(new String[] { "unwatch", "unw", "u" },
                                                    "Unregisters a listener.",
                                                    new String[] { "N", "The number of the listener you want to unregister." }),
                                                    // unwatch
                                     new CommandInfo(new String[] { "useservice", "use" },
                                                     "Selects service number N. This command enables \"actions\" and \"vars\", to use a service you must have its device selected.",
                                                     new String[] { "N", "The number of the service you want to use." }), // useservice
                                      new CommandInfo(new String[] { "vars", "v" },
                                                      "Lists the state variables of the currently selected service.",
                                                      null),
                                                      // vars
                                       new CommandInfo(new String[] { "watch", "w" },
                                                       "Registers a listener.",
                                                       new String[] { "all", "Registers a listener for all UPnP events.",
                                                                      "-s {n}", "Registers a listener for service number n.",
                                                                      "{n}", "Registers a listener for device number n." }), // watch
                                       new CommandInfo(new String[] { COMMAND_CONTROL, String.valueOf(COMMAND_C) },
                                                       "Provides UPnP Control Point actions.",
                                                       new String[] { PARAM_S, "Initiates a new M-SEARCH requests sequence.",
                                                                      PARAM_R + " {n}",
                                                                      "UPnP device with number {n} will be processed as expired." }), };

                                                                      /**
                                                                       * The bundle context goes straight to the finder;
                                                                       * this class keeps no other reference to it.
                                                                       */
                                                                      public UPnPCommands(BundleContext context) {
                                                                        deviceFinder = new DeviceFinder(context);
                                                                      }

                                                                      /**
                                                                       * Ends this group's use of the finder by calling its
                                                                       * clean method; nothing else is torn down here.
                                                                       */
                                                                      public void dispose() {
                                                                        deviceFinder.clean();
                                                                      }

                                                                      /**
                                                                       * Precondition: command is non-null and non-empty,
                                                                       * because its first character is read right after
                                                                       * setWriter. params may be null: every branch that
                                                                       * reads it checks for null and length first or goes
                                                                       * through paramSearch, which handles null.
                                                                       */
                                                                      public void executeCommand(String command, String[] params, PrintStream writer) {
                                                                        // The finder gets this call's stream before any of
                                                                        // its methods run. The nested executeCommand("l",
                                                                        // ...) calls from watch and unwatch pass the same
                                                                        // stream, so they set it again to the same value.
                                                                        deviceFinder.setWriter(writer);
                                                                        // Dispatch is by first letter, then each case
                                                                        // compares the full word. A word whose first letter
                                                                        // matches but whose full text or parameters do not
                                                                        // fit reaches break and falls to the invalid-command
                                                                        // message at the end.
                                                                        switch (command.charAt(0)) {
                                                                          case 'a' :
                                                                            // "actions" takes no parameters and ignores any that
                                                                            // are given; a null or empty table prints the
                                                                            // no-actions hint.
                                                                            if ("actions".equals(command) ) {
                                                                              Hashtable result = deviceFinder.getActions();
                                                                              printInfo(writer, result, MESSAGE_NO_ACTIONS);
                                                                              return;
                                                                            } else if ("action".equals(command) && null != params && params.length > 0) {
                                                                              // The -1 never reaches the finder: either parseInt
                                                                              // overwrites it or the catch returns.
                                                                              int index = -1;
                                                                              try {
                                                                                index = Integer.parseInt(params[0]);
                                                                              } catch (NumberFormatException e) {
                                                                                writer.println(MESSAGE_INVALID_ARG);
                                                                                return;
                                                                              }
                                                                              // The parsed number goes to the finder as typed,
                                                                              // with no range check here. A negative or too-large
                                                                              // value is left to getActionInfo, and a null or
                                                                              // empty answer prints the missing-action message.
                                                                              Hashtable result = deviceFinder.getActionInfo(index);
                                                                              printInfo(writer, result, MESSAGE_MISSING_ACTION);
                                                                              return;
                                                                            }
                                                                            break;
                                                                          case COMMAND_C :
                                                                            // With 'c' as the first letter, a length of 1 means
                                                                            // the word is exactly "c"; the long form is matched
                                                                            // by its literal. Either way at least one parameter
                                                                            // is required, otherwise the case breaks to the
                                                                            // invalid-command message.
                                                                            if ( ( (1 == command.length()) || 
                                                                                    ("control".equals(command) ) )
                                                                                    && (null != params) && (params.length > 0) ) {
                                                                              // -s wins wherever it appears, so "c -r 2 -s" starts
                                                                              // a search and ignores -r. -r is honoured only as
                                                                              // the first parameter with the device number right
                                                                              // after it: "c -r 3" removes device 3, while "c 3
                                                                              // -r" and "c -r" alone both end as invalid commands.
                                                                              if (paramSearch(PARAM_S, params) ) {
                                                                                deviceFinder.forceSearch();
                                                                                return;
                                                                              } else if (PARAM_R.equals(params[0]) && params.length > 1) {
                                                                                int deviceIndex;
                                                                                try {
                                                                                  // A non-numeric device number stops with the
                                                                                  // invalid-argument message before the finder is
                                                                                  // touched.
                                                                                  deviceIndex = Integer.parseInt(params[1]);
                                                                                } catch (NumberFormatException nfe) {
                                                                                  writer.println(MESSAGE_INVALID_ARG);
                                                                                  return;
                                                                                }
                                                                                // This branch prints nothing after the removal; any
                                                                                // report has to come from the finder through the
                                                                                // stream given to it above.
                                                                                deviceFinder.removeIndexedDevice(deviceIndex);
                                                                                return;
                                                                              }
                                                                            }
                                                                            break;
                                                                          case 'd' : {
                                                                            // "device" or "dev" needs one parameter. It is
                                                                            // either the word "parent" or "p", which moves the
                                                                            // selection up, or a device number. Either way the
                                                                            // branch then prints the same listNames(true) table
                                                                            // that a bare "ls" prints, with the no-children
                                                                            // fallback.
                                                                            if ( ("device".equals(command) || "dev".equals(command)) && null != params && params.length > 0) {
                                                                              if ("parent".equals(params[0]) || "p".equals(params[0]) ) {
                                                                                // Checked before parsing, so "p" and "parent" are
                                                                                // never read as numbers.
                                                                                deviceFinder.selectParent();
                                                                              } else {
                                                                                int index = -1;
                                                                                try {
                                                                                  index = Integer.parseInt(params[0]);
                                                                                } catch (NumberFormatException e) {
                                                                                  writer.println(MESSAGE_INVALID_ARG);
                                                                                  return;
                                                                                }
                                                                                // The number is not checked here;
                                                                                // selectIndexedDevice decides what an unknown index
                                                                                // does, and the listing below runs regardless.
                                                                                deviceFinder.selectIndexedDevice(index);
                                                                              }
                                                                              Hashtable result = deviceFinder.listNames(true);
                                                                              printInfo(writer, result, MESSAGE_NO_CHILDREN);
                                                                              return;
                                                                            }
                                                                            break;
                                                                          }
                                                                          case 'i' : {
                                                                            // params[0] is the action number. The whole array,
                                                                            // number included, is passed to invokeAction, so any
                                                                            // KEY=VAL arguments arrive from params[1] onward.
                                                                            if ("invoke".equals(command) && null != params && params.length > 0) {
                                                                              // Replaced by whatever invokeAction returns. A null
                                                                              // or empty return prints the success line followed
                                                                              // by "Empty output.".
                                                                              Dictionary result = new Hashtable();
                                                                              int index = -1;
                                                                              try {
                                                                                index = Integer.parseInt(params[0]);
                                                                                // Without listed actions, or with an index past them,
                                                                                // there is nothing to invoke.
                                                                                if (null == deviceFinder.getActionInfo(index)) {
                                                                                  writer.println(MESSAGE_MISSING_ACTION);
                                                                                  return;
                                                                                }
                                                                                // Runs only after the same index gave a non-null
                                                                                // getActionInfo result.
                                                                                result = deviceFinder.invokeAction(index, params);
                                                                              } catch (NumberFormatException e) {
                                                                                writer.println(MESSAGE_INVALID_ARG);
                                                                                return;
                                                                              } catch (Exception e) {
                                                                                // Any other exception prints the error prefix and
                                                                                // the full stack trace on the caller's stream, and
                                                                                // the success line is skipped.
                                                                                writer.println(MESSAGE_EXCEPTION);
                                                                                e.printStackTrace(writer);
                                                                                return;
                                                                              }
                                                                              // Reached only when invokeAction returned without
                                                                              // throwing, so the success line is printed even for
                                                                              // an empty result.
                                                                              writer.println(MESSAGE_ACTION_SUCCESS);
                                                                              printInfo(writer, result, MESSAGE_EMPTY);
                                                                              return;
                                                                            }
                                                                            break;
                                                                          }
                                                                          case 'l' :
                                                                            // Both flags are searched anywhere in the
                                                                            // parameters, and unknown parameters are ignored. So
                                                                            // "ls -p -a" and "ls -a -p" are the same, and "ls x"
                                                                            // is a plain listing.
                                                                            if ("ls".equals(command) || "list".equals(command) ) {
                                                                              boolean props = paramSearch("-p", params);
                                                                              boolean all = paramSearch("-a", params);
                                                                              Hashtable result;
                                                                              // With -a, the finder's getAll runs first and the
                                                                              // listing is called with false; without -a, the
                                                                              // listing is called with true. For example, "ls -a"
                                                                              // runs getAll then listNames(false), "ls -p" runs
                                                                              // listWithProps(true), and "ls -a -p" runs getAll
                                                                              // then listWithProps(false).
                                                                              if (props && all) {
                                                                                deviceFinder.getAll();
                                                                                result = deviceFinder.listWithProps(false);
                                                                              } else if (all) {
                                                                                deviceFinder.getAll();
                                                                                result = deviceFinder.listNames(false);
                                                                              } else if (props) {
                                                                                result = deviceFinder.listWithProps(true);
                                                                              } else {
                                                                                result = deviceFinder.listNames(true);
                                                                              }
                                                                              printInfo(writer, result, MESSAGE_NO_CHILDREN);
                                                                              return;
                                                                            } else if ("listeners".equals(command) || "l".equals(command) ) {
                                                                              // "l" is the listeners alias, not a short form of
                                                                              // "ls". The nested calls after watch and unwatch use
                                                                              // it to reprint the listener table with null params,
                                                                              // which this branch never reads.
                                                                              Hashtable result = deviceFinder.listListeners();
                                                                              printInfo(writer, result, MESSAGE_NO_LISTENERS);
                                                                              return;
                                                                            }
                                                                            break;
                                                                          case 'p' :
                                                                            // With a parameter, the properties come from
                                                                            // getPropsByIndex, and a null or empty answer is
                                                                            // reported as an invalid argument. Without one, they
                                                                            // come from getCurrentDeviceProps, and a null or
                                                                            // empty answer says no device is selected.
                                                                            if ("p".equals(command) || "properties".equals(command) ) {
                                                                              int index = -1;
                                                                              if (null != params && params.length > 0) {
                                                                                try {
                                                                                  index = Integer.parseInt(params[0]);
                                                                                } catch (NumberFormatException e) {
                                                                                  writer.println(MESSAGE_INVALID_ARG);
                                                                                  // Unlike most branches, a bad number here prints the
                                                                                  // stack trace as well as the message.
                                                                                  e.printStackTrace(writer);
                                                                                  return;
                                                                                } catch (Exception e) {
                                                                                  writer.println(MESSAGE_EXCEPTION);
                                                                                  e.printStackTrace(writer);
                                                                                  return;
                                                                                }
                                                                                Hashtable result = deviceFinder.getPropsByIndex(index);
                                                                                printInfo(writer, result, MESSAGE_INVALID_ARG);
                                                                                return;
                                                                              } else {
                                                                                Hashtable result = deviceFinder.getCurrentDeviceProps();
                                                                                printInfo(writer, result, MESSAGE_NO_DEVICE);
                                                                                return;
                                                                              }
                                                                            }
                                                                            break;
                                                                          case 'r' :
                                                                            if ("r".equals(command) || "root".equals(command) ) {
                                                                              // getRoot is called only for its effect on the
                                                                              // finder, and any value it returns is discarded. The
                                                                              // listing that follows matches a bare "ls" but uses
                                                                              // the no-devices fallback.
                                                                              deviceFinder.getRoot();
                                                                              Hashtable result = deviceFinder.listNames(true);
                                                                              printInfo(writer, result, MESSAGE_NO_DEVICES);
                                                                              return;
                                                                            }
                                                                            break;
                                                                          case 's' :
                                                                            if ("services".equals(command) || "serv".equals(command) ) {
                                                                              Hashtable result = null;
                                                                              // -a anywhere takes priority over a number, so "serv
                                                                              // 2 -a" lists all services. Otherwise the first
                                                                              // parameter is a device number, and no parameters
                                                                              // means the selected device.
                                                                              if (paramSearch("-a", params) ) {
                                                                                result = deviceFinder.getAllContextServices();
                                                                              } else if (null != params && params.length > 0) {
                                                                                int index = -1;
                                                                                try {
                                                                                  index = Integer.parseInt(params[0]);
                                                                                  // Inside the try, so both a bad number and any
                                                                                  // exception from the finder call are reported here,
                                                                                  // the latter with a stack trace.
                                                                                  result = deviceFinder.getDeviceServicesByIndex(index);
                                                                                } catch (NumberFormatException e) {
                                                                                  writer.println(MESSAGE_INVALID_ARG);
                                                                                  return;
                                                                                } catch (Exception e) {
                                                                                  writer.println(MESSAGE_EXCEPTION);
                                                                                  e.printStackTrace(writer);
                                                                                  return;
                                                                                }
                                                                              } else {
                                                                                result = deviceFinder.getSelectedDeviceServices();
                                                                              }
                                                                              // The fallback depends on null versus empty: a null
                                                                              // table prints the invalid-argument text, and an
                                                                              // empty one prints "No device services.".
                                                                              printInfo(writer, result, null == result ? MESSAGE_INVALID_ARG
                                                                                  : MESSAGE_NO_SERVICES);
                                                                              return;
                                                                            }
                                                                            break;
                                                                          case 't' :
                                                                            if ("t".equals(command) || "tree".equals(command) || "treeview".equals(command) ) {
                                                                              // treeView runs first and getTree is read only after
                                                                              // it; a null or empty tree prints the no-devices
                                                                              // fallback.
                                                                              deviceFinder.treeView();
                                                                              Hashtable result = deviceFinder.getTree();
                                                                              printInfo(writer, result, MESSAGE_NO_DEVICES);
                                                                              return;
                                                                            }
                                                                            break;
                                                                          case 'u' :
                                                                            // A missing index is rejected before parsing. A true
                                                                            // return from unregisterListener prints the success
                                                                            // line and the refreshed listener table through a
                                                                            // nested "l" call; false prints the no-listener
                                                                            // message without the table.
                                                                            if ("unwatch".equals(command) || "unw".equals(command) || "u".equals(command) ) {
                                                                              if (null == params || 0 == params.length) {
                                                                                writer.println(MESSAGE_INVALID_ARG);
                                                                                return;
                                                                              }
                                                                              try {
                                                                                int index = Integer.parseInt(params[0]);
                                                                                if (deviceFinder.unregisterListener(index) ) {
                                                                                  writer.println(MESSAGE_SUCCESSFUL_UNREG);
                                                                                  executeCommand("l", null, writer);
                                                                                } else {
                                                                                  writer.println(MESSAGE_NO_LISTENER);
                                                                                }
                                                                              } catch (NumberFormatException e) {
                                                                                // A non-numeric index prints two lines, unsuccessful
                                                                                // and invalid argument, and still reprints the
                                                                                // listener table.
                                                                                writer.println(MESSAGE_UNSUCCESSFUL_UNREG);
                                                                                writer.println(MESSAGE_INVALID_ARG);
                                                                                executeCommand("l", null, writer);
                                                                              }
                                                                              return;
                                                                            } else if ("use".equals(command) || "useservice".equals(command) ) {
                                                                              // Shares the 'u' case with unwatch. After a numeric
                                                                              // index, a true return from useService prints
                                                                              // nothing; false prints the invalid-service message.
                                                                              if (null == params || 0 == params.length) {
                                                                                writer.println(MESSAGE_INVALID_ARG);
                                                                                return;
                                                                              }
                                                                              int index = -1;
                                                                              try {
                                                                                index = Integer.parseInt(params[0]);
                                                                              } catch (NumberFormatException e) {
                                                                                writer.println(MESSAGE_INVALID_ARG);
                                                                                return;
                                                                              } catch (Exception e) {
                                                                                writer.println(MESSAGE_EXCEPTION);
                                                                                e.printStackTrace(writer);
                                                                                return;
                                                                              }
                                                                              if (params.length > 0 && deviceFinder.useService(index) ) {
                                                                                return;
                                                                              } else {
                                                                                writer.println(MESSAGE_INVALID_SERVICE);
                                                                                return;
                                                                              }
                                                                            }
                                                                            break;
                                                                          case 'v' : {
                                                                            if ("vars".equals(command) || "v".equals(command) ) {
                                                                              Hashtable result = deviceFinder.getStateVars();
                                                                              printInfo(writer, result, MESSAGE_NO_VARS);
                                                                              return;
                                                                            }
                                                                            break;
                                                                          }
                                                                          case 'w' : {
                                                                            // Four forms are tried in order. No parameters
                                                                            // watches the selected device. A single parameter
                                                                            // other than "all" is a device number. Two or more
                                                                            // parameters with "-s" first take the service number
                                                                            // from params[1]. Otherwise, "all" anywhere watches
                                                                            // everything. For example, "w -s" alone is one
                                                                            // parameter, so it is parsed as a device number and
                                                                            // fails with the invalid-argument message.
                                                                            if ("watch".equals(command) || "w".equals(command) ) {
                                                                              // Holds the number the finder returns. Only a
                                                                              // positive value is announced and followed by the
                                                                              // refreshed listener table; zero or a negative
                                                                              // return prints nothing in any form.
                                                                              int i = 0;
                                                                              if (null == params || params.length == 0) {
                                                                                i = deviceFinder.listenToSelectedDevice();
                                                                                if (i > 0) {
                                                                                  writer.println(MESSAGE_ADDING_LISTENER + i + '.');
                                                                                  executeCommand("l", null, writer);
                                                                                }
                                                                              } else if (params.length == 1 && !"all".equals(params[0]) ) {
                                                                                int index = -1;
                                                                                try {
                                                                                  index = Integer.parseInt(params[0]);
                                                                                  // Parse and finder call share one try, so an
                                                                                  // exception thrown by listenToDevice is printed with
                                                                                  // its stack trace, not as a bad argument.
                                                                                  i = deviceFinder.listenToDevice(index);
                                                                                } catch (NumberFormatException e) {
                                                                                  writer.println(MESSAGE_INVALID_ARG);
                                                                                  return;
                                                                                } catch (Exception e) {
                                                                                  writer.println(MESSAGE_EXCEPTION);
                                                                                  e.printStackTrace(writer);
                                                                                  return;
                                                                                }
                                                                                if (i > 0) {
                                                                                  writer.println(MESSAGE_ADDING_LISTENER + i + '.');
                                                                                  executeCommand("l", null, writer);
                                                                                }
                                                                              } else if (params.length > 1 && PARAM_S.equals(params[0]) ) {
                                                                                int index = -1;
                                                                                try {
                                                                                  index = Integer.parseInt(params[1]);
                                                                                  i = deviceFinder.listenToService(index);
                                                                                } catch (NumberFormatException e) {
                                                                                  // Unlike the device form, a non-numeric service
                                                                                  // number prints the invalid-service message.
                                                                                  writer.println(MESSAGE_INVALID_SERVICE);
                                                                                  return;
                                                                                } catch (Exception e) {
                                                                                  writer.println(MESSAGE_EXCEPTION);
                                                                                  e.printStackTrace(writer);
                                                                                  return;
                                                                                }
                                                                                if (i > 0) {
                                                                                  writer.println(MESSAGE_ADDING_LISTENER + i + '.');
                                                                                  executeCommand("l", null, writer);
                                                                                }
                                                                              } else if (paramSearch("all", params) ) {
                                                                                // Reached once the earlier forms fail, so "w all"
                                                                                // (one parameter, but excluded from the device form)
                                                                                // and "w 2 all" (two parameters without -s first)
                                                                                // both end here.
                                                                                i = deviceFinder.listenToAll();
                                                                                if (i > 0) {
                                                                                  writer.println(MESSAGE_ADDING_LISTENER + i + '.');
                                                                                  executeCommand("l", null, writer);
                                                                                }
                                                                              } else {
                                                                                // Reached with two or more parameters where the
                                                                                // first is not -s and none is "all", for example "w
                                                                                // 1 2".
                                                                                writer.println(MESSAGE_INVALID_ARG);
                                                                              }
                                                                              return;
                                                                            }
                                                                            break;
                                                                          }
                                                                        }
                                                                        // Shared end for every case that broke out: an
                                                                        // unknown word, or a known word whose parameters did
                                                                        // not fit. For example, "c" with no parameters
                                                                        // prints "Invalid command: c!".
                                                                        writer.println(MESSAGE_INVALID_COMMAND + command + '!');
                                                                      } // executeCommand

                                                                      /**
                                                                       * Returns the static INFOS array itself on every
                                                                       * call, so all callers get the same array object.
                                                                       */
                                                                      public final CommandInfo[] getCommandsInfo() {
                                                                        return INFOS;
                                                                      }

                                                                      public final String getGroupHelpMessage() {
                                                                        return GROUP_HELP;
                                                                      }

                                                                      public final String getGroupName() {
                                                                        return GROUP_NAME;
                                                                      }

                                                                      /**
                                                                       * Exact, case-sensitive match against every
                                                                       * parameter at any position; null or empty params
                                                                       * give false. name must be non-null because equals
                                                                       * is called on it.
                                                                       */
                                                                      private boolean paramSearch(String name, String[] params) {
                                                                        if (null == params) {
                                                                          return false;
                                                                        }
                                                                        for (int i = 0; i < params.length; i++) {
                                                                          if (name.equals(params[i]) ) {
                                                                            return true;
                                                                          }
                                                                        }
                                                                        return false;
                                                                      }

                                                                      /**
                                                                       * Callable without an instance; EventListener uses
                                                                       * it for event variables. A null or empty dictionary
                                                                       * prints only errorString, so a null errorString
                                                                       * would print "null". Otherwise every key is cast to
                                                                       * String, so a non-String key throws
                                                                       * ClassCastException, and every value is turned into
                                                                       * text with toString before printing.
                                                                       */
                                                                      public static void printInfo(PrintStream writer, Dictionary events, String errorString) {
                                                                        if (null == events || events.isEmpty() ) {
                                                                          writer.println(errorString);
                                                                        } else {
                                                                          // The copy holds only strings, and it is this copy,
                                                                          // not the caller's dictionary, that is handed on for
                                                                          // printing.
                                                                          Hashtable result = new Hashtable();
                                                                          Enumeration keys = events.keys();
                                                                          while (keys.hasMoreElements() ) {
                                                                            String key = (String) keys.nextElement();
                                                                            String value = events.get(key).toString();
                                                                            result.put(key, value);
                                                                          }
                                                                          // Formatting is left to printDictionary, and the
                                                                          // same literal arguments are passed on every call.
                                                                          PCommandsUtils.printDictionary(result, writer, true, 5, true, 100, true);
                                                                        }
                                                                      }
                                                                      // printInfo
}
