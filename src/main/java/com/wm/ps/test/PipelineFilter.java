package com.wm.ps.test;

import com.wm.data.IData;

/**
 Rewrites pipelines of a test suite: the data of its mocks before they are loaded
 and the output of the service under test before it is validated. The class is
 named by the suite's filter attribute.
 */
public interface PipelineFilter {
	/**
	 * The method returns nothing, so a filter changes the given pipeline in place.
	 */
	void filterMockPipeline(String testName, String service, IData mockPipeline);

	void filterMockServiceParameters(String testName, String service, String mockService, IData parameters);

	void filterServiceOutput(String testName, IData output);
}
