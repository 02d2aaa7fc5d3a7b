package plugins.schaltung.elektrotechnik;

import at.letto.math.complex.Transfer;

import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Circuits computed with complex values at one frequency, drawn as phasor diagrams. */
public interface CalcableWS {

	/** Arrows drawn in the phasor diagram; underline and printnames are set by the plug-in. */
	public enum ZEIGERDIAGRAMMMODE {
		UI, U, I;

		/**
		 * Enum constants are single shared objects, so these flags are global: setting them
		 * changes every later drawing in that mode.
		 */
		public boolean underline = false;
		public boolean printnames = true;
	}

	void calcZBR();

	void calcZ(double f);

	void calcOff();

	Bounds getBoundsU();

	Bounds getBoundsI();

	Transfer getTransferFunction(String param);

	void paintZeigerdiagramm(Graphics2D g, int x, int y, double MU, double MI, boolean text, ZEIGERDIAGRAMMMODE mode);

	void ZeigerdiagrammSichtbarkeit(Hashtable<String, String> sicht);

	/**
	 * Enters an arrow of a visibility list such as "UR1", "IR2?" or "Ue/" into sicht: the key is
	 * the arrow's name, the value its flags ("?" no label, "/" label flipped, "-" no arrow).
	 */
	static void putSichtbarkeit(String p, Hashtable<String, String> sicht) {
		// " IR2? " gives IR2 with "?", and "UR1" gives an empty flag string. Text that does not
		// match, such as "U R1", is skipped, and a repeated name overwrites its flags.
		Matcher m = Pattern.compile("^\\s*(?<name>[^?/\\-\\s]+)(?<par>[?/\\-]*)\\s*$").matcher(p);
		if (m.find()) sicht.put(m.group("name"), m.group("par"));
	}
}
