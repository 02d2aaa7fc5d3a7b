package plugins.schaltung.zweipol;

import at.letto.math.parser.Element;
import at.letto.math.parser.FormelParserException;
import at.letto.math.parser.Klammer;
import at.letto.math.parser.Operator;
import at.letto.math.parser.Parser;
import at.letto.math.parser.Variable;
import at.letto.math.parser.Zahl;
import at.letto.math.parser.parse.ParseableClass;

import java.util.ArrayList;
import java.util.List;

import plugins.schaltung.zweipol.Zweipol.ZPType;

/**
 * Reads two-pole circuits: parts are letters with an index (R1, C2, L, U1 …), "+" joins them in
 * series, "*" in parallel ("*" binds stronger, so R1+C1*(R2+L1) is R1 in series with C1 parallel
 * to R2+L1), brackets group. R1(4.7k) gives a part a fixed value, R1? marks it as asked for,
 * BS(Z0,Z1,Z2,Z3,Z4) is a bridge. After ";" follow the arrow parameters of the drawing, e.g.
 * "R1+C1;UR1,IC1".
 */
public class ZPParser {

	/** Voltage source U (DC) */
	public static class ZPU extends ZPObjektVariable {
		public ZPU(String index, ParseableClass argument, String fixwert, boolean gesucht) {
			super(ZPType.UQ, index, argument, fixwert, gesucht);
		}
	}

	/** Voltage source U, reversed */
	public static class ZPUR extends ZPObjektVariable {
		public ZPUR(String index, ParseableClass argument, String fixwert, boolean gesucht) {
			super(ZPType.UQ, index, argument, fixwert, gesucht);
			reverse = true;
		}
	}

	/** AC voltage source */
	public static class ZPUw extends ZPObjektVariable {
		public ZPUw(String index, ParseableClass argument, String fixwert, boolean gesucht) {
			super(ZPType.UQ, index, argument, fixwert, gesucht);
			mode = 2;
		}
	}

	/** AC voltage source, reversed */
	public static class ZPUwR extends ZPObjektVariable {
		public ZPUwR(String index, ParseableClass argument, String fixwert, boolean gesucht) {
			super(ZPType.UQ, index, argument, fixwert, gesucht);
			mode = 2;
			reverse = true;
		}
	}

	/** Current source I */
	public static class ZPI extends ZPObjektVariable {
		public ZPI(String index, ParseableClass argument, String fixwert, boolean gesucht) {
			super(ZPType.IQ, index, argument, fixwert, gesucht);
		}
	}

	/** Current source I, reversed */
	public static class ZPIR extends ZPObjektVariable {
		public ZPIR(String index, ParseableClass argument, String fixwert, boolean gesucht) {
			super(ZPType.IQ, index, argument, fixwert, gesucht);
			reverse = true;
		}
	}

	/** Letters of the parts, longer ones first so that "LL1" is no coil; ZPType null: a source */
	private static final Object[][] BAUTEILE = {
			{ "UwR", null, "Wechselspannungsquelle, umgekehrt" }, { "LED", ZPType.LED, "Leuchtdiode" },
			{ "NTC", ZPType.NTC, "Heißleiter" }, { "PTC", ZPType.PTC, "Kaltleiter" }, { "VDR", ZPType.VDR, "Varistor" },
			{ "Uw", null, "Wechselspannungsquelle" }, { "UR", null, "Spannungsquelle, umgekehrt" },
			{ "IR", null, "Stromquelle, umgekehrt" }, { "LL", ZPType.LL, "Leerlauf (offene Klemmen)" },
			{ "KS", ZPType.KS, "Kurzschluss" }, { "KO", ZPType.Oeffner, "Schalter, Öffner" },
			{ "ZD", ZPType.ZDiode, "Z-Diode" }, { "U", null, "Spannungsquelle" }, { "I", null, "Stromquelle" },
			{ "R", ZPType.R, "Widerstand" }, { "L", ZPType.L, "Spule" }, { "C", ZPType.C, "Kondensator" },
			{ "Z", ZPType.Z, "Impedanz (komplexer Wert)" }, { "K", ZPType.Schliesser, "Schalter, Schließer" },
			{ "A", ZPType.Ampere, "Strommesser" }, { "V", ZPType.Volt, "Spannungsmesser" }, { "X", ZPType.LAMP, "Lampe" },
			{ "D", ZPType.Diode, "Diode" } };

