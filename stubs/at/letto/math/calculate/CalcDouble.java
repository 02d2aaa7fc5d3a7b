// Replacement for the unavailable library class at.letto.math.calculate.CalcDouble: written from its callers.
package at.letto.math.calculate;

import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

/** reelle Gleitkommazahl */
public class CalcDouble extends CalcNumber {

    private final double wert;

    public CalcDouble(double wert) { this.wert = wert; }

    @Override public double toDouble() { return wert; }

    @Override public boolean isNull() { return wert == 0; }

    @Override
    public String format(ZielEinheit ze, PrintPrecision pp, boolean tex) { return formatReal(wert, null, ze, pp, tex); }

    @Override public boolean equals(Object o) { return o instanceof CalcDouble && Double.compare(((CalcDouble) o).wert, wert) == 0; }

    @Override public int hashCode() { return Double.hashCode(wert); }
}
