/* Replacement of the Integration Server client library's IDataCodable: a type that converts to and from IData. */
package com.wm.util.coder;

import com.wm.data.IData;

public interface IDataCodable {
	IData getIData();

	void setIData(IData data);
}
