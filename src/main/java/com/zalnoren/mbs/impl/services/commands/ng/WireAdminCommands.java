package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.wireadmin.Consumer;
import org.osgi.service.wireadmin.Producer;
import org.osgi.service.wireadmin.Wire;
import org.osgi.service.wireadmin.WireAdmin;
import org.osgi.service.wireadmin.WireConstants;
import org.osgi.util.tracker.ServiceTracker;

/**
 * <p>WireAdmin Commands to add new Commands to pcommands
 * </p>
 * Listing,<br>
 - <code>wa:ls</code> command - lists all existing wires with their status: connected or not<br>
     - <code>wa:ls -ppid PID_FILTER</code> - lists all  wires connected to the producers with PIDs, matching the PID_FILTER
    - <code>wa:ls -cpid PID_FILTER</code> - lists all  wires connected to the consumers with PIDs, matching the PID_FILTER
    - <code>wa:ls -p</code> - lists all existing Producer services
    - <code>wa:ls -c</code> - lists all existing Consumer services<br>
  <br>
 * To list additional information about the wires, i.e. details about producers,
 * consumers and wire properties,<br>
     - <code>wa:d WIRE_PID</code> - detailed information about existing wire, with PID = WIRE_PID<br>
    - <code>wa:d -p PRODUCER_PID</code> - detailed information about existing producer, with PID = PRODUCER_PID<br>
    - <code>wa:d -c CONSUMER_PID</code> - detailed information about existing consumers, with PID = CONSUMER_PID<br>
 * <br>
 * In order to create new wire(use the command wa:create <PRODUCER_PID> <CONSUMER_PID> [-f VALUE_FILTER])<br>
    - <code>PRODUCER_PID</code> - the PID of an existing producer<br>
    - <code>CONSUMER_PID</code> - the PID of an existing consumer<br>
    - <code>VALUE_FILTER</code> can be an LDAP Filter to be used for values control, e.g. &quot;(name=johm)&quot;, &quot;(price&lt;1000)&quot;, etc.
 * <br>
 * For removing a wire use the command wa:rm <WIRE_PID><br>
    The <code>WIRE_PID</code> identifies the wire to be deleted.<br><br>

 * <br><br>
 Examples of usage:<br>
 <code>wa:create -f (volume&lt;80)
 org.apache.felix.device.producer.volumeControl
 org.apache.felix.device.consumer.tv
 </code><br>
 <code>
 wa:ls -ppid *volume*<br>
 wa:ls -cpid *tv<br>
 wa:d fwire.1<br>
 wa:rm fwire.1<br>
 </code>
 */
public class WireAdminCommands extends AnnotatedCommands {

    /**
     * One shared comparator instance is enough because it holds no state.
     */
    private static final WireComparator wireComparator = new WireComparator();

    /*
     * Wire statuses
     */
    private static final int CONNECTED_BOTH = 1;
    /**
     * Each status is a distinct power of two (1, 2, 4, 8), so statuses can be OR-ed into a mask
     * and tested with a bitwise AND in printWire.
     */
    private static final int CONNECTED_PRODUCER = CONNECTED_BOTH << 1;
    private static final int CONNECTED_CONSUMER = CONNECTED_BOTH << 2;
    private static final int CONNECTED_NO = CONNECTED_BOTH << 3;
    /**
     * ALL combines the four status bits, 1|2|4|8 = 15, and is the mask used when no status
     * restriction is wanted.
     */
    private static final int ALL = CONNECTED_BOTH | CONNECTED_PRODUCER | CONNECTED_CONSUMER | CONNECTED_NO;

    private final WireAdmin wireAdmin;

    public WireAdminCommands(WireAdmin wireAdmin, BundleContext ctx) {
        super(ctx, "wa", "Holds the Wire Admin Service commands.");
        this.wireAdmin = wireAdmin;
    }

