package standin;

import com.jalvivik.jnbcore.ByValueMarker;
import com.jalvivik.jnbcore.CallbackContext;
import com.jalvivik.jnbcore.ClassNameMapper;
import com.jalvivik.jnbcore.ConfigurationManager;
import com.jalvivik.jnbcore.EnumProxyMarker;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.JNBDotNetCallback;
import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.JNBDotNetValueObject;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.TypeLoader;
import com.jalvivik.jnbcore.dotnet.DotNetDataInputStream;
import com.jalvivik.jnbcore.dotnet.DotNetDataOutputStream;
import com.jalvivik.jnbcore.protocol.MessageProtocol;
import com.jalvivik.jnbcore.protocol.xml.XmlMessageProtocol;
import com.jalvivik.jnbcore.serialization.binary.BinaryFormatter;
import com.jalvivik.jnbcore.server.http.HttpRequestHeader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for the .NET side of the bridge, which these machines lack: in its server role it
 * answers the operations DotNetSideProxy sends (over tcp in the JNB4 frame, or as SOAP over http) on stand-in .NET
 * objects kept in a table. A .NET type T.U is the Java class standin.net.T_U ('+' of a nested type
 * is '$'); its .NET methods are Java methods of the same name, properties get_X/set_X, fields
 * public fields, events add_X/remove_X. A .NET exception is a stand-in class that extends
 * RuntimeException. A .NET enum value, and a by-value struct (a stand-in class implementing a
 * ByValue*Marker), go as the Java side reads them: a constant of the enum's proxy class, or a
 * JNBDotNetValueObject of the struct's proxy class holding the struct's fields; the stand-in takes
 * these proxy classes through TypeLoader, as the Java side does, and turns them back into its own
 * values on the way in. Replies go through the project's own BinaryFormatter.
 *
 * Usage: standin.DotNetServer <properties file>   (dotNetSide.port; http when dotNetSide.serverType is)
 */
public final class DotNetServer implements Runnable {
	private static final Map objects = new HashMap();
	/** The Java objects handling delegates that came over http, under the text standing for each. */
	private static final Map callbacks = new HashMap();
	private static long nextId = 1;

	private final ServerSocket serverSocket;
	private final boolean http;

	/**
	 * @param http true to take SOAP requests over http (POST /JNBDotNetDispatcher), false for tcp
	 */
	public DotNetServer(int port, boolean http) throws IOException {
		serverSocket = new ServerSocket(port);
		this.http = http;
	}

