/*
 * Stores and reads user passwords through the webMethods PasswordManager, keyed by a fixed prefix
 * plus the user name. initPasswordManager builds a manager over a data-store file and a
 * master-password file, both named after the given name inside the given directory. encrypt and
 * decrypt then take that manager as an argument. The constructor works out a default directory,
 * which getPassmandir exposes, but main takes its directory from the command line instead.
 */
package com.zallador.utf.profiler.session;

import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import com.webmethods.sc.security.passman.PasswordManagerFactory;

import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;

public class UTFPassman {
	public static final String FILE_UTF_PASSMAN = "utf_passman";
	private String userKey = "IntegrationServer.password.user.";
	private static final String filename = "UTF";
	private final boolean debug = false;
	private String passmandir = null;
	public UTFPassman() {
		this.passmandir = getScUtfPassmanDir();
	}

	public void encrypt(PasswordManager thePWM, String username, String password) {
		// For user "admin" the key is "IntegrationServer.password.user.admin"; decrypt builds the
		// same key, so both sides must use this prefix to meet.
		String key = this.userKey + username;
		thePWM.storePassword(key,
				new WmSecureString(password));
	}

	public String decrypt(PasswordManager thePWM, String username) {
		String key = this.userKey + username;
		WmSecureString retrievePassword = thePWM
				.retrievePassword(key);
		// The secure string's chars are turned into a plain String here.
		return String.valueOf(retrievePassword.getChars());
	}

	public String getPassmandir() {
		return this.passmandir;
	}

	public String getFilename() {
		return UTFPassman.filename;
	}

	/**
	 * Uses the configRoot system property and falls back to java.io.tmpdir when it is unset, then
	 * appends utf_passman and makes the path absolute.
	 */
	private String getScUtfPassmanDir() {
		String scConfigRoot = System.getProperty("com.webmethods.sc.config.configRoot");
		if (scConfigRoot == null) {
			scConfigRoot = System.getProperty("java.io.tmpdir");
		}
		
		return Paths
				.get(scConfigRoot, File.separator, FILE_UTF_PASSMAN)
				.toAbsolutePath().toString();
	}

	/**
	 * With name "UTF", the files are dir/UTF.ds and dir/UTF.mpw. The properties pick the default
	 * data store, master password and encryptor classes and the encryption code, and the factory
	 * then builds the manager under that name.
	 */
	public PasswordManager initPasswordManager(String dir, String name) throws Exception {
		String ds = dir + File.separator + name + ".ds";
		String mpw = dir + File.separator + name + ".mpw";
		
		Properties properties = new Properties();
		properties.setProperty("com.webmethods.sc.security.passman.config.name", name);
		properties.setProperty("com.webmethods.sc.security.passman.ds.className", "com.webmethods.sc.security.passman.impl.datastore.DefaultDataStore");
		properties.setProperty("com.webmethods.sc.security.passman.ds.field.fileName", ds);
		properties.setProperty("com.webmethods.sc.security.passman.mpw.className", "com.webmethods.sc.security.passman.impl.masterpw.DefaultMasterPassword");
		properties.setProperty("com.webmethods.sc.security.passman.mpw.field.fileName", mpw);
		properties.setProperty("com.webmethods.sc.security.passman.mpw.field.repeatLimit", "3");
		properties.setProperty("com.webmethods.sc.security.passman.enc.defaultCode", "EntrustPbePlus");
		properties.setProperty("com.webmethods.sc.security.passman.enc.sanityCode", "EntrustPbePlus");
		properties.setProperty("com.webmethods.sc.security.passman.enc.1.className", "com.webmethods.sc.security.passman.impl.encryption.DefaultEncryptor");
		properties.setProperty("com.webmethods.sc.security.passman.enc.2.className", "com.webmethods.sc.security.passman.impl.encryption.EncryptorImpl");
		properties.setProperty("com.webmethods.sc.security.passman.enc.3.className", "com.webmethods.sc.security.passman.impl.encryption.entrust.EntrustEncryptor");
		
		return PasswordManagerFactory.createPasswordManager(name, properties);
	}
	
	/**
	 * Expects a directory, a user name and a password as the first three arguments, and fewer than
	 * three make the array access throw. With encrypt fixed at false, it looks up and prints the
	 * password stored for that user.
	 */
	public static void main(String[] args) throws Exception {
		String path = args[0];
		String username = args[1];
		String password = args[2];
		boolean encrypt = false;
		UTFPassman utfPassman = new UTFPassman();
		PasswordManager thePWM = utfPassman.initPasswordManager(path, UTFPassman.filename);
		String userKey = utfPassman.userKey + username;
		if (encrypt) {
			thePWM.storePassword(userKey,new WmSecureString(password));
			System.out.println("The password for user " + "'" + username + "'" + " has been stored.");
		} else {
			WmSecureString retrievePassword = thePWM.retrievePassword(userKey);
			System.out.println("The password for user " + "'" + username + " : " + String.valueOf(retrievePassword.getChars()));
		}
	}
}