    @Command(
            description = "Lists wires.")
    public void ls(
            @Option(name = "p", def = "false", description = "Shows a list of all registered producers.") boolean producers,
            @Option(name = "c", def = "false", description = "Shows a list of all registered consumers.") boolean consumers,
            @Option(name = "ppid", def = "", description = "Shows a list of all wires connected to the producer with the given PID.") String producerPID,
            @Option(name = "cpid", def = "", description = "Shows a list of all wires connected to the consumer with the given PID.") String consumerPID,
            @Option(name = "d", def = "false", description = "When set, shows a list of all wires connected to the producer or consumer "
                    + "[has to be followed by -ppid or -cpid option] in which the producer/consumer service is not registered.") boolean notRegistered) {
        /*
         * List wires that connect not registered consumers/producers with
         * pid=producerPID/consumerPID.
         */
        if (notRegistered && !"".equals(producerPID)) {
            // The -d option only has an effect together with -ppid or -cpid; the producer PID is
            // checked first, so when both are given the consumer PID is ignored.
            printWires(true, producerPID, CONNECTED_PRODUCER, false);
            return;
        } else if (notRegistered && !"".equals(consumerPID)) {
            printWires(false, consumerPID, CONNECTED_CONSUMER, false);
            return;
        } else if (producerPID.length() != 0) {
            printWires(true, producerPID, ALL, false);
            return;
        } else if (consumerPID.length() != 0) {
            printWires(false, consumerPID, ALL, false);
            return;
        } else if (producers) {
            listPids(true);
            return;
        } else if (consumers) {
            listPids(false);
            return;
        } else {
            // A null filter asks WireAdmin for all wires.
            listWires(null);
        }
    }

    @Command(
            description = "Lists details about wires.",
            aliases = { "d" })
    public void details(
            @Option(name = "p", def = "", description = "Shows detailed information about the producer with the given PID.") String producer,
            @Option(name = "c", def = "", description = "Shows detailed information about the consumer with the given PID.") String consumer,
            @Argument(description = "The wire PID to show details about.", required = false) String pid) {
        /*
         * List producers/consumers detailed data
         */
        if (producer.length() != 0) {
            listServices(producer, true);
            return;
        } else if (consumer.length() != 0) {
            listServices(consumer, false);
            return;
        }
        /*
         * List wire detailed data, if the WIRE_PID is passed
         */
        if (pid != null) {
            // The PID is inserted into the LDAP filter unescaped; a PID with filter syntax
            // characters ends up as the "Invalid pid!" message in printWires.
            printWires("(wireadmin.pid=" + pid + ")", ALL, true);
        }
    }

    @Command(
            description = "Creates a wire that links a consumer and a producer service.")
    public void create(
            @Option(name = "f", def = "<nil>", description = "LDAP Filter to be used for values control.") Filter filter,
            @Argument(description = "The PID of the Producer service.") String producer,
            @Argument(description = "The PID of the Consumer service.") String consumer) {
        /*
         * Create new wire and assign the specified pids and filter.
         */
        Dictionary<String, Object> props;
        // The "<nil>" default for -f is expected to arrive here as null, in which case the wire is
        // created with no value filter property.
        if (null == filter) {
            props = new Hashtable<String, Object>(7, 1);
            wireAdmin.createWire(producer, consumer, props);
        } else {
            // The filter object itself is stored under the WireAdmin filter key.
            props = new Hashtable<String, Object>(8, 1);
            props.put(WireConstants.WIREADMIN_FILTER, filter);
            wireAdmin.createWire(producer, consumer, props);
        }
    }

    @Command(
            description = "Removes a wire.")
    public void rm(
            @Argument(description = "The PID of the wire to remove.") String pid) {
        Wire[] toDisconnect = null;
        try {
            toDisconnect = wireAdmin.getWires("("
                    + WireConstants.WIREADMIN_PID + '=' + pid + ')');
        } catch (final InvalidSyntaxException ise) {
            println("Invalid wire PID:%s", new Object[] { pid });
            return;
        }
        // WireAdmin returns null rather than an empty array when no wire matches the filter.
        if (toDisconnect == null) {
            println("No wire found:%s", new Object[] { pid });
            return;
        }
        // Only the first matching wire is deleted; a wire PID filter is expected to match at most
        // one wire.
        wireAdmin.deleteWire(toDisconnect[0]);
        println("Successfully deleted wire:%s", new Object[] { pid });
    }

