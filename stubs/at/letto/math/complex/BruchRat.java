// Replacement for the unavailable library class at.letto.math.complex.BruchRat: written from its callers.
package at.letto.math.complex;

import java.util.ArrayList;
import java.util.List;

/**
 * Gebrochen rationale Funktion Zähler/Nenner in einer Variablen (meist s), z.B. eine Impedanz
 * 1/(C*s). Die Rechenmethoden liefern neue Objekte und kürzen nicht; dafür gibt es kuerzen().
 */
public class BruchRat implements Cloneable, java.io.Serializable {

    private final Polynom z, n;

    /** konstante Funktion c */
    public BruchRat(String var, double c) { this(new Polynom(var, c), new Polynom(var, 1.0)); }
    public BruchRat(Polynom zaehler, Polynom nenner) { z = zaehler; n = nenner; }

    public Polynom getZaehler() { return z; }
    public Polynom getNenner()  { return n; }
    public String getVar() { return z.getVar(); }

    public BruchRat add(BruchRat b) {
        if (n.equals(b.n)) return new BruchRat(z.add(b.z), n);
        return new BruchRat(z.mul(b.n).add(b.z.mul(n)), n.mul(b.n));
    }
    public BruchRat sub(BruchRat b) {
        if (n.equals(b.n)) return new BruchRat(z.sub(b.z), n);
        return new BruchRat(z.mul(b.n).sub(b.z.mul(n)), n.mul(b.n));
    }
    public BruchRat mul(BruchRat b) { return new BruchRat(z.mul(b.z), n.mul(b.n)); }
    public BruchRat div(BruchRat b) { return new BruchRat(z.mul(b.n), n.mul(b.z)); }
    /** Kehrwert Nenner/Zähler */
    public BruchRat inv() { return new BruchRat(n, z); }
    /** ganzzahlige Potenz, negative Exponenten über den Kehrwert */
    public BruchRat pow(int k) {
        BruchRat r = new BruchRat(getVar(), 1.0), b = k < 0 ? inv() : this;
        for (int i = Math.abs(k); i > 0; i--) r = r.mul(b);
        return r;
    }

    /** Wert an der komplexen Stelle x, z.B. x = j*2*pi*f */
    public Complex cwert(Complex x) { return z.cwert(x).div(n.cwert(x)); }

    /**
     * Kürzt gemeinsame Nullstellen von Zähler und Nenner (numerisch, relativ 1e-6) und normiert den
     * Nenner auf den höchsten Koeffizienten 1. Ist der Zähler 0, so ist das Ergebnis 0/1.
     */
    public BruchRat kuerzen() {
        String v = getVar();
        if (z.isnull()) return new BruchRat(v, 0.0);
        if (n.isnull()) return clone();
        double[] a = z.getKoeffizienten(), b = n.getKoeffizienten();
        // gemeinsame Potenz von s herausheben
        int k = 0;
        while (k < a.length-1 && k < b.length-1 && a[k] == 0.0 && b[k] == 0.0) k++;
        Polynom zz = new Polynom(v, java.util.Arrays.copyOfRange(a, k, a.length));
        Polynom nn = new Polynom(v, java.util.Arrays.copyOfRange(b, k, b.length));
        try {
            List<Complex> rz = zz.nullstellen(), rn = nn.nullstellen();
            List<Complex> bleibt = new ArrayList<>();
            for (Complex r : rz) {
                int j = 0;
                while (j < rn.size() && rn.get(j).sub(r).getAbs() > 1e-6*Math.max(r.getAbs(), rn.get(j).getAbs())) j++;
                if (j < rn.size()) rn.remove(j); else bleibt.add(r);
            }
            if (bleibt.size() < rz.size()) {
                zz = Polynom.ausNullstellen(v, a[a.length-1], bleibt);
                nn = Polynom.ausNullstellen(v, b[b.length-1], rn);
            }
        } catch (RuntimeException e) {
            // keine Konvergenz der Nullstellensuche: ungekürzt lassen
        }
        double c = nn.getKoeffizienten()[nn.getGrad()];
        return new BruchRat(zz.mul(1/c), nn.mul(1/c));
    }

    @Override public BruchRat clone() { return new BruchRat(z.clone(), n.clone()); }

    /** Maxima-Schreibweise (Zähler)/(Nenner), bei Nenner 1 nur der Zähler */
    @Override public String toString() {
        double[] b = n.getKoeffizienten();
        if (b.length == 1 && b[0] == 1.0) return z.toString();
        return "(" + z + ")/(" + n + ")";
    }
}
