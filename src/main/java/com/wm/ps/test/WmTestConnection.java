/*
 * Keeps the connection parameters and, after connect, a client Context used by invoke and
 * getSessionId. The two profiler methods go through invoke, so all of these need a successful
 * connect first. disconnect only drops the Context.
 */
package com.wm.ps.test;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.zallador.utf.profiler.session.ProfilerMode;

/**
 A connection to an Integration Server with the parameters it was made from.
 */
public class WmTestConnection {
	private String server;
	private String port;
	private String username;
	private String password;
	private boolean useSSL;
	private String profileMode;
	/**
	 * Null until connect succeeds and again after disconnect; isConnected reports exactly this.
	 */
	private Context context;

	public WmTestConnection() {}

	public WmTestConnection(String server, String port, String username, String password, boolean useSSL, String profileMode) {
		this.server = server;
		this.port = port;
		this.username = username;
		this.password = password;
		this.useSSL = useSSL;
		this.profileMode = profileMode;
	}

	public WmTestConnection(String server, int port, String username, String password, boolean useSSL) {
		// The int port is kept as its decimal text, and profiling is off, e.g. 5555 becomes "5555"
		// with mode NONE.
		this(server, String.valueOf(port), username, password, useSSL, ProfilerMode.NONE.name());
	}

	public void connect() throws ServiceException {
		Context connecting = new Context();
		// The address is host and port joined by a colon, e.g. localhost:5555.
		connecting.connect(server + ":" + port, username, password, useSSL);
		// Assigned only after connect returns, so a failed connect leaves the previous Context, or
		// null, in place.
		context = connecting;
	}

	public void disconnect() {
		// Only the reference is dropped; nothing is sent to the server.
		context = null;
	}

	public boolean isConnected() {
		return context != null;
	}

	public Context getContextWrapper() {
		return context;
	}

	public IData invoke(NSName service, IData input) throws ServiceException {
		return context.invoke(service, input);
	}

	public String getSessionId() {
		return context.getSessionId();
	}

	public String getServer() {
		return server;
	}

	public String getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	/**
	 Switches the server's profiler on or off; nothing is asked of the server in mode NONE.
	 */
	public void configProfileMode(boolean enable, String mode, boolean designer) throws ServiceException {
		// The check ignores case, so none or None also skip the server call.
		if (ProfilerMode.NONE.name().equalsIgnoreCase(mode)) {
			return;
		}
		IData input = IDataFactory.create();
		IDataCursor cursor = input.getCursor();
		IDataUtil.put(cursor, "enable", String.valueOf(enable));
		IDataUtil.put(cursor, "mode", mode);
		IDataUtil.put(cursor, "designer", String.valueOf(designer));
		// The cursor is released before the call; the input holds all three entries as Strings.
		cursor.destroy();
		invoke(NSName.create("wm.bci.redefine:configure"), input);
	}

	/**
	 The coverage view that the query asks for, as the server's profiler recorded it.
	 */
	public IData fetchCoverageData(String mode, IData query) throws ServiceException {
		IDataCursor cursor = query.getCursor();
		// Writes into the caller's query, so the mode entry stays in that IData after the call.
		IDataUtil.put(cursor, "mode", mode);
		cursor.destroy();
		return invoke(NSName.create("wm.bci.stats:coverage"), query);
	}
}
