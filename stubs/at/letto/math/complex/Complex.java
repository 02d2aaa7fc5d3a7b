// Replacement for the unavailable library class at.letto.math.complex.Complex: written from its callers.
package at.letto.math.complex;

/**
 * Unveränderliche komplexe Zahl re + j·im. Die Rechnung geht an commons-math3 weiter, wo sie
 * mehr als eine Zeile braucht.
 */
public class Complex implements java.io.Serializable {

    public static final Complex ZERO = new Complex(0.0, 0.0);
    public static final Complex ONE  = new Complex(1.0, 0.0);

    private final double re, im;

    public Complex(double re) { this(re, 0.0); }
    public Complex(double re, double im) { this.re = re; this.im = im; }

    /** komplexe Zahl aus Betrag und Winkel (rad) */
    public static Complex polar(double abs, double arg) { return new Complex(abs*Math.cos(arg), abs*Math.sin(arg)); }

    static Complex of(org.apache.commons.math3.complex.Complex c) { return new Complex(c.getReal(), c.getImaginary()); }
    /** dieselbe Zahl als commons-math3 Complex */
    public org.apache.commons.math3.complex.Complex toApache() { return new org.apache.commons.math3.complex.Complex(re, im); }

    public double getReal() { return re; }
    public double getImag() { return im; }
    /** Betrag */
    public double getAbs()  { return Math.hypot(re, im); }
    /** Winkel in rad (-pi..pi] */
    public double getArg()  { return Math.atan2(im, re); }
    /** Winkel in Grad */
    public double getArgDeg() { return Math.toDegrees(getArg()); }

    public Complex add(Complex c) { return new Complex(re+c.re, im+c.im); }
    public Complex sub(Complex c) { return new Complex(re-c.re, im-c.im); }
    public Complex mul(Complex c) { return new Complex(re*c.re-im*c.im, re*c.im+im*c.re); }
    public Complex div(Complex c) { return of(toApache().divide(c.toApache())); }
    public Complex add(double d)  { return new Complex(re+d, im); }
    public Complex mul(double d)  { return new Complex(re*d, im*d); }
    public Complex div(double d)  { return new Complex(re/d, im/d); }
    /** Kehrwert 1/z */
    public Complex inv() { return ONE.div(this); }
    public Complex neg() { return new Complex(-re, -im); }
    /** konjugiert komplex */
    public Complex conj() { return new Complex(re, -im); }
    public Complex pow(double n)  { return of(toApache().pow(n)); }
    public Complex pow(Complex n) { return of(toApache().pow(n.toApache())); }
    public Complex exp()  { return of(toApache().exp()); }
    public Complex log()  { return of(toApache().log()); }

    /** true wenn Real- und Imaginärteil 0 sind */
    public boolean isnull() { return re == 0.0 && im == 0.0; }
    public boolean isNaN() { return Double.isNaN(re) || Double.isNaN(im); }
    public boolean isInfinite() { return !isNaN() && (Double.isInfinite(re) || Double.isInfinite(im)); }

    @Override public boolean equals(Object o) {
        return o instanceof Complex && Double.compare(re, ((Complex)o).re) == 0 && Double.compare(im, ((Complex)o).im) == 0;
    }
    @Override public int hashCode() { return Double.hashCode(re)*31 + Double.hashCode(im); }

    /** Text in der Form re+j*im, re-j*im, re oder j*im */
    @Override public String toString() {
        if (im == 0.0) return Double.toString(re);
        String j = (im < 0 ? "-" : "+") + "j*" + Math.abs(im);
        return re == 0.0 ? (im < 0 ? j : j.substring(1)) : re + j;
    }
}
