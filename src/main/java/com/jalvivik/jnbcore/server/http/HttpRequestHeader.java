/*
 * Holds an HTTP request header built one of two ways: parsed from an incoming stream, or set up
 * for an outgoing POST and written with writeTo. Reading collects raw bytes up to the blank line
 * that ends the header, then parseHeaders fills method, path, version and the header table.
 * verifyHeader then checks that the parsed request is a POST to the dispatcher path with the
 * expected SOAPAction, throwing RequestException at the first failed check.
 */
package com.jalvivik.jnbcore.server.http;

import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.request.header.RequestHeaderSource;
import com.jalvivik.jnbcore.request.RequestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class represents the HTTP headers found in a .Net request to the
 * Java side.  It parses the request header to get the method, path and version. 
 * 
 */

public final class HttpRequestHeader implements HttpProtocol, RequestHeaderSource, BridgeThrowable {
    private int method;
    private String path;
    private String version;
    /**
     * writeTo and toString walk this table in the Hashtable's own order, not the order entries
     * were put in.
     */
    Hashtable headers = new Hashtable();

    private final static byte[] crlf = {13, 10};    
 
    /**
     * Reading happens in the constructor, so it blocks until a full header arrives.
     */
    public HttpRequestHeader(InputStream in) throws IOException {
        readHeader(in);
    }

    // builds the header of an outgoing POST request
    public HttpRequestHeader(int length, String action, String requestPath, String host, int port) {
		// method and version keep their defaults here; writeTo uses only path, the fixed
		// httpVersion and the header table.
		path = requestPath;
		headers.put("User-Agent", "Mozilla/4.0+(compatible; MSIE 6.0; Windows 5.1.2600.0; MS .NET Remoting; MS .NET CLR 1.1.4322.573 )");
		headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
		headers.put("SOAPAction", "\"http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.IJNBDotNetDispatcher/JNBShare#" + action + "\"");
		// length is written as given; nothing here checks it against the body that follows.
		headers.put("Content-Length", String.valueOf(length));
		headers.put("Host", host + ":" + port);
	}

    /**
     * Writes the request line, one line per header and an empty line, each ended by CR LF; nothing
     * here flushes or closes out.
     */
    public void writeTo(OutputStream out) throws IOException {
        PrintStream pw = new PrintStream(out);
        pw.print("POST " +  path + " " + httpVersion);
        pw.write(crlf);
        Enumeration e = headers.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String value = (String)headers.get(key);
            pw.print(key + ": " + value);
            pw.write(crlf);
        }
        pw.write(crlf);
    }

    public void readHeader(InputStream in) throws IOException {
        // crlfCount counts consecutive CR or LF bytes and any other byte resets it, so the loop
        // ends on the fourth in a row, as in CR LF CR LF.
        int crlfCount = 0;
        int count=0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte b;
		while (true) {
			b = (byte) in.read();
			// End of stream before the header is complete is reported as a SocketException.
			if (b == -1) {
				throw new SocketException();
			}
            baos.write(b);
            count++;

            if (b != 10 && b != 13) {
                crlfCount = 0;
                continue;
            }
            // the fourth consecutive CR/LF byte ends the header
            if (crlfCount == 3)
                break;
            crlfCount++;
        }

        // The collected bytes are decoded with the platform default charset.
        parseHeaders(baos.toString());
    }

    void parseHeaders(String headerString) {
		HeaderParser parser = new HeaderParser(headerString);
		String tok = parser.nextToken();
		// Any first token other than POST, such as GET, is recorded as methodOther.
		if (tok.equals("POST"))
			method = methodPost;
		else
			method = methodOther;
		
		path = parser.nextToken();
		version = parser.restOfLine();

		while (parser.hasMoreHeaders())
			parser.readHeader(headers);
    }
		
    public void verifyHeader() throws RequestException {
	int method = getMethod();
	if (method != methodPost)
	    throw new RequestException(MessageBundle.getMessage("HTTPREQUESTHEADER_VERIFYHEADER_1"));
	String path = getPath();

	// The path must match exactly, so a trailing slash or query string fails.
	if (!path.equals("/JNBDispatcher"))
	    throw new RequestException(MessageBundle.getMessage("HTTPREQUESTHEADER_VERIFYHEADER_2")+
            " "+"/JNBDispatcher");

	String SOAPAction = getHeader("SOAPAction");
        if (SOAPAction == null)
	    throw new RequestException(MessageBundle.getMessage("HTTPREQUESTHEADER_VERIFYHEADER_3"));
	if (!SOAPAction.startsWith("\"http://schemas.microsoft.com/clr/nsassem/"))
	    throw new RequestException(MessageBundle.getMessage("HTTPREQUESTHEADER_VERIFYHEADER_4"));

	String shortClassname;
	// Strips the fixed prefix so the rest can be checked against the expected class name and
	// JNBShare suffix.
	shortClassname = SOAPAction.substring("\"http://schemas.microsoft.com/clr/nsassem/".length());
	if (!shortClassname.startsWith("com.jalvivik.jnbcore.IJNBDispatcher/JNBShare"))
	    throw new RequestException(MessageBundle.getMessage("HTTPREQUESTHEADER_VERIFYHEADER_5"));
    }

    
    public int getMethod() {
	return method;
    }

    public String getPath() {
	return path;
    }

    public String getHeader(String name) {
	return (String) headers.get(name);
    }
    
    public String toString() {
		String result = "";
		result += "Method: ";
		
		if (method == methodPost)
		    result += "POST";
		else
		    result += "Other";
		result += '\n';
		result += "Path: " + path + '\n';
		result += "Version: " + version + '\n';
	
		Enumeration e = headers.keys();
		while (e.hasMoreElements()) {
	    	String key = (String)e.nextElement();
	    	String value = (String)headers.get(key);
	    	result += key + ": " + value + '\n';
		}
		return result;
    }
}
