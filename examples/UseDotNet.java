import CalmeVik.JNBWrapper;

import com.jalvivik.jnbcore.ConfigurationManager;
import com.jalvivik.jnbcore.DotNetClassNotFoundException;

/**
 * Example: a Java program that uses the .NET type CalmeVik.JNBWrapper through its proxy. The
 * .NET side is the one the properties file names (dotNetSide.serverType, host and port).
 *
 * Usage: UseDotNet <properties file>
 */
public class UseDotNet {
	public static void main(String[] args) throws Exception {
		ConfigurationManager.configure(args[0]);
		JNBWrapper wrapper = new JNBWrapper("System.Object");
		wrapper.doForm(1234);
		wrapper.undoForm();
		JNBWrapper other = new JNBWrapper("System.Object");
		System.out.println("equals itself: " + wrapper.equals(wrapper) + ", equals another: " + wrapper.equals(other));
		other.dotNetDispose();
		try {
			new JNBWrapper("No.Such.Control").doForm(1);
		} catch (DotNetClassNotFoundException e) {
			System.out.println("caught the .NET exception: " + e.getMessage());
		}
	}
}
