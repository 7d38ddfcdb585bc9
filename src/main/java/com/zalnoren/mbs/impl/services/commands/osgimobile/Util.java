/*
 * Static helpers for console shell commands: padded columns and separator lines, parsing of
 * command arguments (flags, options, remaining parameters), readable text for monitor status
 * variables and DMT session constants, and a recursive dump of a DMT subtree. printTree is the
 * main path: for each node it reads properties through the given DmtSession, writes them in one of
 * four styles, then calls itself for each child. Its helpers canonicName, appendFormat,
 * printField, createSyncMLFormat and getMetaNodeString build node paths and field text. No mutable
 * state is shared, so calls may come in any order.
 */
package com.zalnoren.mbs.impl.services.commands.osgimobile;

import com.zalnoren.util.dmt.DmtUtils;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Vector;

import org.osgi.service.deploymentadmin.BundleInfo;
import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.DmtException;
import org.osgi.service.dmt.DmtSession;
import org.osgi.service.dmt.MetaNode;
import org.osgi.service.dmt.Uri;
import org.osgi.service.monitor.MonitorAdmin;
import org.osgi.service.monitor.StatusVariable;

/**
 * Holds only static members and constants, so no instance state exists.
 */
public final class Util {
  /**
   * Repeated by printSeperatorLine and by the column printer to draw dash rules.
   */
  public final static char SEPARATOR_CHARACTER = '-';
  /**
   * Joins format names, as in "int|string", when printTree lists the formats a node allows.
   */
  public final static char TITLE_V_SEPARATOR = '|';
  public final static char SV_PATH_SEPARATOR = '/';
  
  public final static String LINE_SEPARATOR = "------------------------------------";
  public final static String TITLE_H_SEPARATOR = "====================================";
  
  /**
   * Labels for the listing styles of printTree; each is padded so the colons line up and values
   * start in the same column.
   */
  private final static String LFORMAT = "\t    format : ";
  private final static String LTIME = "\t      time : ";
  private final static String LSIZE = "\t      size : ";
  private final static String LVERS = "\t   version : ";
  private final static String LTITL = "\t     title : ";
  private final static String LTYPE = "\t      type : ";
  private final static String LMETA = "\t  metadata : ";
  private final static String LVALU = "\t     value : ";
  private final static String LDESC = "\tdesciption : ";
  private final static String LACL  = "\t       acl : ";
  /**
   * Placed between fields in the tree view, so fields read as "(time=X) (size=4)" once printTree
   * wraps the buffer.
   */
  private final static String TREE_FIELD_SEPARATOR = ") (";
  

  /**
   * Tries the string as a local path first; only if no such file exists is it parsed as a URL, so
   * a bad URL string ends in an IOException (MalformedURLException) rather than a null stream.
   */
  public static InputStream openFile(String fileLocation) throws IOException {
    File file = new File(fileLocation);
    if ( file.exists() ) {
      return new FileInputStream(file);
    }
    
    URL fileUrl = new URL(fileLocation);
    return fileUrl.openStream();
  }

  /**
   * Returns 0 for an empty array; the result is used as a padding width for bundle names.
   */
  public static int getLongestName(BundleInfo[] bundles) {
    int result = 0;
    for (int i = 0; i < bundles.length; i++) {
      int length = bundles[i].getSymbolicName().length();
      if (length > result) {
        result = length;
      }
    }
    return result;
  }
  
  /**
   * Writes the message to the given writer and prints enough spaces to make
   * sure the new position is at the beginning of column range
   */
  public static void print(PrintStream writer, String message, int range) {
    // If the message is already as long as the range or longer, no padding is written, so the
    // column is overrun rather than the text cut.
    writer.print(message);
    int diff = range - message.length();
    if (diff > 0) {
      for (int i = 0; i < diff; i++) {
        writer.print(' ');
      }
    }
  }
  
  public static void printColumn(PrintStream writer, String text, int columnSize) {
    writer.print(text);
    // Padding is left to PCommandsUtils, given the column size and the text length.
    PCommandsUtils.printSpaces(writer, columnSize, text.length());
  }
  
  /**
   * Writes the text and ends the line, so it is meant for the last column of a row.
   */
  public static void printColumn(PrintStream writer, String text) {
    writer.println(text);
  }
  
