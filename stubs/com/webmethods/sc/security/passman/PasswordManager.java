/*
 * Replacement of the password library's PasswordManager: passwords are kept AES-encrypted in the data
 * store file, under a key derived from the master password of the master password file, which is
 * made at random when it is missing.
 */
package com.webmethods.sc.security.passman;

import com.webmethods.sc.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordManager {
	private final File dataStore;
	private final char[] masterPassword;

	PasswordManager(File dataStore, File masterPasswordFile) throws Exception {
		this.dataStore = dataStore;
		if (!masterPasswordFile.exists()) {
			masterPasswordFile.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(masterPasswordFile.toPath(), Base64.getEncoder().encode(randomBytes(24)));
		}
		masterPassword = new String(Files.readAllBytes(masterPasswordFile.toPath()), StandardCharsets.UTF_8).trim().toCharArray();
	}

	public void storePassword(String key, WmSecureString password) {
		try {
			Properties store = load();
			// 16 bytes of salt for the key, then 16 bytes of initialisation vector
			byte[] saltAndIv = randomBytes(32);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, saltAndIv).doFinal(new String(password.getChars()).getBytes(StandardCharsets.UTF_8));
			byte[] record = Arrays.copyOf(saltAndIv, 32 + encrypted.length);
			System.arraycopy(encrypted, 0, record, 32, encrypted.length);
			store.setProperty(key, Base64.getEncoder().encodeToString(record));
			try (OutputStream out = new FileOutputStream(dataStore)) {
				store.store(out, null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stored password, or null when none is stored under the key. */
	public WmSecureString retrievePassword(String key) {
		try {
			String value = load().getProperty(key);
			if (value == null) {
				return null;
			}
			byte[] record = Base64.getDecoder().decode(value);
			byte[] plain = cipher(Cipher.DECRYPT_MODE, record).doFinal(record, 32, record.length - 32);
			return new WmSecureString(new String(plain, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Properties load() throws Exception {
		Properties store = new Properties();
		if (dataStore.exists()) {
			try (InputStream in = new FileInputStream(dataStore)) {
				store.load(in);
			}
		}
		return store;
	}

	private Cipher cipher(int mode, byte[] saltAndIv) throws Exception {
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(masterPassword, Arrays.copyOf(saltAndIv, 16), 10000, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(saltAndIv, 16, 16));
		return cipher;
	}

	private static byte[] randomBytes(int count) {
		byte[] bytes = new byte[count];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}
}
