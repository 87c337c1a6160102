package com.jalvivik.jnbproxy;

/**
 * The .NET side's description of a type could not be had or read.
 */
public class DotNetMemberParseException extends Exception {
	public DotNetMemberParseException(String message) {
		super(message);
	}
}