  public static void printCell(PrintStream writer, String text, int cellWidth) {
    writer.print(text);
    // Text that fills the cell or falls one short gets two spaces instead of padding, keeping at
    // least a gap after it; e.g. width 10 with 9 chars gives two spaces, with 5 chars gives five.
    if(text.length() >= cellWidth - 1) {
     writer.print(' ');
     writer.print(' ');
      return;
    }
    for(int i = 0; i < cellWidth - text.length(); i++) {
      writer.print(' ');
    }
  }
  
  public static void printSeperatorLine(PrintStream writer, int lineWidth) {
    // Starts on a new line and ends the line after the rule, so the next output begins on its own
    // line.
    println(writer);
    for(int i = 0; i < lineWidth; i++) {
      writer.print(SEPARATOR_CHARACTER);
    }
    println(writer);
  }
  
  public static void println(PrintStream writer) {
    writer.println();
  }
  
  public static void printTitle(String title, PrintStream writer) {
    writer.println(TITLE_H_SEPARATOR);
    writer.println(title);
    writer.println(TITLE_H_SEPARATOR);
  }
  
  /**
   * Type and value text come from the private switches below; the value getter is chosen from the
   * variable's type.
   */
  public static void printStatusVariable(StatusVariable sv,
      PrintStream writer) {
    writer.print("ID: ");
    writer.println(sv.getID());
    writer.print("Type: ");
    writer.println(getSVTypeAsString(sv.getType()));
    writer.print("Collection method: ");
    writer.println(getSVCollectionMethodAsString(sv.getCollectionMethod()));
    writer.print("Value: ");
    writer.println(getSVValueString(sv));
    writer.print("Time stamp: ");
    writer.println(sv.getTimeStamp());
  }
  
  public static void printStatusVariableDesc(MonitorAdmin monitorAdmin,
      String fullPath, PrintStream writer) {
    // A null description from the monitor admin is shown as a fixed "not available" message
    // instead of "null".
    String description = monitorAdmin.getDescription(fullPath);
    writer.print("Description: ");
    
    if(null == description) {
      writer.println("Description is not available.");
    } else {
      writer.println(description);
    }
  }
  
  private static String getSVTypeAsString(int type) {
    switch(type) {
      case StatusVariable.TYPE_INTEGER :
        return "Integer";
      case StatusVariable.TYPE_FLOAT :
        return "Float";
      case StatusVariable.TYPE_STRING :
        return "String";
      case StatusVariable.TYPE_BOOLEAN :
        return "Boolean";
      default :
        return "Unknown";
    }
  }

  private static String getSVCollectionMethodAsString(int collectionMethod) {
    switch(collectionMethod) {
    case StatusVariable.CM_CC :
      return "Cumulative Counter";
    case StatusVariable.CM_DER :
      return "Discrete Event Registration";
    case StatusVariable.CM_GAUGE :
      return "Gauge";
    case StatusVariable.CM_SI :
      return "Status Inspection";
    default :
      return "Unknown";
    }
  }
  
  private static String getSVValueString(StatusVariable sv) {
    switch(sv.getType()) {
    case StatusVariable.TYPE_INTEGER :
      return Integer.toString(sv.getInteger());
    case StatusVariable.TYPE_FLOAT :
      return Float.toString(sv.getFloat());
    case StatusVariable.TYPE_STRING :
      return sv.getString();
    case StatusVariable.TYPE_BOOLEAN :
      // Boolean.TRUE/FALSE toString give "true" or "false".
      return sv.getBoolean() ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
    default :
      return "Unknown Status Variable type";
    }
  }
  
  /**
   * Returns null, not an empty array, once index reaches the end; e.g. three params and index 1
   * give the last two.
   */
  public static String[] getRemainingParameters(String[] params, int index) {
    if(index >= params.length) {
      return null;
    }
    String[] result = new String[params.length - index];
    System.arraycopy(params, index, result, 0, result.length);
    return result;
  }
  
