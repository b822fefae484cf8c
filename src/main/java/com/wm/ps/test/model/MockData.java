package com.wm.ps.test.model;

import com.wm.ps.serviceMock.MockDataFactory;
import com.wm.ps.serviceMock.MockObject;
import com.wm.ps.test.WmTestSuiteUtils;

import org.w3c.dom.Element;

/**
 A mock of a test: the service it overrides and how.
 */
public class MockData {
	private TestData parent;
	private String serviceFolder;
	private String serviceName;
	private String scope;
	private String lifetime;
	private boolean enabled;
	/**
	 * The element is kept whole, so getMockObject reads its children anew on each call.
	 */
	private Element mock;

	MockData(TestData parent, Element mock) {
		this.parent = parent;
		this.mock = mock;
		serviceFolder = WmTestSuiteUtils.attribute(mock, "folder");
		serviceName = WmTestSuiteUtils.attribute(mock, "name");
		scope = WmTestSuiteUtils.attribute(mock, "scope");
		lifetime = WmTestSuiteUtils.attribute(mock, "lifetime");
		// The mock is enabled unless the attribute says otherwise.
		enabled = TestSuiteData.isSet(mock, "enabled");
	}

	public TestData getParent() {
		return parent;
	}

	public String getServiceFolder() {
		return serviceFolder;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getScope() {
		return scope;
	}

	public String getLifetime() {
		return lifetime;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 A new mock object on each call, of the output, service, exception or factory
	 of the setup; its classes come from the thread's context class loader.
	 @return the mock object, or null when the setup gives none
	 */
	public MockObject getMockObject() throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Element output = WmTestSuiteUtils.child(mock, "output");
		Element service = WmTestSuiteUtils.child(mock, "service");
		Element exception = WmTestSuiteUtils.child(mock, "exception");
		Element factory = WmTestSuiteUtils.child(mock, "factory");
		// Only the first present of output, service, exception and factory is used, in that order.
		if (output != null) {
			return new MockObject(WmTestSuiteUtils.readPipeline(output, false));
		} else if (service != null) {
			return new MockObject(service.getAttribute("name"), WmTestSuiteUtils.readPipeline(service, false));
		} else if (exception != null) {
			// The exception class needs a public constructor taking a String; a missing message
			// attribute passes null.
			return new MockObject((Exception) Class.forName(exception.getAttribute("class"), true, loader)
					.getConstructor(String.class).newInstance(WmTestSuiteUtils.attribute(exception, "message")));
		} else if (factory != null) {
			// The factory needs a no-argument constructor, and push is false unless the attribute
			// says true.
			return new MockObject((MockDataFactory) Class.forName(factory.getAttribute("class"), true, loader)
					.getDeclaredConstructor().newInstance(), Boolean.parseBoolean(factory.getAttribute("push")));
		}
		return null;
	}
}
