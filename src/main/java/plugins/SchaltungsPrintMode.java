package plugins;

/**
 * How a circuit is drawn: values of the parts, voltage arrows of series and parallel circuits,
 * underlined arrow names; for the chain of an electronic circuit also the index and position of
 * the element being drawn and the common height of all elements. The set-methods return a
 * changed copy, only setPosition changes this mode itself (and returns it).
 */
public class SchaltungsPrintMode implements Cloneable {

	/** Place of an element in the chain of an electronic circuit */
	public enum POSITION { LINKS, MITTE, RECHTS }

	public boolean printWerte;
	public boolean printSerienpfeile;
	public boolean printParallelpfeile;
	public boolean UIunderline;
	public int index = 0;
	public POSITION position = POSITION.MITTE;
	/** common height of the elements in grid units */
	public int Sh = 0;

	public SchaltungsPrintMode(boolean printWerte, boolean printSerienpfeile, boolean printParallelpfeile, boolean UIunderline) {
		this.printWerte = printWerte;
		this.printSerienpfeile = printSerienpfeile;
		this.printParallelpfeile = printParallelpfeile;
		this.UIunderline = UIunderline;
	}

	/**
	 * clone is shallow, but all fields are primitives or an enum, so the copy is independent.
	 */
	private SchaltungsPrintMode copy() {
		try {
			return (SchaltungsPrintMode) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public SchaltungsPrintMode setIndex(int index) {
		SchaltungsPrintMode ret = copy();
		ret.index = index;
		return ret;
	}

	public SchaltungsPrintMode setSh(int Sh) {
		SchaltungsPrintMode ret = copy();
		ret.Sh = Sh;
		return ret;
	}

	public SchaltungsPrintMode setPrintWerte(boolean printWerte) {
		SchaltungsPrintMode ret = copy();
		ret.printWerte = printWerte;
		return ret;
	}

	/**
	 * Unlike the other setters this changes this mode in place, so every holder of it sees the new
	 * position.
	 */
	public SchaltungsPrintMode setPosition(POSITION position) {
		this.position = position;
		return this;
	}
}