	/**
	 * Protected so that a subclass can extend the grammar after super(), as GSParser does with its
	 * separator.
	 */
	protected final Parser parser;

	public ZPParser() {
		StringBuilder bt = new StringBuilder("Bauteile (Buchstaben und Index, z.B. R1, C2, L):");
		for (Object[] b : BAUTEILE) bt.append(" <code>").append(b[0]).append("</code> ").append(b[2]).append(";");
		// Higher priority binds stronger (? 40, * 30, + 20), so "R1+R2*R3?" is R1 in series with
		// R2 parallel to an asked-for R3. A bare name becomes a part through setVariable, a name
		// with brackets through festwert.
		parser = new Parser()
				.addOperator("+", 20, Parser.OPTYPE.INFIX, e -> new ZPSerie("", teile(e)), "Serienschaltung: R1+C1")
				.addOperator("*", 30, Parser.OPTYPE.INFIX, e -> new ZPParallel("", teile(e)), "Parallelschaltung: R1*C1, bindet stärker als +")
				.addOperator("?", 40, Parser.OPTYPE.POSTFIX, ZPParser::gesucht, "gesuchtes Bauteil: R1? (sein Wert wird nicht angegeben)")
				.addSeparator(",", 1, null, "trennt die Argumente")
				.addKlammer("(", ")", e -> new ZPKlammer(zweipol(((Klammer) e).getInhalt())), "Klammer: R1*(R2+L1)")
				.addFunktion("BS", ZPParser::bruecke, "Brückenschaltung BS(Z0,Z1,Z2,Z3,Z4): Z0-Z1 oben, Z2-Z3 unten, Z4 verbindet die Mitten")
				.setVariable(e -> bauteil(e.getText(), e, null), bt.substring(0, bt.length() - 1))
				.setFreieFunktionen(ZPParser::festwert, "Bauteil mit festem Wert: R1(4.7k), U1(10V)")
				.setHelpText("<p>Zweipol, z.B. <code>R1+C1*(R2+L1)</code>; nach <code>;</code> folgen die Pfeile der Schaltung, "
						+ "z.B. <code>UR1,IC1?</code> (? ohne Name, _ unterstrichen, ! mit Wert, / gespiegelt).</p>");
	}

	/** Help on the grammar as HTML */
	public String getHelp() {
		return parser.getHelp();
	}

	/** Reads a two-pole with its arrow parameters (after ";"), brackets removed and names set */
	public Zweipol parseZweipol(String config) throws Exception {
		// The whole params array, circuit text included, goes to setSchaltungsParameter.
		String[] params = config.split(";");
		// Brackets go first: a ZPKlammer is no ZPSerie, so "R1+(R2+R3)" flattens into three parts
		// only after delKlammern.
		Zweipol zp = zweipol(parser.parse(params[0])).delKlammern().reduceSerPar();
		// Names are set before the arrow parameters, which address parts by name, such as UR1.
		zp.setNames();
		zp.getAlleZweipole();
		zp.setSchaltungsParameter(params);
		return zp;
	}

	/** The two-pole of an element, an error for anything else */
	protected static Zweipol zweipol(Element e) throws FormelParserException {
		ParseableClass p = e == null ? null : e.getParseableObject();
		// An empty operand (null) fails here, and so does anything that is no two-pole, such as a
		// number. The error sits at the element's position, or 0 if there is no element.
		if (!(p instanceof Zweipol)) throw new FormelParserException("Zweipol erwartet", e == null ? 0 : e.getPos());
		return (Zweipol) p;
	}

