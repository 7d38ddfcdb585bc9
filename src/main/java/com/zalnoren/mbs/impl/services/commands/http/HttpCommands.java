package com.zalnoren.mbs.impl.services.commands.http;

import com.zalnoren.mbs.services.http.AliasProperties;
import com.zalnoren.mbs.services.http.HttpHelper;
import com.zalnoren.util.pcommands.BundleUtils;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Pluggable commands for working with HTTP Service.
 * 
 */
public class HttpCommands implements PluggableCommands {

  private HttpHelper httpHelper;
  private BundleContext bundleContext;

  /**
   * Constructor of <code>HttpCommands</code>.
   * 
   * @param httpHelper instance of <code>HttpHelper</code>.
   * @param bundleContext instance of <code>BundleContext</code>.
   */
  public HttpCommands(HttpHelper httpHelper, BundleContext bundleContext) {
    this.httpHelper = httpHelper;
    this.bundleContext = bundleContext;
  }

  /**
   * Gets commands information of this group.
   * 
   * @return the array of <code>CommandInfo</code> objects.
   */
  public CommandInfo[] getCommandsInfo() {
    CommandInfo[] commands = new CommandInfo[1];

    // Only list/ls is advertised here, although executeCommand also handles "rp".
    commands[0] = new CommandInfo(new String[] { "list", "ls" }, "Prints all aliases, registered in the Http Service", new String[] { "[-a], [-A]", 
        "Shows the list of alias registrations sorted by alias", "[-r], [-R]", "Shows the list of alias registrations sorted by resource path", 
        "[-b], [-B]", "Shows the list of alias registrations sorted by id of bundle owner" });
    return commands;
  }

  /**
   * Gets group name.
   * 
   * @return string containing group name.
   */
  public String getGroupName() {
    return "http";
  }

  /**
   * Executes the command.
   * 
   * @param command invoked command.
   * @param params command parameters.
   * @param writer output stream.
   */
  public void executeCommand(String command, String[] params, PrintStream writer) {
    // Command names are case-sensitive, unlike the list options, which are lowercased.
    if (command.equals("list") || command.equals("ls")) {
      printAliases(writer, params);
    } else if (command.equals("rp")) {
      String page = httpHelper.getRedirectPage();
      // With no arguments, rp only reports the current redirect page. A null params array throws
      // NullPointerException here.
      if (params.length == 0) {
        writer.println(page == null ? "No Redirect Page" : "Redirect Page: " + page);
      } else {
        // The literal "none" clears the redirect page instead of setting a page named "none".
        if ("none".equals(params[0])) {
          httpHelper.setRedirectPage(null);
          writer.println("No Redirect Page");
        } else {
          httpHelper.setRedirectPage(params[0]);
          // Reads the value back from the helper, so the output shows what the helper actually
          // stored.
          writer.println("Redirect Page: " + httpHelper.getRedirectPage());
        }
      }
    } else {
      writer.println("No such command!");
    }
  }

  /**
   * Gets the group help message.
   *
   * @return group help message.
   */
  public String getGroupHelpMessage() {
    return "Holds the HTTP Service commands";
  }

  /**
   * Prints all aliases, registered in the Http Service.
   * 
   * @param writer output stream.
   * @param options parsed options.
   */
  private void printAliases(PrintStream writer, String[] options) {
    // No options means the list is sorted by alias.
    if (options == null || options.length <= 0) {
      printSortedByAlias(writer);
      return;
    }

    // The first recognized option wins and ends the loop. Unknown options before it are reported
    // and skipped; any after it are ignored.
    for (int i = 0; i < options.length; i++) {
      // Comparison is done on the lowercased option, so -A, -R and -B work the same as -a, -r and
      // -b.
      if (options[i].toLowerCase().equals("-a")) {
        printSortedByAlias(writer);
        return;
      } else if (options[i].toLowerCase().equals("-r")) {
        printSortedByResourcePath(writer);
        return;
      } else if (options[i].toLowerCase().equals("-b")) {
        printSortedByBundleId(writer);
        return;
      } else {
        writer.print("Unsupported parameter:");
        writer.println(options[i]);
      }
    }
  }

