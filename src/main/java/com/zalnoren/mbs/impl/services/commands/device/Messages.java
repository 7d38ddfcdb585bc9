/*
 * Holds the fixed English texts that the device manager's shell commands, log lines and error
 * reports use, as public string constants on a class that extends NLS. Every field is a static
 * final String set from a literal, so each is a compile-time constant that Java copies into any
 * class reading it; changing a text means recompiling those readers. Texts with numbered
 * placeholders such as {0} take their arguments by position. The others are used as they are or
 * have details placed after them.
 */
package com.zalnoren.mbs.impl.services.commands.device;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Final, with only a private constructor, so the class cannot be subclassed or created and serves
 * purely as a holder of static texts.
 */
public final class Messages extends NLS {
  /**
   * Formed from this class's own package name followed by a messages segment, so moving the class
   * to another package leaves this value naming the old location unless it is edited too.
   */
  public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.commands.device.messages";
  public static final String LOCALE = "";
  
  /**
   * Private so that no instance is ever made; all members are static.
   */
  private Messages() {}
  
  /**
   * Two arguments: {0} is the device and {1} the driver ID that will be searched next.
   */
  public static final String SEARCHING_REFINING_DRIVER = "[DM] Refining Driver found for Device {0}. Driver with ID {1} will be searched.";

  public static final String ERROR_IN_CHECK_ATTACHER = "[DM] Error in checkAttacher";

  /**
   * The escaped double quotes print around the driver text put in {0}.
   */
  public static final String FAIL_TO_UNINSTALL = "[DM] Failed to UNINSTALL driver \"{0}\"";

  public static final String COMMAND_FAILED = "Exception: Could not execute the command : {0}";

  /**
   * Three arguments in order: the missing property name, the driver, and the value that is used
   * instead.
   */
  public static final String MISSING_PROP = "[DM] Service property \"{0}\" missing in driver \"{1}\", so \"{2}\" is used.";

  public static final String NO_ATTACH_LOGGER = "AttachLogger does not exist!";

  public static final String DEVICE_ATTACHED_TO = "  Attached To:";

  public static final String INIT_LOG_TOOK = "[DeviceManagerActivator] Init log and reading system properties";

  /**
   * Eight arguments, {0} to {7}. Each label sits on its own line, so a caller passing fewer values
   * leaves the later labels without filled values.
   */
  public static final String DEV_INFO_TEMPLATE = "{0} DEVICE : {1}\nPID : {2}\nDriver ID : {3}\nBundle ID : {4}\nCategory : {5}\nDescription : {6}\nSerial : {7}\n";

  public static final String DRIVER_SELECTORR_UNINSTALLED = "[DM] DRIVER SELECTOR UNINSTALLED";

  public static final String ERROR_IN_ATTACH = "[DM] Exception during the attaching of Device {0} to Driver {1}";

  /**
   * Three arguments, {0} to {2}. The text ends in a newline and a space, so entries printed one
   * after another are separated by a blank-looking line.
   */
  public static final String LOCATORS_TEMPLATE = "{0}. {1}\nBundle ID: {2}\n ";

  public static final String NO_DRIVER_LOCATORS = "There are no driver locators registered in framework.";

  public static final String DB_DEL_ERROR = "[DM] AL.removeDriverInstalledByDM error";

  /**
   * Five arguments, {0} to {4}. The labels are padded with spaces so the colons line up in a
   * column when printed; keep the padding when renaming a label.
   */
  public static final String INFO_TEMPLATE = "devicem.idledriver.uninstall.timeout   : {0} ms\ndevicem.check.dirty.drivers            : {1}\ndevicem.unlog.attachments              : {2}\ndevicem.check.locators.identical.drvid : {3}\ninstalled driver bundles                   : {4}\n";

  public static final String NO_COMMAND = "No such command: {0}";

  public static final String ATTACHMENT_THREAD_NAME = "Device Attachment Thread";

  public static final String TIMEOUT_PROCESSING_EVENT = "[DM AttachmentThread] Timeout while processing event - starting new attachment thread.";

  public static final String FAIL_TO_GET_DEVICES = "[DM Container] Failed to get devices.";

  public static final String CREATE_NEW_THREAD_FROM_OLD = "[DM AttachmentThread] Creating new Attachment thread from old one.";

  /**
   * One argument, the driver ID, like DRIVER_FOUND below but stating that the driver is already
   * installed.
   */
  public static final String DRIVER_ALREADY_INSTALLED = "[DM] The Driver for ID {0} is already installed.";

  public static final String NO_DRIVERS = "There aren't any drivers registered in framework.";

  public static final String DM_LISTENER_FOUND_IN_FW = "[DM] DEVICE MANAGER LISTENER FOUND IN FRAMEWORK";

  public static final String CREATE_NEW_THREAD = "[DM AttachmentThread] Creating new Attachment thread.";

  public static final String ATTACH_LOGS_DESCR = "Prints all attached logs from the log file";