	/** operands of a chain of the same operator, "R1+R2+R3" gives three */
	private static Zweipol[] teile(Element e) throws FormelParserException {
		List<Zweipol> ret = new ArrayList<Zweipol>();
		for (Element a : e.getArguments()) {
			// Only a chain of the same infix operator is flattened. In "R1+R2*R3" the parallel
			// stays one operand, and a bracket is no Operator.
			if (a instanceof Operator && a.getText().equals(e.getText()) && ((Operator) a).isInfix())
				for (Zweipol z : teile(a)) ret.add(z);
			else ret.add(zweipol(a));
		}
		return ret.toArray(new Zweipol[0]);
	}

	private static ParseableClass gesucht(Element e) throws FormelParserException {
		Zweipol z = zweipol(e.getArgument(0));
		// "?" applies only to a single part, so "(R1+R2)?" is an error. "R1(4.7k)?" is both fixed
		// and asked for.
		if (!(z instanceof ZPObjektVariable)) throw new FormelParserException("nur ein Bauteil kann gesucht sein", e.getPos());
		((ZPObjektVariable) z).gesucht = true;
		return z;
	}

	private static ParseableClass bruecke(Element e) throws FormelParserException {
		// Exactly five arguments; one the parser leaves empty (null) becomes a wire.
		if (e.getArguments().size() != 5) throw new FormelParserException("BS braucht 5 Zweipole", e.getPos());
		Zweipol[] z = new Zweipol[5];
		for (int i = 0; i < 5; i++) z[i] = e.getArgument(i) == null ? new ZPDraht() : zweipol(e.getArgument(i));
		return new ZPBruecke(z);
	}

	private static ParseableClass festwert(Element e) throws FormelParserException {
		// Exactly one argument, and it must be a number: "R1(x)" and "R1(1,2)" fail.
		if (e.getArguments().size() != 1 || !(e.getArgument(0) instanceof Zahl))
			throw new FormelParserException("Wert erwartet: " + e.getText() + "(Zahl)", e.getPos());
		// The function name is the part id; the number's text is kept as written as fixwert.
		return bauteil(e.getText(), e, e.getArgument(0).getText());
	}

	/** The part named id (letters and index), with a fixed value or null */
	protected static ZPObjektVariable bauteil(String id, Element e, String fixwert) throws FormelParserException {
		for (Object[] b : BAUTEILE) {
			String pf = (String) b[0];
			// The first matching prefix wins, so an entry must precede all shorter prefixes of it:
			// "UR1" is a reversed source, not U with index "R1". The rest of id is the index,
			// which may be empty ("R") or text ("Rx"). The prefix match is case-sensitive.
			if (!id.startsWith(pf)) continue;
			String index = id.substring(pf.length());
			ZPVariable arg = null;
			// Only a bare name such as R1 carries its Variable, the origin name of the part. A
			// part with a fixed value has argument null.
			if (e instanceof Variable) {
				arg = new ZPVariable();
				arg.parserElement = e;
			}
			try {
				// Sources have no ZPType in the table and get their class here. A new source entry
				// needs its own case, or default builds a part with type null.
				switch (pf) {
				case "U": return new ZPU(index, arg, fixwert, false);
				case "UR": return new ZPUR(index, arg, fixwert, false);
				case "Uw": return new ZPUw(index, arg, fixwert, false);
				case "UwR": return new ZPUwR(index, arg, fixwert, false);
				case "I": return new ZPI(index, arg, fixwert, false);
				case "IR": return new ZPIR(index, arg, fixwert, false);
				case "R": return new ZPR(index, arg, fixwert, false);
				case "LL": return new ZPLL(index);
				default: return new ZPObjektVariable((ZPType) b[1], index, arg, fixwert, false);
				}
			} catch (NumberFormatException ex) {
				throw new FormelParserException("falscher Wert " + fixwert, e.getPos());
			}
		}
		// No prefix matched, e.g. "r1" or "Q1".
		throw new FormelParserException("unbekanntes Bauteil " + id, e.getPos());
	}
}
