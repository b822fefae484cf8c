/*
 * Extends SessionInfo with a description, a scope set and launch details that are fixed at
 * construction and returned by the three getters for which the base class gives null; the id still
 * comes from the shared counter through the base constructor.
 */
package com.zallador.utf.profiler.session;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionInfoExtn extends  SessionInfo  {

	private static final long serialVersionUID = 1L;

	public SessionInfoExtn(AtomicInteger atmInt,String description, Set<Object> scope, LaunchDetails launchConfiguration) {
		super(atmInt);
		this.description = description;
		this.scope = scope;
		this.launchConfiguration = launchConfiguration;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public Set<Object> getScope() {
		return scope;
	}
	
	@Override
	public LaunchDetails getLaunchConfiguration() {
		return launchConfiguration;
	}
	
	
	private String description;
	private Set<Object> scope;
	private LaunchDetails launchConfiguration;

}
