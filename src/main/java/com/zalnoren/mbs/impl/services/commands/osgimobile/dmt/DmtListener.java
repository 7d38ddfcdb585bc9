/*
 * Writes each received DMT event as text to the PrintStream given at construction, either as an
 * Event Admin Event through handleEvent or as a DmtEvent through changeOccurred. Both paths print
 * a header with the event kind and session id, then the affected node lists joined with commas.
 * getEventTypeStr turns a DmtEvent type code into its name for changeOccurred and for toString.
 * The remaining fields are only read back by toString to describe what the listener was subscribed
 * with.
 */
package com.zalnoren.mbs.impl.services.commands.osgimobile.dmt;

import static com.zalnoren.mbs.impl.services.commands.osgimobile.dmt.DmtCommandsConstants.*;

import com.zalnoren.util.dmt.DmtUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.dmt.DmtEvent;
import org.osgi.service.dmt.DmtEventListener;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Implements {@link DmtEventListener} and {@link EventHandler} for layout
 * purposes.
 * 
 */
public class DmtListener implements EventHandler, DmtEventListener {

  /**
   * toString treats this value as a bit mask and prints one type name for every set bit; it is
   * used only when topics is null.
   */
  final int eventType;
  final boolean isEventHandler;
  final String[] topics;
  final String filter;
  final PrintStream out;
  ServiceRegistration sReg;
  final String uri;

  /**
   * The constructor of the listener. Only one of the <code>eventType</code>
   * or <code>topics</code> must be specified.
   * 
   */
  DmtListener(int eventType, String uri, boolean isEventHandler, String[] topics,
            String filter, PrintStream out) {
    this.eventType = eventType;
    this.uri = uri;
    this.isEventHandler = isEventHandler;
    this.topics = topics;
    this.filter = filter;
    this.out = out;
  }

  /**
   * Called when the event is received and it is {@link EventHandler}. Standard
   * DMT events properties are handled specially. The other properties are
   * printed as 'key':'value'.
   * 
   */
  public void handleEvent(Event event) {
    // The properties are cast directly, so a property of another type throws ClassCastException;
    // an absent property gives null, and the null node lists are skipped below.
    Integer sessionId = (Integer) event.getProperty(EVENT_SESSION_ID_PROPERTY);
    String[] nodes = (String[]) event.getProperty(EVENT_NODES_PROPERTY);
    String[] newNodes = (String[]) event.getProperty(NEWNODES);
    String topic = event.getTopic();

    StringBuffer sb = new StringBuffer(NLS.fmt("Event received: {0} \n"
                        + "sessionId: {1}",
                        topic, sessionId));

    if (nodes != null) {
      sb.append('\n').append(NODES).append(':');
      sb.append(DmtUtils.join(nodes, SEPARATOR));
    }

    if (newNodes != null) {
      sb.append('\n').append(NEWNODES).append(':');
      sb.append(DmtUtils.join(newNodes, SEPARATOR));
    }

    // Prints every other property as name:value, skipping the three already printed and the topic,
    // which is already in the header.
    String[] names = event.getPropertyNames();
    for (int i = 0; i < names.length; i++) {
      if (EVENT_SESSION_ID_PROPERTY.equals(names[i])
              || EVENT_NODES_PROPERTY.equals(names[i])
              || NEWNODES.equals(names[i])
              || EventConstants.EVENT_TOPIC.equals(names[i])) {
        continue;
      }
      sb.append('\n').append(names[i]).append(':').append(
                event.getProperty(names[i]));
    }
    out.println(sb);
  }

  /**
   * Called when the event is received and it is {@link DmtEventListener}.
   * 
   */
  public void changeOccurred(DmtEvent event) {
    // The int session id is converted to a string here, while handleEvent passes the Integer
    // property object to the same format.
    String sessionId = Integer.toString(event.getSessionId());
    String[] nodes = event.getNodes();
    String[] newNodes = event.getNewNodes();

    StringBuffer sb = new StringBuffer(NLS.fmt("Event received: {0} \n"
                        + "sessionId: {1}",
                        getEventTypeStr(event.getType()), sessionId));

    if (nodes != null) {
      sb.append('\n').append(NODES).append(':');
      sb.append(DmtUtils.join(nodes, SEPARATOR));
    }

    if (newNodes != null) {
      sb.append('\n').append(NEWNODES).append(':');
      sb.append(DmtUtils.join(newNodes, SEPARATOR));
    }

    out.println(sb);
  }

  /**
   * Returns string representation of the action type.
   * 
   */
  private String getEventTypeStr(int type) {
    String typeStr;
    // Maps one DmtEvent type constant to its name constant; a value matching no case is printed as
    // its decimal digits.
    switch (type) {
      case DmtEvent.SESSION_OPENED : {
        typeStr = SESSION_OPENED;
        break;
      }
      case DmtEvent.SESSION_CLOSED : {
        typeStr = SESSION_CLOSED;
        break;
      }
      case DmtEvent.ADDED : {
        typeStr = ADDED;
        break;
      }
      case DmtEvent.REPLACED : {
        typeStr = REPLACED;
        break;
      }
      case DmtEvent.DELETED : {
        typeStr = DELETED;
        break;
      }
      case DmtEvent.COPIED : {
        typeStr = COPIED;
        break;
      }
      case DmtEvent.RENAMED : {
        typeStr = RENAMED;
        break;
      }
      default : {
        typeStr = Integer.toString(type);
      }
    }
    return typeStr;
  }

  /**
   * Returns string representation of the listener.
   * 
   */
  public String toString() {
    StringBuffer sb =
            new StringBuffer(isEventHandler ? "EventHandler " : "DmtEventListener ");
    if (topics != null) {
      sb.append(DmtUtils.join(topics, SEPARATOR));
    }
    else {
      // i holds the event type bit that corresponds to the lowest bit of type
      int i = 1;
      // The unsigned shift moves type right one bit per pass until it reaches zero, so a set sign
      // bit also ends the loop. Meanwhile i doubles, so it always holds the single-bit value being
      // tested. For example, eventType 5 (binary 101) prints the names for 1 and 4.
      for (int type = eventType; type != 0; type >>>= 1) {
        if ((1 & type) != 0) {
          // The header ends with a space, so the first name is appended directly and each later
          // name gets a comma before it.
          if (' ' != sb.charAt(sb.length() - 1)) {
            sb.append(SEPARATOR);
          }
          sb.append(getEventTypeStr(i));
        }
        i <<= 1;
      }
    }

    // A non-null filter is shown instead of uri, so at most one of the two is appended.
    if (filter != null) {
      sb.append(' ').append(filter);
    }
    else if (uri != null) {
      sb.append(' ').append(uri);
    }

    return sb.toString();
  }
}
