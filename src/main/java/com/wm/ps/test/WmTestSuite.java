package com.wm.ps.test;

import com.wm.ps.test.model.TestData;
import com.wm.ps.test.model.TestSuiteData;

import java.nio.file.Path;

import junit.framework.TestSuite;

/**
 A suite named after its setup file, holding one test case per test of the file.
 */
public abstract class WmTestSuite extends TestSuite {

	/**
	 @param context the connection of the test cases
	 @param sharedConnection true when the connection is closed by its owner, not by the tests
	 */
	public WmTestSuite(WmTestConnection context, boolean sharedConnection) throws SetupException {
		super();
		// The name is the setup file, which getSuiteLocationFromDescription reads back from the
		// description.
		setName(getSetupFilename());
		TestSuiteData suiteData = new TestSuiteData(getSetupFilename());
		int sequence = 0;
		for (TestData testData : suiteData.getTests()) {
			// Each case closes the connection itself only when the connection is not shared.
			WmTestCase testCase = new WmTestCase(context, testData, !sharedConnection, this);
			// Sequences start at 1 and follow the order of the tests in the file.
			testCase.setSequence(++sequence);
			addTest(testCase);
		}
	}

	/**
	 * This is called from the constructor before a subclass's fields are set, so it must not
	 * depend on them.
	 */
	protected abstract String getSetupFilename();

	public abstract Path getProjectDirectory();

	public abstract int getSequence();
}
