package com.zalnoren.mbs.impl.services.commands.eventadmin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.Event;

/**
 * Collects the events that match a set of topics and an optional filter.
 * Each subscription has its own ID.
 *
 */
class Subscription {
  
  /**
   * Shared by all instances, and incremented without synchronization. A default ID is used even
   * when -i later replaces it.
   */
  static int counter = 0;
  
  /**
   * ID
   */
  String id;
  /**
   * Set on true if it is required to print each receives event to the output.
   */
  boolean print;
  
  /**
   * Set on true if it is required to print all details for each receives event.
   */
  boolean verbose;
  /**
   * Subscription topics.
   */
  final List<String> topics;
  /**
   * Accepted exact topics.
   */
  final List<String> topicsExact;
  /**
   * Set when the topic <code>*</code> is given. In this case, all events match.
   */
  boolean matchesAll;
  
  /**
   * Accepted topic prefixes.
   */
  final List<String> topicsPrefix;
  /**
   * Optional subscription filter, given with the <code>-f</code> parameter.
   */
  Filter filter;
  /**
   * Events collected.
   */
  final List<Event> events;
  /**
   * Underlying output stream.
   */
  final PrintStream writer;

  /**
   * Creates a new instance of this class.
   * @param params Command's parameters.
   * @param writer The output instance.
   * @param context bundle context
   * @throws InvalidSyntaxException if the given filter is invalid.
   */
  Subscription(String[] params, PrintStream writer, BundleContext context) throws InvalidSyntaxException {
    // Takes the next counter value as the default ID, for example "0" for the first subscription
    // and "1" for the next.
    id = String.valueOf(counter++);
    topics = new ArrayList<String>();
    events = new ArrayList<Event>();
    this.topicsExact = new ArrayList<String>();
    this.topicsPrefix = new ArrayList<String>();
    
    this.writer = writer;

    // A null params array gives a subscription with no topics, so it matches no events.
    for (int i = 0; (params != null) && (i < params.length); i++) {
      String p = params[i];
      if ("-t".equals(p)) {
        // Consumes the following argument. A trailing -t with no value throws
        // ArrayIndexOutOfBoundsException.
        addTopic(params[++i]);
      } else if ("-p".equals(p)) {
        print = true;
      } else if ("-v".equals(p)) {
        // Verbose output implies printing each event.
        this.verbose = true;
        this.print = true;
      } else if ("-f".equals(p)) {
        // Filter syntax errors leave the constructor as InvalidSyntaxException, so no subscription
        // is created.
        filter = context.createFilter(params[++i]);
      } else if ("-tosgi".equals(p)) {
        addTopic("org/osgi/*");
      } else if ("-tprosyst".equals(p)) {
        addTopic("com/zalnoren/*");
      } else if ("-tdriver".equals(p)) {
        addTopic("com/zalnoren/util/driver/EventConstants/*");
      } else if ("-i".equals(p)) {
        // A custom ID is not checked for uniqueness here.
        id = params[++i];
      }
    }
  }

  /**
   * Adds a specific topic to the list of topics, for which are interested
   * @param s The topic to add.
   */
  private void addTopic(String s) {
    if (s.equals("*")) {
      matchesAll = true;
    } else if (s.endsWith("/*")) {
      String prefix = s.substring(0, s.length() - 1);

      topicsPrefix.add(prefix);
    } else {
    	topicsExact.add(s);
    }
    // topics holds the topics exactly as given, for listing.
    topics.add(s);
  }

  /**
   * Checks if the event matches to the subscription by it's topics.
   * @param event The event to check.
   * @return true if the event matches the topic. False otherwise. 
   */
  private boolean matchTopic(Event event) {
	  
	  // A "*" topic accepts every event before any topic comparison is done.
	  if( matchesAll){
		  return true;
	  }
	  
	  String topic = event.getTopic();
	  
	  if( topicsExact.contains( topic)){
		  return true;
	  }
	  
	 for (String prefix : topicsPrefix) {
		  if( topic.startsWith( prefix)){
			  return true;
		  }
	 }
	  

	  return false;
  }

  /**
   * Checks if the event matches to the subscription's filter.
   * @param event The event to check.
   * @return true if the event matches the filter. False otherwise. 
   */
  private boolean matchFilter(Event event) {
    // With no filter, every event that passes the topic check is accepted.
    return null == filter ? true : event.matches(filter);
  }

  /**
   * Adds a specific event to the list of events, collected by the subscription, if it matches it.
   * @param event The event to test accordance with.
   * @return true if the event is added. False otherwise. 
   */
  boolean add(Event event) {
    // The topic check runs first, so the filter is evaluated only for events whose topic matches.
    if (matchTopic(event) && matchFilter(event)) {
      // Lock on the list, since events are added while get() and clear() may run at the same time.
      synchronized (events) {
        events.add(event);
      }
      
      return true;
    }
    
    return false;
  }

  /**
   * Get all events, that corresponds to the subscription.
   * @return Collection of events, accepts to the subscription.
   */
  List<Event> get() {
    synchronized (events) {
      // Returns a copy, so callers can iterate it without holding the lock.
      return new ArrayList<Event>(events);
    }
  }

  /**
   * Clears all events for the current subscription.
   */
  void clear() {
    synchronized (events) {
      events.clear();
    }
  }

}
