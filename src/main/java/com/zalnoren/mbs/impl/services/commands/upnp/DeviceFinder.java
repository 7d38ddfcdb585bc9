package com.zalnoren.mbs.impl.services.commands.upnp;

import com.zalnoren.mbs.services.upnp.api.UPnPControlPoint;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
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

/**
 * Orders device service references by friendly name for stable, indexed listings.
 */
class DeviceFinder implements Comparator {

  private static final String FILTER_ALL_UPNP_EVENTS =
      "(|(UPnP.device.UDN=*)(UPnP.service.id=*))";

  private static final String FILTER_PREFIX_AND = "(&";
  //Device integrity filters:
  private static final String DEVICE_INTEGRITY_FRIENDLY_NAME =
      "(UPnP.device.friendlyName=*)";
  private static final String DEVICE_INTEGRITY_MODEL_NAME =
      "(UPnP.device.modelName=*)";
  private static final String DEVICE_INTEGRITY_MANUFACTURER =
      "(UPnP.device.manufacturer=*)";
  private static final String DEVICE_INTEGRITY_UDN = "(UPnP.device.UDN=*)";
  private static final String DEVICE_INTEGRITY_TYPE = "(UPnP.device.type=*)";
  //Message constants:
  private static final String MESSAGE_INCORRECT_ACTION1 =
      "Incorrect number of arguments were passed! Please use \"action ";
  private static final String MESSAGE_INCORRECT_ACTION2 =
      "\" to find the correct number.";
  private static final String MESSAGE_MISSING_ARG = "Missing argument: ";
  private static final String MESSAGE_NO_CP = "UPnP Control Point can not be found!";
  private static final String MESSAGE_SEND_MSEARCH = 
      "M-SEARCH requests sequence will be sent asynchronously.";
  private static final String MESSAGE_NO_DEVICE = 
      "There is no device with the given index.";
  //Other:
  private static final Integer NO_FREE_LISTENER_ID = new Integer(-2);
  private BundleContext bc;
  private final ServiceTracker upnpCPTracker;
  //Output flow:
  private PrintStream writer;
  //Services and devices related:
  private UPnPDevice selectedDevice = null; //service object
  private ServiceReference selectedDeviceServRef = null; //service SREF
  private ServiceReference[] serviceRefs = null; //list of services...for ex. 
  // after listing names this array will contain references of listed devices.
  //Structures:
  private Vector treeListNames; //for tree display
  //Other:
  private char indentChar = '\t';
  //Related to selected devices' upnp services:
  private String[] upnpServiceIds = null; //list of upnpService IDs
  private UPnPService usedService = null; //the upnp service that is being used (get actions, ...)
  private UPnPAction[] actions = null;
  private UPnPStateVariable[] stateVars = null;
  //Listeners:
  private Hashtable listeners = null; //EventListeners
  private Hashtable listenerServRegs = null; //Hashtable for storing service sregs
  private int numberOfListeners = 0;

  public DeviceFinder(final BundleContext bc) {
    this.bc = bc;
    upnpCPTracker = new ServiceTracker(bc, UPnPControlPoint.class.getName(), null);
    upnpCPTracker.open();
    listeners = new Hashtable();
    listenerServRegs = new Hashtable();
  }

  /* Gets UPnPDevice services from the registry.
   * Sets the services in serviceRefs and then sorts it with DeviceFinder. 
   */
  private void getDevices(String filter) {
    try {
      serviceRefs = bc.getServiceReferences(UPnPDevice.class.getName(), wrapDeviceFilter(filter));
      if(null != serviceRefs) {
        Arrays.sort(serviceRefs, this);
      }
    } catch (Exception e) {
      e.printStackTrace(writer);
    }
  }

  public void selectIndexedDevice(int index) {
    ServiceReference sref;

    if (serviceRefs == null) {
      // A single refresh attempt; if still null there are no matching devices.
      refresh(); //once
    }
    if (serviceRefs == null) return;

    try {
      // Indexes shown to the user start at 1.
      sref = serviceRefs[index - 1];
    } catch (IndexOutOfBoundsException e) {
      return;
    }
    final String UDN = (String) sref.getProperty("UPnP.device.UDN");
    selectDevice(UDN);
  }

