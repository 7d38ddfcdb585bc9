/*
 * Provides the "wa" console command group for inspecting and editing Wire Admin wires.
 * executeCommand sends list, create and delete requests to doList, doCreate and doDelete. doList
 * chooses an action from the argument count and flags, then either builds an LDAP filter on wire
 * properties for printWires or queries registered Producer and Consumer services. Each wire gets
 * one status bit from getWireStatus, and printWire prints it only if that bit is in the requested
 * mask. The WireAdmin service and BundleContext given to the constructor are shared by every
 * command.
 */
package com.zalnoren.mbs.impl.services.commands.wireadmin;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.wireadmin.Consumer;
import org.osgi.service.wireadmin.Producer;
import org.osgi.service.wireadmin.Wire;
import org.osgi.service.wireadmin.WireAdmin;
import org.osgi.service.wireadmin.WireConstants;

/**
 * Wire Admin functionalities
 * 
 */
public class WACommands implements PluggableCommands {

  /*
   * Consumer and Producer services are registered but the Wire is in connected
   * state.
   */
  private static final int CONNECTED_BOTH = 0x1;
  /**
   * Each status is a separate bit, so a caller can OR several into one mask and printWire can test
   * membership with a single AND.
   */
  private static final int CONNECTED_PRODUCER = 0x2;
  private static final int CONNECTED_CONSUMER = 0x4;
  private static final int CONNECTED_NO = 0x8;
  /**
   * 0xf is the OR of all four status bits, so this mask lets every wire through.
   */
  private static final int ALL = 0xf;
  private final WireAdmin wireAdmin;
  private final BundleContext bc;

