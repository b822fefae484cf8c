/* Replacement of the Integration Server client library's IDataFactory. */
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory {
	public static IData create() {
		return new Values();
	}
}