  private void selectDevice(String UDN) {
    // The previous selection is released before serviceRefs is replaced by the new device's
    // children.
    cleanSelected();
    getChildren(UDN);

    //set selected device:
    ServiceReference[] arr = null;
    try {
      arr = bc.getServiceReferences(UPnPDevice.class.getName(), "(UPnP.device.UDN=" + UDN + ')');
      // Throws ArrayIndexOutOfBounds or NullPointerException if the device has vanished, since
      // only InvalidSyntaxException is caught.
      selectedDeviceServRef = arr[0];
    } catch (InvalidSyntaxException e) {
      e.printStackTrace(writer);
    }
  }

  private void getChildren(String UDN) {
    getDevices("(UPnP.device.parentUDN=" + UDN + ')'); //sorted  
  }

  public void selectParent() {
    //no device selected
    if (selectedDeviceServRef == null) {
      getRoot();
      return;
    }

    String UDN;
    // The reference may belong to an unregistered service, so property access is guarded and falls
    // back to the root list.
    try { //in case device disappears
      UDN = (String) selectedDeviceServRef.getProperty("UPnP.device.parentUDN");
    } catch (Exception e) {
      selectedDeviceServRef = null;
      getRoot();
      return;
    }

    //a root device has no parent: go back to the root list
    if (UDN == null) {
      getRoot();
      return;
    }

    //reset the selected device - when you go back to parent->go back from serv too..
    cleanSelected();
    selectedDeviceServRef = null;
    selectDevice(UDN);
  }

  public void getAll() {
    cleanSelected();
    getDevices(null);
  }

  public void getRoot() {
    cleanSelected();
    selectedDeviceServRef = null;
    // Root devices are those with no parentUDN property.
    getDevices("(!(UPnP.device.parentUDN=*))"); //sorted
  }


  /*
   * Returns a new Hashtable with UPnPDevice 
   * friendlyName property values as values and indexes as keys.
   * The indexes will start from 1 and will have equal length.
   * Returns null if serviceRefs can not be found.
   * 
   * If refresh is true, serviceRefs is updated first.
   */
  public Hashtable listNames(boolean refresh) {
    if (refresh) {
      refresh();
    }

    if (serviceRefs == null) {
      return null;
    }

    Hashtable result = new Hashtable(serviceRefs.length, 1);

    // Width of the largest index, e.g. 12 devices gives 2, so 1 is padded to " 1" and keys sort as
    // text like numbers.
    int maxDigitCount = Integer.toString(serviceRefs.length).length();
    for (int i = 1; i <= serviceRefs.length; i++) {
      String currentIndex = fillLeadingSpaces(maxDigitCount, i);
      result.put(currentIndex, serviceRefs[i - 1].getProperty("UPnP.device.friendlyName"));
    }
    return result;
  }

  //WITH PROPS - shows all the other devices properties:
  public Hashtable listWithProps(boolean refresh) {
    if (refresh) {
      refresh();
    }
    if (serviceRefs == null) {
      return null;
    }

    Hashtable result = new Hashtable();
    String[] keys;
    int maxDigitCount = Integer.toString(serviceRefs.length).length();
    for (int i = 1; i <= serviceRefs.length; i++) {
      keys = serviceRefs[i - 1].getPropertyKeys();
      String currentIndex = fillLeadingSpaces(maxDigitCount, i);
      for (int j = 0; j < keys.length; j++) {
        String formattedProp = "";
        try {
          // Multi-valued properties are listed one per indented line; any other type falls to the
          // ClassCastException branch and uses toString.
          String[] prop = (String[]) serviceRefs[i - 1].getProperty(keys[j]);
          if (prop.length > 1) {
            formattedProp = "\n \t";
          }
          for (int k = 0; k < prop.length; k++) {
            formattedProp += prop[k] +
                (k != prop.length - 1 ? "\n \t" : "");
          }

        } catch (ClassCastException e) {
          formattedProp = serviceRefs[i - 1].getProperty(keys[j]).toString();
        }
        if (formattedProp.length() != 0) {
          result.put(currentIndex + "'s " + keys[j],
              ":   " + formattedProp);
        }
      }
      // The bare index key carries the friendly name, alongside the "'s " keys for each property.
      result.put(currentIndex,
          serviceRefs[i - 1].getProperty("UPnP.device.friendlyName"));
    }
    return result;
  }