  /**
   * Has no placeholder. The trailing colon leaves the text open for a detail placed after it.
   */
  public static final String ERROR_LOGGING_ATTACHMENT = "[DM] Error while logging attachment in data file:";

  public static final String NO_ATTACHMENTS_FOUND = "There are no attachments.";

  public static final String GROUP_DESCR = "Holds the Device Manager Service commands";

  public static final String FAIL_TO_GET_SELECTORS = "[DM Container] Failed to get selectors.";

  public static final String DRIVER_SELECTOR_FOUND_IN_FW = "[DM] DRIVER SELECTOR FOUND IN FRAMEWORK";

  public static final String END_START = "[DeviceManagerActivator] [END - start method]: ";

  public static final String FAIL_TO_GET_DM_LISTENER = "[DM Container] Failed to get device manager listener service";

  public static final String DRIVER_INSTALLED = "[DM] Driver \"{0}\" installed by ME";

  public static final String NO_DRIVER_FOR = "[DM] Cannot find driver for Device {0}";

  public static final String DRIVER_LOCATOR_INSTALLED = "[DM] DRIVER LOCATOR INSTALLED";

  public static final String ERROR_READING_DB = "[DM] getAttachmentsLog - DB error";

  public static final String ERROR_ATTACHING = "[DM] Unexpected error during device attachment ";

  /**
   * One argument, {0}, the device whose driver search begins.
   */
  public static final String STARTING_SEARCH_FOR = "[DM DriverFinder] Staring driver search for device {0}";

  public static final String DRIVER_REGISTER_NO_DEVICES = "driver registered no devices";

  public static final String DRIVER_FOUND = "[DM] Device driver for ID {0} was found.";

  public static final String DRIVER_LOCATOR_FOUND_IN_FW = "[DM] DRIVER LOCATOR FOUND IN FRAMEWORK";

  public static final String FAIL_TO_GET_LOCATORS = "[DM Container] Failed to get locators.";

  public static final String FAIL_TO_CREATE_DB = "[DM] Could not get custom DB!";

  public static final String ATTACH_SUCCESS = "[DM] Attaching of Device {0} to Driver {1} is completed successfully.";

  /**
   * One argument, the rejected value. The text itself states the lower bound of 500, so it must be
   * edited by hand if that bound changes.
   */
  public static final String INVALID_TIMEOUT_PROP = "[DM] devicem.idle.timeout configuration property has incorrect value: {0}. It must be >=500";

  public static final String DB_WRITE_ERROR = "[DM] AL.driverInstalledByDM error";

  public static final String DEVR_DESCR = "Prints all registered drivers and devices registered by them";

  public static final String INFO_DESCR = "Shows the current values of the device manager configuration";

  public static final String FAIL_TO_UNINSTALL_BUNDLE = "[DM] Cannot uninstall bundle for driver with ID {0}";

  public static final String DEVICE_INSTALLED = "[DM] DEVICE INSTALLED: {0}";

  public static final String NO_DEVICES = "There are no devices registered in framework.";

  /**
   * Like ERROR_LOGGING_ATTACHMENT, ends in a colon with no placeholder, so any detail follows the
   * text.
   */
  public static final String ERROR_READING_DATA_FILE = "[DM] Error while reading data file:";

  public static final String STOPPING_IDLE_THREAD = "[DM AttachmentThread] Stopping attachment thread because of staying idle.";

  /**
   * Two arguments: {0} is the driver and {1} the device, the reverse of the order used in
   * ERROR_IN_ATTACH and ATTACH_SUCCESS.
   */
  public static final String DRIVER_ATTACHED = "[DM] ATTACHED DRIVER: {0} TO DEVICE: {1} (using log info).";

  public static final String STARTING_DM = "[DeviceManagerActivator] Starting Device Manager";

  public static final String DRIVER_ATTACHED_TO = "driver attached to: ";

  public static final String FAIL_TO_GET_DRIVERS = "[DM Container] Failed to get drivers.";

  public static final String ERROR_UNLOGGING_ATTACHMENT = "[DM] Error while unlogging attachment in data file:";

  public static final String ERROR_STORING_IN_DB = "[DM] Error while logging attachment in DB";

  public static final String REGISTERING_MANAGED_SERVICE = "[DeviceManagerActivator] Registering managed service";

  public static final String DRIVER_REGISTERED = "driver registered:";

  public static final String DRIVER_INSTALLED_NO_ID = "[DM] DRIVER INSTALLED (missing DRIVER_ID): {0} ";

  /**
   * Two arguments: the device and its current state. It pairs with SKIPPING_NOT_IDLE_DEVICE, which
   * takes the same two arguments.
   */
  public static final String PROCESSING_IDLE_DEVICE = "Processing IDLE device {0}. Device state is {1}";

  public static final String NO_ATTACHMENTS = "No attachments are done by the Device Manager.";

  public static final String INVALID_PARAMETER = "Exception: Incorrect parameter!";

