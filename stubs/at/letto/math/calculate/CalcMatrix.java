// Replacement for the unavailable library class at.letto.math.calculate.CalcMatrix: written from its callers.
package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

import java.util.Arrays;

/** Matrix aus Rechenergebnissen, als Text [[a,b],[c,d]] */
public class CalcMatrix extends CalcErgebnis {

    private final CalcErgebnis[][] werte;

    /** Zeilen gleicher Länge */
    public CalcMatrix(CalcErgebnis[][] werte) {
        this.werte = new CalcErgebnis[werte.length][];
        for (int i = 0; i < werte.length; i++) {
            if (werte[i].length != werte[0].length) throw new ArithmeticException("Matrixzeilen haben verschiedene Längen");
            this.werte[i] = werte[i].clone();
        }
    }

    public int getZeilen() { return werte.length; }

    public int getSpalten() { return werte.length == 0 ? 0 : werte[0].length; }

    public CalcErgebnis get(int z, int s) { return werte[z][s]; }

    @Override
    public boolean isNumeric() {
        for (CalcErgebnis[] z : werte) for (CalcErgebnis e : z) if (!e.isNumeric()) return false;
        return true;
    }

    @Override
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
        CalcErgebnis[][] r = new CalcErgebnis[werte.length][];
        for (int i = 0; i < r.length; i++) {
            r[i] = new CalcErgebnis[werte[i].length];
            for (int j = 0; j < r[i].length; j++) r[i][j] = werte[i][j].optimize(vars, cp);
        }
        return new CalcMatrix(r);
    }

    @Override
    public String format(ZielEinheit ze, PrintPrecision pp, boolean tex) {
        StringBuilder sb = new StringBuilder(tex ? "\\begin{pmatrix}" : "[");
        for (int i = 0; i < werte.length; i++) {
            sb.append(i > 0 ? (tex ? "\\\\" : ",") : "").append(tex ? "" : "[");
            for (int j = 0; j < werte[i].length; j++) sb.append(j > 0 ? (tex ? "&" : ",") : "").append(werte[i][j].format(ze, pp, tex));
            sb.append(tex ? "" : "]");
        }
        return sb.append(tex ? "\\end{pmatrix}" : "]").toString();
    }

    @Override public boolean equals(Object o) { return o instanceof CalcMatrix && Arrays.deepEquals(((CalcMatrix) o).werte, werte); }

    @Override public int hashCode() { return Arrays.deepHashCode(werte); }
}