  /*
   * If index is negative then it is used for currently selected devices properties.
   * Otherwise, it uses the index of the ith element in the serviceRefs
   */
  public Hashtable getPropsByIndex(int index) {
    if (index < 0) return getProps(selectedDeviceServRef);

    try {
      // A null serviceRefs and an out-of-range index both yield null.
      return getProps(serviceRefs[index - 1]);
    } catch (IndexOutOfBoundsException e1) {
      return null;
    } catch (NullPointerException e2) {
      return null;
    }
  }

  //returns the current device's props
  public Hashtable getCurrentDeviceProps() {
    return getProps(selectedDeviceServRef);
  }

  private Hashtable getProps(ServiceReference sref) {
    if (sref == null) return null;

    String[] keys = sref.getPropertyKeys();
    Hashtable result = new Hashtable(keys.length, 1);

    for (int j = 0; j < keys.length; j++) {

      String formattedProp = "";
      try {
        String[] prop = (String[]) sref.getProperty(keys[j]);
        if (prop.length > 1) formattedProp = "\n \t";

        for (int k = 0; k < prop.length; k++) {
          formattedProp += prop[k] +
              (k != prop.length - 1 ? "\n \t" : "");
        }

      } catch (ClassCastException e) {
        formattedProp = sref.getProperty(keys[j]).toString();
      }

      if (formattedProp.length() != 0)
        result.put(keys[j], ":   " + formattedProp);

    }
    return result;
  }

  //Tree view for use in list command:
  public void treeView() {
    ServiceReference[] rootDevices = null;
    if (selectedDeviceServRef == null) { //no device selected
      try {
        rootDevices = bc.getServiceReferences(UPnPDevice.class.getName(),
            wrapDeviceFilter("(!(UPnP.device.parentUDN=*))"));
      } catch (InvalidSyntaxException e) {
        e.printStackTrace(writer);
      }
    } else { // device selected
      String UDN = (String) selectedDeviceServRef.
          getProperty("UPnP.device.UDN");
      try {
        rootDevices = bc.getServiceReferences(UPnPDevice.class.getName(),
            "(UPnP.device.UDN=" + UDN + ')');
      } catch (InvalidSyntaxException e) {
        e.printStackTrace(writer);
      }
    }

    // getServiceReferences returns null when nothing matches.
    if (rootDevices == null || rootDevices.length == 0) {
      return;
    }

    // Only roots are sorted; children appear in registry order.
    Arrays.sort(rootDevices, this);

    Vector devices = new Vector();
    // Collected in display order so tree line numbers match serviceRefs indexes used by later
    // commands.
    Vector newServiceRefs = new Vector(); //needed in order to have all the Serv Refs. that are currently present
    // so that we can later go an execute the get cmd
    for (int i = 0; i < rootDevices.length; i++) {
      devices.add(rootDevices[i].getProperty("UPnP.device.friendlyName"));
      newServiceRefs.add(rootDevices[i]);
      recurseAdd(devices, newServiceRefs,
          (String) rootDevices[i].getProperty("UPnP.device.UDN"), 1); //1 - ind. of first son.below
    }

    serviceRefs = new ServiceReference[newServiceRefs.size()];
    newServiceRefs.toArray(serviceRefs);

    treeListNames = devices;
  }

  //Recursive method for adding devices in "tree".
  private void recurseAdd(Vector devices, //names vector
                          Vector newServiceRefs,
                          String parentUDN,
                          int ind) { //level

    ServiceReference[] children = null;
    try {
      children = bc.getServiceReferences(UPnPDevice.class.getName(),
          "(UPnP.device.parentUDN=" +
              parentUDN + ')');
    } catch (InvalidSyntaxException e) {
      e.printStackTrace(writer);
    }
    if (children == null) {
      return;
    }

    for (int i = 0; i < children.length; i++) {
      // Skips references already added, guarding against a device showing up twice or a parent
      // cycle recursing forever.
      if (!newServiceRefs.contains(children[i])) {
        devices.add(indentation(ind) +
            children[i].getProperty("UPnP.device.friendlyName"));
        newServiceRefs.add(children[i]);
        recurseAdd(devices, newServiceRefs,
            (String) children[i].getProperty("UPnP.device.UDN"), ind + 1);
      }
    }
  }


