/*
 * Wraps a device manager's internal objects through reflection so that commands can read its
 * state. The constructor walks from a managed service object to its deviceManager field, then to
 * that manager's container, logger and uninstaller, and makes each field and method it finds
 * accessible. The getters call these cached handles. On any exception they print to the static ps
 * stream and return null, 0 or false instead of throwing. The logger and uninstaller method
 * handles are looked up on first use. dispose turns access back off for the handles that started
 * inaccessible.
 */
package com.zalnoren.mbs.impl.services.commands.device;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleException;

class Container {
	
	private static final String DEVICE_MANAGER_FIELD = "deviceManager";
	private static final String CONTAINER_FIELD = "container";
	final static int ATTACHED = 2;
	static PrintStream ps ;

	private Object container = null;
	/**
	 * Only the keys matter, since every value stored is FALSE and dispose iterates just the key
	 * set.
	 */
	private Map<Object, Boolean> accMap = new HashMap<Object, Boolean>(); //if contains object  accecebility was false and must be set to false
	
	private Object dm;
	
	// methods
	private Method mGetLocators;
	private Method mGetIdle;
	private Method mGetAll;
	private Method mGetDrivers;
	private Method mGetAttLog;
	private Method mInstalled;
	// fields
	private Field fDevs;
	private Field fDMLogger;
	private Field fDMUninstaller;
	private Field fActLocators;
	private Field fActTimeout;
	private Field fDirty;
	private Field fUnlog;
	
	boolean checkDirtyDrivers;
	boolean unlogAttachments;
	boolean checkLocators;
	long timeOut;

	/**
	 * ms must be non-null, and the manager's logger and uninstaller must be non-null here, because
	 * the classes of those objects supply the flag fields. Any missing field or method ends
	 * construction with its reflection exception. The order matters: each lookup uses the runtime
	 * class of the object read in the step before it.
	 */
	Container(Object ms) throws Exception {
		Class cc;
		if (ms == null) {
			throw new BundleException("Cannot find device manager managed service");
		}
		// These fields are looked up on the managed service's own class and read as statics, since
		// readSettings passes null as the instance.
		setAcc(fActLocators = ms.getClass().getDeclaredField("checkLocators"));
		setAcc(fActTimeout = ms.getClass().getDeclaredField("IDLE_DRIVER_UNINSTALL_TIME_OUT"));
	
		Field dmf = ms.getClass().getDeclaredField(DEVICE_MANAGER_FIELD);
		setAcc(dmf);

		dm = dmf.get(ms);

		Field cntf = dm.getClass().getDeclaredField(CONTAINER_FIELD);
		setAcc(cntf);
		container = cntf.get(dm);
		cc = container.getClass();
		setAcc(mGetLocators = cc.getDeclaredMethod("getLocators"));
		setAcc(mGetIdle = cc.getDeclaredMethod("getIdleDevices"));
		setAcc(mGetAll = cc.getDeclaredMethod("getAllDevices"));
		setAcc(mGetDrivers = cc.getDeclaredMethod("getAllDrivers"));
		setAcc(fDevs = cc.getDeclaredField("devices"));
		
		setAcc(fDMLogger = dm.getClass().getDeclaredField("logger"));
		setAcc(fDMUninstaller = dm.getClass().getDeclaredField("uninstaller"));
		// The uninstaller object is read only to get its class, which declares the
		// checkDirtyDrivers flag.
		Class dc = fDMUninstaller.get(dm).getClass();
		setAcc(fDirty = dc.getDeclaredField("checkDirtyDrivers"));
		
		Class atl = fDMLogger.get(dm).getClass();
		setAcc(fUnlog = atl.getDeclaredField("unlogAttachments"));
		// The four settings are copied at construction, so later changes are seen only after
		// readSettings is called again.
		readSettings();
	}

	/** Reads the four settings from the device manager's static fields, which its configuration sets. */
	void readSettings() throws Exception {
		checkLocators = fActLocators.getBoolean(null);
		timeOut = fActTimeout.getLong(null);
		checkDirtyDrivers = fDirty.getBoolean(null);
		unlogAttachments = fUnlog.getBoolean(null);
	}
	
