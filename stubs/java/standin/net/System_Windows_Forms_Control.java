package standin.net;

/**
 * STAND-IN for the .NET type System.Windows.Forms.Control, the base of the Windows Forms controls
 * that a DotNetControl embeds; the Java side generates its proxy at run time.
 */
public class System_Windows_Forms_Control extends System_Object {
}
