package plugins.schaltung.zweipol;

import at.letto.math.Werte;
import at.letto.math.complex.Complex;
import at.letto.math.parser.parse.ParseableClass;

/**
 * A part written as letter(s) and index, e.g. R1, C2, L, U1(10), R3(?): its value is a variable of
 * the question (origin name), a fixed value given in brackets, or asked for ("?").
 */
public class ZPObjektVariable extends Zweipol {

	/** the ZPVariable the part was written with, null for a part without index */
	public ParseableClass argument;
	/** fixed value as written, e.g. "4.7k", null if the value comes from the question */
	protected String fixwert;
	protected String index;
	protected boolean gesucht;

	public ZPObjektVariable(ZPType type, String index, ParseableClass argument, String fixwert, boolean gesucht) {
		this.type = type;
		// A null index is kept as "", so getIndex never returns null.
		this.index = index == null ? "" : index;
		this.argument = argument;
		this.fixwert = fixwert;
		this.gesucht = gesucht;
		// ZPParser.bauteil turns a NumberFormatException thrown here into a parser error that
		// names the value.
		if (fixwert != null) BTwert = Werte.parseWert(fixwert);
		// Only a Z part also gets a complex value, built from BTwert.
		if (fixwert != null && type == ZPType.Z) CZg = new Complex(BTwert);
	}

	/**
	 * A part is shared by the copies of a circuit (Schaltung.ZpRed is a reduced copy of Zp), so
	 * the values set on the parts of the circuit hold in its copies too.
	 */
	@Override
	public Zweipol clone() {
		return this;
	}

	public String getIndex() { return index; }

	public void setIndex(int i) { index = "" + i; }

	public String getFixwert() { return fixwert; }

	public boolean isGesucht() { return gesucht; }

	/** TeX name: U_{Q1}, I_{Q2} for sources, else the first letter with the rest as index, R_{1} */
	public String getTexBezeichner() {
		if (type == ZPType.UQ) return "U_{" + name + "}";
		if (type == ZPType.IQ) return "I_{" + name + "}";
		// Only the first letter stays outside the index: "LED1" gives L_{ED1}, and a one-letter
		// name such as "L" is unchanged.
		return name.length() > 1 ? name.substring(0, 1) + "_{" + name.substring(1) + "}" : name;
	}
}
