package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.util.dmt.DmtUtils;

import java.io.PrintStream;

import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.DmtException;
import org.osgi.service.dmt.DmtSession;
import org.osgi.service.dmt.MetaNode;
import org.osgi.service.dmt.Uri;
import org.osgi.service.monitor.StatusVariable;

/**
 * Static text helpers for the DMT console commands. Every method is stateless; printTree writes
 * straight to the given stream.
 */
public final class DmtCommandsUtil {

  public static final char SEPARATOR_CHARACTER = '-';

  public static final char TITLE_V_SEPARATOR = '|';

  public static final char SV_PATH_SEPARATOR = '/';

  public static final String LINE_SEPARATOR = "------------------------------------";

  public static final String TITLE_H_SEPARATOR = "====================================";

  private static final String LFORMAT = "\t    format : ";

  private static final String LTIME = "\t      time : ";

  private static final String LSIZE = "\t      size : ";

  private static final String LVERS = "\t   version : ";

  private static final String LTITL = "\t     title : ";

  private static final String LTYPE = "\t      type : ";

  private static final String LMETA = "\t  metadata : ";

  private static final String LVALU = "\t     value : ";

  private static final String LDESC = "\tdescription: ";

  private static final String LACL  = "\t       acl : ";

  private static final String TREE_FIELD_SEPARATOR = ") (";

  /**
   * It must match the same type constants as getSVValueString, or a variable's type name and value
   * would disagree.
   */
  public static String getSVTypeAsString(int type) {
    switch (type) {
    case StatusVariable.TYPE_INTEGER:
      return "Integer";
    case StatusVariable.TYPE_FLOAT:
      return "Float";
    case StatusVariable.TYPE_STRING:
      return "String";
    case StatusVariable.TYPE_BOOLEAN:
      return "Boolean";
    default:
      return "Unknown";
    }
  }

  public static String getSVCollectionMethodAsString(int collectionMethod) {
    switch (collectionMethod) {
    case StatusVariable.CM_CC:
      return "Cumulative Counter";
    case StatusVariable.CM_DER:
      return "Discrete Event Registration";
    case StatusVariable.CM_GAUGE:
      return "Gauge";
    case StatusVariable.CM_SI:
      return "Status Inspection";
    default:
      return "Unknown";
    }
  }

  /**
   * An unrecognised type produces a message string instead of an exception, so one odd variable
   * does not stop a listing.
   */
  public static String getSVValueString(StatusVariable sv) {
    switch (sv.getType()) {
    case StatusVariable.TYPE_INTEGER:
      return Integer.toString(sv.getInteger());
    case StatusVariable.TYPE_FLOAT:
      return Float.toString(sv.getFloat());
    case StatusVariable.TYPE_STRING:
      return sv.getString();
    case StatusVariable.TYPE_BOOLEAN:
      return sv.getBoolean() ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
    }
    return "Unknown Status Variable Type!";
  }

  /**
   * Returns string representation for the specified session lock type. The specified session lock type is expected to be
   * one of the DMT session lock types defined in {@link org.osgi.service.dmt.DmtSession}:
   * 
   * <p>
   * {@link org.osgi.service.dmt.DmtSession#LOCK_TYPE_SHARED},
   * {@link org.osgi.service.dmt.DmtSession#LOCK_TYPE_EXCLUSIVE},
   * {@link org.osgi.service.dmt.DmtSession#LOCK_TYPE_ATOMIC}
   * 
   * @param lockType
   *          the lock type of the DMT session
   * @return string representation of the DMT session lock type
   */
  public static String sessionLockTypeToString(int lockType) {
    switch (lockType) {
    case DmtSession.LOCK_TYPE_SHARED:
      return "Shared";
    case DmtSession.LOCK_TYPE_EXCLUSIVE:
      return "Exclusive";
    case DmtSession.LOCK_TYPE_ATOMIC:
      return "Atomic";
    default:
      return "Unknown";
    }
  }

