package com.zallador.utf.runner;

import java.io.File;
import java.net.URLClassLoader;
import java.net.URL;

/**
 * Loads the classes of the projects whose suites run: their class folders and jars.
 */
public class ChangeLoader extends URLClassLoader {

	/** The default layout: project-relative folders or jars, comma-separated. */
	public final static String external_classpath_layout = "classes,lib";

	public ChangeLoader() {
		// The parent is the thread's context class loader at construction, and URLClassLoader asks
		// its parent first, so classes already visible there win over the project's copies.
		super(new URL[0], Thread.currentThread().getContextClassLoader());
	}

	/**
	 * Adds each entry of the layout under the project directory: a folder with the jars directly in
	 * it, or a jar. This loader then becomes the thread's context class loader.
	 */
	public void addExternalClassPaths(String projectDir, String layout) throws Exception {
		for (String entry : layout.split(",")) {
			File path = new File(projectDir, entry.trim());
			if (path.exists()) {
				// For an existing folder toURI ends in a slash, which is what makes URLClassLoader
				// treat the URL as a class folder.
				addURL(path.toURI().toURL());
			}
			// listFiles gives null for a missing entry or a jar file, so the null check lets such
			// entries add no jars.
			File[] jars = path.listFiles((dir, name) -> name.endsWith(".jar"));
			for (int i = 0; jars != null && i < jars.length; i++) {
				addURL(jars[i].toURI().toURL());
			}
		}
		// Set only after all entries are added, so code that loads through the context loader sees
		// every one.
		Thread.currentThread().setContextClassLoader(this);
	}
}
