/*
 * Starts a standin.DotNetServer on a free port and points the Java side at it over tcp with the
 * native library built beside the test classes. It then checks two things. A DotNetControl shown
 * in a Frame gets its own native window, which CalmeVik_JNBWrapper records while the control is
 * attached and drops once it is removed. Building a DotNetControl from an object that is not a
 * .NET control fails with the bundled message.
 */
package com.jalvivik.embedding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.jalvivik.jnbcore.DotNetSide;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.TestSupport;
import com.jalvivik.jnbcore.TypeLoader;
import com.jalvivik.jnbtools.JNBTools;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DotNetServer;
import standin.net.CalmeVik_JNBWrapper;

/** Job 10: a .NET control embedded in an AWT window, under a display (Xvfb in CI). */
class DotNetControlTest {
	/** The stand-in native library, built by the pom beside the test classes. */
	static final String LIBRARY = new File(new File(DotNetControlTest.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParent(), "libJNBJavaEntry.so").getPath();
	static DotNetServer server;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 binds any free port, which getPort reads back; false gives the non-http server,
		// since DelegateCallbackTest passes true for its http one.
		server = new DotNetServer(0, false);
		new Thread(server).start();
		// The settings come before the "default" proxy is fetched and registered on the next line.
		TestSupport.configure("dotNetSide.serverType=tcp", "dotNetSide.host=localhost", "dotNetSide.port=" + server.getPort(),
			"dotNetSide.javaEntry=" + LIBRARY);
		DotNetSide.registerProxy(DotNetSide.getProxy("default"));
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void showingTheFrameHostsTheControlInTheCanvasWindow() throws Exception {
		// The test is skipped, not failed, without a display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// The Button is built through TypeLoader and its no-argument constructor, then wrapped.
		DotNetControl control = new DotNetControl(TypeLoader.loadClass("System.Windows.Forms.Button").getConstructor().newInstance());
		Frame frame = new Frame();
		try {
			frame.add(control);
			frame.setSize(200, 100);
			frame.setVisible(true);
			long window = JNBTools.fetchHwnd(control);
			assertNotEquals(0L, window);
			// The control must have a non-zero window of its own, distinct from the frame's.
			assertNotEquals(JNBTools.fetchHwnd(frame), window);
			assertTrue(CalmeVik_JNBWrapper.handles.contains(window));
			frame.remove(control);
			// Removing the control from the frame must unregister its window handle.
			assertFalse(CalmeVik_JNBWrapper.handles.contains(window));
		} finally {
			// Disposing in finally frees the frame even when an assertion fails.
			frame.dispose();
		}
	}

	@Test
	void aTargetThatIsNoDotNetControlIsRefused() {
		// A String is passed where a .NET control object is expected.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new DotNetControl("System.Windows.Forms.Button"));
		assertEquals(MessageBundle.getMessage("DOTNETCONTROL_CONSTRUCTOR"), e.getMessage());
	}
}
