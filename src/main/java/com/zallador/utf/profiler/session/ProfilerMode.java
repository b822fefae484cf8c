package com.zallador.utf.profiler.session;

/**
 * What the server's profiler records during a run.
 */
public enum ProfilerMode {
	/**
	 * configProfileMode matches NONE by name, ignoring case.
	 */
	NONE, COVERAGE
}
