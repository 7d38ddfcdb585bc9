/*
 * Collects OSGi events that pass a subscription's topic patterns and optional filter, and keeps
 * them in a list whose own monitor guards every add, get and clear. The constructor parses the
 * topics once into a match-all flag and lists of exact topics and prefixes, so each incoming event
 * costs only list lookups.
 */
package com.zalnoren.mbs.impl.services.commands.ng;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.Event;

class EventAdminSubscription {
 static int counter;
 String id;
 final PrintStream writer;
 boolean brief;
 boolean verbose;
 final List<String> topics = new ArrayList();
 boolean matchesAll;
 final List<String> topicsExact = new ArrayList();
 final List<String> topicsPrefix = new ArrayList();
 Filter filter;
 final List<Event> events = new ArrayList();

 EventAdminSubscription(PrintStream writer, String[] topics, boolean brief, boolean verbose, Filter filter, String id) throws InvalidSyntaxException {
  this.writer = writer;

  for (int i = 0; i < topics.length; ++i) {
   this.addTopic(topics[i]);
  }

  if (brief) {
   this.brief = true;
  }

  if (verbose) {
   this.verbose = true;
  }

  if (filter != null) {
   this.filter = filter;
  }

  if (id != null) {
   this.id = id;
  } else {
   // Without a given id, ids come from the static counter shared by all subscriptions: the first
   // unnamed one gets "0", the next "1", and so on.
   this.id = String.valueOf(counter++);
  }

 }

 private void addTopic(String topic) {
  if ("*".equals(topic)) {
   this.matchesAll = true;
  } else if (topic.endsWith("/*")) {
   String prefix = topic.substring(0, topic.length() - 1);
   this.topicsPrefix.add(prefix);
  } else {
   this.topicsExact.add(topic);
  }

  this.topics.add(topic);
 }

 private boolean matchTopic(Event event) {
  if (this.matchesAll) {
   return true;
  } else {
   String topic = event.getTopic();
   // Exact topics are checked before the prefix scan, and a match-all subscription skips both.
   if (this.topicsExact.contains(topic)) {
    return true;
   } else {
    for (String prefix : this.topicsPrefix) {
     if (topic.startsWith(prefix)) {
      return true;
     }
    }

    return false;
   }
  }
 }

 private boolean matchFilter(Event event) {
  return null == this.filter ? true : event.matches(this.filter);
 }

 boolean add(Event event) {
  // The filter is evaluated only for events whose topic already matched, and the boolean tells the
  // caller whether the event was stored.
  if (this.matchTopic(event) && this.matchFilter(event)) {
   synchronized (this.events) {
    this.events.add(event);
   }

   return true;
  } else {
   return false;
  }
 }

 List<Event> get() {
  synchronized (this.events) {
   // Returns a copy taken under the lock, so callers can iterate it while new events keep
   // arriving.
   return new ArrayList(this.events);
  }
 }

 void clear() {
  synchronized (this.events) {
   this.events.clear();
  }

 }
}
