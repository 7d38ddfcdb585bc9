package com.zalnoren.mbs.impl.services.commands.osgimobile.dmt;

import static com.zalnoren.mbs.impl.services.commands.osgimobile.dmt.DmtCommandsConstants.*;

import com.zalnoren.util.dmt.DmtUtils;

import java.io.PrintStream;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.dmt.notification.AlertItem;
import org.osgi.service.dmt.notification.spi.RemoteAlertSender;

/**
 * Implements {@link RemoteAlertSender} for layout purposes.
 * 
 */
public class AlertSender implements RemoteAlertSender {

  /**
   * Only used by toString; sendAlert does not filter on these principals or use the ranking.
   */
  final String[] principals;
  final int ranking;
  final PrintStream out;
  ServiceRegistration sReg;

  public AlertSender(String[] principals, int ranking, PrintStream out) {
    this.principals = principals;
    this.ranking = ranking;
    this.out = out;
  }

  /**
   * Called when alert is received. The alert is printed into the out
   * {@link PrintStream} with standard layout.
   * 
   */
  public void sendAlert(String principal, int code, String correlator,
      AlertItem[] alertItems) throws Exception {
    // The whole alert goes into one buffer and one println, so concurrent alerts print as separate
    // blocks. Null principal, correlator or items are left out rather than printed.
    StringBuffer sb = new StringBuffer(SEPARATOR_LINE).append("Alert received:")
        .append(code);

    if (principal != null) {
      sb.append('\n').append("principal:").append(principal);
    }

    if (correlator != null) {
      sb.append('\n').append("correlator:").append(correlator);
    }

    if (alertItems != null) {
      for (int i = 0; i < alertItems.length; i++) {
        // A null alertItems prints no items, but every element must be non-null, or printAlertItem
        // throws NullPointerException.
        printAlertItem(alertItems[i], sb);
      }
    }

    sb.append(SEPARATOR_LINE);
    out.println(sb);
  }

  /**
   * Prints the attributes of <code>item</code> into <code>sb</code>.
   * 
   */
  private void printAlertItem(AlertItem item, StringBuffer sb) {
    // Each item header gets one indent and its attributes a deeper one; attributes that are null
    // are left out.
    sb.append(NL_INDENT).append("AlertItem");

    if (item.getSource() != null) {
      sb.append(NL_INDENT_INDENT).append("source:").append(item.getSource());
    }

    if (item.getType() != null) {
      sb.append(NL_INDENT_INDENT).append("type:").append(item.getType());
    }

    if (item.getMark() != null) {
      sb.append(NL_INDENT_INDENT).append("mark:").append(item.getMark());
    }

    if (item.getData() != null) {
      sb.append(NL_INDENT_INDENT).append("data:").append(item.getData());
    }
  }

  /**
   * Returns a string representation of this {@link RemoteAlertSender}. The
   * string consists of {@link #principals} properties separated by the comma,
   * and {@link #ranking} separated by whitespace.
   * 
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("RemoteAlertSender ");
    // A null principals array prints a placeholder instead of failing in the join.
    if (principals != null) {
      sb.append(DmtUtils.join(principals, SEPARATOR));
    }
    else {
      sb.append("<no principals>");
    }
    sb.append(' ').append(ranking);

    return sb.toString();
  }
}
