/* Replacement of the password library's WmSecureString: a password kept as characters. */
package com.webmethods.sc;

public class WmSecureString {
	private final char[] chars;

	public WmSecureString(String value) {
		this.chars = value.toCharArray();
	}

	public char[] getChars() {
		return chars.clone();
	}
}
