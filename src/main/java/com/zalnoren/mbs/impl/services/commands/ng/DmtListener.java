/*
 * Prints DMT tree change events to a stream and can register itself as an OSGi listener service.
 * The registration properties limit delivery to the uri subtree and the eventType bit mask.
 * register keeps the registration so that close can withdraw it. Calling close before register, or
 * calling it twice, does nothing.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.util.dmt.DmtUtils;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.dmt.DmtEvent;
import org.osgi.service.dmt.DmtEventListener;

public class DmtListener implements DmtEventListener {
  final int eventType;
  final String uri;
  final String filter;
  final PrintStream out;
  ServiceRegistration sReg;

  DmtListener(int eventType, String uri, String filter, PrintStream out) {
    this.eventType = eventType;
    this.uri = uri;
    this.filter = filter;
    this.out = out;
  }

  /**
   * Node lists are joined with commas and printed only when the event carries them.
   */
  public void changeOccurred(DmtEvent event) {
    String sessionId = Integer.toString(event.getSessionId());
    String nodes[] = event.getNodes();
    String newNodes[] = event.getNewNodes();

    StringBuffer sb = new StringBuffer("Event received: ").append(getEventTypeStr(event.getType())).append("\nsessionId: ")
        .append(sessionId);
    if (nodes != null) {
      sb.append('\n').append("nodes:").append(DmtUtils.join(nodes, ","));
    }
    if (newNodes != null) {
      sb.append('\n').append("newnodes:").append(DmtUtils.join(newNodes, ","));
    }
    out.println(sb);
  }

  private String getEventTypeStr(int type) {
    String typeStr;
    switch (type) {
    case DmtEvent.ADDED:
      typeStr = "ADDED";
      break;
    case DmtEvent.COPIED:
      typeStr = "COPIED";
      break;
    case DmtEvent.DELETED:
      typeStr = "DELETED";
      break;
    case DmtEvent.RENAMED:
      typeStr = "RENAMED";
      break;
    case DmtEvent.REPLACED:
      typeStr = "REPLACED";
      break;
    case DmtEvent.SESSION_OPENED:
      typeStr = "SESSION_OPENED";
      break;
    case DmtEvent.SESSION_CLOSED:
      typeStr = "SESSION_CLOSED";
      break;
    default:
      // A type with no matching constant is printed as its number, so unexpected events still show
      // up.
      typeStr = Integer.toString(type);
    }
    return typeStr;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer("DmtEventListener ");
    int i = 1;
    int type = eventType;

    // Walks the mask from its lowest bit while i holds that bit's value, and names each set bit.
    // For a mask of 5, it names i=1, then i=4. The unsigned shift lets a negative mask reach zero.
    while (type != 0) {
      if ((1 & type) != 0) {
        // The prefix ends in a space, so the first name gets no comma and each later name does.
        if (' ' != sb.charAt(sb.length() - 1)) {
          sb.append(",");
        }
        sb.append(getEventTypeStr(i));
      }
      i <<= 1;
      type >>>= 1;
    }
    // When both are set, the filter is shown instead of the uri.
    if (filter != null) {
      sb.append(' ').append(filter);
    } else if (uri != null) {
      sb.append(' ').append(uri);
    }
    return sb.toString();
  }

  public void register(BundleContext bc) {
    Dictionary props = new Hashtable(2, 1.0f);
    props.put("osgi.filter.subtree", uri);
    // The mask is boxed because service properties must be objects.
    props.put("osgi.filter.event", new Integer(eventType));
    this.sReg = bc.registerService(DmtEventListener.class.getName(), this, props);
  }

  public void close() {
    if (sReg != null) {
      sReg.unregister();
      sReg = null;
    }
  }

}
