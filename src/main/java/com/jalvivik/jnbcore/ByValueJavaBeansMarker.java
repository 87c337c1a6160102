package com.jalvivik.jnbcore;

/**
 * Marks a proxy of a .NET type passed by value as a Java bean (ByValueMarkers.kindJavaBeans).
 */
public interface ByValueJavaBeansMarker extends ByValueMarker {
}
