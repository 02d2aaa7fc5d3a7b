package plugins.schaltung.zweipol;

import java.util.Vector;

/** Parallel circuit of its parts, written a*b */
public class ZPParallel extends Zweipol {

	public ZPParallel(String name, Zweipol... z) {
		this.name = name;
		type = ZPType.PARALLEL;
		for (Zweipol x : z) Z.add(x);
	}

	@Override
	public Zweipol reduceDraht() {
		for (int i = 0; i < Z.size(); i++) Z.set(i, Z.get(i).reduceDraht());
		// Wires are kept in a parallel circuit; only a single remaining part replaces it.
		return Z.size() == 1 ? Z.get(0) : this;
	}

	/** Parallel circuits inside the parallel circuit are merged into it. */
	@Override
	public Zweipol reduceSerPar() {
		Vector<Zweipol> n = new Vector<Zweipol>();
		for (Zweipol x : Z) {
			x = x.reduceSerPar();
			// A bracketed parallel is a ZPKlammer, so it is merged only once the brackets are
			// removed.
			if (x instanceof ZPParallel) n.addAll(x.Z);
			else n.add(x);
		}
		Z = n;
		return Z.size() == 1 ? Z.get(0) : this;
	}
}