  /**
   * Alias properties comparator - two alias properties are equal if their aliases are equal; an alias properties instance is more important than another
   * one if the first has a more important alias.
   */
  private static final class AliasComparator implements Comparator<AliasProperties> {

    /**
     * {@inheritDoc}
     */
    public int compare(AliasProperties o1, AliasProperties o2) {
      // Assumes neither alias is null; a null alias throws NullPointerException.
      return o1.getAlias().compareTo(o2.getAlias());
    }
  }

  /**
   * Alias properties comparator - two alias properties are equal if their bundle IDs are equal; an alias properties instance is more important than another
   * one if the first has a more important bundle ID.
   */
  private static final class BundleComparator implements Comparator<AliasProperties> {

    /**
     * {@inheritDoc}
     */
    public int compare(AliasProperties o1, AliasProperties o2) {
      long b1 = o1.getBundleId();
      long b2 = o2.getBundleId();

      if (b1 == b2) {
        return 0;
      }

      // Explicit comparison, because subtracting two longs and casting the result to int could
      // overflow.
      return b1 < b2 ? -1 : 1;
    }
  }

  /**
   * Alias properties comparator - two alias properties are equal if their resource paths are equal; an alias properties instance is more important than
   * another one if the first has a more important resource path.
   */
  private static final class ResourcePathComparator implements Comparator<AliasProperties> {

    /**
     * {@inheritDoc}
     */
    public int compare(AliasProperties o1, AliasProperties o2) {
      String rp1 = o1.getResourcePath();
      String rp2 = o2.getResourcePath();

      // A null resource path sorts as the servlet label, the same way it is printed.
      if (null == rp1) {
        rp1 = Messages.SERVLET_REGISTRATION;
      }

      if (null == rp2) {
        rp2 = Messages.SERVLET_REGISTRATION;
      }

      return rp1.compareTo(rp2);
    }
  }

  /**
   * Prints aliases sorted by alias name.
   * 
   * @param writer output stream.
   */
  private void printSortedByAlias(PrintStream writer) {
    AliasProperties[] aliases = httpHelper.getAliases();

    // A null array from the helper prints nothing, not even the header.
    if (null != aliases) {
      Arrays.sort(aliases, new AliasComparator());
      printAliasRegistrations(writer, aliases);
    }
  }

  /**
   * Prints aliases sorted by bundle ID.
   * 
   * @param writer output stream.
   */
  private void printSortedByBundleId(PrintStream writer) {
    AliasProperties[] aliases = httpHelper.getAliases();

    if (null != aliases) {
      Arrays.sort(aliases, new BundleComparator());
      printAliasRegistrations(writer, aliases);
    }
  }

  /**
   * Prints aliases sorted by resource path.
   * 
   * @param writer output stream.
   */
  private void printSortedByResourcePath(PrintStream writer) {
    AliasProperties[] aliases = httpHelper.getAliases();

    if (null != aliases) {
      Arrays.sort(aliases, new ResourcePathComparator());
      printAliasRegistrations(writer, aliases);
    }
  }

  /**
   * Prints alias properties registered in the Http Service.
   * 
   * @param writer output stream.
   * @param aliases aliases to print.
   */
  private void printAliasRegistrations(PrintStream writer, AliasProperties[] aliases) {
    writer.println(Messages.ALIAS_TABLE_HEADER);
    for (int i = 0; (aliases != null) && (i < aliases.length); i++) {
      AliasProperties ap = aliases[i];
      writer.print(ap.getAlias());
      // Pads the alias column to 24 characters, and the resource path column to 46 below, matching
      // ALIAS_TABLE_HEADER.
      PCommandsUtils.printSpaces(writer, 24, ap.getAlias().length());
      String resourcePath = ap.getResourcePath();

      if (null == resourcePath) {
        resourcePath = Messages.SERVLET_REGISTRATION;
      }

      writer.print(resourcePath);
      PCommandsUtils.printSpaces(writer, 46, resourcePath.length());
      // The owning bundle may be gone. In that case only the numeric bundle ID is printed.
      Bundle bundle = bundleContext.getBundle(ap.getBundleId());

      if (null != bundle) {
        writer.println(BundleUtils.toString(bundle));
      } else {
        writer.println(ap.getBundleId());
      }
    }
    // A blank line after the table separates it from the next output.
    writer.println();
  }

}
