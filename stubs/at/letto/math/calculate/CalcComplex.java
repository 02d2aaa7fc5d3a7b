// Replacement for the unavailable library class at.letto.math.calculate.CalcComplex: written from its callers.
package at.letto.math.calculate;

import at.letto.math.complex.Complex;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

/** komplexe Zahl; form merkt sich, in welcher Darstellung sie eingegeben wurde */
public class CalcComplex extends CalcNumber {

    private final Complex wert;
    private final ZielEinheit.COMPLEXMODE form;

    public CalcComplex(Complex wert) { this(wert, ZielEinheit.COMPLEXMODE.KARTESISCH); }

    public CalcComplex(Complex wert, ZielEinheit.COMPLEXMODE form) {
        this.wert = wert;
        this.form = form == null || form == ZielEinheit.COMPLEXMODE.ALL ? ZielEinheit.COMPLEXMODE.KARTESISCH : form;
    }

    public CalcComplex(double re, double im) { this(new Complex(re, im)); }

    /** Darstellung der Eingabe: KARTESISCH, POLAR oder EXP */
    public ZielEinheit.COMPLEXMODE getForm() { return form; }

    @Override public Complex toComplex() { return wert; }

    @Override
    public double toDouble() {
        if (wert.getImag() != 0) throw new ArithmeticException("komplexe Zahl: " + this);
        return wert.getReal();
    }

    @Override
    public String format(ZielEinheit ze, PrintPrecision pp, boolean tex) { return formatComplex(wert, null, form, ze, pp, tex); }

    @Override public boolean equals(Object o) { return o instanceof CalcComplex && ((CalcComplex) o).wert.equals(wert); }

    @Override public int hashCode() { return wert.hashCode(); }
}
