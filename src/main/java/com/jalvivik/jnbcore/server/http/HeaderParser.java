package com.jalvivik.jnbcore.server.http;

import java.util.Hashtable;

/**
 * Reads the text of an http header: the tokens of its first line, then "Name: value" lines.
 */
final class HeaderParser {
	private final String text;
	private int pos = 0;

	HeaderParser(String text) {
		this.text = text;
	}

	/**
	 * @return the next word of the current line, or "" at its end.
	 */
	String nextToken() {
		while (pos < text.length() && text.charAt(pos) == ' ')
			pos++;
		int start = pos;
		while (pos < text.length() && " \r\n".indexOf(text.charAt(pos)) < 0)
			pos++;
		return text.substring(start, pos);
	}

	/**
	 * @return the rest of the current line, trimmed; the next call starts on the next line.
	 */
	String restOfLine() {
		int end = text.indexOf('\n', pos);
		if (end < 0)
			end = text.length();
		String rest = text.substring(pos, end).trim();
		pos = Math.min(end + 1, text.length());
		return rest;
	}

	boolean hasMoreHeaders() {
		return text.substring(pos).trim().length() > 0;
	}

	/**
	 * Puts the header of the current line into the table; a line without ':' is skipped.
	 */
	void readHeader(Hashtable headers) {
		String line = restOfLine();
		int colon = line.indexOf(':');
		if (colon > 0)
			headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
	}
}
