package com.jalvivik.jnbcore.soap;

import com.jalvivik.jnbcore.serialization.soap.BridgeSetupException;

import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Reads a SOAP-encoded value; referenceMap maps each "ref-N" id to its element.
 */
public interface Deserializer {
	Object deserialize(Element inputElement, Hashtable referenceMap) throws BridgeSetupException;
}
