package plugins.schaltung.elektronik;

import at.letto.math.parser.parse.ParseableClass;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Vector;

import plugins.SchaltungsPrintMode;
import plugins.plugintools.coords.GO;
import plugins.schaltung.elektrotechnik.CalcableEL.GSMODE;
import plugins.schaltung.elektrotechnik.Schaltung;
import plugins.schaltung.zweipol.Zweipol;

/**
 * One stage of an electronic circuit with one signal in and one out, both against ground:
 * VP(Zl,Zq) a two-pole Zl in the line and Zq across to ground; OPI(R1,R2) an inverting amplifier
 * (ideal operational amplifier, R1 at the input, R2 in the feedback), Ua=-R2/R1*Ue; OPN(R1,R2) a
 * non-inverting amplifier (R1 from the inverting input to ground, R2 in the feedback),
 * Ua=(1+R2/R1)*Ue.
 */
public class ELElement extends ParseableClass {

	public enum ELTYPE { VP, OPI, OPN }

	protected ELTYPE typ;
	/**
	 * Always exactly two parts: index 0 is Zl or R1, index 1 is Zq or R2.
	 */
	public Vector<Zweipol> Z = new Vector<Zweipol>();
	public ELConnector in, out;
	public ELSchaltung circuit;
	/** width in grid boxes */
	public int Sb = 1;
	private int Sh = 1;
	/** rows above and below the signal line */
	private double oben, unten;

	public ELElement(ELTYPE typ, Zweipol a, Zweipol b) {
		this.typ = typ;
		Z.add(a);
		Z.add(b);
	}

	public void delKlammern() {
		// Each part is replaced by the Zweipol that delKlammern returns.
		for (int i = 0; i < Z.size(); i++) Z.set(i, Z.get(i).delKlammern());
	}

	public void reduceSerPar() {
		for (int i = 0; i < Z.size(); i++) Z.set(i, Z.get(i).reduceSerPar());
	}

	/** takes the outputs of the element before (null for the first: input "e") and makes the output "a" */
	public ELConnector calcConnectors(ELConnector vorher) {
		// Only the first stage creates the rails. Every later stage takes the previous output, so
		// all stages share one gnd, Upos and Uneg.
		if (vorher == null) {
			in = new ELConnector();
			in.signal.add(new Connector("e"));
		} else in = vorher;
		for (Connector c : in.signal) c.used = true;
		in.gnd.view = true;
		// The output shares the input's rails but has its own signal list; every stage names its
		// output "a".
		out = new ELConnector(in);
		out.signal.add(new Connector("a"));
		return out;
	}

	public void calcBauteilListe(Vector<Zweipol> ZP) {
		for (Zweipol z : Z) z.calcBauteilListe(ZP);
	}

	public Zweipol getZweipol(String name) {
		for (Zweipol z : Z) {
			Zweipol zy = z.getZweipol(name);
			if (zy != null) return zy;
		}
		return null;
	}

	/** Equations of the parts and of the stage; voltages are signed names as Zweipol gives them. */
	public Vector<String> getMaximaGSVect(SchaltungsPrintMode mode, GSMODE g) {
		Vector<String> ret = new Vector<String>();
		for (Zweipol z : Z) ret.addAll(z.getMaximaGSVect(g));
		String p = g.prefix(), ui = p + "U" + in.signal.get(0).name, ii = p + "I" + in.signal.get(0).name;
		String uo = p + "U" + out.signal.get(0).name, io = p + "I" + out.signal.get(0).name;
		Zweipol a = Z.get(0), b = Z.get(1);
		switch (typ) {
		case VP:
			// The names are joined without an operator, e.g. "+UR1" and "+UC1" give Ue=+UR1+UC1.
			ret.add(ui + "=" + a.getUName(g) + b.getUName(g));
			ret.add(uo + "=" + b.getUName(g));
			ret.add(ii + "=" + a.getIName(g));
			// At the cross node the current through Zl splits into Zq and the output current.
			ret.add(a.getIName(g) + "=" + b.getIName(g) + "+" + io);
			break;
		case OPI: // the inverting input is at ground potential, no current flows into it
			ret.add(ui + "=" + a.getUName(g));
			ret.add(ii + "=" + a.getIName(g));
			ret.add(a.getIName(g) + "=" + b.getIName(g));
			// The output and R2 together span from the output to virtual ground, so Ua plus UR2 is
			// 0.
			ret.add(uo + b.getUName(g) + "=0");
			break;
		case OPN: // both inputs at Ue, no input current
			ret.add(ii + "=0");
			// R1 runs from the inverting input to ground, and that input follows Ue.
			ret.add(a.getUName(g) + "=" + ui);
			ret.add(a.getIName(g) + "=" + b.getIName(g));
			// The output voltage is the sum over R2 and R1.
			ret.add(uo + "=" + a.getUName(g) + b.getUName(g));
			break;
		}
		return ret;
	}

