/*
 * Constant strings for the HTTP Service commands; HttpCommands prints ALIAS_TABLE_HEADER before
 * the alias rows and uses SERVLET_REGISTRATION wherever a registration has no resource path.
 */
package com.zalnoren.mbs.impl.services.commands.http;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Externalized messages for HTTP Service commands.
 * 
 */
public final class Messages extends NLS {

  public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.commands.http.messages"; //$NON-NLS-1$
  public static final String LOCALE = ""; //$NON-NLS-1$
  
  /**
   * Private, so the class cannot be instantiated from outside; it is only a holder of constants.
   */
  private Messages() {
  }

  public static final String GROUP_DESCR = "Holds the HTTP Service commands";
  public static final String LS_R_DESCR = "Shows the list of alias registrations sorted by resource path";
  public static final String INVALID_PARAM = "Unsupported parameter:";
  /**
   * Replaces a null resource path both when sorting by resource path and when printing, so servlet
   * registrations sort by this text.
   */
  public static final String SERVLET_REGISTRATION = "Servlet Registration";
  public static final String LS_B_DESCR = "Shows the list of alias registrations sorted by id of bundle owner";
  public static final String NO_COMMAND = "No such command!";
  public static final String LS_A_DESCR = "Shows the list of alias registrations sorted by alias";
  /**
   * The Alias heading is padded to 24 characters, the width printAliasRegistrations pads each
   * alias to.
   */
  public static final String ALIAS_TABLE_HEADER = "\nAlias                   Resource Path                                 Bundle\n----------------------------------------------------------------------------\n";
  public static final String LS_DESCR = "Prints all aliases, registered in the Http Service";
  
}