  /**
   * Returns string representation for the specified session state. The specified session state is expected to be one of
   * the DMT session state types defined in {@link org.osgi.service.dmt.DmtSession}:
   * 
   * <p>
   * {@link org.osgi.service.dmt.DmtSession#STATE_CLOSED},
   * {@link org.osgi.service.dmt.DmtSession#STATE_INVALID},
   * {@link org.osgi.service.dmt.DmtSession#STATE_OPEN}
   * 
   * @param state
   *          the state of the DMT session
   * @return string representation of the DMT session state
   */
  public static String sessionStateToString(int state) {
    switch (state) {
    case DmtSession.STATE_OPEN:
      return "Open";
    case DmtSession.STATE_CLOSED:
      return "Closed";
    case DmtSession.STATE_INVALID:
      return "Invalid";
    default:
      return "Unknown";
    }
  }

  /**
   * Returns user friendly string representation, i.e. empty and null strings are represented as <b>NA</b>
   * 
   * @param value
   *          the string value
   * @return string representation of the specified value
   */
  public static String toUserFriendlyString(String value) {
    // A string of only whitespace also becomes "NA". Any other string is returned as given,
    // without trimming.
    return null != value && value.trim().length() != 0 ? value : "NA";
  }

  /**
   * Prints the DMT node root and, depending on the arguments, its children. The tree is traversed in a depth-first mode.
   * The fields of a node are printed in the following order:
   * 
   * <ul>
   * <li>format
   * <li>time
   * <li>title (if title==true)
   * <li>metadata (if meta==true)
   * <li>description (if description==true)
   * <li>ACL (if acl==true) or effective ACL (if eacl==true)
   * <li>type (if type==true)
   * <li>size (leaf nodes, if size==true)
   * <li>version (leaf nodes, if version==true)
   * <li>value (leaf nodes)
   * </ul>
   * 
   * @param session
   *          - an active DMT session used for searching root's children nodes
   * @param max
   *          - maximum node depth
   * @param inset
   *          - tabulation string, correspondingly the child nodes are appended to the parent node tabulation string
   * @param out
   *          - a print stream where printing is performed
   * @param root
   *          - the root node URI
   * @param lastName
   *          - the last segment of the node URI
   * @param size
   *          - whether to print size or not
   * @param title
   *          - whether to print title or not
   * @param type
   *          - whether to print type or not
   * @param version
   *          - whether to print version or not
   * @param meta
   *          - whether to print metadata or not
   * @param acl
   *          - whether to print ACL or not
   * @param eacl
   *          - whether to print the effective ACL or not
   * @param description
   *          - whether to print description or not
   * @param printType
   *          - the output layout: 0 and 1 print one field per line, 2 prints a tree, 3 prints SyncML XML
   * @param printChild
   *          - specifies whether children should be printed
   * @param startRecursion
   *          - true for the top-level call
   * @throws DmtException
   *           thrown if an error occurs and:
   * 
   * <ul>
   * <li>either the specified session is not operational, e. g., closed or invalid.</li>
   * <li>either some session node has not been valid corresponding to the specified root
   * </ul>
   */
  public static void printTree(DmtSession session, int max, String inset, PrintStream out, String root, String lastName, boolean size,
      boolean title, boolean type, boolean version, boolean meta, boolean acl, boolean eacl, boolean description, int printType,
      boolean printChild, boolean startRecursion) throws DmtException {
    // Decides whether size, version and value are printed and whether children are visited.
    boolean leaf = session.isLeafNode(root);
    // A name starting with "./" is used as it is. Any other name is resolved against the session
    // root.
    String canonicName = canonicName(session.getRootUri(), root);
    // Keeps the caller's indent so the closing </Node> in XML mode lines up with its opening tag
    // after inset has grown.
    String oldInset = inset;
    StringBuffer treeBuf = null;
    switch (printType) {
    case 0:
    case 1:
      out.print(canonicName);
      break;
    case 2:
      if (startRecursion) {
        if (leaf) {
          out.print("(");
        }
        out.print(canonicName);
      } else {
        if (leaf) {
          out.print(inset + "\\- (" + lastName);
        } else {
          out.print(inset + "\\- " + lastName);
        }
        inset += "  ";
      }
      // Field text is collected only in tree mode. printField and the block after the value rely
      // on this buffer being non-null in mode 2.
      treeBuf = new StringBuffer();
      break;
    case 3:
      if (startRecursion) {
        out.println("<MgmtTree>");
        out.println("  <VerDTD>1.2</VerDTD>");
        out.println("  <Node>");
        String[] full = Uri.toPath(canonicName);
        // A one-segment URI has no parent, so only NodeName is written and Path is left out.
        if (full.length > 1) {
          String[] parent = DmtUtils.getParentNodeUri(full);
          out.println("    <Path>" + Uri.toUri(parent) + "</Path>");
          out.println("    <NodeName>" + full[full.length - 1] + "</NodeName>");
        } else {
          out.println("    <NodeName>" + canonicName + "</NodeName>");
        }
        inset += "    ";
      } else {
        out.println(inset + "<Node>");
        inset += "  ";
        out.println(inset + "<NodeName>" + lastName + "</NodeName>");
      }
      break;
    }
    // Every node opens RTProperties here. Leaves close it after their value format, and interior
    // nodes close it in the else branch below.
    if (printType == 3) {
      out.println(inset + "<RTProperties>");
    }
    // Stays empty when the node has no meta node. Modes 0, 1 and 2 still print it, and tree mode
    // shows "()".
    StringBuffer nodeFormat = new StringBuffer(20);
    // print format
    try {
      MetaNode node = session.getMetaNode(root);
      if (node != null) {
        boolean sep = false;
        int format = node.getFormat();
        sep = appendFormat(format, DmtData.FORMAT_INTEGER, "int", sep, nodeFormat);
        sep = appendFormat(format, DmtData.FORMAT_LONG, "long", sep, nodeFormat);
        sep = appendFormat(format, DmtData.FORMAT_FLOAT, "float", sep, nodeFormat);
        sep = appendFormat(format, DmtData.FORMAT_STRING, "string", sep, nodeFormat);
        sep = appendFormat(format, DmtData.FORMAT_BOOLEAN, "boolean", sep, nodeFormat);
        sep = appendFormat(format, DmtData.FORMAT_DATE, "date", sep, nodeFormat);
        sep = appendFormat(format, DmtData.FORMAT_TIME, "time", sep, nodeFormat);
        sep = appendFormat(format, DmtData.FORMAT_DATE_TIME, "datetime", sep, nodeFormat);
        sep = appendFormat(format, DmtData.FORMAT_BINARY, "binary", sep, nodeFormat);
        sep = appendFormat(format, DmtData.FORMAT_BASE64, "base64", sep, nodeFormat);
        sep = appendFormat(format, DmtData.FORMAT_RAW_STRING, "raw string", sep, nodeFormat);
        sep = appendFormat(format, DmtData.FORMAT_RAW_BINARY, "raw binary", sep, nodeFormat);
        sep = appendFormat(format, DmtData.FORMAT_XML, "xml", sep, nodeFormat);
        sep = appendFormat(format, DmtData.FORMAT_NULL, "null", sep, nodeFormat);
        // This is the last format, so the separator flag is not needed afterwards.
        appendFormat(format, DmtData.FORMAT_NODE, "node", sep, nodeFormat);
        switch (printType) {
        case 0:
        case 1:
          out.println();
          out.println(LFORMAT + nodeFormat);
          break;
        case 3:
          // Only the node flag is written as a Format here. A leaf's Format comes from its actual
          // value further down.
          if ((format & DmtData.FORMAT_NODE) != 0) {
            out.println(inset + "  <Format>");
            out.println(inset + "    <node/>");
            out.println(inset + "  </Format>");
          }
          break;
        }
      }
    } catch (DmtException dmte) {
      // node may have no meta-data or may not be valid
    }
    // print time
    try {
      printField(session.getNodeTimestamp(root).toString(), printType, LTIME, "time", "TStamp", inset, out, treeBuf);
    } catch (DmtException dmte) {
      // node may have no time stamp or may not be valid
    }
    // print node title
    if (title) {
      try {
        printField(session.getNodeTitle(root), printType, LTITL, "title", "Title", inset, out, treeBuf);
      } catch (DmtException dmte) {
        // node may have no title or may not be valid
      }
    }
    // print meta data
    if (meta || description) {
      // Metadata and description share one getMetaNode call. Without a meta node, the description
      // is skipped and the metadata prints as "null". In XML mode the metadata never appears
      // because it has no tag name.
      try {
        MetaNode node = session.getMetaNode(root);
        String metaString;
        if (node != null)
          metaString = getMetaNodeString(node);
        else
          metaString = null;

        if (meta) {
          printField(metaString, printType, LMETA, "meta", null, inset, out, treeBuf);
        }
        if (description && node != null) {
          printField(node.getDescription(), printType, LDESC, "descr", "Description", inset, out, treeBuf);
        }
      } catch (DmtException dmte) {
        // node may have no meta-data or may not be valid
      }
    }
    // print acl
    if (acl || eacl) {
      try {
        // When both flags are set, the plain ACL wins over the effective ACL. Catching Exception
        // means a runtime failure while building the text also drops just this field.
        printField((acl ? session.getNodeAcl(root) : session.getEffectiveNodeAcl(root)).toString(), printType, LACL, "acl", "ACL",
            inset, out, treeBuf);
      } catch (Exception e) {
        // node may have no ACL or may not be valid
      }
    }
    // print node type
    try {
      // Fetched even when type is false; any failure just skips the field.
      String nodeType = session.getNodeType(root);
      if (type && null != nodeType) {
        printField(nodeType, printType, LTYPE, "type", "Type", inset, out, treeBuf);
      }
    } catch (DmtException dmte) {
      // node may have no type or may not be valid
    }
    if (leaf) {
      // print size
      if (size) {
        try {
          printField(String.valueOf(session.getNodeSize(root)), printType, LSIZE, "size", "Size", inset, out, treeBuf);
        } catch (DmtException dmte) {
          // node may have no size or may not be valid
        }
      }
      // print version
      if (version) {
        try {
          printField(String.valueOf(session.getNodeVersion(root)), printType, LVERS, "version", "Version", inset, out, treeBuf);
        } catch (DmtException dmte) {
          // node may have no version or may not be valid
        }
      }
      // print value
      try {
        DmtData value = session.getNodeValue(root);
        switch (printType) {
        case 0:
        case 1:
          out.println(LVALU + value);
          break;
        case 2:
          // Closes the "(" opened before the leaf name, for example (count="5").
          out.print("=\"" + value + "\")");
          break;
        case 3:
          out.println(inset + "  <Format>");
          out.println(inset + "    <" + createSyncMLFormat(value) + "/>");
          out.println(inset + "  </Format>");
          out.println(inset + "</RTProperties>");
          out.println(inset + "<Value>" + value + "</Value>");
          break;
        }
      } catch (DmtException dmte) {
        // node may have no value or may not be valid
      }
    } else if (printType == 3) {
      out.println(inset + "</RTProperties>");
    }
    if (printType == 2) {
      // Example: fields "time=T) (type=X" become " (time=T) (type=X)". The format is then put in
      // front, giving the line "\- (leaf="5") (int) (time=T) (type=X)".
      if (treeBuf.length() > 0) {
        treeBuf.insert(0, " (").append(')');
      }
      treeBuf.insert(0, " (" + nodeFormat + ')');
      out.println(treeBuf.toString());
    }
    // Modes 1 to 3 always descend. Mode 0 descends only when printChild is set, and recursive
    // calls pass false, so mode 0 shows at most the root and its direct children.
    if ((printChild || printType > 0) && !leaf) {
      if (printType <= 1) {
        out.println("---------------------------------------------");
      }
      // continue with node's children
      String[] children = session.getChildNodeNames(root);
      if (children != null && children.length > 0) {
        for (int i = 0; i < children.length; i++) {
          String name = canonicName(root, children[i]);
          // max is the number of levels still allowed. At 0 no child is printed, and each level
          // passes max - 1; the XML tags below are still closed.
          if (max <= 0) {
            break;
          }
          printTree(session, max - 1, inset, out, name, children[i], size, title, type, version, meta, acl, eacl, description,
              printType, false, false);
        }
      }
    }
    if (printType == 3) {
      // The top-level call closes both Node and MgmtTree. Nested calls close only their own Node,
      // at the caller's indent.
      if (startRecursion) {
        out.println("  </Node>");
        out.println("</MgmtTree>");
      } else {
        out.println(oldInset + "</Node>");
      }
    }
  }

