package com.zallador.utf.profiler.session;

import java.io.Serializable;

/**
 * The launch configuration a session was started with.
 */
public interface LaunchDetails extends Serializable {
}
