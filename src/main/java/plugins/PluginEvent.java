package plugins;

/**
 * Input event on the image of a plugin, with the position of the pointer in image pixels.
 */
public class PluginEvent {

	/**
	 * Only a left click is known. x and y are doubles in image pixels.
	 */
	public enum TYP { MOUSELEFT }

	private final TYP typ;
	private final double x;
	private final double y;

	public PluginEvent(TYP typ, double x, double y) {
		this.typ = typ;
		this.x = x;
		this.y = y;
	}

	public TYP getTyp() { return typ; }
	public double getX() { return x; }
	public double getY() { return y; }
}
