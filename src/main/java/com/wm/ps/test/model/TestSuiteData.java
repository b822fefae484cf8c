package com.wm.ps.test.model;

import com.wm.ps.test.PipelineFilter;
import com.wm.ps.test.SetupException;
import com.wm.ps.test.WmTestSuiteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 A test suite as its setup file describes it.
 */
public class TestSuiteData {
	private String suiteName;
	private boolean enabled;
	private boolean mockingEnabled;
	private String pipelineFilterClassname;
	private PipelineFilter pipelineFilter;
	private ArrayList<TestData> tests = new ArrayList<TestData>();
	private ArrayList<MockData> mocksToCleanup = new ArrayList<MockData>();

	/**
	 Reads the setup file; the file names in it are relative to its folder.
	 */
	public TestSuiteData(String setupFile) throws SetupException {
		File file = new File(setupFile);
		Element root;
		try (InputStream in = new FileInputStream(file)) {
			root = WmTestSuiteUtils.parse(in);
		} catch (Exception e) {
			// The cause is folded into the message, so a missing, unreadable or malformed file all
			// end here.
			throw new SetupException("Setup file '" + setupFile + "' could not be read: " + e);
		}
		suiteName = WmTestSuiteUtils.attribute(root, "name");
		enabled = isSet(root, "enabled");
		mockingEnabled = isSet(root, "mocking");
		pipelineFilterClassname = WmTestSuiteUtils.attribute(root, "filter");
		for (Element test : WmTestSuiteUtils.children(root, "test")) {
			// The path is made absolute first, so a bare file name still has a parent folder.
			tests.add(new TestData(this, test, file.getAbsoluteFile().getParentFile()));
		}
	}

	/**
	 A flag of the setup file, true when it is absent.
	 */
	static boolean isSet(Element element, String name) {
		String value = WmTestSuiteUtils.attribute(element, name);
		// Any value other than true, ignoring case, counts as false.
		return value == null || Boolean.parseBoolean(value);
	}

	public String getSuiteName() {
		return suiteName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isMockingEnabled() {
		return mockingEnabled;
	}

	public ArrayList<TestData> getTests() {
		return tests;
	}

	/**
	 The suite's filter, made once through the thread's context class loader.
	 @return the filter, or null when the suite names none
	 */
	public PipelineFilter getPipelineFilter() throws Exception {
		// The filter is made once and kept. A failed creation throws and is tried again on the
		// next call.
		if (pipelineFilter == null && pipelineFilterClassname != null) {
			// The filter class needs a no-argument constructor.
			pipelineFilter = (PipelineFilter) Class.forName(pipelineFilterClassname, true, Thread.currentThread().getContextClassLoader())
					.getDeclaredConstructor().newInstance();
		}
		return pipelineFilter;
	}

	public void addMockToCleanup(MockData mockData) {
		mocksToCleanup.add(mockData);
	}

	public ArrayList<MockData> getMocksToCleanup() {
		return mocksToCleanup;
	}
}
