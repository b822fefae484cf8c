package com.wm.ps.test;

import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.PostMethodWebRequest;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebResponse;
import com.wm.app.b2b.client.ns.NSRuntimeException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.ps.serviceMock.MockDataFactory;
import com.wm.ps.serviceMock.MockObject;
import com.wm.ps.test.messages.TestSuiteMessages;
import com.wm.ps.test.model.MockArrayList;
import com.wm.ps.test.model.MockData;
import com.wm.ps.test.model.ServiceData;
import com.wm.ps.test.model.TestData;
import com.wm.ps.test.model.TestSuiteData;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import wm.bci.stats.IDataToken;

/**
 Superclass for all test cases.
 */
public class WmTestCase extends TestCase {
	private String servername;
	private int port;
	private String username;
	private String password;
	private boolean useSSL;
	private WmTestConnection context;
	private boolean selfServerConnectionHandler = true;
	private ArrayList<String> mockedServices = new ArrayList<String>();
	private TestData testData;
	private Properties properties;
	private boolean tearDownNeeded = false;
	private boolean mockingDisabled = false;
	private TestSuite parent;
	private int sequence = -1;
	private String uuid;
	
	/**
	 Default Constructor. Reads the connection parameters from the system and
	 suite properties, defaulting to the localhost interface on port 5555 with
	 the userid Administrator and the password manage.
	 */
	public WmTestCase() {
		super();
		initConnectionParameters();
	}

	
	/**
	 Sets the test data for this test case and names the test after it.
	 @param testData the test data for this test
	 */
	public void setTestData(TestData testData) {
		this.testData = testData;
		setName(testData.getName());
	}
	
	
	public TestData getTestData() {
		return testData;
	}
	
	/**
	 Constructor that allows you to identify the interface to which the test service
	 will connect. Sets the test name to the name of the test data.
	 @param serverName the interface hostname.
	 @param port the interface port on which Integration Server is listening for 
	 requests.
	 @param username the application user ID with which eWTestService will attempt
	 to authenticate itself with Integration Server.
	 @param password the application password with which eWTestService will attempt
	 to authenticate itself with Integration Server.
	 @param testData the test data for this test
	 */
	public WmTestCase(String serverName, int port, String username, String password, TestData testData) {
		super();
		this.servername = serverName;
		this.port = port;
		this.username = username;
		this.password = password;
		setTestData(testData);
	}
	

	public WmTestCase(WmTestConnection context, TestData testData) {
		super();
		setContext(context);
		setTestData(testData);
	}
	
	public WmTestCase(WmTestConnection context, TestData testData, boolean selfServerConnectionHandler) {
		this(context, testData, selfServerConnectionHandler, null);
	}
	
	public WmTestCase(WmTestConnection context, TestData testData, boolean selfServerConnectionHandler, TestSuite parent) {
		super();
		this.parent = parent;
		setContext(context);
		setTestData(testData);
		setSelfServerConnectionHandler(selfServerConnectionHandler);
	}
	
	public WmTestCase(WmTestConnection context) {
		super();
		setContext(context);
	}
	