	/**
	 * Records only handles that were not accessible before, so dispose resets exactly those.
	 * Objects that are neither Field nor Method are ignored.
	 */
	private void setAcc(Object obj) {
		if (obj instanceof Field) {
			if (!((Field) obj).isAccessible()) {
				accMap.put(obj, Boolean.FALSE);
			}
			((Field) obj).setAccessible(true);
		} else if (obj instanceof Method) {
			if (!((Method) obj).isAccessible()) {
				accMap.put(obj, Boolean.FALSE);
			}
			((Method) obj).setAccessible(true);
		}
	}

	boolean hasLogger() {
		try {
			return fDMLogger.get(dm) != null;
		} catch (Exception exc) {
			ps.println("Invocation error - hasLogger(): " + exc.getMessage());
			return false;
		}
	}
	
	/**
	 * Returns null both when the manager has no logger and when lookup or invocation fails. The
	 * method handle is taken from the logger's runtime class once and then reused.
	 */
	Hashtable getAttachmentsLog() {
		try {
			Object logger = fDMLogger.get(dm);
			if (logger == null) {
				return null;
			}
			if (mGetAttLog == null) {
				setAcc(mGetAttLog = logger.getClass().getDeclaredMethod("getAttachmentsLog"));
			}
			return (Hashtable) mGetAttLog.invoke(logger);
		} catch (Exception exc) {
			ps.println("Invocation error - getAttachmentLog(): " + exc.getMessage());
			return null;
		}
	}
	
	/**
	 * A missing uninstaller and a failed call both give 0, so 0 cannot be told apart from a real
	 * count of zero.
	 */
	int howInstalledByDM() {
		try {
			Object uninst = fDMUninstaller.get(dm);
			if (uninst == null) return 0;
			if (mInstalled == null) {
				setAcc(mInstalled = uninst.getClass().getDeclaredMethod("howInstalledByDM"));
			}
			return ((Integer) mInstalled.invoke(uninst)).intValue();
		} catch (Exception exc) {
			ps.println("Invocation error - howInstalledByDM(): " + exc.getMessage());
			return 0;
		}
	}
	
	/**
	 * This and the next three getters share one pattern: the container's private method is invoked
	 * with no arguments, and null is returned on failure.
	 */
	Enumeration getLocators() {
		try {
			return (Enumeration) mGetLocators.invoke(container);
		} catch (Exception exc) {
			ps.println("Invocation error - getLocators(): " + exc.getMessage());
			return null;
		}
	}
	
	Enumeration getIdleDevices() {
		try {
			return (Enumeration) mGetIdle.invoke(container);
		} catch (Exception exc) {
			ps.println("Invocation error - getIdleDevices(): " + exc.getMessage());
			return null;
		}
	}
	
	Enumeration getAllDevices() {
		try {
			return (Enumeration) mGetAll.invoke(container);
		} catch (Exception exc) {
			ps.println("Invocation error - getAllDevices(): " + exc.getMessage());
			return null;
		}
	}
	
	Enumeration getAllDrivers() {
		try {
			return (Enumeration) mGetDrivers.invoke(container);
		} catch (Exception exc) {
			ps.println("Invocation error - getAllDrivers(): " + exc.getMessage());
			return null;
		}
	}

	/**
	 * Reads the container's devices table directly instead of calling a method.
	 */
	Hashtable getDevicesField() {
		try {
			return (Hashtable) fDevs.get(container);
		} catch (Exception exc) {
			ps.println("Invocation error - field devices: " + exc.getMessage());
			return null;
		}
	}

	/**
	 * The handles stay cached in their fields. After this, calls on inaccessible members fail
	 * inside the getters and return their defaults. The map is not cleared, so a second call
	 * repeats the same resets.
	 */
	void dispose() {
		for (Iterator iter = accMap.keySet().iterator(); iter.hasNext();) {
			Object obj = iter.next();
			if (obj instanceof Field) {
				((Field) obj).setAccessible(false);
			} else if (obj instanceof Method) {
				((Method) obj).setAccessible(false);
			}
		}
	}
}