  /**
   * Only exact, case-sensitive matches count; a null array means no flags.
   */
  public static boolean isFlagOn(String[] parameters, String flag) {
    if(parameters == null) {
      return false;
    }
    for(int i = 0; i < parameters.length; i++) {
      if(flag.equals(parameters[i])) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Drops every two-character argument that starts with '-', whatever the letter; e.g. {"-r",
   * "./A", "-x1"} gives {"./A", "-x1"} since "-x1" is three characters long.
   */
  public static String[] removeFlags(String[] arguments) {
    if(arguments == null) {
      return null;
    }
    Vector parameters = new Vector(arguments.length);
    for(int i = 0; i < arguments.length; i++) {
      if(arguments[i].length() != 2 || arguments[i].charAt(0) != '-') {
        parameters.addElement(arguments[i]);
      }      
    }
    String[] result = new String[parameters.size()];
    return (String[])parameters.toArray(result);
  }
  
  /**
   * @param values values should not be null
   */
  public static void printColumn(PrintStream writer, String name, String[] values) {
    // Prints the header, a dash rule as wide as the widest of header and values, then one value
    // per line.
    printColumn(writer, name);
    int width = getColumnWidth(name, values);
    PCommandsUtils.printChars(writer, SEPARATOR_CHARACTER, width, true);
    for(int i = 0; i < values.length; i++) {
      printColumn(writer, values[i]);
    }
  }
  
  /**
   * @param values values should not be null
   */
  public static int getColumnWidth(String name, String[] values) {
    // Starts from the header length, so the width is never less than the name even when values is
    // empty.
    int width = name.length();
    for(int i = 0; i < values.length; i++) {
      width = Math.max(width, values[i].length());
    }
    return width;
  }
  
  public static String getFlagParameterName(String flag) {
    StringBuffer result = new StringBuffer();
    result.append('[');
    result.append(flag);
    result.append(']');
    return result.toString();
  }
  
  public static String sessionLockTypeToString(int lockType) {
    switch(lockType) {
    case DmtSession.LOCK_TYPE_SHARED :
      return "Shared";
    case DmtSession.LOCK_TYPE_EXCLUSIVE :
      return "Exclusive";
    case DmtSession.LOCK_TYPE_ATOMIC :
      return "Atomic";
    default :
      return "Unknown";
    }
  }
  
  public static String sessionStateToString(int state) {
    switch(state) {
    case DmtSession.STATE_OPEN :
      return "Open";
    case DmtSession.STATE_CLOSED :
      return "Closed";
    case DmtSession.STATE_INVALID :
      return "Invalid";
    default :
      return "Unknown";
    }
  }
  
  public static String toUserFriendlyString(String str) {
    // Null, empty and whitespace-only strings all become "NA"; anything else is returned
    // untouched, spaces kept.
    if(null == str || str.trim().length() == 0) {
      return "NA";
    }
    return str;
  }
  
  /**
   * Checks whether the argument at the given position is the specific option
   * and if so returns the argument that follows it. If the argument at that
   * position is not the option, the method returns null.
   * @param index The position of the option
   * @return option argument if the option is presented at index
   */
  public static String getOptionArg(String shortName, String longName, String[] arguments, int index) {
    // The caller must pass an index inside the array, or the array access fails before any check.
    String argument = arguments[index];
    if ((shortName != null && shortName.equals(argument))
        || (longName != null && longName.equals(argument))) {
      // An option given as the last argument has no value to return, so this is a hard error
      // rather than null, which means "not this option".
      if (((arguments.length - 1) == index)) {
        throw new RuntimeException(NLS.fmt("option {0} needs an argument",
            arguments[index]));
      }
      return arguments[index + 1];  
    }
    return null;
  }
  
  // printType: 0 and 1 plain listing, 2 tree view, 3 SyncML
  public static void printTree(DmtSession session, String inset, PrintStream out,
      String root, String lastName, boolean size, boolean title, boolean type,
      boolean version, boolean meta, boolean acl, boolean eacl,
      boolean description, int printType, boolean printChild, boolean startRecursion) {
    try {
      // Leafness decides later whether size, version and value are read and whether children are
      // visited.
      boolean leaf = session.isLeafNode(root);
      // Makes the printed path from the session root and the given node, with duplicate, leading
      // and trailing slashes removed.
      String canonicName = canonicName(session.getRootUri(), root);
      // Kept because inset grows below for children; the SyncML closing tag must use the level's
      // own indent.
      String oldInset = inset;
      StringBuffer treeBuf = null;
      switch (printType) {
      case 0:
      case 1:
        out.print(canonicName);
        break;
      case 2:
        // Only the first call prints the full path; recursive calls print just the child name
        // under a "+--" branch, with "(" opening a leaf so the value can close it.
        if (startRecursion) {
          if (leaf) {
            out.print('(');
          }
          out.print(canonicName);
        } else {
          if (leaf) {
            out.print(inset + "+--(" + lastName);
          } else {
            out.print(inset + "+--" + lastName);
          }
          // Every tree level adds "|  ", so the vertical guides line up under their parent.
          inset = inset + "|  ";
        }
        // Fields for the tree view are gathered here and printed in one line near the end, after
        // the value.
        treeBuf = new StringBuffer();
        break;
      case 3:
        // The first call opens the MgmtTree wrapper and writes the node's parent path separately
        // from its name; child calls only open a Node and name it.
        if (startRecursion) {
          out.println("<MgmtTree>");
          out.println("  <VerDTD>1.2</VerDTD>");
          out.println("  <Node>");
          //include node name and the parent uri as a node path.
          String[] full = Uri.toPath(canonicName);
          // A one-segment path has no parent, so only the name is written.
          if (full.length > 1) {
            String[] parent = DmtUtils.getParentNodeUri(full);
            out.println("    <Path>" + Uri.toUri(parent) + "</Path>");
            out.println("    <NodeName>" + full[full.length - 1] + "</NodeName>");
          } else {
            out.println("    <NodeName>" + canonicName + "</NodeName>");
          }
          inset = inset + "    ";
        } else {
          out.println(inset + "<Node>");
          inset = inset + "  ";
          out.println(inset + "<NodeName>" + lastName + "</NodeName>");
        }
        break;
      default:
        break;
      }

      if (printType == 3) {
        out.println(inset + "<RTProperties>");
      }
      // Filled in the format step and used again by the tree view at the end, so it must exist
      // even if the meta node lookup fails.
      StringBuffer nodeFormat = new StringBuffer(20);
      
      // Each property is read in its own try, so a property the session cannot return is skipped
      // and the rest of the node still prints.
      try { //format
        MetaNode node = session.getMetaNode(root);
        if (node != null) {
          boolean sep = false;
          int format = node.getFormat();
          // Each call adds a name if its bit is set and returns true once anything has been added,
          // so "|" goes only between names; e.g. int and string give "int|string".
          sep=appendFormat(format, DmtData.FORMAT_INTEGER, "int", sep, nodeFormat);
          sep=appendFormat(format, DmtData.FORMAT_LONG, "long", sep, nodeFormat);
          sep=appendFormat(format, DmtData.FORMAT_FLOAT, "float", sep, nodeFormat);
          sep=appendFormat(format, DmtData.FORMAT_STRING, "string", sep, nodeFormat);
          sep=appendFormat(format, DmtData.FORMAT_BOOLEAN, "boolean", sep, nodeFormat);
          sep=appendFormat(format, DmtData.FORMAT_DATE, "date", sep, nodeFormat);
          sep=appendFormat(format, DmtData.FORMAT_TIME, "time", sep, nodeFormat);
          sep=appendFormat(format, DmtData.FORMAT_DATE_TIME, "datetime", sep, nodeFormat);
          sep=appendFormat(format, DmtData.FORMAT_BINARY, "binary", sep, nodeFormat);
          sep=appendFormat(format, DmtData.FORMAT_BASE64, "base64", sep, nodeFormat);
          sep=appendFormat(format, DmtData.FORMAT_RAW_STRING, "raw string", sep, nodeFormat);
          sep=appendFormat(format, DmtData.FORMAT_RAW_BINARY, "raw binary", sep, nodeFormat);
          sep=appendFormat(format, DmtData.FORMAT_XML, "xml", sep, nodeFormat);
          sep=appendFormat(format, DmtData.FORMAT_NULL, "null", sep, nodeFormat);
          sep=appendFormat(format, DmtData.FORMAT_NODE, "node", sep, nodeFormat);

          switch (printType) {
          case 0:
          case 1:
            out.println();
            out.println(LFORMAT + nodeFormat);
            break;
          case 3: // print only <node/>
                  // syncml format of the
                  // node
            if ((format & DmtData.FORMAT_NODE) != 0) {
              out.println(inset + "  <Format>");
              out.println(inset + "    <node/>");
              out.println(inset + "  </Format>");
            }
            break;
          default:
            break;
          }
        }
      } catch (DmtException e) {      
      }  
      
      try { //time
        printField(session.getNodeTimestamp(root).toString(), printType, LTIME, "time", 
            "TStamp", inset, out, treeBuf);
      } catch (DmtException e) {      
      }
      
      if(title) {//title
        try {
          printField(session.getNodeTitle(root), printType, LTITL, "title", 
              "Title", inset, out, treeBuf);
        } catch (DmtException e) {      
        } 
      }
      
      // The meta node is fetched once and shared by the metadata and description fields.
      if (meta || description)  {
        try {
          MetaNode node = session.getMetaNode(root);
          String metaString;
          if(node != null) {
            metaString = getMetaNodeString(node);
          } else {
            metaString = null;
          }
          if(meta) { //metadata
            // A null tag name makes printField skip this field in SyncML output.
            printField(metaString, printType, LMETA, "meta", 
                null, inset, out, treeBuf);
          }
          if(description && node != null) { //description
            printField(node.getDescription(), printType, LDESC, "descr", 
                "Description", inset, out, treeBuf);
          }
        } catch (DmtException e) {      
        }
      }
      
      if(acl || eacl) {
        try { //acl
          // When both flags are set the node's own ACL wins over the effective one.
          printField((acl ? session.getNodeAcl(root) : session.getEffectiveNodeAcl(root)).toString(), printType, LACL, "acl",
              "ACL", inset, out, treeBuf);
        } catch (Exception e) {
        }
      }
      
      try { //type
        // The type is read even when not requested but is printed only when asked for and not
        // null.
        String nodeType = session.getNodeType(root);
        if (type && null != nodeType) {
          printField(nodeType, printType, LTYPE, "type", 
              "Type", inset, out, treeBuf);
        }
      } catch (DmtException dmtE) {
      }
      
      
      // Size, version and value exist only for leaves; interior nodes skip straight to their
      // children.
      if (leaf)  { 
        if (size)  {//size
          try {
            printField(String.valueOf(session.getNodeSize(root)), printType, LSIZE, "size", 
                "Size", inset, out, treeBuf);
          } catch (DmtException e) {        
          }
        }
        
        if (version)  {//version
          try {
            printField(String.valueOf(session.getNodeVersion(root)), printType, LVERS, "version", 
                "Version", inset, out, treeBuf);
          } catch (DmtException e) {        
          }
        }
        
        try {//value
          DmtData value = session.getNodeValue(root);
          switch (printType) {
          case 0:
          case 1:
            out.println(LVALU + value);
            break;
          case 2:
            // Closes the "(" opened before the leaf name, giving "name=\"value\")".
            out.print("=\"" + value + "\")");
            break;
          case 3:
            out.println(inset + "  <Format>");
            // The value's own format picks the SyncML tag; RTProperties is closed after it and the
            // Value follows outside.
            out.println(inset + "    <"+createSyncMLFormat(value)+"/>");
            out.println(inset + "  </Format>");
            out.println(inset + "</RTProperties>");
            out.println(inset + "<Value>" + value + "</Value>");
            break;
          }
        } catch (DmtException e) {      
        }
      } else if (printType == 3) {
        out.println(inset + "</RTProperties>");
      }

      if (printType == 2) {
        // Wraps the fields and puts the format list in front; e.g. "time=X) (size=4" becomes "
        // (int|string) (time=X) (size=4)", and with no fields only the format part is printed.
        if (treeBuf.length() > 0) {
          treeBuf.insert(0, " (").append(')');
        }
        treeBuf.insert(0, " (" + nodeFormat + ')');
        out.println(treeBuf.toString());
      }

      // Listing style 0 visits children only when printChild is set; the other styles always
      // recurse. Child calls pass printChild false, so style 0 shows one level of children at
      // most.
      if ((printChild || printType > 0) && !leaf) {
        if (printType <= 1)
          out
              .println("---------------------------------------------");
        String[] children = session.getChildNodeNames(root);
        if (children != null && children.length > 0) {
          for (int i = 0; i < children.length; i++) {
            // Child paths are built from root, not from the canonic name, and cleaned again inside
            // the call.
            String name = canonicName(root, children[i]);
            // Each child call catches its own errors, so one unreadable child does not stop its
            // siblings.
            printTree(session, inset, out, name, children[i], size, title, type, 
                version, meta, acl, eacl, description, printType, false, false);
          }
        }
      }
      if (printType == 3) {
        // The top call closes the wrapper opened at the start; child calls close only their Node
        // at the parent's indent.
        if(startRecursion) {
          out.println("  </Node>");
          out.println("</MgmtTree>");
        } else {
          out.println(oldInset + "</Node>");  
        }
        
      }
    } catch (Throwable e) {
      out.println(NLS.fmt("Error reading node {0}", root));
      e.printStackTrace(out);
    }
  }

  /* appends the slash, the name, and then makes all double slashes to single,
   * deletes slashes on at the end and the beginning.
   */
  private static final String canonicName(String root, String node) {
    // A node starting with "./" is taken as absolute and the root is ignored.
    StringBuffer sb = new StringBuffer(root.length() + node.length() + 1);
    if (node.startsWith("./")) {
      sb.append(node);
    } else {
      sb.append(root).append('/').append(node);
    }
    boolean dash = false;
    // Deleting a slash and stepping back keeps i on the next character; e.g. root "./OSGi/" and
    // node "Log" give "./OSGi//Log", and the second slash is dropped, leaving "./OSGi/Log".
    for (int i = 0; i < sb.length(); i++) {
      char ch = sb.charAt(i);
      if (ch == '/') {
        // A slash at index 0 or at the end is also dropped, so an empty root with node "Log" gives
        // "Log".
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

  private static boolean appendFormat(int format, int expected, 
      String formatStr, boolean sep, StringBuffer buf) {
    // sep is returned unchanged when the bit is clear, so the caller's chain keeps knowing whether
    // anything came before.
    if ((format & expected) != 0) {
      if (sep) {
        buf.append(TITLE_V_SEPARATOR);
      }
      sep = true;
      buf.append(formatStr);
    }
    return sep;
  }
  
  private static void printField(String value, int printType, String streamPref, 
      String fieldName, String tagName, String inset, PrintStream out, StringBuffer buf) {
    // The listing styles print at once, the tree view only appends to buf (non-null just in that
    // style), and SyncML writes a tagged line.
    switch (printType) {
    case 0:
    case 1:
      out.println(streamPref + value);
      break;
    case 2:
      if(buf.length() > 0) {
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
  
  private static String createSyncMLFormat(DmtData data) {
    // A null value still yields a tag name so the SyncML element stays well formed.
    if (data == null) return "null";
    
    // Formats not listed, such as long and raw string, fall back to "chr"; raw binary shares "bin"
    // with binary.
    switch (data.getFormat()) {
    case DmtData.FORMAT_INTEGER:
      return "int";
    case DmtData.FORMAT_FLOAT:
      return "float";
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
    case DmtData.FORMAT_NODE:
      return "node";
    case DmtData.FORMAT_RAW_BINARY:
      return "bin";
    case DmtData.FORMAT_DATE_TIME:
      return "datetime";
    default:
      return "chr";
    }
  }
  
  /**
   * Builds "rights;scope;[min..max]" and, for leaves, ";formats"; e.g. a permanent leaf with get
   * and replace, zero or one occurrence and string format gives
   * "GET,REPLACE;PERMANENT;[0..1];STRING".
   */
  public static final String getMetaNodeString(MetaNode metaNode) {
    StringBuffer sb = new StringBuffer(100);
//  access rights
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
    // The trailing comma becomes the ';' separator; with no rights the text starts with ';' alone.
    if (sb.length() > 0) {
      sb.replace(sb.length()-1, sb.length(), ";"); // the last is ","
    } else {
      sb.append(';');
    }
    // scope
    switch (metaNode.getScope()) {
    case MetaNode.PERMANENT : 
      sb.append("PERMANENT");
      break;
    case MetaNode.DYNAMIC : 
      sb.append("DYNAMIC");
      break;
    case MetaNode.AUTOMATIC : 
      sb.append("AUTOMATIC");
      break;
    default :
      sb.append("unknown");
    }
    sb.append(';');
    // The lower bound is 0 or 1 only, from whether zero occurrences are allowed.
    sb.append("[").append(metaNode.isZeroOccurrenceAllowed() ? 0 : 1).append("..");
    int maxOccurrence = metaNode.getMaxOccurrence();
    // Integer.MAX_VALUE stands for no upper bound and is shown as '*'.
    if(maxOccurrence == Integer.MAX_VALUE) {
      sb.append('*');
    } else {
      sb.append(maxOccurrence);
    }
    sb.append(']');
    
    if(metaNode.isLeaf()) {
      sb.append(';');
      boolean sep = false;
      // The flag returned by the numeric part is passed on, so a '|' separates the numeric and
      // non-numeric groups.
      if(appendNumericFormats(sb, sep, metaNode)) {
        sep = true;
      }
      if(appendNonNumericFormats(sb, sep, metaNode)) {
        sep = true;
      }      
    }
    return sb.toString();
  }

  private static boolean appendNumericFormats(StringBuffer numericFormatsBuffer, 
      boolean addSeparator, MetaNode metaNode) {
    // Starts empty; the first matching numeric format fills it, and every later one reuses the
    // same text.
    StringBuffer minMaxRangeBuffer = new StringBuffer();
    int[] numericFormats = {
      DmtData.FORMAT_INTEGER, DmtData.FORMAT_LONG, DmtData.FORMAT_FLOAT
    };
    String[] numericFormatNames = {
      "INT", "LONG", "FLOAT"      
    };
    // Name order follows the format array, so the two arrays must stay the same length and order.
    for(int i = 0; i < numericFormats.length; i++) {
      if(appendNumericFormat(numericFormats[i], 
          numericFormatNames[i], numericFormatsBuffer, minMaxRangeBuffer, addSeparator, metaNode)) {
        addSeparator = true;
      }
    }
    return addSeparator;
  }
    
  private static boolean appendNonNumericFormats(StringBuffer formatsBuffer, 
      boolean addSeparator, MetaNode metaNode) {    
    int[] nonNumericFormats = {
      DmtData.FORMAT_BINARY, DmtData.FORMAT_BASE64, DmtData.FORMAT_RAW_BINARY,
      DmtData.FORMAT_BOOLEAN, DmtData.FORMAT_DATE, DmtData.FORMAT_TIME, DmtData.FORMAT_DATE_TIME,
      DmtData.FORMAT_NODE, DmtData.FORMAT_NULL, DmtData.FORMAT_STRING, DmtData.FORMAT_RAW_STRING,
      DmtData.FORMAT_XML
    };
    String[] nonNumericFormatNames = {
      "BIN", "BASE64", "RAW BIN",
      "BOOLEAN", "DATE", "TIME", "DATE TIME",
      "NODE", "NULL", "STRING", "RAW STRING",
      "XML"
    };
    // Both arrays are walked by the same index, so names must match formats position by position.
    for(int i = 0; i < nonNumericFormats.length; i++) {
      if(appendNonNumericFormat(nonNumericFormats[i], 
          nonNumericFormatNames[i], formatsBuffer, addSeparator, metaNode)) {
        addSeparator = true;
      }
    }
    return addSeparator;
  }
  
  private static boolean appendNumericFormat(int numericFormat, String numericFormatStr, 
      StringBuffer numFormatsBuffer, StringBuffer minMaxRangeBuffer, 
      boolean addSeparator, MetaNode metaNode) {
    // Writes the name and separator the same way as a non-numeric format, then appends the shared
    // range; e.g. int and float with min 0 and max 10 give "INT[0.0..10.0]|FLOAT[0.0..10.0]".
    if(!appendNonNumericFormat(numericFormat, numericFormatStr, numFormatsBuffer, 
        addSeparator, metaNode)) {
      return false;
    }
    if(0 == minMaxRangeBuffer.length()) {
      initMinMaxRangeBuffer(minMaxRangeBuffer, metaNode);
    }
    numFormatsBuffer.append(minMaxRangeBuffer);
    return true;
  }
  
  private static boolean appendNonNumericFormat(int formatType, 
      String formatStr, StringBuffer formatsBuffer, 
      boolean addSeparator, MetaNode metaNode) {    
    // Only formats whose bit is set in the meta node's format mask are written.
    if((metaNode.getFormat() & formatType) == 0) {
      return false;
    }
    if(addSeparator) {
      formatsBuffer.append('|');
    }
    formatsBuffer.append(formatStr);
    return true;
  }
  
  private static void initMinMaxRangeBuffer(StringBuffer maxMinRangeBuffer, MetaNode metaNode) {
    char infinity = '*';
    maxMinRangeBuffer.append('[');
    double min = metaNode.getMin();
    // A minimum equal to Double.MIN_VALUE is shown as "-*"; any other value is printed as a
    // double, such as "0.0".
    if(min == Double.MIN_VALUE) {
      maxMinRangeBuffer.append('-').append(infinity);
    } else {
      maxMinRangeBuffer.append(min);
    }
    maxMinRangeBuffer.append("..");
    double max = metaNode.getMax();
    // A maximum equal to Double.MAX_VALUE is shown as '*'.
    if(max == Double.MAX_VALUE) {
      maxMinRangeBuffer.append(infinity);
    } else {
      maxMinRangeBuffer.append(max);
    }
    maxMinRangeBuffer.append(']');        
  } 

  
}
