/*
 * Starts HttpServer on a free port in a background thread, drives it over SOAP with a client in
 * http mode, and checks the error messages of HttpRequestHeader.verifyHeader directly on header
 * text. The first test depends on an order of steps. Configuration comes before the server is
 * built from ConfigurationManager.getInstance(). The test waits until the port accepts connections
 * before sending requests. The server is stopped and its thread joined in a finally block, so this
 * happens even when an assertion fails.
 */
package com.jalvivik.jnbcore.server.http;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbcore.ConfigurationManager;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.JNBValueObject;
import com.jalvivik.jnbcore.TestSupport;
import com.jalvivik.jnbcore.request.RequestException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Date;

import org.junit.jupiter.api.Test;

import standin.DotNetStandIn;

class HttpServerTest {
	/**
	 * A complete SOAPAction header line, CRLF included, that names the dispatcher and its
	 * construct action. verifyHeader accepts it on the /JNBDispatcher path.
	 */
	private static final String ACTION = "SOAPAction: \"http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.IJNBDispatcher/JNBShare#construct\"\r\n";

	@Test
	void dotNetCallsJavaOverSoap() throws Exception {
		int port = TestSupport.freePort();
		TestSupport.configure("javaSide.serverType=http", "javaSide.port=" + port, "javaSide.hostIP=127.0.0.1");
		HttpServer server = new HttpServer(ConfigurationManager.getInstance());
		Thread thread = TestSupport.start(server);
		try {
			// The client's output goes to an in-memory stream that is never read; true selects
			// http mode.
			DotNetStandIn client = new DotNetStandIn("127.0.0.1", port, new PrintStream(new ByteArrayOutputStream()), true);
			TestSupport.awaitListening(port);
			// The name before "=" stores the reply, and later requests refer to it as #list.
			client.request("list = construct className:\"java.util.ArrayList\"");
			client.request("booleanVirtualCall objID:#list methodName:\"add\" signature:String[\"Ljava.lang.Object;\"] args:Object[\"one\"]");
			client.request("booleanVirtualCall objID:#list methodName:\"add\" signature:String[\"Ljava.lang.Object;\"] args:Object[\"two\"]");
			assertEquals(2, client.request("intVirtualCall objID:#list methodName:\"size\" signature:String[] args:Object[]"));
			client.request("d = construct className:\"java.util.Date\" signature:String[\"J\"] args:Object[0L]");
			// getValue returns a JNBValueObject whose object equals the Date built from 0L.
			assertEquals(new Date(0), ((JNBValueObject)client.request("getValue objID:#d isJavaBean:false")).getObject());
			// A call to a missing method comes back as a JNBException reply, sent with HTTP status
			// 500.
			Object missing = client.request("intVirtualCall objID:#list methodName:\"nosuch\" signature:String[] args:Object[]");
			assertEquals("java.lang.NoSuchMethodException", ((JNBException)missing).getClassName());
			assertEquals(500, client.status());

			// another path is refused: the connection closes without a reply
			try (Socket socket = new Socket("127.0.0.1", port)) {
				// The header carries a valid SOAPAction but the wrong path. A read returning -1
				// means the server closed the connection without sending any bytes.
				socket.getOutputStream().write(("POST /Other HTTP/1.1\r\n" + ACTION + "Content-Length: 0\r\n\r\n").getBytes());
				assertEquals(-1, socket.getInputStream().read());
			}
		} finally {
			server.stop();
			// The join is capped at 5000 ms so that a server thread which never ends cannot hang
			// the test.
			thread.join(5000);
		}
	}

	private static void verify(String header) throws Exception {
		// The extra CRLF adds the blank line that ends the header block.
		new HttpRequestHeader(new ByteArrayInputStream((header + "\r\n").getBytes())).verifyHeader();
	}

	@Test
	void theHeaderNamesWhatIsWrong() throws Exception {
		// This header is valid and throws nothing. Each case below changes one part of it and
		// names the message that verifyHeader must give.
		verify("POST /JNBDispatcher HTTP/1.1\r\n" + ACTION);
		String[][] cases = {
			{"GET /JNBDispatcher HTTP/1.1\r\n" + ACTION, "Only POST requests are accepted."},
			{"POST /Other HTTP/1.1\r\n" + ACTION, "Unknown path; the dispatcher path is /JNBDispatcher"},
			{"POST /JNBDispatcher HTTP/1.1\r\nHost: x\r\n", "The request has no SOAPAction header."},
			{"POST /JNBDispatcher HTTP/1.1\r\nSOAPAction: \"urn:other\"\r\n", "The SOAPAction header does not name a .NET remoting action."},
			{"POST /JNBDispatcher HTTP/1.1\r\nSOAPAction: \"http://schemas.microsoft.com/clr/nsassem/Other/JNBShare#x\"\r\n",
				"The SOAPAction header does not name the dispatcher."}};
		for (int i = 0; i < cases.length; i++) {
			// Copied into a local variable so the lambda can capture it.
			String header = cases[i][0];
			assertEquals(cases[i][1], assertThrows(RequestException.class, () -> verify(header)).getMessage());
		}
	}
}
