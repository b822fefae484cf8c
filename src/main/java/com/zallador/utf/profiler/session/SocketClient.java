package com.zallador.utf.profiler.session;

import com.zallador.utf.runner.UTFSuiteCompositeRunner;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketClient {
	private Socket socket = null;
	private ObjectOutputStream outputStream = null;
	private boolean isConnected = false;
	private final Object lock = new Object();
	/**
	 * Each client has five attempts to send its result.
	 */
	private int socketConnectionRetry = 5;

	public static SocketClient client() {
		return new SocketClient();
	}
	
	public void communicate(Object result) {
		synchronized (lock) {
			// Leaves the loop once the result is sent, so each client sends at most one object.
			// Later calls on a connected client send nothing.
			while (!isConnected && socketConnectionRetry-- > 0) {
				try {

					int port = Integer.parseInt(UTFSuiteCompositeRunner.getProperty("webMethods.test.result.agent.port",
							"4445"));

					socket = new Socket(InetAddress.getLoopbackAddress().getHostName(), port);

					outputStream = new ObjectOutputStream(socket.getOutputStream());
					outputStream.writeObject(result); 
					// Marked connected after the write, so a failed write is retried.
					isConnected = true;

				} catch (NumberFormatException numfe) {
					numfe.printStackTrace();
				} catch (SocketException se) {
					se.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closing the object stream also closes the socket, which leaves each
					// connection used for one object.
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// The socket is closed too when its object stream could not be made.
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
