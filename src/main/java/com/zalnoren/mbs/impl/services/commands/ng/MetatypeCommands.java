package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern;
import com.zalnoren.mbs.services.metatype.ObjectClassCreator;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Implements Metatype commands for getting metadata information for bundle(s),
 * removing metadata information for bundle(s) and print metadata information
 * about specific metatype
 * 
 */
public class MetatypeCommands extends AnnotatedCommands {

    /** Metadata Manager */
    private final MetaDataManager mdManager;

    /**
     * Constructor
     * 
     * @param mdManager
     *            MetaDataManager to communicate with
     * @param context
     *            Bundle Context
     */
    public MetatypeCommands(final MetaDataManager mdManager, final BundleContext context) {
        super(context, "mtp", "Holds the Meta Type Service commands.");
        this.mdManager = mdManager;
    }

    /**
     * List information about all metatypes matching the given criteria.
     * Behaviour:<br>
     * <tt>If type param contains an invalid value:</tt> it is ignored and all
     * types are printed.<br>
     * <tt>Bundles present:</tt> provider IDs are retrieved from specified
     * bundles and printed<br>
     * <tt>Bundles not present:</tt> all bundles from
     * BundleContext#getBundles() are processed and printed if matching.
     * 
     * @param types
     *            Types of the meta information to print.<br>
     *            If it contains an invalid value it will be treated as if not
     *            present
     * 
     * @param bundles
     *            Bundle(s) to print metatype information about. Defaults to
     *            all bundles from BundleContext#getBundles()
     */
    @Command(description = "Lists information about metatypes found in specified bundle(s). "
            + "Note that this command also retrieves metatype information from the bundles.")
    public void ls(@Option(name = "t", description = "Type(s) of the meta information. Example values include \"FactoryConfig\" or \"Config\".", def = "<nil>") String[] types,
            @Argument(required = false, description = "The Bundle(s) whose metatypes we will list. Leave empty for all bundles.") Bundle[] bundles) {

        // Check types option validity
        if (types != null && types.length == 1 && types[0] == null) {
            println("Invalid values given for -t option. Using default printing settings!");
            types = null;
        }

        // Request list of current bundles set
        if (bundles == null) {
            // With no bundle argument every installed bundle is processed.
            bundles = bundleContext.getBundles();
        }

        if (bundles.length == 0) {
            println("No matching bundles found.");
            return;
        }

        // Print metadata
        println("%-65s %-35s %-40s", "PID", "Name", "Bundle");
        dashLine(120);
        // Print metadata for each bundle
        for (int i = 0; i < bundles.length; i++) {
            long bundleId = bundles[i].getBundleId();

            // The returned array is read as PID/name pairs: index 2h is the PID and 2h+1 its name.
            // An odd trailing element is skipped by the integer division.
            String[] pids = mdManager.getMetaTypeProvidedPids(bundleId, types);
            if (pids == null || pids.length == 0) {
                continue;
            } else {
                int j = pids.length / 2;
                for (int h = 0; h < j; h++) {
                    String[] prettyPid = PCommandsUtils.breakDownString(pids[2 * h], 65);
                    String[] prettyName = PCommandsUtils.breakDownString(pids[2 * h + 1], 35);
                    // The bundle name is broken into 40-character lines to fit the third column.
                    String[] prettyBundle = PCommandsUtils.breakDownString(bundles[i].getSymbolicName(), 40);

                    prettyPrintMetatype(prettyPid, prettyName, prettyBundle);
                }
            }
        }
    }

    /**
     * Prints broken down Strings in left aligned columns of widths 65, 35
     * and 40
     * 
     * @param pid
     *            String array with broken down PIDs
     * @param name
     *            String array with broken down Names
     * @param bundle
     *            String array with broken down Bundle names
     */
    private void prettyPrintMetatype(String[] pid, String[] name, String[] bundle) {
        // Loops until the longest of the three columns runs out; shorter columns are padded with
        // empty strings so each row stays aligned.
        for (int i = 0; true; i++) {
            if (i >= pid.length && i >= name.length && i >= bundle.length) {
                break;
            }

            String currentPid = i < pid.length ? pid[i] : "";
            String currentLoc = i < name.length ? name[i] : "";
            String currentPersistent = i < bundle.length ? bundle[i] : "";

            println("%-65s %-35s %-40s", currentPid, currentLoc, currentPersistent);
        }
    }

