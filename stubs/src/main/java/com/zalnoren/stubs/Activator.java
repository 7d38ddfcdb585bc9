/* Starts the stand-ins of this bundle and the console, which reads standard input once the
 * framework has started. */
package com.zalnoren.stubs;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.dmt.DmtAdmin;
import org.osgi.service.wireadmin.WireAdmin;

import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeUtils;
import com.zalnoren.mbs.services.metatype.ObjectClassCreator;
import com.zalnoren.mbs.services.subsystem.SubsystemUtils;
import com.zalnoren.mbs.services.upnp.api.UPnPControlPoint;

public class Activator implements BundleActivator, FrameworkListener {
	private Console console;
	private MetaTypes metaTypes;
	private Deployments deployments;
	private HttpAliases http;
	private Subsystems subsystems;
	private Devices devices;
	private Upnp upnp;

	public void start(BundleContext context) throws Exception {
		console = new Console(context);
		metaTypes = new MetaTypes(context);
		metaTypes.open();
		context.registerService(new String[] { MetaDataManager.class.getName(), ObjectClassCreator.class.getName(),
			MetaTypeUtils.class.getName() },
			metaTypes, null);
		deployments = new Deployments(context);
		deployments.open();
		http = new HttpAliases(context);
		http.open();
		context.registerService(WireAdmin.class, new Wires(context), null);
		subsystems = new Subsystems(context);
		subsystems.open();
		context.registerService(SubsystemUtils.class, subsystems, null);
		context.registerService(DmtAdmin.class, new DmtTree(context), null);
		devices = new Devices(context);
		Hashtable<String, Object> pid = new Hashtable<String, Object>();
		pid.put(Constants.SERVICE_PID, "mbs.devicem.pid");
		context.registerService(ManagedService.class, devices, pid);
		upnp = new Upnp(context);
		pid.put(Constants.SERVICE_PID, "mbs.upnp.pid");
		context.registerService(new String[] { ManagedService.class.getName(), UPnPControlPoint.class.getName() }, upnp, pid);
		context.addFrameworkListener(this);
		if (context.getBundle(0).getState() == Bundle.ACTIVE) {
			frameworkEvent(new FrameworkEvent(FrameworkEvent.STARTED, context.getBundle(0), null));
		}
	}

	public synchronized void frameworkEvent(FrameworkEvent event) {
		if (event.getType() == FrameworkEvent.STARTED && console != null) {
			Thread input = new Thread(console, "console");
			input.setDaemon(true);
			input.start();
			event.getBundle().getBundleContext().removeFrameworkListener(this);
		}
	}

	public void stop(BundleContext context) throws Exception {
		console.close();
		metaTypes.close();
		deployments.close();
		http.close();
		subsystems.close();
		devices.close();
		upnp.close();
	}
}