	public Vector<String> getLoesungsVektor(SchaltungsPrintMode mode, GSMODE g) {
		Vector<String> ret = new Vector<String>();
		for (Zweipol z : Z) ret.addAll(z.getLoesungsVektor(g));
		return ret;
	}

	public boolean isLinear() {
		for (Zweipol z : Z)
			for (Zweipol zx : z.getBauteilListe()) if (!zx.isLinear()) return false;
		return true;
	}

	public boolean isLC() {
		for (Zweipol z : Z) if (z.isLC()) return true;
		return false;
	}

	public int numberSwitches() {
		int ret = 0;
		for (Zweipol z : Z) ret += z.numberSwitches();
		return ret;
	}

	// ---------------------------------------------------------------------- drawing (grid boxes)

	/** sizes of the parts and of this stage */
	private void calcTeile(SchaltungsPrintMode pm) {
		// The parts are sized first, because every value below is computed from their sizes.
		for (Zweipol z : Z) z.calcS(pm);
		Zweipol a = Z.get(0), b = Z.get(1);
		switch (typ) {
		case VP:
			// getSh is a part's length along its axis and getSb its width. The horizontal Zl
			// therefore reaches getSb/2 rows above the line, and at least half a row.
			oben = Math.max(0.5, a.getSb() / 2.0);
			// Zq hangs down from half a row below the line, and one more row leaves room for the
			// wire to ground.
			unten = b.getSh() + 1;
			// Example: a.getSh = 2 and b.getSb = 1 give xq = 3 and Sb = ceil(3 + 1.5) = 5.
			Sb = (int) Math.ceil(xq() + Math.max(1.5, b.getSb() / 2.0 + 0.5));
			break;
		case OPI:
			oben = 1.5 + b.getSb();
			// The amplifier triangle reaches one row below the signal line.
			unten = 1;
			Sb = (int) Math.ceil(xo() + 0.5);
			break;
		case OPN:
			oben = 1.5;
			// For OPN, yf is below the line and R1 hangs from there down to ground.
			unten = yf() + a.getSh() + 1;
			Sb = (int) Math.ceil(xo() + 0.5);
			break;
		}
	}

	/** column of the cross part of VP */
	private double xq() { return 0.5 + Z.get(0).getSh() + Math.max(0.5, Z.get(1).getSb() / 2.0); }

	/** column of the node at the inverting input */
	private double xn() { return typ == ELTYPE.OPI ? 0.75 + Z.get(0).getSh() : 1.5; }

	/** left edge of the amplifier */
	private double xt() { return xn() + (typ == ELTYPE.OPI ? 0.5 : 0.25); }

	/** column of the output node */
	private double xo() { return Math.max(xt() + 2.5, xn() + Z.get(1).getSh() + 1); }

	/** row of the feedback part relative to the signal line */
	private double yf() { return (typ == ELTYPE.OPI ? -1 : 1) * (1.5 + Z.get(1).getSb() / 2.0); }

	private double maxOben() {
		double ret = 0;
		// Taken over all stages, so every stage puts its signal line in the same row.
		for (ELElement e : circuit.elElements) ret = Math.max(ret, e.oben);
		return ret;
	}

