/*
 * Exposes the OSGi Monitor Admin service as a "monitor" command group: ls prints monitorable IDs
 * with their status variable IDs, details prints the properties of matching status variables, and
 * reset resets matching status variables. Both details and reset turn their argument into a list
 * of "monitorable/variable" paths through getStatusVariablePaths, then act on each path in turn.
 * Output is written with println and dashLine, which are inherited from AnnotatedCommands.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.service.monitor.MonitorAdmin;
import org.osgi.service.monitor.StatusVariable;

public class MonitorAdminCommands extends AnnotatedCommands {

  /**
   * Every command queries this MonitorAdmin afresh, so the output reflects the monitorables
   * registered at the time of the call.
   */
  private final MonitorAdmin monitorAdmin;

  public MonitorAdminCommands(final MonitorAdmin monitorAdmin, final BundleContext bc) {
    super(bc, "monitor", "Holds the Monitor Admin commands.");
    this.monitorAdmin = monitorAdmin;
  }

  //Listing the monitorables that are currently registered.
  @Command(description = "Lists the monitorables that are currently registered in a tree-like structure. Also lists their status variables in a tree-like structure.")
  public void ls(@Argument(description = "Lists monitorables whose ID is a substring of the given one.", required = false) String name) {
    String[] monitorableNames = this.monitorAdmin.getMonitorableNames();
    // Sorting before filtering keeps the filtered list in ID order, because the filter loop keeps
    // elements in their existing order.
    Arrays.sort(monitorableNames);
    //filter if asked
    if (name != null) {
      ArrayList<String> filtered = new ArrayList<String>();
      for (int i = 0; i < monitorableNames.length; i++) {
        // The match is a plain substring test: with name "log", the IDs "syslog" and "logger" both
        // stay.
        if (monitorableNames[i].contains(name)) {
          filtered.add(monitorableNames[i]);
        }
      }
      monitorableNames = filtered.toArray(new String[filtered.size()]);
    }

    println("%-32s   %s", "Monitorable ID", "Status Variable ID");
    dashLine();
    //getting the monitorableSVs
    for (int i = 0; monitorableNames != null && i < monitorableNames.length; i++) {
      println("%-32s", monitorableNames[i]);
      StatusVariable[] monitorableSVs = this.monitorAdmin.getStatusVariables(monitorableNames[i]);
      //sort the monitorable SVs by ID
      List<StatusVariable> monitorableSVsList = Arrays.asList(monitorableSVs);
      // Arrays.asList wraps the array, so this sort reorders monitorableSVs itself. The copy on
      // the next line therefore yields the same order.
      Collections.sort(monitorableSVsList, svComparator);
      monitorableSVs = monitorableSVsList.toArray(new StatusVariable[monitorableSVsList.size()]);
      //printing the monitorableSVs
      for (int ii = 0; ii < monitorableSVs.length; ii++) {
        println("%-32s   %s", "", monitorableSVs[ii].getID());
      }
      dashLine();
    }
  }

  //Detailed summary information for SVs 
  @Command(description = "Lists verbose information about status variables.", aliases = {"d"})
  public void details(@Argument(description = "When used, displays details about the status variable with the given path (or one that includes it as a substring), which must be in format [Monitorable_id]/[StatusVariable_id]    .", required = false) String path) {

    List<String> found = getStatusVariablePaths(this.monitorAdmin, path);

    String monitorable = "";
    for (int i = 0; i < found.size(); i++) {
      // Each path has the form "monitorable/variable", and the monitorable part is cut at the
      // first slash. A header is printed only when that prefix differs from the previous path's
      // prefix. Paths of one monitorable arrive together, so each monitorable gets one header.
      if (!found.get(i).substring(0, found.get(i).indexOf("/")).equals(monitorable)) {
        monitorable = found.get(i).substring(0, found.get(i).indexOf("/"));
        println("Monitorable:%s", monitorable);
        println("");
      }
      printStatusVariable(this.monitorAdmin, found.get(i));
    }
  }

  //Reset a status variable 
  @Command(description = "Resets status variable(s).")
  public void reset(@Argument(description = "The path of the status variable in format [Monitorable_id]/[StatusVariable_id]. Use * for to reset all status variables.") String path) {
    // "*" becomes null, which getStatusVariablePaths treats as a filter that matches every path.
    if ("*".equals(path)) {
      path = null;
    }

    List<String> found = getStatusVariablePaths(this.monitorAdmin, path);

    for (int i = 0; i < found.size(); i++) {
      String currentSV = found.get(i);
      // Each reset is tried on its own. A false result is reported, and the loop goes on to the
      // remaining paths.
      if (this.monitorAdmin.resetStatusVariable(currentSV)) {
        println("Reset of status variable %s successful!", currentSV);
      } else {
        println("Reset of status variable %s failed!", currentSV);
      }
    }
  }

  //Utility methods
  private List<String> getStatusVariablePaths(final MonitorAdmin admin, String filter)
  {
    List<String> ret = new ArrayList<String>();
    // An empty filter makes the contains test succeed for every path.
    if (filter == null) {
      filter = "";
    }

    String[] monitorables = admin.getMonitorableNames();
    for (int i = 0; i < monitorables.length; i++) {
      StatusVariable[] monitorableSVs = admin.getStatusVariables(monitorables[i]);
      for (int ii = 0; ii < monitorableSVs.length; ii++) {
        // An exact match drops any partial matches collected so far and returns only that path.
        // For example, the filter "a/b" with the paths "a/bc" and "a/b" returns just "a/b".
        if (getSVFullPath(monitorableSVs[ii].getID(), monitorables[i]).equals(filter)) {
          ret.clear();
          ret.add(getSVFullPath(monitorableSVs[ii].getID(), monitorables[i]));
          return ret;
        }
        if (getSVFullPath(monitorableSVs[ii].getID(), monitorables[i]).contains(filter)) {
          ret.add(getSVFullPath(monitorableSVs[ii].getID(), monitorables[i]));
        }
      }
    }
    return ret;
  }

  private void printStatusVariable(final MonitorAdmin monitorAdmin, final String path) {
    // The path comes from getStatusVariablePaths, so it names a status variable that was listed a
    // moment earlier.
    final StatusVariable sv = monitorAdmin.getStatusVariable(path);
    println("%-10s%-32s : %s", "", "Property", "Value");
    println("%-10s--------------------------------------------------------------", "");
    println("%-10s%-32s : %s", "", "ID", sv.getID());
    println("%-10s%-32s : %s", "", "Path", path);
    println("%-10s%-32s : %s", "", "Type", DmtCommandsUtil.getSVTypeAsString(sv.getType()));
    println("%-10s%-32s : %s", "", "Collection method", DmtCommandsUtil.getSVCollectionMethodAsString(sv.getCollectionMethod()));
    println("%-10s%-32s : %s", "", "Value", DmtCommandsUtil.getSVValueString(sv));
    println("%-10s%-32s : %s", "", "Time stamp", sv.getTimeStamp());
    String description = monitorAdmin.getDescription(path);
    // A null description is shown as "Not available." rather than as null.
    println("%-10s%-32s : %s", "", "Description", null == description ? "Not available." : description);
    println("");
  }

  /**
   * Joins the IDs with '/'. For example, "mon1" and "cpu" give "mon1/cpu", the path format used
   * for every lookup and filter.
   */
  private static String getSVFullPath(final String svId, final String monitorableId) {
    return monitorableId + '/' + svId;
  }

  //Comparator that compares two status variables
  private final static SVComparator svComparator = new SVComparator();

  /**
   * Orders status variables by String.compareTo on their IDs, which is case-sensitive: "Zeta"
   * sorts before "alpha".
   */
  private final static class SVComparator implements Comparator<StatusVariable> {

    public int compare(StatusVariable o1, StatusVariable o2) {
      return o1.getID().compareTo(o2.getID());
    }
  }
}
