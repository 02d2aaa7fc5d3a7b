// Replacement for the unavailable library class at.letto.math.calculate.CalcComplexEinheit: written from its callers.
package at.letto.math.calculate;

import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

/** komplexe Zahl mit Einheit, z.B. (3+4j) V; toComplex liefert den SI-Wert */
public class CalcComplexEinheit extends CalcPhysical {

    private final Complex wert;
    private final ZielEinheit.COMPLEXMODE form;

    /** Wert in der angegebenen Einheit */
    public CalcComplexEinheit(Complex wert, Einheit einheit) { this(wert, einheit, ZielEinheit.COMPLEXMODE.KARTESISCH); }

    public CalcComplexEinheit(Complex wert, Einheit einheit, ZielEinheit.COMPLEXMODE form) {
        super(einheit == null ? Einheit.EINS : einheit);
        this.wert = wert;
        this.form = form == null || form == ZielEinheit.COMPLEXMODE.ALL ? ZielEinheit.COMPLEXMODE.KARTESISCH : form;
    }

    /** der SI-Wert si in der Einheit einheit */
    public static CalcComplexEinheit ofSI(Complex si, Einheit einheit, ZielEinheit.COMPLEXMODE form) {
        return new CalcComplexEinheit(si.div(einheit.getFaktor()), einheit, form);
    }

    /** Darstellung der Eingabe: KARTESISCH, POLAR oder EXP */
    public ZielEinheit.COMPLEXMODE getForm() { return form; }

    @Override public Complex toComplex() { return wert.mul(einheit.getFaktor()); }

    @Override
    public double toDouble() {
        if (wert.getImag() != 0) throw new ArithmeticException("komplexe Zahl: " + this);
        return einheit.wertToSIwert(wert.getReal());
    }

    @Override
    public String format(ZielEinheit ze, PrintPrecision pp, boolean tex) { return formatComplex(toComplex(), einheit, form, ze, pp, tex); }

    @Override public boolean equals(Object o) {
        return o instanceof CalcComplexEinheit && ((CalcComplexEinheit) o).wert.equals(wert) && ((CalcComplexEinheit) o).einheit.equals(einheit);
    }

    @Override public int hashCode() { return wert.hashCode() * 31 + einheit.hashCode(); }
}
