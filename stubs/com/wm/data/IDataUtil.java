/* Replacement of the Integration Server client library's IDataUtil: keyed access through a cursor. */
package com.wm.data;

public class IDataUtil {
	/** Replaces the value of the first entry with the key, or appends a new entry. */
	public static void put(IDataCursor cursor, String key, Object value) {
		if (cursor.first(key)) {
			cursor.setValue(value);
		} else {
			cursor.insertAfter(key, value);
		}
	}

	public static Object get(IDataCursor cursor, String key) {
		return cursor.first(key) ? cursor.getValue() : null;
	}

	public static void remove(IDataCursor cursor, String key) {
		if (cursor.first(key)) {
			cursor.delete();
		}
	}
}
