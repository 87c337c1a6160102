package standin.net;

/**
 * STAND-IN for CalmeVik.Square, a .NET subclass of CalmeVik.Gadget that implements
 * CalmeVik.IShape; none of the three has a prewritten Java proxy.
 */
public class CalmeVik_Square extends CalmeVik_Gadget implements CalmeVik_IShape {
	public double Side;

	public CalmeVik_Square(double side) {
		super("square");
		Side = side;
	}

	public double Area() {
		return Side * Side;
	}
}
