/*
 * Stand-in for the Integration Server, which can't be had here: an HTTP server on localhost that
 * answers the services the runner and the tests call. Services run their mocks, and in coverage
 * mode each call is counted for the test uuid in its pipeline.
 * Usage: IntegrationServer [port [user password]], by default 5555 Administrator manage.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.ps.serviceMock.MockObject;
import com.wm.ps.test.WmTestSuiteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IntegrationServer {
	private static final String UNKNOWN_SERVICE = "com.wm.app.b2b.server.UnknownServiceException";

	private final Map<String, MockObject> mocks = new ConcurrentHashMap<String, MockObject>();
	/** uuid, then service, then count */
	private final Map<String, Map<String, Integer>> coverage = new TreeMap<String, Map<String, Integer>>();
	private volatile boolean recording;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
		start(port, args.length > 2 ? args[1] : "Administrator", args.length > 2 ? args[2] : "manage");
		System.out.println("Integration Server stand-in listening on localhost:" + port);
	}

	/** Starts the server on the port, or on a free one for port 0. */
	public static HttpServer start(int port, String user, String password) throws IOException {
		String authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		IntegrationServer server = new IntegrationServer();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", exchange -> {
			try {
				// Only the single user and password given to start are accepted, as one exact
				// Basic header; any other request, including one without credentials, gets 401.
				// The real server checks its own user store instead.
				if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					respond(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
				} else if (exchange.getRequestURI().getPath().equals("/session")) {
					respond(exchange, 200, "text/plain", UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
				} else {
					server.invoke(exchange);
				}
			} catch (Exception e) {
				e.printStackTrace();
				respond(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		http.start();
		return http;
	}

	/** /invoke/folder/service: the pipeline comes serialized, as XML or as GET parameters, and goes back in the same form. */
	private void invoke(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath().substring("/invoke/".length());
		String service = path.substring(0, path.lastIndexOf('/')) + ":" + path.substring(path.lastIndexOf('/') + 1);
		boolean serialized = Context.SERIALIZED.equals(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = exchange.getRequestBody().readAllBytes();
		Object output;
		int status = 200;
		try {
			IData input;
			if (serialized) {
				input = (IData) new ObjectInputStream(new ByteArrayInputStream(body)).readObject();
			} else if ("GET".equals(exchange.getRequestMethod())) {
				input = parameters(exchange.getRequestURI().getRawQuery());
			} else {
				input = body.length == 0 ? IDataFactory.create() : WmTestSuiteUtils.readPipeline(WmTestSuiteUtils.parse(new ByteArrayInputStream(body)), true);
			}
			output = run(service, input);
		} catch (Exception e) {
			// a failure inside a service reaches its caller as a ServiceException of the failure's class
			output = e instanceof ServiceException ? e : new ServiceException(e.getMessage(), e.getClass().getName());
			status = 500;
		}
		if (serialized) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(output);
			}
			respond(exchange, status, Context.SERIALIZED, bytes.toByteArray());
		} else if (status == 200) {
			respond(exchange, status, "application/xml", xml((IData) output));
		} else {
			respond(exchange, status, "text/plain", (((ServiceException) output).getErrorType() + ": " + ((ServiceException) output).getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private IData run(String service, IData input) throws ServiceException {
		IDataCursor cursor = input.getCursor();
		IData output = IDataFactory.create();
		IDataCursor outputCursor = output.getCursor();
		switch (service) {
		case "wm.ps.serviceMock:loadMock":
			mocks.put((String) IDataUtil.get(cursor, "service"), (MockObject) IDataUtil.get(cursor, "mockObject"));
			return output;
		case "wm.ps.serviceMock:clearMock":
			mocks.remove((String) IDataUtil.get(cursor, "service"));
			return output;
		case "wm.bci.redefine:configure":
			recording = "true".equals(IDataUtil.get(cursor, "enable")) && "coverage".equalsIgnoreCase((String) IDataUtil.get(cursor, "mode"));
			return output;
		case "wm.bci.redefine:clear":
			synchronized (coverage) {
				coverage.clear();
			}
			return output;
		case "wm.bci.stats:coverage":
			return coverageView((String) IDataUtil.get(cursor, "querySubject"), (String[]) IDataUtil.get(cursor, "packageFilter"));
		default:
		}
		Object uuid = IDataUtil.get(cursor, "__wmTestUUID");
		if (recording && uuid != null) {
			synchronized (coverage) {
				coverage.computeIfAbsent((String) uuid, key -> new TreeMap<String, Integer>()).merge(service, 1, Integer::sum);
			}
		}
		MockObject mock = mocks.get(service);
		if (mock == null) {
			throw new ServiceException("Service " + service + " not found", UNKNOWN_SERVICE);
		}
		switch (mock.getType()) {
		case 1:
			return mock.getIData();
		case 2:
			// the named service runs with the pipeline and the mock's parameters
			for (IData data : new IData[] {input, mock.getIData()}) {
				IDataCursor dataCursor = data == null ? null : data.getCursor();
				while (dataCursor != null && dataCursor.next()) {
					IDataUtil.put(outputCursor, dataCursor.getKey(), dataCursor.getValue());
				}
			}
			return run(mock.getServiceName(), output);
		case 3:
			throw new ServiceException(mock.getException().getMessage(), mock.getException().getClass().getName());
		default:
			return mock.getMockDataFactory().create(input);
		}
	}

	/**
	 * coverageInfo: uuid, service, count; packageServiceCoverage: service, count;
	 * packageCoverageInfo: the folders nested, then service, count. Only services of the
	 * filter's top folders count, unless the filter is none.
	 */
	private IData coverageView(String querySubject, String[] packageFilter) {
		List<String> packages = packageFilter == null || packageFilter.length == 0 || "none".equalsIgnoreCase(packageFilter[0]) ? null : Arrays.asList(packageFilter);
		IData view = IDataFactory.create();
		synchronized (coverage) {
			for (Map.Entry<String, Map<String, Integer>> test : coverage.entrySet()) {
				for (Map.Entry<String, Integer> count : test.getValue().entrySet()) {
					String service = count.getKey();
					if (packages != null && !packages.contains(service.split("[.:]")[0])) {
						continue;
					}
					List<String> keys = new ArrayList<String>();
					if ("coverageInfo".equals(querySubject)) {
						keys.add(test.getKey());
					} else if ("packageCoverageInfo".equals(querySubject)) {
						keys.addAll(Arrays.asList(service.substring(0, service.indexOf(':')).split("\\.")));
					}
					IData record = view;
					for (String key : keys) {
						IDataCursor cursor = record.getCursor();
						if (IDataUtil.get(cursor, key) == null) {
							IDataUtil.put(cursor, key, IDataFactory.create());
						}
						record = (IData) IDataUtil.get(cursor, key);
					}
					IDataCursor cursor = record.getCursor();
					Integer counted = (Integer) IDataUtil.get(cursor, service);
					IDataUtil.put(cursor, service, (counted == null ? 0 : counted) + count.getValue());
				}
			}
		}
		return view;
	}

	private static IData parameters(String query) {
		IData input = IDataFactory.create();
		IDataCursor cursor = input.getCursor();
		for (String parameter : query == null ? new String[0] : query.split("&")) {
			String[] pair = parameter.split("=", 2);
			String key = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
			String value = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
			Object present = IDataUtil.get(cursor, key);
			if (present == null) {
				IDataUtil.put(cursor, key, value);
			} else {
				List<String> values = new ArrayList<String>(present instanceof String[] ? Arrays.asList((String[]) present) : Arrays.asList((String) present));
				values.add(value);
				IDataUtil.put(cursor, key, values.toArray(new String[0]));
			}
		}
		return input;
	}

	/** The pipeline in the format of the setup files, under a pipeline element. */
	private static byte[] xml(IData pipeline) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("pipeline");
		document.appendChild(root);
		write(document, root, pipeline);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toByteArray();
	}

	private static void write(Document document, Element parent, IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		while (cursor.next()) {
			parent.appendChild(element(document, cursor.getKey(), cursor.getValue()));
		}
	}

	private static Element element(Document document, String name, Object value) {
		Element element = document.createElement(value instanceof IData ? "record" : value instanceof Object[] ? "array" : "value");
		if (name != null) {
			element.setAttribute("name", name);
		}
		if (value instanceof IData) {
			write(document, element, (IData) value);
		} else if (value instanceof Object[]) {
			for (Object item : (Object[]) value) {
				element.appendChild(element(document, null, item));
			}
		} else {
			element.setTextContent(String.valueOf(value));
		}
		return element;
	}

	private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
