// Replacement for the unavailable library class at.letto.math.calculate.CalcLong: written from its callers.
package at.letto.math.calculate;

import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

/** ganze Zahl */
public class CalcLong extends CalcNumber {

    public static final CalcLong NULL = new CalcLong(0);

    private final long wert;

    public CalcLong(long wert) { this.wert = wert; }

    @Override public long toLong() { return wert; }

    @Override public double toDouble() { return wert; }

    @Override public boolean isNull() { return wert == 0; }

    @Override
    public String format(ZielEinheit ze, PrintPrecision pp, boolean tex) {
        if (ze != null) {
            switch (ze.getMode()) {
                case HEX: return (tex ? "\\mathrm{0x" : "0x") + Long.toHexString(wert).toUpperCase() + (tex ? "}" : "");
                case BIN: return (tex ? "\\mathrm{0b" : "0b") + Long.toBinaryString(wert) + (tex ? "}" : "");
                case IP: return CalcString.ipToString(wert);
                default:
                    if (ze.getEinheit() != null) return formatReal(wert, null, ze, pp, tex);
            }
        }
        return Long.toString(wert);
    }

    @Override public boolean equals(Object o) { return o instanceof CalcLong && ((CalcLong) o).wert == wert; }

    @Override public int hashCode() { return Long.hashCode(wert); }
}
