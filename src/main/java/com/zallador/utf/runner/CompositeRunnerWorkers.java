/*
 * Provides the JUnit listeners that a composite suite runner attaches to record results, gather
 * code coverage and publish reports, each built through a static factory. Every worker shares the
 * runner's active SessionInfo: JunitResultUpdater stores the JUnit totals when the run finishes,
 * and PublishResult adds one entry per finished test case. When the last runner ends, the workers
 * clean up profiling, disconnect, record process details, capture coverage and publish it.
 * PublishResult reads the CoverageInfo that CoverageUpdater stores, so in coverage mode
 * CoverageUpdater must run first. Coverage is fetched through the server context, so that must
 * also happen before TearDownAction disconnects.
 */
package com.zallador.utf.runner;

import com.zallador.utf.profiler.session.ProfilerMode;
import com.zallador.utf.profiler.session.ProfilerSessionWriter;
import com.zallador.utf.profiler.session.SessionInfo;
import com.zallador.utf.profiler.session.SocketClient;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.ps.test.WmTestSuiteUtils;
import com.wm.ps.test.model.ServiceData;
import com.wm.ps.test.model.TestData;
import com.wm.ps.test.model.TestSuiteData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

import wm.bci.stats.InstWrap;

/**
 * The factories declare private nested types as their return types, so callers outside this class
 * can hold the results only as RunListener or UTFSuiteRunnerListener.
 */
public class CompositeRunnerWorkers {

	public static PublishResult publishResult(UTFSuiteCompositeRunner runner) {
		return new PublishResult(runner);
	}
	
	public static ServerCleanup serverCleanupListener(UTFSuiteCompositeRunner runner) {
		return new ServerCleanup(runner);
	}
	
	public static TearDownAction tearDownActionListener(UTFSuiteCompositeRunner runner) {
		return new TearDownAction(runner);
	}
	
	public static GeneralPropUpdater generalPropUpdater(UTFSuiteCompositeRunner runner) {
		return new GeneralPropUpdater(runner);
	}
	
	public static JunitResultUpdater junitResultUpdater(UTFSuiteCompositeRunner runner) {
		return new JunitResultUpdater(runner);
	}
	
	public static CoverageUpdater coverageUpdater(UTFSuiteCompositeRunner runner) {
		return new CoverageUpdater(runner);
	}
	
	/**
	 * Gives empty bodies for every suite hook except lastRunnerEnded, which each subclass must
	 * supply; that is the only event these actions respond to.
	 */
	private abstract static class AbstractUTFRunnerAction extends RunListener 
	  implements UTFSuiteCompositeRunner.UTFSuiteRunnerListener {
		public void testRunFinished(Result result) throws Exception {}
		public void runnerStarted(Runner junitrunner) throws Exception {}
		public void runnerEnded(Runner junitrunner) throws Exception {}
		public void firstRunnerStarted(Runner junitrunner) throws Exception {}
	}
	
	private static class ServerCleanup extends AbstractUTFRunnerAction {
		private UTFSuiteCompositeRunner runner;
		public ServerCleanup(UTFSuiteCompositeRunner runner) {
			this.runner = runner;
		}
		
		@Override
		public void lastRunnerEnded(Runner junitrunner) throws Exception {
			// 1st stage cleanup or reset action on just profile custom settings
			// which don't is required during test run
			String profileMode = UTFSuiteCompositeRunner.getProperty("webMethods.test.setup.profile.mode", ProfilerMode.NONE.name());
			try {
				if (ProfilerMode.COVERAGE.name().equalsIgnoreCase(profileMode)) {
					UTFSuiteCompositeRunner.getContext().configProfileMode(false, profileMode, true);
					// Calls the server service wm.bci.redefine:clear with an empty input document
					// once the profile mode has been reconfigured.
					UTFSuiteCompositeRunner.getContext().invoke(
						NSName.create("wm.bci.redefine:clear"), 
						IDataFactory.create());
				}
			} catch (Exception e) {
				// The failure is printed and swallowed, so an error here does not propagate out of
				// lastRunnerEnded.
				e.printStackTrace();
			}
		}
	}
	
	private static class TearDownAction extends AbstractUTFRunnerAction {
		private UTFSuiteCompositeRunner runner;
		public TearDownAction(UTFSuiteCompositeRunner runner) {
			this.runner = runner;
		}
		