  //Returns a new Hashtable with fixed index.
  public Hashtable getTree() {
    if (treeListNames == null) return null;

    Hashtable result = new Hashtable();
    int maxDigitCount = Integer.toString(treeListNames.size()).length();
    for (int i = 0, size = treeListNames.size(); i < size; i++) {
      String currentIndex = fillLeadingSpaces(maxDigitCount, i + 1);
      result.put(currentIndex, treeListNames.elementAt(i));
    }
    return result;
  }

  //returns the selected device's services: 
  public Hashtable getSelectedDeviceServices() {
    return getDeviceServices(selectedDeviceServRef);
  }

  /*
   * Lists the services associated with the i-th device in the serviceRefs array.
   * It sets temporally the upnpServiceIds - the same way as getAllContextServices 
   */
  public Hashtable getDeviceServicesByIndex(int i) {
    if (serviceRefs == null) {
      refresh();
    }
    if (serviceRefs == null) {
      return null;
    }

    try {
      return getDeviceServices(serviceRefs[i - 1]);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }
  }

  private Hashtable getDeviceServices(ServiceReference ref) {
    if (ref == null) return null;

    // The device may have gone away, in which case getService returns null.
    UPnPDevice device = (UPnPDevice) bc.getService(ref);
    if (null == device) return null;

    UPnPService[] services = device.getServices();
    Hashtable result = new Hashtable();

    if (null != services) {
      // Overwrites the ids that useService and listenToService index into.
      upnpServiceIds = new String[services.length];

      int maxDigitCount = Integer.toString(services.length).length();
      for (int i = 1; i <= services.length; i++) {
        upnpServiceIds[i - 1] = "Service: " + services[i - 1].getId() +
            "\n Provider: " + ref.getProperty("UPnP.device.friendlyName") +
            ": " + ref.getProperty("UPnP.device.UDN");
        final String currentIndex = fillLeadingSpaces(maxDigitCount, i);
        result.put(currentIndex, upnpServiceIds[i - 1]);
      }
    }

    // Paired with the getService above; the services array is not used after this.
    bc.ungetService(ref);

    return result;
  }

  public Hashtable getAllContextServices() {
    if (serviceRefs == null) refresh();

    Hashtable result = new Hashtable();

    if (null == serviceRefs) return result;

    Vector newServiceIds = new Vector();

    for (int j = 0; j < serviceRefs.length; j++) {
      // Throws NullPointerException if a device was unregistered since serviceRefs was built.
      UPnPService[] services = ((UPnPDevice) bc.getService(serviceRefs[j])).getServices();
      if (null != services) {
        for (int k = 0; k < services.length; k++) {
          newServiceIds.add("Service: " + services[k].getId() +
              "\n Provider: " + serviceRefs[j].getProperty("UPnP.device.friendlyName") +
              ": " + serviceRefs[j].getProperty("UPnP.device.UDN"));
        }
      }
      bc.ungetService(serviceRefs[j]);
    }

    upnpServiceIds = new String[newServiceIds.size()];
    newServiceIds.toArray(upnpServiceIds);

    int maxDigitCount = Integer.toString(upnpServiceIds.length).length();
    for (int i = 1; i <= upnpServiceIds.length; i++) {
      String currentIndex = fillLeadingSpaces(maxDigitCount, i);
      result.put(currentIndex, upnpServiceIds[i - 1]);
    }
    return result;
  }

  /**
   * Registers new UPnPEventListener with desired filter:
   */
  public int listenToDevice(int index) {
    String ID = null;
    try {
      ID = (String) serviceRefs[index - 1].getProperty("UPnP.device.UDN");
    } catch (Exception e) {
      writer.println("Invalid(or missing) argument.");
      return -3;
    }
    return listenToDeviceById(ID);
  }

