package standin.net;

import com.jalvivik.jnbcore.JNBDotNetCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for a .NET type Sample.Ticker with a method that takes a delegate and an event, Tick.
 * apply calls the delegate's Invoke(text, count) and returns its result; fire raises Tick, calling
 * Invoke(text) of each handler in turn. A call goes to the Java handler through its callback
 * dispatcher.
 */
public class Sample_Ticker extends System_Object {
	private final List tick = new ArrayList();

	public Object apply(Object handler, String text, int count) throws InterruptedException {
		return com_jalvivik_jnbcore_DotNetCallbackDispatcher.raise((JNBDotNetCallback)handler, "Invoke",
			new String[] {"System.String", "System.Int32"}, new Object[] {text, Integer.valueOf(count)});
	}

	public void add_Tick(Object handler) {
		synchronized (tick) {
			tick.add(handler);
		}
	}

	public void remove_Tick(Object handler) {
		synchronized (tick) {
			for (int i = 0; i < tick.size(); i++)
				if (((JNBDotNetCallback)tick.get(i)).callbackID == ((JNBDotNetCallback)handler).callbackID)
					tick.remove(i--);
		}
	}

	public void fire(String text) throws InterruptedException {
		Object[] handlers;
		synchronized (tick) {
			handlers = tick.toArray();
		}
		for (int i = 0; i < handlers.length; i++)
			com_jalvivik_jnbcore_DotNetCallbackDispatcher.raise((JNBDotNetCallback)handlers[i], "Invoke",
				new String[] {"System.String"}, new Object[] {text});
	}
}
