package plugins.schaltung.elektronik;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A line of an electronic circuit: a signal between two elements, a supply rail or ground. Its
 * voltage to ground is U+name, its current I+name; position is its row in the drawing.
 */
public class Connector {

	/**
	 * This name becomes the suffix of the unknowns, e.g. "e" gives Ue and Ie.
	 */
	public String name;
	/** row of the line in grid boxes */
	public double position = 0;
	/** the circuit needs its voltage as a value of the question */
	public boolean used = false;
	/** the line is drawn */
	public boolean view = false;
	/** voltage of a supply rail, 0 for the default of ±15 V */
	public double Udc = 0;
	/** voltage or current arrow drawn at this line, with the name shown instead of name */
	public boolean paintU = false, paintI = false;
	/**
	 * An empty string means the arrow is labelled with name instead.
	 */
	public String alternativNameU = "", alternativNameI = "";

	public Connector(String name) {
		this.name = name;
	}

	/** rail over the circuit from column 1 to column len+1, named at its left end */
	public void paintLine(Graphics2D g, int len, int M) {
		if (!view) return;
		// position is counted in grid boxes of M pixels, e.g. 2.5 with M = 40 gives y = 100.
		int y = (int) (position * M);
		g.setColor(Color.black);
		g.drawLine(M, y, (len + 1) * M, y);
		// The name is drawn a quarter box from the left edge, with its baseline half an ascent
		// below the line.
		g.drawString(name, M / 4, y + g.getFontMetrics().getAscent() / 2);
	}

	/** input terminal one box left of x */
	public void paintSignalInput(Graphics2D g, int x, int M) {
		int y = (int) (position * M);
		g.setColor(Color.black);
		// A circle of diameter M/4 centred one box left of x, with the wire running from its right
		// edge to x; e.g. M = 40 gives a circle from x-45 to x-35.
		g.drawOval(x - M - M / 8, y - M / 8, M / 4, M / 4);
		g.drawLine(x - M + M / 8, y, x, y);
	}

	/** output terminal one box right of x */
	public void paintSignalOutput(Graphics2D g, int x, int M) {
		int y = (int) (position * M);
		g.setColor(Color.black);
		// The mirror image of paintSignalInput: the wire comes first and the circle is centred one
		// box right of x.
		g.drawLine(x, y, x + M - M / 8, y);
		g.drawOval(x + M - M / 8, y - M / 8, M / 4, M / 4);
	}
}
