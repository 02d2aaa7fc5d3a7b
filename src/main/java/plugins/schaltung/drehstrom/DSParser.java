package plugins.schaltung.drehstrom;

import plugins.schaltung.zweipol.GSParser;

/** Reads the per-phase circuit of a three-phase system, written like a ladder circuit (see GSParser). */
public class DSParser extends GSParser {

	public DSParser() {
		super();
		parser.setHelpText("<p>Ersatzschaltung eines Strangs des symmetrischen Drehstromsystems als Kettenschaltung, z.B. "
				+ "<code>Uw1,R1,L1*C1</code>: Quelle, dann je Abschnitt Längs-, Quer- und Rückleiter-Zweipol; "
				+ "mit Quelle gibt Maxima auch S3, P3, Q3 (alle drei Stränge). Nach <code>;</code> Pfeile und Umbenennungen.</p>");
	}

	/** Reads the circuit and its parameters (after ";") */
	public DSSchaltung parseDSSchaltung(String config) throws Exception {
		// Without ";" there is only params[0]. The whole array, circuit text included, is passed
		// on to setSchaltungsParameter.
		String[] params = config.split(";");
		DSSchaltung ret = new DSSchaltung(parser.parse(params[0]));
		ret.setSchaltungsParameter(params);
		return ret;
	}
}
