/*
 * Keeps the latest session-opened event for each DMT session id, received through Event Admin. An
 * entry is dropped when its session closes. start must come before handleEvent, clear or
 * getSessionEvents, because it creates the map that they lock on. The map is replaced on each
 * start.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

final class DmtSessionObserver implements EventHandler {

  private ServiceRegistration sReg;

  private Map                 sessionIdToEvent;

  public void start(BundleContext bc) {
    sessionIdToEvent = new Hashtable(5);
    String topics[] = { "org/osgi/service/dmt/DmtEvent/SESSION_OPENED", "org/osgi/service/dmt/DmtEvent/SESSION_CLOSED" };
    Dictionary props = new Hashtable(1, 1.0f);
    props.put("event.topics", topics);
    sReg = bc.registerService(EventHandler.class.getName(), this, props);
  }

  public void stop() {
    if (null != sReg) {
      sReg.unregister();
      sReg = null;
    }
  }

  /**
   * Events with no session id are ignored. A close removes the entry, and any other subscribed
   * topic stores the event.
   */
  public void handleEvent(Event event) {
    Integer sessionId = (Integer) event.getProperty("session.id");
    if (null == sessionId) {
      return;
    }
    synchronized (sessionIdToEvent) {
      if ("org/osgi/service/dmt/DmtEvent/SESSION_CLOSED".equals(event.getTopic())) {
        sessionIdToEvent.remove(sessionId);
      } else {
        sessionIdToEvent.put(sessionId, event);
      }
    }
  }

  public void clear() {
    synchronized (sessionIdToEvent) {
      sessionIdToEvent.clear();
    }
  }

  /**
   * Copies the events under the lock so callers get a snapshot that later events can't change. The
   * order is not defined.
   */
  public Event[] getSessionEvents() {
    Event[] events;
    synchronized (sessionIdToEvent) {
      events = (Event[]) sessionIdToEvent.values().toArray(new Event[sessionIdToEvent.size()]);
    }
    return events;
  }
}
