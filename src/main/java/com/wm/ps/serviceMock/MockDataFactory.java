package com.wm.ps.serviceMock;

import com.wm.data.IData;

import java.io.Serializable;

/**
 Creates the output of a mocked service from the pipeline it is called with.
 */
public interface MockDataFactory extends Serializable {
	/**
	 * Serializable because MockObject writes the factory into its own serialized form.
	 */
	IData create(IData pipeline);
}
