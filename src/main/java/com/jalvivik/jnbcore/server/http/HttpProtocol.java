package com.jalvivik.jnbcore.server.http;

/**
 * This class contains fixed information related to the HTTP protocol, such as version
 * number and HTTP request method.
 * 
 */
public interface HttpProtocol {
	/**
	 * HTTP Request method.
	 */
	public static final int methodOther				= 0;
	public static final int methodPost    			= 1;
	 
	public static final String httpVersion			 					= "HTTP/1.1";
}
