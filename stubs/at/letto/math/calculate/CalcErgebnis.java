// Replacement for the unavailable library class at.letto.math.calculate.CalcErgebnis: written from its callers.
package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;

import java.io.Serializable;

/**
 * Ergebnis einer Berechnung: Zahl (mit oder ohne Einheit), Text, Wahrheitswert, Vektor, Matrix,
 * symbolischer Ausdruck oder Fehler. Zahlenwerte mit Einheit liefern toDouble/toComplex in SI.
 */
public abstract class CalcErgebnis implements Serializable {

    static final PrintPrecision GENAU = new PrintPrecision(PrintPrecision.PRECISIONMODE.NORMAL, 10);

    /** berechnet einen Ausdruck ohne Variable; Fehler ergeben einen {@link CalcError} */
    public static CalcErgebnis parse(String s, CalcParams cp) { return Calculate.calculate(s, null, cp); }

    /** der Zahlenwert (in SI); ArithmeticException, wenn das Ergebnis keine reelle Zahl ist */
    public double toDouble() { throw new ArithmeticException("keine reelle Zahl: " + this); }

    /** der gerundete Zahlenwert */
    public long toLong() { return Math.round(toDouble()); }

    /** der Zahlenwert als komplexe Zahl (in SI) */
    public Complex toComplex() { return new Complex(toDouble()); }

    /** true wenn das Ergebnis eine Zahl ist oder sich ohne Variable zu einer berechnen lässt */
    public boolean isNumeric() { return false; }

    /** true wenn der Wert 0 ist */
    public boolean isNull() { return false; }

    /** die Dimension des Wertes */
    public RechenEinheit getRechenEinheit() { return RechenEinheitNumeric.EINS; }

    /** die Einheit, mit der der Wert angegeben wurde, {@link Einheit#EINS} ohne Einheit */
    public Einheit getOriginalEinheit() { return Einheit.EINS; }

    /** setzt die Variablen ein und berechnet so weit, wie es cp verlangt */
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) { return this; }

    /** Text ohne Anführungszeichen */
    public String toStringUnquoted() { return toString(); }

    /**
     * Darstellung als Text oder TeX
     * @param ze Zieleinheit oder null
     */
    public abstract String format(ZielEinheit ze, PrintPrecision pp, boolean tex);

    @Override public String toString() { return format(null, GENAU, false); }

    public String toString(PrintPrecision pp) { return format(null, pp, false); }

    public String toString(ZielEinheit ze) { return format(ze, ze.getPrintPrec(), false); }

    public String toTex() { return format(null, new PrintPrecision(), true); }

    public String toTex(PrintPrecision pp) { return format(null, pp, true); }

    public String toTex(ZielEinheit ze) { return format(ze, ze.getPrintPrec(), true); }

    /** Vergleich zweier komplexer Zahlen mit Toleranz */
    public static boolean equals(Complex a, Complex b, CalcToleranz t) {
        return (t == null ? new CalcToleranz() : t).equals(a, b);
    }
}
