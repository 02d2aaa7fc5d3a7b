package plugins.schaltung.drehstrom;

import at.letto.math.parser.Element;

import plugins.SchaltungsPrintMode;
import plugins.schaltung.elektrotechnik.WSSchaltung;
import plugins.schaltung.zweipol.ZPLL;

/**
 * Per-phase circuit of a symmetric three-phase system, computed with complex values like an AC
 * ladder circuit. Fed by a source, the totals of the three phases follow: S3, P3, Q3 are three
 * times the apparent, real and reactive power taken at the input.
 */
public class DSSchaltung extends WSSchaltung {

	public DSSchaltung(Element e) throws Exception {
		super(e);
	}

	/** Sb is the width, Sh the height of the drawing */
	@Override
	public void calcS(SchaltungsPrintMode printmode) {
		super.calcS(printmode);
		// Runs after super.calcS, so it swaps the freshly computed width and height rather than
		// the values from an earlier call.
		int b = Sb;
		Sb = Sh;
		Sh = b;
	}

	@Override
	public String getMaxima() {
		// The totals are appended in the same "$name:expression" form as the rest of the string.
		String ret = super.getMaxima();
		// Ue and Ie are unknowns (and Se, Pe, Qe exist) only for a circuit fed by a source.
		if (isZweipol() && Z.size() > 1 && !(Z.get(0) instanceof ZPLL)) ret += "$S3:3*Se$P3:3*Pe$Q3:3*Qe";
		return ret;
	}
}
