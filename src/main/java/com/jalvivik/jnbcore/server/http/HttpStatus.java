/*
 * Names standard HTTP response status codes as int constants, so code can refer to them by name
 * instead of by bare numbers; the first digit of each value gives its class.
 */
package com.jalvivik.jnbcore.server.http;

/**
 * This class represents the status codes given in an HTTP Response
 *
 */
public interface HttpStatus {
	/**
	 * 1xx codes are informational; only 100 is defined here.
	 */
	public static final int statusContinue             		= 100;
	/**
	 * 2xx codes report that the request succeeded.
	 */
	public static final int statusOk             			= 200;
	public static final int statusCreated             		= 201;
	public static final int statusAccepted            		= 202;
	public static final int statusNonAuthoritative			= 203;
	public static final int statusNoContent           		= 204;
	public static final int statusResetContent            	= 205;
	public static final int statusPartialContent           	= 206;
	/**
	 * 3xx codes send the client elsewhere or tell it to reuse a cached copy.
	 */
	public static final int statusMultipleChoices			= 300;
	public static final int statusMovedPermanently          = 301;
	public static final int statusFound            			= 302;
	public static final int statusSeeOther           		= 303;
	public static final int statusNotModified        		= 304;
	public static final int statusUseProxy				   	= 305;
    /**
     * 4xx codes put the fault on the request, such as an unknown path (404) or a missing
     * Content-Length (411).
     */
    public static final int statusBadRequest  				= 400;
	public static final int statusUnauthorized				= 401;
	public static final int statusPaymentRequired			= 402;
	public static final int statusForbidden					= 403;
	public static final int statusNotFound					= 404;
	public static final int statusMethodNotAllowed			= 405;
	public static final int statusNotAcceptable				= 406;
	public static final int statusProxyAuthRequired			= 407;
	public static final int statusRequestTimeout			= 408;
	public static final int statusConflict					= 409;
	public static final int statusGone						= 410;
	public static final int statusLengthRequired			= 411;
	public static final int statusPreconditionFailed		= 412;
	public static final int statusRequestEntityTooLarge		= 413;
	public static final int statusRequestUriTooLong			= 414;
	public static final int statusUnsupportedMediaType		= 415;
	/**
	 * 5xx codes report a failure on the server side while handling a request.
	 */
	public static final int statusInternalError  			= 500;
	public static final int statusNotImplemented        	= 501;
	public static final int statusBadGateway            	= 502;
	public static final int statusServiceUnavailable      	= 503;
	public static final int statusGatewayTimeout  			= 504;
	public static final int statusHttpVersionNotSupported	= 505;
}
