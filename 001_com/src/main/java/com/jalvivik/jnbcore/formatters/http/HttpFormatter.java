package com.jalvivik.jnbcore.formatters.http;

import com.jalvivik.jnbcore.protocol.xml.XmlMessageProtocol;

/**
 * The SOAP format as the Formatter of Java's calls to .NET over http: it writes the requests to
 * the .NET side's dispatcher and reads their replies. XmlMessageProtocol serves both roles.
 */
public final class HttpFormatter extends XmlMessageProtocol {
}