    /**
     * Processes metadata information of the specified bundle(s). Bundle data is
     * treated as if bundle was updated.
     * 
     * @param bundles
     *            Bundle(s) to process metatype information about. If this is
     *            unspecified, assumed to be all bundles from
     *            BundleContext#getBundles().
     */
    @Command(aliases = { "up" }, description = "Processes metadata information of the specified bundle(s). "
            + "Bundle data is treated as if bundle was updated.")
    public void update(
            @Argument(required = false, description = "The Bundle(s). Leave empty to update metadata information from all bundles.") Bundle[] bundles) {
        if (null == bundles) {
            bundles = bundleContext.getBundles();
        }

        for (int i = 0; i < bundles.length; i++) {
            Bundle bundle = bundles[i];
            // A null entry is reported and skipped so one unresolved bundle does not stop the
            // others.
            if (bundle == null) {
                println("Bundle with ID: %s doesn't exist!", bundle);
                continue;
            }
            mdManager.updateBundleData(bundle);
            println("Metadata information of bundle: %s successfully processed!", bundles[i]);
        }
    }

    /**
     * Return and display information about ObjectClassDefinition<br>
     * 
     * @param aggregated
     *            If set, uses the aggregated metatype provider for the given
     *            PID.
     * @param path
     *            An external XML file to parse and give information about. If
     *            set,ignores all other options and arguments.
     * @param pid
     *            target metatype pid
     * @throws Exception
     *             if an error occurs
     */
    @Command(aliases = { "d" }, description = "Lists information about a metatype.")
    public void details(
            @Option(name = "a", description = "If set, prints information about an aggregated metatype provider"
                    + " with the given PID.", def = "false") final boolean aggregated,
            @Option(name = "e", description = "An external XML file to parse and give information about. If set,"
                    + "ignores all other options and arguments.", def = "") String path,
            @Argument(required = false, description = "The PID of the metatype.") String pid) throws Exception {

        // Null means the -e value could not be parsed; the empty default means -e was not given.
        if (path == null) {
            println("Invalid or non-existant value for -e parameter.");
            return;
        }
        // A non-empty path takes precedence and skips all PID handling.
        if (!"".equals(path)) {
            parseXML(path);
            return;
        }

        if (pid == null) {
            println("Option -e not set and no PID is given!");
            return;
        }

        // Get the metatype.
        MetaTypeProviderExtern mtp = aggregated ? mdManager.getAggregatedMetaTypeProvider(pid) : mdManager
                .getMetaTypeProvider(pid, false);

        // Null check.
        if (null == mtp) {
            print("No metatype provider with PID: %s%n", pid);
            return;
        }

        // Print version.
        String version = mdManager.getMetaTypeProviderVersion(pid);
        print("%12s : %s%n", "Version", (null == version ? "Unknown" : version));

        // Get definitions for this PID with the default locale.
        ObjectClassDefinition ocd = mtp.getObjectClassDefinition(pid, null);

        // Another null check.
        if (null == ocd) {
            print("No metatype info for PID: %s%n", pid);
            return;
        }

        print(ocd);
    }

    /**
     * Removes metatype information from the database. <br>
     * <br>
     * Note that only cached information is deleted. In case there is no cached
     * information, the other mtp commands will retrieve it again from the
     * original source.
     * 
     * @param bundles
     *            Bundle(s) to remove metatype information for
     * @throws IOException
     *             if an error occurs
     */
    @Command(description = "Removes metatype information from the database. "
            + "Note that only cached information is deleted. In case there is no "
            + "cached information, the other mtp commands will retrieve it again from the original source.")
    public void rm(
            @Argument(description = "The Bundle(s) to remove metatype information for.") final Bundle[] bundles)
            throws IOException {
        // Without bundles nothing is removed.
        if (bundles == null) {
            return;
        }

        for (int k = 0; k < bundles.length; k++) {
            // A null entry is reported and skipped, as in update.
            if (bundles[k] == null) {
                println("Bundle with ID: %s doesn't exist!", bundles[k]);
                continue;
            }
            // Each bundle is deleted in its own call so the success message follows each one.
            mdManager.deleteBundleData(new long[] { bundles[k].getBundleId() });
            println("Deletion successful for bundle:" + bundles[k]);
        }
    }