  public int listenToService(int index) {
    String ID = null;
    try {
      ID = parseId(upnpServiceIds[index - 1]);
    } catch (Exception e) {
      writer.println("Please input a valid service index.");
      return -3;
    }
    return listenToServiceById(ID);
  }

  public int listenToSelectedDevice() {
    if (selectedDeviceServRef == null) {
      writer.println("No device selected. (Or selected device disappeared).");
      return -3;
    }

    final String ID = (String) selectedDeviceServRef.getProperty("UPnP.device.UDN");
    return listenToDeviceById(ID);
  }

  /*
   * UDN is used for ID
   */
  private int listenToDeviceById(final String ID) {
    // The counter is raised before findFreeListenerID so its search range already covers the slot
    // being taken.
    numberOfListeners++;

    EventListener listener = new EventListener(writer, "Device Listener for " + ID);
    final Integer listenerID = findFreeListenerID();
    listeners.put(listenerID, listener);

    listenerServRegs.put(listenerID, bc.registerService(UPnPEventListener.class.getName(),
        listener, prepareListenerRegProps("(UPnP.device.UDN=" + ID + ')')));

    return listenerID;
  }

  /*
   * Service id is used to uniquely ID the service
   */
  private int listenToServiceById(final String ID) {
    numberOfListeners++;

    EventListener listener = new EventListener(writer, "Service Listener for " + ID);
    final Integer listenerID = findFreeListenerID();
    listeners.put(listenerID, listener);

    listenerServRegs.put(listenerID,
        bc.registerService(UPnPEventListener.class.getName(),
            listener, prepareListenerRegProps("(UPnP.service.id=" + ID + ')')));

    return listenerID;
  }

  /**
   * Lists listeners id's and accompanying name, if any
   * returns null if there are no registered listeners
   */
  public Hashtable listListeners() {
    if (numberOfListeners == 0) {
      return null;
    }

    Hashtable result = new Hashtable();
    Enumeration keys = listeners.keys();
    // Padding uses the count of listeners, but ids can exceed it after removals, so widths may
    // differ.
    int maxDigitCount = Integer.toString(listeners.size()).length();
    while (keys.hasMoreElements()) {
      Integer i = (Integer) keys.nextElement();
      // Keys are the listener ids themselves, so these indexes are what unregisterListener
      // expects.
      String currentIndex = fillLeadingSpaces(maxDigitCount, i);
      result.put(currentIndex, ((EventListener) listeners.get(i)).name);
    }
    return result;
  }

  public boolean unregisterListener(final int index) {
    final Integer indexRef = new Integer(index);

    // Only ids with a registration are removed; an unknown id returns false and leaves the count
    // unchanged.
    final ServiceRegistration listenerSReg = (ServiceRegistration) listenerServRegs.remove(indexRef);
    if (null == listenerSReg) return false;

    listenerSReg.unregister();
    listeners.remove(indexRef);

    numberOfListeners--;
    return true;
  }

  public int listenToAll() {
    numberOfListeners++;

    final Integer listenerID = findFreeListenerID();
    EventListener listener = new EventListener(writer, "Listener for all UPnP events");

    listeners.put(listenerID, listener);

    final ServiceRegistration sr = bc.registerService(UPnPEventListener.class.getName(), listener,
        prepareListenerRegProps(FILTER_ALL_UPNP_EVENTS));
    listenerServRegs.put(listenerID, sr);

    return listenerID;
  }

  /**
   * Applies the understanding that when the user selects an UPNPService
   * from a list of several all representing the same device he/she must pass
   * to his/her next command(d, a, e) objects from the same device.
   * In order to understand which from the devices services has been selected
   * we need to have the device selected.
   *
   * @param index - the services' index
   * @return true when succeeds, false otherwise.
   */
  public boolean useService(final int index) {
    // Indexes are 1-based; index 0 or below passes this check and fails at the array access below.
    if (upnpServiceIds == null || selectedDeviceServRef == null
        || upnpServiceIds.length < index) return false;

    usedService = null; //use service can be applied several times on the same device
    actions = null; //=> remove the old service, with its actions and state vars
    stateVars = null;
    if (selectedDevice == null) getSelected(); //got once per selection; cleanSelected releases it

    // upnpServiceIds may come from getAllContextServices over several devices, but lookup is done
    // only on the selected device, so a service id not on that device leaves usedService null,
    // which is reported as a failure.
    final String ID = parseId(upnpServiceIds[index - 1]);
    usedService = selectedDevice.getService(ID);

    return usedService != null;
  }

