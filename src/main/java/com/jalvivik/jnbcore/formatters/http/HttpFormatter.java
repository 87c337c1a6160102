package com.jalvivik.jnbcore.formatters.http;

import com.jalvivik.jnbcore.ArgConverter;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.SignatureUtil;
import com.jalvivik.jnbcore.protocol.SerializationException;
import com.jalvivik.jnbcore.protocol.xml.XmlMessageProtocol;

import java.io.InputStream;

/**
 * The SOAP format as the Formatter of Java's calls to .NET over http: it writes the requests to
 * the .NET side's dispatcher and reads their replies. XmlMessageProtocol serves both roles. An
 * array in a reply comes, as from the binary format, as the array of its type: the wrapper the
 * SOAP writer puts around each array is taken off by ArgConverter, as for the arguments of a
 * request.
 */
public final class HttpFormatter extends XmlMessageProtocol {
	public Object deserialize(InputStream in) {
		Object reply = super.deserialize(in);
		if (!(reply instanceof JNBArrayWrapper))
			return reply;
		try {
			return ArgConverter.convert(SignatureUtil.convertSignature(((JNBArrayWrapper)reply).getArrayTypeStr(), true), reply);
		} catch (Exception e) {
			throw new SerializationException(e.toString());
		}
	}
}
