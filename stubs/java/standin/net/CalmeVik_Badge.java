package standin.net;

/**
 * STAND-IN for CalmeVik.Badge, a .NET type with no prewritten Java proxy that only a member of
 * CalmeVik.Gadget (Badge) names, so its proxy is generated when Gadget's proxy needs it.
 */
public class CalmeVik_Badge extends System_Object {
	private final String text;

	CalmeVik_Badge(String text) {
		this.text = text;
	}

	public String Text() {
		return text;
	}
}