  public Hashtable getActions() {
    if (usedService == null) return null;

    Hashtable result = new Hashtable();
    actions = usedService.getActions();
    if (actions == null || actions.length == 0) return null;

    int maxDigitCount = Integer.toString(actions.length).length();
    for (int i = 1; i <= actions.length; i++) {
      final String currentIndex = fillLeadingSpaces(maxDigitCount, i);
      result.put(currentIndex, actions[i - 1].getName());
    }
    return result;
  }

  public Hashtable getActionInfo(int index) {
    // Index is 1-based; the null check guards an empty slot in the array from the service.
    if (actions == null || actions.length < index || actions[index - 1] == null) return null;

    UPnPAction action = actions[index - 1];
    Hashtable result = new Hashtable();

    result.put("Name :", action.getName());

    final String[] argNames = action.getInputArgumentNames();
    if (argNames != null && argNames.length > 0) {
      for (int i = 0; i < argNames.length; i++) {
        // Each argument has its own key, numbered from 1.
        result.put("{argument " + (i + 1) + "}: ", argNames[i] +
            " associated with var: " +
            action.getStateVariable(argNames[i]).getName() +
            "\n\twhich takes a value of type: " +
            action.getStateVariable(argNames[i]).getUPnPDataType() +
            "\n\t(associated with " +
            action.getStateVariable(argNames[i]).getJavaDataType() + ").");
      }
    }
    return result;
  }

  public Dictionary invokeAction(int index, String[] params) throws Exception {
    if (actions == null || actions.length < index) return null;

    UPnPAction action = actions[index - 1];
    // A params array of length 1 holds only the command itself, so the action is invoked with no
    // arguments.
    if (params.length == 1) {
      return action.invoke(null);
    }

    Dictionary args = new Hashtable();
    String[] argNames = action.getInputArgumentNames();
    int size = argNames.length;
    // params[0] is not an argument, so params must hold exactly one entry per input argument plus
    // one.
    if (params.length - 1 != size) {
      throw new IllegalArgumentException(new StringBuffer()
          .append(MESSAGE_INCORRECT_ACTION1)
          .append(index)
          .append(MESSAGE_INCORRECT_ACTION2).toString());
    }

    for (int i = 1; i <= size; i++) {
      String key = argNames[i - 1];
      Object value = null;
      // Each param after params[0] must look like "name=value" or similar; the value starts one
      // character past the argument name. Argument order in params does not matter, but a name
      // that is a prefix of another name can match the wrong param.
      for (int j = 1; j < size + 1; j++) {
        if (params[j].startsWith(key)) {
          value = parseStringToObj(params[j].substring(key.length() + 1),
              action.getStateVariable(key).getJavaDataType());
          break;
        }
      }
      // parseStringToObj returns null for Java types it does not handle, so such arguments are
      // reported as missing too.
      if (value == null) {
        throw new IllegalArgumentException(MESSAGE_MISSING_ARG + argNames[i - 1]);
      }
      args.put(key, value);
    }
    return action.invoke(args);
  }

  //State vars:
  public Hashtable getStateVars() {
    if (usedService == null) return null;

    Hashtable result = new Hashtable();
    String value;
    stateVars = usedService.getStateVariables();

    // A service with no state variables gives a null array here and would throw.
    int maxDigitCount = Integer.toString(stateVars.length).length();

    for (int i = 1; i <= stateVars.length; i++) {
      value = stateVars[i - 1].getName() + " " +
          stateVars[i - 1].getJavaDataType().getName();

      if (stateVars[i - 1].getMinimum() != null) {
        value += " higher than " + stateVars[i - 1].getMinimum().toString();
      }
      if (stateVars[i - 1].getMaximum() != null) {
        value += " lower than " + stateVars[i - 1].getMaximum().toString();
      }
      final String currentIndex = fillLeadingSpaces(maxDigitCount, i);
      result.put(currentIndex, value);
    }
    return result;
  }