    /**
     * Prints all --CONSUMER PIDS and PRODUCER PIDS-- of the wires with the
     * given filter.
     *
     * @param filter
     *            - the filter, which is used when getting all the wires.
     * @param wireStatus
     *            - the statuses of the wires, which must be shown.
     * @param printProps
     *            - printProps = true, all information about the wire will be
     *            shown, otherwise only --producer pid-- and --consumer pid will
     *            be shown.
     */
    private void printWires(String filter, int wireStatus, boolean printProps) {
        Wire[] wires = null;
        try {
            wires = wireAdmin.getWires(filter);
        } catch (final InvalidSyntaxException ise) {
            println("Invalid pid!", new Object[0]);
            return;
        }
        /* print table header */
        println("%-40s %s", new Object[] { "Property", "Value" });
        dashLine();
        // The header is printed before the null check, so an empty result still shows the table
        // header.
        if (wires == null) {
            return;
        }

        // Arrays.asList is backed by the wires array, so sorting the list also sorts the array;
        // converting back keeps the array in PID order.
        final List<Wire> toSort = Arrays.asList(wires);
        Collections.sort(toSort, wireComparator);
        wires = toSort.toArray(new Wire[toSort.size()]);

        /* print all wires in a sorted way */
        for (int i = 0; i < wires.length; i++) {
            printWire(wires[i], wireStatus, printProps);
        }
    }

    /**
     * A null PID leaves the filter null, which selects every wire.
     */
    private void printWires(boolean isProducer, String pid, int wireStatus,
            boolean printAllWireProps) {
        String filter = null;
        if (pid != null) {
            if (isProducer) {
                filter = '('
                        + WireConstants.WIREADMIN_PRODUCER_PID
                        + '=' + pid + ')';
            } else {
                filter = '('
                        + WireConstants.WIREADMIN_CONSUMER_PID
                        + '=' + pid + ')';
            }
        }
        printWires(filter, wireStatus, printAllWireProps);
    }

    private void printProperty(Dictionary<?, ?> d, String key) {
        if (d == null || key == null) {
            return;
        }
        // The leading newline makes each property start on its own line after the previous one.
        print("\n%-40s %s", new Object[] { key, getValueString(d.get(key)) });
    }

    /**
     * Array values are printed one element per line under the key; other non-null values are
     * printed on a single line, and null prints nothing.
     */
    private void print(Object obj, String key) {
        if (obj == null) {
            return;
        } else if (!obj.getClass().isArray()) {
            println("%-40s %s", new Object[] { key, obj.toString() });
        } else {
            println("%-40s ", new Object[] { key });
            Object[] oa = (Object[]) obj;
            for (int i = 0; i < oa.length; i++) {
                println("%-40s %s", new Object[] { "", oa[i] });
            }
        }
    }

    /**
     * Print a wire
     *
     * @param wire
     *            The wire to print
     * @param status
     *            The wire statuses to be shown
     * @param printProps
     *            If <code>true</code> then property list will be printed
     */
    private void printWire(Wire wire, int status, boolean printProps) {
        int currentStatus = getWireStatus(wire);
        // A wire is shown only when its own status bit is inside the requested mask; ALL (binary
        // 1111, value 15) lets every status through, while a single bit such as CONNECTED_PRODUCER
        // keeps only wires with exactly that status.
        if ((status & currentStatus) != currentStatus) {
            return;
        }

        // The three PID properties are always printed first, in a fixed order, regardless of
        // printProps.
        Dictionary r = wire.getProperties();
        printProperty(r, WireConstants.WIREADMIN_PID);
        printProperty(r, WireConstants.WIREADMIN_PRODUCER_PID);
        printProperty(r, WireConstants.WIREADMIN_CONSUMER_PID);
        println("\n%-40s %s", new Object[] { "Status",
                getStatus(currentStatus) });
        if (printProps) {
            Enumeration propKeys = r.keys();
            while (propKeys.hasMoreElements()) {
                String key = (String) propKeys.nextElement();
                // These keys are skipped because they are already printed above, or would only
                // repeat identification data.
                if (!key.equals(WireConstants.WIREADMIN_PID)
                        && !key.equals(WireConstants.WIREADMIN_PRODUCER_PID)
                        && !key.equals(WireConstants.WIREADMIN_CONSUMER_PID)
                        && !key.equals(Constants.SERVICE_PID)) {
                    printProperty(r, key);
                }
            }
        }

        println("", new Object[0]);
    }

