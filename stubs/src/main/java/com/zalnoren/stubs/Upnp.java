/* Stand-in for the platform's UPnP stack, with no network: the ManagedService "mbs.upnp.pid", the
 * UPnPControlPoint, and one device: a root calculator with an embedded light. Each has a service with
 * an action that computes its outputs from its inputs and an evented state variable; when that
 * changes, the UPnPEventListener services whose upnp.filter matches are told. The control point
 * takes a device's service away ("expired") and a search brings the devices back. */
package com.zalnoren.stubs;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;

import com.zalnoren.mbs.services.upnp.api.UPnPControlPoint;

/**
 * Builds two devices at construction, each with one service and one action, and registers each
 * device as a UPnPDevice under its own property table. forceRemoveDeviceFromCache unregisters one
 * device, forceSearch registers again any that are unregistered, and close unregisters all of
 * them. Invoking an action checks every input against its variable's Java class and stores the
 * computed result in the output variable. It then calls changed on the same thread, which notifies
 * each UPnPEventListener whose Filter matches the device UDN and type and the service ID and type,
 * or that has no filter. Configuration passed to updated is ignored.
 */
class Upnp implements ManagedService, UPnPControlPoint {
	private final BundleContext context;
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();

	Upnp(BundleContext context) {
		this.context = context;
		Var a = new Var("A_ARG_TYPE_Operand", Integer.class, "i4", false);
		Var sum = new Var("Sum", Integer.class, "i4", true);
		Device calculator = new Device("uuid:stand-in-calculator", null, "urn:schemas-upnp-org:device:Calculator:1",
			"Stand-in Calculator", new Service("urn:upnp-org:serviceId:Calc", "urn:schemas-upnp-org:service:Calc:1",
				new Action("Add", new String[] { "A", "B" }, new Var[] { a, a }, "Sum", sum) {
					Object compute(Dictionary in) {
						return (Integer) in.get("A") + (Integer) in.get("B");
					}
				}));
		Var target = new Var("Target", Boolean.class, "boolean", false);
		Var status = new Var("Status", Boolean.class, "boolean", true);
		Device light = new Device("uuid:stand-in-light", calculator.udn, "urn:schemas-upnp-org:device:BinaryLight:1",
			"Stand-in Light", new Service("urn:upnp-org:serviceId:SwitchPower", "urn:schemas-upnp-org:service:SwitchPower:1",
				new Action("SetTarget", new String[] { "NewTargetValue" }, new Var[] { target }, "ResultStatus", status) {
					Object compute(Dictionary in) {
						return in.get("NewTargetValue");
					}
				}));
		calculator.properties.put(UPnPDevice.CHILDREN_UDN, new String[] { light.udn });
		forceSearch();
	}

	void close() {
		for (Device device : devices.values()) {
			forceRemoveDeviceFromCache(device.udn);
		}
	}

	public void updated(Dictionary properties) {
	}

	/** Registers again the devices that are not registered. */
	public synchronized void forceSearch() {
		for (Device device : devices.values()) {
			if (device.registration == null) {
				device.registration = context.registerService(UPnPDevice.class.getName(), device, device.properties);
			}
		}
	}

	public synchronized void forceRemoveDeviceFromCache(String udn) {
		Device device = devices.get(udn);
		if (device != null && device.registration != null) {
			device.registration.unregister();
			device.registration = null;
		}
	}

