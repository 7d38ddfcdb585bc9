/*
 * Prints each remote alert to a stream as one block between separator lines, giving the alert
 * code, the principal and correlator when present, and every alert item. The principals and
 * ranking given to the constructor appear only in toString.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.util.dmt.DmtUtils;

import java.io.PrintStream;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.dmt.notification.AlertItem;
import org.osgi.service.dmt.notification.spi.RemoteAlertSender;

public class DmtRemoteAlertSender implements RemoteAlertSender {

  final String[] principals;
  final int ranking;
  final PrintStream out;
  ServiceRegistration sReg;

  public DmtRemoteAlertSender(String[] principals, int ranking, PrintStream out) {
    this.principals = principals;
    this.ranking = ranking;
    this.out = out;
  }

  /**
   * Null principal, correlator or items are left out rather than printed as "null". Everything is
   * built in one buffer, so the alert goes to the stream in a single println.
   */
  public void sendAlert(String principal, int code, String correlator, AlertItem[] items) {
    StringBuffer sb = new StringBuffer("\n--------------------------------------------------------------------------------\n")
        .append("Alert received:").append(code);

    if (principal != null) {
      sb.append('\n').append("principal:").append(principal);
    }
    if (correlator != null) {
      sb.append('\n').append("correlator:").append(correlator);
    }

    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        printAlertItem(items[i], sb);
      }
    }
    sb.append("\n--------------------------------------------------------------------------------\n");
    out.println(sb);
  }

  /**
   * Each item gets an indented header, followed by only its non-null fields.
   */
  private void printAlertItem(AlertItem item, StringBuffer sb) {
    sb.append("\n   ").append("AlertItem");

    if (item.getSource() != null) {
      sb.append("\n    ").append("source:").append(item.getSource());
    }
    if (item.getType() != null) {
      sb.append("\n    ").append("type:").append(item.getType());
    }
    if (item.getMark() != null) {
      sb.append("\n    ").append("mark:").append(item.getMark());
    }
    if (item.getData() != null) {
      sb.append("\n    ").append("data:").append(item.getData());
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("RemoteAlertSender ");
    if (principals != null)
      sb.append(DmtUtils.join(principals, ","));
    else
      sb.append("<no principals>");

    // The ranking follows the principal list, or the no-principals marker.
    sb.append(' ').append(ranking);
    return sb.toString();
  }

}
