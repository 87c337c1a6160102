package com.jalvivik.jnbcore.serialization.soap;

/**
 * Marker of the wrappers of the elements of a SOAP message.
 */
interface SoapNode {
}