	/** Tells the listeners whose filter matches the device and service of the change. */
	private void changed(Device device, Service service, Var var) {
		Hashtable<String, Object> match = new Hashtable<String, Object>();
		match.put(UPnPDevice.UDN, device.udn);
		match.put(UPnPDevice.TYPE, device.properties.get(UPnPDevice.TYPE));
		match.put(UPnPService.ID, service.id);
		match.put(UPnPService.TYPE, service.type);
		Hashtable<String, Object> events = new Hashtable<String, Object>();
		events.put(var.name, var.value);
		try {
			ServiceReference<?>[] refs = context.getServiceReferences(UPnPEventListener.class.getName(), null);
			for (int i = 0; refs != null && i < refs.length; i++) {
				Object filter = refs[i].getProperty(UPnPEventListener.UPNP_FILTER);
				UPnPEventListener listener = (UPnPEventListener) context.getService(refs[i]);
				if (listener != null && (filter == null || ((Filter) filter).match(match))) {
					listener.notifyUPnPEvent(device.udn, service.id, events);
				}
				context.ungetService(refs[i]);
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	private class Device implements UPnPDevice {
		final String udn;
		final Hashtable<String, Object> properties = new Hashtable<String, Object>();
		final Service service;
		ServiceRegistration<?> registration;

		Device(String udn, String parent, String type, String name, Service service) {
			this.udn = udn;
			this.service = service;
			service.device = this;
			properties.put(org.osgi.service.device.Constants.DEVICE_CATEGORY, new String[] { UPnPDevice.DEVICE_CATEGORY });
			properties.put(UDN, udn);
			properties.put(TYPE, type);
			properties.put(FRIENDLY_NAME, name);
			properties.put(MANUFACTURER, "Stand-in");
			properties.put(MODEL_NAME, name);
			properties.put(UPnPService.ID, new String[] { service.id });
			properties.put(UPnPService.TYPE, new String[] { service.type });
			if (parent != null) {
				properties.put(PARENT_UDN, parent);
			}
			devices.put(udn, this);
		}

		public UPnPService getService(String id) {
			return service.id.equals(id) ? service : null;
		}

		public UPnPService[] getServices() {
			return new UPnPService[] { service };
		}

		public UPnPIcon[] getIcons(String locale) {
			return null;
		}

		/**
		 * The locale is ignored: every locale gets back the same live property table that the
		 * device was registered with, whereas the UPnP API expects descriptions localized by it.
		 */
		public Dictionary getDescriptions(String locale) {
			return properties;
		}

		@Override
		public String toString() {
			return (String) properties.get(FRIENDLY_NAME);
		}
	}

	private class Service implements UPnPService {
		final String id;
		final String type;
		final Action action;
		Device device;

		Service(String id, String type, Action action) {
			this.id = id;
			this.type = type;
			this.action = action;
			action.service = this;
		}

		public String getId() {
			return id;
		}

		public String getType() {
			return type;
		}

		public String getVersion() {
			return "1";
		}

		public UPnPAction getAction(String name) {
			return action.name.equals(name) ? action : null;
		}

		public UPnPAction[] getActions() {
			return new UPnPAction[] { action };
		}

		public UPnPStateVariable[] getStateVariables() {
			return new UPnPStateVariable[] { action.inputs[0], action.output };
		}

		public UPnPStateVariable getStateVariable(String name) {
			for (UPnPStateVariable var : getStateVariables()) {
				if (var.getName().equals(name)) {
					return var;
				}
			}
			return null;
		}
	}

	/** An action with one output, which it computes from its inputs and keeps in its evented variable. */
	private abstract class Action implements UPnPAction {
		final String name;
		final String[] inputNames;
		final Var[] inputs;
		final String outputName;
		final Var output;
		Service service;

		Action(String name, String[] inputNames, Var[] inputs, String outputName, Var output) {
			this.name = name;
			this.inputNames = inputNames;
			this.inputs = inputs;
			this.outputName = outputName;
			this.output = output;
		}

		abstract Object compute(Dictionary in);

		public String getName() {
			return name;
		}

		public String getReturnArgumentName() {
			return outputName;
		}

		public String[] getInputArgumentNames() {
			return inputNames;
		}

		public String[] getOutputArgumentNames() {
			return new String[] { outputName };
		}

		public UPnPStateVariable getStateVariable(String argumentName) {
			for (int i = 0; i < inputNames.length; i++) {
				if (inputNames[i].equals(argumentName)) {
					return inputs[i];
				}
			}
			return outputName.equals(argumentName) ? output : null;
		}

		public Dictionary invoke(Dictionary args) throws Exception {
			for (int i = 0; i < inputNames.length; i++) {
				if (args == null || !inputs[i].type.isInstance(args.get(inputNames[i]))) {
					throw new IllegalArgumentException("Missing or wrong argument " + inputNames[i]);
				}
			}
			output.value = compute(args);
			Hashtable<String, Object> out = new Hashtable<String, Object>();
			out.put(outputName, output.value);
			changed(service.device, service, output);
			return out;
		}
	}

	private static class Var implements UPnPStateVariable {
		final String name;
		final Class<?> type;
		final String upnpType;
		final boolean evented;
		Object value;

		Var(String name, Class<?> type, String upnpType, boolean evented) {
			this.name = name;
			this.type = type;
			this.upnpType = upnpType;
			this.evented = evented;
		}

		public String getName() {
			return name;
		}

		public Class getJavaDataType() {
			return type;
		}

		public String getUPnPDataType() {
			return upnpType;
		}

		public Object getDefaultValue() {
			return null;
		}

		public String[] getAllowedValues() {
			return null;
		}

		public Number getMinimum() {
			return null;
		}

		public Number getMaximum() {
			return null;
		}

		public Number getStep() {
			return null;
		}

		public boolean sendsEvents() {
			return evented;
		}
	}
}