  /**
   * Joins a child name to its parent unless the name already starts with "./". Example: root
   * "./A", node "B/" gives "./A/B/", and the final slash is then dropped, leaving "./A/B".
   */
  static String canonicName(String root, String node) {
    StringBuffer sb = new StringBuffer(root.length() + node.length() + 1);
    if (node.startsWith("./")) {
      sb.append(node);
    } else {
      sb.append(root).append('/').append(node);
    }
    // remove leading, trailing and successive slashes
    boolean dash = false;
    for (int i = 0; i < sb.length(); i++) {
      char ch = sb.charAt(i);
      if (ch == '/') {
        if (dash || i == 0 || i == sb.length() - 1) {
          sb.deleteCharAt(i);
          i--;
        } else {
          dash = true;
        }
      } else {
        dash = false;
      }
    }
    return sb.toString();
  }

  /**
   * Returns whether a separator is needed before the next name, so the result reads like
   * "int|string" with no leading bar.
   */
  private static boolean appendFormat(int format, int expected, String formatStr, boolean sep, StringBuffer buf) {
    if ((format & expected) != 0) {
      if (sep) {
        buf.append(TITLE_V_SEPARATOR);
      }
      sep = true;
      buf.append(formatStr);
    }
    return sep;
  }

  /**
   * Unknown print types produce nothing. In XML mode a null tagName leaves the field out.
   */
  private static void printField(String value, int printType, String streamPref, String fieldName, String tagName, String inset,
      PrintStream out, StringBuffer buf) {
    switch (printType) {
    case 0:
    case 1:
      out.println(streamPref + value);
      break;
    case 2:
      if (buf.length() > 0) {
        buf.append(TREE_FIELD_SEPARATOR);
      }
      buf.append(fieldName).append('=').append(value);
      break;
    case 3:
      if (tagName != null) {
        out.println(inset + '<' + tagName + '>' + value + "</" + tagName + '>');
      }
      break;
    }
  }

