/*
 * Holds what one profiling or test session reports: the process id, system properties, JVM input
 * arguments, test results and descriptions, service mock usage and coverage data, plus an int id
 * drawn from a shared AtomicInteger counter. The no-argument set methods read their values from
 * the running JVM and return the instance so calls can be chained, while the one-argument ones
 * store the values they are given. merge copies another session's data field by field into this
 * one and keeps this instance's id. The nested classes carry the result, failure, description,
 * mock usage and coverage parts, and all of them are Serializable so a whole session can be
 * written as one object.
 */
package com.zallador.utf.profiler.session;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataCodable;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import wm.bci.stats.IDataToken;
import wm.bci.stats.InstWrap;

public class SessionInfo implements IProfilerSessionInfo, Serializable {
	private static final long serialVersionUID = -6674787607437735032L;

	/**
	 * A null counter is replaced by a fresh AtomicInteger, so the session takes id 0 and no later
	 * session shares that counter.
	 */
	public static SessionInfo getEmptyInstance(AtomicInteger atmInt){
		return atmInt == null ? new SessionInfo(new AtomicInteger()) : new SessionInfo(atmInt) ;
	}
	
	/**
	 * The id is the counter value before the increment, so sessions built from one counter get 0,
	 * 1, 2 and so on; the id is taken and the counter advanced in one atomic step, so each
	 * session takes an id of its own.
	 */
	public SessionInfo(AtomicInteger atmInt){
		objectId = atmInt.getAndIncrement();
	}
	
	/**
	 * Advances the shared counter under its monitor and returns this same instance with its id
	 * unchanged. Example: with the counter at 3, next moves it to 4, and the next SessionInfo
	 * built from that counter gets id 4.
	 */
	public IProfilerSessionInfo next(AtomicInteger atmInt){
		synchronized (atmInt) {
			atmInt.incrementAndGet();
		}
		return this;
	}
	
	/**
	 * The counter argument serves only as the lock; the value returned is the id fixed at
	 * construction.
	 */
	public int getId(AtomicInteger atmInt){
		synchronized (atmInt) {
			return objectId;
		}
	}
	