	public void calcS(SchaltungsPrintMode pm) {
		// circuit must be set first. Every stage is sized here because maxOben needs the oben
		// value of all of them.
		for (ELElement e : circuit.elElements) e.calcTeile(pm);
		// Example: maxOben 2.5 and unten 3 give Sh = 6.
		Sh = (int) Math.ceil(maxOben() + unten);
	}

	/** the signal line lies below the highest stage */
	public void calcConnectorsS(SchaltungsPrintMode pm, int pY) {
		for (Connector c : in.signal) c.position = pY + maxOben();
		for (Connector c : out.signal) c.position = pY + maxOben();
	}

	public int getSb() { return Sb; }

	public int getSh() { return Sh; }

	public void setSh(int Sh) { this.Sh = Sh; }

	public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode pm, int w) {
		// Both rows come from the connectors' positions, so calcConnectorsS must have run before
		// painting.
		int ys = (int) (in.signal.get(0).position * M), yg = (int) (in.gnd.position * M);
		Zweipol a = Z.get(0), b = Z.get(1);
		g.setColor(Color.black);
		switch (typ) {
		case VP: {
			double q = xq();
			linie(g, x, ys, M, 0, 0, 0.5, 0);
			Schaltung.paintZp(a, g, x + M / 2, ys, 0, M, pm);
			// The wire runs from the end of Zl to the right edge of the stage.
			linie(g, x, ys, M, 0.5 + a.getSh(), 0, Sb, 0);
			linie(g, x, ys, M, q, 0, q, 0.5);
			// Rotated by -90 degrees, Zq hangs down from half a box below the cross node.
			Schaltung.paintZp(b, g, x + (int) (q * M), ys + M / 2, -90, M, pm);
			g.setColor(Color.black);
			g.drawLine(x + (int) (q * M), ys + M / 2 + b.getSh() * M, x + (int) (q * M), yg);
			punkt(g, x + (int) (q * M), ys);
			punkt(g, x + (int) (q * M), yg);
		} break;
		case OPI: {
			// xb centres the feedback part between n and o, e.g. n = 2.75, o = 5.25 and getSh 1
			// give xb = 3.5.
			double n = xn(), t = xt(), o = xo(), f = yf(), xb = n + (o - n - b.getSh()) / 2;
			linie(g, x, ys, M, 0, 0, 0.5, 0);
			Schaltung.paintZp(a, g, x + M / 2, ys, 0, M, pm);
			// R1 leads to the node n, then up half a box to the inverting input at the top of the
			// triangle.
			linie(g, x, ys, M, 0.5 + a.getSh(), 0, n, 0, n, -0.5, t, -0.5);
			linie(g, x, ys, M, n, -0.5, n, f, xb, f);
			Schaltung.paintZp(b, g, x + (int) (xb * M), ys + (int) (f * M), 0, M, pm);
			linie(g, x, ys, M, xb + b.getSh(), f, o, f, o, 0);
			// The non-inverting input, half a box below the line, is wired to ground.
			linie(g, x, ys, M, t, 0.5, t - 0.25, 0.5);
			g.drawLine(x + (int) ((t - 0.25) * M), ys + M / 2, x + (int) ((t - 0.25) * M), yg);
			punkt(g, x + (int) ((t - 0.25) * M), yg);
			verstaerker(g, x, ys, M, t, true);
			punkt(g, x + (int) (n * M), ys - M / 2);
			punkt(g, x + (int) (o * M), ys);
		} break;
		case OPN: {
			double n = xn(), t = xt(), o = xo(), f = yf(), xb = n + (o - n - b.getSh()) / 2;
			// For OPN the input goes to the upper (+) input of the triangle.
			linie(g, x, ys, M, 0, 0, t - 0.5, 0, t - 0.5, -0.5, t, -0.5);
			// The lower (-) input leads to column n and down to where R1 starts, half a box below
			// the feedback row.
			linie(g, x, ys, M, t, 0.5, n, 0.5, n, f + 0.5);
			linie(g, x, ys, M, n, f, xb, f);
			Schaltung.paintZp(b, g, x + (int) (xb * M), ys + (int) (f * M), 0, M, pm);
			linie(g, x, ys, M, xb + b.getSh(), f, o, f, o, 0);
			Schaltung.paintZp(a, g, x + (int) (n * M), ys + (int) ((f + 0.5) * M), -90, M, pm);
			g.setColor(Color.black);
			g.drawLine(x + (int) (n * M), ys + (int) ((f + 0.5 + a.getSh()) * M), x + (int) (n * M), yg);
			verstaerker(g, x, ys, M, t, false);
			punkt(g, x + (int) (n * M), ys + (int) (f * M));
			punkt(g, x + (int) (n * M), yg);
			punkt(g, x + (int) (o * M), ys);
		} break;
		}
		// The amplifier's output wire starts at the triangle tip, two boxes right of t. VP already
		// drew its own wire above.
		if (typ != ELTYPE.VP) linie(g, x, ys, M, xt() + 2, 0, Sb, 0);
		// arrows: "U", "I" at the input, "Ua", "Ub" … after the stages, or at a renamed signal line
		boolean ul = pm.UIunderline;
		int i = pm.index;
		// Only the first stage (index 0) draws input arrows. Entry i+1 of paintU and paintI
		// belongs to the output of stage i.
		if (i == 0) pfeile(g, in.signal.get(0), x - M / 2, ys, yg, M, circuit.paintU.get(0), circuit.paintI.get(0), ul);
		pfeile(g, out.signal.get(0), x + Sb * M, ys, yg, M, i + 1 < circuit.paintU.size() && circuit.paintU.get(i + 1),
				i + 1 < circuit.paintI.size() && circuit.paintI.get(i + 1), ul);
	}

	/** polyline through the points u0,v0,u1,v1 … in grid boxes from x,ys */
	private static void linie(Graphics2D g, int x, int ys, int M, double... uv) {
		g.setColor(Color.black);
		// Each further pair of values draws one segment from the previous point, so uv needs an
		// even number of values.
		for (int k = 2; k < uv.length; k += 2)
			g.drawLine(x + (int) (uv[k - 2] * M), ys + (int) (uv[k - 1] * M), x + (int) (uv[k] * M), ys + (int) (uv[k + 1] * M));
	}

	private static void punkt(Graphics2D g, int x, int y) {
		// The dot is always 8 pixels across, whatever the value of M.
		g.fillOval(x - 4, y - 4, 8, 8);
	}

	/** amplifier triangle from column t, inverting input on top if invOben */
	private static void verstaerker(Graphics2D g, int x, int ys, int M, double t, boolean invOben) {
		int xt = x + (int) (t * M);
		g.setColor(Color.black);
		g.drawPolygon(new int[] { xt, xt, xt + 2 * M }, new int[] { ys - M, ys + M, ys }, 3);
		int d = g.getFontMetrics().getAscent() / 2;
		// The signs are drawn at the input rows, half a box above and below the line.
		g.drawString(invOben ? "-" : "+", xt + M / 8, ys - M / 2 + d);
		g.drawString(invOben ? "+" : "-", xt + M / 8, ys + M / 2 + d);
	}

	/** voltage arrow from the signal line to ground at xb and current arrow on the line before xb */
	private void pfeile(Graphics2D g, Connector c, int xb, int ys, int yg, int M, boolean u, boolean i, boolean ul) {
		if (u || c.paintU) {
			g.setColor(Color.blue);
			// The voltage arrow runs from a quarter box below the signal line to a quarter box
			// above ground.
			GO.drawArrow(g, xb, ys + M / 4, xb, yg - M / 4, "U", c.alternativNameU.length() > 0 ? c.alternativNameU : c.name, 0, ul);
		}
		if (i || c.paintI) {
			g.setColor(Color.red);
			// The current arrow runs on the line from half a box before xb to an eighth of a box
			// before it.
			GO.drawArrow(g, xb - M / 2, ys, xb - M / 8, ys, "I", c.alternativNameI.length() > 0 ? c.alternativNameI : c.name, 0, ul);
		}
		g.setColor(Color.black);
	}

	@Override
	public String toString() {
		// Reads both parts, so it relies on Z holding two entries.
		return typ + "(" + Z.get(0) + "," + Z.get(1) + ")";
	}
}
