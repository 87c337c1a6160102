package standin.net;

/**
 * STAND-IN for a .NET interface with no prewritten Java proxy, CalmeVik.IShape.
 */
public interface CalmeVik_IShape {
	double Area();
}