    /**
     * Prints the wires which are assigned to a service.
     *
     * @param sref
     *            the reference of the producer or consumer service
     * @param pid
     *            its a unique name string that is used to identify the compnent
     *            service.
     * @param isProducer
     *            if <code>true</code> the service is a producer
     */
    private void printService(ServiceReference sref, String pid,
            boolean isProducer) {
        if (isProducer) {
            printProperty(sref, WireConstants.WIREADMIN_PRODUCER_FLAVORS);
            printProperty(sref, WireConstants.WIREADMIN_PRODUCER_SCOPE);
            printProperty(sref, WireConstants.WIREADMIN_PRODUCER_COMPOSITE);
        } else {
            printProperty(sref, WireConstants.WIREADMIN_CONSUMER_FLAVORS);
            printProperty(sref, WireConstants.WIREADMIN_CONSUMER_SCOPE);
            printProperty(sref, WireConstants.WIREADMIN_CONSUMER_COMPOSITE);
        }
        /* print wires connected with the service */
        Wire[] wires = null;
        // The wire lookup uses the PID of the side being shown, so the table lists the opposite
        // end of each wire.
        String filter = isProducer ? "("
                + WireConstants.WIREADMIN_PRODUCER_PID + '='
                + pid + ')'
                : "("
                        + WireConstants.WIREADMIN_CONSUMER_PID
                        + '=' + pid + ')';
        // A filter syntax error is swallowed here, so the service details are still printed
        // without the "Connected to" section.
        try {
            wires = wireAdmin.getWires(filter);
        } catch (final InvalidSyntaxException e) {
        }
        if (wires != null && wires.length > 0) {
            println("", new Object[0]);
            println("Connected to:", new Object[0]);
            println("", new Object[0]);
            /* print wire info - pid, prducer or consumer(reverse from prev) */
            println("%-15s %-40s %s", new Object[] { "", "Wire PID",
                    !isProducer ? "Producer" : "Consumer" });
            println("%-15s %s", new Object[] { "",
                    "------------------------------------------------------------" });
            for (int k = 0; k < wires.length; k++) {
                Dictionary prop = wires[k].getProperties();
                // For a consumer the other end is the producer, and for a producer it is the
                // consumer, matching the column header above.
                if (!isProducer) {
                    println(
                            "%-15s %-40s %s",
                            new Object[] {
                                    "",
                                    prop.get(WireConstants.WIREADMIN_PID),
                                    prop.get(WireConstants.WIREADMIN_PRODUCER_PID) });
                } else {
                    println(
                            "%-15s %-40s %s",
                            new Object[] {
                                    "",
                                    prop.get(WireConstants.WIREADMIN_PID),
                                    prop.get(WireConstants.WIREADMIN_CONSUMER_PID) });
                }
            }
        }
        println("", new Object[0]);
    }

    private void printProperty(ServiceReference ref, String key) {
        if (ref == null || key == null) {
            return;
        }
        Object value = ref.getProperty(key);
        // Values go through getValueString so that arrays and other complex values are rendered as
        // text, one property a line.
        println("%-40s %s", new Object[] { key, getValueString(value) });
    }

    private static String getStatus(int wireStatus) {
        switch (wireStatus) {
        case CONNECTED_BOTH:
            return "CONNECTED";
        case CONNECTED_PRODUCER:
            return "NOT CONNECTED - CONSUMER IS NOT REGISTERED";
        case CONNECTED_CONSUMER:
            return "NOT CONNECTED - PRODUCER IS NOT REGISTERED";
        case CONNECTED_NO:
            return "NOT CONNECTED - BOTH ARE NOT REGISTERED";
        // Any value that is not a single status bit, such as a combined mask, falls through to the
        // unknown text.
        default:
            return "UNKNOWN STATUS";
        }
    }

    private void listPids(boolean isProducer) {
        ServiceReference[] sRefs = null;
        @SuppressWarnings("rawtypes")
        Class clazz = isProducer ? Producer.class : Consumer.class;

        // The tracker supplies the currently registered Producer or Consumer services; it returns
        // null, not an empty array, when none are tracked.
        final ServiceTracker serviceTracker = getServiceTracker(clazz);
        sRefs = serviceTracker.getServiceReferences();

        if (sRefs == null || sRefs.length == 0) {
            println("No services available!", new Object[0]);
            return;
        }
        for (int i = 0; i < sRefs.length; i++) {
            // Every listed service must carry a service PID; a service without one would make
            // toString fail here.
            println("%s", new Object[] { sRefs[i].getProperty(
                    Constants.SERVICE_PID).toString() });
        }
    }

