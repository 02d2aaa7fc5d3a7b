// Replacement for the unavailable library class at.letto.math.calculate.CalcDoubleEinheit: written from its callers.
package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

/** reelle Zahl mit Einheit, z.B. 12 mA; toDouble liefert den SI-Wert */
public class CalcDoubleEinheit extends CalcPhysical {

    private final double wert;

    /** Wert in der angegebenen Einheit */
    public CalcDoubleEinheit(double wert, Einheit einheit) {
        super(einheit == null ? Einheit.EINS : einheit);
        this.wert = wert;
    }

    /** Wert in der angegebenen Einheit, z.B. (12, "mA") */
    public CalcDoubleEinheit(double wert, String einheit) { this(wert, Einheit.parseEinheit(einheit)); }

    /** der SI-Wert si in der Einheit einheit */
    public static CalcDoubleEinheit ofSI(double si, Einheit einheit) { return new CalcDoubleEinheit(einheit.SIwertToWert(si), einheit); }

    @Override public double toDouble() { return einheit.wertToSIwert(wert); }

    @Override
    public String format(ZielEinheit ze, PrintPrecision pp, boolean tex) { return formatReal(toDouble(), einheit, ze, pp, tex); }

    @Override public boolean equals(Object o) {
        return o instanceof CalcDoubleEinheit && Double.compare(((CalcDoubleEinheit) o).wert, wert) == 0 && ((CalcDoubleEinheit) o).einheit.equals(einheit);
    }

    @Override public int hashCode() { return Double.hashCode(wert) * 31 + einheit.hashCode(); }
}