  /**
   * Two arguments: {0} the device PID and {1} the driver ID, each on its own line.
   */
  public static final String ATTACH_LOG_TEMPLATE = "Device PID: {0}\nDriver  ID: {1}\n";

  public static final String FAIL_TO_CHECK_MATCH_VALUE = "Cannot check the match value for {0}";

  public static final String DEVICE = "   Device: ";

  public static final String DRIVERS_DESCR = "Prints all registered drivers";

  public static final String SET_UNINSTALLED_STATE_TWICE = "Set UNINSTALLED state twice!";

  public static final String DRIVER_NOT_ATTACHED = "driver not attached";

  public static final String DRIVER_INSTALLED_1 = "[DM] DRIVER INSTALLED: {0}";

  public static final String DRIVER_LOCATOR_UNINSTALLED = "[DM] DRIVER LOCATOR UNINSTALLED";

  public static final String INVALID_DRIVER_ID_PROP = "[DM] Error: DRIVER_ID property must be String:";

  public static final String ALREADY_UNINSTALLED = "Driver service is already unistalled.";

  /**
   * Ends in a space with no placeholder, so a state value placed after it reads as a single line.
   */
  public static final String INVALID_DEVICE_STATE = "Incorrect device state: ";

  public static final String DRIVER_UNINSTALLED = "[DM] DRIVER UNINSTALLED: {0}";

  public static final String ERROR_RECEIVING_NOTIFICATION = "Error occurred while receiving notification that a service had a lifecycle change!";

  public static final String LOCATORS_DESCR = "Prints all registered driver locators";

  public static final String ATTACHMENTS_DESCR = "Prints information for all attachments done by the Device Manager";

  public static final String IDLE_DEVICES_DESCR = "Prints all idle devices";

  public static final String UNINSTALLING_DRIVER = "[DM] Uninstalling Driver: {0} ";

  public static final String NO_IDLE_DEVICES = "There are no idle devices in framework.";

  public static final String NO_TIMER = "[DM] Could not get Timer!";

  /**
   * Also ends in a space with no placeholder, ready for the new state value to follow directly.
   */
  public static final String UNSET_UNINSTALLED = "!1.Tried to unset UNINSTALLED state!New state is ";

  public static final String ERROR_GETTING_DRIVER_ID = "[DM] Error getting DRIVER_ID from driver \"{0}\"";

  public static final String ERROR_IN_LOAD = "Unexpected error while loading driver with ID {0}";

  public static final String DRIVER_SELECTOR_INSTALLED = "[DM] DRIVER SELECTOR INSTALLED";

  public static final String ERROR_IN_SEARCH = "Unexpected error while searching for driver";

  public static final String DRIVER_FOUND_IN_FW = "[DM] DRIVER FOUND IN FRAMEWORK";

  public static final String ADDING_FW_LISTENER = "[DeviceManagerActivator] Adding framework listener";

  public static final String DB_READ_ERROR = "[DM] AL.getDriversInstalledByDM error";

  public static final String ERROR_GETTING_PID = "[DM] Error getting SERVICE_PID from device \"{0}\"";

  public static final String ERROR_DURING_DRIVER_MATCH = "[DM] Unexpected error has occurred during driver match";

  /**
   * One argument, {0}, the value used when the selector's service ID is missing.
   */
  public static final String DRIVER_SELECTOR_MISSING = "[DM] DRIVER SELECTOR SERVICE ID MISSING: {0} value is used!";

  /**
   * Six arguments. The placeholders are not in label order: argument 4 fills Service Ranking on
   * the last line and argument 5 fills Service ID before it, so callers must pass the ranking
   * before the service ID.
   */
  public static final String DRIVER_TEMPLATE = "{0} DRIVER_ID: {1} \nInstalled by DM: {2}\nBundle ID: {3}\nService ID: {5}\nService Ranking: {4}\n";

  public static final String DEVICES_DESCR = "Prints all registered devices";

  public static final String FAIL_TO_INVOKE_NO_DRIVER_FOUND = "[DM] can't invoke noDriverFound() on device: {0}";

  /**
   * Same text as NO_DRIVER_FOR, so either constant prints an identical line for the device given
   * in {0}.
   */
  public static final String NO_DRIVER = "[DM] Cannot find driver for Device {0}";

  /**
   * Two arguments, the device and its state, in the same order as PROCESSING_IDLE_DEVICE.
   */
  public static final String SKIPPING_NOT_IDLE_DEVICE = "Skipping not IDLE device {0}. Device state is {1}";

  public static final String DEVICE_FOUND_IN_FW = "[DM] DEVICE FOUND IN FRAMEWORK: {0}";

  /**
   * Has no placeholder; it is the DB counterpart of ERROR_UNLOGGING_ATTACHMENT, which reports the
   * same step for the data file.
   */
  public static final String ERROR_REMOVING_FROM_DB = "[DM] Error while unlogging attachment in DB";
}
