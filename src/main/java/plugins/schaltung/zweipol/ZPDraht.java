package plugins.schaltung.zweipol;

/** Wire: an empty place of a circuit list; it has no name */
public class ZPDraht extends Zweipol {

	/**
	 * reduceDraht of a series drops wires, and BS fills an empty argument with one.
	 */
	public ZPDraht() {
		type = ZPType.Draht;
	}
}
