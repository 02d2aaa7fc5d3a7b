package plugins.schaltung.zweipol;

import at.letto.math.parser.Element;

import plugins.schaltung.elektrotechnik.GSSchaltung;
import plugins.schaltung.elektrotechnik.Schaltung;
import plugins.schaltung.elektrotechnik.WSSchaltung;

/**
 * Reads ladder circuits: source, then per section a series, a cross and a return two-pole,
 * separated by ","; an empty place is a wire, e.g. "U1,R1,R2*C1,,R3". A circuit with an AC source
 * (Uw) is computed with complex values (WSSchaltung), every other one in the group scheme
 * (GSSchaltung). After ";" follow the drawing parameters: arrows (UR1, Ie, Ua, Ue=x), renames
 * (R1:Rv, R:X) and "u" for underlined names.
 */
public class GSParser extends ZPParser {

	public GSParser() {
		super();
		parser.addSeparator(",", 1, null, "trennt die Zweipole der Kettenschaltung: Quelle, je Abschnitt Längs-, Quer- und Rückleiter-Zweipol; ein leerer Platz ist ein Draht")
				.setHelpText("<p>Kettenschaltung, z.B. <code>U1,R1,R2*C1,,R3</code>: zuerst die Quelle (leer: Eingangsklemmen Ue), "
						+ "dann je Abschnitt Längs-, Quer- und Rückleiter-Zweipol; nach <code>;</code> Pfeile (<code>UR1,Ie,Ua</code>), "
						+ "Umbenennungen (<code>R1:Rv</code>) und <code>u</code> für unterstrichene Namen.</p>");
	}

	/** Reads the circuit and its parameters (after ";") */
	public Schaltung parseSchaltung(String config) throws Exception {
		// Without ";" params holds only the circuit; params[0] goes to setSchaltungsParameter
		// together with the arrow parameters.
		String[] params = config.split(";");
		Element e = parser.parse(params[0]);
		// The part list of a group-scheme build decides the kind of circuit. With an AC source the
		// same parsed element is built again as WSSchaltung.
		Schaltung ret = new GSSchaltung(e);
		for (Zweipol zx : ret.getBauteilListe())
			if (zx instanceof ZPParser.ZPUw || zx instanceof ZPParser.ZPUwR) {
				ret = new WSSchaltung(e);
				break;
			}
		// Parameters are applied only to the circuit that is returned.
		ret.setSchaltungsParameter(params);
		return ret;
	}
}
