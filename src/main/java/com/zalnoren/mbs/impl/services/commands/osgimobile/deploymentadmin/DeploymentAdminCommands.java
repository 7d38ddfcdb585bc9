/*
 * Provides the shell commands of the "deployment" group, which inspect, install, list and
 * uninstall OSGi deployment packages through a DeploymentAdmin service cast to
 * ExtendedDeploymentAdmin. executeCommand calls PrivilegedRunner.doPrivileged with this object as
 * the PrivilegedDispatcher. dispatchPrivileged unpacks the arguments into executeCommand0, which
 * runs dispatchCommand under a shared lock and writes the output to a private buffer. That buffer
 * is copied to the caller's stream only after the command finishes. Handlers that take a package
 * name resolve it through getDP, and getCommandsInfo describes the same six commands for help
 * output.
 */
package com.zalnoren.mbs.impl.services.commands.osgimobile.deploymentadmin;

import com.zalnoren.mbs.impl.services.commands.osgimobile.Util;
import com.zalnoren.mbs.services.deploymentadmin.ExtendedDeploymentAdmin;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.service.deploymentadmin.BundleInfo;
import org.osgi.service.deploymentadmin.DeploymentAdmin;
import org.osgi.service.deploymentadmin.DeploymentPackage;

public class DeploymentAdminCommands implements PluggableCommands, PrivilegedDispatcher {

    /**
     * May be null. Each handler checks it, either directly or through getDP, and prints a
     * missing-service message instead of running the command.
     */
    private DeploymentAdmin deploymentAdmin;
    /**
     * Monitor held while a command is dispatched, so commands from concurrent callers run one at a
     * time.
     */
    private Object lock = new Object();
    /**
     * Help table built lazily by getCommandsInfo; it stays null until the first call.
     */
    private CommandInfo[] commands;

    private static final String GROUP_NAME = "deployment";

    private static final String COMMANDS_GROUP_DESCRIPTION = "Holds the Deployment Admin Service commands";

    private static final String LIST_BUNDLES_OPTION = "-a";
    private static final String INSTALL_BUNDLE_OPTION = "-b";
    private static final String UNINSTALL_FORCED_OPTION = "-f";

    private static final String SYMBOLIC_NAME_COLUMN = "Symbolic Name";
    private static final String VERSION_COLUMN = "Version";
    private static final String NO_VALUE = "no value";

    private static final String HEADER_COLUMN = "Header";
    private static final String VALUE_COLUMN = "Value";

    private static final String NAME_COLUMN = "Symbolic Name";
    private static final String STATE_COLUMN = "State";

    private static final String RESOURCES_NAMES_COLUMN = "Resources names";

    /**
     * Width of the header-name column in the headers table; names are padded to 40 characters.
     */
    private static final int COLUMN_WIDTH = 40;
    /**
     * 40 plus the 8 characters of "no value" gives a 48-character separator line under the headers
     * table.
     */
    private static final int SEPARATOR_LINE_WIDTH = COLUMN_WIDTH + NO_VALUE.length();

    private static final int COLUMN_WIDTH_LIST = 10;
    /**
     * Two 10-character columns (State and Version) plus the 13 characters of "Symbolic Name" give
     * a 33-character separator for the list table.
     */
    private static final int SEPARATOR_LINE_WIDTH_LIST = 2 * COLUMN_WIDTH_LIST + SYMBOLIC_NAME_COLUMN.length();

    /**
     * The service is stored as given and may be null.
     */
    public DeploymentAdminCommands(DeploymentAdmin depAdmin, BundleContext context) {
        this.deploymentAdmin = depAdmin;
    }

    public String getGroupName() {
        return GROUP_NAME;
    }

    public String getGroupHelpMessage() {
        return COMMANDS_GROUP_DESCRIPTION;
    }

    /**
     * Any exception from the privileged run is swallowed, so the caller sees only what was written
     * to the buffer; failures inside a command are printed by dispatchCommand.
     */
    public void executeCommand(String command, String[] params, PrintStream writer) {
        try {
            PrivilegedRunner.doPrivileged(null, this, 0,
                    command, params, writer, null);
        } catch (Exception e) {
        }
    }

