package plugins.plugintools.coords;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Graphic helpers for the circuit drawings. The drawing frame of a part is rotated by -w degrees
 * (see Schaltung.paintZp), so texts are turned back by w and stay upright.
 */
public class GO {

	/** Width of a text in the current font of g */
	public static int getStringWidth(Graphics2D g, String s) {
		return g.getFontMetrics().stringWidth(s);
	}

	/** Text centred at x,y, upright in a frame rotated by -w degrees */
	public static void paintTextRot(Graphics2D g, String s, int x, int y, int w) {
		paintTextRot(g, s, x, y, w, true);
	}

	/**
	 * Text at x,y, upright in a frame rotated by -w degrees; mitte: centred at x, else starting at
	 * x. Vertically it is always centred at y.
	 */
	public static void paintTextRot(Graphics2D g, String s, int x, int y, int w, boolean mitte) {
		if (s == null || s.length() == 0) return;
		FontMetrics fm = g.getFontMetrics();
		// The baseline sits (ascent - descent) / 2 below y so the glyphs are vertically centred,
		// e.g. ascent 12 and descent 3 give 4.
		drawRot(g, x, y, w, () -> g.drawString(s, mitte ? -fm.stringWidth(s) / 2 : 0, (fm.getAscent() - fm.getDescent()) / 2));
	}

	/**
	 * A quantity with index, e.g. U with index R1, centred at x,y and upright; underline draws the
	 * line under it that marks a complex quantity.
	 */
	public static void paintTextRotInd(Graphics2D g, String var, String index, int x, int y, int w, boolean underline) {
		if ((var == null || var.length() == 0) && (index == null || index.length() == 0)) return;
		Font font = g.getFont();
		// The index is drawn at 70 % of the current font size, as a subscript.
		Font fi = font.deriveFont(font.getSize2D() * 0.7f);
		FontMetrics fm = g.getFontMetrics(font), fmi = g.getFontMetrics(fi);
		int wv = fm.stringWidth(var), wi = fmi.stringWidth(index), yb = (fm.getAscent() - fm.getDescent()) / 2;
		// Centres var and index together, e.g. widths 10 and 6 start the text at -8.
		int x0 = -(wv + wi) / 2;
		drawRot(g, x, y, w, () -> {
			g.drawString(var, x0, yb);
			g.setFont(fi);
			// The index baseline is lowered by a third of the ascent of the main font.
			g.drawString(index, x0 + wv, yb + fm.getAscent() / 3);
			// The font is restored before the underline so the caller's font is unchanged
			// afterwards.
			g.setFont(font);
			if (underline) g.drawLine(x0, yb + 2, x0 + wv, yb + 2);
		});
	}

	/** Arrow from x1,y1 to x2,y2 with the label var/index beside its middle, upright for w */
	public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var, String index, int w, boolean underline) {
		drawArrow(g, x1, y1, x2, y2, var, index, w, underline, 1);
	}

	/** Arrow of a phasor diagram (unrotated); flip puts the label on the other side */
	public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var, String index, boolean underline, boolean flip) {
		drawArrow(g, x1, y1, x2, y2, var, index, 0, underline, flip ? -1 : 1);
	}

	/** The label sits on the left of the arrow's direction for side 1, on the right for -1. */
	private static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var, String index, int w, boolean underline, int side) {
		double l = Math.hypot(x2 - x1, y2 - y1);
		// A zero-length arrow has no direction; returning here also avoids dividing by l below.
		if (l == 0) return;
		Stroke st = g.getStroke();
		float sw = st instanceof BasicStroke ? ((BasicStroke) st).getLineWidth() : 1;
		// Head length is 6 + 3 × line width, but at most half the arrow, e.g. width 2 and length
		// 40 give h = 12. ux, uy is the unit direction.
		double h = Math.min(l / 2, 6 + 3 * sw), ux = (x2 - x1) / l, uy = (y2 - y1) / l;
		// The shaft stops 0.8 h before the tip, so its end is covered by the head and the line
		// does not poke through the point.
		g.drawLine(x1, y1, (int) (x2 - ux * h * 0.8), (int) (y2 - uy * h * 0.8));
		g.fillPolygon(new int[] { x2, (int) (x2 - ux * h - uy * h / 2.5), (int) (x2 - ux * h + uy * h / 2.5) },
				new int[] { y2, (int) (y2 - uy * h + ux * h / 2.5), (int) (y2 - uy * h - ux * h / 2.5) }, 3);
		// The label is moved one font size perpendicular to the arrow, from its middle.
		int d = side * g.getFont().getSize();
		paintTextRotInd(g, var, index, (int) ((x1 + x2) / 2 + d * uy), (int) ((y1 + y2) / 2 - d * ux), w, underline);
	}

	/** Runs paint in a frame moved to x,y and turned back by w degrees */
	private static void drawRot(Graphics2D g, int x, int y, int w, Runnable paint) {
		// The transform is undone in reverse order so that g ends up as it was before paint ran.
		double al = w * Math.PI / 180;
		g.translate(x, y);
		g.rotate(al);
		paint.run();
		g.rotate(-al);
		g.translate(-x, -y);
	}
}
