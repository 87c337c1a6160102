package com.jalvivik.jnbcore;

import java.util.ResourceBundle;

public class MessageBundle {
	/**
	 * The "messageBundle" resource is loaded once when the class initializes.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("messageBundle");
	private MessageBundle() {}
	
	public static String getMessage(String key) {
		String result = bundle.getString(key);
		if (result == null) return "";
		return result;
	}
}
