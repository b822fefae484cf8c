/*
 * Replacement of the Integration Server client library's Context: connects with basic authentication
 * and invokes services over HTTP with Java-serialized pipelines.
 */
package com.wm.app.b2b.client;

import com.wm.app.b2b.client.ns.NSRuntimeException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Context {
	public static final String SERIALIZED = "application/x-java-serialized-object";

	private String baseUrl;
	private String authorization;
	private String sessionId;

	/** Opens a session on "host:port"; a refused login is a ServiceException. */
	public void connect(String serverAndPort, String user, String password, boolean ssl) throws ServiceException {
		baseUrl = (ssl ? "https://" : "http://") + serverAndPort;
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		try {
			HttpURLConnection connection = open("/session");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ServiceException("Login to " + baseUrl + " as " + user + " failed: " + connection.getResponseCode(), null);
			}
			try (InputStream in = connection.getInputStream()) {
				sessionId = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
		} catch (IOException e) {
			throw new ServiceException(e.toString(), e.getClass().getName());
		}
	}

	public String getSessionId() {
		return sessionId;
	}

	/** Runs the service; an error raised by the service comes back as NSRuntimeException. */
	public Values invoke(NSName service, IData input) throws ServiceException {
		try {
			HttpURLConnection connection = open("/invoke/" + service.toString().replace(':', '/'));
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", SERIALIZED);
			try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
				out.writeObject(input);
			}
			boolean failed = connection.getResponseCode() != HttpURLConnection.HTTP_OK;
			try (ObjectInputStream in = new ObjectInputStream(failed ? connection.getErrorStream() : connection.getInputStream())) {
				Object result = in.readObject();
				if (failed) {
					throw new NSRuntimeException((ServiceException) result);
				}
				return (Values) result;
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new ServiceException(e.toString(), e.getClass().getName());
		}
	}

	private HttpURLConnection open(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		connection.setRequestProperty("Authorization", authorization);
		return connection;
	}
}
