/*
 * Holds an HTTP/1.1 status line and header table. One constructor builds it from a status code for
 * writeTo to send; the other reads a raw header block from a stream and parses it, accepting only
 * the three statuses the class has text for.
 */
package com.jalvivik.jnbcore.server.http;

import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.BridgeThrowable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class HttpResponseHeader
  implements HttpStatus, HttpProtocol, BridgeThrowable {


  private int Result;
  private String StatusText;
  private static final byte[] CRLF = { 13, 10 };
  private Hashtable headers;

  HttpResponseHeader(int status) {
    this.Result = status;
    this.StatusText = statusTextFor(status);
    this.headers = new Hashtable();
  }


  public HttpResponseHeader(InputStream in)
    throws IOException {
    this.headers = new Hashtable();
    // Counts consecutive CR or LF bytes, and any other byte resets it; "a\r\nb\r\n\r\n" stops at
    // the final LF, when the count reaches four.
    int crlfCount = 0;
    ByteArrayOutputStream rawHead = new ByteArrayOutputStream();
    do {
      int read = in.read();
      // End of stream before the blank line is an error, so a truncated header is never parsed.
      if (read == -1) {
          throw new IOException(
          MessageBundle.getMessage("HTTPRESPONSEHEADER_CONSTRUCTOR"));
      }
      byte b = (byte)read;
      rawHead.write(b);
      if (b == '\r' || b == '\n') {
        crlfCount++;
      } else {
        crlfCount = 0;
      } 
    } while (crlfCount != 4);
    // toString decodes with the platform default charset.
    parseHeaders(rawHead.toString());
  }

    private String statusTextFor(int Result) {
        switch (Result) {
        case statusOk:
          return "OK";
        case statusContinue:
          return "Continue";
        case statusInternalError:
          return "Internal Server Error";
       }
       return "OTHER";
    }  
  
  
  public int getStatusCode() {
    return this.Result;
  }


  public void setHeader(String key, String value) {
    this.headers.put(key, value);
  }

  
  public String getHeader(String key) {
    return (String)this.headers.get(key);
  }


  public void writeTo(PrintStream out) throws IOException {
    out.print("HTTP/1.1 " + this.Result + ' ' + this.StatusText);
    out.write(CRLF);
    // Headers come out in Hashtable enumeration order, which need not match the order they were
    // set.
    Enumeration keys = this.headers.keys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      String value = (String)this.headers.get(key);
      out.print(key + ": " + value);
      out.write(CRLF);
    } 
    out.write(CRLF);
  }


  private void parseHeaders(String head) throws IOException {
    HeaderParser parser = new HeaderParser(head);
    String str = parser.nextToken();
    String result = parser.nextToken();
    // Status text is taken before the version check, so it is set even when parsing then fails.
    this.StatusText = parser.restOfLine();
    if (!str.equals("HTTP/1.1")) {
      throw new IOException(
          MessageBundle.getMessage("HTTPRESPONSEHEADER_PARSEHEADER_1") + 
          " " + str);
    }
    
    try {
      this.Result = Integer.parseInt(result);
    } catch (NumberFormatException ne) {
      throw new IOException(
          MessageBundle.getMessage("HTTPRESPONSEHEADER_PARSEHEADER_2") + " " + 
          ne.getMessage());
    } 
    
    // Any other code is rejected even though it parsed as a number.
    if (this.Result != statusOk && this.Result != statusContinue && this.Result != statusInternalError) {
        throw new IOException(MessageBundle.getMessage("HTTPRESPONSEHEADER_PARSEHEADER_3"));
    }
    while (parser.hasMoreHeaders()) {
      parser.readHeader(this.headers);
    }
  }
}
