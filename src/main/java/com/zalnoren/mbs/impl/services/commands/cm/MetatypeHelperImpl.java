package com.zalnoren.mbs.impl.services.commands.cm;

import com.zalnoren.mbs.services.metatype.AttributeDefinitionEx;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeUtils;
import com.zalnoren.mbs.services.metatype.Util;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;

/**
 * Delegates to the MetaTypeUtils and MetaDataManager instances when they are set,
 * and returns empty defaults otherwise.
 */
public class MetatypeHelperImpl {
	/**
	 * Validate single.
	 */
	public static final int VALIDATE_SINGLE = 0;
	
	/**
	 * Validate all.
	 */
	public static final int VALIDATE_ALL = 2;
	
	/**
	 * Utilities for type conversion and validation of meta type properties.
	 */
	private MetaTypeUtils mtu;
	
	/**
	 * MetaDataManager holds a reference to the meta data manager service.
	 */
	private MetaDataManager mdm;
	
	/**
	 * This method returns type and string representation of the
	 * obj passed as parameter.
	 * @param obj the object provided will be converted to string representation and type.
	 * @return a string array containing type (code) and string representation of the object,
	 * or an empty array if no MetaTypeUtils is set.
	 */
	public String[] getTypeAndString(Object obj) throws IllegalArgumentException {
		// Without a MetaTypeUtils this returns an empty array, not a pair. Callers must check the
		// length before reading the type or the value.
		if (null != mtu) {
			return mtu.getTypeAndString(obj);
		}//if
		return new String[]{};
	}//getTypeAndString
	
	/**
	 * Validates the passed properties of the given PID.
	 * Returns an empty dictionary if no MetaTypeUtils is set.
	 */
	public Dictionary<String, String> validateProperties(String pid, Dictionary<String, Object> d, int action) throws IllegalArgumentException {
		// action is VALIDATE_SINGLE (0) or VALIDATE_ALL (2), passed through unchanged.
		if (null != mtu) {
			return mtu.validateProperties(pid, d, action);
		}//if
		// An empty result stands for "no errors reported". Without metatype support, every
		// property passes validation.
		return new Hashtable<String, String>(1);
	}//validateProperties
	
	/**
	 * Converts the passed properties of the given PID to their real types.
	 * Returns an empty dictionary if no MetaTypeUtils is set.
	 */
	public Dictionary<String, Object> convertProperties(String pid, Dictionary<String, Object> d) throws IllegalArgumentException {
		if (null != mtu) {
			return mtu.convertProperties(pid, d);
		}//if
		// Callers that replace their properties with this result lose all of them when mtu is
		// unset.
		return new Hashtable<String, Object>(1);
	}//convertProperties
	
	/**
	 * Sets the MetaTypeUtils instance for managing meta type properties.
	 * @param mtu the instance is set.
	 */
	public void setMetatypeUtil(Object mtu) {
		// The cast fails with ClassCastException for anything that is not a MetaTypeUtils. Passing
		// null disables the delegation.
		this.mtu = (MetaTypeUtils) mtu;
	}//setMetatypeUtil
	
	/**
	 * Sets the given MetaDataManager reference.
	 * @param mdm the instance is set.
	 */
	public void setMetaDataManager(Object mdm) {
		// Takes Object, and casts, so that callers need not hold the MetaDataManager type.
		this.mdm = (MetaDataManager) mdm;
	}//setMetaDataManager
	
	/**
	 * Returns the id of the bundle that provides the given PID.
	 *
	 * @param pid The configuration PID whose bundle is of interest.
	 * @return the id of the providing bundle, or -1 if no MetaDataManager is set.
	 */
	public long getProvidingBundle(String pid) throws IOException {
		if (null != mdm) {
			return mdm.getProvidingBundle(pid);
		}//if
		// -1 is never a valid bundle id, so it can serve as the "unknown" marker.
		return -1;
	}//getProvidingBundle
	
	/**
	 * Returns the MetaTypeProvider object for a given PID.
	 *
	 * @param pid The configuration PID whose corresponding MetaTypeProvider object is wanted.
	 * @param original passed on to the MetaDataManager.
	 * @return MetaTypeProvider object corresponding to the PID, or null if no MetaDataManager is set.
	 */
	public MetaTypeProvider getMetaTypeProvider(String pid, boolean original) throws IOException {
		if (null != mdm) {
			return mdm.getMetaTypeProvider(pid, original);
		}//if
		// A null result is also possible when the manager is set but knows no provider for this
		// PID.
		return null;
	}//getMetaTypeProvider
	
	/**
	 * Returns the PIDs with meta type provided by the bundle with the given id.
	 * An empty array is returned if no MetaDataManager is set.
	 *
	 * @param bundleId The bundle id of the associated bundle.
	 * @return an array of the provided PIDs.
	 */
	public String[] getMetaTypeProvidedPids(long bundleId) {
		if (null != mdm) {
			return mdm.getMetaTypeProvidedPids(bundleId);
		}//if
		return new String[]{};
	}//getMetaTypeProvidedPids
	
	/**
	 * Returns the factory PIDs with meta type provided by the bundle with the given id.
	 * An empty array is returned if no MetaDataManager is set.
	 *
	 * @param bundleId The bundle id of the associated bundle.
	 * @return an array of the provided factory PIDs.
	 */
	public String[] getMetaTypeProvidedFactoryPids(long bundleId) {
		if (null != mdm) {
			return mdm.getMetaTypeProvidedFactoryPids(bundleId);
		}//if
		return new String[]{};
	}//getMetaTypeProvidedFactoryPids
	
	/**
	 * Converts the given string values to a real object of the given type and cardinality.
	 */
	public Object getRealObject(String[] objs, int cardinality, int objectClass, int[] types) throws IllegalArgumentException {
		// This is a static delegation. It works whether or not mtu or mdm is set.
		return Util.getRealObject(objs, cardinality, objectClass, types);
	}//getRealObject
	
	/**
	 * Returns the value of a modifier of an attribute definition.
	 * 
	 * @param ad
	 *            - the attribute definition, which must be an AttributeDefinitionEx.
	 * @param propertyName
	 *            - the modifier name.
	 *            
	 * @return - the modifier for the specified attribute definition.
	 */
	public String getModifier(AttributeDefinition ad, String propertyName) {
		// This cast fails with ClassCastException for a plain AttributeDefinition. Use
		// getProperties() when the type is not certain.
		return ((AttributeDefinitionEx) ad).getModifier(propertyName);
	}//getModifier
	
	/**
	 * Returns the extended properties. Objects other than <code>AttributeDefinitionEx</code> might be passed.
	 * 
	 * @param obj
	 *            - the component whose extended properties will be returned.
	 * 
	 * @return - the properties if this is <code>AttributeDefinitionEx</code>. Otherwise <code>null</code> is returned
	 */
	public Dictionary getProperties(Object obj) {
		if (obj instanceof AttributeDefinitionEx) {
			return ((AttributeDefinitionEx) obj).getProperties();
		}//if

		// Plain attribute definitions have no extended properties. The null result is the signal
		// for that case.
		return null;
	}//getProperties
}//MetatypeHelperImpl