    /**
     * Receives the command, the parameters and the writer in the positions executeCommand passes
     * them to doPrivileged, and casts them back to their real types.
     */
    public Object dispatchPrivileged(int reason, Object command, Object params, Object writer, Object sssn) throws Exception {
        executeCommand0((String) command, (String[]) params, (PrintStream) writer);
        return null;
    }

    /**
     * Output is gathered in a buffer with a 4096-byte initial size, so a command reaches the
     * caller's stream in one piece after it finishes.
     */
    private void executeCommand0(String command, String[] params, PrintStream writer) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);

        // Only the dispatch is under the lock. The copy to the caller's stream happens after the
        // lock is released, so a slow writer does not hold up other commands.
        synchronized (lock) {
            dispatchCommand(command, params, new PrintStream(baos, false));
        }
        try {
            // An IOException here is ignored; the command has already run by this point.
            baos.writeTo(writer);
        } catch (IOException e) {
        }
    }

    private void bundlesPerformed(String[] params, PrintStream writer) throws Exception {
        DeploymentPackage dp = getDP(params, writer);
        if (dp == null) {
            return;
        }
        BundleInfo[] bundles = dp.getBundleInfos();
        if (bundles == null || bundles.length == 0) {
            writer.println("There are no bundles specified for this deployment package.");
            return;
        }

        // The name column is two characters wider than the length Util.getLongestName reports for
        // these bundles, which leaves a gap before the version.
        int nameColumnLength = Util.getLongestName(bundles) + 2;

        Util.printColumn(writer, SYMBOLIC_NAME_COLUMN, nameColumnLength);
        Util.printColumn(writer, VERSION_COLUMN);
        // The separator spans the name column plus the 7 characters of "Version".
        PCommandsUtils.printChars(writer, '-', nameColumnLength + VERSION_COLUMN.length(), true);

        for (int i = 0; i < bundles.length; i++) {
            Util.printColumn(writer, bundles[i].getSymbolicName(), nameColumnLength);
            Util.printColumn(writer, bundles[i].getVersion().toString());
        }
    }

    /**
     * Shared lookup for commands whose first parameter is a package symbolic name. Each failure
     * path prints its own message and returns null, so callers only need to return when the result
     * is null.
     */
    private DeploymentPackage getDP(String[] params, PrintStream writer) {
        ExtendedDeploymentAdmin dpAdmin = (ExtendedDeploymentAdmin) deploymentAdmin;
        if (null == dpAdmin) {
            writer.println(NLS.fmt("Cannot execute the comment! The {0} service is missing.", "DeploymentAdmin"));
            return null;
        }

        // params[0] is read next, so at least one parameter is required.
        if (params.length == 0) {
            writer.println("You need specify parameter. See command help for usage.");
            return null;
        }
        DeploymentPackage dp = dpAdmin.getDeploymentPackage(params[0]);
        if (dp == null) {
            writer.println(NLS.fmt("There is no deployment package with symbolic name '{0}' !", params[0]));
        }
        return dp;
    }

    private void headersPerformed(String[] params, PrintStream writer) throws Exception {
        DeploymentPackage dp = getDP(params, writer);
        if (dp == null) {
            return;
        }
        // Parameters after the package name are treated as header names; a null result means none
        // were given.
        String[] headers = Util.getRemainingParameters(params, 1);
        // If header names are not specified, try to show all available headers.
        if (null == headers) {
            String dpManifest = dp.getHeader("ManifestFile");
            if (null == dpManifest) {
                writer.println("Please, specify the header names.");
                return;
            }

            // Splits the ManifestFile header on line breaks and keeps the text before the first
            // colon of each line. For example, "Name: value" yields "Name"; lines without a colon
            // are skipped.
            StringTokenizer mfTokens = new StringTokenizer(dpManifest, "\r\n");
            List headersList = new ArrayList();

            while (mfTokens.hasMoreTokens()) {
                String currentHeader = mfTokens.nextToken();
                int separatorIndex = currentHeader.indexOf(':');
                if (-1 != separatorIndex) {
                    headersList.add(currentHeader.substring(0, separatorIndex));
                }
            }

            // Natural String order, so upper-case names sort before lower-case ones.
            Collections.sort(headersList);

            headers = (String[]) headersList.toArray(new String[headersList.size()]);
        }
        Util.printColumn(writer, HEADER_COLUMN, COLUMN_WIDTH);
        Util.printColumn(writer, VALUE_COLUMN);
        PCommandsUtils.printChars(writer, '-', SEPARATOR_LINE_WIDTH, true);

        for (int i = 0; i < headers.length; i++) {
            Util.printColumn(writer, headers[i], COLUMN_WIDTH);
            String value = dp.getHeader(headers[i]);
            // Quoting tells an empty value, shown as "", apart from a missing header, shown as no
            // value.
            String displayValue = (value != null ? ('"' + value + '"') : NO_VALUE);
            Util.printColumn(writer, displayValue);
        }
    }

    private void installPerformed(String[] params, PrintStream writer) throws Exception {
        ExtendedDeploymentAdmin dpAdmin = (ExtendedDeploymentAdmin) deploymentAdmin;
        if (null == dpAdmin) {
            writer.println(NLS.fmt("Cannot execute the comment! The {0} service is missing.", "DeploymentAdmin"));
            return;
        }
        String location = Util.removeFlags(params)[0];
        // With -b, the archive is installed as a bundle: PACKAGE_TYPE becomes OSGi.bundle and the
        // location is passed along. Without it, the archive is treated as a deployment package.
        boolean installBundle = Util.isFlagOn(params, INSTALL_BUNDLE_OPTION);

        InputStream dpIn = Util.openFile(location);
        // Capacity 2 with load factor 1 holds both possible entries without rehashing.
        Hashtable properties = new Hashtable(2, 1);

        if (installBundle) {
            properties.put("PACKAGE_TYPE", "OSGi.bundle");
            properties.put("Location", location);
        } else {
            properties.put("PACKAGE_TYPE", "OSGi.DP");
        }

        // Failures from the service propagate to dispatchCommand, which prints their stack trace
        // into the command output.
        DeploymentPackage dp = dpAdmin.installDeploymentPackage(dpIn, properties);
        writer.println(NLS.fmt("Deployment package '{0}' installed.", dp.getName()));
    }

    private void listPerformed(String[] params, PrintStream writer) throws Exception {

        // With -a, an empty table is passed instead of null; the help entry describes this as also
        // listing bundles installed as deployment packages.
        Hashtable properties = Util.isFlagOn(params, LIST_BUNDLES_OPTION) ? new Hashtable(0, 1) : null;

        ExtendedDeploymentAdmin dpAdmin = (ExtendedDeploymentAdmin) deploymentAdmin;
        if (null == dpAdmin) {
            writer.println(NLS.fmt("Cannot execute the comment! The {0} service is missing.", "DeploymentAdmin"));
            return;
        }

        DeploymentPackage[] packages = dpAdmin.listDeploymentPackages(properties);
        if (packages == null || packages.length == 0) {
            writer.println("There are no deployment packages installed.");
            return;
        }

        // The column order State, Version, Symbolic Name must stay in step with printPackageInfo.
        Util.printColumn(writer, STATE_COLUMN, COLUMN_WIDTH_LIST);
        Util.printColumn(writer, VERSION_COLUMN, COLUMN_WIDTH_LIST);
        Util.printColumn(writer, SYMBOLIC_NAME_COLUMN);
        PCommandsUtils.printChars(writer, '-', SEPARATOR_LINE_WIDTH_LIST, true);

        for (int i = 0; i < packages.length; i++) {
            printPackageInfo(packages[i], writer);
        }
        writer.println();
    }

    private void printPackageInfo(DeploymentPackage dp, PrintStream writer) {
        // A stale package shows as Stale, and any other package as Active.
        String state = dp.isStale() ? "Stale" : "Active";
        Util.printColumn(writer, state, COLUMN_WIDTH_LIST);
        Util.printColumn(writer, dp.getVersion().toString(), COLUMN_WIDTH_LIST);
        Util.printColumn(writer, dp.getName());
    }

    private void resourcesPerformed(String[] params, PrintStream writer) throws Exception {
        DeploymentPackage dp = getDP(params, writer);
        if (dp == null) {
            return;
        }

        String[] resources = dp.getResources();
        // The heading and the whole resource-name array go to the Util.printColumn overload that
        // takes a list of names.
        Util.printColumn(writer, RESOURCES_NAMES_COLUMN, resources);
    }

    private void uninstallPerformed(String[] params, PrintStream writer) throws Exception {
        // The package is looked up, and named in messages, by the first non-flag parameter.
        String symbolicName = Util.removeFlags(params)[0];
        boolean uninstallForced = Util.isFlagOn(params, UNINSTALL_FORCED_OPTION);

        // getDP gets the flag-stripped array, so its params[0] is the same name as symbolicName
        // even when -f comes first.
        DeploymentPackage dp = getDP(Util.removeFlags(params), writer);
        if (dp == null) {
            return;
        }

        if (uninstallForced) {
            // A forced uninstall reports failure by returning false. The plain uninstall path
            // reports failure only by throwing, and dispatchCommand then prints the exception.
            boolean isUninstalled = dp.uninstallForced();
            if (!isUninstalled) {
                writer.println(NLS.fmt("Failed to uninstall deployment package '{0}'!", symbolicName));
                return;
            }
        } else {
            dp.uninstall();
        }

        writer.println(NLS.fmt("Deployment package '{0}' uninstalled.", symbolicName));
    }

    /**
     * Matches the full name or the alias exactly and case-sensitively. Any Throwable from a
     * handler, runtime errors included, is printed as a stack trace into the same buffered output,
     * so the caller sees it instead of an exception.
     */
    private void dispatchCommand(String command, String[] params, PrintStream writer) {
        try {
            if (command.equals("bundles") || command.equals("b")) {
                bundlesPerformed(params, writer);
            } else if (command.equals("headers") || command.equals("hr")) {
                headersPerformed(params, writer);
            } else if (command.equals("install") || command.equals("i")) {
                installPerformed(params, writer);
            } else if (command.equals("list") || command.equals("ls")) {
                listPerformed(params, writer);
            } else if (command.equals("resources") || command.equals("r")) {
                resourcesPerformed(params, writer);
            } else if (command.equals("uninstall") || command.equals("un")) {
                uninstallPerformed(params, writer);
            } else {
                writer.println(NLS.fmt("Unknown command '{0}'!", command));
            }
        } catch (Throwable th) {
            th.printStackTrace(writer);
        }
    }

    /**
     * The table is built on first call and cached; array order matches the dispatch in
     * dispatchCommand.
     */
    public CommandInfo[] getCommandsInfo() {
        if (commands != null) return commands;

        // Each params array lists pairs of parameter name and description, and flag parameters
        // take their displayed name from Util.getFlagParameterName.
        commands = new CommandInfo[6];
        commands[0] = new CommandInfo(new String[]{"bundles", "b"},
                "List the bundles specified in the manifest of a deployment package.",
                new String[]{"name", "Deployment package symbolic name."});
        commands[1] = new CommandInfo(new String[]{"headers", "hr"}, "View deployment package header values.",
                new String[]{"name", "Deployment package symbolic name.",
                        "headers list", "A list of header names in the form \"header1 header2 ...\"."});
        commands[2] = new CommandInfo(new String[]{"install", "i"}, "Install deployment package.",
                new String[]{"location", "Deployment package archive location.",
                        Util.getFlagParameterName(INSTALL_BUNDLE_OPTION), "Install bundle as deployment package."});
        commands[3] = new CommandInfo(new String[]{"list", "ls"}, "List currently installed deployment packages.",
                new String[]{Util.getFlagParameterName(LIST_BUNDLES_OPTION), "List also bundles installed as deployment packages."});
        commands[4] = new CommandInfo(new String[]{"resources", "r"},
                "List the resources specified in the manifest of a deployment package.",
                new String[]{"name", "Deployment package symbolic name."});
        commands[5] = new CommandInfo(new String[]{"uninstall", "un"}, "Uninstall deployment package.",
                new String[]{"name", "Deployment package symbolic name.",
                        Util.getFlagParameterName(UNINSTALL_FORCED_OPTION), "Uninstall forced."});
        return commands;
    }
}
