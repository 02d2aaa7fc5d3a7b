// Replacement for the unavailable library class at.letto.math.complex.Normreihe: written from its callers.
package at.letto.math.complex;

import at.letto.math.Werte;

import java.math.BigDecimal;
import java.math.MathContext;

/** Zahlentexte für Bauteilwerte mit SI-Präfix, wie sie auf Schaltplänen stehen (4.7k, 100n). */
public class Normreihe {

    /** Wert mit 3 gültigen Stellen und SI-Präfix ohne Einheit, z.B. 4700 gibt "4.7k", 1e-7 gibt "100n" */
    public static String w2s(double w) {
        if (w == 0 || Double.isNaN(w) || Double.isInfinite(w)) return w == 0 ? "0" : Double.toString(w);
        BigDecimal b = new BigDecimal(w).round(new MathContext(3));
        int e3 = Math.floorDiv(b.precision() - b.scale() - 1, 3);
        if (e3 < -5 || e3 > 4) return b.stripTrailingZeros().toString();
        return b.movePointLeft(3*e3).stripTrailingZeros().toPlainString() + Werte.prefix(3*e3);
    }

    /**
     * Komplexer Wert mit Einheit: kartesisch ("3V + j4V") wenn kartesisch true ist, sonst in
     * Polarform mit Betrag und Winkel in Grad ("5V ∠ 53.1°").
     */
    public static String w2s(Complex c, String einheit, Boolean kartesisch) {
        if (kartesisch)
            return w2s(c.getReal()) + einheit + (c.getImag() < 0 ? " - j" : " + j") + w2s(Math.abs(c.getImag())) + einheit;
        return w2s(c.getAbs()) + einheit + " \u2220 " + String.format(java.util.Locale.ROOT, "%.1f", c.getArgDeg()) + "\u00b0";
    }
}
