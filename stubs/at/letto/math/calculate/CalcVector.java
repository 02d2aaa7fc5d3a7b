// Replacement for the unavailable library class at.letto.math.calculate.CalcVector: written from its callers.
package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

import java.util.Arrays;

/** Vektor aus Rechenergebnissen, als Text [a,b,c] */
public class CalcVector extends CalcErgebnis {

    private final CalcErgebnis[] werte;

    public CalcVector(CalcErgebnis[] werte) { this.werte = werte.clone(); }

    public int size() { return werte.length; }

    public CalcErgebnis get(int i) { return werte[i]; }

    @Override
    public boolean isNumeric() {
        for (CalcErgebnis e : werte) if (!e.isNumeric()) return false;
        return true;
    }

    @Override
    public boolean isNull() {
        for (CalcErgebnis e : werte) if (!e.isNull()) return false;
        return true;
    }

    @Override
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
        CalcErgebnis[] r = new CalcErgebnis[werte.length];
        for (int i = 0; i < r.length; i++) r[i] = werte[i].optimize(vars, cp);
        return new CalcVector(r);
    }

    @Override
    public String format(ZielEinheit ze, PrintPrecision pp, boolean tex) {
        if (ze != null && ze.getPrintMode() == ZielEinheit.PRINTMODE.FRAC && werte.length == 3) {
            long g = werte[0].toLong(), z = Math.abs(werte[1].toLong()), n = werte[2].toLong();
            String s = g != 0 || z == 0 ? Long.toString(g) : werte[1].toLong() < 0 ? "-" : "";
            if (z == 0) return s;
            return s + (tex ? "\\frac{" + z + "}{" + n + "}" : (s.isEmpty() || s.equals("-") ? "" : " ") + z + "/" + n);
        }
        StringBuilder sb = new StringBuilder(tex ? "\\left[" : "[");
        for (int i = 0; i < werte.length; i++) sb.append(i > 0 ? (tex ? ",\\," : ",") : "").append(werte[i].format(ze, pp, tex));
        return sb.append(tex ? "\\right]" : "]").toString();
    }

    @Override public boolean equals(Object o) { return o instanceof CalcVector && Arrays.equals(((CalcVector) o).werte, werte); }

    @Override public int hashCode() { return Arrays.hashCode(werte); }
}
