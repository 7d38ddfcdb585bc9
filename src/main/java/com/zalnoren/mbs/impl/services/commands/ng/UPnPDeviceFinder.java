/*
 * Gives shell commands a view over the UPnP devices registered as OSGi services. A device tracker
 * supplies every lookup: devices are matched by a substring or an exact match of their friendly
 * name, linked to parents and children by UDN, and their services, actions, state variables and
 * properties are printed to a PrintStream. Actions are invoked by parsing "name=value" strings
 * into the Java types their state variables declare. Event listeners are registered as
 * UPnPEventListener services with a UPnP filter and kept in two tables under the same integer id,
 * plus a counter, so they can be listed and unregistered; control-point operations go through a
 * second tracker.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.mbs.services.upnp.api.UPnPControlPoint;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;
import org.osgi.util.tracker.ServiceTracker;

// TODO consider throwing exceptions when meeting
// exceptional conditions
class UPnPDeviceFinder implements Comparator {

    private static final String FILTER_ALL_UPNP_EVENTS = "(|(UPnP.device.UDN=*)(UPnP.service.id=*))";

    private static final String FILTER_PREFIX_AND = "(&";

    private static final String DEVICE_INTEGRITY_FRIENDLY_NAME = "(UPnP.device.friendlyName=*)";

    private static final String DEVICE_INTEGRITY_MODEL_NAME = "(UPnP.device.modelName=*)";

    private static final String DEVICE_INTEGRITY_MANUFACTURER = "(UPnP.device.manufacturer=*)";

    private static final String DEVICE_INTEGRITY_UDN = "(UPnP.device.UDN=*)";

    private static final String DEVICE_INTEGRITY_TYPE = "(UPnP.device.type=*)";

    /**
     * Sentinel that findFreeListenerID returns when every candidate is taken; it is negative, so
     * it cannot clash with the ids from 1 upward that the search hands out.
     */
    private static final Integer NO_FREE_LISTENER_ID = new Integer(-2);

    /**
     * Property key read only by recursiveListTree, which prints its value as the first column of
     * each tree line.
     */
    private static final String UPNP_DEVICE_IP = "UPnP.device.IP";

    /**
     * Tracker for the control point; removeDevice and forceSearch read it through
     * getUPnPControlPoint, and clean closes it.
     */
    private final ServiceTracker upnpCPTracker;

    /**
     * Every device lookup starts from this tracker's references, and its getService turns a
     * reference into the UPnPDevice whose services and actions are used.
     */
    private final ServiceTracker upnpDeviceTracker;

    /**
     * Maps a listener id (Integer) to its UPnPEventListenerImpl, using the same keys as
     * listenerServRegs; getListeners hands out this table itself.
     */
    private final Hashtable listeners;

    /**
     * Maps a listener id to that listener's ServiceRegistration; unregisterListener removes from
     * here first and treats a miss as an unknown id.
     */
    private final Hashtable listenerServRegs;

    /**
     * Count of registered listeners. Each listen method raises it before picking an id, so
     * findFreeListenerID's range covers one more slot than is in use, and lowers it again on the
     * paths that register nothing.
     */
    private int numberOfListeners = 0;

    /**
     * Used to compile the LDAP filters for listeners and to register the listeners as services.
     */
    private BundleContext bc;

    /**
     * Both trackers come from the caller and are used as given; the tables start empty, so the
     * first listener gets id 1.
     */
    public UPnPDeviceFinder(BundleContext bc, ServiceTracker upnpDeviceTracker, ServiceTracker upnpCPTracker) {
        this.bc = bc;
        this.upnpDeviceTracker = upnpDeviceTracker;
        this.upnpCPTracker = upnpCPTracker;

        listeners = new Hashtable();
        listenerServRegs = new Hashtable();

    }

    /**
     * Every other lookup starts from this array, so each call sees the tracker's current set of
     * devices rather than a cached copy.
     */
    public ServiceReference[] getAll() {

        ServiceReference[] refs = upnpDeviceTracker.getServiceReferences();
        // The tracker answers null while it tracks no device.
        return (refs != null) ? refs : new ServiceReference[0];

    }

    /**
     * A device counts as a root when its reference has no parent UDN property; listTree walks down
     * from these.
     */
    public ServiceReference[] getRoot() {

        ServiceReference[] selectedDevices = getAll();
        List toFilter = new ArrayList();

        for (int i = 0; i < selectedDevices.length; i++) {
            // get only root devices
            if (selectedDevices[i].getProperty(UPnPDevice.PARENT_UDN) == null) {
                toFilter.add(selectedDevices[i]);
            }
        }

        return (ServiceReference[]) toFilter.toArray(new ServiceReference[toFilter.size()]);

    }

    /**
     * Returns the live table, so changes made through it by the caller show up here and the other
     * way round.
     */
    public Hashtable getListeners() {
        return listeners;
    }

    /**
     * Builds one two-line entry per service of each device whose friendly name contains the
     * filter, numbered from 0 across all devices in order; two devices with 2 and 1 services give
     * entries 0, 1 and 2.
     */
    public String[] getContextServices(String filterString) {
        ServiceReference[] serviceRefs = matchDevices(filterString);
        int t = 0;

        if (null == serviceRefs) {
            return null;
        }

        List resultList = new ArrayList();

        for (int j = 0; j < serviceRefs.length; j++) {
            UPnPService[] services = ((UPnPDevice) upnpDeviceTracker.getService(serviceRefs[j])).getServices();
            if (null != services) {
                // TODO add device's ID as another service property
                // maybe after UDDI extension
                for (int k = 0; k < services.length; k++) {
                    // Columns are left-padded to widths 3 and 15, so the number and "Service:"
                    // line up with the blank and "Provider:" on the second line; the provider is
                    // shown as friendly name, colon, UDN.
                    String toAdd = String.format("%-3s %-15s %s\n%-3s %-15s %s", new Object[] { new Integer(t), "Service:",
                            services[k].getId(), "", "Provider:",
                            serviceRefs[j].getProperty(UPnPDevice.FRIENDLY_NAME) + ": "
                                    + serviceRefs[j].getProperty(UPnPDevice.UDN) });
                    resultList.add(toAdd);
                    t++;
                }
            }
        }

        // t equals the list size here, because it is raised once for each added entry.
        return (String[]) resultList.toArray(new String[t]);

    }

    /**
     * Passing null to contains inside matchDevices would throw NullPointerException, so null
     * becomes the empty string, which every friendly name contains, and every device is listed.
     * Devices are numbered from 1.
     */
    public void listMatchingDevices(PrintStream writer, String filter) {

        if (filter == null) {
            filter = "";
        }
        ServiceReference[] matches = matchDevices(filter);
        // print always a newline before listing devices
        for (int i = 0; i < matches.length; i++) {
            writer.format("\n%-5s %s", new Object[] { new Integer(i + 1),
                    matches[i].getProperty(UPnPDevice.FRIENDLY_NAME) });
        }
        writer.println();
    }

    /**
     * Prints one line per listener with its id and name; Hashtable enumeration is not sorted, so
     * the ids may come out in any order.
     */
    public void listListeners(PrintStream writer) {
        if (numberOfListeners == 0) {
            // nothing to show
            return;
        }

        Integer i;
        Enumeration keys = listeners.keys();
        while (keys.hasMoreElements()) {
            i = (Integer) keys.nextElement();
            writer.format("%-5s %s\n", new Object[] { i.toString(), ((UPnPEventListenerImpl) listeners.get(i)).name });
        }
        writer.println();

    }

    /**
     * Walks each root separately with a fresh visited set. max is the depth limit: with max 1 only
     * the matching roots print, and with 0 nothing prints.
     */
    public void listTree(PrintStream writer, int max, String filter) {
        ServiceReference[] rootDevices = getRoot();

        for (int i = 0; i < rootDevices.length; i++) {
            recursiveListTree(writer, new Vector(), rootDevices[i], 0, max, filter);
        }

    }

    /**
     * Removing the registration first lets a miss return false without touching the listener table
     * or the counter; on a hit the service is unregistered, then the listener entry and one count
     * are dropped.
     */
    public boolean unregisterListener(int index) {
        Integer indexRef = new Integer(index);
        ServiceRegistration listenerSReg = (ServiceRegistration) listenerServRegs.remove(indexRef);
        // no such listener
        if (null == listenerSReg) {
            return false;
        }

        listenerSReg.unregister();
        listeners.remove(indexRef);
        numberOfListeners--;

        return true;
    }

    /**
     * For each device whose name contains the filter, prints the device name and then each of its
     * services, numbered from 1 within that device; "*" lists all devices.
     */
    public void printServices(PrintStream writer, String filter) {

        if ("*".equals(filter)) {
            filter = "";
        }

        ServiceReference[] serviceRefs = matchDevices(filter);

        for (int j = 0; j < serviceRefs.length; j++) {
            writer.format("\n%-20s%s\n", new Object[] { "Device Name:", serviceRefs[j].getProperty(UPnPDevice.FRIENDLY_NAME) });
            UPnPService[] services = ((UPnPDevice) upnpDeviceTracker.getService(serviceRefs[j])).getServices();
            if (null != services) {
                // TODO add device's ID as another service property
                // maybe after UDDI extension
                for (int k = 0; k < services.length; k++) {
                    writer.format("\n    %-15s %s \n    %-15s %s\n    %-15s %s\n", new Object[] { "Service#:", new Integer(k + 1),
                            "Service:", services[k].getId(), "Provider:",
                            serviceRefs[j].getProperty(UPnPDevice.FRIENDLY_NAME) + ": "
                                    + serviceRefs[j].getProperty(UPnPDevice.UDN) });
                }
                writer.println("");
            }
            writer.println("\n");
        }

    }

    /**
     * deviceName is matched as a substring of the friendly name and serviceID as a substring of
     * the service id, "*" meaning any. Headers are printed only for services that have at least
     * one action.
     */
    public void printActions(PrintStream writer, String deviceName, String serviceID) {

        ServiceReference[] matches = matchDevices(deviceName);

        for (int i = 0; i < matches.length; i++) {
            UPnPService[] services = getServices(matches[i].getProperty(UPnPDevice.UDN).toString(), serviceID);

            if (services != null) {
                for (int t = 0; t < services.length; t++) {

                    UPnPAction[] actions = getActions(services[t]);
                    if ((actions != null) && (actions.length > 0)) {
                        writer.println("Printing actions for device with name: "
                                + matches[i].getProperty(UPnPDevice.FRIENDLY_NAME));
                        writer.println("Printing actions for service: " + services[t].getId());
                        writer.format("\n%-30s %s", new Object[] { "Property:", "Value" });
                        writer.format("\n---------------------------------------------------------------------", "");

                        for (int j = 0; j < actions.length; j++) {
                            Map result = getActionInfo(actions[j]);
                            // The name row is printed first, and the loop prints the other entries
                            // while skipping "Name:", whose position in the HashMap is not fixed.
                            // The argument rows follow HashMap order, not argument order.
                            writer.format("\n%-30s %s", new Object[] { "Name:", result.get("Name:") });

                            Iterator keys = result.keySet().iterator();
                            String key = null;
                            while (keys.hasNext()) {
                                key = (String) keys.next();
                                if (!"Name:".equals(key)) {
                                    writer.format("\n%-30s %s", new Object[] { key, result.get(key) });
                                }
                            }

                            writer.println();

                        }
                        writer.println();
                    }
                }
            }
        }

    }

    /**
     * Matches the same way as printActions; each state variable is printed with its Java type's
     * class name, and a missing minimum or maximum shows as "none".
     */
    public void printStateVariables(PrintStream writer, String deviceName, String serviceID) {
        ServiceReference[] matches = matchDevices(deviceName);

        for (int i = 0; i < matches.length; i++) {
            UPnPService[] services = getServices(matches[i].getProperty(UPnPDevice.UDN).toString(), serviceID);

            if (services != null) {
                for (int t = 0; t < services.length; t++) {

                    UPnPStateVariable[] vars = getStateVars(services[t]);
                    if ((vars != null) && (vars.length > 0)) {
                        writer.println("Printing state variables for device with name: "
                                + matches[i].getProperty(UPnPDevice.FRIENDLY_NAME));
                        writer.println("Printing state variables for service: " + services[t].getId());
                        // make it simple:)
                        writer.format("\n%-30s %-20s %-10s %s", new Object[] { "Name", "Type", "Min", "Max" });
                        writer.format("\n---------------------------------------------------------------------");

                        for (int j = 0; j < vars.length; j++) {
                            writer.format("\n%-30s %-20s %-10s %s", new Object[] {
                                    vars[j].getName(),
                                    vars[j].getJavaDataType().getName(),
                                    (vars[j].getMinimum() != null) ? vars[j].getMinimum() : "none",
                                    (vars[j].getMaximum() != null) ? vars[j].getMaximum() : "none" });
                        }
                        writer.println();
                        writer.println();
                    }
                }
            }

        }
    }

    /**
     * Prints a property table for each device whose name contains the filter; the counter runs
     * from 1 and indexes with i - 1.
     */
    public void detailsWithProps(PrintStream writer, String filter) {

        ServiceReference[] serviceRefs = matchDevices(filter);

        if (serviceRefs == null) {
            return;
        }
        for (int i = 1; i <= serviceRefs.length; i++) {

            String[] keys = serviceRefs[i - 1].getPropertyKeys();
            writer.format("\n%-35s %s", new Object[] { "Property", "Value" });
            writer.format("\n--------------------------------------------------------------", "");

            String toPrint = null;
            for (int j = 0; j < keys.length; j++) {
                toPrint = "";
                Object property = serviceRefs[i - 1].getProperty(keys[j]);
                // Each element is placed in front of the text built so far, so an array such as
                // {"a", "b"} prints as "b   a   ", in reverse order.
                if (property instanceof String[]) {
                    String[] propertyStringArray = (String[]) property;
                    for (int k = 0; k < propertyStringArray.length; k++) {
                        toPrint = propertyStringArray[k] + "   " + toPrint;
                    }
                } else {
                    toPrint = serviceRefs[i - 1].getProperty(keys[j]).toString();
                }

                writer.format("\n%-35s %s", new Object[] { keys[j], toPrint });
            }
            writer.format("\n\n");
        }
    }

    // methods for working with listeners
    public int listenToDevices(PrintStream writer, String subString) throws InvalidSyntaxException {

        // Registers a single listener that covers every device whose friendly name contains
        // subString and returns its id, or returns 0 when nothing matches; ids start at 1, so 0
        // never names a listener.
        ServiceReference[] matches = matchDevices(subString);
        numberOfListeners++;
        // The listener's name is built from the matched friendly names, separated by commas:
        // devices "TV" and "Lamp" give "[TV,Lamp]". No match leaves "[]", which the check below
        // looks for.
        String infoString = "[";
        for (int i = 0; i < matches.length; i++) {
            if (i == (matches.length - 1)) {
                infoString += matches[i].getProperty(UPnPDevice.FRIENDLY_NAME).toString();
            } else {
                infoString += matches[i].getProperty(UPnPDevice.FRIENDLY_NAME).toString() + ',';
            }
        }
        infoString += ']';
        if ("[]".equals(infoString)) {
            // no matching devices, so no listener to count
            numberOfListeners--;
            return 0;

        }
        UPnPEventListenerImpl listener = new UPnPEventListenerImpl(writer, "Device Listener - " + infoString);
        Integer listenerID = findFreeListenerID();
        listeners.put(listenerID, listener);
        // The event filter ORs one UDN term per matched device, giving
        // "(|(UPnP.device.UDN=u1)(UPnP.device.UDN=u2))", so only events from these devices reach
        // the listener.
        String propFilter = "(|";

        for (int i = 0; i < matches.length; i++) {
            propFilter += "(" + UPnPDevice.UDN + '=' + matches[i].getProperty(UPnPDevice.UDN).toString() + ")";

        }
        propFilter += ")";

        // The compiled filter is stored under UPnPEventListener.UPNP_FILTER, the property the UPnP
        // service reads to choose which events a listener receives.
        listenerServRegs.put(listenerID, bc.registerService(UPnPEventListener.class.getName(), listener,
                prepareListenerRegProps(writer, propFilter)));

        return listenerID.intValue();

    }

    /**
     * ID is placed as it stands into "(UPnP.service.id=ID)". If that text is not a valid filter,
     * createFilter throws, and the catch below removes the table entry and undoes the count before
     * rethrowing.
     */
    public int listenToService(PrintStream writer, String ID) throws InvalidSyntaxException {
        numberOfListeners++;
        UPnPEventListenerImpl listener = new UPnPEventListenerImpl(writer, "Service Listener - [" + ID + "]");
        Integer listenerID = findFreeListenerID();

        listeners.put(listenerID, listener);
        try {
            listenerServRegs.put(listenerID, bc.registerService(UPnPEventListener.class.getName(), listener,
                    prepareListenerRegProps(writer, "(" + UPnPService.ID + "=" + ID + ")")));
        } catch (InvalidSyntaxException e) { // nothing is registered, so nothing is kept
            listeners.remove(listenerID);
            numberOfListeners--;
            throw e;
        }
        return listenerID.intValue();
    }

    /**
     * The filter matches any event that carries a device UDN or a service id.
     */
    public int listenToAll(PrintStream writer) throws InvalidSyntaxException {
        numberOfListeners++;

        Integer listenerID = findFreeListenerID();
        UPnPEventListenerImpl listener = new UPnPEventListenerImpl(writer, "[All UPnP events]");
        listeners.put(listenerID, listener);

        ServiceRegistration sr = bc.registerService(UPnPEventListener.class.getName(), listener,
                prepareListenerRegProps(writer, "(|" + "(" + UPnPDevice.UDN + "=*)" + "(" + UPnPService.ID + "=*)" + ")"));
        listenerServRegs.put(listenerID, sr);
        return listenerID.intValue();
    }

    // UPNPControlPoint methods
    public void removeDevice(PrintStream writer, String filter) {
        // Returns at once when no control point is tracked, because getUPnPControlPoint has
        // already printed the notice.
        UPnPControlPoint upnpCP = getUPnPControlPoint(writer);

        if (null == upnpCP) {
            // already notified user
            return;
        }

        // Unlike the listing commands, this needs an exact friendly-name match; when several
        // devices share that name, the first in tracker order is taken.
        ServiceReference sref = matchDevice(filter);
        if (sref == null) {
            writer.println("No matching device!");
            return;
        }
        String udn = (String) sref.getProperty("UPnP.device.UDN");
        // Asks the control point to drop the device with this UDN from its cache.
        upnpCP.forceRemoveDeviceFromCache(udn);
    }

    public void invokeAction(PrintStream writer, String deviceName, String serviceID, String actionName, String[] params)
            throws Exception {

        // The action is found by exact device name, service id and action name. Parse errors from
        // the "name=value" values reach the caller through the declared Exception.
        UPnPAction matchingAction = matchAction(deviceName, serviceID, actionName);

        if (matchingAction == null) {
            writer.println("No action found!");
            return;
        }

        // With no params the action is invoked with null arguments, whatever inputs it declares;
        // matchingAction is already known to be non-null at this point.
        if ((params.length == 0) && (matchingAction != null)) {
            matchingAction.invoke(null);
            return;
        }
        // if we are here there are parameters
        Dictionary args = new Hashtable();
        String[] argNames = matchingAction.getInputArgumentNames();

        if (argNames == null) {
            throw new IllegalArgumentException("Action has no arguments!");
        }

        String key = null;
        Object value = null;
        int size = argNames.length;

        // Every declared argument must be supplied, in any order: for inputs {"A","B"} and params
        // {"B=2","A=1"}, the loop finds "A=1" for A and "B=2" for B. A count mismatch is rejected
        // before any parsing.
        if (params.length == size) {
            for (int i = 0; i < size; i++) {
                key = argNames[i];
                value = null;
                for (int j = 0; j < size; j++) {
                    // Matching is by prefix, and the first entry that starts with the argument
                    // name and has more after it wins. substring(key.length() + 1) skips exactly
                    // one separator character, so "Volume=5" for key "Volume" yields "5".
                    if (params[j].startsWith(key) && params[j].length() > key.length()) {
                        // The text is converted to the Java type of the argument's state variable;
                        // a type that parseStringToObj does not handle gives null, which is
                        // reported below as a missing argument.
                        value = parseStringToObj(params[j].substring(key.length() + 1), matchingAction.getStateVariable(key)
                                .getJavaDataType());
                        break;
                    }
                }
                if (value == null) {
                    throw new IllegalArgumentException("Missing argument:" + argNames[i]);
                } else {
                    args.put(key, value);
                }
            }
        } else {
            throw new IllegalArgumentException("Incorrect number of arguments passed! Use d -a " + serviceID + " "
                    + deviceName + " to find the correct number of arguments.");
        }

        matchingAction.invoke(args);
        writer.println("Action invoke request sent!");

    }

    public void forceSearch(PrintStream writer) {
        UPnPControlPoint upnpCP = getUPnPControlPoint(writer);

        if (null == upnpCP) {
            // already notified user
            return;
        }
        // Only sends the search request; devices it finds show up later through the device
        // tracker.
        upnpCP.forceSearch();
        writer.println("M-SEARCH request sequence sent asynchronously.");
    }

    /**
     * Unregisters each stored listener registration and then closes the control point tracker; the
     * device tracker is left open.
     */
    public void clean() {
        Enumeration keys = listenerServRegs.keys();

        while (keys.hasMoreElements()) {
            ((ServiceRegistration) listenerServRegs.get(keys.nextElement())).unregister();
        }

        upnpCPTracker.close();
    }

    // comparators
    @Override
    public int compare(Object o1, Object o2) {
        // Orders device references by friendly name with String.compareTo, so the order is
        // case-sensitive and "Lamp" sorts before "lamp".
        String firstDeviceName = (String) ((ServiceReference) o1).getProperty(UPnPDevice.FRIENDLY_NAME);
        String secondDeviceName = (String) ((ServiceReference) o2).getProperty(UPnPDevice.FRIENDLY_NAME);
        return firstDeviceName.compareTo(secondDeviceName);

    }

    // private working methods here
    private void recursiveListTree(PrintStream writer, Vector newServiceRefs, ServiceReference node, int branches, int max, String filter) {
        // Children are found by scanning all devices for a parent UDN equal to this node's UDN.
        ServiceReference[] children = getChildren(node.getProperty(UPnPDevice.UDN).toString());

        // branches is the node's depth, 0 for a root; reaching max stops the walk before anything
        // is printed for that node.
        if (branches >= max) {
            return;
        }
        String spaces = "";

        // Indentation is three spaces per level, with the last level drawn as "\- ": depth 2 gives
        // "   \- ", and depth 0 gives nothing.
        for (int i = 0; i < branches; i++) {
            if (i == (branches - 1)) {
                spaces += "\\- ";

            } else {
                spaces += "   ";
            }
        }

        // The filter only decides whether the root prints; a root that fails it prints none of its
        // children either.
        if (node.getProperty(UPnPDevice.FRIENDLY_NAME).toString().contains(filter)) {
            writer.format("%-15s %s\n", new Object[] { node.getProperty(UPNP_DEVICE_IP), spaces + node.getProperty(UPnPDevice.FRIENDLY_NAME) });
            if (children == null) {
                return;
            }

            for (int i = 0; i < children.length; i++) {
                // newServiceRefs records the children already visited in this root's walk, so each
                // child is printed at most once per walk.
                if (!newServiceRefs.contains(children[i])) {
                    newServiceRefs.add(children[i]);
                    // apply the filter only for the first node
                    recursiveListTree(writer, newServiceRefs, children[i], branches + 1, max, "");
                }
            }
        }
    }

    /**
     * Case-sensitive substring match on the friendly name, where "*" and "" both keep every
     * device. It never returns null; with no devices it returns an empty array.
     */
    private ServiceReference[] matchDevices(String filter) {
        if ("*".equals(filter)) {
            filter = "";
        }
        ServiceReference[] toCheck = getAll();
        List toArray = new ArrayList();

        for (int i = 0; i < toCheck.length; i++) {
            if (toCheck[i].getProperty(UPnPDevice.FRIENDLY_NAME).toString().contains(filter)) {
                toArray.add(toCheck[i]);
            }
        }

        return (ServiceReference[]) toArray.toArray(new ServiceReference[toArray.size()]);
    }

    /**
     * Exact, case-sensitive equality on the friendly name; returns the first match in tracker
     * order, or null.
     */
    private ServiceReference matchDevice(String filter) {

        ServiceReference[] toCheck = getAll();

        ServiceReference result = null;

        for (int i = 0; i < toCheck.length; i++) {
            if (toCheck[i].getProperty(UPnPDevice.FRIENDLY_NAME).toString().equals(filter)) {
                result = toCheck[i];
                break;
            }
        }

        return result;
    }

    /**
     * Each step returns null on a miss, so the caller gets the same null for an unknown device,
     * service or action.
     */
    private UPnPAction matchAction(String deviceName, String serviceID, String actionName) {

        ServiceReference matchingDevice = matchDevice(deviceName);
        if (matchingDevice == null) {
            return null;
        }
        UPnPService matchingService = getService(matchingDevice.getProperty(UPnPDevice.UDN).toString(), serviceID);

        if (matchingService == null) {
            return null;
        }
        UPnPAction[] matchingActions = getActions(matchingService);

        for (int i = 0; (matchingActions != null) && (i < matchingActions.length); i++) {
            if (matchingActions[i].getName().equals(actionName)) {
                return matchingActions[i];
            }
        }

        return null;
    }

    private UPnPStateVariable[] getStateVars(UPnPService usedService) {
        if (usedService == null) {
            return null;
        }

        return usedService.getStateVariables();
    }

    /**
     * Collects the action's name under "Name:" and one entry per input argument under "{argument
     * i}: ", with i counting from 0; each entry describes the linked state variable and its UPnP
     * and Java types.
     */
    private Map getActionInfo(UPnPAction action) {
        Map result = new HashMap();
        result.put("Name:", action.getName());
        String[] argNames = action.getInputArgumentNames();

        if ((argNames != null) && (argNames.length > 0)) {
            for (int i = 0; i < argNames.length; i++) {
                result.put("{argument " + i + "}: ", argNames[i] + " associated with var: " + action.getStateVariable(argNames[i]).getName()
                        + "\n\twhich takes a value of type: " + action.getStateVariable(argNames[i]).getUPnPDataType() + "\n\t(associated with "
                        + action.getStateVariable(argNames[i]).getJavaDataType() + ").");
            }
        }

        return result;
    }

    /**
     * Returns the first service whose id equals serviceID exactly; matchAction uses it when it
     * needs a single service.
     */
    private UPnPService getService(String udn, String serviceID) {
        if ("*".equals(serviceID)) {
            serviceID = "";
        }

        UPnPDevice usedDevice = getDevice(udn);
        if (usedDevice == null) {
            return null;
        }

        UPnPService[] usedServices = usedDevice.getServices();
        if (usedServices == null) {
            return null;
        }

        for (int i = 0; i < usedServices.length; i++) {
            if (usedServices[i].getId().equals(serviceID)) {
                return usedServices[i];
            }
        }

        return null;

    }

    private UPnPAction[] getActions(UPnPService usedService) {

        if (usedService == null) {
            return null;
        }

        return usedService.getActions();
    }

    /**
     * Returns every service whose id contains serviceID, with "*" or "" keeping them all; it gives
     * null only when the device or its service list is missing.
     */
    private UPnPService[] getServices(String udn, String serviceID) {

        if ("*".equals(serviceID)) {
            serviceID = "";
        }

        UPnPDevice usedDevice = getDevice(udn);

        if (usedDevice == null) {
            return null;
        }

        UPnPService[] usedServices = usedDevice.getServices();

        if (usedServices == null) {
            return null;
        }

        List result = new ArrayList();
        for (int i = 0; i < usedServices.length; i++) {

            if (usedServices[i].getId().contains(serviceID)) {
                result.add(usedServices[i]);
            }
        }

        return (UPnPService[]) result.toArray(new UPnPService[result.size()]);
    }

    /**
     * Linear search of the tracked references for an exact UDN; returns null when the device is no
     * longer tracked.
     */
    private UPnPDevice getDevice(String udn) {
        ServiceReference selectedDeviceServRef = null;
        ServiceReference[] arr = getAll();

        for (int i = 0; i < arr.length; i++) {
            if (arr[i].getProperty(UPnPDevice.UDN).toString().equals(udn)) {
                selectedDeviceServRef = arr[i];
                break;
            }
        }

        if (selectedDeviceServRef == null) {
            return null;
        }
        return (UPnPDevice) upnpDeviceTracker.getService(selectedDeviceServRef);

    }

    /**
     * Devices without a parent property are skipped before comparing, which keeps roots out of
     * every child list.
     */
    private ServiceReference[] getChildren(String udn) {
        ServiceReference[] selectedDevices = getAll();

        List toFilter = new ArrayList();
        for (int i = 0; i < selectedDevices.length; i++) {
            if ((selectedDevices[i].getProperty(UPnPDevice.PARENT_UDN) != null)
                    && selectedDevices[i].getProperty(UPnPDevice.PARENT_UDN).equals(udn)) {
                toFilter.add(selectedDevices[i]);
            }
        }

        return (ServiceReference[]) toFilter.toArray(new ServiceReference[toFilter.size()]);
    }

    /**
     * Returns the lowest positive id not currently used as a key in listeners. Callers increment
     * numberOfListeners before calling, so with n stored listeners the loop tests ids 1..n+2 and
     * can find a gap. For example, with ids {1,3} stored and the counter at 3, it returns 2.
     * NO_FREE_LISTENER_ID is returned only if every id in that range is taken.
     */
    private Integer findFreeListenerID() {
        // see if there are free listener slots
        for (int i = 1; i < numberOfListeners + 2; i++) {
            Integer currentID = new Integer(i);
            if (!listeners.containsKey(currentID)) {
                return currentID;
            }
        }

        return NO_FREE_LISTENER_ID;
    }

    private static String wrapDeviceFilter(String deviceFilter) {
        StringBuffer filterWrapper = new StringBuffer();

        if (null == deviceFilter) {
            filterWrapper.append(FILTER_PREFIX_AND);
            filterWrapper.append(DEVICE_INTEGRITY_MANUFACTURER);
            filterWrapper.append(DEVICE_INTEGRITY_MODEL_NAME);
            filterWrapper.append(DEVICE_INTEGRITY_FRIENDLY_NAME);
            filterWrapper.append(DEVICE_INTEGRITY_UDN);
            filterWrapper.append(DEVICE_INTEGRITY_TYPE);
            filterWrapper.append(')');

            return filterWrapper.toString();
        }

        if (-1 == deviceFilter.indexOf("UPnP.device.manufacturer")) {
            filterWrapper.append(DEVICE_INTEGRITY_MANUFACTURER);
        }

        if (-1 == deviceFilter.indexOf("UPnP.device.modelName")) {
            filterWrapper.append(DEVICE_INTEGRITY_MODEL_NAME);
        }

        if (-1 == deviceFilter.indexOf("UPnP.device.friendlyName")) {
            filterWrapper.append(DEVICE_INTEGRITY_FRIENDLY_NAME);
        }

        if (-1 == deviceFilter.indexOf("UPnP.device.UDN")) {
            filterWrapper.append(DEVICE_INTEGRITY_UDN);
        }

        if (-1 == deviceFilter.indexOf("UPnP.device.type")) {
            filterWrapper.append(DEVICE_INTEGRITY_TYPE);
        }

        // ctrl: do not wrap with '&'
        if (0 == filterWrapper.length()) {
            return deviceFilter;
        }

        filterWrapper.insert(0, FILTER_PREFIX_AND);

        // end for FILTER_PREFIX_AND
        filterWrapper.insert(0, FILTER_PREFIX_AND);
        filterWrapper.append(')');

        filterWrapper.append(deviceFilter);

        // end for FILTER_PREFIX_AND
        filterWrapper.append(')');

        return filterWrapper.toString();
    }

    /**
     * Compiles filterStr with the framework, so a malformed string throws InvalidSyntaxException
     * before anything is registered; the returned properties hold only the compiled filter.
     */
    private Dictionary prepareListenerRegProps(PrintStream writer, String filterStr) throws InvalidSyntaxException {
        Filter filter = bc.createFilter(filterStr);

        Dictionary regProps = new Hashtable(1, 1.0f);
        regProps.put(UPnPEventListener.UPNP_FILTER, filter);

        return regProps;
    }

    /**
     * Picks the conversion by comparing class names and returns null for any type not listed.
     */
    private Object parseStringToObj(String str, Class clazz) {
        if (clazz.getName().equals(Integer.class.getName())) {
            return new Integer(Integer.parseInt(str));
        }
        if (clazz.getName().equals(Long.class.getName())) {
            return new Long(Long.parseLong(str));
        }
        if (clazz.getName().equals(Float.class.getName())) {
            return new Float(Float.parseFloat(str));
        }
        if (clazz.getName().equals(Double.class.getName())) {
            return new Double(Double.parseDouble(str));
        }
        if (clazz.getName().equals(Character.class.getName())) {
            // Keeps only the first character, so "xyz" yields 'x'; an empty string throws
            // StringIndexOutOfBoundsException.
            return new Character(str.charAt(0));
        }
        if (clazz.getName().equals(String.class.getName())) {
            return str;
        }
        if (clazz.getName().equals(Boolean.class.getName())) {
            // Boolean.valueOf yields true only for "true", ignoring case; any other text, "1"
            // included, gives false.
            return Boolean.valueOf(str);
        }

        return null;

    }

    /**
     * Prints the notice here, so callers only need to check for null and return.
     */
    private UPnPControlPoint getUPnPControlPoint(PrintStream writer) {
        UPnPControlPoint upnpCP = (UPnPControlPoint) upnpCPTracker.getService();
        if (null == upnpCP) {
            writer.println("No control point available!");
        }

        return upnpCP;
    }

}
