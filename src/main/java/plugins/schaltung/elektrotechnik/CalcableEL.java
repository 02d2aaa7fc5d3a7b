package plugins.schaltung.elektrotechnik;

import java.util.Vector;

/** Circuits that give their equations and unknowns for Maxima. */
public interface CalcableEL {

	/**
	 * State the equations describe: LAPLACE (in s), DC (operating point), and for circuits with
	 * switches the state just after switching (SWITCH_NULL_PLUS), the final state (SWITCH_INF)
	 * and the switching process in s (SWITCH_LAPLACE). The prefix goes before the names of the
	 * unknowns, e.g. dcUR1.
	 */
	public enum GSMODE {
		/**
		 * LAPLACE has an empty prefix, so its unknowns keep bare names like UR1, while the others
		 * become e.g. npUR1.
		 */
		LAPLACE(""), DC("dc"), SWITCH_NULL_PLUS("np"), SWITCH_INF("inf"), SWITCH_LAPLACE("s");

		private final String prefix;

		GSMODE(String prefix) { this.prefix = prefix; }

		public String prefix() { return prefix; }
	}

	/** adds the equations of the circuit to GS and its unknowns to LV */
	void getMaximaVect(Vector<String> GS, Vector<String> LV, GSMODE gsmode);
}
