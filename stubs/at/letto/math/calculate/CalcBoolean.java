// Replacement for the unavailable library class at.letto.math.calculate.CalcBoolean: written from its callers.
package at.letto.math.calculate;

import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

/** Wahrheitswert */
public class CalcBoolean extends CalcErgebnis {

    private final boolean wert;

    public CalcBoolean(boolean wert) { this.wert = wert; }

    public boolean toBoolean() { return wert; }

    @Override public double toDouble() { return wert ? 1 : 0; }

    @Override public boolean isNull() { return !wert; }

    @Override
    public String format(ZielEinheit ze, PrintPrecision pp, boolean tex) {
        return tex ? "\\mathrm{" + wert + "}" : Boolean.toString(wert);
    }

    @Override public boolean equals(Object o) { return o instanceof CalcBoolean && ((CalcBoolean) o).wert == wert; }

    @Override public int hashCode() { return Boolean.hashCode(wert); }
}
