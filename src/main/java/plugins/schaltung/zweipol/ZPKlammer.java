package plugins.schaltung.zweipol;

/** Brackets around one two-pole as written in the definition */
public class ZPKlammer extends Zweipol {

	public ZPKlammer(Zweipol z) {
		type = ZPType.KLAMMER;
		Z.add(z);
	}

	@Override
	public Zweipol reduceDraht() {
		// Only the inner part is reduced. The bracket returns itself, so a one-part bracket is not
		// unwrapped here.
		Z.set(0, Z.get(0).reduceDraht());
		return this;
	}

	@Override
	public Zweipol reduceSerPar() {
		Z.set(0, Z.get(0).reduceSerPar());
		return this;
	}
}
