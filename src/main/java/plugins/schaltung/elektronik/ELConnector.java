package plugins.schaltung.elektronik;

import java.util.Vector;

/** The lines at one side of an element: its signals and the rails all elements share. */
public class ELConnector {

	public Connector gnd = new Connector("0");
	public Connector Upos = new Connector("pos");
	public Connector Uneg = new Connector("neg");
	public Vector<Connector> power = new Vector<Connector>();
	public Vector<Connector> signal = new Vector<Connector>();

	public ELConnector() {
	}

	/** the rails of c, no signals */
	public ELConnector(ELConnector c) {
		// The same Connector objects and power vector are shared, so changing view or position of
		// a rail affects every element that holds it. The signal list starts empty.
		gnd = c.gnd;
		Upos = c.Upos;
		Uneg = c.Uneg;
		power = c.power;
	}
}
