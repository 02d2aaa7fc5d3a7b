package plugins.schaltung.zweipol;

/**
 * Bridge BS(Z0,Z1,Z2,Z3,Z4): Z0-Z1 upper and Z2-Z3 lower branch between the terminals, Z4
 * connects their middle points.
 */
public class ZPBruecke extends Zweipol {

	public ZPBruecke(Zweipol... z) {
		type = ZPType.BRUECKE;
		// The order of the parts fixes their place in the bridge. The reductions replace each part
		// in place and never unwrap or merge the bridge.
		for (Zweipol x : z) Z.add(x);
	}

	@Override
	public Zweipol reduceDraht() {
		for (int i = 0; i < Z.size(); i++) Z.set(i, Z.get(i).reduceDraht());
		return this;
	}

	@Override
	public Zweipol reduceSerPar() {
		for (int i = 0; i < Z.size(); i++) Z.set(i, Z.get(i).reduceSerPar());
		return this;
	}
}
