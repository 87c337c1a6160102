package standin.net;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the .NET type CalmeVik.JNBWrapper, which hosts a .NET control in a native window:
 * doForm(handle) hosts the wrapped object there and keeps the handle until undoForm. A wrapped
 * String names the type of control to create, as Type.GetType would.
 */
public class CalmeVik_JNBWrapper extends System_Object {
	/** The window handles the wrappers hold now, in the order they arrived. */
	public static final List handles = new ArrayList();

	private final Object target;
	private Long handle = null;

	public CalmeVik_JNBWrapper(Object target) {
		this.target = target;
	}

	public void doForm(long hwnd) throws Exception {
		Object control = target instanceof String ? standin.DotNetServer.netClass((String)target).getConstructor().newInstance() : target;
		handle = Long.valueOf(hwnd);
		synchronized (handles) {
			handles.add(handle);
		}
		System.out.println("CalmeVik.JNBWrapper: hosting " + control + " in window " + hwnd);
	}

	public void undoForm() {
		synchronized (handles) {
			handles.remove(handle);
		}
		System.out.println("CalmeVik.JNBWrapper: window " + handle + " released");
		handle = null;
	}
}