	public static void main(String[] args) throws Exception {
		ConfigurationManager.configure(args[0]);
		ConfigurationManager cfg = ConfigurationManager.getInstance();
		DotNetServer server = new DotNetServer(Integer.parseInt(cfg.getProperty("dotNetSide.port")),
			"http".equals(cfg.getProperty("dotNetSide.serverType")));
		System.out.println("stand-in .NET side listening on " + server.serverSocket.getLocalPort());
		server.run();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	public void run() {
		try {
			while (true) {
				final Socket socket = serverSocket.accept();
				new Thread(new Runnable() {
					public void run() {
						if (http)
							serveHttp(socket);
						else
							serve(socket);
					}
				}, "stand-in connection").start();
			}
		} catch (IOException closed) {
		}
	}

	private void serve(Socket socket) {
		try {
			DotNetDataInputStream in = new DotNetDataInputStream(new DataInputStream(socket.getInputStream()));
			DotNetDataOutputStream out = new DotNetDataOutputStream(new DataOutputStream(socket.getOutputStream()));
			while (true) {
				byte[] payload = in.readMessage();
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				answer(new ByteArrayInputStream(payload), reply);
				out.writeMessage(reply, in.isCompressed());
				out.endMessage();
			}
		} catch (EOFException closed) {
		} catch (IOException e) {
			System.err.println("stand-in .NET side: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void serveHttp(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				HttpRequestHeader header = new HttpRequestHeader(in);
				byte[] body = readCallbacks(in.readNBytes(Integer.parseInt(header.getHeader("Content-Length"))));
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				boolean ok = answer(new XmlMessageProtocol(), new ByteArrayInputStream(body), reply);
				out.write(("HTTP/1.1 " + (ok ? "200 OK" : "500 Internal Server Error") + "\r\nContent-Type: text/xml; charset=\"utf-8\"\r\n"
					+ "Content-Length: " + reply.size() + "\r\n\r\n").getBytes("US-ASCII"));
				reply.writeTo(out);
				out.flush();
			}
		} catch (IOException closed) {
		} catch (Exception e) {
			System.err.println("stand-in .NET side: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the .NET side's part of SOAP that the project's reader leaves to it: each
	 * JNBDotNetCallback element SoapSerializer writes (a Java object handling a delegate) becomes a
	 * text, which fromDotNet turns back into the JNBDotNetCallback.
	 */
	private static byte[] readCallbacks(byte[] body) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
		NodeList found = doc.getElementsByTagName("a1:JNBDotNetCallback");
		if (found.getLength() == 0)
			return body;
		for (int i = 0; i < found.getLength(); i++) {
			Element e = (Element)found.item(i);
			JNBDotNetCallback callback = new JNBDotNetCallback(Boolean.parseBoolean(text(e, "isSync")),
				Long.parseLong(text(e, "callbackID")), text(e, "theInterface"), text(e, "theClassName"));
			String key = "JNBDotNetCallback " + callback.callbackID + " " + callback.isSync;
			synchronized (callbacks) {
				callbacks.put(key, callback);
			}
			e.setTextContent(key);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	private static String text(Element parent, String name) {
		return parent.getElementsByTagName(name).item(0).getTextContent();
	}

	/**
	 * Reads one binary request and writes its reply: the result, or the .NET exception the call
	 * raised.
	 */
	public static void answer(InputStream request, OutputStream reply) {
		answer(new BinaryFormatter(), request, reply);
	}

	private static boolean answer(MessageProtocol protocol, InputStream request, OutputStream reply) {
		CallbackContext ctx = protocol.readRequest(request);
		try {
			protocol.writeResult(reply, 0, ((Integer)ctx.getValue("targetMethodID")).intValue(), call(ctx));
			return true;
		} catch (InvocationTargetException e) {
			protocol.writeException(reply, toJNBException(e.getTargetException()));
		} catch (Exception e) {
			protocol.writeException(reply, toJNBException(e));
		}
		return false;
	}

	static Object call(CallbackContext ctx) throws Exception {
		String op = (String)ctx.getValue("targetMethodName");
		System.out.println("stand-in .NET side: " + op + " " + describe(ctx));
		if (op.equals("construct")) {
			Class type = netClass((String)ctx.getValue("className"));
			Object[] args = args(ctx.getValue("args"));
			return toDotNet(find(type.getConstructors(), null, args.length).newInstance(args));
		}
		if (op.equals("release")) {
			synchronized (objects) {
				objects.remove(ctx.getValue("objID"));
			}
			return new JNBVoidResult();
		}
		if (op.equals("poll"))
			return new JNBVoidResult();
		boolean isStatic = op.indexOf("Static") >= 0;
		Object target = isStatic ? null : object(((Long)ctx.getValue("objID")).longValue());
		Class type = isStatic ? netClass((String)ctx.getValue("className")) : target.getClass();
		Object result;
		if (op.endsWith("Call")) {
			Object[] args = args(ctx.getValue("args"));
			result = find(type.getMethods(), (String)ctx.getValue("methodName"), args.length, args(ctx.getValue("signature"))).invoke(target, args);
		} else if (op.endsWith("Field")) {
			Field field = type.getField((String)ctx.getValue("fieldName"));
			if (op.startsWith("set"))
				field.set(target, fromDotNet(ctx.getValue("val")));
			result = op.startsWith("get") ? field.get(target) : null;
		} else if (op.endsWith("Property")) {
			Object[] indexes = args(ctx.getValue("indexes"));
			String name = (String)ctx.getValue("propertyName");
			if (op.startsWith("get")) {
				result = find(type.getMethods(), "get_" + name, indexes.length).invoke(target, indexes);
			} else {
				Object[] values = new Object[indexes.length + 1];
				System.arraycopy(indexes, 0, values, 0, indexes.length);
				values[indexes.length] = fromDotNet(ctx.getValue("val"));
				result = find(type.getMethods(), "set_" + name, values.length).invoke(target, values);
			}
		} else if (op.endsWith("Event")) {
			String name = (op.startsWith("add") ? "add_" : "remove_") + ctx.getValue("fieldName");
			result = find(type.getMethods(), name, 1).invoke(target, new Object[] {fromDotNet(ctx.getValue("val"))});
		} else {
			throw new UnsupportedOperationException(op);
		}
		return op.startsWith("void") || op.startsWith("set") || op.endsWith("Event") ? new JNBVoidResult() : toDotNet(toValue(result));
	}

	private static String describe(CallbackContext ctx) {
		String[] keys = {"className", "objID", "methodName", "fieldName", "propertyName", "args", "val"};
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < keys.length; i++)
			if (ctx.getValue(keys[i]) != null)
				text.append(keys[i]).append('=').append(DotNetStandIn.show(ctx.getValue(keys[i]))).append(' ');
		return text.toString();
	}

	/**
	 * The stand-in class of a .NET type.
	 */
	public static Class netClass(String netName) throws ClassNotFoundException {
		try {
			return Class.forName("standin.net." + netName.replace('.', '_').replace('+', '$'));
		} catch (ClassNotFoundException e) {
			throw new standin.net.com_jalvivik_jnbcore_DotNetClassNotFoundException(netName);
		}
	}

	/**
	 * The .NET name of a stand-in object's type.
	 */
	static String netName(Class type) {
		return type.getName().substring("standin.net.".length()).replace('_', '.').replace('$', '+');
	}

	static Object object(long id) {
		synchronized (objects) {
			Object target = objects.get(Long.valueOf(id));
			if (target == null)
				throw new IllegalArgumentException("No .NET object " + id);
			return target;
		}
	}

	/**
	 * A stand-in object goes back as its id; values (null, strings, boxed primitives, arrays, Java
	 * object ids) as they are.
	 */
	static Object toDotNet(Object value) {
		if (value == null || !value.getClass().getName().startsWith("standin.net."))
			return value;
		synchronized (objects) {
			long id = nextId++;
			objects.put(Long.valueOf(id), value);
			return new JNBDotNetObjID(id, netName(value.getClass()));
		}
	}

	/**
	 * A stand-in enum value as the constant of its proxy class; a by-value struct as a value object
	 * of its proxy class, made and given the struct's fields as the Java side reads one.
	 */
	static Object toValue(Object value) throws Exception {
		if (value instanceof Enum && value.getClass().getName().startsWith("standin.net."))
			return Enum.valueOf(proxyClass(((Enum)value).getDeclaringClass()), ((Enum)value).name());
		if (!(value instanceof ByValueMarker))
			return value;
		Object proxy = proxyClass(value.getClass()).getConstructor().newInstance();
		Field[] fields = value.getClass().getFields();
		for (int i = 0; i < fields.length; i++)
			proxy.getClass().getMethod("Set_" + fields[i].getName(), fields[i].getType()).invoke(proxy, fields[i].get(value));
		return new JNBDotNetValueObject(proxy);
	}

	private static Class proxyClass(Class type) throws ClassNotFoundException {
		return TypeLoader.loadClass(ClassNameMapper.mapClassName(netName(type)));
	}

	/**
	 * An object id as its stand-in object; the text standing for a callback that came over http as
	 * the callback; a value of a proxy class (an enum constant or a value object) as the stand-in's
	 * own value.
	 */
	static Object fromDotNet(Object value) throws Exception {
		if (value instanceof String)
			synchronized (callbacks) {
				return callbacks.containsKey(value) ? callbacks.get(value) : value;
			}
		if (value instanceof EnumProxyMarker)
			return Enum.valueOf(netClass(((Enum)value).getDeclaringClass().getName()), ((Enum)value).name());
		if (value instanceof JNBDotNetValueObject) {
			Object struct = netClass(((JNBDotNetValueObject)value).getObject().getClass().getName()).getConstructor().newInstance();
			for (Iterator it = ((JNBDotNetValueObject)value).getFields().entrySet().iterator(); it.hasNext();) {
				Map.Entry field = (Map.Entry)it.next();
				struct.getClass().getField((String)field.getKey()).set(struct, field.getValue());
			}
			return struct;
		}
		return value instanceof JNBDotNetObjID ? object(((JNBDotNetObjID)value).getObjID()) : value;
	}

	private static Object[] args(Object args) throws Exception {
		if (args instanceof JNBArrayWrapper)
			args = ((JNBArrayWrapper)args).getArray();
		Object[] values = args == null ? new Object[0] : (Object[])args;
		for (int i = 0; i < values.length; i++)
			values[i] = fromDotNet(values[i]);
		return values;
	}

	/**
	 * The public method (or constructor, for a null name) with the name and number of parameters.
	 */
	private static <T extends java.lang.reflect.Executable> T find(T[] members, String name, int count) throws NoSuchMethodException {
		return find(members, name, count, null);
	}

	/**
	 * Among those, the one whose .NET parameter types are the signature the call sent (overloads
	 * that are one Java signature on the Java side); else the first.
	 */
	private static <T extends java.lang.reflect.Executable> T find(T[] members, String name, int count, Object[] signature) throws NoSuchMethodException {
		T first = null;
		for (int i = 0; i < members.length; i++)
			if ((name == null || members[i].getName().equals(name)) && members[i].getParameterCount() == count) {
				if (Arrays.equals(signature, standin.net.com_jalvivik_jnbproxy_ClassDescriber.netTypes(members[i].getParameterTypes())))
					return members[i];
				if (first == null)
					first = members[i];
			}
		if (first == null)
			throw new NoSuchMethodException(name + "/" + count);
		return first;
	}

	/**
	 * A .NET exception (a stand-in object) goes back under its id with its message and stack
	 * trace; a failure of the stand-in itself under the name of its Java class.
	 */
	static JNBException toJNBException(Throwable error) {
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		Object sent = toDotNet(error);
		if (sent instanceof JNBDotNetObjID)
			return new JNBException(error.getMessage(), trace.toString(), ((JNBDotNetObjID)sent).getObjID(), ((JNBDotNetObjID)sent).getClassName());
		return new JNBException(error.toString(), trace.toString(), 0, error.getClass().getName());
	}
}