  /*
   * Tries to update the serviceRefs array.
   * Depending on the selectedDeviceServRef object.
   */
  private void refresh() {
    if (selectedDeviceServRef == null) {
      getRoot();
    } else {
      // Re-selecting by UDN rebuilds serviceRefs as the selected device's children.
      selectDevice((String) selectedDeviceServRef.getProperty("UPnP.device.UDN"));
    }
  }


  /**
   * Cleans selections...serviceRefs arr are left unaffected.
   */
  public void cleanSelected() {
    // Releases the device only if getSelected actually fetched it, keeping getService and
    // ungetService calls paired.
    if (selectedDevice != null && selectedDeviceServRef != null) bc.ungetService(selectedDeviceServRef);
    selectedDevice = null;
    cleanServices();
  }

  /**
   * Only used internally when processing a request for services.
   *
   * @return selected device service object
   */
  public UPnPDevice getSelected() {
    if (selectedDeviceServRef == null) return null;
    selectedDevice = (UPnPDevice) bc.getService(selectedDeviceServRef);
    return selectedDevice;
  }

  public void clean() {
    Enumeration keys = listenerServRegs.keys();
    // Listeners stay in the maps; the tables are not cleared here.
    while (keys.hasMoreElements()) {
      ((ServiceRegistration) listenerServRegs.get(keys.nextElement())).unregister();
    }
    cleanSelected();
    // Closing the tracker makes later control-point lookups return null.
    upnpCPTracker.close();
  }

  public void removeIndexedDevice(final int index) {
    final UPnPControlPoint upnpCP = getUPnPControlPoint();
    if (null == upnpCP) return;

    //update serviceRefs
    if (serviceRefs == null) refresh();
    if (serviceRefs == null) {
      writer.println(MESSAGE_NO_DEVICE);
      return;
    }

    ServiceReference sref;
    try {
      sref = serviceRefs[index - 1];
    } catch (IndexOutOfBoundsException e) {
      writer.println(MESSAGE_NO_DEVICE);
      return;
    }

    final String UDN = (String) sref.getProperty("UPnP.device.UDN");

    upnpCP.forceRemoveDeviceFromCache(UDN);
  }

  public void forceSearch() {
    final UPnPControlPoint upnpCP = getUPnPControlPoint();
    if (null == upnpCP) return;

    upnpCP.forceSearch();
    writer.println(MESSAGE_SEND_MSEARCH);
  }

  private Dictionary prepareListenerRegProps(final String filterStr) {
    Filter filter = null;
    try {
      filter = bc.createFilter(filterStr);
    } catch (InvalidSyntaxException ise) {
      // The filter string was not correct - for whatever reason
      writer.println("Error while executing command: ");
      ise.printStackTrace(writer);
      // Failure is rethrown unchecked after printing so the caller does not register the listener.
      throw new IllegalStateException(ise.getMessage());
    }

    Dictionary regProps = new Hashtable(1, 1);
    // The UPnP event service matches listeners by this "upnp.filter" property holding a Filter
    // object.
    regProps.put("upnp.filter", filter);
    return regProps;
  }

  private Object parseStringToObj(String str, Class clazz) {
    if (clazz.getName().equals(Integer.class.getName())) {
      return new Integer(Integer.parseInt(str));
    } else if (clazz.getName().equals(Long.class.getName())) {
      return new Long(Long.parseLong(str));
    } else if (clazz.getName().equals(Float.class.getName())) {
      return new Float(Float.parseFloat(str));
    } else if (clazz.getName().equals(Double.class.getName())) {
      return new Double(Double.parseDouble(str));
    } else if (clazz.getName().equals(Character.class.getName())) {
      // An empty string throws StringIndexOutOfBoundsException here.
      return new Character(str.charAt(0));
    } else if (clazz.getName().equals(String.class.getName())) {
      return str;
    } else if (clazz.getName().equals(Boolean.class.getName())) {
      return Boolean.valueOf(str);
    }
    return null;
  }

