package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;

/**
 * Where Java proxies find the .NET side: getProxy builds the proxy that the configuration
 * describes (dotNetSide.serverType, dotNetSide.host, dotNetSide.port, which shared memory does
 * not need; when .NET hosts the JVM, DotNetSideProxy uses shared memory whatever the serverType,
 * which may then be missing), and the proxy registered
 * last is the one new proxy objects use.
 */
public final class DotNetSide implements ConfigKeys {
	private static IDotNetSideProxy currentProxy = null;

	private DotNetSide() {}

	/**
	 * @param name the name of the .NET side; "default" is the one the configuration describes.
	 */
	public static IDotNetSideProxy getProxy(String name) throws DotNetSideException {
		try {
			ConfigurationManager cfg = ConfigurationManager.getInstance();
			String protocol = cfg.getProperty(dotNetServerTypeKey);
			if (protocol == null && !SharedMemRequestHandler.dotNetIsMaster)
				throw new DotNetSideException(MessageBundle.getMessage("DOTNETSIDEPROXY_CONSTRUCTOR"));
			return new DotNetSideProxy(protocol, cfg.getString(dotNetHostKey, "localhost"),
				Integer.parseInt(cfg.getString(dotNetPortKey, "0")), "/JNBDotNetDispatcher");
		} catch (ConfigurationException e) {
			throw new DotNetSideException(e.getMessage(), e);
		} catch (NumberFormatException e) {
			throw new DotNetSideException(dotNetPortKey + ": " + e.getMessage(), e);
		}
	}

	public static synchronized void registerProxy(IDotNetSideProxy proxy) {
		currentProxy = proxy;
	}

	public static synchronized IDotNetSideProxy getCurrentProxy() {
		return currentProxy;
	}
}
