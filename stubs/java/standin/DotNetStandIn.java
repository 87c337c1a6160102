package standin;

import com.jalvivik.jnbcore.CallbackDescriptor;
import com.jalvivik.jnbcore.ConfigurationManager;
import com.jalvivik.jnbcore.IdUtil;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.JNBValueObject;
import com.jalvivik.jnbcore.clientTransports.TcpClientTransport;
import com.jalvivik.jnbcore.clientTransports.Transport;
import com.jalvivik.jnbcore.formatters.Formatter;
import com.jalvivik.jnbcore.protocol.xml.XmlMessageProtocol;
import com.jalvivik.jnbcore.serialization.binary.BinaryFormatter;
import com.jalvivik.jnbcore.server.http.HttpResponseHeader;
import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * STAND-IN for the .NET side of the bridge, which these machines lack: in its client role it
 * calls the Java side as a .NET program does, through the project's own formatter and transport
 * classes, and prints each reply.
 *
 * Usage: standin.DotNetStandIn client <properties file> <script>
 *        standin.DotNetStandIn sharedmem <properties file> <script>
 *
 * The properties are the Java side's (javaSide.port, javaSide.hostIP). With sharedmem the requests
 * go, in this process, to SharedMemRequestHandler as the native library JNBJavaEntry hands them on
 * (setJavaEntry(dotNetSide.javaEntry), then handleRequest per request). Each script line is one
 * request, "[name =] operation key:value ...", with the keys DotNetSideProxy uses (className,
 * methodName, signature, args, objID, fieldName, val, isJavaBean). Values: "text", null, true,
 * 5 (int), 5L, 5S, 5B, 'c', 1.5F, 1.5 (double), int[1,2] and the other primitive arrays,
 * String["a"], Object[v,...], @name (the object id a named line returned) and #name (its number,
 * for objID), callback[sync,id,String["interface",...],"class"] (a .NET object behind Java
 * interfaces). Lines starting with # are comments.
 */
public final class DotNetStandIn {
	private final Map names = new HashMap();
	/**
	 * Over http, the values of the request being sent that the .NET side writes itself (callbacks,
	 * byte arrays), under the text that stands for each.
	 */
	private final Map dotNetValues = new HashMap();
	private final PrintStream out;
	private final String host;
	private final int port;
	private boolean http;
	private int status;

	public DotNetStandIn(String host, int port, PrintStream out) {
		this.host = host;
		this.port = port;
		this.out = out;
	}

