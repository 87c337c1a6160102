/*
 * Loads the native entry library when the class initializes, then gets an object's window handle
 * through a native call given a holder object.
 */
package com.jalvivik.jnbtools;

import com.jalvivik.jnbcore.ConfigurationManager;
import com.jalvivik.jnbcore.ConfigurationException;

public class JNBTools
{
	static
	{
		try
		{
			System.loadLibrary("JNBJavaEntry");
		}
		catch (UnsatisfiedLinkError e)
		{
			// Fall back to the library path given in the configuration
			String libPath = null;
			try
			{
				libPath = ConfigurationManager.getInstance().getProperty("dotNetSide.javaEntry");
			}
			catch (ConfigurationException ce)
			{
			}
			// With no configured path, the original link error propagates and class initialization
			// fails.
			if (libPath == null)
				throw e;
			System.load(libPath);
		}
	}

	public static long fetchHwnd(Object obj)
	{
		HWnd hWnd = new HWnd();
		// The native method receives the holder, and its hWnd field is then read back as the
		// result.
		fetchHandle(obj, hWnd);
		return hWnd.hWnd;
	}

	private static native void fetchHandle(Object obj, HWnd hWnd);
}