		@Override
		public void lastRunnerEnded(Runner junitrunner) throws Exception {
			// at last stage disconnect from the server context
			try {
				// Closes the connection that the coverage fetch and the cleanup service call rely
				// on, so any listener using the context has to run before this one.
				UTFSuiteCompositeRunner.getContext().disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static class GeneralPropUpdater extends AbstractUTFRunnerAction {
		private UTFSuiteCompositeRunner runner;
		public GeneralPropUpdater(UTFSuiteCompositeRunner runner) {
			this.runner = runner;
		}

		@Override
		public void lastRunnerEnded(Runner junitrunner) throws Exception {
			// record pid, system properties and JVM arguments in the active session
			try {
				SessionInfo activeSession = (SessionInfo) runner.getSessionController().getActiveSession();
				// Each setter returns the session, which lets the three captures be chained on one
				// object.
				activeSession.setPid().setProperties().setJvmArguments();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static class JunitResultUpdater extends RunListener
      implements UTFSuiteCompositeRunner.UTFSuiteRunnerListener {
		private UTFSuiteCompositeRunner runner;
		public JunitResultUpdater(UTFSuiteCompositeRunner runner) {
			this.runner = runner;
		}

		public void testRunFinished(Result result) throws Exception {
			try {
				SessionInfo activeSession = (SessionInfo) runner.getSessionController().getActiveSession();
				// Copies the JUnit counters and run time into a session record; the start time is
				// always stored as 0 because Result carries no start time.
				SessionInfo.TestResult testResult = new SessionInfo.TestResult()
				  .setfCount(result.getRunCount())
				  .setfFCount(result.getFailureCount())
				  .setfIgnoreCount(result.getIgnoreCount())
				  .setfStartTime(0L)
				  .setWasSuccessful(result.wasSuccessful())
				  .setfRunTime(result.getRunTime());
				
				// create a list of failures, JSONifiable
				List<Failure> failures = result.getFailures();
				SessionInfo.TestResult.TestFailure testFailure;
				// Each JUnit failure becomes a TestFailure that holds both the exception's
				// messages and the failure's trace and header.
				for (Failure failure : failures) {
					testFailure = new SessionInfo.TestResult.TestFailure()
					  .setLocalizedMessage(failure.getException().getLocalizedMessage())
					  .setMessage(failure.getMessage())
					  .setTrace(failure.getTrace())
					  .setTestHeader(failure.getTestHeader())
					  .setStackTrace(failure.getException().getStackTrace());
					// Appends to the list that TestResult exposes, so failures keep JUnit's order.
					testResult.getfFailures().add(testFailure);
				}
				// update the in-memory session with the test result
				activeSession.setTestResult(testResult);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void runnerStarted(Runner junitrunner) throws Exception {}
		public void runnerEnded(Runner junitrunner) throws Exception {}
		public void firstRunnerStarted(Runner junitrunner) throws Exception {}
		public void lastRunnerEnded(Runner junitrunner) throws Exception {}
	}
	
	private static class CoverageUpdater extends RunListener
      implements UTFSuiteCompositeRunner.UTFSuiteRunnerListener {
		private UTFSuiteCompositeRunner runner;
		public CoverageUpdater(UTFSuiteCompositeRunner runner) {
			this.runner = runner;
		}

		/**
		 * Builds a query document and asks the context for coverage data in the configured profile
		 * mode. It returns null when the fetch throws, so callers can receive null for any of the
		 * three queries. The cursor is destroyed in finally, after the result has been obtained.
		 */
		private IData fetchCoverageDataFromContext (String querySubjectString, String elementStruct, String packageFilter) {
			IData querySubject = IDataFactory.create();
			IDataCursor cursor = querySubject.getCursor();
			IDataUtil.put(cursor, "querySubject", querySubjectString);
			IDataUtil.put(cursor, "elementStruct", elementStruct);
			// Splits on commas and trims the whitespace around them, so "pkgA , pkgB,pkgC" becomes
			// ["pkgA", "pkgB", "pkgC"]. A null filter would throw here, before the try block.
			IDataUtil.put(cursor, "packageFilter", packageFilter.split("\\s*,\\s*"));

			try {
				return UTFSuiteCompositeRunner.getContext().fetchCoverageData(
					UTFSuiteCompositeRunner.getProperty (
						"webMethods.test.setup.profile.mode", 
						InstWrap.ename(ProfilerMode.NONE)),
					querySubject
				);
			} catch (Exception e) {
				return null;
			} finally {
				cursor.destroy();
			}
		}
		
		public void testRunFinished(Result result) throws Exception {}
		public void runnerStarted(Runner junitrunner) throws Exception {}
		public void runnerEnded(Runner junitrunner) throws Exception {}
		public void firstRunnerStarted(Runner junitrunner) throws Exception {}
		
		public void lastRunnerEnded(Runner junitrunner) throws Exception {
			// Coverage mode capturing and keeping it in memory (to be later used
			// when the session is saved to file)
			String profileMode = UTFSuiteCompositeRunner.getProperty ("webMethods.test.setup.profile.mode", ProfilerMode.NONE.name());
			// Outside coverage mode the session's CoverageInfo is never set, and PublishResult
			// skips its coverage branch under the same condition.
			if (!ProfilerMode.COVERAGE.name().equalsIgnoreCase(profileMode)) {
				return;
			}
			
			try {
				
				// This is collecting super set coverage (involving all coverage touch points hits during
				// UTF run life cycle i.e init->before->beforeclass->each test with before/after/afterclass.
				IData coverageData = fetchCoverageDataFromContext ("coverageInfo", "fullDepth", InstWrap.ename(ProfilerMode.NONE).toLowerCase());

				// This is collecting coverage data by column (exclusively top level service coverage data
				// and excluding wrappers level data) as per scope package list.
				IData packageServiceCoverageData = fetchCoverageDataFromContext ("packageServiceCoverage", "", UTFSuiteCompositeRunner.getProperty ("webMethods.test.scope.packages", InstWrap.ename(ProfilerMode.NONE).toLowerCase()));

				// This is collecting coverage at namespace level as it pertains to UTF run.
				IData coverageDataNSCascaded = fetchCoverageDataFromContext ("packageCoverageInfo", "cascadedByNamespace", UTFSuiteCompositeRunner.getProperty ("webMethods.test.scope.packages", InstWrap.ename(ProfilerMode.NONE)));
				
				// Coverage related data is accumulated in memory and ready to be
				// flushed to its persistent storage ie into a file.
				SessionInfo.CoverageInfo coverageInfo = new SessionInfo.CoverageInfo();
				// Any of these three values may be null if its fetch failed; they are stored as
				// they are.
				coverageInfo.setElementInstructionCoverage(coverageData);
				coverageInfo.setPackageServiceCoverageData(packageServiceCoverageData);
				coverageInfo.setElementInstructionCoverageNSCascaded(coverageDataNSCascaded);
				
				(( SessionInfo)runner.getSessionController().getActiveSession()).setCoverageInfo(coverageInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	private static class PublishResult extends RunListener
      implements UTFSuiteCompositeRunner.UTFSuiteRunnerListener {
		
		private UTFSuiteCompositeRunner runner;
		
		public PublishResult(UTFSuiteCompositeRunner runner) {
			this.runner = runner;
		}
		
		@Override
		public void testRunStarted(Description description) throws Exception {}
		@Override
		public void testRunFinished(Result result) throws Exception {}

		/**
		 * Testcase finish
		 */
		@Override
		public void testFinished(Description description) throws Exception {

			// Files the finished test case under its suite, using the composite runner's current
			// child runner to find the suite location.
			SessionInfo activeSession = (SessionInfo) runner.getSessionController().getActiveSession();
			Runner currentRunner = runner.getCurrentRunner();
			Description suiteDesc = currentRunner.getDescription();
			
			String suiteLocation = WmTestSuiteUtils.getSuiteLocationFromDescription(suiteDesc);
			String testSuiteId = suiteLocation;
			TestSuiteData testSuiteData = new TestSuiteData(testSuiteId);

			if (null == activeSession.getTestDescriptions()) {
				activeSession.setTestDescriptions(new ArrayList<SessionInfo.TestDescription>());
			}

			if (testSuiteData != null) {
				// The suite id is the suite name joined to the location when a name exists, for
				// example "Orders->/tests/orders.xml", otherwise just the location.
				testSuiteId = (null == testSuiteData.getSuiteName()) ? testSuiteId : testSuiteData.getSuiteName() + "->" + testSuiteId;
				SessionInfo.TestDescription testDescription = new SessionInfo.TestDescription(testSuiteId);
				// contains decides duplicates, so a suite already recorded is not added again when
				// its later test cases finish.
				if (!activeSession.getTestDescriptions().contains(testDescription)) {
					activeSession.getTestDescriptions().add(testDescription);
				}
			}

			List<SessionInfo.TestDescription> testDescriptions = activeSession.getTestDescriptions();
			for (SessionInfo.TestDescription testDescription: testDescriptions) {
				// This is a substring match, so the test is appended to every description whose id
				// contains the current id, not only to an exact match.
				if (testDescription.getTestSuiteId().contains(testSuiteId)) {
					// The id, uuid and metadata lists are created together and each gets exactly
					// one entry per test case, so index i in each refers to the same test.
					if (null == testDescription.testCaseId) {
						testDescription.setTestCaseId(new ArrayList<String>());
						testDescription.setTestCaseUuids(new ArrayList<String>());
						testDescription.setTestMetadata(new ArrayList<>());
					}
					if (null == testDescription.testCaseService) {
						testDescription.setTestCaseService(new ArrayList<String>());
					}
					
					// set the test case description
					testDescription.testCaseId.add(description.getMethodName());
					
					// set the failure metadata
					testDescription.testMetadata.add(new ArrayList<>());
					
					// set the test case UUID
					Object uuid = WmTestSuiteUtils.getFieldValue(description, null, "fUniqueId");
					// A reflection failure comes back as an Exception object; it is printed, and
					// an empty string is stored so the uuid list stays aligned with the ids.
					if (uuid instanceof Exception) {
						((Exception) uuid).printStackTrace();
					}
					testDescription.testCaseUuids.add((uuid instanceof String) ? (String) uuid : "");
					
					// map the test case service
					ArrayList<TestData> tests = testSuiteData.getTests();
					for (TestData testData: tests) {
						// A TestData matches when the method name contains a space followed by its
						// name, so "run testAdd" matches "testAdd". The break keeps the first
						// match, and with no match the service list gets no entry and can end up
						// shorter than the id list.
						if (description.getMethodName().contains(" " + testData.getName())) {
							ServiceData serviceData = testData.getServiceData();
							// Records the service as folder and name joined by a colon.
							testDescription.testCaseService.add(serviceData.getServiceFolder() + ":" + serviceData.getServiceName());
							break;
						}
					}
				}
			}
		}

		/**
		 * Testcase start
		 */
		public void testStarted(Description description) throws Exception {}

		/**
		 * Testcase failure
		 */
		public void testFailure(Failure failure) throws Exception {}
		public void testAssumptionFailure(Failure failure) {}

		/**
		 * Testcase ignored
		 */
		public void testIgnored(Description description) throws Exception {}
		
		@Override
		public void runnerStarted(Runner junitrunner) throws Exception {}

		@Override
		public void runnerEnded(Runner junitrunner) throws Exception {}

		@Override
		public void firstRunnerStarted(Runner junitrunner) throws Exception {}

		@Override
		public void lastRunnerEnded(Runner junitrunner) throws Exception {

			// Only the exact lowercase string "true" turns this on, while the profile mode check
			// below ignores letter case.
			boolean designerInvokeSource = Boolean.TRUE.toString().equals(
					UTFSuiteCompositeRunner.getProperty("webMethods.test.source.designer", Boolean.FALSE.toString()));
			boolean coverageProfileMode = ProfilerMode.COVERAGE.name().equalsIgnoreCase(
					UTFSuiteCompositeRunner.getProperty("webMethods.test.setup.profile.mode", InstWrap.ename(ProfilerMode.NONE)));
			
			SessionInfo activeSession = (SessionInfo) runner.getSessionController().getActiveSession();
			
			// When invoked from the designer in coverage mode, the whole session is sent over the
			// socket and no files are written; outside coverage mode neither branch runs.
			if (designerInvokeSource && coverageProfileMode) {
				try {
					SocketClient.client().communicate(activeSession);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (!designerInvokeSource && coverageProfileMode) {
				// Depends on CoverageUpdater having stored CoverageInfo earlier in this same
				// lastRunnerEnded pass.
				SessionInfo.CoverageInfo coverageInfo = activeSession.getCoverageInfo();
				IData elementInstructionCoverage = coverageInfo.getElementInstructionCoverage();
				IData elementInstructionCoverageNSCascaded = coverageInfo.getElementInstructionCoverageNSCascaded();
				IData packageServiceCoverageData = coverageInfo.getPackageServiceCoverageData();

				ProfilerSessionWriter writer = runner.getProfilerSessionWriter();
				
				// Read from JVM system properties rather than the runner's properties, falling
				// back to the working directory; with user.dir /work the data goes to
				// /work/wmcodecoverage/__data.
				String resultDirectory = System.getProperty(
					"webMethods.test.profile.result.location",
					System.getProperty("user.dir"));
				resultDirectory = resultDirectory + File.separator + "wmcodecoverage" + File.separator + "__data";
	
				// The four JSON outputs are written only when the writer reports that it created
				// the report layout in that directory.
				if (writer.createHtmlReportLayout(resultDirectory)) {
					// Data required to render the top table where service-wrapper-service summary
					// is represented
					writer.writeStreamsToJSONFile(
						packageServiceCoverageData, 
						resultDirectory + File.separator + "packageServiceCoverageData" + ".json");
					
					// Rendering of data associable with service coverage JSON with each test
					writer.splitPersistExecutionModel (
						elementInstructionCoverage, 
						activeSession.getTestDescriptions(),
						resultDirectory
					);
	
					// Data required for tree tables etc for summary of work flows/wrappers etc
					writer.splitPersistPackageCoverage (
						elementInstructionCoverageNSCascaded, 
						resultDirectory
					);
					
					// Same as junit test properties extended to showing code coverage info
					writer.persistTestDetails(
						activeSession.getTestDescriptions(),
						resultDirectory
					);
				}
			}
		}
	}
}
