package com.jalvivik.jnbcore.serialization.soap;

/**
 * Numbers the referenced elements of one SOAP message ("ref-N").
 */
public interface ReferenceIdSource {
	/**
	 * @return a number not yet given out for this message.
	 */
	int nextId();
}
