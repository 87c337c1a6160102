package com.jalvivik.jnbcore.serialization.soap;

import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.ObjectHandleSource;
import com.jalvivik.jnbcore.soap.SoapSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Represents a SOAP Body element.
*/
public final class SoapBodyElement implements SoapNode, SoapSource, ObjectHandleSource, BridgeThrowable
{
	private Element body = null;

	/**
	* Constructs a <code>SoapBodyElement</code> by finding the <code>SOAP-ENV:Body</code>
	* element and assigning the internal reference.
	* @throws BridgeSetupException If unable to get a reference to the appropriate node.
	*/
	public SoapBodyElement(SoapEnvelope envelope) throws BridgeSetupException
	{
		NodeList list = envelope.getChildNodes();
		int length = list.getLength();
		// An envelope with no children gets its own message, separate from one lacking a Body.
		if (length == 0)
		{
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPBODYELEMENT_CONSTRUCTOR_1"));
		}
		for (int i=0; i<length; i++)
		{
			Node node = list.item(i);
			// The qualified name is matched literally, so a Body under any other prefix is not
			// found; the first match wins.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("SOAP-ENV:Body"))
			{
				body = (Element)node;
				break;
			}
		}
		if (body == null)
		{
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPBODYELEMENT_CONSTRUCTOR_2"));
		}
	}
	
	/**
	* Returns the first child node of the <code>SOAP-ENV:Body</code> element.
	*/
	Node firstChild()
	{
		// This can be a whitespace text node; firstElementChild skips such nodes.
		return body.getFirstChild();
	}

	/**
	* Returns the first child element of the <code>SOAP-ENV:Body</code> element, or null if there is none.
	*/
	public Element firstElementChild()
	{
		NodeList list = body.getChildNodes();
		int length = list.getLength();
		Node node;
		for (int i=0; i<length; i++)
		{
			node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) return (Element)node;
		}
		return null;
	}

	/**
	* The method element, which SoapDeserializer reads: the first child element of the Body.
	*/
	public Element getRoot()
	{
		return firstElementChild();
	}
}