  /**
   * A null value is reported as "null". Formats without a case, such as long and raw string, fall
   * back to "chr", and raw binary shares "bin" with binary.
   */
  private static String createSyncMLFormat(DmtData data) {
    if (data == null) {
      return "null";
    }
    switch (data.getFormat()) {
    case DmtData.FORMAT_INTEGER:
      return "int";
    case DmtData.FORMAT_NODE:
      return "node";
    case DmtData.FORMAT_STRING:
      return "chr";
    case DmtData.FORMAT_BOOLEAN:
      return "bool";
    case DmtData.FORMAT_DATE:
      return "date";
    case DmtData.FORMAT_TIME:
      return "time";
    case DmtData.FORMAT_BINARY:
      return "bin";
    case DmtData.FORMAT_BASE64:
      return "b64";
    case DmtData.FORMAT_XML:
      return "xml";
    case DmtData.FORMAT_NULL:
      return "null";
    case DmtData.FORMAT_DATE_TIME:
      return "datetime";
    case DmtData.FORMAT_RAW_BINARY:
      return "bin";
    case DmtData.FORMAT_FLOAT:
      return "float";
    }
    return "chr";
  }

  /**
   * Produces text such as "GET,REPLACE;DYNAMIC;[1..*];INT[0.0..10.0]|STRING". Format names are
   * added only for leaf nodes.
   */
  public static String getMetaNodeString(MetaNode metaNode) {
    StringBuffer sb = new StringBuffer(100);
    if (metaNode.can(MetaNode.CMD_DELETE)) {
      sb.append("DELETE,");
    }
    if (metaNode.can(MetaNode.CMD_ADD)) {
      sb.append("ADD,");
    }
    if (metaNode.can(MetaNode.CMD_GET)) {
      sb.append("GET,");
    }
    if (metaNode.can(MetaNode.CMD_REPLACE)) {
      sb.append("REPLACE,");
    }
    if (metaNode.can(MetaNode.CMD_EXECUTE)) {
      sb.append("EXEC,");
    }
    // Turns the comma after the last command into the field separator, so "GET,REPLACE," becomes
    // "GET,REPLACE;".
    sb.replace(Math.max(sb.length() - 1, 0), sb.length(), ";"); // none: just ";"
    switch (metaNode.getScope()) {
    case MetaNode.AUTOMATIC:
      sb.append("AUTOMATIC");
      break;
    case MetaNode.DYNAMIC:
      sb.append("DYNAMIC");
      break;
    case MetaNode.PERMANENT:
      sb.append("PERMANENT");
      break;
    default:
      sb.append("unknown");
    }
    sb.append(';');
    // The lower bound is 0 when zero occurrences are allowed and 1 otherwise.
    sb.append("[").append(metaNode.isZeroOccurrenceAllowed() ? 0 : 1).append("..");
    int maxOccurrence = metaNode.getMaxOccurrence();
    // Integer.MAX_VALUE is shown as "*" rather than as a number.
    if (maxOccurrence == Integer.MAX_VALUE) {
      sb.append('*');
    } else {
      sb.append(maxOccurrence);
    }
    sb.append(']');

    if (metaNode.isLeaf()) {
      sb.append(';');
      boolean sep = false;
      if (appendNumericFormats(sb, sep, metaNode))
        sep = true;
      if (appendNonNumericFormats(sb, sep, metaNode))
        sep = true;
    }
    return sb.toString();
  }

