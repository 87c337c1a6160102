package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.clientTransports.TransportException;
import com.jalvivik.jnbcore.server.Server;
import com.jalvivik.jnbcore.server.binary.BinaryServer;
import com.jalvivik.jnbcore.server.http.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import standin.DotNetStandIn;

/** Starting servers and clients for the tests, on free ports. */
public final class TestSupport {
	public static int freePort() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		return port;
	}

	/** Configures the bridge from the given properties lines, written to a temporary file. */
	public static String configure(String... lines) throws Exception {
		File props = File.createTempFile("jnb", ".properties");
		props.deleteOnExit();
		FileWriter w = new FileWriter(props);
		w.write(String.join("\n", lines) + "\n");
		w.close();
		ConfigurationManager.configure(props.getPath());
		return props.getPath();
	}

	public static Thread start(Server server) {
		Thread t = new Thread(() -> { try { server.start(); } catch (Exception e) { throw new RuntimeException(e); } });
		t.start();
		return t;
	}

	public static void awaitListening(int port) throws Exception {
		for (int tries = 0; ; tries++) {
			try (java.net.Socket listening = new java.net.Socket("localhost", port)) {
				return;
			} catch (java.io.IOException notYet) {
				if (tries > 50) throw notYet;
				Thread.sleep(100);
			}
		}
	}

	/** Starts a tcp server on a free port and returns a stand-in client that has reached it. */
	public static DotNetStandIn tcpClient(Server[] started, String... lines) throws Exception {
		return client("tcp", started, lines);
	}

	/** The same for a server of the type, tcp or http. */
	public static DotNetStandIn client(String type, Server[] started, String... lines) throws Exception {
		int port = freePort();
		String[] all = new String[lines.length + 1];
		System.arraycopy(lines, 0, all, 1, lines.length);
		all[0] = "javaSide.port=" + port;
		configure(all);
		started[0] = type.equals("tcp") ? new BinaryServer(ConfigurationManager.getInstance()) : new HttpServer(ConfigurationManager.getInstance());
		start(started[0]);
		DotNetStandIn client = new DotNetStandIn("localhost", port, System.out, type.equals("http"));
		for (int tries = 0; ; tries++) {
			try {
				client.request("ping");
				return client;
			} catch (TransportException | IllegalStateException e) {
				if (tries > 50) throw e;
				Thread.sleep(100);
			}
		}
	}
}