	/**
	 * A client in shared memory (no host): .NET is master, and javaEntry is the native library's path.
	 */
	public DotNetStandIn(String javaEntry, PrintStream out) {
		this(null, 0, out);
		SharedMemRequestHandler.setJavaEntry(javaEntry);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3 || !args[0].equals("client") && !args[0].equals("sharedmem")) {
			System.err.println("usage: standin.DotNetStandIn client|sharedmem <properties file> <script>");
			System.exit(2);
		}
		ConfigurationManager.configure(args[1]);
		ConfigurationManager cfg = ConfigurationManager.getInstance();
		if (args[0].equals("sharedmem"))
			new DotNetStandIn(cfg.getProperty("dotNetSide.javaEntry"), System.out).run(args[2]);
		else
			new DotNetStandIn(cfg.getString("javaSide.hostIP", "localhost"),
				Integer.parseInt(cfg.getString("javaSide.port", "8085")), System.out,
				"http".equals(cfg.getString("javaSide.serverType", "tcp"))).run(args[2]);
	}

	/**
	 * With http (javaSide.serverType=http) each request goes as SOAP in a POST to /JNBDispatcher,
	 * as .NET remoting sends it, and the lines run prints show the reply's http status.
	 */
	public DotNetStandIn(String host, int port, PrintStream out, boolean http) {
		this(host, port, out);
		this.http = http;
	}

	public void run(String script) throws IOException {
		BufferedReader lines = new BufferedReader(new FileReader(script));
		for (String line; (line = lines.readLine()) != null;) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#"))
				out.println(line + "\n  -> " + show(request(line)) + (http ? "  (http " + status + ")" : ""));
		}
		lines.close();
	}

	/**
	 * Sends one script line and returns the reply: the result, null for void, or the
	 * JNBException of a failed call.
	 */
	public Object request(String line) {
		dotNetValues.clear();
		Parser p = new Parser(line);
		String name = null;
		String op = p.word();
		if (p.skip('=')) {
			name = op;
			op = p.word();
		}
		Map request = new HashMap();
		request.put("targetMethodName", op);
		request.put("targetMethodID", IdUtil.toMethodId(op));
		request.put("targetObjectID", IdUtil.toObjectId("/JNBDispatcher"));
		request.put("isThreadTrue", Boolean.FALSE);
		while (!p.atEnd()) {
			String key = p.word();
			p.expect(':');
			request.put(key, p.value());
		}
		Object reply = send(request);
		if (name != null)
			names.put(name, reply);
		return reply;
	}

	/**
	 * @return the http status of the last reply over http.
	 */
	public int status() {
		return status;
	}

	private Object send(Map request) {
		if (http)
			return sendHttp(request);
		Formatter formatter = new BinaryFormatter();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		formatter.serialize(bytes, request);
		if (host == null) {
			try {
				return formatter.deserialize(new ByteArrayInputStream(SharedMemRequestHandler.handleRequest(bytes.toByteArray())));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		Transport transport = new TcpClientTransport();
		transport.open(host, port);
		try {
			transport.sendRequest(bytes, (String)request.get("targetMethodName"));
			return formatter.deserialize(transport.getResponse());
		} finally {
			transport.close();
		}
	}

	/**
	 * Sends the request as .NET remoting does over http and reads the reply's header and body.
	 */
	private Object sendHttp(Map request) {
		XmlMessageProtocol formatter = new XmlMessageProtocol(XmlMessageProtocol.JAVA_DISPATCHER);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		formatter.serialize(body, request);
		try {
			body = writeDotNetValues(body);
			Socket socket = new Socket(host, port);
			try {
				OutputStream post = socket.getOutputStream();
				post.write(("POST /JNBDispatcher HTTP/1.1\r\nContent-Type: text/xml; charset=\"utf-8\"\r\n"
					+ "SOAPAction: \"" + XmlMessageProtocol.JAVA_DISPATCHER + "#" + request.get("targetMethodName") + "\"\r\n"
					+ "Content-Length: " + body.size() + "\r\n\r\n").getBytes("US-ASCII"));
				body.writeTo(post);
				InputStream in = new BufferedInputStream(socket.getInputStream());
				HttpResponseHeader header = new HttpResponseHeader(in);
				status = header.getStatusCode();
				byte[] reply = in.readNBytes(Integer.parseInt(header.getHeader("Content-Length")));
				Object result = formatter.deserialize(new ByteArrayInputStream(reply));
				// a char comes as its code (xsd:unsignedShort), which .NET reads as the char the operation returns
				String op = (String)request.get("targetMethodName");
				if (result instanceof Integer && (op.startsWith("char") || op.startsWith("getChar")))
					return Character.valueOf((char)((Integer)result).intValue());
				return result;
			} finally {
				socket.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * Writes the .NET side's part of SOAP that the project's writer leaves to it: the element that
	 * holds the text standing for a value refers instead to the element .NET remoting writes for it.
	 * For a callback that is a JNBCallback element, as SoapDeserializer reads it (isSync, callbackID
	 * and actualClassName as text, interfaces a string array); for a byte array, one base64 element.
	 */
	private ByteArrayOutputStream writeDotNetValues(ByteArrayOutputStream body) throws Exception {
		if (dotNetValues.isEmpty())
			return body;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.toByteArray()));
		Element soapBody = (Element)doc.getElementsByTagName("SOAP-ENV:Body").item(0);
		NodeList all = doc.getElementsByTagName("*");
		// the elements written here come after all the others
		for (int i = 0, count = all.getLength(); i < count; i++) {
			Element e = (Element)all.item(i);
			Object value = e.getFirstChild() instanceof Text ? dotNetValues.get(e.getTextContent()) : null;
			if (value == null)
				continue;
			e.removeAttribute("xsi:type");
			e.setTextContent(null);
			if (value instanceof byte[]) {
				e.setAttribute("href", "#bytes-" + i);
				Element bytes = child(soapBody, "SOAP-ENC:Array", Base64.getEncoder().encodeToString((byte[])value));
				bytes.setAttribute("xsi:type", "SOAP-ENC:base64");
				bytes.setAttribute("id", "bytes-" + i);
				continue;
			}
			CallbackDescriptor callback = (CallbackDescriptor)value;
			e.setAttribute("href", "#callback-" + i);
			Element written = child(soapBody, "a1:JNBCallback", null);
			written.setAttribute("id", "callback-" + i);
			child(written, "isSync", String.valueOf(callback.isCallbackProxy()));
			child(written, "callbackID", String.valueOf(callback.getProxyId()));
			child(written, "actualClassName", callback.getClassName());
			child(written, "interfaces", null).setAttribute("href", "#interfaces-" + i);
			Element interfaces = child(soapBody, "SOAP-ENC:Array", null);
			interfaces.setAttribute("id", "interfaces-" + i);
			interfaces.setAttribute("SOAP-ENC:arrayType", "xsd:string[" + callback.getInterfaceNames().length + "]");
			for (int j = 0; j < callback.getInterfaceNames().length; j++)
				child(interfaces, "item", callback.getInterfaceNames()[j]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out;
	}

	private static Element child(Element parent, String name, String text) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		child.setTextContent(text);
		return child;
	}

	public static String show(Object value) {
		if (value instanceof JNBException)
			return "exception " + ((JNBException)value).getClassName() + ": " + ((JNBException)value).getMessage();
		if (value instanceof JNBValueObject)
			return "value " + show(((JNBValueObject)value).getObject());
		if (value instanceof JNBArrayWrapper)
			return ((JNBArrayWrapper)value).getArrayTypeStr() + " " + show(((JNBArrayWrapper)value).getArray());
		if (value != null && value.getClass().isArray()) {
			List items = new ArrayList();
			for (int i = 0; i < Array.getLength(value); i++)
				items.add(show(Array.get(value, i)));
			return value.getClass().getComponentType().getSimpleName() + items;
		}
		return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
	}

	private final class Parser {
		private final String text;
		private int pos = 0;

		Parser(String text) {
			this.text = text;
		}

		boolean atEnd() {
			while (pos < text.length() && text.charAt(pos) == ' ')
				pos++;
			return pos >= text.length();
		}

		boolean skip(char c) {
			if (!atEnd() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		void expect(char c) {
			if (!skip(c))
				throw new IllegalArgumentException("'" + c + "' expected at " + pos + ": " + text);
		}

		String word() {
			atEnd();
			int start = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || ".-_$".indexOf(text.charAt(pos)) >= 0))
				pos++;
			return text.substring(start, pos);
		}

		Object value() {
			if (skip('"')) {
				int end = text.indexOf('"', pos);
				String s = text.substring(pos, end);
				pos = end + 1;
				return s;
			}
			if (skip('\'')) {
				char c = text.charAt(pos);
				pos += 2;
				return Character.valueOf(c);
			}
			if (skip('@'))
				return names.get(word());
			if (skip('#'))
				return Long.valueOf(((JNBObjID)names.get(word())).getObjID());
			String w = word();
			if (skip('['))
				return w.equals("callback") ? callback((Object[])array("Object")) : w.equals("byte") ? writtenByDotNet(array(w)) : array(w);
			if (w.equals("null"))
				return null;
			if (w.equals("true") || w.equals("false"))
				return Boolean.valueOf(w);
			char suffix = w.charAt(w.length() - 1);
			String digits = w.substring(0, w.length() - 1);
			switch (suffix) {
				case 'L': return Long.valueOf(digits);
				case 'S': return Short.valueOf(digits);
				case 'B': return Byte.valueOf(digits);
				case 'F': return Float.valueOf(digits);
				case 'D': return Double.valueOf(digits);
				default: return w.indexOf('.') >= 0 ? (Object)Double.valueOf(w) : (Object)Integer.valueOf(w);
			}
		}

		private Object callback(Object[] a) {
			return writtenByDotNet(new CallbackDescriptor(((Boolean)a[0]).booleanValue(), ((Long)a[1]).longValue(), (String[])a[2], (String)a[3]));
		}

		/**
		 * Over http, the text that stands for a value whose .NET form the project's SOAP writer has
		 * not: writeDotNetValues writes it in the text's place.
		 */
		private Object writtenByDotNet(Object value) {
			if (!http)
				return value;
			String text = "value " + dotNetValues.size();
			dotNetValues.put(text, value);
			return text;
		}

		private Object array(String type) {
			List items = new ArrayList();
			while (!skip(']')) {
				items.add(value());
				skip(',');
			}
			Class component = type.equals("Object") ? Object.class : type.equals("String") ? String.class
				: Array.newInstance(primitive(type), 0).getClass().getComponentType();
			Object array = Array.newInstance(component, items.size());
			for (int i = 0; i < items.size(); i++) {
				Object item = items.get(i);
				if (component == char.class && item instanceof Character)
					Array.setChar(array, i, ((Character)item).charValue());
				else if (component.isPrimitive())
					Array.set(array, i, convert(component, item));
				else
					Array.set(array, i, item);
			}
			return array;
		}

		private Class primitive(String type) {
			Class[] types = {boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class};
			for (int i = 0; i < types.length; i++)
				if (types[i].getName().equals(type))
					return types[i];
			throw new IllegalArgumentException("Unknown array type " + type);
		}

		private Object convert(Class component, Object item) {
			if (component == boolean.class)
				return item;
			Number n = (Number)item;
			if (component == byte.class) return Byte.valueOf(n.byteValue());
			if (component == short.class) return Short.valueOf(n.shortValue());
			if (component == int.class) return Integer.valueOf(n.intValue());
			if (component == long.class) return Long.valueOf(n.longValue());
			if (component == float.class) return Float.valueOf(n.floatValue());
			return Double.valueOf(n.doubleValue());
		}
	}
}
