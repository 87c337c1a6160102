/*
 * Reads messages from the messageBundle resource bundle, loaded once at class init; missing keys
 * give an empty string.
 */
package com.jalvivik.jnbcore;

import java.util.ResourceBundle;

public class MessageBundle {
	private static ResourceBundle bundle = ResourceBundle.getBundle("messageBundle");
	private MessageBundle() {}
	
	public static String getMessage(String key) {
		String result = bundle.containsKey(key) ? bundle.getString(key) : null;
		if (result == null) return "";
		return result;
	}
}
