/*
 * Prints each UPnP event it receives to the stream it was built with. It writes a header naming
 * the device and service, then one line per event variable through UPnPCommands.printInfo, or
 * "Event provided no info." when the event carries no variables.
 */
package com.zalnoren.mbs.impl.services.commands.upnp;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPEventListener;

/**
 * The watcher for the pluggable commands
 */

class EventListener implements UPnPEventListener {

  public String name;

  private PrintStream writer;

  private Object       lock = new Object();

  public EventListener(PrintStream w, String name) {
    this.name = name;
    writer = w;
  }

  public void notifyUPnPEvent(String deviceId, String serviceId, Dictionary events) {

    // Held for the whole print, so two events delivered at once to this listener do not interleave
    // their lines.
    synchronized (lock) {
      String s = "New Event: \nDevice: " + deviceId + "\n"
          + "Service: " + serviceId + "\n";
      writer.println();
      writer.print(s);
      Enumeration keys = events.keys();
      Hashtable result = new Hashtable();
      while (keys.hasMoreElements()) {
        String varName = (String) keys.nextElement();
        Object value = events.get(varName);
        result.put("Variable: " + varName + "    Value: ", value);
      }
      UPnPCommands.printInfo(writer, result, "Event provided no info.");
    }
  } // notifyUPnPEvent
} // EventListener
