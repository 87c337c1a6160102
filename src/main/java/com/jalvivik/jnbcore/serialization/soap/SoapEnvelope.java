package com.jalvivik.jnbcore.serialization.soap;

import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.ObjectHandleSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
* Represents a SOAP Envelope element.
*/
public final class SoapEnvelope implements SoapNode, ObjectHandleSource, BridgeThrowable
{

	private Element envelope;
	
	/**
	* Constructs a <code>SoapEnvelope</code> by finding the <code>SOAP-ENV:Envelope</code>
	* element and assigning the internal reference.
	* @throws BridgeSetupException If unable to get a reference to the appropriate node
	* or the given <code>SOAP</code> data contains an incorrect <code>SOAP</code> version or encoding style.
	*/
	public SoapEnvelope(Document doc) throws BridgeSetupException
	{
		// check envelope			
		envelope = doc.getDocumentElement();
		// The prefix is matched literally; the envelope must use "SOAP-ENV", the same prefix the
		// attribute names below assume.
		if (!envelope.getTagName().equals("SOAP-ENV:Envelope"))
		{
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPENVELOPEELEMENT_CONSTRUCTOR_1"));
		}
		// An absent attribute fails the equality tests below just like a wrong value.
		String xsi = envelope.getAttribute("xmlns:xsi");
		String xsd = envelope.getAttribute("xmlns:xsd");
		String env = envelope.getAttribute("xmlns:SOAP-ENV");
		String enc = envelope.getAttribute("xmlns:SOAP-ENC");
		String encoding = envelope.getAttribute("SOAP-ENV:encodingStyle");
		String i2 = envelope.getAttribute("xmlns:i2");
		// All five must match exactly: the SOAP 1.1 envelope and encoding namespaces and the 2001
		// XML Schema namespaces, so any other SOAP envelope namespace is rejected.
		if (xsi == null || !xsi.equals("http://www.w3.org/2001/XMLSchema-instance") ||
			xsd == null || !xsd.equals("http://www.w3.org/2001/XMLSchema") ||
			env == null || !env.equals("http://schemas.xmlsoap.org/soap/envelope/") ||
			enc == null || !enc.equals("http://schemas.xmlsoap.org/soap/encoding/") ||
			encoding == null || !encoding.equals("http://schemas.xmlsoap.org/soap/encoding/"))
			// i2 not required
		{
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPENVELOPEELEMENT_CONSTRUCTOR_2"));
		}
	}
	
	
	public NodeList findElements(String name)
	{
		// Matches qualified tag names among all descendants, in document order.
		return envelope.getElementsByTagName(name);
	}
	
	NodeList getChildNodes()
	{
		return envelope.getChildNodes();
	}
	
	String getNodeName()
	{
		return envelope.getNodeName();
	}
	
	
	String getNodeValue()
	{
		return envelope.getNodeValue();
	}
	
	short getNodeType()
	{
		return envelope.getNodeType();
	}
}
