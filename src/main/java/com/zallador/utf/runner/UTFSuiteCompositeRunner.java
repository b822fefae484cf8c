/*
 * Builds a JUnit runner whose children are one JUnit 3 style runner per webMethods test suite
 * found at the configured locations, after it has connected to an Integration Server. buildRunners
 * reads a comma-separated location string, finds suite files under each project entry and wraps
 * each new suite in JUnit38ClassRunnerL. It also records the runners and their project names in
 * the RunnerTree singleton. runChild adds the worker listeners before the first child, then sends
 * started and ended events to UTFSuiteRunnerListener subscribers around each child's run, keeping
 * currentRunner and finishedRunners up to date.
 */
package com.zallador.utf.runner;

import com.zallador.utf.profiler.session.ProfilerMode;
import com.zallador.utf.profiler.session.ProfilerSessionWriter;
import com.zallador.utf.profiler.session.SessionController;
import com.zallador.utf.profiler.session.SessionInfo;
import com.zallador.utf.profiler.session.UTFPassman;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.app.b2b.client.ns.NSRuntimeException;
import com.wm.ps.test.SetupException;
import com.wm.ps.test.WmTestCase;
import com.wm.ps.test.WmTestConnection;
import com.wm.ps.test.WmTestSuite;
import com.wm.ps.test.WmTestSuiteUtils;
import com.wm.ps.test.model.TestData;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestListener;

import org.junit.internal.runners.JUnit38ClassRunner;
import org.junit.runner.Describable;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.ParentRunner;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.RunnerBuilder;

public class UTFSuiteCompositeRunner extends ParentRunner<Runner> {

	/**
	 * Key of the property that holds the classpath layout passed to addExternalClassPaths; when it
	 * is unset, ChangeLoader.external_classpath_layout is used.
	 */
	public final static String externalClassPathLayout = "webMethods.test.setup.external.classpath.layout";

	/**
	 * Key of the property that holds the suite locations: comma-separated entries, each either
	 * "projectDir" or "projectDir;suitePath". getWmTestSuites fills it from the SuiteLocation
	 * annotation when it is absent.
	 */
	public final static String testSuiteLocation = "webMethods.test.setup.location";

	public final static String FAILURE_SELECTED_ACTION_MAY_NOT_BE_SUPPORTED_BY_THE_SERVER = "Failure, Selected action may not be supported by the Server.";

	/**
	 * The two %s are filled with the suite location and the last name element of the project
	 * directory.
	 */
	private final static String DUPLICATE_TEST_SUITE_SPECIFIED = "Duplicate TestSuite specified. Ignoring duplicate declration for TestSuite '%s' from Project '%s'.";

	/**
	 * Unmodifiable children in run order; the first and last entries decide when the first and
	 * last runner events fire.
	 */
	private final List<Runner> runners;

	private final List<Runner> finishedRunners;

	/**
	 * Set by fireSuiteStarted and reset to null by fireSuiteEnded, so it is null between children.
	 */
	private Runner currentRunner;

	/**
	 * Running this class with JUnit uses this runner; it has no SuiteLocation annotation, so the
	 * locations must come from the testSuiteLocation property.
	 */
	@RunWith(UTFSuiteCompositeRunner.class)
	static public class init {}

	/**
	 * One controller per runner instance; the public constructor adds an empty SessionInfo to it
	 * once the child runners have been built.
	 */
	private SessionController ctl;
	{
		ctl = new SessionController();
	}

	public SessionController getSessionController() {
		return ctl;
	}

	public Runner getCurrentRunner() {
		return currentRunner;
	}

	protected List<Runner> getFinishedRunners() {
		return finishedRunners;
	}

	/**
	 * Replaced by establishServerConnection during buildRunners, so getContext returns the
	 * connected instance after construction and the default-constructed one before it.
	 */
	private static WmTestConnection context;
	static {
		context = new WmTestConnection();
	}

	/**
	 * Loaded once when the class initializes; getProperty falls back to these values when no
	 * system property is set.
	 */
	private static Properties properties;
	static {
		properties = WmTestSuiteUtils.getProperties();
	}

