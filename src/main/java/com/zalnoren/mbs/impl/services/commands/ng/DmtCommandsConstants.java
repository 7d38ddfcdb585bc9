/*
 * Holds string constants for command output: newline-with-indent prefixes, a comma separator, a
 * dashed separator line, and the upper-case names of the DMT event types.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

/**
 * Holds values for some useful constants in the DMT Commands.
 */
interface DmtCommandsConstants {
  String NL_INDENT = "\n   ";
  String NL_INDENT_INDENT = "\n    ";
  String SEPARATOR = ",";
  String SEPARATOR_LINE = "\n--------------------------------------------------------------------------------\n";
  String SESSION_CLOSED = "SESSION_CLOSED";
  String RENAMED = "RENAMED";
  String REPLACED = "REPLACED";
  String SESSION_OPENED = "SESSION_OPENED";
  String DELETED = "DELETED";
  String COPIED = "COPIED";
  String ADDED = "ADDED";
}
