package plugins.schaltung.zweipol;

import java.util.Vector;

/** Series circuit of its parts, written a+b */
public class ZPSerie extends Zweipol {

	public ZPSerie(String name, Zweipol... z) {
		this.name = name;
		type = ZPType.SERIE;
		for (Zweipol x : z) Z.add(x);
	}

	/** Wires in series are left out; a series of one part is that part, of none a wire. */
	@Override
	public Zweipol reduceDraht() {
		Vector<Zweipol> n = new Vector<Zweipol>();
		for (Zweipol x : Z) {
			x = x.reduceDraht();
			if (!(x instanceof ZPDraht)) n.add(x);
		}
		Z = n;
		if (Z.size() == 0) return new ZPDraht();
		return Z.size() == 1 ? Z.get(0) : this;
	}

	/** Series inside the series are merged into it. */
	@Override
	public Zweipol reduceSerPar() {
		Vector<Zweipol> n = new Vector<Zweipol>();
		for (Zweipol x : Z) {
			x = x.reduceSerPar();
			// Wires stay here, since only reduceDraht removes them. One level of merging is enough
			// because x is already reduced: R1+(R2+(R3+R4)) gives four parts once the brackets are
			// gone.
			if (x instanceof ZPSerie) n.addAll(x.Z);
			else n.add(x);
		}
		Z = n;
		// An empty series is returned as it is.
		return Z.size() == 1 ? Z.get(0) : this;
	}
}
