/* Stand-in for the platform's int-keyed table. Its slot arrays are public: a null value marks an
 * empty slot, and removal leaves the other entries where they are. */
package com.zalnoren.util.hash;

import java.util.Arrays;

public class HashIntObjNS {
	public int[] keys = new int[8];
	public Object[] values = new Object[8];

	private int slot(int key) {
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null && keys[i] == key) {
				return i;
			}
		}
		return -1;
	}

	public synchronized void put(int key, Object value) {
		int i = slot(key);
		for (int j = 0; i < 0 && j < values.length; j++) {
			i = values[j] == null ? j : -1;
		}
		if (i < 0) {
			i = keys.length;
			keys = Arrays.copyOf(keys, i * 2);
			values = Arrays.copyOf(values, i * 2);
		}
		keys[i] = key;
		values[i] = value;
	}

	public synchronized Object get(int key) {
		int i = slot(key);
		return i < 0 ? null : values[i];
	}

	/** @return the removed value, or null when the key was not there. */
	public synchronized Object remove(int key) {
		int i = slot(key);
		if (i < 0) {
			return null;
		}
		Object value = values[i];
		values[i] = null;
		return value;
	}

	/** @return the number of entries. */
	public synchronized int size() {
		int size = 0;
		for (Object value : values) {
			size += value != null ? 1 : 0;
		}
		return size;
	}
}