    /**
     * Parse metatype from XML file at the given location
     * 
     * @param path
     *            The location of the XML file
     * @throws java.io.FileNotFoundException
     *             If the file can't be opened
     */
    @SuppressWarnings({ "null", "PMD" })
    private void parseXML(final String path) throws FileNotFoundException {
        File xml = new File(path);

        // parse type
        int type = 1;
        if (xml.exists() && xml.isFile()) {
            // Run data retrieval
            ServiceReference<?> ref = bundleContext.getServiceReference(ObjectClassCreator.class.getName());
            // A missing service reference and a service that cannot be obtained are both reported
            // as unavailable.
            ObjectClassCreator occ = (ref != null) ? (ObjectClassCreator) bundleContext.getService(ref) : null;
            if (occ == null) {
                println("Object class creator not available!");
            } else {
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(xml);
                    String result = occ.parseXML(inputStream, type);
                    println("Parsing successful!\nData:%s", result);
                } finally {
                    // Release reference
                    bundleContext.ungetService(ref);
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        // Ignore close problem and return result
                    }
                }
            }
        } else {
            println("Requested file with location %s doesn't exist!", path);
        }
    }

    /**
     * Comparator for attribute definition names
     */
    private static final Comparator<AttributeDefinition> AD_SORTER = new Comparator<AttributeDefinition>() {
        @Override
        public int compare(final AttributeDefinition o1, AttributeDefinition o2) {
            // Attribute definitions are compared by name only; a null name throws.
            return o1.getName().compareTo(o2.getName());
        }
    };

    /**
     * Prints object class definition
     * 
     * @param ocd
     *            The object class definition holding the definition to be
     *            printed
     */
    private void print(final ObjectClassDefinition ocd) {
        print("%12s : %s (%s)%n", "Name", ocd.getName(), ocd.getID());
        print("%12s : %s%n", "Description", ocd.getDescription());

        AttributeDefinition[] all = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
        if (all != null && all.length > 0) {
            // Attributes are sorted by name so output order does not depend on the provider.
            Arrays.sort(all, AD_SORTER);
            for (AttributeDefinition ad : all) {
                print(ad);
            }
        }
    }

    /**
     * Gets the type of the attribute definition
     * 
     * @param ad
     *            AttributeDefinition to get the string representation of
     * @return the String representation of the attribute definition
     */
    private static String getType(final AttributeDefinition ad) {
        switch (ad.getType()) {
        case AttributeDefinition.STRING:
            return "string";
        case AttributeDefinition.LONG:
            return "long";
        case AttributeDefinition.INTEGER:
            return "int";
        case AttributeDefinition.SHORT:
            return "short";
        case AttributeDefinition.CHARACTER:
            return "char";
        case AttributeDefinition.BYTE:
            return "byte";
        case AttributeDefinition.DOUBLE:
            return "double";
        case AttributeDefinition.FLOAT:
            return "float";
        case AttributeDefinition.BIGINTEGER:
            return "BigInteger";
        case AttributeDefinition.BIGDECIMAL:
            return "BigDecimal";
        case AttributeDefinition.BOOLEAN:
            return "bool";
        case AttributeDefinition.PASSWORD:
            return "password";
        default:
            // Unknown type codes are shown as "#" followed by the number, so they are still
            // visible.
            return "#" + ad.getType();
        }
    }

    /**
     * Prints attribute definition related information to standard output stream
     * 
     * @param ad
     *            AttributeDefinition to print the related information
     */
    private void print(final AttributeDefinition ad) {
        dashLine();

        final String format = "    %12s : %s%n";
        print("    %12s : %s (%s)%n", "Name", ad.getName(), ad.getID());
        print(format, "Description", ad.getDescription());

        // Cardinality 0 means a single value and prints nothing; a positive value is shown as an
        // array, a negative one as a list.
        switch (ad.getCardinality()) {
        case 0:
            break;

        default:
            print(format, "Cardinality", (ad.getCardinality() > 0 ? "array" : "list"));
        }

        print(format, "Type", getType(ad));

        String[] data = ad.getDefaultValue();
        if (null != data) {
            print(format, "Default:", Arrays.asList(data));
        }

        data = ad.getOptionLabels();
        if (null != data) {
            print(format, "Labels:", Arrays.asList(data));
        }

        data = ad.getOptionValues();
        if (null != data) {
            print(format, "Values:", Arrays.asList(data));
        }
    }
}
