package com.jalvivik.jnbcore.soap;

import org.w3c.dom.Element;

/**
 * Gives SoapDeserializer the element of a message it reads: the method or Fault element.
 */
public interface SoapSource {
	Element getRoot();
}