	/**
	 Constructor that allows you to identify the interface to which the test service
	 will connect.
	 @param serverName the interface hostname.
	 @param port the interface port on which Integration Server is listening for 
	 requests.
	 @param username the application user ID with which eWTestService will attempt
	 to authenticate itself with Integration Server.
	 @param password the application password with which eWTestService will attempt
	 to authenticate itself with Integration Server.
	 */
	public WmTestCase(String serverName, int port, String username, String password) {
		super();
		this.servername = serverName;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	
	/**
	 Constructor that allows you to identify the interface to which the test service
	 will connect.
	 @param serverName the interface hostname.
	 @param port the interface port on which Integration Server is listening for 
	 requests.
	 */
	public WmTestCase(String serverName, int port) {
		this();
		this.servername = serverName;
		this.port = port;
	}
	
	
	/**
	 Constructor that allows you to identify the credentials with which the test
	 service will connect.
	 @param username the application user ID with which eWTestService will attempt
	 to authenticate itself with Integration Server.
	 @param password the application password with which eWTestService will attempt
	 to authenticate itself with Integration Server.
	 */
	public WmTestCase(String username, String password) {
		this();
		this.username = username;
		this.password = password;
	}
	

	/**
	 Constructor that sets up a test case with predefined input data. Uses default
	 credentials.
	 @param serverName the interface hostname.
	 @param port the interface port on which Integration Server is listening for 
	 requests.
	 @param testData the test data for this test
	 */
	public WmTestCase(String serverName, int port, TestData testData) {
		this();
		this.servername = serverName;
		this.port = port;
		setTestData(testData);
	}
	

	/**
	 Constructor that sets up a test case with predefined input data. Uses the
	 default host and port for the connection parameters.
	 @param username the application user ID with which eWTestService will attempt
	 to authenticate itself with Integration Server.
	 @param password the application password with which eWTestService will attempt
	 to authenticate itself with Integration Server.
	 @param testData the test data for this test
	 */
	public WmTestCase(String username, String password, String filename, TestData testData) {
		// The filename argument is not used.
		this();
		this.username = username;
		this.password = password;
		setTestData(testData);
	}
	
	public WmTestCase(TestData testData) {
		this();
		setTestData(testData);
	}
	
	
	public int getSequence() {
		return sequence;
	}
	
	
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	
	
	public String getUuid() {
		return uuid;
	}
	
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	
	/**
	 Identifies whether eWTestService will use SSL when connecting to 
	 Integration Server.
	 @return true if eWTestService will use SSL to connect to Integration Server.
	 */
	public boolean isUseSSL() {
		return useSSL;
	}
	
	
	/**
	 Identifies whether eWTestService will use SSL when connecting to 
	 Integration Server.
	 @param ssl true to use SSL to connect to Integration Server.
	 */
	public void setUseSSL(boolean ssl) {
		this.useSSL = ssl;
	}
	
	
	/**
	 Gets the application password with which eWTestService will attempt to 
	 authenticate itself with Integration Server.
	 @return the application password with which eWTestService will attempt to 
	 authenticate itself with Integration Server.
	 */
	private String getPassword() {
		return password;
	}


	/**
	 Sets the application password with which eWTestService will attempt to 
	 authenticate itself with Integration Server.
	 @param password the application password with which eWTestService will 
	 attempt to authenticate itself with Integration Server.
	 */
	public void setPassword(String password) {
		this.password = password;
	}


	/**
	 Gets the interface port to which the test service will connect.
	 @return the interface port to which the test service will connect.
	 */
	public int getPort() {
		return port;
	}


	/**
	 Sets the interface port to which the test service will connect.
	 @param port the interface port to which the test service will connect.
	 */
	public void setPort(int port) {
		this.port = port;
	}


	/**
	 Gets the interface hostname to which the test service will connect.
	 @return the interface hostname to which the test service will connect.
	 */
	public String getServername() {
		return servername;
	}


	/**
	 Sets the interface hostname to which the test service will connect.
	 @param serverName the interface hostname to which the test service will 
	 connect.
	 */
	public void setServername(String serverName) {
		this.servername = serverName;
	}


	/**
	 Gets the application user ID with which eWTestService will attempt to 
	 authenticate itself with Integration Server.
	 @return the application user ID with which eWTestService will attempt to 
	 authenticate itself with Integration Server.
	 */
	public String getUsername() {
		return username;
	}


	/**
	 Sets the application user ID with which eWTestService will attempt to 
	 authenticate itself with Integration Server.
	 @param username the application user ID with which eWTestService will 
	 attempt to authenticate itself with Integration Server.
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	
	
	public WmTestConnection getContext() {
		return context;
	}
	
	
	public void setContext(WmTestConnection context) {
		this.context = context;
		// The port is kept as a string in the connection and parsed here, so a non-numeric port
		// throws NumberFormatException.
		this.servername = context.getServer();
		this.port = Integer.parseInt(context.getPort());
		this.username = context.getUsername();
		this.password = context.getPassword();
	}

	
	public void setContext(WmTestConnection context, boolean selfServerConnectionHandler) {
		this.context = context;
		this.servername = context.getServer();
		this.port = Integer.parseInt(context.getPort());
		this.username = context.getUsername();
		this.password = context.getPassword();
		this.selfServerConnectionHandler = selfServerConnectionHandler;
	}
	
	
	public boolean isSelfServerConnectionHandler() {
		return selfServerConnectionHandler;
	}
	
	
	public void setSelfServerConnectionHandler(boolean selfServerConnectionHandler) {
		this.selfServerConnectionHandler = selfServerConnectionHandler;
	}
	
	
	/**
	 Uses the mocking framework to mock (override) an IS service.
	 @param serviceFolder the folder containing the IS service this method
	 will mock.
	 @param serviceName the name of the IS service this method will mock.
	 @param mockObject the mock that overrides the behavior of the IS service
	 identified by the first two parameters.
	 @param scope the scope of the mock.
	 */
	protected void mockService(String serviceFolder, String serviceName, MockObject mockObject, String scope) throws Exception {
		IData input = IDataFactory.create();
		IDataCursor inputCursor = input.getCursor();
		
		IDataUtil.put(inputCursor, "service", serviceFolder + ":" + serviceName);
		IDataUtil.put(inputCursor, "mockObject", mockObject);
		IDataUtil.put(inputCursor, "scope", scope);
		
		inputCursor.destroy();
		
		this.invokeService("wm.ps.serviceMock", "loadMock", input);
		
		// add the mock to the list so we can unmock it in the tearDown method
		mockedServices.add(serviceFolder + ":" + serviceName);
	}
	
	
	protected void mockService(String serviceFolder, String serviceName, MockObject mockObject) throws Exception {
		this.mockService(serviceFolder, serviceName, mockObject, null);
	}
	
	
	protected void mockService(String serviceFolder, String serviceName, IData data, String scope) throws Exception {
		this.mockService(serviceFolder, serviceName, new MockObject(data), scope);
	}
	
	
	protected void mockService(String serviceFolder, String serviceName, IData data) throws Exception {
		this.mockService(serviceFolder, serviceName, data, null);
	}
	
	
	protected void mockService(String serviceFolder, String serviceName, String mockService, String scope) throws Exception {
		this.mockService(serviceFolder, serviceName, new MockObject(mockService), scope);
	}
	
	
	protected void mockService(String serviceFolder, String serviceName, String mockService) throws Exception {
		this.mockService(serviceFolder, serviceName, mockService, (String)null);
	}
	
	
	protected void mockService(String serviceFolder, String serviceName, String mockService, IData serviceParms, String scope) throws Exception {
		this.mockService(serviceFolder, serviceName, new MockObject(mockService, serviceParms), scope);
	}
	
	
	protected void mockService(String serviceFolder, String serviceName, String mockService, IData serviceParms) throws Exception {
		this.mockService(serviceFolder, serviceName, mockService, serviceParms, null);
	}
	
	protected void mockService(String serviceFolder, String serviceName, Exception exception, String scope) throws Exception {
		this.mockService(serviceFolder, serviceName, new MockObject(exception), scope);
	}
	
	
	protected void mockService(String serviceFolder, String serviceName, Exception exception) throws Exception {
		this.mockService(serviceFolder, serviceName, exception, null);
	}
	
	protected void mockService(String serviceFolder, String serviceName, MockDataFactory mockDataFactory, String scope) throws Exception {
		this.mockService(serviceFolder, serviceName, new MockObject(mockDataFactory, false), scope);
	}
	
	
	protected void mockService(String serviceFolder, String serviceName, MockDataFactory mockDataFactory, boolean pushRequiredClasses, String scope) throws Exception {
		this.mockService(serviceFolder, serviceName, new MockObject(mockDataFactory, pushRequiredClasses), scope);
	}
	
	protected void mockService(String serviceFolder, String serviceName, MockDataFactory mockDataFactory) throws Exception {
		this.mockService(serviceFolder, serviceName, new MockObject(mockDataFactory, false), null);
	}
	
	
	protected void mockService(String serviceFolder, String serviceName, MockDataFactory mockDataFactory, boolean pushRequiredClasses) throws Exception {
		this.mockService(serviceFolder, serviceName, new MockObject(mockDataFactory, pushRequiredClasses), null);
	}
	
	
	protected void mockService(String serviceFolder, String serviceName, MockDataFactory mockDataFactory, Class<?>[] extraClasses, String scope) throws Exception {
		this.mockService(serviceFolder, serviceName, new MockObject(mockDataFactory, extraClasses), scope);
	}
	
	
	protected void mockService(String serviceFolder, String serviceName, MockDataFactory mockDataFactory, Class<?>[] extraClasses) throws Exception {
		this.mockService(serviceFolder, serviceName, new MockObject(mockDataFactory, extraClasses), null);
	}
	
	
	/**
	 Uses the mocking framework to unmock (no longer override) an IS service
	 previously mocked during the current test case.
	 @param serviceFolder the folder containing the IS service this method
	 will unmock.
	 @param serviceName the name of the IS service this method will unmock.
	 @param scope the scope of the mock to clear.
	 */
	protected void unmockService(String serviceFolder, String serviceName, String scope) throws Exception {
		IData input = IDataFactory.create();
		IDataCursor inputCursor = input.getCursor();
		
		IDataUtil.put(inputCursor, "service", serviceFolder + ":" + serviceName);
		IDataUtil.put(inputCursor, "scope", scope);
		
		inputCursor.destroy();
		
		this.invokeService("wm.ps.serviceMock", "clearMock", input);
	}
	

	protected void unmockService(String serviceFolder, String serviceName) throws Exception {
		this.unmockService(serviceFolder, serviceName, null);
	}
	
	
	/**
	* Invokes an IS service on the connected server, passing the test correlation
	* id along in the pipeline.
	* @param	serviceFolder	the folder containing the service to run.
	* @param	serviceName	the name of the service to run.
	* @param	input	IData containing all of the service's input params.
	* @return		the service's output.
	* @see		#bindId
	*/
	protected IData invokeService(String serviceFolder, String serviceName, IData input) throws Exception {

		// Fails fast with the host, port and user in the message when setUp opened no connection
		// or it was closed.
		if (context == null || !context.isConnected()) {
			throw new SetupException(MessageFormat.format(TestSuiteMessages.missingOrInvalidServerInfo, servername, port, username));
		} else {
			Values output = null;
			try {
				// The correlation id is added to the caller's own input pipeline and removed again
				// in finally, so the caller's IData looks unchanged afterwards even if the call
				// fails.
				output = context.getContextWrapper().invoke(NSName.create(serviceFolder, serviceName), bindId(input));
			} catch(NSRuntimeException e) {
				// The server's ServiceException wrapped in the runtime exception is rethrown
				// instead of the wrapper, so the validator sees the service's own error.
				throw e.se;
			} finally {
				unbindId(input);
				// The id may be echoed back in the output pipeline; removing it keeps it out of
				// validation. Output stays null when the invoke threw, which unbindId accepts.
				unbindId(output);
			}

			return output;
		}
	}
	
	
	/**
	* add the correlation id to the pipeline
	* @param data the pipeline, created when null.
	*/
	private IData bindId(IData data) {
		// A null pipeline is replaced with an empty one so the id can still be sent.
		data = data == null ? IDataFactory.create() : data;
		
		if (getUuid() != null) {
			IDataCursor cursor = data.getCursor();
			IDataUtil.put(cursor, IDataToken.__wmTestUUID.name(), getUuid());
			cursor.destroy();
		}
		
		return data;
	}
	
	
	/**
	* remove the correlation id from the pipeline
	* @param data the pipeline of the service invocation.
	*/
	private void unbindId(IData data) {
		if (data != null && getUuid() != null) {
			IDataCursor cursor = data.getCursor();
			IDataUtil.remove(cursor, IDataToken.__wmTestUUID.name());
			cursor.destroy();
		}				
	}
	
	
	/**
	 * add the correlation id to the input stream.
	* @param inputStream the XML request body of the service invocation.
	*/
	private InputStream bindId(InputStream inputStream) {
		// Without a uuid the stream is returned as given and never parsed.
		if (getUuid() != null) {
			try {
				byte[] body = inputStream.readAllBytes();
				inputStream.close();
				inputStream = new ByteArrayInputStream(body);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// do not resolve external entities of the request file
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				// The whole request file is parsed and rewritten with the id as an attribute on
				// the root element; the result is a new in-memory stream holding the whole
				// document.
				Document doc = db.parse(new ByteArrayInputStream(body));
				doc.getDocumentElement().normalize();
				doc.getDocumentElement().setAttribute(IDataToken.__wmTestUUID.name(), getUuid());
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				Source xmlSource = new DOMSource(doc);
				Result outputTarget = new StreamResult(outputStream);
				TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);
				inputStream = new ByteArrayInputStream(outputStream.toByteArray());
			} catch (TransformerFactoryConfigurationError | SAXException | IOException | TransformerException | ParserConfigurationException e) {
				// On a parse or transform error the failure is only printed and the request body
				// is returned as it was read.
				e.printStackTrace();
			} 
		}
		
		return inputStream;
	}
	
	
	/**
	* Makes the HTTP Post request to the IS server.
	* @param	serviceFolder	the folder containing the service to run.
	* @param	serviceName	the name of the service to run.
	* @param	inputStream	the request body, or null for an empty request.
	* @param	contentType	the content type of the request body.
	* @return		the HTTP response of the service.
	* @see		#bindId
	*/
	protected WebResponse httpPost(String serviceFolder, String serviceName, InputStream inputStream, String contentType) throws Exception {
		WebConversation conversation = new WebConversation();
		// The scheme comes from the connection's SSL flag, not from this test's useSSL field.
		String httpProtoType = getContext().isUseSSL() ? "https://" : "http://";
		PostMethodWebRequest request = null;
		
		if (inputStream != null) {
			request = new PostMethodWebRequest(httpProtoType + getServername() + ":" +  getPort() + "/invoke/" + serviceFolder + "/" + serviceName, inputStream, contentType);
		} else {
			request = new PostMethodWebRequest(httpProtoType + getServername() + ":" +  getPort() + "/invoke/" + serviceFolder + "/" + serviceName);
		}

		// Set request authorization and session cookie
		conversation.setAuthorization(getUsername(), getPassword());
		// Besides basic authorisation, the request reuses the connection's session id as the ssnid
		// cookie.
		conversation.setHeaderField("Cookie","ssnid=" + getContext().getSessionId());
		
		return conversation.sendRequest(request);
	}	
	
	
	/**
	* Makes the HTTP Get request to the IS server.
	* @param	serviceFolder	the folder containing the service to run.
	* @param	serviceName	the name of the service to run.
	* @param	input	IData whose String and String[] values are sent as request parameters.
	* @return		the HTTP response of the service.
	* @see		#bindId
	*/
	protected WebResponse httpGet(String serviceFolder, String serviceName, IData input) throws Exception {
		WebConversation conversation = new WebConversation();
		String httpProtoType = getContext().isUseSSL() ? "https://" : "http://";
		GetMethodWebRequest request = new GetMethodWebRequest(httpProtoType + getServername() + ":" +  getPort() + "/invoke/" + serviceFolder + "/" + serviceName);
		
		if (input != null) {
			IDataCursor inputCursor = input.getCursor();
			
			while (inputCursor.next()) {
				Object object = inputCursor.getValue();
				
				// Only String and String[] values become request parameters; other values, nested
				// documents included, are silently dropped.
				if (object instanceof String) {
					request.setParameter(inputCursor.getKey(), (String)object);
				} else if (object instanceof String[]) {
					request.setParameter(inputCursor.getKey(), (String[])object);
				}
			}
		}

		// Set request authorization and session cookie
		conversation.setAuthorization(getUsername(), getPassword());
		conversation.setHeaderField("Cookie","ssnid=" + getContext().getSessionId());
		
		return conversation.sendRequest(request);
	}	
	
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// open a connection of its own when none was supplied
		if (context == null && selfServerConnectionHandler) {
			tearDownNeeded = true;
			context = new WmTestConnection(getServername(), getPort(), getUsername(), getPassword(), isUseSSL());
			context.connect();
		}
	}

	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		
		// only a connection opened in setUp is cleaned up and closed here
		if (tearDownNeeded && selfServerConnectionHandler) {
			// A test with test data clears its mocks in runTest, by their lifetime.
			for (int i = 0; testData == null && i < mockedServices.size(); i++) {
				String item = mockedServices.get(i);
				// Each entry is stored as "folder:service"; splitting at the first colon restores
				// the two parts, e.g. "a.b:svc" gives "a.b" and "svc". The mocks are cleared
				// without a scope.
				this.unmockService(item.substring(0, item.indexOf(':')), item.substring(item.indexOf(':') + 1));
			}
			context.disconnect();
		}
	}

	
	/**
	 Runs this test. Without test data it runs as a plain JUnit test; otherwise
	 the mocking framework is programmatically invoked when necessary, the service
	 under test is called and the mocks are cleared again.
	 */
	@Override
	protected void runTest() throws Throwable {
		if (testData == null) {
			super.runTest();
		} else {
			// A test runs only if both it and its parent suite are enabled; a skipped test also
			// skips all mock setup and cleanup below.
			TestSuiteData suiteData = testData.getParent();
	
			/*
			 * DO NOT run the test if the test is disabled or if the
			 * test suite itself is disabled.
			 */
			
			if (!testData.isEnabled() || !suiteData.isEnabled()) {
				return;
			}
			
			try {
				// setup mocks
				if (!mockingDisabled) {
					MockArrayList mockedServicesList = testData.getMockedServicesList();
	
					if (mockedServicesList != null && mockedServicesList.size() > 0) {
						for (int i = 0; i < mockedServicesList.size(); i++) {
							MockData mockData = mockedServicesList.get(i);
	
							if (isMockingEnabled(mockData)) {
								MockObject mockObject = mockData.getMockObject();
	
								PipelineFilter pipelineFilter = testData.getParent().getPipelineFilter();
	
								// The filter may rewrite the mock's data before it is loaded; a
								// missing IData is first replaced with an empty one so the filter
								// always gets a document to fill.
								if (pipelineFilter != null && mockObject != null) {
									// 1: mock returning pipeline data, 2: mock delegating to a service
									if (mockObject.getType() == 1) {
										if (mockObject.getIData() == null) {
											mockObject.setIData(IDataFactory.create());
										}
	
										pipelineFilter.filterMockPipeline(
												testData.getName(),
												mockData.getServiceFolder() + ":" + mockData.getServiceName(),
												mockObject.getIData()
												);
									} else if (mockObject.getType() == 2) {
										if (mockObject.getIData() == null) {
											mockObject.setIData(IDataFactory.create());
										}
	
										pipelineFilter.filterMockServiceParameters(
												testData.getName(),
												mockData.getServiceFolder() + ":" + mockData.getServiceName(),
												mockObject.getServiceName(),
												mockObject.getIData()
												);
									}
								}
	
								this.mockService(mockData.getServiceFolder(), mockData.getServiceName(), mockObject, mockData.getScope());
	
								// Mocks with lifetime "test" are cleared after this test; any
								// other value keeps them until the suite's last test.
								if ("test".equals(mockData.getLifetime())) {
									testData.addMockToCleanup(mockData);
								} else {
									suiteData.addMockToCleanup(mockData);
								}
							}
						}
					}
				}
				
				// make call to service(s) under test
				String requestMethod = testData.getServiceData().getRequestMethod();

				// No request method means a direct invoke; only "post" and "get" go over HTTP, and
				// any other value is a setup error.
				if (requestMethod == null || "invoke".equals(requestMethod)) {
					this.runInvoke();
				} else if ("post".equals(requestMethod)|| "get".equals(requestMethod)) {
					this.runHttp(requestMethod);
				} else {
					throw new SetupException(TestSuiteMessages.invalidRequestMethod);
				}
			} finally {
				ArrayList<MockData> mockList = testData.getMocksToCleanup();

				for (int i = 0; i < mockList.size(); i++) {
					MockData mock = mockList.get(i);
					this.unmockService(mock.getServiceFolder(), mock.getServiceName(), mock.getScope());
				}
				
				ArrayList<TestData> list = suiteData.getTests();
				// Suite-lifetime mocks are cleared, and a supplied connection closed, only
				// when this is the suite's last enabled test by identity; a connection
				// opened in setUp is closed by tearDown.
				int last = list.size() - 1;
				while (last > 0 && !list.get(last).isEnabled()) {
					last--;
				}
				TestData lastTest = list.get(last);
				
				if (lastTest == testData) {
					mockList = suiteData.getMocksToCleanup();

					for (int i = 0; i < mockList.size(); i++) {
						MockData mock = mockList.get(i);
						this.unmockService(mock.getServiceFolder(), mock.getServiceName(), mock.getScope());
					}
					
					if (selfServerConnectionHandler && !tearDownNeeded) {
						context.disconnect();
					}
				}
			}
		}
	}
	

	/**
	 Run the test case using the "invoke" mechanism.
	 @throws Exception an unexpected exception has been thrown
	 */
	protected void runInvoke() throws Exception {
		ServiceData serviceData = testData.getServiceData();
		ResultsValidator validator = serviceData.getValidator();
		validator.setTest(this);
		
		try {
			IData output = invokeService(serviceData.getServiceFolder(),
					serviceData.getServiceName(),
					serviceData.getInputIData());
			
			PipelineFilter pipelineFilter = testData.getParent().getPipelineFilter();
			
			if (pipelineFilter != null) {
				pipelineFilter.filterServiceOutput(
						testData.getName(),
						output
						);
			}
			
			// The service returned normally, so an expected exception is reported as missing,
			// naming the class first, else the message, else a general failure.
			if ("exception".equals(serviceData.getExpectedType())) {
				String expectedExceptionClassname = serviceData.getExpectedExceptionClassname();
				String expectedExceptionMessage = serviceData.getExpectedExceptionMessage();
				
				// fail throws an AssertionFailedError, which is an Error and so passes the
				// Exception handler below rather than being validated.
				if (expectedExceptionClassname != null && expectedExceptionClassname.length() > 0) {
					fail(MessageFormat.format(TestSuiteMessages.expectedExceptionNotThrown, expectedExceptionClassname));
				} else if (expectedExceptionMessage != null && expectedExceptionMessage.length() > 0) {
					fail(MessageFormat.format(TestSuiteMessages.expectedMessageExceptionNotThrown, expectedExceptionMessage));
				} else {
					fail(TestSuiteMessages.expectedGeneralExceptionNotThrown);
				}
			} else {
				validator.assertValid(output);
			}
		} catch (Exception e) {
			if ("exception".equals(serviceData.getExpectedType())) {
				// When an exception is expected, whatever was thrown is handed to the validator
				// instead of failing the test.
				validator.assertValid(e);
			} else {
				throw e;
			}
		}
	}
	
	
	/**
	 Run the test case using the http (GET and POST) mechanism.
	 @throws Exception an unexpected exception has been thrown
	 */
	protected void runHttp(String requestMethod) throws Exception {
		ServiceData serviceData = testData.getServiceData();
		ResultsValidator validator = serviceData.getValidator();
		validator.setTest(this);

		try {
			WebResponse response = null;
			
			if ("post".equals(requestMethod)) {
				String inputFilename = serviceData.getInputFilename();
				InputStream inputStream = null;
				
				// Without an input file the POST is sent with no body.
				if (inputFilename != null) {
					// The file stream is replaced by the rewritten in-memory one only when a uuid
					// is set.
					inputStream = this.bindId(new FileInputStream(inputFilename));
				}
				
				response = this.httpPost(serviceData.getServiceFolder(),
						serviceData.getServiceName(),
						inputStream,
						serviceData.getRequestContentType());
				if (inputStream != null) {
					inputStream.close();
				}
			} else {
				response = this.httpGet(serviceData.getServiceFolder(),
						serviceData.getServiceName(),
						this.bindId(serviceData.getInputIData()));
			}
			
			if ("exception".equals(serviceData.getExpectedType())) {
				String expectedExceptionClassname = serviceData.getExpectedExceptionClassname();
				String expectedExceptionMessage = serviceData.getExpectedExceptionMessage();
				
				if (expectedExceptionClassname != null && expectedExceptionClassname.length() > 0) {
					fail(MessageFormat.format(TestSuiteMessages.expectedExceptionNotThrown, expectedExceptionClassname));
				} else if (expectedExceptionMessage != null && expectedExceptionMessage.length() > 0) {
					fail(MessageFormat.format(TestSuiteMessages.expectedMessageExceptionNotThrown, expectedExceptionMessage));
				} else {
					fail(TestSuiteMessages.expectedGeneralExceptionNotThrown);
				}
			}
			
			// In the HTTP path the response is validated even after an expected-exception failure
			// is raised, but fail throws first, so this runs only when no exception was expected.
			validator.assertValid(response);
		} catch (Exception e) {
			if ("exception".equals(serviceData.getExpectedType())) {
				validator.assertValid(e);
			} else {
				throw e;
			}
		}
	}
	
	
	private boolean isMockingEnabled(MockData mockData) {
		TestData testData = mockData.getParent();
		TestSuiteData suiteData = testData.getParent();

		// A mock is loaded only when mocking is enabled on the suite, on the test and on the mock
		// itself.
		return suiteData.isMockingEnabled() && testData.isMockingEnabled() && mockData.isEnabled();
	}

	
	private void initConnectionParameters() {
		properties = WmTestSuiteUtils.getProperties();

		servername = getProperty("webMethods.integrationServer.name", "localhost");
		// A non-numeric port property throws NumberFormatException while the test is being
		// constructed.
		port = Integer.parseInt(getProperty("webMethods.integrationServer.port", "5555"));
		username = getProperty("webMethods.integrationServer.userid", "Administrator");
		password = getProperty("webMethods.integrationServer.password", "manage");
		useSSL = Boolean.parseBoolean(getProperty("webMethods.integrationServer.ssl", "false"));
	}
	
	
	private String getProperty(String property, String defaultValue) {
		// A system property overrides the suite properties, which override the given default.
		return System.getProperty(property, properties.getProperty(property, defaultValue));
	}
	
	
	public void setMockingDisabled(boolean mocksDisabled) {
		this.mockingDisabled = mocksDisabled;
	}
}
