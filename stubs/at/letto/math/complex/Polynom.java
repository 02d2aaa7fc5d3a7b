// Replacement for the unavailable library class at.letto.math.complex.Polynom: written from its callers.
package at.letto.math.complex;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.analysis.solvers.LaguerreSolver;

/**
 * Polynom mit reellen Koeffizienten in einer Variablen (z.B. s). Die Koeffizienten stehen
 * aufsteigend: {a0,a1,a2} ist a0+a1*s+a2*s^2. Die Rechnung macht commons-math3.
 */
public class Polynom implements Cloneable, java.io.Serializable {

    private final String var;
    private final PolynomialFunction p;

    /** konstantes Polynom c */
    public Polynom(String var, double c) { this(var, new double[]{c}); }
    /** Polynom aus den aufsteigenden Koeffizienten a0, a1, ... */
    public Polynom(String var, double[] a) {
        this.var = var;
        this.p = new PolynomialFunction(a.length == 0 ? new double[]{0.0} : a);
    }
    private Polynom(String var, PolynomialFunction p) { this.var = var; this.p = p; }

    public String getVar() { return var; }
    /** aufsteigende Koeffizienten (Kopie) */
    public double[] getKoeffizienten() { return p.getCoefficients(); }
    public int getGrad() { return p.degree(); }
    /** true wenn alle Koeffizienten 0 sind */
    public boolean isnull() { return p.degree() == 0 && p.getCoefficients()[0] == 0.0; }

    public Polynom add(Polynom q) { return new Polynom(var, p.add(q.p)); }
    public Polynom sub(Polynom q) { return new Polynom(var, p.subtract(q.p)); }
    public Polynom mul(Polynom q) { return new Polynom(var, p.multiply(q.p)); }
    public Polynom mul(double d) {
        double[] a = p.getCoefficients();
        for (int i = 0; i < a.length; i++) a[i] *= d;
        return new Polynom(var, a);
    }

    /** komplexer Wert an der Stelle x (Horner) */
    public Complex cwert(Complex x) {
        double[] a = p.getCoefficients();
        Complex r = new Complex(a[a.length-1]);
        for (int i = a.length-2; i >= 0; i--) r = r.mul(x).add(a[i]);
        return r;
    }

    /** alle (komplexen) Nullstellen, bei Polynomen vom Grad 0 keine */
    public List<Complex> nullstellen() {
        List<Complex> ret = new ArrayList<>();
        if (p.degree() < 1) return ret;
        for (org.apache.commons.math3.complex.Complex c : new LaguerreSolver().solveAllComplex(p.getCoefficients(), 0.0))
            ret.add(Complex.of(c));
        return ret;
    }

    /** Polynom k*(x-r1)*(x-r2)*... aus Nullstellen; konjugiert komplexe Paare geben reelle Koeffizienten */
    public static Polynom ausNullstellen(String var, double k, List<Complex> r) {
        Complex[] a = {Complex.ONE};
        for (Complex x : r) {
            Complex[] b = new Complex[a.length+1];
            b[a.length] = a[a.length-1];
            b[0] = a[0].mul(x).neg();
            for (int i = 1; i < a.length; i++) b[i] = a[i-1].sub(a[i].mul(x));
            a = b;
        }
        double[] d = new double[a.length];
        for (int i = 0; i < a.length; i++) d[i] = k * a[i].getReal();
        return new Polynom(var, d);
    }

    @Override public Polynom clone() { return new Polynom(var, p.getCoefficients()); }

    @Override public boolean equals(Object o) { return o instanceof Polynom && p.equals(((Polynom)o).p); }
    @Override public int hashCode() { return p.hashCode(); }

    /** Maxima-Schreibweise mit fallenden Potenzen, z.B. 4.0*s^2+2.0*s+1.0 */
    @Override public String toString() {
        double[] a = p.getCoefficients();
        StringBuilder sb = new StringBuilder();
        for (int i = a.length-1; i >= 0; i--) {
            if (a[i] == 0.0 && (i > 0 || sb.length() > 0)) continue;
            if (sb.length() > 0) sb.append(a[i] < 0 ? "-" : "+");
            else if (a[i] < 0) sb.append("-");
            double b = Math.abs(a[i]);
            if (i == 0) sb.append(b);
            else sb.append(b == 1.0 ? "" : b + "*").append(var).append(i > 1 ? "^" + i : "");
        }
        return sb.toString();
    }
}
