// Replacement for the unavailable library class at.letto.math.calculate.CalcToleranz: written from its callers.
package at.letto.math.calculate;

import at.letto.math.Werte;
import at.letto.math.complex.Complex;

import java.io.Serializable;

/**
 * Toleranz beim Vergleich von Zahlen: relativ (Anteil des Sollwerts) oder absolut (in SI).
 * Als Text: "1%" oder "0.01" relativ, "±0.5", "+-0.5mA" absolut, "" der Standard 1%.
 */
public class CalcToleranz implements Serializable {

    public enum TOLERANZMODE { RELATIV, ABSOLUT }

    private final TOLERANZMODE mode;
    private final double toleranz;

    /** relative Toleranz 1% */
    public CalcToleranz() { this(TOLERANZMODE.RELATIV, 0.01); }

    public CalcToleranz(TOLERANZMODE mode, double toleranz) {
        this.mode = mode;
        this.toleranz = Math.abs(toleranz);
    }

    /** liest eine Toleranz wie "1%", "0.5‰", "0.01", "±0.1", "+-2mA"; NumberFormatException bei ungültigem Text */
    public CalcToleranz(String s) {
        s = s == null ? "" : s.trim().replace(',', '.');
        if (s.isEmpty()) { mode = TOLERANZMODE.RELATIV; toleranz = 0.01; return; }
        if (s.startsWith("±") || s.startsWith("+-")) {
            mode = TOLERANZMODE.ABSOLUT;
            toleranz = Math.abs(Werte.parseWert(s.substring(s.startsWith("±") ? 1 : 2)));
        } else if (s.endsWith("%")) {
            mode = TOLERANZMODE.RELATIV;
            toleranz = Math.abs(Double.parseDouble(s.substring(0, s.length() - 1).trim()) / 100);
        } else if (s.endsWith("\u2030")) {
            mode = TOLERANZMODE.RELATIV;
            toleranz = Math.abs(Double.parseDouble(s.substring(0, s.length() - 1).trim()) / 1000);
        } else {
            mode = TOLERANZMODE.RELATIV;
            toleranz = Math.abs(Double.parseDouble(s));
        }
    }

    /** der Anteil (relativ) oder der SI-Wert (absolut) */
    public double getToleranz() { return toleranz; }

    /** true wenn ist innerhalb der Toleranz um soll liegt */
    public boolean equals(double soll, double ist) {
        if (soll == ist) return true;
        if (Double.isNaN(soll) || Double.isNaN(ist)) return false;
        return Math.abs(soll - ist) <= grenze(Math.abs(soll));
    }

    /** true wenn ist innerhalb der Toleranz um soll liegt (Abstand in der komplexen Ebene) */
    public boolean equals(Complex soll, Complex ist) {
        if (soll.equals(ist)) return true;
        if (soll.isNaN() || ist.isNaN()) return false;
        return soll.sub(ist).getAbs() <= grenze(soll.getAbs());
    }

    private double grenze(double betrag) { return mode == TOLERANZMODE.ABSOLUT ? toleranz : toleranz * betrag; }

    /** gespeicherte Form, lesbar mit {@link #CalcToleranz(String)} */
    @Override
    public String toString() {
        return mode == TOLERANZMODE.ABSOLUT ? "±" + Werte.doubleToString(toleranz) : Werte.doubleToString(toleranz * 100) + "%";
    }
}
