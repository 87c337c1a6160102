package standin.net;

/**
 * STAND-IN for the .NET type System.Windows.Forms.Button, a Windows Forms control.
 */
public class System_Windows_Forms_Button extends System_Windows_Forms_Control {
}
