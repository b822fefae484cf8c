/* Replacement of the Integration Server client library's NSName: a service name "folder:service". */
package com.wm.lang.ns;

import java.io.Serializable;

public class NSName implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	private NSName(String name) {
		this.name = name;
	}

	public static NSName create(String name) {
		return new NSName(name);
	}

	public static NSName create(String folder, String service) {
		return new NSName(folder + ":" + service);
	}

	@Override
	public String toString() {
		return name;
	}
}
