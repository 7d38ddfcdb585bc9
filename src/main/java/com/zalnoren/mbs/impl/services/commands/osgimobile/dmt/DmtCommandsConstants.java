package com.zalnoren.mbs.impl.services.commands.osgimobile.dmt;

/**
 * This class contains some constants used in the osgi.dmt.commands.
 * 
 */
final class DmtCommandsConstants {

  /**
   * The new line and indent string used in print methods.
   * 
   */
  static final String NL_INDENT = "\n   ";

  /**
   * The new line and two indents string used in print methods.
   * 
   */
  static final String NL_INDENT_INDENT = "\n    ";

  /**
   * The private constructor of this class. It is not allowed to create
   * instances of this class.
   * 
   */
  private DmtCommandsConstants() {
  };

  /**
   * Topic names. Relative topics for each DmtEvent action are created with
   * "org/osgi/service/dmt/DmtEvent/" prefix i.e. "org/osgi/service/dmt/DmtEvent/ADDED",
   * "org/osgi/service/dmt/DmtEvent/COPIED" ...
   * 
   */
  static public final String[] ALL_TOPICS = new String[] {
    DmtCommandsConstants.EVENT_TOPIC_ADDED, DmtCommandsConstants.EVENT_TOPIC_COPIED,
    DmtCommandsConstants.EVENT_TOPIC_DELETED, DmtCommandsConstants.EVENT_TOPIC_RENAMED,
    DmtCommandsConstants.EVENT_TOPIC_REPLACED, DmtCommandsConstants.EVENT_TOPIC_OPENED,
    DmtCommandsConstants.EVENT_TOPIC_CLOSED
  };

  /**
   * The separator line.
   * 
   */
  static public final String SEPARATOR_LINE =
      "\n--------------------------------------------------------------------------------\n";

  /**
   * The separator for joined lists of items.
   * 
   */
  static public final String SEPARATOR = ",";

  /**
   * Constant used for matching event by topic.
   * 
   */
  static public final String SESSION_CLOSED = "SESSION_CLOSED";

  /**
   * Constant used for matching event by topic.
   * 
   */
  static public final String RENAMED = "RENAMED";

  /**
   * Constant used for matching event by topic.
   * 
   */
  static public final String REPLACED = "REPLACED";

  /**
   * Constant used for matching event by topic.
   * 
   */
  static public final String SESSION_OPENED = "SESSION_OPENED";

  /**
   * Constant used for matching event by topic.
   * 
   */
  static public final String DELETED = "DELETED";

  /**
   * Constant used for matching event by topic.
   * 
   */
  static public final String COPIED = "COPIED";

  /**
   * Constant used for matching event by topic.
   * 
   */
  static public final String ADDED = "ADDED";

  /**
   * Event property name of the new nodes.
   * 
   */
  static public final String NEWNODES = "newnodes";

  /**
   * Event property name of the nodes.
   * 
   */
  static public final String NODES = "nodes";

  /**
   * Event property name of the session id.
   * 
   */
  static public final String SESSION_ID = "session.id";

  /** The event type of the add DMT event. */
  public static final String EVENT_TOPIC_ADDED =
      "org/osgi/service/dmt/DmtEvent/" + ADDED;

  /** The event type of the copy DMT event. */
  public static final String EVENT_TOPIC_COPIED =
      "org/osgi/service/dmt/DmtEvent/" + COPIED;

  /** The event type of the delete DMT event. */
  public static final String EVENT_TOPIC_DELETED =
      "org/osgi/service/dmt/DmtEvent/" + DELETED;

  /** The event type of the replace DMT event. */
  public static final String EVENT_TOPIC_REPLACED =
      "org/osgi/service/dmt/DmtEvent/" + REPLACED;

  /** The event type of the rename DMT event. */
  public static final String EVENT_TOPIC_RENAMED =
      "org/osgi/service/dmt/DmtEvent/" + RENAMED;

  /**
   * The space before and after column.
   * 
   */
  static public final int COLUMN_SPACE = 3;

  /**
   * The range of the session status
   * column.
   * 
   */
  static public final int SESSION_STATUS_ID_RANGE =
      Integer.toString(Integer.MAX_VALUE).length() + COLUMN_SPACE;

  /** The event type of the DMT session open event. */
  public static final String EVENT_TOPIC_OPENED =
      "org/osgi/service/dmt/DmtEvent/" + SESSION_OPENED;

  /** The event type of the DMT session close event. */
  public static final String EVENT_TOPIC_CLOSED =
      "org/osgi/service/dmt/DmtEvent/" + SESSION_CLOSED;

  /** The property name of the session id event. */
  public static final String EVENT_SESSION_ID_PROPERTY = SESSION_ID;

  /** The property name of the nodes event. */
  public static final String EVENT_NODES_PROPERTY = NODES;
}
