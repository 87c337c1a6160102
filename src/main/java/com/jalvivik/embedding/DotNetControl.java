/*
 * AWT canvas that hosts a .NET Windows Forms or WPF control. The constructor checks the target's
 * type and keeps it. addNotify creates a JNBWrapper around the target and passes it the canvas's
 * native window handle through doForm. removeNotify calls undoForm before the peer is released, so
 * wrapper must already have been created by addNotify.
 */
package com.jalvivik.embedding;

import CalmeVik.JNBWrapper;

import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.TypeLoader;
import com.jalvivik.jnbtools.JNBTools;

import java.awt.Canvas;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

public class DotNetControl extends Canvas implements BridgeThrowable{
	private JNBWrapper wrapper;
	private Object target;
	
	public DotNetControl(Object desiredTarget) {
		if(!isWindowsControl(desiredTarget)) throw new IllegalArgumentException(MessageBundle.getMessage("DOTNETCONTROL_CONSTRUCTOR"));
		target = desiredTarget;
		
		// Moves and resizes trigger revalidate so the layout follows the canvas.
		this.addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				revalidate();
			}
			public void componentResized(ComponentEvent e) {
				revalidate();
			}
		});
		
	};
	
	private boolean isWindowsControl(Object control) {
		Class dotControl = null;
		Class wpfControl = null;
		try {
			dotControl = TypeLoader.loadClass("System.Windows.Forms.Control");
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(MessageBundle.getMessage("DOTNETCONTROL_ISWINDOWSCONTROL"));
		}
		// WPF is optional: if its Control type cannot be loaded, only the Windows Forms check
		// applies.
		try {
			wpfControl = TypeLoader.loadClass("System.Windows.Controls.Control");
		} catch (ClassNotFoundException e) {
			wpfControl = null;
		}
		
		if ((dotControl.isInstance(control))||((wpfControl != null)&&(wpfControl.isInstance(control)))) return true;
		return false;
	}
	
	public void addNotify() {
		// The native peer must exist before its window handle can be fetched.
		super.addNotify();
		long hwndTarget = JNBTools.fetchHwnd(this);
		wrapper = new JNBWrapper(target);
		wrapper.doForm(hwndTarget);
		
	}
	
	public void removeNotify() {
		wrapper.undoForm();
		super.removeNotify();
	};
}
