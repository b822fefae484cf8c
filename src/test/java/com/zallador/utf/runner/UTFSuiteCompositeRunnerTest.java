/*
 * Runs UTFSuiteCompositeRunner.init through JUnitCore against the test resource folder project and
 * a local server on a free port, setting the runner's options as system properties for a single
 * run only. The tests count the run's tests and name its failures, and check that mocks are
 * removed and that a wrong password stops the run. They also check that a coverage run writes its
 * report files and sends a SessionInfo to a socket acting as result agent, and that classes
 * compiled into a project serve as pipeline filter and mock factory.
 */
package com.zallador.utf.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.wm.ps.test.PipelineFilter;
import com.wm.ps.test.WmTestCaseTest;
import com.zallador.utf.profiler.session.SessionInfo;
import com.zallador.utf.profiler.session.SocketClient;
import com.zallador.utf.profiler.session.UTFPassman;

import java.io.File;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import standin.IntegrationServer;

public class UTFSuiteCompositeRunnerTest {
	private static HttpServer server;
	private static String project;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = IntegrationServer.start(0, "Administrator", "manage");
		System.setProperty("webMethods.integrationServer.port", String.valueOf(server.getAddress().getPort()));
		// The project folder is looked up on the test class path, so the tests do not depend on
		// the working directory.
		project = new File(UTFSuiteCompositeRunnerTest.class.getResource("/project").toURI()).getPath();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
		System.clearProperty("webMethods.integrationServer.port");
	}

	/** Runs the composite runner on the locations with the properties given as name, value pairs. */
	private static Result run(String locations, String... properties) {
		// As the callers use it, a semicolon picks one setup file within a project and commas
		// separate entries.
		System.setProperty(UTFSuiteCompositeRunner.testSuiteLocation, locations);
		// properties holds name, value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < properties.length; i += 2) {
			System.setProperty(properties[i], properties[i + 1]);
		}
		try {
			return new JUnitCore().run(UTFSuiteCompositeRunner.init.class);
		} finally {
			System.clearProperty(UTFSuiteCompositeRunner.testSuiteLocation);
			for (int i = 0; i < properties.length; i += 2) {
				System.clearProperty(properties[i]);
			}
		}
	}

	private static List<String> failedTests(Result result) {
		List<String> names = new ArrayList<String>();
		for (Failure failure : result.getFailures()) {
			names.add(failure.getDescription().getMethodName());
		}
		return names;
	}

	@Test
	public void runsEverySetupFileOfAProject() {
		Result result = run(project);
		// The project's setup files hold 11 tests, 2 of which fail: one expects order/id 2 where
		// the service answers 1, the other names a method that is not invoke, post or get.
		assertEquals(11, result.getRunCount());
		List<String> failed = failedTests(result);
		assertEquals(failed.toString(), 2, failed.size());
		// Test names are a digit, a dot, the test's index and two spaces before its name; the
		// leading digit is matched as any digit.
		assertTrue(failed.toString(), failed.get(0).matches("\\d\\.3  Differing value"));
		assertTrue(failed.toString(), failed.get(1).matches("\\d\\.4  Invalid method"));
		assertTrue(result.getFailures().get(0).getMessage(), result.getFailures().get(0).getMessage().contains("order/id expected:<2> but was:<1>"));
		assertTrue(result.getFailures().get(1).getMessage(), result.getFailures().get(1).getMessage().contains("invoke, post or get"));
	}

	@Test
	public void dataDrivenTestsMockInvokePostGetAndClearTheirMocks() throws Exception {
		// Only orders.xml of the project runs, and all 6 of its tests must pass.
		Result result = run(project + ";orders.xml");
		assertTrue(result.getFailures().toString(), result.wasSuccessful());
		assertEquals(6, result.getRunCount());
		// the suite's mocks are cleared after its last test
		assertEquals("com.wm.app.b2b.server.UnknownServiceException", WmTestCaseTest.errorTypeOf("shop.db:echo"));
	}

	@Test
	public void duplicateSetupFileRunsOnce() {
		// orders.xml is named alone and again through its project, yet the run count stays at the
		// project's 11.
		assertEquals(11, run(project + ";orders.xml," + project).getRunCount());
	}

	@Test
	public void projectEntryThatIsNoFolderFailsTheRun() {
		// The second entry is no folder, so the whole run must be a single failing test whose
		// message says the path could not be parsed; the tests of the valid first entry do not
		// run.
		Result result = run(project + "," + project + "/none");
		assertEquals(1, result.getRunCount());
		assertTrue(result.getFailures().get(0).getMessage(), result.getFailures().get(0).getMessage().contains("none' could not be parsed"));
	}

	@Test
	public void wrongPasswordFailsTheRunAtStart() {
		// A wrong password must fail before any test runs, as JUnit's initializationError, which
		// gives a run count of 1.
		Result result = run(project, "webMethods.integrationServer.password", "wrong");
		assertEquals(1, result.getRunCount());
		assertEquals("initializationError", result.getFailures().get(0).getDescription().getMethodName());
	}

	@Test
	public void coverageRunWritesTheReportData() throws Exception {
		File location = temp.getRoot();
		// Coverage mode writes under the temporary folder and counts only services of package
		// shop.
		Result result = run(project + ";orders.xml", "webMethods.test.setup.profile.mode", "coverage",
				"webMethods.test.profile.result.location", location.getPath(), "webMethods.test.scope.packages", "shop");
		assertTrue(result.getFailures().toString(), result.wasSuccessful());
		Path data = location.toPath().resolve("wmcodecoverage/__data");
		assertTrue(Files.exists(location.toPath().resolve("wmcodecoverage/index.html")));
		JsonObject services = json(data.resolve("packageServiceCoverageData.json")).getAsJsonObject();
		// Across the 6 tests, shop.db:find must have run twice and shop.db:echo three times.
		assertEquals(2, services.get("shop.db:find").getAsInt());
		assertEquals(3, services.get("shop.db:echo").getAsInt());
		JsonObject shop = json(data.resolve("packages/shop.json")).getAsJsonObject();
		// packages/shop.json groups the counts by folder, here orders.
		assertEquals(1, shop.getAsJsonObject("orders").get("shop.orders:place").getAsInt());
		JsonArray cases = json(data.resolve("testDetails.json")).getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("testCases");
		assertEquals(6, cases.size());
		// the service mock test ran its mock and the service that the mock named
		JsonArray serviceMockCase = cases.get(2).getAsJsonArray();
		assertTrue(serviceMockCase.toString(), serviceMockCase.get(0).getAsString().endsWith("  Service mock"));
		JsonObject serviceMockCoverage = json(data.resolve("tests/" + serviceMockCase.get(2).getAsString() + ".json")).getAsJsonObject();
		// This test ran shop.db:echo and shop.orders:place once each; since the whole JSON text is
		// compared, the key order must match as well.
		assertEquals("{\"shop.db:echo\":1,\"shop.orders:place\":1}", serviceMockCoverage.toString());
	}

	private static com.google.gson.JsonElement json(Path file) throws Exception {
		return JsonParser.parseString(new String(Files.readAllBytes(file), "UTF-8"));
	}

	@Test
	public void designerCoverageRunTakesThePasswordFromTheStoreAndSendsTheSession() throws Exception {
		// The store holds Administrator's real password while the password property says wrong, so
		// the run passes only if the password is taken from the store.
		File store = temp.newFolder("passman");
		UTFPassman passman = new UTFPassman();
		passman.encrypt(passman.initPasswordManager(store.getPath(), passman.getFilename()), "Administrator", "manage");
		try (ServerSocket agent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Reads one serialized object on another thread; an error is returned instead of
			// thrown, so the cast below then fails with ClassCastException.
			CompletableFuture<Object> received = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = agent.accept(); ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
					return in.readObject();
				} catch (Exception e) {
					return e;
				}
			});
			Result result = run(project + ";orders.xml", "webMethods.test.setup.profile.mode", "coverage",
					"webMethods.test.source.designer", "true", "webMethods.designer.passman.location", store.getPath(),
					"webMethods.integrationServer.password", "wrong", "webMethods.test.result.agent.port", String.valueOf(agent.getLocalPort()));
			assertTrue(result.getFailures().toString(), result.wasSuccessful());
			// Waits at most 10 seconds for the session that the runner sends.
			SessionInfo session = (SessionInfo) received.get(10, TimeUnit.SECONDS);
			// The suite id starts with the suite name Orders followed by ->.
			assertTrue(session.getTestDescriptions().get(0).getTestSuiteId().startsWith("Orders->"));
			assertEquals(6, session.getTestDescriptions().get(0).getTestCaseUuids().size());
			assertNotNull(session.getCoverageInfo().getElementInstructionCoverage());
		}
	}

	@Test
	public void everyResultReachesTheResultAgent() throws Exception {
		try (ServerSocket agent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			// A 5-second accept timeout makes a result that never arrives fail the test instead of
			// blocking it.
			agent.setSoTimeout(5000);
			// SocketClient.client() is expected to find the agent through this property, which the
			// finally below clears.
			System.setProperty("webMethods.test.result.agent.port", String.valueOf(agent.getLocalPort()));
			List<Object> received = new ArrayList<Object>();
			try {
				for (int i = 0; i < 6; i++) {
					// Each result is sent and accepted before the next one, so every message must
					// arrive on its own connection and in order.
					SocketClient.client().communicate("result " + i);
					try (Socket socket = agent.accept(); ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
						received.add(in.readObject());
					}
				}
			} finally {
				System.clearProperty("webMethods.test.result.agent.port");
			}
			assertEquals("[result 0, result 1, result 2, result 3, result 4, result 5]", received.toString());
		}
	}

	@Test
	public void projectClassesServeAsFilterAndPushedMockFactory() throws Exception {
		File dir = temp.newFolder("filtered");
		File sources = new File(dir, "src");
		sources.mkdirs();
		// MarkFilter puts the mocked service's name as source into mock pipelines, and the test
		// name as checked into the service output.
		Files.write(new File(sources, "MarkFilter.java").toPath(), ("import com.wm.data.*;\n"
				+ "public class MarkFilter implements com.wm.ps.test.PipelineFilter {\n"
				+ "  public void filterMockPipeline(String test, String service, IData data) { IDataUtil.put(data.getCursor(), \"source\", service); }\n"
				+ "  public void filterMockServiceParameters(String test, String service, String mock, IData data) {}\n"
				+ "  public void filterServiceOutput(String test, IData output) { IDataUtil.put(output.getCursor(), \"checked\", test); }\n"
				+ "}\n").getBytes("UTF-8"));
		// NameFactory answers every call with name Ada.
		Files.write(new File(sources, "NameFactory.java").toPath(), ("import com.wm.data.*;\n"
				+ "public class NameFactory implements com.wm.ps.serviceMock.MockDataFactory {\n"
				+ "  public IData create(IData pipeline) { IData output = IDataFactory.create(); IDataUtil.put(output.getCursor(), \"name\", \"Ada\"); return output; }\n"
				+ "}\n").getBytes("UTF-8"));
		File classes = new File(dir, "classes");
		classes.mkdirs();
		// The compiler's class path is the location PipelineFilter was loaded from, so MarkFilter
		// can implement that interface.
		String classPath = new File(PipelineFilter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// run returns 0 when compilation succeeds; the null arguments mean the standard streams.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp", classPath,
				new File(sources, "MarkFilter.java").getPath(), new File(sources, "NameFactory.java").getPath()));
		// The filter and factory are named by simple class name. The compiled classes sit in the
		// project's classes folder, which matches the classes entry of ChangeLoader's default
		// layout. Factory expects checked Factory from the filter, and Pipeline expects source
		// filtered:pipeline, which the filter writes into its mock pipeline.
		Files.write(new File(dir, "filtered.xml").toPath(), ("<testsuite name='Filtered' filter='MarkFilter'>\n"
				+ "  <test name='Factory'><service folder='filtered' name='factory'/>\n"
				+ "    <mock folder='filtered' name='factory'><factory class='NameFactory' push='true'/></mock>\n"
				+ "    <expected><value name='name'>Ada</value><value name='checked'>Factory</value></expected></test>\n"
				+ "  <test name='Pipeline'><service folder='filtered' name='pipeline'/>\n"
				+ "    <mock folder='filtered' name='pipeline'><output/></mock>\n"
				+ "    <expected><value name='source'>filtered:pipeline</value></expected></test>\n"
				+ "</testsuite>\n").getBytes("UTF-8"));
		Result result = run(dir.getPath());
		// Both tests pass only if the classes compiled into the project were found and used.
		assertEquals(2, result.getRunCount());
		assertTrue(result.getFailures().toString(), result.wasSuccessful());
	}
}
