/* Stand-in for the platform's metatype value helper: turns text into values of a metatype type and
 * cardinality. */
package com.zalnoren.mbs.services.metatype;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.service.metatype.AttributeDefinition;

public class Util {
	private static final Class<?>[] CLASSES = { null, String.class, Long.class, Integer.class, Short.class,
		Character.class, Byte.class, Double.class, Float.class, BigInteger.class, BigDecimal.class, Boolean.class,
		String.class };

	public static Object getRealObject(String[] values, int cardinality, int type) {
		return getRealObject(values, cardinality, type, null);
	}

	/**
	 * Converts the given string values to a real object of the given type and cardinality: one value
	 * for cardinality 0, an array for a positive one, a Vector for a negative one.
	 * @param types when not null, the type of each value in turn, in place of type.
	 */
	public static Object getRealObject(String[] values, int cardinality, int type, int[] types) {
		if (values == null) {
			return null;
		}
		if (cardinality == 0) {
			return values.length == 0 ? null : makeObject(values[0], types != null ? types[0] : type, null, null);
		}
		Object array = Array.newInstance(CLASSES[type], values.length);
		Vector<Object> vector = new Vector<Object>(values.length);
		for (int i = 0; i < values.length; i++) {
			Object value = makeObject(values[i], types != null ? types[i] : type, null, null);
			Array.set(array, i, value);
			vector.add(value);
		}
		return cardinality > 0 ? array : vector;
	}

	/**
	 * @param className the enum class of the value, loaded from provider; may be null.
	 * @return the value of the metatype type; throws IllegalArgumentException when it is not one.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object makeObject(String value, int type, String className, Bundle provider) {
		value = value.trim();
		try {
			if (className != null && provider != null) {
				return Enum.valueOf((Class<Enum>) provider.loadClass(className), value);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		switch (type) {
		case AttributeDefinition.LONG:
			return Long.valueOf(value);
		case AttributeDefinition.INTEGER:
			return Integer.valueOf(value);
		case AttributeDefinition.SHORT:
			return Short.valueOf(value);
		case AttributeDefinition.CHARACTER:
			if (value.length() != 1) {
				throw new IllegalArgumentException("Not a character: " + value);
			}
			return Character.valueOf(value.charAt(0));
		case AttributeDefinition.BYTE:
			return Byte.valueOf(value);
		case AttributeDefinition.DOUBLE:
			return Double.valueOf(value);
		case AttributeDefinition.FLOAT:
			return Float.valueOf(value);
		case AttributeDefinition.BIGINTEGER:
			return new BigInteger(value);
		case AttributeDefinition.BIGDECIMAL:
			return new BigDecimal(value);
		case AttributeDefinition.BOOLEAN:
			if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
				throw new IllegalArgumentException("Not a boolean: " + value);
			}
			return Boolean.valueOf(value);
		default:
			return value;
		}
	}

	/** @return an array of the values of the type; the last argument is unused. */
	public static Object makeArr(String[] values, int type, String className, Bundle provider, boolean flag) {
		Object array = Array.newInstance(className != null ? Object.class : CLASSES[type], values.length);
		for (int i = 0; i < values.length; i++) {
			Array.set(array, i, makeObject(values[i], type, className, provider));
		}
		return array;
	}
}
