/*
 * Provides the "scr" console command group: executeCommand matches a command name or its short
 * alias case-insensitively, checks and parses the parameters, and hands off to private helpers
 * that query the ScrService and print to the caller's PrintStream. Bundle arguments are resolved
 * through the BundleContext by getBundle, which prints its own error, so callers simply return on
 * null. Listing, detail printing, and enabling or disabling work on components fetched from the
 * ScrService for the whole system, for one bundle, by ID or by name. initCommands builds the help
 * entries, whose names and aliases match the branches in executeCommand.
 */
package com.zalnoren.mbs.impl.services.commands.scr;

import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;

import org.apache.felix.scr.Component;
import org.apache.felix.scr.Reference;
import org.apache.felix.scr.ScrService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class SCRPluggableCommands implements PluggableCommands {
  /**
   * Source of every component lookup and enable/disable request made by the commands.
   */
  private final ScrService scrManager;

  /**
   * Used only to resolve bundle ID arguments in getBundle.
   */
  private final BundleContext context;

  public SCRPluggableCommands(ScrService scrManager, BundleContext context) {
    this.scrManager = scrManager;
    this.context = context;
  }

  public final String getGroupName() {
    return "scr";
  }

  public final String getGroupHelpMessage() {
    return "Holds the Service Component Runtime (SCR) commands";
  }

  public final CommandInfo[] getCommandsInfo() {
    // initCommands builds a new array on each call, so changes a caller makes to the result do not
    // carry over to later calls.
    return initCommands();
  }

  public final void executeCommand(String command, String[] params,
      PrintStream writer) {
    try {
      // For list, "-c" is recognised only as the first parameter; any other first parameter is
      // taken as the bundle ID, so "ls 5 -c" lists bundle 5 in short form and ignores "-c".
      if (command.equalsIgnoreCase("list") || command.equalsIgnoreCase("ls")) {
        boolean completeInfo = false;
        Bundle b = null;
        if (params.length > 0) {
          if (params[0].equals("-c")) {
            completeInfo = true;
            if (params.length > 1) {
              b = getBundle(writer, params[1]);
              // getBundle has already printed the not-found message, so the command stops without
              // listing anything.
              if (b == null) {
                return;
              }
            }
          } else {
            b = getBundle(writer, params[0]);
            if (b == null) {
              return;
            }
          }
        }
        listComponents(writer, b, completeInfo);

      } else if (command.equalsIgnoreCase("component")
          || command.equalsIgnoreCase("comp")) {
        if (params.length > 0) {
          int compIndex = -1;
          try {
            // The ID must be a decimal int; "abc" is reported here and nothing is looked up.
            compIndex = Integer.parseInt(params[0]);
          } catch (NumberFormatException nfe) {
            writer.println(NLS.fmt("Wrong parameter {0}! It is not a number! ",
                params[0]));
            return;
          }
          printComponentDetails(writer, compIndex);
        } else {
          writer.println("This command expects a component ID as parameter!");
        }
      } else if (command.equalsIgnoreCase("enable")
          || command.equalsIgnoreCase("en")) {
        if (params.length > 0) {
          // The raw string is passed on because enable accepts either a numeric ID or a component
          // name.
          enableComponent(writer, params[0]);
        } else {
          writer.println("This command expects a component ID as parameter!");
        }
      } else if (command.equalsIgnoreCase("disable")
          || command.equalsIgnoreCase("dis")) {
        if (params.length > 0) {
          int compIndex = -1;
          try {
            compIndex = Integer.parseInt(params[0]);
          } catch (NumberFormatException nfe) {
            writer.println(NLS.fmt("Wrong parameter {0}! It is not a number! ",
                params[0]));
            return;
          }
          disableComponent(writer, compIndex);
        } else {
          writer.println("This command expects a component ID as parameter!");
        }
      } else if (command.equalsIgnoreCase("enableAll")
          || command.equalsIgnoreCase("enAll")) {
        // With no parameter, b stays null and enableAll acts on every component in the system.
        Bundle b = null;
        if (params.length > 0) {
          b = getBundle(writer, params[0]);
          if (b == null) {
            return;
          }
        }
        enableAll(writer, b);
      } else if (command.equalsIgnoreCase("disableAll")
          || command.equalsIgnoreCase("disAll")) {
        Bundle b = null;
        if (params.length > 0) {
          b = getBundle(writer, params[0]);
          if (b == null) {
            return;
          }
        }
        disableAll(writer, b);
      } else {
        writer.println(NLS.fmt("No such command: {0} ", command));
      }
    } catch (NumberFormatException ex) {
      writer.println("Exception: Incorrect parameter!");
      ex.printStackTrace(writer);
    } catch (Throwable ex) {
      writer.println(NLS.fmt("Exception: Could not execute the command : {0}",
          ex.getMessage()));
      ex.printStackTrace(writer);
    }
  }

  private final Bundle getBundle(PrintStream writer, String bidString) {
    // The bid string is handed unchanged to BundleUtils.getBundles; if several bundles match, only
    // the first is used.
    Bundle[] bundles = BundleUtils.getBundles(bidString, context);

    if ((null != bundles) && (0 != bundles.length)) {
      return bundles[0];
    }
    writer.println(NLS.fmt("Bundle with ID {0} was not found!", bidString));
    return null;
  }

  private static final CommandInfo[] initCommands() {
    // Array size and order follow the six branches in executeCommand; each help array holds pairs
    // of parameter syntax followed by its description.
    CommandInfo[] commands = new CommandInfo[6];
    commands[0] = new CommandInfo(new String[] { "list", "ls" },
        "Lists all components",
        new String[] {
            "[-c]",
            "Lists the complete info for each component",
            "[Bundle ID]",
            "Lists the components of a specified bundle. "
                + "If not specified, the command will list all components" });
    commands[1] = new CommandInfo(new String[] { "component", "comp" },
        "Prints all available information about the specified component",
        new String[] { "[Component ID]", "The ID of the component" });
    commands[2] = new CommandInfo(new String[] { "enable", "en" },
        "Enables the specified component", new String[] {
            "[Component ID|Component Name]", "The ID of the component" });
    commands[3] = new CommandInfo(new String[] { "disable", "dis" },
        "Disables the specified component", new String[] { "[Component ID]",
            "The ID of the component" });
    commands[4] = new CommandInfo(new String[] { "enableAll", "enAll" },
        "Enables all components", new String[] {
            "[Bundle ID]",
            "Enables all components of the specified bundle."
                + " If not specified, the command will enable all components in the system" });
    commands[5] = new CommandInfo(new String[] { "disableAll", "disAll" },
        "Disables all components", new String[] {
            "[Bundle ID]",
            "Disables all components of the specified bundle."
                + " If not specified, the command will disable all components in the system" });
    return commands;
  }

  private static final boolean isResolved(Reference reference) {
    // An optional reference counts as resolved even when nothing is bound, so the unresolved count
    // can never exceed the unsatisfied count.
    return reference.isOptional() || reference.isSatisfied();
  }

  private static final void printComponentDetails(PrintStream writer,
      Component sc) {
    writer.println(sc.toString());
    writer.println("Dynamic information :");
    Reference[] references = sc.getReferences();
    ServiceReference sRef;
    ServiceReference[] sRefs;
    String[] interfaces;
    int unresolved = 0;
    int unsatisfied = 0;
    // A null references array is treated as having no references, so both counters stay 0.
    for (int i = 0; (references != null) && i < references.length; i++) {
      Reference reference = references[i];
      writer.println("    " + reference);

      sRefs = reference.getServiceReferences();
      // Bound services are listed only when the reference returns a non-null array; an unbound
      // reference prints just its own line.
      if (null != sRefs) {
        writer.println("      Bound References:");
        for (int j = 0; j < sRefs.length; j++) {
          sRef = sRefs[j];
          // The objectClass property is cast to String[], the interface names the service was
          // registered under.
          interfaces = (String[]) sRef.getProperty(Constants.OBJECTCLASS);
          writer.println("        " + Arrays.asList(interfaces));
          writer.println("          -> from bundle " + sRef.getBundle());
        }
      }
      // Example: a component whose only reference is optional and unbound gives unresolved 0 and
      // unsatisfied 1, so it prints "The component is satisfied" and then "1 unsatisfied
      // references".
      if (!isResolved(reference)) {
        unresolved++;
      }
      if (!reference.isSatisfied()) {
        unsatisfied++;
      }
    }

    if (unresolved > 0) {
      writer.println(NLS.fmt(
          "  *{0} unresolved references, the component cannot be activated!",
          String.valueOf(unresolved)));
    } else {
      writer.println("  The component is satisfied");
    }

    if (unsatisfied > 0) {
      writer.println(NLS
          .fmt("  {0} unsatisfied references", String.valueOf(unsatisfied)));
    } else {
      writer.println("  All component references are satisfied");
    }

    writer.println("    Configuration properties:");
    Dictionary props = sc.getProperties();
    Enumeration keys = props.keys();
    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      Object value = props.get(key);
      writer.print("      " + key + " = ");
      // Values are formatted with this class's toString, so array properties print their elements
      // instead of the array's identity.
      writer.print(toString(value));
      writer.println();
    }
    writer.println();
  }

  private final void printComponentDetails(PrintStream writer, int componentId) {
    // The int is passed to getComponent as it is; an ID with no matching component prints an error
    // instead of throwing.
    Component component = scrManager.getComponent(componentId);
    if (component == null) {
      writer.println("Invalid component ID!");
    } else {
      printComponentDetails(writer, component);
    }
  }

  private final void enableAll(PrintStream writer, Bundle bundle) {
    Component[] components;
    if (bundle != null) {
      // The status line is printed before any component is enabled, even if the lookup returns
      // null or an empty array.
      components = scrManager.getComponents(bundle);
      writer.println(NLS.fmt("Enabling all components in bundle {0}",
          BundleUtils.toString(bundle)));
    } else {
      components = scrManager.getComponents();
      writer.println("Enabling all components");
    }
    // A null array from the ScrService ends the loop at once; each component only receives an
    // enable request.
    for (int i = 0; (components != null) && (i < components.length); i++) {
      components[i].enable();
    }
  }

  private final void disableAll(PrintStream writer, Bundle bundle) {
    Component[] components;
    if (bundle != null) {
      components = scrManager.getComponents(bundle);
      writer.println(NLS.fmt("Disabling all components in bundle {0} ",
          BundleUtils.toString(bundle)));
    } else {
      components = scrManager.getComponents();
      writer.println("Disabling all components");
    }
    // Same as enableAll, but each component receives a disable request.
    for (int i = 0; (components != null) && (i < components.length); i++) {
      components[i].disable();
    }
  }

  private final void enableComponent(PrintStream writer, String param) {
    Component[] components = null;
    try {
      // A parameter that parses as an int is only ever looked up as an ID, so a component whose
      // name is all digits cannot be enabled by name.
      int componentId = Integer.parseInt(param);
      Component component = scrManager.getComponent(componentId);
      if (null != component) {
        components = new Component[] { component };
      }
    } catch (NumberFormatException nfe) {
      // Names that are not numbers are looked up by name, which can return several components, and
      // each of them is enabled.
      components = scrManager.getComponents(param);
    }
    // Reached both for a valid number with no matching component and for a name lookup that
    // returns null; an empty array falls through and prints nothing.
    if (components == null) {
      writer.println("Invalid component ID!");
      return;
    }
    for (int i = 0; i < components.length; i++) {
      components[i].enable();
      writer.println(NLS.fmt("Sent request for enabling component {0} ",
          components[i].getName()));
    }
  }

  private final void disableComponent(PrintStream writer, int componentId) {
    Component component = scrManager.getComponent(componentId);
    if (component == null) {
      writer.println("Invalid component ID!");
      return;
    }
    component.disable();
    writer.println(NLS.fmt("Sent request for disabling component {0} ",
        component.getName()));
  }

  private final void listComponents(PrintStream writer, Bundle bundle,
      boolean completeInfo) {
    // Column widths below (6 for the ID, 13 for the state, 40 for the name) line up the rows with
    // the header text.
    int skipChars = 0;
    Component[] components;
    if (bundle != null) {
      writer.println(NLS
          .fmt("Components in bundle {0} :", BundleUtils.toString(bundle)));
      components = scrManager.getComponents(bundle);
    } else {
      writer.println("All Components:");
      components = scrManager.getComponents();
    }
    // An empty selection prints only the message, with no header row.
    if ((null == components) || (0 == components.length)) {
      writer.println("No components found");
    } else {
      writer.print("ID");
      PCommandsUtils.printChars(writer, ' ', 6, false);

      if (completeInfo) {
        writer.println("Component details");
      } else {
        writer.print("State");
        PCommandsUtils.printChars(writer, ' ', 9, false);
        writer.print("Component Name");
        PCommandsUtils.printChars(writer, ' ', 25, false);
        writer.println("Located in bundle");
      }
      PCommandsUtils.printChars(writer, '-', 80, true);
      Component sc;
      for (int i = 0; i < components.length; i++) {
        sc = components[i];
        // The bundle parameter is reused here to hold each component's own bundle for the "Located
        // in bundle" column.
        bundle = sc.getBundle();
        if (completeInfo) {
          printIDString(writer, sc.getId());
          printComponentDetails(writer, sc);
        } else {
          printIDString(writer, sc.getId());
          // The leading tab counts as one character in the padding below: "\tActive" has length 7,
          // giving 13 - 7 = 6 spaces.
          String stateStr = "\t" + getStateStringRepresentation(sc.getState());
          writer.print(stateStr);
          skipChars = 13 - stateStr.length();
          PCommandsUtils.printChars(writer, ' ', skipChars, false);
          writer.print(sc.getName());
          // The name column pads to 40 characters but always keeps at least one space, so a
          // 45-character name is followed by a single space.
          skipChars = 40 - sc.getName().length();
          if (skipChars <= 0) {
            skipChars = 1;
          }
          PCommandsUtils.printChars(writer, ' ', skipChars, false);
          writer.println(BundleUtils.toString(bundle) + "(bid="
              + bundle.getBundleId() + ")");
        }
      }
    }
  }

  /**
   * Prints the given id, padded with spaces to a fixed column width.
   * 
   * @param ps
   *          print stream.
   * @param bid
   *          the id to print.
   */
  private static void printIDString(PrintStream ps, long bid) {
    int size = 1;

    // Counts decimal digits by repeated division: for 12345 the loop runs four times, size ends at
    // 5, and one space of padding follows.
    long org = bid / 10;
    while (org > 0) {
      org = org / 10;
      ++size;
    }
    ps.print(bid);
    // An ID with six or more digits gets no padding, so the following columns shift right; a zero
    // or negative ID counts as one digit.
    size = 6 - size;
    if (size > 0) {
      PCommandsUtils.printChars(ps, ' ', size, false);
    }
  }

  private static final String getStateStringRepresentation(int state) {
    String result;
    // Any state value not matched by a case, including flags added later, prints as "Unknown".
    switch (state) {
    case Component.STATE_ACTIVE:
      result = "Active";
      break;
    case Component.STATE_DISABLED:
      result = "Disabled";
      break;
    case Component.STATE_ENABLING:
      result = "Enabling";
      break;
    case Component.STATE_FACTORY:
      result = "Factory";
      break;
    case Component.STATE_UNSATISFIED:
      result = "Unsatisfied";
      break;
    case Component.STATE_ACTIVATING:
      result = "Activating";
      break;
    case Component.STATE_REGISTERED:
      result = "Registered";
      break;
    case Component.STATE_DEACTIVATING:
      result = "Deactivating";
      break;
    case Component.STATE_DISPOSING:
      result = "Disposing";
      break;
    case Component.STATE_DISPOSED:
      result = "Disposed";
      break;
    default:
      result = "Unknown";
      break;
    }
    return result;
  }

  public static final String toString(Object value) {
    // Null values, such as a missing property value, print as "n/a".
    if (value == null) {
      return "n/a";
    } else if (value.getClass().isArray()) {
      StringBuffer sb = new StringBuffer();
      // java.lang.reflect.Array handles both object and primitive arrays; primitive elements come
      // back boxed, so a byte[] reaches the Byte branch for every element.
      int len = Array.getLength(value);
      synchronized (sb) {
        sb.append('[');
        for (int i = 0; i < len; i++) {
          Object element = Array.get(value, i);
          if (element instanceof Byte) {
            sb.append("0x");
            // Masking with 255 turns negative bytes into 0..255 before hex conversion: (byte) -1
            // gives "ff", and a single digit is zero-padded, so 5 prints as "0x05".
            String x = Integer.toHexString(((Byte) element).intValue() & 255);
            if (1 == x.length()) {
              sb.append('0');
            }
            sb.append(x);
          } else {
            // Non-byte elements go through this method recursively, so nested arrays print as
            // nested bracketed lists and null elements as "n/a".
            sb.append(toString(element));
          }

          // Separators go only between elements, so an empty array prints as "[]".
          if (i < len - 1) {
            sb.append(", ");
          }
        }
        return sb.append(']').toString();
      }
    } else {
      return value.toString();
    }
  }

}
