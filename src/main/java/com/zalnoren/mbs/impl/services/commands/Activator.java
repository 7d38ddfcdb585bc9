package com.zalnoren.mbs.impl.services.commands;

import com.zalnoren.mbs.impl.services.commands.cm.CMCommands;
import com.zalnoren.mbs.impl.services.commands.device.DeviceManagerCommands;
import com.zalnoren.mbs.impl.services.commands.eventadmin.EventAdminPluggable;
import com.zalnoren.mbs.impl.services.commands.http.HttpCommands;
import com.zalnoren.mbs.impl.services.commands.log.LogCommands;
import com.zalnoren.mbs.impl.services.commands.metatype.MetatypeCommands;
import com.zalnoren.mbs.impl.services.commands.osgimobile.deploymentadmin.DeploymentAdminCommands;
import com.zalnoren.mbs.impl.services.commands.osgimobile.dmt.DmtCommands;
import com.zalnoren.mbs.impl.services.commands.osgimobile.monitoradmin.MonitorAdminCommands;
import com.zalnoren.mbs.impl.services.commands.scr.SCRPluggableCommands;
import com.zalnoren.mbs.impl.services.commands.subsystem.SubsystemCommands;
import com.zalnoren.mbs.impl.services.commands.upnp.UPnPCommands;
import com.zalnoren.mbs.impl.services.commands.useradmin.UACommands;
import com.zalnoren.mbs.impl.services.commands.wireadmin.WACommands;
import com.zalnoren.mbs.services.http.HttpHelper;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.apache.felix.scr.ScrService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.deploymentadmin.DeploymentAdmin;
import org.osgi.service.dmt.DmtAdmin;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.monitor.MonitorAdmin;
import org.osgi.service.subsystem.Subsystem;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.service.wireadmin.WireAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * <p>
 * The activator tracks several services in order to provide commands for their management.
 * For each tracked service a PluggableCommands implementation is registered and it is
 * unregistered again when the service goes away. Tracks following services:
 * <ul>
 * <li>org.apache.felix.scr.ScrService</li>
 * <li>org.osgi.service.wireadmin.WireAdmin</li>
 * <li>org.osgi.service.cm.ConfigurationAdmin</li>
 * <li>com.zalnoren.mbs.services.metatype.MetaDataManager</li>
 * <li>org.osgi.service.subsystem.Subsystem - only the root subsystem (subsystem.id=0).</li>
 * <li>org.osgi.service.log.LogReaderService</li>
 * <li>org.osgi.service.deploymentadmin.DeploymentAdmin</li>
 * <li>org.osgi.service.dmt.DmtAdmin</li>
 * <li>org.osgi.service.monitor.MonitorAdmin</li>
 * <li>org.osgi.service.useradmin.UserAdmin</li>
 * <li>org.osgi.service.event.EventAdmin</li>
 * <li>com.zalnoren.mbs.services.http.HttpHelper</li>
 * <li>the device manager and UPnP managed services, identified by their PIDs.</li>
 * </ul>
 * </p>
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer, Constants {
	/**
	 * Registrations of the plugged commands.
	 */
	private ServiceRegistration
	scrReg, 		//SCR commands
	wireReg,		//WireAdmin commands
	cmReg,			//CM commands
	metaReg,		//MetaDataManager commands
	subReg,			//Subsystem commands
	devReg,			//Device manager commands
	logReg,			//Log commands
	upnpReg,		//UPnP commands
	depReg,			//Deployment commands
	dmtReg,			//Dmt commands
	monitorReg,		//MonitorAdmin commands
	uaReg, 			//UserAdmin commands
	eventAdminReg,	//Event commands
	httpReg;		//HttpHelper commands

	/**
	 * The composite tracker - it works with ServiceTrackerCustomizer.
	 */
	private ServiceTracker tracker;

	/**
	 * The context of this bundle.
	 */
	private BundleContext context;
	
	
	/**
	 * References to plugged commands which need clean up when their service is removed.
	 * @see #dmc
	 * @see #cmc
	 * @see #mc
	 */
	private DmtCommands dmtc;
	
	/**
	 * Only set for ConfigurationAdmin. Kept so that dispose() can be called on it before its
	 * registration is withdrawn.
	 */
	private CMCommands cmc;
	/**
	 * Only set for MetaDataManager. Disposed in removedService() before metaReg is unregistered.
	 */
	private MetatypeCommands mc;
	/**
	 * Only set when the ManagedService with PID "mbs.devicem.pid" arrives. Disposed before devReg
	 * is unregistered.
	 */
	private DeviceManagerCommands dmc;
	/**
	 * Only set when the ManagedService with PID "mbs.upnp.pid" arrives. Disposed before upnpReg is
	 * unregistered.
	 */
	private UPnPCommands upnpc;
	/**
	 * Closed after eventAdminReg is unregistered, then cleared, so a later EventAdmin gets a fresh
	 * instance.
	 */
	private EventAdminPluggable events;

	/**
	 * Filter matching all tracked services.
	 */
	private static final String FILTER = "(|" +
		"(" + Constants.OBJECTCLASS + "=" + ScrService.class.getName() + ')' +
		'(' + Constants.OBJECTCLASS + "=" + WireAdmin.class.getName() + ')' +
		'(' + Constants.OBJECTCLASS + "=" + ConfigurationAdmin.class.getName() + ')' +
		'(' + Constants.OBJECTCLASS + "=" + MetaDataManager.class.getName() + ')' +
		"(&(" + Constants.OBJECTCLASS + "=" + Subsystem.class.getName() + ")(" + "subsystem.id" + "=0))" +
		'(' + Constants.OBJECTCLASS + "=" + LogReaderService.class.getName() + ')' +
		'(' + Constants.OBJECTCLASS + "=" + DeploymentAdmin.class.getName() + ')' +
		'(' + Constants.OBJECTCLASS + "=" + DmtAdmin.class.getName() + ')' +
		'(' + Constants.OBJECTCLASS + "=" + MonitorAdmin.class.getName() + ')' +
		'(' + Constants.OBJECTCLASS + "=" + UserAdmin.class.getName() + ')' +
		'(' + Constants.OBJECTCLASS + "=" + EventAdmin.class.getName() + ')' +
		'(' + Constants.OBJECTCLASS + "=" + HttpHelper.class.getName() + ')' +
		'(' + Constants.SERVICE_PID + "=" + "mbs.devicem.pid" + ')' +
		'(' + Constants.SERVICE_PID + "=" + "mbs.upnp.pid" + ")"
	+ ')';

	/**
	 * Activates the bundle and starts tracking the services.
	 */
	public void start(BundleContext bc) throws Exception {
		//Save localy an accessable reference.
		context = bc;

		//Track services.
		tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
		// Services that are already registered are delivered to addingService() during open().
		// That is why context must be assigned first.
		tracker.open();
	}//start

	/**
	 * Closes tracking.
	 */
	public void stop(BundleContext bc) throws Exception {
        //Close tracking.
        if (null != tracker) {
            // Closing calls removedService() for every tracked service. This unregisters and
            // disposes all plugged commands before the bundle stops.
            tracker.close();
            tracker = null;
        }//if
	}
	
	/**
	 * ServiceTrackerCustomizer: registers the proper commands provider when a service is added.
	 * @param ref - reference to the service.
	 * @return the service object.
	 */
	public Object addingService(ServiceReference ref) {
		//Get service.
		Object service = context.getService(ref);

		// A single service object may implement several tracked interfaces, so every check runs,
		// not just the first match. The null test keeps one registration per kind. A second
		// matching service is still tracked but gets no commands of its own.
		if ((service instanceof ScrService) && (null == scrReg)) { //If is ScrService and command is not registered.
			//Register SCRPluggableCommands for the ScrService.
			scrReg = register(new SCRPluggableCommands((ScrService)service, context));
		}//if
		if ((service instanceof WireAdmin) && (null == wireReg)) { //If is WireAdmin and command is not registered.
			//Register WACommands for the WireAdmin.
			wireReg = register(new WACommands((WireAdmin)service, context));
		}//if
		if ((service instanceof ConfigurationAdmin) && (null == cmReg)) { //If is ConfigurationAdmin and command is not registered.
			//Register CMCommands for the ConfigurationAdmin.
			cmReg = register(cmc = new CMCommands((ConfigurationAdmin)service, context));
		}//if
		if ((service instanceof MetaDataManager) && (null == metaReg)) { //If is MetaDataManager and command is not registered.
			//Register MetatypeCommands for the MetaDataManager service.
			metaReg = register(mc = new MetatypeCommands((MetaDataManager)service, context));
		}//if
		// The filter only admits the Subsystem with subsystem.id=0, so this is always the root
		// subsystem.
		if ((service instanceof Subsystem) && (null == subReg)) { //If is Subsystem and command is not registered.
			//Register SubsystemCommands for the Subsystem service.
			subReg = register(new SubsystemCommands(context));
		}//if
		if ((service instanceof LogReaderService) && (null == logReg)) { //If is LogReaderService and command is not registered.
			//Register LogCommands for the LogReaderService.
			logReg = register(new LogCommands((LogReaderService)service, context));
		}//if
		if ((service instanceof DeploymentAdmin) && (null == depReg)) { //If is DeploymentAdmin and command is not registered.
			//Register DeploymentAdminCommands for the DeploymentAdmin service.
			depReg = register(new DeploymentAdminCommands((DeploymentAdmin) service, context));
		}//if
		if ((service instanceof DmtAdmin) && (null == dmtReg)) { //If is Dmt and command is not registered.
			//Register DmtCommands for the Dmt service.
			dmtReg = register(dmtc = new DmtCommands((DmtAdmin)service, context));
		}//if
		if ((service instanceof MonitorAdmin) && (null == monitorReg)) { //If is MonitorAdmin and command is not registered.
			//Register MonitorAdminCommands for the MonitorAdmin service.
			monitorReg = register(new MonitorAdminCommands((MonitorAdmin)service, context));
		}//if
		if ((service instanceof UserAdmin) && (null == uaReg)) { //If is UserAdmin and command is not registered.
			//Register UACommands for the UserAdmin service.
			uaReg = register(new UACommands((UserAdmin) service, ref, context));
		}//if
		
		// The device manager and UPnP are matched by PID in the filter, not by interface. The PID
		// is read from the reference because the object only tells us it is a ManagedService.
		if (service instanceof ManagedService) {
			Object pid = ref.getProperty(SERVICE_PID);
			// The PID property may be absent. Calling equals() on the constant handles null.
			if ("mbs.devicem.pid".equals(pid) && null == devReg) { //If is the device manager and command is not registered.
				//Register DeviceManagerCommands for the device manager.
				devReg = register(dmc = new DeviceManagerCommands(service, context, ref.getBundle()));
			} else if ("mbs.upnp.pid".equals(pid) && null == upnpReg) { //If is UPnP and command is not registered.
				// The UPnP commands take only the context. The service object is used only to pass
				// the ManagedService check.
				upnpReg = register(upnpc = new UPnPCommands(context));
			}
		}

		// EventAdminPluggable gets only the context, not the service object.
		if ((service instanceof EventAdmin) && (null == eventAdminReg)) { //If is EventAdmin and command is not registered.
			eventAdminReg = register(events = new EventAdminPluggable(context));
		}//if

		if ((service instanceof HttpHelper) && (null == httpReg)) { //If is HttpHelper and command is not registered.
			//Register HttpCommands for the HttpHelper service.
			httpReg = register(new HttpCommands((HttpHelper) service, context));
		}//if

		// The object is returned even when no commands were registered for it, so the tracker
		// keeps it. The same object comes back to removedService().
		return service;
	}//addingService

	/**
	 * Called when a TrackedService is removed.
	 * Unregisters proper commands provider when a service is removed.
	 * @param ref the reference of the removed service.
	 * @param service the object of the removed service.
	 */
	public void removedService(ServiceReference ref, Object service) {
		// Any service of this type is unregistered when it leaves, even if its commands were
		// registered for a different instance; the loop at the end registers them again.
		if (service instanceof ScrService) {
			if (null != scrReg) {
				scrReg.unregister();
				scrReg = null;
			}//if
		}//if

		if (service instanceof WireAdmin) {
			if (null != wireReg) {
				wireReg.unregister();
				wireReg = null;
			}//if
		}//if

		if (service instanceof ConfigurationAdmin) {
			if (cmReg != null) {
				// Dispose runs before unregister, while the commands are still published.
				if (cmc != null) {
					cmc.dispose();
				}//if
				//Unregister.
				cmReg.unregister();
				cmReg = null;
			}//if
		}//if

		if (service instanceof MetaDataManager) {
			if (metaReg != null) {
				if (mc != null) {
					mc.dispose();
				}//if
				//Unregister.
				metaReg.unregister();
				metaReg = null;
			}//if
		}//if

		if (service instanceof Subsystem){
			if (subReg != null){
				//Unregister.
				subReg.unregister();
				subReg = null;
			}//if
		}//if

		if (service instanceof LogReaderService) {
			//Unregister the service.
			if (null != logReg) {
				logReg.unregister();
				logReg = null;
			}//if
		}//if

		if ((service instanceof DeploymentAdmin) && (null != depReg)) {
			//Unregister.
			depReg.unregister();
			depReg = null;
		}//if
		
		// The order here is the opposite of CM: unregister first, then dispose. dmtc is cleared so
		// it is not disposed twice.
		if ((service instanceof DmtAdmin)) {
			if (null != dmtReg) {
				//Unregister.
				dmtReg.unregister();
				dmtReg = null;
			}//if

			// This runs even when dmtReg was already null.
			if (dmtc != null) {
				dmtc.dispose();
				dmtc = null;
			}//if
		}//if

		if ((service instanceof MonitorAdmin) && (null != monitorReg)) {
			//Unregister.
			monitorReg.unregister();
			monitorReg = null;
		}//if

		if ((service instanceof UserAdmin) && (null != uaReg)) {
			//Unregister.
			uaReg.unregister();
			uaReg = null;
		}//if

		// The PID is read again from the reference, because the service object alone cannot
		// identify which managed service this is.
		if (service instanceof ManagedService) {
			Object pid = ref.getProperty(SERVICE_PID);
			if ("mbs.devicem.pid".equals(pid) && null != devReg) { //If is the device manager and command is registered.
				//DM commands.
				if (dmc != null) {
					dmc.dispose();
				}//if
				//Unregister.
				devReg.unregister();
				devReg = null;
			} else if ("mbs.upnp.pid".equals(pid) && null != upnpReg) { //If is UPnP and command is registered.
				//UPnP commands.
				if (upnpc != null) {
					upnpc.dispose();
				}//if
				//Unregister.
				upnpReg.unregister();
				upnpReg = null;
			}
		}//if

		if (service instanceof EventAdmin) {
			if (eventAdminReg != null) {
				//Unregister.
				eventAdminReg.unregister();
				eventAdminReg = null;
			}//if
			if (events != null) {
				events.close();
				events = null;
			}//if
		}//if
		if ((service instanceof HttpHelper) && (null != httpReg)) {
			//Unregister.
			httpReg.unregister();
			httpReg = null;
		}//if
		context.ungetService(ref);

		// Commands withdrawn above are registered again for a remaining service of the same kind.
		// While the tracker closes it holds no references, so nothing is registered then.
		ServiceReference[] refs = tracker.getServiceReferences();
		for (int i = 0; (refs != null) && (i < refs.length); i++) {
			addingService(refs[i]);
			context.ungetService(refs[i]);
		}//for
	}//removedService

	/**
	 * Property changes are ignored. A reference that stops matching the filter goes through
	 * removedService() instead.
	 */
	public void modifiedService(ServiceReference ref, Object service) {}
	
	/**
	 * Registers the commands' implementation as PluggableCommands service.
	 * @param commands the commands to be registered.
	 */
	private final ServiceRegistration register(PluggableCommands commands) {
		//Set service propertiers.
		Hashtable<String, String> props = new Hashtable<String, String>(3);
		// Hashtable rejects null values. A command group that returns a null name or help message
		// will throw here.
		props.put("group", commands.getGroupName());
		props.put("description", commands.getGroupHelpMessage());

		//Register the commands.
		return context.registerService(PluggableCommands.class.getName(), commands, props);
	}//register
}//Activator