  //Parses upnp services ID in order to determine the uuid:
  private String parseId(final String ID) {
    final int idx = ID.indexOf("\n Provider");
    // The offset 9 is the length of the "Service: " prefix built in getDeviceServices and
    // getAllContextServices, so the ID is the text between it and "\n Provider". Changing that
    // prefix breaks this parse.
    return ID.substring(9, idx);
  }

  private String indentation(int ind) {
    StringBuffer buff = new StringBuffer();
    // Level 1 gets no tab, level 2 one tab, and so on, before the "/---" marker.
    for (int i = 0; i < ind - 1; i++) {
      buff.append(indentChar);
    }
    buff.append("/---");
    return buff.toString();
  }

  private void cleanServices() {
    upnpServiceIds = null;
    usedService = null;
    actions = null;
    stateVars = null;
  }

  private Integer findFreeListenerID() {
    Integer currentID;
    // With n listeners registered, ids 1..n+1 hold at least one free value, so the loop always
    // finds one while numberOfListeners matches the map size. The -2 result is reached only if
    // those counts drift apart.
    for (int i = 1; i < numberOfListeners + 2; i++) {
      currentID = new Integer(i);
      if (!listeners.containsKey(currentID)) {
        return currentID;
      }
    }
    return NO_FREE_LISTENER_ID;
  }

  public void setWriter(PrintStream writer) {
    this.writer = writer;
  }

  /**Replaces the given filter with a (&)-filter that is more specific.
   *
   * @param deviceFilter the filter to wrap
   * @return more specific filter than the one given.
   */
  private static String wrapDeviceFilter(final String deviceFilter) {
    final StringBuffer filterWrapper = new StringBuffer();
    // With no filter, every integrity clause is required, so only devices that have all five
    // properties are listed.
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

    //collect the integrity filters missing from the given filter:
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
    // The given filter already names every property, so it is used unchanged.
    if (0 == filterWrapper.length()) {
      return deviceFilter;
    }

    // The missing integrity clauses are wrapped once to close them, then again to join the
    // caller's filter. Example: "(UPnP.device.parentUDN=x)" with all five missing becomes
    // "(&(&(manufacturer=*)...(type=*))(UPnP.device.parentUDN=x))", one closing paren per "(&".
    filterWrapper.insert(0, FILTER_PREFIX_AND);
    //Add (&)-prefix:
    filterWrapper.insert(0, FILTER_PREFIX_AND);
    //Add filter suffix:
    filterWrapper.append(')');
    filterWrapper.append(deviceFilter);
    filterWrapper.append(')');

    return filterWrapper.toString();
  }

  private UPnPControlPoint getUPnPControlPoint() {
    UPnPControlPoint upnpCP = (UPnPControlPoint) upnpCPTracker.getService();
    if (null == upnpCP) {
      writer.println(MESSAGE_NO_CP);
    }

    return upnpCP;
  }

  /**
   * Pads with spaces, not zeros, to maxDigitCount; a number already that wide is returned as is.
   */
  private static String fillLeadingSpaces(int maxDigitCount, int number) {
    String numberStr = Integer.toString(number);
    int leadingSpacesCount = maxDigitCount - numberStr.length();
    if (leadingSpacesCount > 0) {
      StringBuffer currentIndexBuff = new StringBuffer();
      for (int i = 0; i < leadingSpacesCount; i++) {
        currentIndexBuff.append(' ');
      }
      currentIndexBuff.append(numberStr);
      numberStr = currentIndexBuff.toString();
    }
    return numberStr;
  }

  /**
   * Implementation of this method is used in order to sort devices
   * based on their names.
   */
  public int compare(final Object o1, final Object o2) {
    final String firstDeviceName = (String) ((ServiceReference) o1).getProperty("UPnP.device.friendlyName");
    final String secondDeviceName = (String) ((ServiceReference) o2).getProperty("UPnP.device.friendlyName");

    // Throws NullPointerException if a device has no friendlyName; the wrapped filters require one
    // in getDevices, but treeView's selected-device lookup does not.
    return firstDeviceName.compareTo(secondDeviceName);
  }
}
