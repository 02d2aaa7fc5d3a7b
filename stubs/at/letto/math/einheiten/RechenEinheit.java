// Replacement for the unavailable library class at.letto.math.einheiten.RechenEinheit: written from its callers.
package at.letto.math.einheiten;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Dimension eines Rechenergebnisses als Exponenten der Grundeinheiten m, kg, s, A, K, mol, cd und Euro.
 * Zwei Recheneinheiten sind gleich, wenn alle Exponenten gleich sind; dimensionslos ergibt den Text "".
 */
public abstract class RechenEinheit implements Serializable {

    static final int N = 8;
    /** die Grundeinheiten in der Reihenfolge der Exponenten */
    static final String[] GRUNDEINHEITEN = {"m", "kg", "s", "A", "K", "mol", "cd", "Euro"};

    protected final int[] dim;

    protected RechenEinheit(int[] dim) { this.dim = Arrays.copyOf(dim, N); }

    /** Exponent der i-ten Grundeinheit */
    public int getDim(int i) { return dim[i]; }

    /** true wenn dimensionslos */
    public boolean isEins() {
        for (int d : dim) if (d != 0) return false;
        return true;
    }

    /** Produkt mit der e-ten Potenz von b */
    public RechenEinheit mul(RechenEinheit b, int e) {
        int[] d = new int[N];
        for (int i = 0; i < N; i++) d[i] = dim[i] + e * b.dim[i];
        return new RechenEinheitNumeric(d);
    }

    /** Potenz mit ganzem Exponenten */
    public RechenEinheit pow(int e) {
        int[] d = new int[N];
        for (int i = 0; i < N; i++) d[i] = dim[i] * e;
        return new RechenEinheitNumeric(d);
    }

    /** Wurzel vom Grad n, null wenn nicht alle Exponenten teilbar sind */
    public RechenEinheit root(int n) {
        int[] d = new int[N];
        for (int i = 0; i < N; i++) {
            if (dim[i] % n != 0) return null;
            d[i] = dim[i] / n;
        }
        return new RechenEinheitNumeric(d);
    }

    @Override public boolean equals(Object o) { return o instanceof RechenEinheit && Arrays.equals(dim, ((RechenEinheit) o).dim); }

    @Override public int hashCode() { return Arrays.hashCode(dim); }

    /** Grundeinheiten wie "kg*m^2/(s^3*A)", "" wenn dimensionslos */
    @Override
    public String toString() {
        StringBuilder z = new StringBuilder(), n = new StringBuilder();
        int nn = 0;
        for (int i = 0; i < N; i++) {
            if (dim[i] == 0) continue;
            StringBuilder sb = dim[i] > 0 ? z : n;
            if (dim[i] < 0) nn++;
            if (sb.length() > 0) sb.append("*");
            sb.append(GRUNDEINHEITEN[i]);
            if (Math.abs(dim[i]) != 1) sb.append("^").append(Math.abs(dim[i]));
        }
        if (nn == 0) return z.toString();
        return (z.length() == 0 ? "1" : z) + "/" + (nn > 1 ? "(" + n + ")" : n.toString());
    }
}
