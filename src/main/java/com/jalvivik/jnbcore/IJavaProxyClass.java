package com.jalvivik.jnbcore;

import java.io.ByteArrayOutputStream;

/**
 * A proxy class being generated: bake gives its class file.
 */
public interface IJavaProxyClass {
	ByteArrayOutputStream bake() throws java.io.IOException;
}
