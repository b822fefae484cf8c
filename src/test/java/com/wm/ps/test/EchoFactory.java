package com.wm.ps.test;

import com.wm.data.IData;
import com.wm.ps.serviceMock.MockDataFactory;

/**
 Test data: a mock that answers with the pipeline it is called with.
 */
public class EchoFactory implements MockDataFactory {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns the same instance, so the mock output is the caller's pipeline object itself.
	 */
	public IData create(IData pipeline) {
		return pipeline;
	}
}