  private static boolean appendNumericFormats(StringBuffer numericFormatsBuffer, boolean addSeparator, MetaNode metaNode) {
    // The min/max range is built once and appended after every numeric format present, so INT and
    // FLOAT show the same range.
    StringBuffer minMaxRangeBuffer = new StringBuffer();
    int[] numericFormats = new int[] { DmtData.FORMAT_INTEGER, DmtData.FORMAT_LONG, DmtData.FORMAT_FLOAT };
    String[] numericFormatNames = new String[] { "INT", "LONG", "FLOAT" };
    for (int i = 0; i < numericFormats.length; i++) {
      if (appendNumericFormat(numericFormats[i], numericFormatNames[i], numericFormatsBuffer, minMaxRangeBuffer, addSeparator,
          metaNode))
        addSeparator = true;
    }
    return addSeparator;
  }

  private static boolean appendNonNumericFormats(StringBuffer formatsBuffer, boolean addSeparator, MetaNode metaNode) {
    int[] nonNumericFormats = new int[] { DmtData.FORMAT_BINARY, DmtData.FORMAT_BASE64, DmtData.FORMAT_RAW_BINARY,
        DmtData.FORMAT_BOOLEAN, DmtData.FORMAT_DATE, DmtData.FORMAT_TIME, DmtData.FORMAT_DATE_TIME, DmtData.FORMAT_NODE,
        DmtData.FORMAT_NULL, DmtData.FORMAT_STRING, DmtData.FORMAT_RAW_STRING, DmtData.FORMAT_XML };
    String[] nonNumericFormatNames = new String[] { "BIN", "BASE64", "RAW BIN", "BOOLEAN", "DATE", "TIME", "DATE TIME", "NODE",
        "NULL", "STRING", "RAW STRING", "XML" };
    for (int i = 0; i < nonNumericFormats.length; i++) {
      if (appendNonNumericFormat(nonNumericFormats[i], nonNumericFormatNames[i], formatsBuffer, addSeparator, metaNode))
        addSeparator = true;
    }
    return addSeparator;
  }

