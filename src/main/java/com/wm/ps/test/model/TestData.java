/*
 * Built by TestSuiteData for each test element. It reads the name, the two flags, the service data
 * and one MockData per mock child, in document order. mocksToCleanup starts empty and is filled by
 * callers through addMockToCleanup.
 */
package com.wm.ps.test.model;

import com.wm.ps.test.WmTestSuiteUtils;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 A test of a setup file: the service it calls and the mocks it loads.
 */
public class TestData {
	private TestSuiteData parent;
	private String name;
	private boolean enabled;
	private boolean mockingEnabled;
	private ServiceData serviceData;
	/**
	 * Both lists are owned here and returned as they are, so changes made by callers show in this
	 * test.
	 */
	private MockArrayList mockedServicesList = new MockArrayList();
	private ArrayList<MockData> mocksToCleanup = new ArrayList<MockData>();

	TestData(TestSuiteData parent, Element test, File directory) {
		this.parent = parent;
		name = WmTestSuiteUtils.attribute(test, "name");
		enabled = TestSuiteData.isSet(test, "enabled");
		// Like enabled, true when the attribute is absent.
		mockingEnabled = TestSuiteData.isSet(test, "mocking");
		serviceData = new ServiceData(test, directory);
		// Each MockData keeps this test as its parent.
		for (Element mock : WmTestSuiteUtils.children(test, "mock")) {
			mockedServicesList.add(new MockData(this, mock));
		}
	}

	public TestSuiteData getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isMockingEnabled() {
		return mockingEnabled;
	}

	public ServiceData getServiceData() {
		return serviceData;
	}

	public MockArrayList getMockedServicesList() {
		return mockedServicesList;
	}

	public void addMockToCleanup(MockData mockData) {
		mocksToCleanup.add(mockData);
	}

	public ArrayList<MockData> getMocksToCleanup() {
		return mocksToCleanup;
	}
}
