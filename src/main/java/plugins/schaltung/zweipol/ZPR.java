/*
 * Resistor part: a ZPObjektVariable fixed to type R, built by ZPParser for the letter R.
 */
package plugins.schaltung.zweipol;

import at.letto.math.parser.parse.ParseableClass;

/** Resistor R */
public class ZPR extends ZPObjektVariable {

	public ZPR(String index, ParseableClass argument, String fixwert, boolean gesucht) {
		super(ZPType.R, index, argument, fixwert, gesucht);
	}
}
