package com.zalnoren.mbs.impl.services.commands.osgimobile.monitoradmin;

import com.zalnoren.mbs.impl.services.commands.osgimobile.Util;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.service.monitor.MonitorAdmin;
import org.osgi.service.monitor.StatusVariable;

/**
 * The class implements the functionality of the MonitorAdmin commands like
 * printing the summary or the description of the different kind of Status
 * Variables, resetting them etc. All system-wide available Status Variables are
 * printed in a given format to the console.
 * 
 */
public class MonitorAdminCommands implements PluggableCommands {

  /**
   * The MonitorAdmin service instance that is needed for the different kind of
   * operations.
   */
  private MonitorAdmin monitorAdmin;

  /**
   * The lock that is used by the execute command to synchronize the calls.
   */
  private Object lock = new Object();

  /**
   * The commands information as an array needed to display the complete
   * commands list. Commands besides about information has also headers which
   * help the user to know the right parameters that have to be passed to them.
   */
  private CommandInfo[] commands;

  /**
   * The group name under which this commands are pluggable.
   */
  private static final String GROUP_NAME = "Monitor";

  /**
   * The MonitorAdmin Commands description.
   */
  private static final String COMMANDS_GROUP_DESCRIPTION =
      "Holds the Monitor Admin Service commands";

  /**
   * The flag that is used to list the Status Variables published by the
   * Monitorables. If this flag is not found in the parameters array then the
   * command will only print the Monitorable identifiers.
   */
  private static final String ARG_SV = "-s";

  /**
   * The flag that is used to display more information about the Status
   * Variables that are being requested. If this flag is not found in the
   * parameters array then the command will only print a short status.
   */
  private static final String ARG_DETAILS = "-d";

  /**
   * Holds the minimum number of arguments that this commands are supposed to
   * have besides the command itself and its description.
   */
  private static final int MIN_ARGS_COUNT = 1;

