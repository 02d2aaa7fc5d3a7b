// Replacement for the unavailable library class at.letto.math.calculate.CalcRational: written from its callers.
package at.letto.math.calculate;

import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;
import org.apache.commons.math3.util.ArithmeticUtils;

/** Bruch z/n mit ganzem Zähler und positivem Nenner, nicht unbedingt gekürzt */
public class CalcRational extends CalcNumber {

    private final long z, n;

    /** die ganze Zahl z als Bruch z/1 */
    public CalcRational(long z) { this(z, 1); }

    public CalcRational(long z, long n) {
        if (n == 0) throw new ArithmeticException("Division durch 0");
        this.z = n < 0 ? -z : z;
        this.n = Math.abs(n);
    }

    public long getZ() { return z; }

    public long getN() { return n; }

    /** der gekürzte Bruch; bei OPTMODE NONE oder ORDER bleibt er unverändert */
    public CalcRational kuerzen(CalcParams cp) {
        if (cp != null && (cp.optmode == ZielEinheit.OPTMODE.NONE || cp.optmode == ZielEinheit.OPTMODE.ORDER)) return this;
        long g = ArithmeticUtils.gcd(z, n);
        return g <= 1 ? this : new CalcRational(z / g, n / g);
    }

    @Override public double toDouble() { return (double) z / n; }

    @Override public boolean isNull() { return z == 0; }

    @Override
    public String format(ZielEinheit ze, PrintPrecision pp, boolean tex) {
        if (ze != null && ze.getEinheit() != null) return formatReal(toDouble(), null, ze, pp, tex);
        if (n == 1) return Long.toString(z);
        String v = z < 0 ? "-" : "";
        long az = Math.abs(z);
        if (ze != null && ze.getPrintMode() == ZielEinheit.PRINTMODE.FRAC && az > n) {
            String g = v + az / n;
            if (az % n == 0) return g;
            return g + (tex ? "\\frac{" + az % n + "}{" + n + "}" : " " + az % n + "/" + n);
        }
        return tex ? v + "\\frac{" + az + "}{" + n + "}" : z + "/" + n;
    }

    @Override public boolean equals(Object o) { return o instanceof CalcRational && ((CalcRational) o).z == z && ((CalcRational) o).n == n; }

    @Override public int hashCode() { return Long.hashCode(z) * 31 + Long.hashCode(n); }
}