	private ProfilerSessionWriter writer;
	{
		writer = new ProfilerSessionWriter();
	}

	protected ProfilerSessionWriter getProfilerSessionWriter() {
		return writer;
	}

	/**
	 * Shared by all runner instances; each suite that is built adds its project's external
	 * classpaths to this loader.
	 */
	private static ChangeLoader externalClassloader;
	static {
		externalClassloader = new ChangeLoader();
	}

	public static WmTestConnection getContext() {
		return context;
	}

	/**
	 * buildRunners is static because it must run inside the this(...) call; so the connection and
	 * suite discovery finish before ctl gets its session.
	 */
	public UTFSuiteCompositeRunner(Class<?> klass) throws InitializationError {
		this(klass, buildRunners(klass));
		ctl.addSession(SessionInfo.getEmptyInstance(null), true, null);
	}

	/**
	 * Each entry with one part is searched as a project directory, and each entry with two parts
	 * has its path joined first. Entries with more than two parts match neither branch and are
	 * skipped. InitializationError comes from a failed connection, an empty location string or a
	 * one-part entry that is not a directory; other errors only skip the entry they occur in.
	 */
	private static List<Runner> buildRunners(Class<?> klass) throws InitializationError {
		establishServerConnection();

		String declaredLocations = getWmTestSuites(klass);
		List<Runner> runnerItems = new ArrayList<Runner>();
		List<String> projectNames = new ArrayList<String>();

		List<String> absoluteSuiteLocations = new ArrayList<String>();

		if (declaredLocations.length() > 0) {
			String[] locations = declaredLocations.split(",");

			for (String location : locations) {
				try {
					String[] proj_suite = location.split(";");
					// A set, so a suite found twice within one entry is processed once;
					// absoluteSuiteLocations catches repeats across entries.
					HashSet<String> tsLookup = new HashSet<String>();
					List<File> files = new ArrayList<File>();

					if (proj_suite.length == 2) {
						// For example, "/p/a;tests/s.xml" becomes the path /p/a/tests/s.xml, which
						// is searched as a single file or directory.
						Path suitePath = Paths.get(proj_suite[0] + File.separator + proj_suite[1]);
						files.add(suitePath.toFile());
						WmTestSuiteUtils.searchTestSuitesInProject(tsLookup, files.toArray(), true);

						for (String suiteLoc : tsLookup) {
							WmTestSuite wmTestSuite = null;
							try {
								// When building the suite fails, the stack trace is printed and
								// the suite is skipped.
								wmTestSuite = buildWmTestSuite(runnerItems, proj_suite, suiteLoc);
							} catch (SetupException e) {
								e.printStackTrace();
								continue;
							}

							try {
								// This runs for every suite, including ones then dropped as
								// duplicates, because it comes before the duplicate check.
								String external_classpath_layout = UTFSuiteCompositeRunner.getProperty(externalClassPathLayout, ChangeLoader.external_classpath_layout);
								externalClassloader.addExternalClassPaths(proj_suite[0], external_classpath_layout);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// The first occurrence of a suite location wins; later ones are
							// reported on stderr and not run.
							if (absoluteSuiteLocations.contains(suiteLoc)) {
								System.err.format(DUPLICATE_TEST_SUITE_SPECIFIED, suiteLoc, Paths.get(proj_suite[0]).toFile().getName()).println();
							} else {
								absoluteSuiteLocations.add(suiteLoc);
								// runnerItems and projectNames grow together, so index i of each
								// refers to the same suite.
								runnerItems.add(new JUnit38ClassRunnerL(wmTestSuite));
								projectNames.add(proj_suite[0]);
							}
						}
					} else if (proj_suite.length == 1) {
						Path projDirPath = Paths.get(proj_suite[0]);
						// A one-part entry that is not a directory stops the whole build, because
						// the InitializationError is rethrown below.
						if (!projDirPath.toFile().isDirectory()) {
							String errormsg = MessageFormat.format("Project location ''{0}'' could not be parsed. ", proj_suite[0]);
							System.err.println(errormsg);
							throw new InitializationError(errormsg);
						} else {
							files.add(Paths.get(proj_suite[0]).toFile());
							WmTestSuiteUtils.searchTestSuitesInProject(tsLookup, files.toArray(), true);
							for (String suiteLoc : tsLookup) {
								WmTestSuite wmTestSuite = null;
								try {
									wmTestSuite = buildWmTestSuite(runnerItems, proj_suite, suiteLoc);
								} catch (SetupException e) {
									e.printStackTrace();
									continue;
								}

								try {
									String external_classpath_layout = UTFSuiteCompositeRunner.getProperty(externalClassPathLayout, ChangeLoader.external_classpath_layout);
									externalClassloader.addExternalClassPaths(proj_suite[0], external_classpath_layout);
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (absoluteSuiteLocations.contains(suiteLoc)) {
									System.err.format(DUPLICATE_TEST_SUITE_SPECIFIED, suiteLoc, projDirPath.toFile().getName()).println();
								} else {
									absoluteSuiteLocations.add(suiteLoc);
									runnerItems.add(new JUnit38ClassRunnerL(wmTestSuite));
									projectNames.add(proj_suite[0]);
								}
							}
						}
					}
				} catch (InitializationError e) {
					// Rethrown here so that the generic catch below does not swallow it.
					throw e;
				} catch (Exception e) {
					// Any other failure skips the rest of this entry and moves on to the next
					// location.
					e.printStackTrace();
				}

			}
			// Later builds overwrite the singleton's lists, so it holds the most recent build.
			RunnerTree.instance().setRunnerItems(runnerItems).setProjectNames(projectNames);
			return runnerItems;
		}
		// An empty location string fails the run.
		throw new InitializationError(String.format("SuiteLocation in class '%s' or '%s' system property is empty", klass.getName(), testSuiteLocation));

	}

    /**
     * Turns JUnit 3 TestListener callbacks into RunNotifier events, so that old-style tests report
     * through the JUnit 4 notifier.
     */
    protected final static class OldTestClassAdaptingListener implements junit.framework.TestListener {
        private final RunNotifier notifier;

        private OldTestClassAdaptingListener(RunNotifier notifier) {
            this.notifier = notifier;
        }

        public void endTest(Test test) {
            notifier.fireTestFinished(asDescription(test));
        }

        public void startTest(Test test) {
            notifier.fireTestStarted(asDescription(test));
        }

        // Implement junit.framework.TestListener
        public void addError(Test test, Throwable e) {
            Failure failure = new Failure(asDescription(test), e);
            notifier.fireTestFailure(failure);
        }

        /**
         * WmTestCase is checked first so that its uuid becomes the description's unique id,
         * matching the ids that JUnit38ClassRunnerL.makeDescription puts into the description
         * tree.
         */
        private Description asDescription(Test test) {
        	if (test instanceof WmTestCase) {
                return Description.createTestDescription(getEffectiveClass(test).getName(), getName(test), ((WmTestCase)test).getUuid());
        	}
            if (test instanceof Describable) {
                Describable facade = (Describable) test;
                return facade.getDescription();
            }
            return Description.createTestDescription(getEffectiveClass(test), getName(test));
        }

        private Class<? extends Test> getEffectiveClass(Test test) {
            return test.getClass();
        }

        private String getName(Test test) {
            if (test instanceof TestCase) {
                return ((TestCase) test).getName();
            } else {
                return test.toString();
            }
        }

        // Implement junit.framework.TestListener
        public void addFailure(Test test, AssertionFailedError t) {
            // Assertion failures take the same path as errors and reach the notifier as a Failure.
            addError(test, t);
        }
    }

    /**
     * JUnit38ClassRunner with its own listener and a description tree built from the wrapped
     * WmTestSuite, so tests carry their uuids and sequence names.
     */
    protected static class JUnit38ClassRunnerL extends JUnit38ClassRunner {
        public JUnit38ClassRunnerL(Test test) {
			super(test);
		}

        public TestListener createAdaptingListener(RunNotifier notifier) {
            return new OldTestClassAdaptingListener(notifier);
        }

        /**
         * @return a {@link org.junit.runner.Description} of {@code test}
         */
        @Override
		public Description getDescription(){
			// Reads the wrapped test from a private superclass field by reflection; getFieldValue
			// returns the exception instead of throwing, so the preferred field name is tried
			// first and then the other one.
			Object testObj = WmTestSuiteUtils.getFieldValue(this, JUnit38ClassRunner.class, getTestFieldName(false));

			if (testObj instanceof NoSuchFieldException)   {
				testObj = WmTestSuiteUtils.getFieldValue(this, JUnit38ClassRunner.class, getTestFieldName(true));
				if (testObj instanceof NoSuchFieldException)   {
					((Exception) testObj).printStackTrace();
				}
			}

            // Other test types keep the description that the base runner builds.
            if ((testObj instanceof WmTestCase) || (testObj instanceof WmTestSuite)) {
                return makeDescription((Test) testObj);
			}
			return super.getDescription();
		}

		// The wrapped test field of JUnit38ClassRunner is named differently depending on the JUnit version in use
		private String getTestFieldName(boolean alternateValue)   {
			String field_test = "test";
			String field_ftest = "fTest";

			// A designer source picks "test" and anything else picks "fTest"; with designer "true"
			// and alternateValue true the result is "fTest".
			String fieldName = ("true".equals(UTFSuiteCompositeRunner.getProperty("webMethods.test.source.designer", "false")) ? field_test : field_ftest);

			if (alternateValue) {
				fieldName = (fieldName.equals(field_test) ? field_ftest : field_test);
			}
			return fieldName;
		}

		/**
		 * Recurses through nested suites, adding one child per contained test in testAt order
		 * under a suite description named after the suite.
		 */
		private Description makeDescription(Test testObj) {
			if (testObj instanceof WmTestCase) {
                WmTestCase test = (WmTestCase) testObj;
                return Description.createTestDescription(test.getClass().getName(), test.getName(), test.getUuid());
			}
			if (testObj instanceof WmTestSuite) {
                WmTestSuite ts= (WmTestSuite) testObj;
                String name= ts.getName();
                final Description description= Description.createSuiteDescription(name, new Annotation[0]);
                for (int i = 0, n = ts.testCount(); i < n; i++) {
                    Description made = makeDescription(ts.testAt(i));
                    description.addChild(made);
                }
                return description;
            }
			return null;
		}
	}

    /**
     * Lazily created singleton that holds the lists from the last buildRunners call; the setters
     * return this so that they can be chained.
     */
    public static class RunnerTree {
    	private List<Runner> runnerItems;
    	private List<String> projectNames;

    	private RunnerTree() {}

    	public RunnerTree setProjectNames(List<String> projectNames) {
			this.projectNames = projectNames;
			return this;
		}

    	public List<String> getProjectNames() {
			return projectNames;
		}

		private static RunnerTree instance;

    	public static RunnerTree instance() {
    		if (instance == null)  {
    			return instance = new RunnerTree();
    		}
    		return instance;
    	}

		public List<Runner> getRunnerItems() {
			return runnerItems;
		}

    	public RunnerTree setRunnerItems(List<Runner> runnerItems) {
			this.runnerItems = runnerItems;
			return this;
		}

    }

	/**
	 * Anonymous suite bound to one setup file and project directory. getSequence reads
	 * runnerItems.size() at each call rather than keeping a captured number.
	 */
	private static WmTestSuite buildWmTestSuite(final List<Runner> runnerItems, final String[] proj_suite, final String suiteLoc) throws SetupException {
		return new WmTestSuite(getContext(), true) {
			@Override
			protected String getSetupFilename() {
				return suiteLoc;
			}
			@Override
			public Path getProjectDirectory() {
				return Paths.get(proj_suite[0]);
			}
			@Override
			public int getSequence() {
				return runnerItems.size();
			}
			@Override
			public void addTest(Test test) {
				if (test instanceof WmTestCase) {
					WmTestCase wmTestCase = (WmTestCase) test;
					// Each added test gets a fresh random uuid; test descriptions use it as their
					// unique id.
					wmTestCase.setUuid(UUID.randomUUID().toString());
                    TestData testData = wmTestCase.getTestData();
                    int testSeq = wmTestCase.getSequence();
                    // For example, suite sequence 2, test sequence 3 and data name "login" give
                    // the name "2.3  login", with two spaces.
                    wmTestCase.setName(getSequence() + "." + testSeq + "  " + testData.getName());
				}
				super.addTest(test);
			}


		};
	}

	/**
	 * Takes runners from a RunnerBuilder and so skips buildRunners: no server connection, no
	 * RunnerTree update and no session added to ctl.
	 */
	protected UTFSuiteCompositeRunner(final RunnerBuilder builder, final Class<?> klass, final Class<?>[] suiteClasses) throws InitializationError {
		this(klass, builder.runners(klass, suiteClasses));
    }

	/**
	 * The value comes first from the system property or properties file, then from the
	 * SuiteLocation annotation. The annotation value is written into the system property, so later
	 * getProperty calls return it.
	 */
	private static String getWmTestSuites(final Class<?> klass) throws InitializationError {

		if (getProperty(testSuiteLocation, null) == null) {
			System.err.print("Runtime does not have SuiteLocation property");

			SuiteLocation annotation = klass.getAnnotation(SuiteLocation.class);

			if (annotation == null) {
				System.err.printf("class '%s' does not have SuiteLocation annotation", klass.getName());
				throw new InitializationError(String.format("SuiteLocation must be defined through SuiteLocation annotation in class '%s' or '%s' system property ", klass.getName(), testSuiteLocation));
			} else {
				System.setProperty(testSuiteLocation, annotation.value());
			}
		}
		return getProperty(testSuiteLocation, null);
	}

	/**
	 * runners is an unmodifiable view over the list passed in; finishedRunners starts empty.
	 */
	protected UTFSuiteCompositeRunner(final Class<?> testClass, List<Runner> runners) throws InitializationError {
		super(testClass);

		this.runners = Collections.unmodifiableList(runners);
		finishedRunners = new ArrayList<Runner>();
	}

	/**
	 * Subscribers in registration order; registerWorker adds to this list.
	 */
	private List<UTFSuiteRunnerListener> listeners = new ArrayList<UTFSuiteRunnerListener>();

	public interface UTFSuiteRunnerListener {
		public void firstRunnerStarted(Runner runner) throws Exception;
		public void lastRunnerEnded(Runner runner) throws Exception;

		public void runnerStarted(Runner runner) throws Exception;
		public void runnerEnded(Runner runner) throws Exception;
	}

	public void registerListener(UTFSuiteRunnerListener subscriber) {
		listeners.add(subscriber);
	}

	/**
	 * For each listener, runnerStarted comes before firstRunnerStarted. A listener's exception is
	 * printed and does not stop later listeners or the run.
	 */
	private void fireSuiteStarted(Runner runner) {
		currentRunner = runner;
		boolean isFirstRunner = runner.equals(runners.get(0));
		for (UTFSuiteRunnerListener listener : listeners) {
			try {
				listener.runnerStarted(runner);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (isFirstRunner) {
					listener.firstRunnerStarted(runner);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void fireSuiteEnded(Runner runner) {
		// With a single child, that runner is both first and last, so it gets both the first and
		// the last events.
		boolean isFinalRunner = runner.equals(runners.get(runners.size() - 1));
		for (UTFSuiteRunnerListener listener : listeners) {
			try {
				listener.runnerEnded(runner);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (isFinalRunner) {
					listener.lastRunnerEnded(runner);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Added only after every listener has seen runnerEnded, so listeners do not see the
		// current runner in finishedRunners.
		finishedRunners.add(runner);
		currentRunner = null;
	}

	@Override
	protected List<Runner> getChildren() {
		return runners;
	}

	@Override
	protected Description describeChild(Runner child) {
		return child.getDescription();
	}

	@Override
	protected void runChild(Runner runner, RunNotifier notifier) {
		// The workers are in place before fireSuiteStarted, so they receive the first runner's
		// start events.
		registerListeners(runner, notifier);
		fireSuiteStarted(runner);
		runner.run(notifier);
		fireSuiteEnded(runner);
	}

	private void registerListeners(Runner runner, RunNotifier notifier) {
		// Workers are added only for the first child, so each is registered once per run.
		if (runners != null && runners.size() >= 1 && runners.indexOf(runner) == 0) {
			registerWorker(runner, notifier, CompositeRunnerWorkers.generalPropUpdater(this));
			registerWorker(runner, notifier, CompositeRunnerWorkers.junitResultUpdater(this));
			registerWorker(runner, notifier, CompositeRunnerWorkers.coverageUpdater(this));
			registerWorker(runner, notifier, CompositeRunnerWorkers.publishResult(this));
			registerWorker(runner, notifier, CompositeRunnerWorkers.serverCleanupListener(this));
			registerWorker(runner, notifier, CompositeRunnerWorkers.tearDownActionListener(this));
		}
	}

	private void registerWorker(Runner runner, RunNotifier notifier, Object subscriber) {
		// The subscriber must implement both RunListener and UTFSuiteRunnerListener, or one of
		// these casts throws ClassCastException.
		notifier.addListener((RunListener) subscriber);
		registerListener((UTFSuiteRunnerListener) subscriber);
	}

	private static WmTestConnection establishServerConnection() throws InitializationError {
		try {
			// When properties are unset, the defaults are localhost, 5555, Administrator, no SSL
			// and profile mode none.
			context = new WmTestConnection(getProperty("webMethods.integrationServer.name", "localhost"), getProperty("webMethods.integrationServer.port", "5555"),
					getProperty("webMethods.integrationServer.userid", "Administrator"), getDecryptedPassword(), Boolean.parseBoolean(getProperty("webMethods.integrationServer.ssl", "false")),
					getProperty("webMethods.test.setup.profile.mode", "none"));
			context.connect();
			try {
				context.configProfileMode(true, getProperty("webMethods.test.setup.profile.mode", ProfilerMode.NONE.name()), "true".equals(UTFSuiteCompositeRunner.getProperty("webMethods.test.source.designer", "false")));
			} catch (Exception e) {
				// Only UnknownServiceException turns into a failure here; other configProfileMode
				// errors are ignored. That InitializationError is caught by the outer catch and
				// wrapped in another InitializationError.
				if (e instanceof NSRuntimeException) {
					if (("com.wm.app.b2b.server.UnknownServiceException").equals(((NSRuntimeException) e).se.getErrorType())) {
						throw new InitializationError(FAILURE_SELECTED_ACTION_MAY_NOT_BE_SUPPORTED_BY_THE_SERVER);
					}
				}
			}
		} catch (Throwable t) {
			throw new InitializationError(t);
		}
		return context;
	}

	private static String getDecryptedPassword() {
		String isPwd = getProperty("webMethods.integrationServer.password", "manage");
		// Coverage mode is detected with a case-insensitive comparison, so "Coverage" and
		// "COVERAGE" both match.
		boolean isProfilerMode = ProfilerMode.COVERAGE.name().toLowerCase().equals(getProperty("webMethods.test.setup.profile.mode", ProfilerMode.NONE.name()).toLowerCase());
		boolean designerInvokeSource = "true".equals(UTFSuiteCompositeRunner.getProperty("webMethods.test.source.designer", "false"));
		// The password manager is read only for a designer source in coverage mode; if that fails,
		// the stack trace is printed and the configured password or its default is used.
		if (designerInvokeSource && isProfilerMode) {
			UTFPassman utfPassman = new UTFPassman();
			String isUname = getProperty("webMethods.integrationServer.userid", "Administrator");
			String scConfigRoot = getProperty("webMethods.designer.passman.location", "");
			try {
				PasswordManager passwordManager = utfPassman.initPasswordManager(scConfigRoot, utfPassman.getFilename());
				return utfPassman.decrypt(passwordManager, isUname);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isPwd;
	}


	public static String getProperty(String property, String defaultValue) {
		// Precedence is system property, then the properties file, then defaultValue; for example,
		// with no system property and a file value of "9999", the port lookup gives "9999".
		return System.getProperty(property, properties.getProperty(property, defaultValue));
	}

	/**
	 * Kept at runtime and inherited by subclasses; its value uses the same format as the
	 * testSuiteLocation property.
	 */
	@Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @Inherited
	public @interface SuiteLocation {
	    String value();
	}

}
