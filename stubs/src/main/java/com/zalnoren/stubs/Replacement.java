/* The part that the stand-ins which wrap a served service share: it tracks the served service,
 * registers the stand-in while that is there, and hides the served registration from the bundles
 * that are to use the stand-in (OSGi service hooks). */
package com.zalnoren.stubs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.EventListenerHook;
import org.osgi.framework.hooks.service.FindHook;
import org.osgi.framework.hooks.service.ListenerHook.ListenerInfo;
import org.osgi.util.tracker.ServiceTracker;

abstract class Replacement<T> extends ServiceTracker<T, T> implements FindHook, EventListenerHook {
	private final Class<T> type;
	private final String[] names;
	private final Dictionary<String, ?> properties;
	private ServiceRegistration<?> registration;
	/** The served service, while it is registered. */
	protected T served;

	/** @param names the classes under which the stand-in registers itself. */
	Replacement(BundleContext context, Class<T> type, String[] names, Dictionary<String, ?> properties) {
		super(context, type, null);
		this.type = type;
		this.names = names;
		this.properties = properties;
		context.registerService(new String[] { FindHook.class.getName(), EventListenerHook.class.getName() }, this, null);
	}

	/** @return the object registered as the stand-in. */
	Object replacement() {
		return this;
	}

	/** @return whether the served registration is hidden from the bundle. */
	abstract boolean hiddenFrom(Bundle bundle);

	private boolean hidden(BundleContext from, ServiceReference<?> ref) {
		return from.getBundle() != context.getBundle() && ref.getBundle() != context.getBundle() && hiddenFrom(from.getBundle())
			&& Arrays.asList((String[]) ref.getProperty("objectClass")).contains(type.getName());
	}

	public void find(BundleContext from, String name, String filter, boolean allServices, Collection<ServiceReference<?>> references) {
		for (Iterator<ServiceReference<?>> i = references.iterator(); i.hasNext();) {
			if (hidden(from, i.next())) {
				i.remove();
			}
		}
	}

	public void event(ServiceEvent event, Map<BundleContext, Collection<ListenerInfo>> listeners) {
		for (Iterator<BundleContext> i = listeners.keySet().iterator(); i.hasNext();) {
			if (hidden(i.next(), event.getServiceReference())) {
				i.remove();
			}
		}
	}

	@Override
	public synchronized T addingService(ServiceReference<T> reference) {
		if (reference.getBundle() == context.getBundle() || served != null) {
			return null;
		}
		served = context.getService(reference);
		registration = context.registerService(names, replacement(), properties);
		return served;
	}

	@Override
	public synchronized void removedService(ServiceReference<T> reference, T service) {
		registration.unregister();
		served = null;
		context.ungetService(reference);
	}
}
