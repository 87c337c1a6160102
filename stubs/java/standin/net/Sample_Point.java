package standin.net;

import com.jalvivik.jnbcore.ByValuePubFieldsMarker;

/**
 * STAND-IN for a .NET struct, Sample.Point, that goes by value as its two public fields: the
 * describer lists it with ByValuePubFieldsMarker, the interface it implements here. Make returns
 * a point; LengthSquared computes from the fields of the point it receives.
 */
public class Sample_Point implements ByValuePubFieldsMarker {
	public int X;
	public int Y;

	public static Sample_Point Make(int x, int y) {
		Sample_Point p = new Sample_Point();
		p.X = x;
		p.Y = y;
		return p;
	}

	public static int LengthSquared(Sample_Point p) {
		return p.X * p.X + p.Y * p.Y;
	}
}
