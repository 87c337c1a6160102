package standin.net;

/**
 * STAND-IN for a .NET type that has no prewritten Java proxy, CalmeVik.Gadget, whose proxy the
 * Java side generates at run time: a constructor, instance and static methods, a constant, an
 * instance and a static field, a property, an event, a nested enum, which Next takes and returns,
 * a method returning another .NET type (CalmeVik.Badge), and the overloads Sum(Int16,Int16) and
 * Sum(Byte,Byte), which Java proxies both take as (short,short); the System.Byte one wraps at 256
 * as .NET's byte does.
 */
public class CalmeVik_Gadget extends System_Object {
	public static final int Limit = 10;
	public static String Greeting = "hello";
	public String Label;
	private int level;
	private Object changed;

	public CalmeVik_Gadget(String label) {
		Label = label;
	}

	public int Add(int a, int b) {
		return level += a + b;
	}

	public String Describe() {
		return Label + "@" + level + (changed != null ? " watched" : "");
	}

	public CalmeVik_Gadget Twin() {
		return new CalmeVik_Gadget(Label);
	}

	public Color Next(Color c) {
		return Color.values()[(c.ordinal() + 1) % Color.values().length];
	}

	public static int Twice(int x) {
		return 2 * x;
	}

	/** Raises the .NET DotNetClassNotFoundException for a type the stand-in lacks. */
	public static String Find(String typeName) throws ClassNotFoundException {
		return standin.DotNetServer.netClass(typeName).getName();
	}

	public CalmeVik_Badge Badge() {
		return new CalmeVik_Badge("badge of " + Describe());
	}

	public static short Sum(short a, short b) {
		return (short)(a + b);
	}

	public static Short Sum(Short a, Short b) {
		return (short)((a + b) & 0xFF);
	}

	public int get_Level() {
		return level;
	}

	public void set_Level(int value) {
		level = value;
	}

	public void add_Changed(Object handler) {
		changed = handler;
	}

	public void remove_Changed(Object handler) {
		changed = null;
	}

	public enum Color { Red, Green }
}
