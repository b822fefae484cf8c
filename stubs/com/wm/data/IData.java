/* Replacement of the Integration Server client library's IData: a pipeline of keyed values. */
package com.wm.data;

public interface IData {
	IDataCursor getCursor();
}
