package plugins.schaltung.elektronik;

import at.letto.math.parser.Element;
import at.letto.math.parser.FormelParserException;

import plugins.schaltung.zweipol.ZPParser;

/**
 * Reads electronic circuits: a chain of stages separated by ",", e.g. "VP(R1,C1),OPN(R2,R3)", the
 * parts written as for two-poles; after ";" the arrow parameters ("U" at the input, "Ua" after the
 * first stage, "Ue=x" renames a line, "din").
 */
public class ELParser extends ZPParser {

	/**
	 * The stages are added to the two-pole parser, so parts inside a stage use the two-pole
	 * syntax.
	 */
	public ELParser() {
		super();
		parser.addFunktion("VP", e -> stufe(ELElement.ELTYPE.VP, e), "Vierpol VP(Zl,Zq): Zl in der Leitung, Zq gegen Masse")
				.addFunktion("OPI", e -> stufe(ELElement.ELTYPE.OPI, e), "invertierender Verstärker OPI(R1,R2): Ua=-R2/R1*Ue")
				.addFunktion("OPN", e -> stufe(ELElement.ELTYPE.OPN, e), "nichtinvertierender Verstärker OPN(R1,R2): R1 gegen Masse, Ua=(1+R2/R1)*Ue")
				.setHelpText("<p>Elektronikschaltung als Kette von Stufen, z.B. <code>VP(R1,C1),OPN(R2,R3)</code>; Eingang Ue, Ausgang Ua; "
						+ "nach <code>;</code> die Pfeile: <code>U</code>/<code>I</code> am Eingang, <code>Ua</code> nach der ersten Stufe, "
						+ "<code>UR1</code>, <code>Ue=x</code> benennt um.</p>");
	}

	private static ELElement stufe(ELElement.ELTYPE typ, Element e) throws FormelParserException {
		// Anything other than exactly two two-poles is rejected, and the error carries the
		// position of the stage.
		if (e.getArguments().size() != 2) throw new FormelParserException(e.getText() + " braucht 2 Zweipole", e.getPos());
		return new ELElement(typ, zweipol(e.getArgument(0)), zweipol(e.getArgument(1)));
	}

	/** Reads the circuit and its arrow parameters (after ";") */
	public ELSchaltung parseELSchaltung(String config) throws Exception {
		// params[0] is the chain of stages. The whole array, circuit text included, goes to
		// setSchaltungsParameter.
		String[] params = config.split(";");
		ELSchaltung ret = new ELSchaltung(parser.parse(params[0]));
		ret.setSchaltungsParameter(params);
		return ret;
	}
}
