/* Replacement of the password library's PasswordManagerFactory: opens the store named by the properties. */
package com.webmethods.sc.security.passman;

import java.io.File;
import java.util.Properties;

public class PasswordManagerFactory {
	public static PasswordManager createPasswordManager(String name, Properties properties) throws Exception {
		return new PasswordManager(new File(properties.getProperty("com.webmethods.sc.security.passman.ds.field.fileName")),
				new File(properties.getProperty("com.webmethods.sc.security.passman.mpw.field.fileName")));
	}
}
