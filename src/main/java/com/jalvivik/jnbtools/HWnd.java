package com.jalvivik.jnbtools;

/**
 * A native window handle, filled in by JNBTools.fetchHandle.
 */
public class HWnd
{
	public long hWnd;
}