  /**
   * Constructs a new MonitorAdmin Commands providing the MonitorAdmin service
   * instance and the bundle context as parameters.
   * 
   * @param monitorAdmin the MonitorAdmin service instance.
   * @param context the bundle's context.
   */
  public MonitorAdminCommands(MonitorAdmin monitorAdmin, BundleContext context) {
    this.monitorAdmin = monitorAdmin;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupName()
   */
  public String getGroupName() {
    return GROUP_NAME;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupHelpMessage()
   */
  public String getGroupHelpMessage() {
    return COMMANDS_GROUP_DESCRIPTION;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#executeCommand(java.lang.String,
   * java.lang.String[], java.io.PrintStream)
   */
  public void executeCommand(String command, String[] params,
      PrintStream writer) {
    // Output is buffered and commands run one at a time under the lock. The buffer is written
    // after the lock is released, so a slow writer does not block other callers and outputs never
    // interleave.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 4);

    synchronized (lock) {
      executeCommand0(command, params, new PrintStream(baos, false));
    }

    try {
      // A failure here loses only this command's output; nothing is reported.
      baos.writeTo(writer);
    }
    catch (IOException ioe) {
      // can't print - nothing to do
    }
  }

  private void monitorablesPerformed(String[] params, PrintStream writer)
          throws Exception {
    if (null == monitorAdmin) {
      writer.println(NLS.fmt("Cannot execute the comment! The {0} service is missing.",
              "MonitorAdmin"));
      return;
    }

    // Explicit ids take precedence; the -s flag is only consulted when no ids remain after flags
    // are removed.
    String[] monitorableId = Util.removeFlags(params);

    if (null != monitorableId && monitorableId.length > 0) {
      printMonitorables(monitorAdmin, monitorableId, writer);
    }
    else {
      String[] monitorableNames = monitorAdmin.getMonitorableNames();

      if (Util.isFlagOn(params, ARG_SV)) {
        printMonitorables(monitorAdmin, monitorableNames, writer);
      }
      else {
        printMonitorablesSummary(monitorableNames, writer);
      }
    }
  }

  /**
   * Prints the information about the Monitorables, avaiable in the system. In
   * this case only the identifiers of the Monitorables are printed, each
   * preceded by its index in the list.
   * 
   * @param monitorableNames the identifiers of the Monitorables.
   * @param writer the writer where the information is to be printed.
   */
  private void printMonitorablesSummary(String[] monitorableNames,
          PrintStream writer) {

    Util.printTitle("Monitorables IDs", writer);

    if (monitorableNames.length == 0) {
      writer.println("There are no Monitorables.");
      writer.println("------------------------------------");
      return;
    }

    // Indices are zero-based positions in the array MonitorAdmin returned.
    for (int i = 0; i < monitorableNames.length; i++) {
      writer.print(i);
      writer.print(": ");
      writer.println(monitorableNames[i]);
    }
    writer.println("------------------------------------");
  }

  /**
   * Prints the information about the Monitorables, avaiable in the system. In
   * this case only the identifiers of the Monitorables are printed, following
   * by the identifiers of their Status Variables. So, the information about
   * each Monitorable is consisted of its ID and the IDs of all Status
   * Variables. Note, that not full information about any of this Status
   * Variable is printed with this output.
   * 
   * @param monitorAdmin the monitorAdmin service.
   * @param monitorableNames the identifiers of the Monitorables.
   * @param writer the writer where the information is to be printed.
   */
  private static void printMonitorables(MonitorAdmin monitorAdmin,
          String[] monitorableNames, PrintStream writer) {
    Util.printTitle("Monitorables", writer);

    if (monitorableNames.length == 0) {
      writer.println("There are no Monitorables.");
      writer.println("------------------------------------");
      return;
    }

    for (int i = 0; i < monitorableNames.length; i++) {
      writer.print("ID: ");
      writer.println(monitorableNames[i]);

      // A failure for one Monitorable is printed and the rest are still listed. The finally block
      // puts a separator after every entry.
      try {
        printMonitorableSVs(monitorAdmin, monitorableNames[i], writer);
      }
      catch (IllegalArgumentException iae) {
        iae.printStackTrace(writer);
      }
      finally {
        writer.println("------------------------------------");
      }

    }
  }

  /**
   * Prints the Status Variable's information about the given by identifier
   * monitorable. This information contains only the identifiers - no other
   * information is printed. Thus, for full information about a given status
   * variable, one can use the appropriated command.
   * 
   * @param monitorAdmin the monitorAdmin service.
   * @param monitorableId the required monitorable of which Status Variable
   *          information is to be printed.
   * @param writer the writer that will be used to print the information about
   *          each Status Variable.
   */
  private static void printMonitorableSVs(MonitorAdmin monitorAdmin,
          String monitorableId, PrintStream writer) {
    String[] svNames = monitorAdmin.getStatusVariableNames(monitorableId);

    writer.print("Status Variables: ");

    if (svNames.length == 0) {
      writer.println("No Status Variables.");
    }
    else {
      // beforeLast is the last index, so commas only go between names, e.g. a, b, c.
      for (int ii = 0, beforeLast = svNames.length - 1; ii < svNames.length; ii++) {
        writer.print(svNames[ii]);
        if (ii != beforeLast) {
          writer.print(", ");
        }
      }
      writer.println();
    }
  }

  private void resetPerformed(String[] params, PrintStream writer)
          throws Exception {
    String[] path = Util.removeFlags(params);

    // Exactly one path is required. The count is checked before the service, so a bad count is
    // reported even without MonitorAdmin.
    if (null == path || path.length != 1) {
      writer.println("Invalid parameters count.");
    }
    else {
      if (null == monitorAdmin) {
        writer.println(NLS.fmt("Cannot execute the comment! The {0} service is missing.",
                "MonitorAdmin"));
        return;
      }

      // The Monitorable's result is reported as is; a false result is not an error here.
      if (monitorAdmin.resetStatusVariable(path[0])) {
        writer.println("The Monitorable could successfully reset the StatusVariable.");
      }
      else {
        writer.println("The Monitorable could not reset the StatusVariable.");
      }
    }
  }

  /**
   * Prints the information about the Status Variables, avaiable in the system.
   * If there isn't any parameters, passed to the commands, the commands prints
   * the Status Variable list for this instance of the OSGi containing all
   * Status Variable full paths. If the corresponding flag is found in the
   * parameters line, then more information about these Status Variables is
   * provided. If a parameter that represents Status Variable's full path is
   * found, this will lead to displaying the description of the given Status
   * Variable.
   * 
   * @param params the command's parameters.
   * @param writer the writer where this information is to be printed.
   */
  private void statusVariablePerformed(String[] params, PrintStream writer)
          throws Exception {
    if (null == monitorAdmin) {
      writer.println(NLS.fmt("Cannot execute the comment! The {0} service is missing.",
              "MonitorAdmin"));
      return;
    }

    String[] path = Util.removeFlags(params);
    int pathLength = path.length;

    if (null == path || pathLength > 1) {
      writer.println("Invalid parameters count.");
      return;
    }

    // One path shows that variable with its description. With no path, -d prints every variable in
    // full, and otherwise only the paths are listed.
    if (pathLength == 1) {
      printStatusVar(monitorAdmin, monitorAdmin.getStatusVariable(path[0]),
              path[0], writer);
    }
    else {
      if (Util.isFlagOn(params, ARG_DETAILS)) {
        printStatusVars(monitorAdmin, writer);
      }
      else {
        printStatusVarsSummary(monitorAdmin, writer);
      }
    }
  }

  /**
   * Prints the information for the given Status Variable, avaiable in the
   * system.
   * 
   * @param monitorAdmin the MonitorAdmin service that is used to obtain some
   *          information about the Status Variable, such as the description of
   *          the Status Variable.
   * @param statusVars the Status Variable itself.
   * @param path the full path of the Status Variable.
   * @param writer the writer where this information is to be printed.
   */
  private static void printStatusVar(MonitorAdmin monitorAdmin,
          StatusVariable statusVars, String path, PrintStream writer) {

    Util.printTitle("Status Variable", writer);

    Util.printStatusVariable(statusVars, writer);
    Util.printStatusVariableDesc(monitorAdmin, path, writer);
    writer.println("------------------------------------");
  }

  /**
   * Prints the information about all Status Variables available in the system.
   * 
   * @param monitorAdmin the MonitorAdmin service that is used to obtain some
   *          information about the existing Status Variables.
   * @param writer the writer where this information is to be printed.
   */
  private static void printStatusVars(MonitorAdmin monitorAdmin,
          PrintStream writer) {

    Util.printTitle("Status Variables", writer);

    String[] monitorables = monitorAdmin.getMonitorableNames();
    boolean onePrint = false;

    for (int i = 0; i < monitorables.length; i++) {
      StatusVariable[] monitorableSVs =
              monitorAdmin.getStatusVariables(monitorables[i]);

      // The Monitorable id is repeated before each of its variables. Monitorables without
      // variables print nothing.
      for (int ii = 0; ii < monitorableSVs.length; ii++) {

        writer.print("Monitorable: ");
        writer.println(monitorables[i]);

        Util.printStatusVariable(monitorableSVs[ii], writer);
        Util.printStatusVariableDesc(monitorAdmin, getSVFullPath(
                monitorableSVs[ii].getID(), monitorables[i]), writer);

        writer.println("------------------------------------");
        onePrint = true;
      }
    }

    // onePrint stays false when no Monitorable published a variable, so an empty result is stated
    // explicitly.
    if (onePrint == false) {
      writer.println("No Status Variables.");
      writer.println("------------------------------------");
    }
  }

  /**
   * Prints the SV's information about all SVs available the system.
   * 
   * @param monitorAdmin the MonitorAdmin service that is used to obtain some
   *          information about the existing SVs.
   * @param writer the writer where this information is to be printed.
   */
  private static void printStatusVarsSummary(MonitorAdmin monitorAdmin,
          PrintStream writer) {

    Util.printTitle("Status Variable Paths", writer);

    String[] monitorables = monitorAdmin.getMonitorableNames();
    boolean onePrint = false;

    if (monitorables.length != 0) {

      // printIndex runs across all Monitorables. With two variables in A and one in B the output
      // is numbered 0, 1, 2.
      for (int i = 0, printIndex = 0; i < monitorables.length; i++) {

        String[] statusVarNames =
                monitorAdmin.getStatusVariableNames(monitorables[i]);

        for (int ii = 0; ii < statusVarNames.length; ii++) {
          writer.print(printIndex++);
          writer.print(": ");
          writer.println(getSVFullPath(statusVarNames[ii], monitorables[i]));
          onePrint = true;
        }
      }
    }

    if (onePrint == false) {
      writer.println("No Status Variables.");
    }

    writer.println("------------------------------------");
  }

  /**
   * Returns the fully qualified name of the SV - a name that contains the ID of
   * its Monitorable and the ID of the SV.
   * 
   * @param svId the ID of the Status Variable.
   * @param monitorableId the ID of the Monitorable.
   * @return the full name of the SV.
   */
  private static String getSVFullPath(String svId, String monitorableId) {
    // Note the argument order: the variable id comes first. For example, monitorable m1 and
    // variable sv1 give m1/sv1.
    return monitorableId + '/' + svId;
  }

  /**
   * Executes the given MonitorAdmin command and prints the result into the out
   * PrintStream.
   * 
   * @param command the name or alias of the command that is to be executed.
   *          The command is <b>case-sensitive</b>.
   * @param params the command's parameters in the order as they are written.
   *          Note, that these parameters should not contain the command itself,
   *          but only the parameters, which follow after the commands
   *          identifier.
   * @param writer the PrintStream to use for the output of the command.
   */
  private void executeCommand0(String command, String[] params,
          PrintStream writer) {
    try {
      // Names are case-sensitive, and each command has a long and a short alias.
      if (command.equals("monitorables")
              || command.equals("ms")) {

        monitorablesPerformed(params, writer);
      }
      else if (command.equals("reset")
              || command.equals("r")) {

        resetPerformed(params, writer);

      }
      else if (command.equals("statusvar")
              || command.equals("sv")) {

        statusVariablePerformed(params, writer);
      }
      else {
        writer.println(NLS.fmt("Unknown command '{0}'!", command));
      }
    }
    catch (Throwable th) {
      // Any failure, errors included, goes into the command output instead of reaching the caller.
      th.printStackTrace(writer);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#getCommandsInfo()
   */
  public CommandInfo[] getCommandsInfo() {
    // Built on the first call and reused afterwards.
    if (commands != null) {
      return commands;
    }

    // monitorables commands detailed info
    commands = new CommandInfo[3];
    // The parameter array holds name and description pairs, in order.
    commands[0] = new CommandInfo(new String[] {
      "monitorables", "ms"
    }, "Lists the names of the Monitorable services that are currently registered.", new String[] {
      "monitorableId", "\"Optional argument, which specifies the Monitorable identifier.\"",
      Util.getFlagParameterName(ARG_SV),
      "Optional argument, which lists the Status Variables published by the Monitorables.",
    });

    commands[1] = new CommandInfo(new String[] {
      "reset", "r"
    }, "Issues a request to reset a given Status Variable.", new String[] {
      "path",
      "Mandatory argument, which specifies Status Variable path in format [Monitorable_id]/[StatusVariable_id]"
    });

    commands[2] = new CommandInfo(new String[] {
      "statusvar", "sv"
    }, "Lists available Status Variables by a full path.", new String[] {
      "path",
      "Optional argument, which specifies Status Variable path in format [Monitorable_id]/[StatusVariable_id]",
      Util.getFlagParameterName(ARG_DETAILS),
      "Optional argument, which displays details about the Status Variables."
    });

    return commands;
  }
}
