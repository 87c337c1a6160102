package com.jalvivik.jnbcore.protocol.xml;

import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.CallbackContext;
import com.jalvivik.jnbcore.IdUtil;
import com.jalvivik.jnbcore.JNBDispatcher;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.convert.ObjectStore;
import com.jalvivik.jnbcore.formatters.Formatter;
import com.jalvivik.jnbcore.protocol.MessageProtocol;
import com.jalvivik.jnbcore.protocol.SerializationException;
import com.jalvivik.jnbcore.serialization.soap.ReferenceIdSource;
import com.jalvivik.jnbcore.serialization.soap.SoapBodyElement;
import com.jalvivik.jnbcore.serialization.soap.SoapEnvelope;
import com.jalvivik.jnbcore.serialization.soap.SoapSerializer;
import com.jalvivik.jnbcore.soap.SoapDeserializer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The SOAP format of the bridge over http. A message is a SOAP envelope whose Body holds the
 * method element, in the namespace of the dispatcher called, followed by the elements its values
 * refer to ("ref-N"). A request has one child per key of the call; a reply has the result in its
 * "return" element, or is a SOAP Fault whose detail is the JNBException of the failed call. Values
 * are written by SoapSerializer and read by SoapDeserializer. The http server uses it as its
 * MessageProtocol; as a Formatter it writes requests to the dispatcher it is given (the .NET
 * side's by default) and reads the replies.
 */
public class XmlMessageProtocol implements MessageProtocol, Formatter, BridgeThrowable {
	public static final String JAVA_DISPATCHER = "http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.IJNBDispatcher/JNBShare";
	public static final String DOTNET_DISPATCHER = "http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.IJNBDotNetDispatcher/JNBShare";
	private static final String ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";

	private final String dispatcher;

	public XmlMessageProtocol() {
		this(DOTNET_DISPATCHER);
	}

	/**
	 * @param dispatcher the namespace of the dispatcher that serialize writes requests to
	 */
	public XmlMessageProtocol(String dispatcher) {
		this.dispatcher = dispatcher;
	}

	// MessageProtocol: the server side

	/**
	 * Each child of the method element is a key of the request; the request is marked for
	 * ArgConverter.
	 */
	public CallbackContext readRequest(InputStream in) throws SerializationException {
		ObjectStore request = new ObjectStore();
		Message message = new Message(in);
		NodeList keys = message.root.getChildNodes();
		for (int i = 0; i < keys.getLength(); i++)
			if (keys.item(i) instanceof Element)
				request.putValue(keys.item(i).getLocalName(), message.value((Element)keys.item(i)));
		request.putValue(JNBDispatcher.SOAP_ARGS_KEY, Boolean.TRUE);
		return request;
	}

	public void writeResult(OutputStream out, int objectId, int methodId, Object result) throws SerializationException {
		Document doc = newDocument();
		Element body = envelope(doc, JAVA_DISPATCHER);
		Element response = child(doc, body, "i2:" + IdUtil.toMethodName(methodId) + "Response", null);
		writeValue(doc, body, child(doc, response, "return", null), result, new Ids());
		write(doc, out);
	}

	/**
	 * A Java exception goes as its class name, message, stack trace and the id it gets in the
	 * ObjectRegistry; the target of an InvocationTargetException is sent in its place.
	 */
	public void writeException(OutputStream out, Throwable error) throws SerializationException {
		JNBException sent = JNBException.of(error);
		Document doc = newDocument();
		Element body = envelope(doc, JAVA_DISPATCHER);
		Element fault = child(doc, body, "SOAP-ENV:Fault", null);
		child(doc, fault, "faultcode", "SOAP-ENV:Server");
		child(doc, fault, "faultstring", sent.getMessage());
		child(doc, fault, "detail", null).setAttribute("href", "#ref-1");
		Element exception = child(doc, body, "a1:JNBException", null);
		exception.setAttribute("id", "ref-1");
		child(doc, exception, "objID", String.valueOf(sent.getObjID()));
		child(doc, exception, "innerClassName", sent.getClassName());
		child(doc, exception, "Message", sent.getMessage());
		child(doc, exception, "innerStackTrace", sent.getStackTraceText());
		write(doc, out);
	}

	// Formatter: the client side

	public void serialize(OutputStream out, Map callInfo) {
		Document doc = newDocument();
		Element body = envelope(doc, dispatcher);
		Element method = child(doc, body, "i2:" + callInfo.get("targetMethodName"), null);
		Ids ids = new Ids();
		for (Iterator it = callInfo.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			writeValue(doc, body, child(doc, method, (String)entry.getKey(), null), entry.getValue(), ids);
		}
		write(doc, out);
	}

	/**
	 * @return the result, null for a void result, or the JNBException of a Fault
	 */
	public Object deserialize(InputStream in) {
		Message reply = new Message(in);
		if (reply.root.getLocalName().equals("Fault"))
			return reply.value((Element)reply.root.getElementsByTagName("detail").item(0));
		Element result = (Element)reply.root.getElementsByTagName("return").item(0);
		// a void result is an empty element
		if (result == null || (!result.hasAttributes() && !result.hasChildNodes()))
			return null;
		return reply.value(result);
	}

	// Messages

	private static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new SerializationException(e.toString());
		}
	}

	/**
	 * Builds the envelope, with the namespaces SoapEnvelope requires and the prefixes the
	 * serializer writes, and returns its Body.
	 */
	private static Element envelope(Document doc, String methodNamespace) {
		Element envelope = doc.createElement("SOAP-ENV:Envelope");
		doc.appendChild(envelope);
		envelope.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		envelope.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		envelope.setAttribute("xmlns:SOAP-ENC", ENCODING);
		envelope.setAttribute("xmlns:SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
		envelope.setAttribute("xmlns:a1", "http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore/JNBShare");
		envelope.setAttribute("xmlns:a2", "http://schemas.microsoft.com/clr/ns/System");
		envelope.setAttribute("xmlns:i2", methodNamespace);
		envelope.setAttribute("SOAP-ENV:encodingStyle", ENCODING);
		return child(doc, envelope, "SOAP-ENV:Body", null);
	}

	private static Element child(Document doc, Element parent, String name, String text) {
		Element child = doc.createElement(name);
		parent.appendChild(child);
		if (text != null)
			child.appendChild(doc.createTextNode(text));
		return child;
	}

	private static void writeValue(Document doc, Element body, Element element, Object value, Ids ids) {
		try {
			new SoapSerializer(doc, body).writeObject(value, element, ids);
		} catch (Exception e) {
			throw new SerializationException(e.toString());
		}
	}

	private static void write(Document doc, OutputStream out) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			throw new SerializationException(e.toString());
		}
	}

	/**
	 * Numbers the referenced elements of one message from 1.
	 */
	private static final class Ids implements ReferenceIdSource {
		private int next = 1;

		public int nextId() {
			return next++;
		}
	}

	/**
	 * A message read: its method or Fault element, and the values it refers to by id.
	 */
	private static final class Message {
		final Element root;
		private final SoapDeserializer deserializer;
		private final Hashtable references = new Hashtable();

		Message(InputStream in) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document doc = factory.newDocumentBuilder().parse(in);
				SoapEnvelope envelope = new SoapEnvelope(doc);
				SoapBodyElement body = new SoapBodyElement(envelope);
				NodeList elements = envelope.findElements("*");
				for (int i = 0; i < elements.getLength(); i++)
					if (((Element)elements.item(i)).hasAttribute("id"))
						references.put(((Element)elements.item(i)).getAttribute("id"), elements.item(i));
				root = body.getRoot();
				deserializer = new SoapDeserializer(doc, body);
			} catch (Exception e) {
				throw new SerializationException(e.toString());
			}
		}

		Object value(Element element) {
			try {
				return deserializer.deserialize(element, references);
			} catch (Exception e) {
				throw new SerializationException(e.toString());
			}
		}
	}
}
