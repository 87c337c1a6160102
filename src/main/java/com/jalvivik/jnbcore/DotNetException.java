/*
 * Wraps an error reported by the .NET side as a checked Java exception that holds its source,
 * message, numeric error code and stack trace text.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.serialization.soap.BridgeSetupException;

public class DotNetException extends Exception implements BridgeThrowable {
	private String source, message, stackTrace;
	private long errorCode;
	/**
	 * errorCode must be a decimal int, e.g. "42" gives 42; "" or "4.2" raises BridgeSetupException
	 * instead.
	 */
	public DotNetException(String source, String message, String errorCode,
			String stackTrace) throws BridgeSetupException {
		super(message);
		
		int code;
		try {
			code = Integer.parseInt(errorCode);
		} catch (NumberFormatException e) {
			throw new BridgeSetupException(MessageBundle.getMessage("JNBDOTNETEXCEPTION_CONSTRUCTOR"));
		}

		this.source = source;
		this.message = message;
		// The parsed int is widened to long here, but codes outside the int range have already
		// failed in parseInt.
		this.errorCode = code;
		this.stackTrace = stackTrace;
	}	
}
