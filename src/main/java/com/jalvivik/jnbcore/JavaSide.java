package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.server.Server;
import com.jalvivik.jnbcore.server.ServerFactory;

/**
 * Starts the Java side: reads the properties file, registers the configured singleton, and runs
 * the server that javaSide.serverType names (tcp or http) until it is stopped.
 */
public final class JavaSide implements ConfigKeys {
	private JavaSide() {}

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: java com.jalvivik.jnbcore.JavaSide <properties file>");
			System.exit(2);
		}
		try {
			ConfigurationManager.configure(args[0]);
			ConfigurationManager cfg = ConfigurationManager.getInstance();
			String singleton = cfg.getProperty(javaSingletonKey);
			if (singleton != null)
				ObjectRegistry.invokeStaticAndRegister(singleton, cfg.getProperty(javaSingletonFactoryMethodKey),
					((Integer)IdUtil.toObjectId("/JNBDispatcher")).intValue());
			String type = cfg.getProperty(javaServerTypeKey);
			if (type == null)
				type = cfg.getProperty(serverTypeKey);
			Server server = ServerFactory.createServer(type, cfg, true);
			server.start();
		} catch (ObjectRegistry.RegistryException e) {
			System.err.println("The singleton " + args[0] + " names could not be registered.");
			System.exit(1);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
