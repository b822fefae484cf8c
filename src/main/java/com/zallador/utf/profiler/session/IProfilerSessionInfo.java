package com.zallador.utf.profiler.session;

import java.util.Set;

/**
 * A profiler session as the session controller keeps it.
 */
public interface IProfilerSessionInfo {
	public String getDescription();

	public LaunchDetails getLaunchConfiguration();

	/**
	 * The elements are typed as Object, so callers cast them themselves.
	 */
	public Set<Object> getScope();
}
