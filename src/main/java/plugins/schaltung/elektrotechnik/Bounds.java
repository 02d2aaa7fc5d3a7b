package plugins.schaltung.elektrotechnik;

/** Rectangle around the points of a phasor diagram, grown point by point. */
public class Bounds {

	public double minx, maxx, miny, maxy;

	/**
	 * The bounds start as the single point x,y, so min and max are equal; there is no empty state.
	 */
	public Bounds(double x, double y) {
		minx = maxx = x;
		miny = maxy = y;
	}

	/** grows the bounds so that x,y lies inside */
	public void set(double x, double y) {
		minx = Math.min(minx, x);
		maxx = Math.max(maxx, x);
		miny = Math.min(miny, y);
		maxy = Math.max(maxy, y);
	}

	/** grows the bounds so that b lies inside */
	public void set(Bounds b) {
		set(b.minx, b.miny);
		set(b.maxx, b.maxy);
	}
}
