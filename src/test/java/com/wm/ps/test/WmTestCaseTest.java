/*
 * Runs WmTestCase against a local server that IntegrationServer.start opens on a free port, and
 * publishes that port through the system property webMethods.integrationServer.port for every
 * connection the tests open. It checks a hand-written subclass, a test that was never connected,
 * and data-driven tests built from a setup XML file. After each run, errorTypeOf calls the mocked
 * services again to show that their mocks were removed.
 */
package com.wm.ps.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.client.ns.NSRuntimeException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.ps.test.model.TestData;
import com.wm.ps.test.model.TestSuiteData;

import java.io.File;
import java.nio.file.Files;

import junit.framework.TestSuite;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Result;

import standin.IntegrationServer;

public class WmTestCaseTest {
	private static HttpServer server;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** A hand-written test as a user writes it. */
	public static class HandWritten extends WmTestCase {
		/**
		 * Mocks hand.orders:status to answer status shipped, then expects invokeService to return
		 * that mock's output; the run count of 1 asserted below is this method.
		 */
		public void testMockAndInvoke() throws Exception {
			IData output = IDataFactory.create();
			IDataUtil.put(output.getCursor(), "status", "shipped");
			mockService("hand.orders", "status", output);
			IData result = invokeService("hand.orders", "status", null);
			assertEquals("shipped", IDataUtil.get(result.getCursor(), "status"));
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port. The property must be set before any test
		// connects, and stopServer clears it so later classes do not pick up this port.
		server = IntegrationServer.start(0, "Administrator", "manage");
		System.setProperty("webMethods.integrationServer.port", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
		System.clearProperty("webMethods.integrationServer.port");
	}

	/**
	 The error type the server answers when the service is called, or null when it runs.
	 */
	public static String errorTypeOf(String service) throws Exception {
		// Opens its own connection with the port from the system property, so it also works when
		// UTFSuiteCompositeRunnerTest calls it.
		WmTestConnection connection = new WmTestConnection("localhost", Integer.getInteger("webMethods.integrationServer.port"), "Administrator", "manage", false);
		connection.connect();
		try {
			connection.invoke(NSName.create(service), IDataFactory.create());
			return null;
		} catch (NSRuntimeException e) {
			// The tests expect com.wm.app.b2b.server.UnknownServiceException here once a service's
			// mock is gone.
			return e.se.getErrorType();
		}
	}

	@Test
	public void handWrittenTestMocksInvokesAndClearsItsMocks() throws Exception {
		Result result = new JUnitCore().run(HandWritten.class);
		assertTrue(result.getFailures().toString(), result.wasSuccessful());
		assertEquals(1, result.getRunCount());
		// After the run the mock must have been removed, so the server no longer knows
		// hand.orders:status.
		assertEquals("com.wm.app.b2b.server.UnknownServiceException", errorTypeOf("hand.orders:status"));
	}

	@Test
	public void invokeWithoutConnectionFailsNamingTheServer() throws Exception {
		// A test made with new is never connected, so invokeService must fail with a
		// SetupException whose message names the host, the port and the user.
		HandWritten test = new HandWritten();
		try {
			test.invokeService("hand.orders", "status", null);
		} catch (SetupException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("localhost:" + test.getPort() + " as user Administrator"));
			return;
		}
		// Reached only when invokeService threw nothing.
		throw new AssertionError("no SetupException");
	}

	@Test
	public void dataDrivenTestsWithOwnConnectionsKeepSuiteMocksUntilTheLastTest() throws Exception {
		// The first test mocks own:find with the default lifetime. The second calls own:find with
		// no mock of its own and only a test-lifetime mock of own:other, so it passes only if the
		// first test's mock is still in place.
		File setup = temp.newFile("own.xml");
		Files.write(setup.toPath(), ("<testsuite name='Own'>\n"
				+ "  <test name='Load'><service folder='own' name='find'/>\n"
				+ "    <mock folder='own' name='find'><output><value name='name'>Ada</value></output></mock>\n"
				+ "    <expected><value name='name'>Ada</value></expected></test>\n"
				+ "  <test name='Reuse'><service folder='own' name='find'/>\n"
				+ "    <mock folder='own' name='other' lifetime='test'><output/></mock>\n"
				+ "    <expected><value name='name'>Ada</value></expected></test>\n"
				+ "</testsuite>\n").getBytes("UTF-8"));
		TestSuite suite = new TestSuite();
		for (TestData testData : new TestSuiteData(setup.getPath()).getTests()) {
			// Each WmTestCase is built from its TestData alone and gets no connection from this
			// test.
			suite.addTest(new WmTestCase(testData));
		}
		Result result = new JUnitCore().run(suite);
		assertTrue(result.getFailures().toString(), result.wasSuccessful());
		// After the suite, both mocks must be gone: own:find after the last test and own:other
		// after its own test.
		assertEquals("com.wm.app.b2b.server.UnknownServiceException", errorTypeOf("own:find"));
		assertEquals("com.wm.app.b2b.server.UnknownServiceException", errorTypeOf("own:other"));
	}
}