    /**
     * Prints information of services connected via wires.
     *
     * @param pid
     *            the pid of the producer service or consumer service
     * @param isProducer
     *            if <code>true</code> the produces info will be printed
     */
    private void listServices(String pid, boolean isProducer) {
        @SuppressWarnings("rawtypes")
        Class clazz = isProducer ? Producer.class : Consumer.class;
        final ServiceTracker serviceTracker = getServiceTracker(clazz);
        ServiceReference[] sRefs = null;

        sRefs = serviceTracker.getServiceReferences();
        if (sRefs == null || sRefs.length == 0) {
            println("No services available!", new Object[0]);
            return;
        }
        /* print table header */
        println("%-40s %s", new Object[] { "Property", "Value" });
        dashLine();
        for (int i = 0; i < sRefs.length; i++) {
            // The service PID is compared exactly, unlike the wire listings, which go through an
            // LDAP filter and so allow wildcards.
            if (sRefs[i].getProperty(Constants.SERVICE_PID).equals(pid)) {
                printService(sRefs[i], pid, isProducer);
            }
        }
    }

    /**
     * Lists the wires matching the given filter.
     */
    private void listWires(String filter) {
        Wire[] wires = null;
        try {
            wires = wireAdmin.getWires(filter);
        } catch (final InvalidSyntaxException ise) {
            println("Invalid pid!", new Object[0]);
            return;
        }
        // With no wires the message replaces the header, unlike printWires, which always prints
        // the header.
        if (wires == null) {
            println("No wires found!", new Object[0]);
            return;
        }

        final List<Wire> toSort = Arrays.asList(wires);
        Collections.sort(toSort, new WireComparator());
        wires = toSort.toArray(new Wire[toSort.size()]);

        println("%-25s %-30s %-30s %s", new Object[] { "PID", "Producer PID",
                "Consumer PID", "Status" });
        println("----------------------------------------------------------------------------------------------------",
                new Object[0]);
        if (wires == null) {
            return;
        }
        for (int i = 0; i < wires.length; i++) {
            final int currentStatus = getWireStatus(wires[i]);
            Dictionary props = wires[i].getProperties();
            // Each PID is shortened to 28 characters before it is laid out in its 25 or 30
            // character column.
            println("%-25s %-30s %-30s %s", new Object[] {
                    PCommandsUtils.trimFromRight(props.get(WireConstants.WIREADMIN_PID), 28),
                    PCommandsUtils.trimFromRight(props.get(WireConstants.WIREADMIN_PRODUCER_PID), 28),
                    PCommandsUtils.trimFromRight(props.get(WireConstants.WIREADMIN_CONSUMER_PID), 28),
                    getStatus(currentStatus) });
        }
    }

    /**
     * Returns exactly one status bit; a connected wire is reported as CONNECTED_BOTH before any
     * PID property is consulted.
     */
    private static int getWireStatus(Wire wire) {
        final Dictionary props = wire.getProperties();
        if (wire.isConnected()) {
            return CONNECTED_BOTH;
        } else if (props.get(WireConstants.WIREADMIN_PRODUCER_PID) != null) {
            return CONNECTED_PRODUCER;
        } else if (props.get(WireConstants.WIREADMIN_CONSUMER_PID) != null) {
            return CONNECTED_CONSUMER;
        } else {
            return CONNECTED_NO;
        }
    }

    /**
     * Used to sort wires lexicographically told the PID of the Wire.
     *
     */
    private static final class WireComparator implements Comparator<Wire> {
        /**
         * Wires are ordered by the string form of their wire PID using String.compareTo, so
         * "fwire.10" sorts before "fwire.2"; every wire must have a PID property.
         */
        public int compare(Wire o1, Wire o2) {
            return o1.getProperties()
                    .get(WireConstants.WIREADMIN_PID).toString()
                    .compareTo(o2.getProperties()
                            .get(WireConstants.WIREADMIN_PID).toString());
        }
    }

}