	 /**
	  * Equality and hashCode rest on objectId alone, so two sessions with the same id are equal
	  * whatever data they hold, and the hash is the id itself.
	  */
	 @Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof SessionInfo)) {
				return false;
			}
			SessionInfo other = (SessionInfo) obj;
			if (objectId != other.objectId) {
				return false;
			}
			return true;
		}

	@Override
	public int hashCode() {
		return objectId;
	}
	 
	/**
	 * Copies each data field of sinfo into this one by reference, nulls included, so the lists and
	 * the Properties object end up shared by both sessions; objectId stays as constructed.
	 */
	public void merge(SessionInfo sinfo){
		setPid(sinfo.getPid());
		setProperties(sinfo.getProperties());
		setJvmArguments(sinfo.getJvmArguments());
		setCoverageInfo(sinfo.getCoverageInfo());
		setTestResult(sinfo.getTestResult());
		setTestDescriptions(sinfo.getTestDescriptions());
		setServiceMockUsages(sinfo.getServiceMockUsages());
	}
	 
	 
	 
	/**
	 * Takes the next id from the counter just as the single-argument constructor does; properties
	 * is not among the arguments and stays null until a setProperties call.
	 */
	public SessionInfo(AtomicInteger atmInt, String pid, List<String> jvmArguments, TestResult testResult, List<TestDescription> testDescription,List<ServiceMockUsage> serviceMockUsages,CoverageInfo coverageInfo){
		objectId = atmInt.getAndIncrement();
		this.pid = pid;
		this.jvmArguments = jvmArguments;
		this.testResult = testResult;
		this.testDescriptions = testDescription;
		this.serviceMockUsages = serviceMockUsages;
		this.coverageInfo = coverageInfo;
	}
	
	/**
	 * Keeps the runtime name's text before the first '@'; for a name such as "4321@host" the pid
	 * becomes "4321".
	 */
	public SessionInfo setPid() {
		String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
		int p = nameOfRunningVM.indexOf('@');
		pid = nameOfRunningVM.substring(0, p);
		return this;
	}
	
	public void setPid(String pid) {
		this.pid = pid;
	}
	
	/**
	 * Stores the live System properties object rather than a snapshot, so later System.setProperty
	 * calls show through it.
	 */
	public  SessionInfo setProperties() {
		properties =  System.getProperties();
		return this;
	}
	
	public void setProperties(Properties props) {
		properties = props;
	}
	
	/**
	 * getInputArguments gives the options passed to the JVM itself, not the arguments passed to
	 * main.
	 */
	public SessionInfo setJvmArguments() {
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		jvmArguments = runtime.getInputArguments();
		return this;
	}
	
	public void setJvmArguments(List<String> jvmArguments) {
		this.jvmArguments = jvmArguments;
	}
	
	public SessionInfo setTestResult(TestResult testResult) {
		this.testResult = testResult;
		return this;
	}
	
	public SessionInfo setTestDescriptions(List<TestDescription> testDescriptions) {
		this.testDescriptions = testDescriptions;
		return this;
	}
	
	public SessionInfo setServiceMockUsages(List<ServiceMockUsage> serviceMockUsages) {
		this.serviceMockUsages = serviceMockUsages;
		return this;
	}
	
	public  SessionInfo setCoverageInfo(CoverageInfo coverageInfo) {
		this.coverageInfo = coverageInfo;
		return this;
	}
	
	/**
	 * Returns null here; SessionInfoExtn overrides this method and the two below with the values
	 * it was built with.
	 */
	@Override
	public String getDescription() {
		return null;
	}
	
	
	@Override
	public LaunchDetails getLaunchConfiguration() {
		return null;
	}
	
	@Override
	public Set<Object> getScope() {
		return null;
	}
	
	public String getPid() {
		return pid;
	}
	
	public Properties getProperties() {
		return properties;
	}
	
	public List<String> getJvmArguments() {
		return jvmArguments;
	}
	
	public TestResult getTestResult() {
		return testResult;
	}
	
	public  List<TestDescription> getTestDescriptions() {
		return testDescriptions;
	}

	
	public  List<ServiceMockUsage> getServiceMockUsages() {
		return serviceMockUsages;
	}
	
	public CoverageInfo getCoverageInfo() {
		return coverageInfo;
	}
	/**
	 * Records one service with a scope string and whether it ran unmocked; the fields are
	 * package-private and have no accessors, so only code in this package reads them.
	 */
	public static class ServiceMockUsage implements Serializable {
		private static final long serialVersionUID = 1066156959589525839L;

		public ServiceMockUsage(NSName service, String scope, boolean unmocked) {
			this.service = service;
			this.scope = scope;
			this.unmocked = unmocked;
		}
		
		NSName service;
		String scope;
		boolean unmocked;
	}
	
	public static class CoverageInfo implements Serializable{
		private static final long serialVersionUID = 7683117965637891034L;

		/**
		 * Leaves all five IData fields null for the setters to fill.
		 */
		public CoverageInfo(){
			
		}
		
		/**
		 * The NS-cascaded coverage is not among these arguments and stays null until its own
		 * setter is called.
		 */
		public CoverageInfo(IData serviceExecutionPath, IData elementInstructionPath,
				IData elementInstructionCoverage, IData packageServiceCoverageData) {
			this.serviceExecutionPath = serviceExecutionPath;
			this.elementInstructionPath = elementInstructionPath;
			this.elementInstructionCoverage = elementInstructionCoverage;
			this.packageServiceCoverageData = packageServiceCoverageData;
		}

		public void setServiceExecutionPath(IData serviceExecutionPath) {
			this.serviceExecutionPath =  serviceExecutionPath;
		}
		
		public void setElementInstructionCoverage(IData elementInstructionCoverage) {
			this.elementInstructionCoverage = elementInstructionCoverage;
		}
		
		public void setElementInstructionCoverageNSCascaded(IData elementInstructionCoverageNSCascaded) {
			this.elementInstructionCoverageNSCascaded = elementInstructionCoverageNSCascaded;
		}
		
		public void setElementInstructionPath(
				IData elementInstructionPath) {
			this.elementInstructionPath = elementInstructionPath;
		}
		
		public void setPackageServiceCoverageData(
				IData packageServiceCoverageData) {
			
			this.packageServiceCoverageData = packageServiceCoverageData;
		}
		
		public IData getServiceExecutionPath() {
			return serviceExecutionPath;
		}
		
		public IData getElementInstructionPath() {
			return elementInstructionPath;
		}
		
		public IData getElementInstructionCoverage() {
			return elementInstructionCoverage;
		}
		
		public IData getElementInstructionCoverageNSCascaded() {
			return elementInstructionCoverageNSCascaded;
		}
		
		public IData getPackageServiceCoverageData() {
			return packageServiceCoverageData;
		}

		private IData serviceExecutionPath;
		private IData elementInstructionPath;
		private IData elementInstructionCoverage;
		private IData elementInstructionCoverageNSCascaded;
		private IData packageServiceCoverageData;
		
	}
	
	/**
	 * Counts, timings and the outcome flag are public fields with setters that return this for
	 * chaining; fFailures is final, so failures are added to the list returned by getfFailures
	 * instead of being replaced.
	 */
	public static class TestResult implements Serializable {
		
		private static final long serialVersionUID = -6423914661425679100L;
		public int fCount;
		public int fFCount;
		public int fIgnoreCount;
		public final List<TestFailure> fFailures = new ArrayList<>();
		public long fRunTime;
		public long fStartTime;
		public boolean wasSuccessful;
		
		public TestResult setfCount(int fCount) {
			this.fCount = fCount;return this;
		}
		
		public TestResult setfIgnoreCount(int fIgnoreCount) {
			this.fIgnoreCount = fIgnoreCount;return this;
		}
		
		public TestResult setfFCount(int fFCount) {
			this.fFCount = fFCount;return this;
		}

		public TestResult setfRunTime(long fRunTime) {
			this.fRunTime = fRunTime;return this;
		}

		public TestResult setWasSuccessful(boolean wasSuccessful) {
			this.wasSuccessful = wasSuccessful;return this;
		}

		public TestResult setfStartTime(long fStartTime) {
			this.fStartTime = fStartTime;return this;
		}
		
		public List<TestFailure> getfFailures() {
			return this.fFailures;
		}

		/**
		 * Carries one failure's header, messages, stack trace array and trace text, each set
		 * through a chaining setter.
		 */
		public static class  TestFailure implements Serializable {

			private static final long serialVersionUID = 8040546175165689443L;
			public StackTraceElement[] stackTrace;
			public String localizedMessage;
			public String message;
			public String testHeader;
			public String trace;
			
			public TestFailure setStackTrace(StackTraceElement[] stackTrace) {
				this.stackTrace = stackTrace;return this;
			}
			
			public TestFailure setLocalizedMessage(String localizedMessage) {
				this.localizedMessage = localizedMessage;return this;
			}
			
			public TestFailure setMessage(String message) {
				this.message = message;return this;
			}
			
			public TestFailure setTestHeader(String testHeader) {
				this.testHeader = testHeader;return this;
			}

			public TestFailure setTrace(String trace) {
				this.trace = trace;return this;
			}

		}
 
	}
	
	public static class TestDescription implements Serializable, IDataCodable{
		private static final long serialVersionUID = 4268453130718995274L;
		 
		public String testSuiteId;
		public List<String> testCaseId;
		public List<String> testCaseUuids;
		public List<String> testCaseService;
		public List<List<String>> testMetadata;
		
		/**
		 * Two descriptions are equal when their testSuiteId values match, with two nulls counting
		 * as a match; the case lists and metadata are ignored, and hashCode follows the same rule
		 * with 0 for null.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TestDescription other = (TestDescription) obj;
			if (testSuiteId == null) {
				if (other.testSuiteId != null)
					return false;
			} else if (!testSuiteId.equals(other.testSuiteId))
				return false;
			  
			return true;
		}

		@Override
		public int hashCode() {
			return testSuiteId == null ? 0 : testSuiteId.hashCode();
		}

		public TestDescription() {
			
		}
		
		public TestDescription(String testSuiteId){
			this.testSuiteId = testSuiteId;
		}
		
		public String getTestSuiteId(){
			return testSuiteId;
		}
		
		public List<String> getTestCaseUuids() {
			return testCaseUuids;
		}
		
		public TestDescription setTestSuiteId(String testSuiteId){
			this.testSuiteId = testSuiteId;return this;
		}
		
		public List<String> getTestCaseId() {
			return testCaseId;
		}
		public TestDescription setTestCaseId( List<String> testCaseId) {
			this.testCaseId = testCaseId;return this;
		}
		
		public  TestDescription setTestCaseUuids(List<String> testCaseUuids) {
			this.testCaseUuids = testCaseUuids;return this;
		}
		
		public  List<String> getTestCaseService() {
			return testCaseService;
		}
		
		public  TestDescription setTestCaseService(List<String> testCaseService) {
			this.testCaseService = testCaseService;return this;
		}
		
		public void setTestMetadata(List<List<String>> testMetadata){
			this.testMetadata = testMetadata;
		}
		
		public List<List<String>> getTestMetadata(){
			return testMetadata;
		}
		
		/**
		 * Decoding from IData is not supported: this throws UnsupportedOperationException on every
		 * call, so the class only encodes, through getIData.
		 */
		@Override
		public void setIData(IData buf) {
			throw new UnsupportedOperationException("");
		}
		
		/**
		 * Writes testSuiteId and a ragged String[][] of test cases. testCaseId must be non-null,
		 * and testCaseService and testCaseUuids must be at least as long, or get(i) throws.
		 * Example: two ids with testMetadata holding one list of two values give row 0 of length 5
		 * and row 1 of length 3, because rows past the end of testMetadata get no metadata.
		 */
		@Override
		public IData getIData() {
			IData bufIdata = IDataFactory.create();
			IDataCursor cursor = bufIdata.getCursor();
			IDataUtil.put(cursor, InstWrap.ename(IDataToken.testSuiteId), this.testSuiteId);
			// each row: id, service, uuid, then optional metadata values
			String [][] testdata_arr =new String[testCaseId.size()][];
			for(int i=0;i<testdata_arr.length;i++){
				List<String> mdata =  testMetadata != null && i < testMetadata.size() ? testMetadata.get(i) : null;
				testdata_arr[i] =  new String [3+(mdata != null ? mdata.size() : 0)];
				testdata_arr[i][0] = testCaseId.get(i);
				testdata_arr[i][1] = testCaseService.get(i);
				testdata_arr[i][2] = testCaseUuids.get(i);
				for(int j=0;mdata != null && j<mdata.size();j++){
					testdata_arr[i][3+j] = mdata.get(j);
				}
			}
			IDataUtil.put(cursor, InstWrap.ename(IDataToken.testCases), testdata_arr);
			// Releases the cursor once both entries are written; the IData keeps them.
			cursor.destroy();
			return bufIdata;
		}
		 
	}
	
	String pid;
	Properties properties;
	List<String> jvmArguments;
	TestResult testResult;
	List<TestDescription> testDescriptions;
	List<ServiceMockUsage> serviceMockUsages;
	SessionInfo.CoverageInfo coverageInfo;
	/**
	 * Transient, so serialization does not write the id; only the constructors set it.
	 */
	final public transient int  objectId;
}
