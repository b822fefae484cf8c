/* Replacement of the Integration Server client library's IDataCursor: a position in a pipeline. */
package com.wm.data;

public interface IDataCursor {
	boolean next();

	boolean first(String key);

	String getKey();

	Object getValue();

	void setValue(Object value);

	void insertAfter(String key, Object value);

	boolean delete();

	void destroy();
}
