package com.zalnoren.mbs.impl.services.commands.ng;

import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPEventListener;

/**
 * Prints each received UPnP event as a block headed by the subscription alias, with one aligned
 * row per state variable.
 */
class UPnPEventListenerImpl implements UPnPEventListener {

	private final PrintStream writer; //To print to console

	public String name; // The alias for the event
	private final Object lock = new Object();

	public UPnPEventListenerImpl(PrintStream wr, String n) {
		this.name = n;
		this.writer = wr;
	}

	@Override
	public void notifyUPnPEvent(String deviceId, String serviceId, Dictionary events) {
		// Serializes whole event blocks so that concurrent notifications never interleave their
		// lines on the shared stream.
		synchronized (lock) {

			writer.println("UPnP Event Subscription : " + name);
			writer.println("-------------------------------------------------------------------------------");
			writer.format("%-40s  %s%n", "Device", deviceId);
			writer.format("%-40s  %s%n", "Service", serviceId);
			Enumeration en = events.keys();
			Hashtable result = new Hashtable();
			while (en.hasMoreElements()) {

				// Keys are cast to String, so a non-String key ends the notification with a
				// ClassCastException.
				String varName = (String)en.nextElement();
				Object value = events.get(varName);
				result.put(varName, value);

			}
			// The copy into a fresh Hashtable lets printInfo lock and sort a map that no other
			// code holds.
			printInfo(writer, result);
			writer.println("-------------------------------------------------------------------------------");
		}

	}

	/**
	 * Prints the entries of a given dictionary, sorted by key, to the given writer.
	 * @param writer the stream to print to
	 * @param mapping a Dictionary to be printed
	 */
	public static void printInfo(PrintStream writer, Dictionary mapping)
	{
		// A null or empty mapping prints nothing at all.
		if (mapping != null && !mapping.isEmpty())
		{
			// Holds the mapping's monitor so that the keys, the size and the lookups all see one
			// consistent state.
			synchronized (mapping) {
				String[] str = PCommandsUtils.makeArray(mapping.keys(), mapping.size());
				PCommandsUtils.sort(str, false, false);

				for (int i = 0; i < str.length; i++) {

					// A key whose value is null throws NullPointerException here.
					writer.format("%-40s  %s%n", str[i], mapping.get(str[i]).toString());
				}
			}


		}
	}
}