  /**
   * Constructs a WACommands object
   * @param wac the WireAdmin service object
   * @param bc bundle context
   */
  public WACommands(WireAdmin wac, BundleContext bc) {
    wireAdmin = wac;
    this.bc = bc;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#getCommandsInfo()
   */
  public CommandInfo[] getCommandsInfo() {
    // Each CommandInfo takes the aliases, a description, and an array that alternates usage syntax
    // with its explanation; create's optional filter comes first, which shifts the two PIDs one
    // position right.
    return new CommandInfo[] {
      new CommandInfo(new String[] {"list", "ls"}, Messages.CMD_LIST_DESCR,
                      new String[] {"[-p]", Messages.CMD_LIST_P, "[-c]", Messages.CMD_LIST_C, "[-p PID]",
                                    Messages.CMD_LIST_P_PID, "[-c PID]", Messages.CMD_LIST_C_PID,
                                    "[-d -p PID]", Messages.CMD_LIST_D_P_PID,
                                    "[-d -c PID]", Messages.CMD_LIST_D_C_PID, "[-i -p PID]",
                                    Messages.CMD_LIST_I_P_PID, "[-i -c PID]", Messages.CMD_LIST_I_C_PID,
                                    "[-w PID]", Messages.CMD_LIST_W_PID}),
      new CommandInfo(new String[] {"create", "c"}, Messages.CMD_CREATE_DESCR,
                      new String[] {"[LDAP_FILTER]", Messages.CMD_CREATE_LDAP, "PID",
                                    Messages.CMD_CREATE_PRODUCER, "PID", Messages.CMD_CREATE_CONSUMER}),
      new CommandInfo(new String[] {"delete", "d"}, Messages.CMD_DEL_DESCR,
                      new String[] {"PID", Messages.CMD_DEL_PID}),};
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#executeCommand(java.lang.String,
   *      java.lang.String[], java.io.PrintStream)
   */
  public void executeCommand(String command, String[] params, PrintStream writer) {
    // Names are compared case-sensitively, and "c" here means create, not a consumer flag.
    if (command.equals("ls") || command.equals("list")) {
      doList(writer, params);
    } else if (command.equals("create") || command.equals("c")) {
      doCreate(params, writer);
    } else if (command.equals("delete") || command.equals("d")) {
      doDelete(params, writer);
    } else {
      writer.println(Messages.CMD_UNKNOWN_COMMAND);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupHelpMessage()
   */
  public String getGroupHelpMessage() {
    return Messages.CMD_GROUP_DESCRIPTION;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupName()
   */
  public String getGroupName() {
    return "wa";
  }

  /*
   * separate the list commands with parameters
   */
  private void doList(PrintStream writer, String[] params) {
    if (params == null || params.length == 0) {
      // With no arguments the filter is null, which Wire Admin treats as matching every wire, and
      // ALL accepts any status.
      printWires((String) null, writer, ALL, false);
    } else {
      // One argument is a bare flag, two are a flag plus a PID, and three are two flags plus a
      // PID; the PID is always last.
      switch (params.length) {
        case 1 : {
          // The false argument makes contains scan the whole array, since there is no PID to skip.
          if (contains(params, "-p", false)) {
            listPids(writer, true);
          } else if (contains(params, "-c", false)) {
            listPids(writer, false);
          } else {
            writer.println(Messages.CMD_INVAL_PARAMS_MSG);
          }
          break;
        }
        case 2 : {
          // The true argument keeps the trailing PID out of the scan, so for {"-p", "-c"} only
          // "-p" is seen as a flag.
          if (contains(params, "-p", true)) {
            printWires(true, params[1], writer, ALL, false);
          } else if (contains(params, "-c", true)) {
            printWires(false, params[1], writer, ALL, false);
          } else if (contains(params, "-w", true)) {
            // The filter selects a wire by its own PID, and printProps true also prints the wire's
            // other properties.
            printWires("(" + WireConstants.WIREADMIN_PID + "=" + params[1] + ")", writer, ALL, true);
          } else {
            writer.println(Messages.CMD_INVAL_PARAMS_MSG);
          }
          break;
        }
        case 3 : {
          if (contains(params, "-d", true)) {
            if (contains(params, "-p", true)) {
              // With -d only wires in the CONNECTED_PRODUCER state pass, which getWireStatus
              // returns for an unconnected wire whose producer alone is registered.
              printWires(true, params[2], writer, CONNECTED_PRODUCER, false);
            } else if (contains(params, "-c", true)) {
              // getWireStatus checks the producer first, so a wire passes here only when it is not
              // connected, its producer is not registered and its consumer is.
              printWires(false, params[2], writer, CONNECTED_CONSUMER, false);
            } else {
              writer.println(Messages.CMD_INVAL_PARAMS_MSG);
            }
          } else if (contains(params, "-i", true)) {
            if (contains(params, "-p", true)) {
              // The -i form prints one service's properties and its wires, not a wire list.
              listServices(writer, params[2], true);
            } else if (contains(params, "-c", true)) {
              listServices(writer, params[2], false);
            } else {
              writer.println(Messages.CMD_INVAL_PARAMS_MSG);
            }
          }
          break;
        }
        default : {
          // Four or more arguments never match a form.
          writer.println(Messages.CMD_INVAL_PARAMS_MSG);
        }
      }
    }
  }

  /**
   * @return true if in params array contains what param. isLastPID should be
   *         true if last param in params is the last PID
   */
  private static boolean contains(String[] params, String what, boolean isLastPID) {
    // Returns true if what appears among the flag positions; with isLastPID the final element is
    // treated as a PID and not scanned.
    int epos;

    if (params == null || what == null) {
      return false;
    }

    // shouldn't count last PID as new param
    epos = isLastPID ? params.length - 2 : params.length - 1;

    for (; epos >= 0; epos--) {
      if (what.equals(params[epos])) {
        return true;
      }
    }

    return false;
  }

  /*
   * helper method for printing producers and consumers
   */
  private void printWires(boolean isProducer, String pid, PrintStream writer, int wiresStatus,
                          boolean printAllWireProps) {

    String filter = null;

    // A null pid leaves the filter null, so every wire is listed.
    if (pid != null) {

      if (isProducer) {
        // The PID is inserted without escaping, so a PID containing parentheses makes the filter
        // invalid, and printWires then reports CMD_INVALID_PID; a PID of p1 yields "(" +
        // WIREADMIN_PRODUCER_PID + "=p1)".
        filter = '(' + WireConstants.WIREADMIN_PRODUCER_PID + '=' + pid + ')';
      } else {
        filter = '(' + WireConstants.WIREADMIN_CONSUMER_PID + '=' + pid + ')';
      }
    }

    printWires(filter, writer, wiresStatus, printAllWireProps);
  }

  private void printWires(String filter, PrintStream writer, int wiresStatus, boolean printProps) {

    Wire[] wires = null;
    try {
      // Wire Admin returns null when no wire matches, which the check below handles together with
      // an empty array.
      wires = wireAdmin.getWires(filter);
    } catch (InvalidSyntaxException ise) {
      writer.println(Messages.CMD_INVALID_PID);
      return;
    }

    if (wires == null || wires.length == 0) {
      writer.println(Messages.CMD_NOT_FOUND);
    } else {
      for (int i = 0; i < wires.length; i++) {
        printWire(writer, wires[i], wiresStatus, printProps);
      }
    }
  }

  private void printWire(PrintStream writer, Wire wire, int status, boolean printProps) {
    int currentStatus = getWireStatus(wire);

    // check the coded status
    if ((status & currentStatus) == currentStatus) {
      Dictionary props = wire.getProperties();

      // The three identifying properties come first; any that are absent print nothing.
      printProperty(writer, props, WireConstants.WIREADMIN_PID);
      printProperty(writer, props, WireConstants.WIREADMIN_PRODUCER_PID);
      printProperty(writer, props, WireConstants.WIREADMIN_CONSUMER_PID);

      writer.print(Messages.CMD_STATUS);
      writer.println(getStatus(currentStatus));

      if (printProps) {
        String key;

        Enumeration en = props.keys();
        while (en.hasMoreElements()) {
          key = (String) en.nextElement();

          // The identifying keys were already printed above, and service.pid is never printed.
          if (!key.equals(WireConstants.WIREADMIN_PID) && !key.equals(WireConstants.WIREADMIN_PRODUCER_PID)
              && !key.equals(WireConstants.WIREADMIN_CONSUMER_PID)
              && !key.equals(Constants.SERVICE_PID)) {
            printProperty(writer, props, key);
          }
        }
      }
      // The blank line separates one wire's block from the next.
      writer.println();
    }
  }

  private int getWireStatus(Wire wire) {

    Dictionary props = wire.getProperties();

    // Checks run in order: a connected wire is CONNECTED_BOTH; otherwise the status tells which
    // of the producer and consumer services with the wire's PIDs is registered.
    if (wire.isConnected()) {
      return CONNECTED_BOTH;
    }
    // Because the producer is checked first, an unconnected wire whose producer and consumer are
    // both registered is reported as CONNECTED_PRODUCER.
    if (isRegistered(Producer.class, props.get(WireConstants.WIREADMIN_PRODUCER_PID))) {
      return CONNECTED_PRODUCER;
    }
    if (isRegistered(Consumer.class, props.get(WireConstants.WIREADMIN_CONSUMER_PID))) {
      return CONNECTED_CONSUMER;
    }

    return CONNECTED_NO;
  }

  private boolean isRegistered(Class clazz, Object pid) {
    try {
      // A non-null reference array means at least one matching service is registered; the pid is
      // joined as text, so a missing PID property is searched as "null".
      return bc.getServiceReferences(clazz.getName(), "(" + Constants.SERVICE_PID + "=" + pid + ")") != null;
    } catch (InvalidSyntaxException ise) {
      // A malformed filter, for example from a PID containing parentheses, counts as not
      // registered.
      return false;
    }
  }

  /**
   * Maps one status bit to its message; any other value, such as a combined mask, yields the
   * unknown-status text.
   */
  private static String getStatus(int wiresStatus) {
    String status;

    switch (wiresStatus) {
      case CONNECTED_BOTH : {
        status = Messages.CMD_STATUS_CONNECTED;
        break;
      }
      case CONNECTED_PRODUCER : {
        status = Messages.CMD_STATUS_CONNECTED_PRODUCER;
        break;
      }
      case CONNECTED_CONSUMER : {
        status = Messages.CMD_STATUS_CONNECTED_CONSUMER;
        break;
      }
      case CONNECTED_NO : {
        status = Messages.CMD_STATUS_CONNECTED_NO;
        break;
      }
      default: {
        status = Messages.CMD_STATUS_UNKNOWN;
      }
    }
    return status;
  }

  /**
   * helper method for listing all producers/consumers
   */
  private void listPids(PrintStream writer, boolean isProducer) {

    ServiceReference[] sRefs = null;

    String clazz = isProducer ? Producer.class.getName() : Consumer.class.getName();

    try {
      // A null filter cannot fail to parse, so the exception is ignored.
      sRefs = bc.getServiceReferences(clazz, null);
    } catch (InvalidSyntaxException ise) {
      // no filter
    }

    if (sRefs == null || sRefs.length == 0) {
      writer.println(Messages.CMD_NO_SERVICES);
    } else {
      for (int i = 0; i < sRefs.length; i++) {
        // A service without a service.pid property prints as "null".
        writer.println(sRefs[i].getProperty(Constants.SERVICE_PID));
      }
    }
  }

  /*
   * helper method for info of producers and consumers
   */
  private void listServices(PrintStream writer, String param, boolean isProducer) {

    // doList always passes params[2], so this fallback runs only if that element is null.
    if (param == null) {
      listPids(writer, isProducer);
      return;
    }

    ServiceReference[] sRefs = null;

    String clazz = isProducer ? Producer.class.getName() : Consumer.class.getName();

    try {
      sRefs = bc.getServiceReferences(clazz, '(' + Constants.SERVICE_PID + '=' + param + ')');
    } catch (InvalidSyntaxException ise) {
      writer.println(Messages.CMD_INVALID_PID);
      return;
    }

    if (sRefs == null || sRefs.length == 0) {
      writer.println(Messages.CMD_NO_SERVICES);
    } else {
      for (int i = 0; i < sRefs.length; i++) {

        if (isProducer) {
          // Each property is printed only if the service sets it.
          printProperty(writer, sRefs[i], WireConstants.WIREADMIN_PRODUCER_FLAVORS);
          printProperty(writer, sRefs[i], WireConstants.WIREADMIN_PRODUCER_SCOPE);
          printProperty(writer, sRefs[i], WireConstants.WIREADMIN_PRODUCER_COMPOSITE);
        } else {
          printProperty(writer, sRefs[i], WireConstants.WIREADMIN_CONSUMER_FLAVORS);
          printProperty(writer, sRefs[i], WireConstants.WIREADMIN_CONSUMER_SCOPE);
          printProperty(writer, sRefs[i], WireConstants.WIREADMIN_CONSUMER_COMPOSITE);
        }

        Wire[] wires = null;
        String filter = null;

        if (isProducer) {
          // Wires are looked up by the PID argument, so every matching reference shows the same
          // wire list.
          filter = '(' + WireConstants.WIREADMIN_PRODUCER_PID + '=' + param + ')';
        } else {
          filter = '(' + WireConstants.WIREADMIN_CONSUMER_PID + '=' + param + ')';
        }

        try {
          wires = wireAdmin.getWires(filter);
        } catch (InvalidSyntaxException ise) {
          // the wire list is simply not printed
        }

        if (wires != null && wires.length > 0) {
          writer.println(Messages.CMD_CONNECTED_TO);

          for (int k = 0; k < wires.length; k++) {
            Dictionary prop = wires[k].getProperties();

            // Each line shows the wire's PID followed by the PID at the wire's other end.
            writer.print(prop.get(WireConstants.WIREADMIN_PID));
            writer.print(' ');

            if (isProducer) {
              writer.print(Messages.CMD_CONSUMER_IS);
              writer.println(prop.get(WireConstants.WIREADMIN_CONSUMER_PID));
            } else {
              writer.print(Messages.CMD_PRODUCER_IS);
              writer.println(prop.get(WireConstants.WIREADMIN_PRODUCER_PID));
            }
          }
        }
        // The blank line separates services.
        writer.println();
      }
    }
  }

  /**
   * Does nothing for a null reference or key; otherwise prints the property through print.
   */
  private static void printProperty(PrintStream writer, ServiceReference ref, String key) {
    if (ref == null || key == null) {
      return;
    }
    print(writer, ref.getProperty(key), key);
  }

  /**
   * The Dictionary counterpart of the overload above, with the same null handling.
   */
  private static void printProperty(PrintStream writer, Dictionary d, String key) {
    if (d == null || key == null) {
      return;
    }
    print(writer, d.get(key), key);
  }

  /**
   * A null value prints nothing; a scalar prints as "key: value", and an array prints "key:"
   * followed by one element per line, each indented two spaces.
   */
  private static void print(PrintStream writer, Object obj, String key) {
    if (obj == null) {
      return;
    }

    writer.print(key);

    if (!obj.getClass().isArray()) {
      writer.print(':');
      writer.print(' ');
      writer.println(obj);
    } else {
      writer.println(':');

      Object[] oa = (Object[]) obj;
      for (int i = 0; i < oa.length; i++) {
        writer.print(' ');
        writer.print(' ');
        writer.println(oa[i]);
      }
    }
  }

  /*
   * does the work for creating new wires
   */
  private void doCreate(String[] params, PrintStream writer) {
    // Valid forms are "producer consumer" and "filter producer consumer"; any other argument count
    // is rejected.
    if (params == null || params.length < 2 || params.length > 3) {
      writer.println(Messages.CMD_INVAL_PARAMS_MSG);
    } else {
      if (params.length == 2) {
        Hashtable props = new Hashtable(7, 1);
        // The wire is created with no extra properties; createWire's result is not used, and
        // nothing is printed on success.
        wireAdmin.createWire(params[0], params[1], props);
      } else {
        Hashtable props = new Hashtable(8, 1);
        // The first of three arguments is stored as the wire's filter property, and the two PIDs
        // shift to indexes 1 and 2.
        props.put(WireConstants.WIREADMIN_FILTER, params[0]);
        wireAdmin.createWire(params[1], params[2], props);
      }
    }
  }

  /*
   * does the work for disconnecting
   */
  private void doDelete(String[] params, PrintStream writer) {
    if (params == null || params.length != 1) {
      writer.println(Messages.CMD_INVAL_PARAMS_MSG);
    } else {
      Wire[] toDisconnect = null;
      try {
        // The raw argument is put into the filter, so a malformed PID causes
        // InvalidSyntaxException.
        toDisconnect = wireAdmin.getWires('(' + WireConstants.WIREADMIN_PID + '=' + params[0] + ')');
      } catch (InvalidSyntaxException ise) {
        writer.println(NLS.fmt(Messages.CMD_INVALID_WIREADMIN_PID, params[0]));
        return;
      }

      // getWires returns null when nothing matches; when several wires match, only the first one
      // returned is deleted.
      if (toDisconnect == null) {
        writer.println(NLS.fmt(Messages.CMD_NO_WIRE, params[0]));
      } else {
        wireAdmin.deleteWire(toDisconnect[0]);
        writer.println(Messages.CMD_DELETED_WIRE);
      }
    }
  }
}