  private static boolean appendNumericFormat(int numericFormat, String numericFormatStr, StringBuffer numFormatsBuffer,
      StringBuffer minMaxRangeBuffer, boolean addSeparator, MetaNode metaNode) {
    // A format the node does not support adds neither a name nor a range.
    if (!appendNonNumericFormat(numericFormat, numericFormatStr, numFormatsBuffer, addSeparator, metaNode))
      return false;

    if (0 == minMaxRangeBuffer.length()) // lazy init
      initMinMaxRangeBuffer(minMaxRangeBuffer, metaNode);

    numFormatsBuffer.append(minMaxRangeBuffer);

    return true;
  }

  private static boolean appendNonNumericFormat(int formatType, String formatStr, StringBuffer formatsBuffer,
      boolean addSeparator, MetaNode metaNode) {
    if ((metaNode.getFormat() & formatType) == 0)
      return false;

    if (addSeparator)
      formatsBuffer.append('|');
    formatsBuffer.append(formatStr);

    return true;
  }

  /**
   * Double.MIN_VALUE as min is written "-*", and Double.MAX_VALUE as max is written "*". Any other
   * value uses Double's own text, for example "0.0".
   */
  private static void initMinMaxRangeBuffer(StringBuffer maxMinRangeBuffer, MetaNode metaNode) {
    char infinity = '*';
    maxMinRangeBuffer.append('[');
    double min = metaNode.getMin();
    if (min == Double.MIN_VALUE)
      maxMinRangeBuffer.append('-').append(infinity);
    else
      maxMinRangeBuffer.append(min);

    maxMinRangeBuffer.append("..");

    double max = metaNode.getMax();
    if (max == Double.MAX_VALUE)
      maxMinRangeBuffer.append(infinity);
    else
      maxMinRangeBuffer.append(max);

    maxMinRangeBuffer.append(']');
  }
}
