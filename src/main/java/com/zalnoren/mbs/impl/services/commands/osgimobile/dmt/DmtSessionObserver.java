package com.zalnoren.mbs.impl.services.commands.osgimobile.dmt;

import static com.zalnoren.mbs.impl.services.commands.osgimobile.dmt.DmtCommandsConstants.*;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Creates instance of this class and register it as {@link EventHandler} in the
 * OSGi Service Registry in order to observe the session opened and session
 * closed events.
 * 
 */
final class DmtSessionObserver implements EventHandler {

  private ServiceRegistration sReg;

  private Map sessionIdToEvent;

  /**
   * Initializes and starts this {@link DmtSessionObserver}. The method must be
   * called before this observer can start receiving events.
   * 
   * @param bc {@link BundleContext} for use by this session observer
   * @throws NullPointerException if {@link BundleContext} is null
   */
  public void start(BundleContext bc) {
    // Created here, so start must come before handleEvent, clear or getSessionEvents, which lock
    // on this map.
    this.sessionIdToEvent = new Hashtable(5);

    String[] topics = new String[] {
      EVENT_TOPIC_OPENED, EVENT_TOPIC_CLOSED
    };
    // Only session opened and closed topics are subscribed, so every other event handled here is
    // an open event.
    Dictionary props = new Hashtable(1, 1f);
    props.put(EventConstants.EVENT_TOPIC, topics);

    // registers itself in order to listen the DMT session events
    sReg = bc.registerService(EventHandler.class.getName(), this, props);
  }

  /**
   * Removes and cleans all references used by this {@link DmtSessionObserver}.
   * The method must be called after this observer finish receiving of events.
   * 
   */
  public void stop() {
    // The null check lets stop run more than once. The map is kept; only clear empties it.
    if (null != sReg) {
      sReg.unregister();
      sReg = null;
    }
  }

  public void handleEvent(Event event) {
    Integer sessionId =
            (Integer) event.getProperty(DmtCommandsConstants.EVENT_SESSION_ID_PROPERTY);

    // Events without a session id cannot be keyed and are ignored.
    if (null == sessionId) {
      // can't provide info for this session
      return;
    }

    synchronized (sessionIdToEvent) {
      if (EVENT_TOPIC_CLOSED.equals(event.getTopic())) {
        sessionIdToEvent.remove(sessionId);
      }
      else {
        // Only the latest event per session is kept; a close event drops the entry.
        sessionIdToEvent.put(sessionId, event);
      }
    }// synchronized-block
  }

  /**
   * Clears this {@link DmtSessionObserver}.
   * 
   */
  public void clear() {
    synchronized (sessionIdToEvent) {
      sessionIdToEvent.clear();
    }
  }

  /**
   * Returns array of all last {@link Event}s of the opened sessions.
   * 
   */
  public Event[] getSessionEvents() {
    Event[] events;
    // Size and copy happen under one lock, so the array matches a single state of the map.
    synchronized (sessionIdToEvent) {
      events = new Event[sessionIdToEvent.size()];
      events = (Event[]) sessionIdToEvent.values().toArray(events);
    }
    return events;
  }
}
