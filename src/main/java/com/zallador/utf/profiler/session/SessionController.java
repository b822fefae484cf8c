package com.zallador.utf.profiler.session;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the sessions of a run and the one that is active.
 */
public class SessionController {
	private final List<IProfilerSessionInfo> sessions = new ArrayList<IProfilerSessionInfo>();
	private IProfilerSessionInfo activeSession;

	/**
	 * Adds the session, in place of the replaced one when that is in the list.
	 */
	public void addSession(IProfilerSessionInfo session, boolean active, IProfilerSessionInfo replaced) {
		// indexOf compares with equals, so an unknown replaced session means the new one is
		// appended.
		int index = sessions.indexOf(replaced);
		if (index >= 0) {
			sessions.set(index, session);
		} else {
			sessions.add(session);
		}
		// A session added as inactive leaves the active one unchanged, even when that is the one
		// just replaced.
		if (active) {
			activeSession = session;
		}
	}

	public IProfilerSessionInfo getActiveSession() {
		return activeSession;
	}
}
