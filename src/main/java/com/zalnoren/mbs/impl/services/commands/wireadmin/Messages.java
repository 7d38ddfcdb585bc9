/*
 * Holds the English text of the wire-admin console commands as public String constants, which
 * WACommands prints as output or passes as help text. Two of the texts carry a {0} placeholder
 * that WACommands fills with NLS.fmt.
 */
package com.zalnoren.mbs.impl.services.commands.wireadmin;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {
  /**
   * Names the properties bundle tied to these messages, in the same package as this class.
   */
  public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.commands.wireadmin.messages";
  public static final String LOCALE = "";

  /**
   * The private constructor blocks instances, so the constants are only reached statically.
   */
  private Messages() {
  }

  /**
   * The CMD_CREATE_* and CMD_LIST_* texts are listed in getCommandsInfo, each right after the
   * usage syntax it explains.
   */
  public static final String CMD_CREATE_LDAP = "LDAP filter to be used for values control";
  public static final String CMD_CREATE_CONSUMER = "The PID of the Consumer service";
  public static final String CMD_CREATE_PRODUCER = "The PID of the Producer service";
  public static final String CMD_CREATE_DESCR = "Creates a wire";
  public static final String CMD_LIST_P = "Shows a list of all registered producers";
  public static final String CMD_LIST_C = "Shows a list of all registered consumers";
  public static final String CMD_LIST_DESCR = "Lists all wires";
  public static final String CMD_DEL_DESCR = "Deletes a wire";
  public static final String CMD_DEL_PID = "The PID of the wire to be deleted";

  public static final String CMD_LIST_P_PID = "Shows a list of all wires connected to the producer with the given PID";
  public static final String CMD_LIST_C_PID = "Shows a list of all wires connected to the consumer with the given PID";
  public static final String CMD_LIST_I_P_PID = "Shows info about the producer with the given PID";
  public static final String CMD_LIST_I_C_PID = "Shows info about the consumer with the given PID";
  public static final String CMD_LIST_W_PID = "Shows info about the wire with the given PID";
  public static final String CMD_LIST_D_P_PID = "Shows a list of all wires connected to the producer with the given PID in wich the consumer service is not registered";
  public static final String CMD_LIST_D_C_PID = "Shows a list of all wires connected to the consumer with the given PID in wich the producer service is not registered";
  /**
   * Printed whenever a command gets the wrong number of arguments or an unexpected flag.
   */
  public static final String CMD_INVAL_PARAMS_MSG = "Invalid parameter(s), type ? for applicable parameters.";
  /**
   * These four texts pair with the status bits of the same suffix in WACommands, so
   * CONNECTED_PRODUCER (producer registered, wire not connected) prints the text saying the
   * consumer is not registered.
   */
  public static final String CMD_STATUS_CONNECTED = "CONNECTED";
  public static final String CMD_STATUS_CONNECTED_CONSUMER = "NOT CONNECTED - PRODUCER IS NOT REGISTERED";
  public static final String CMD_STATUS_CONNECTED_PRODUCER = "NOT CONNECTED - CONSUMER IS NOT REGISTERED";
  public static final String CMD_STATUS_CONNECTED_NO = "NOT CONNECTED - BOTH ARE NOT REGISTERED";
  public static final String CMD_STATUS_UNKNOWN = "UNKNOWN STATUS";
  public static final String CMD_NOT_FOUND = "No valid wire(s) matching the search condition.";
  public static final String CMD_STATUS = "STATUS: ";
  public static final String CMD_NO_SERVICES = "No registered service(s).";
  public static final String CMD_PRODUCER_IS = "Producer is: ";
  public static final String CMD_CONNECTED_TO = "Connected to:";
  public static final String CMD_INVALID_PID = "Invalid PID syntax.";
  public static final String CMD_CONSUMER_IS = "Consumer is: ";
  public static final String CMD_UNKNOWN_COMMAND = "Unknown command. Type help for a list of available commands.";
  public static final String CMD_GROUP_DESCRIPTION = "Holds the Wire Admin Service commands";
  /**
   * The {0} slot receives the raw PID argument when the wire lookup filter is malformed.
   */
  public static final String CMD_INVALID_WIREADMIN_PID = "Invalid wireadmin.pid value: {0}";
  /**
   * The {0} slot receives the PID for which the wire lookup found no wire.
   */
  public static final String CMD_NO_WIRE = "No wire with pid = {0}";
  public static final String CMD_DELETED_WIRE = "Wire is deleted";
}
