/*
 * Exposes a device manager cover object's private state and methods through reflection. The
 * handles are static and shared by every Cover. They are looked up once, from the class of the
 * first cover constructed after load or after dispose. Each getter applies a shared handle to this
 * instance's cover; on any exception it prints to the static ps stream and returns a default such
 * as -1, 0, false or null. The static dispose resets access and clears cc and init, so the next
 * construction repeats the lookup.
 */
package com.zalnoren.mbs.impl.services.commands.device;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Bundle;

class Cover {
	
	private Object cover;

	/**
	 * Covers of a different class are still read with these handles; their calls throw inside the
	 * getters, which then return defaults.
	 */
	private static Class cc = null;
	private static boolean init = false;
	/**
	 * Only the keys are used, and every value stored is FALSE.
	 */
	private static Map<Object, Boolean> accMap = new HashMap<Object, Boolean>(); //if contains object accecebility was false and must be set to false
	
	private static Method	getCS;
	private static Method	getAtt;
	private static Method	isDM;
	private static Method	getProp;

	private static Field	name;
	private static Field	bundle;
	private static Field	sid;
	private static Field	ranking;
	private static Field	rs;
	private static Field	pid;
	private static Field	cats;
	
	static PrintStream ps ;
	
	/**
	 * Runs once until dispose; init is set before lookups, so a failure part way leaves later
	 * handles null and is not retried before then.
	 */
	private synchronized static void initReflection() throws Exception {
		if (init) return;
		
		init = true;
		
		setAcc(getCS = cc.getDeclaredMethod("getCoverState"));
		setAcc(getAtt = cc.getDeclaredMethod("getAttachments"));
		setAcc(name = cc.getDeclaredField("name"));
		setAcc(isDM = cc.getDeclaredMethod("isInstalledByDM"));
		setAcc(bundle = cc.getDeclaredField("bundle"));
		setAcc(sid = cc.getDeclaredField("serviceID"));
		setAcc(ranking = cc.getDeclaredField("serviceRanking"));
		setAcc(rs = cc.getDeclaredField("realService"));
		setAcc(pid = cc.getDeclaredField("pid"));
		// This is looked up with a single String parameter, which matches the one-element argument
		// array built in getProperty.
		setAcc(getProp = cc.getDeclaredMethod("getProperty", new Class[] { String.class }));
		setAcc(cats = cc.getDeclaredField("categories"));
	}
	

	/**
	 * cover must be non-null while cc is unset, because its class is read here. A lookup failure
	 * is only printed, so construction still completes, and getters whose handle stayed null
	 * return their defaults.
	 */
	Cover(Object cover) {
		
		if (cc == null) {
			cc = cover.getClass();
		}
		
		try {
			initReflection();
		} catch (Exception exc) {
			ps.println("Reflection init error " + exc);
		}
		
		
		this.cover = cover;
	}

	/**
	 * -1 marks any failure, including a null handle.
	 */
	int getCoverState() {
		try {
			return ((Integer) getCS.invoke(cover)).intValue();
		} catch (Exception exc) {
			ps.println("Invocation error - getCoverState(): " + exc.getMessage());
			return -1;
		}
	}
	
	Object[] getAttachments() {
		try {
			return (Object[]) getAtt.invoke(cover);
		} catch (Exception exc) {
			ps.println("Invocation error - getAttachments(): " + exc.getMessage());
			return null;
		}
	}
	
	String getName() {
		try {
			return (String) name.get(cover);
		} catch (Exception exc) {
			ps.println("Invocation error - field name: " + exc.getMessage());
			return null;
		}
	}
	
	boolean isInstalledByDM() {
		try {
			return ((Boolean) isDM.invoke(cover)).booleanValue();
		} catch (Exception exc) {
			ps.println("Invocation error - isInstalledByDM(): " + exc.getMessage());
			return false;
		}
	}
	
	Bundle getBundle() {
		try {
			return (Bundle) bundle.get(cover);
		} catch (Exception exc) {
			ps.println("Invocation error - field bundle: " + exc.getMessage());
			return null;
		}
	}
	
	/**
	 * A null stored value fails on unboxing and is reported as -1, the same as a lookup failure.
	 */
	long getServiceID() {
		try {
			return ((Long) sid.get(cover)).longValue();
		} catch (Exception exc) {
			ps.println("Invocation error - field serviceID: " + exc.getMessage());
			return -1;
		}
	}
	
	/**
	 * The fallback 0 cannot be told apart from a stored ranking of 0.
	 */
	int getServiceRanking() {
		try {
			return ((Integer) ranking.get(cover)).intValue();
		} catch (Exception exc) {
			ps.println("Invocation error - field ranking: " + exc.getMessage());
			return 0;
		}
	}
	
	Object getRealService() {
		try {
			return rs.get(cover);
		} catch (Exception exc) {
			ps.println("Invocation error - field realService: " + exc.getMessage());
			return null;
		}
	}
	
	String getPid() {
		try {
			return (String) pid.get(cover);
		} catch (Exception exc) {
			ps.println("Invocation error - field pid: " + exc.getMessage());
			return null;
		}
	}
	
	/**
	 * Any exception from the cover's own getProperty also ends here and gives null.
	 */
	Object getProperty(String key) {
		try {
			return getProp.invoke(cover, new Object[] { key });
		} catch (Exception exc) {
			ps.println("Invocation error - getProperty(String): " + exc.getMessage());
			return null;
		}
	}
	
	String[] getCategories() {
		try {
			return (String[]) cats.get(cover);
		} catch (Exception exc) {
			ps.println("Invocation error - field categories: " + exc.getMessage());
			return null;
		}
	}
	
	/**
	 * Static, because the handles it records are shared by every Cover; only handles that started
	 * inaccessible are recorded.
	 */
	private static void setAcc(Object obj) {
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

	static void dispose() {
		for (Iterator iter = accMap.keySet().iterator(); iter.hasNext();) {
			Object obj = iter.next();
			if (obj instanceof Field) {
				((Field) obj).setAccessible(false);
			} else if (obj instanceof Method) {
				((Method) obj).setAccessible(false);
			}
		}
		// The handles are dropped with their access, so the next cover looks them up again.
		accMap.clear();
		cc = null;
		init = false;
	}
}
