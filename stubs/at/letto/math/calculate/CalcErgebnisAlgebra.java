// Replacement for the unavailable library class at.letto.math.calculate.CalcErgebnisAlgebra: written from its callers.
package at.letto.math.calculate;

import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.SymbolInfix;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.einheiten.ZielEinheit.COMPLEXMODE;
import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.util.ArithmeticUtils;
import org.apache.commons.math3.util.CombinatoricsUtils;

/**
 * Rechenoperationen auf Rechenergebnissen: ganze Zahlen und Brüche exakt, sonst reell oder
 * komplex, Einheiten über ihre Dimension, Vektoren und Matrizen elementweise bzw. als Produkt.
 * Ist ein Operand symbolisch (oder OPTMODE NONE), entsteht ein {@link SymbolInfix}.
 */
public final class CalcErgebnisAlgebra {

    private CalcErgebnisAlgebra() { }

    /** Zahlenwert in einheitlicher Form: SI-Wert, exakter Bruch, Dimension, Einheit, komplexe Darstellung */
    static final class Num {
        final Complex c; final boolean cplx, exakt; final long z, n; final RechenEinheit dim; final Einheit eh; final COMPLEXMODE form;

        Num(Complex c, boolean cplx, RechenEinheit dim, Einheit eh, COMPLEXMODE form) {
            this.c = c; this.cplx = cplx || c.getImag() != 0; this.exakt = false; this.z = 0; this.n = 1;
            this.dim = dim; this.eh = eh; this.form = form;
        }

        Num(long z, long n) {
            if (n < 0) { z = -z; n = -n; }
            this.c = new Complex((double) z / n); this.cplx = false; this.exakt = true; this.z = z; this.n = n;
            this.dim = RechenEinheitNumeric.EINS; this.eh = null; this.form = null;
        }

        boolean ganz() { return exakt ? n == 1 : !cplx && c.getReal() == Math.rint(c.getReal()); }
    }

    static Num num(CalcErgebnis e) {
        if (e instanceof CalcLong) return new Num(e.toLong(), 1);
        if (e instanceof CalcRational) return new Num(((CalcRational) e).getZ(), ((CalcRational) e).getN());
        if (e instanceof CalcDouble) return new Num(new Complex(e.toDouble()), false, RechenEinheitNumeric.EINS, null, null);
        if (e instanceof CalcComplex) return new Num(e.toComplex(), true, RechenEinheitNumeric.EINS, null, ((CalcComplex) e).getForm());
        if (e instanceof CalcDoubleEinheit) return new Num(new Complex(e.toDouble()), false, e.getRechenEinheit(), e.getOriginalEinheit(), null);
        if (e instanceof CalcComplexEinheit)
            return new Num(e.toComplex(), true, e.getRechenEinheit(), e.getOriginalEinheit(), ((CalcComplexEinheit) e).getForm());
        return null;
    }

    static CalcErgebnis make(Num x, CalcParams cp) {
        Einheit eh = x.eh;
        if ((eh == null || eh.isEins()) && !x.dim.isEins()) eh = Einheit.fromRechenEinheit(x.dim);
        if (eh != null && !eh.isEins())
            return x.cplx ? CalcComplexEinheit.ofSI(x.c, eh, x.form) : CalcDoubleEinheit.ofSI(x.c.getReal(), eh);
        if (x.exakt) {
            CalcRational r = new CalcRational(x.z, x.n).kuerzen(cp);
            return r.getN() == 1 ? new CalcLong(r.getZ()) : r;
        }
        return x.cplx ? new CalcComplex(x.c, x.form) : new CalcDouble(x.c.getReal());
    }

    static ArithmeticException einheitenFehler(String op) { return new ArithmeticException("Einheitenfehler bei " + op); }

    // ------------------------------------------------------------------ Operatoren

    /** binärer Operator: + - * / ^ ∠ == = != < > <= >= and or */
    public static CalcErgebnis operator(String op, CalcErgebnis a, CalcErgebnis b, CalcParams cp) {
        if (a instanceof CalcError) return a;
        if (b instanceof CalcError) return b;
        if (a instanceof CalcSymbol || b instanceof CalcSymbol || cp.optmode == ZielEinheit.OPTMODE.NONE) return new SymbolInfix(op, a, b);
        if (a instanceof CalcVector || b instanceof CalcVector || a instanceof CalcMatrix || b instanceof CalcMatrix) return linear(op, a, b, cp);
        if (a instanceof CalcString || b instanceof CalcString) {
            if (op.equals("+")) return new CalcString(a.toStringUnquoted() + b.toStringUnquoted());
            if (op.equals("==") || op.equals("=")) return new CalcBoolean(a.equals(b));
            if (op.equals("!=")) return new CalcBoolean(!a.equals(b));
            throw new ArithmeticException("Operator " + op + " ist für Texte nicht erlaubt");
        }
        if (a instanceof CalcBoolean && b instanceof CalcBoolean) {
            boolean x = ((CalcBoolean) a).toBoolean(), y = ((CalcBoolean) b).toBoolean();
            switch (op) {
                case "and": return new CalcBoolean(x && y);
                case "or": return new CalcBoolean(x || y);
                case "==": case "=": return new CalcBoolean(x == y);
                case "!=": return new CalcBoolean(x != y);
                default: throw new ArithmeticException("Operator " + op + " ist für Wahrheitswerte nicht erlaubt");
            }
        }
        Num x = num(a), y = num(b);
        if (x == null || y == null) throw new ArithmeticException("Operator " + op + " ist hier nicht erlaubt");
        switch (op) {
            case "==": case "=": case "!=": case "<": case ">": case "<=": case ">=":
                return vergleich(op, x, y, cp);
            case "∠": return make(winkel(x, y, cp), cp);
            default:
        }
        if (x.exakt && y.exakt) {
            Num r = exakt(op, x, y);
            if (r != null) return make(r, cp);
        }
        return make(rechne(op, x, y, cp), cp);
    }

    /** exakte Rechnung mit Brüchen, null bei Überlauf oder nicht ganzem Exponenten */
    private static Num exakt(String op, Num a, Num b) {
        if (op.equals("/") && b.z == 0) throw new ArithmeticException("Division durch 0");
        if (op.equals("^") && a.z == 0 && b.z < 0) throw new ArithmeticException("Division durch 0");
        try {
            switch (op) {
                case "+": return new Num(Math.addExact(Math.multiplyExact(a.z, b.n), Math.multiplyExact(b.z, a.n)), Math.multiplyExact(a.n, b.n));
                case "-": return new Num(Math.subtractExact(Math.multiplyExact(a.z, b.n), Math.multiplyExact(b.z, a.n)), Math.multiplyExact(a.n, b.n));
                case "*": return new Num(Math.multiplyExact(a.z, b.z), Math.multiplyExact(a.n, b.n));
                case "/": return new Num(Math.multiplyExact(a.z, b.n), Math.multiplyExact(a.n, b.z));
                case "^":
                    if (b.n != 1 || Math.abs(b.z) > 64) return null;
                    int e = (int) Math.abs(b.z);
                    long z = ArithmeticUtils.pow(a.z, e), n = ArithmeticUtils.pow(a.n, e);
                    return b.z < 0 ? new Num(n, z) : new Num(z, n);
                default: return null;
            }
        } catch (ArithmeticException ueberlauf) {
            return null;
        }
    }

    private static Num rechne(String op, Num a, Num b, CalcParams cp) {
        boolean cplx = a.cplx || b.cplx;
        switch (op) {
            case "+": case "-": {
                if (!a.dim.equals(b.dim) && cp.einheitenPruefen) throw einheitenFehler(op);
                Complex c = op.equals("+") ? a.c.add(b.c) : a.c.sub(b.c);
                COMPLEXMODE f = a.form != null ? a.form : b.form;
                if (a.c.getImag() == 0 && b.c.getReal() == 0 || a.c.getReal() == 0 && b.c.getImag() == 0) f = COMPLEXMODE.KARTESISCH;
                Einheit eh = a.eh != null && a.eh.equals(b.eh) ? a.eh : a.dim.isEins() ? (a.eh != null ? a.eh : b.eh) : null;
                return new Num(c, cplx, a.dim, eh, f);
            }
            case "*": case "/": {
                int e = op.equals("*") ? 1 : -1;
                if (e < 0 && b.c.isnull()) throw new ArithmeticException("Division durch 0");
                RechenEinheit d = a.dim.mul(b.dim, e);
                return new Num(e > 0 ? a.c.mul(b.c) : a.c.div(b.c), cplx, d, produkt(a.eh, b.eh, e, d), polar(a, b));
            }
            case "^": {
                if (!b.dim.isEins() && cp.einheitenPruefen) throw einheitenFehler(op);
                RechenEinheit d = a.dim;
                Einheit eh = null;
                if ((!a.dim.isEins() || a.eh != null) && cp.einheitenPruefen) {
                    double r = b.c.getReal();
                    if (b.cplx) throw einheitenFehler(op);
                    if (b.ganz()) {
                        d = a.dim.pow((int) r);
                        eh = a.eh == null ? null : a.eh.pow((int) r);
                    } else if (Math.abs(1 / r - Math.rint(1 / r)) < 1e-12) {
                        d = a.dim.root((int) Math.rint(1 / r));
                        if (d == null) throw einheitenFehler(op);
                    } else throw einheitenFehler(op);
                }
                Complex c;
                if (!cplx && (a.c.getReal() >= 0 || b.ganz())) c = new Complex(Math.pow(a.c.getReal(), b.c.getReal()));
                else c = a.c.isnull() ? Complex.ZERO : a.c.pow(b.c);
                COMPLEXMODE f = !a.cplx && b.cplx ? COMPLEXMODE.EXP : a.form;
                return new Num(c, cplx, d, eh, f);
            }
            default: throw new ArithmeticException("unbekannter Operator " + op);
        }
    }

    /** Einheit eines Produkts; mehrteilige Einheiten werden durch die einfachste der Dimension ersetzt */
    private static Einheit produkt(Einheit a, Einheit b, int e, RechenEinheit d) {
        if (a == null && b == null) return null;
        Einheit p = (a == null ? Einheit.EINS : a).mul(b == null ? Einheit.EINS : b, e);
        if (p.isEins()) return null;
        if (p.size() > 1) return d.isEins() ? null : Einheit.fromRechenEinheit(d);
        return p;
    }

    private static COMPLEXMODE polar(Num a, Num b) {
        if (a.form != null && a.form != COMPLEXMODE.KARTESISCH && !b.cplx) return a.form;
        if (b.form != null && b.form != COMPLEXMODE.KARTESISCH && !a.cplx) return b.form;
        return a.form != null ? a.form : b.form;
    }

    /** r∠φ: φ mit Einheit (° oder rad) in rad, ohne Einheit in Grad */
    private static Num winkel(Num r, Num w, CalcParams cp) {
        if (!w.dim.isEins() && cp.einheitenPruefen || w.cplx) throw einheitenFehler("∠");
        double phi = w.eh == null ? Math.toRadians(w.c.getReal()) : w.c.getReal();
        return new Num(r.c.mul(Complex.polar(1, phi)), true, r.dim, r.eh, COMPLEXMODE.POLAR);
    }

    private static CalcBoolean vergleich(String op, Num a, Num b, CalcParams cp) {
        if (!a.dim.equals(b.dim) && cp.einheitenPruefen) throw einheitenFehler(op);
        boolean gleich = cp.toleranz != null ? cp.toleranz.equals(b.c, a.c) : a.c.equals(b.c);
        if (op.equals("==") || op.equals("=")) return new CalcBoolean(gleich);
        if (op.equals("!=")) return new CalcBoolean(!gleich);
        if (a.cplx || b.cplx) throw new ArithmeticException("komplexe Zahlen können nicht verglichen werden");
        double x = a.c.getReal(), y = b.c.getReal();
        switch (op) {
            case "<": return new CalcBoolean(x < y && !gleich);
            case ">": return new CalcBoolean(x > y && !gleich);
            case "<=": return new CalcBoolean(x <= y || gleich);
            default: return new CalcBoolean(x >= y || gleich);
        }
    }

    /** einstelliger Operator: "-", "+", "not", "!" (Fakultät) */
    public static CalcErgebnis unary(String op, CalcErgebnis a, CalcParams cp) {
        if (a instanceof CalcError) return a;
        if (a instanceof CalcSymbol) return new SymbolInfix(op, a);
        switch (op) {
            case "+": return a;
            case "not":
                if (!(a instanceof CalcBoolean)) throw new ArithmeticException("not braucht einen Wahrheitswert");
                return new CalcBoolean(!((CalcBoolean) a).toBoolean());
            case "-":
                if (a instanceof CalcVector || a instanceof CalcMatrix) return linear("*", new CalcLong(-1), a, cp);
                Num x = num(a);
                if (x == null) throw new ArithmeticException("- ist hier nicht erlaubt");
                return make(x.exakt ? new Num(-x.z, x.n) : new Num(x.c.neg(), x.cplx, x.dim, x.eh, x.form), cp);
            case "!":
                Num f = num(a);
                if (f == null || f.cplx || !f.dim.isEins() || f.c.getReal() < 0) throw new ArithmeticException("Fakultät braucht eine Zahl >= 0");
                if (f.exakt && f.n == 1 && f.z <= 20) return new CalcLong(CombinatoricsUtils.factorial((int) f.z));
                return new CalcDouble(Gamma.gamma(f.c.getReal() + 1));
            default: throw new ArithmeticException("unbekannter Operator " + op);
        }
    }

    // ------------------------------------------------------------------ Vektoren und Matrizen

    private static CalcErgebnis linear(String op, CalcErgebnis a, CalcErgebnis b, CalcParams cp) {
        boolean plusMinus = op.equals("+") || op.equals("-");
        if (a instanceof CalcVector && b instanceof CalcVector) {
            CalcVector x = (CalcVector) a, y = (CalcVector) b;
            if (x.size() != y.size()) throw new ArithmeticException("Vektoren verschiedener Länge");
            if (plusMinus) {
                CalcErgebnis[] r = new CalcErgebnis[x.size()];
                for (int i = 0; i < r.length; i++) r[i] = operator(op, x.get(i), y.get(i), cp);
                return new CalcVector(r);
            }
            if (op.equals("*")) {
                CalcErgebnis s = CalcLong.NULL;
                for (int i = 0; i < x.size(); i++) s = operator("+", s, operator("*", x.get(i), y.get(i), cp), cp);
                return s;
            }
        } else if (a instanceof CalcMatrix && b instanceof CalcMatrix) {
            CalcMatrix x = (CalcMatrix) a, y = (CalcMatrix) b;
            if (plusMinus) {
                if (x.getZeilen() != y.getZeilen() || x.getSpalten() != y.getSpalten()) throw new ArithmeticException("Matrizen verschiedener Größe");
                CalcErgebnis[][] r = new CalcErgebnis[x.getZeilen()][x.getSpalten()];
                for (int i = 0; i < r.length; i++) for (int j = 0; j < r[i].length; j++) r[i][j] = operator(op, x.get(i, j), y.get(i, j), cp);
                return new CalcMatrix(r);
            }
            if (op.equals("*")) {
                if (x.getSpalten() != y.getZeilen()) throw new ArithmeticException("Matrizen passen nicht zusammen");
                CalcErgebnis[][] r = new CalcErgebnis[x.getZeilen()][y.getSpalten()];
                for (int i = 0; i < r.length; i++)
                    for (int j = 0; j < r[i].length; j++) {
                        CalcErgebnis s = CalcLong.NULL;
                        for (int k = 0; k < x.getSpalten(); k++) s = operator("+", s, operator("*", x.get(i, k), y.get(k, j), cp), cp);
                        r[i][j] = s;
                    }
                return new CalcMatrix(r);
            }
        } else if (a instanceof CalcMatrix && b instanceof CalcVector && op.equals("*")) {
            CalcMatrix x = (CalcMatrix) a;
            CalcVector y = (CalcVector) b;
            if (x.getSpalten() != y.size()) throw new ArithmeticException("Matrix und Vektor passen nicht zusammen");
            CalcErgebnis[] r = new CalcErgebnis[x.getZeilen()];
            for (int i = 0; i < r.length; i++) {
                CalcErgebnis s = CalcLong.NULL;
                for (int k = 0; k < y.size(); k++) s = operator("+", s, operator("*", x.get(i, k), y.get(k), cp), cp);
                r[i] = s;
            }
            return new CalcVector(r);
        } else if (!plusMinus && (op.equals("*") || op.equals("/") && !(b instanceof CalcVector || b instanceof CalcMatrix))) {
            boolean links = a instanceof CalcVector || a instanceof CalcMatrix;
            CalcErgebnis v = links ? a : b, s = links ? b : a;
            if (v instanceof CalcVector) {
                CalcVector x = (CalcVector) v;
                CalcErgebnis[] r = new CalcErgebnis[x.size()];
                for (int i = 0; i < r.length; i++) r[i] = links ? operator(op, x.get(i), s, cp) : operator(op, s, x.get(i), cp);
                return new CalcVector(r);
            }
            CalcMatrix x = (CalcMatrix) v;
            CalcErgebnis[][] r = new CalcErgebnis[x.getZeilen()][x.getSpalten()];
            for (int i = 0; i < r.length; i++)
                for (int j = 0; j < r[i].length; j++) r[i][j] = links ? operator(op, x.get(i, j), s, cp) : operator(op, s, x.get(i, j), cp);
            return new CalcMatrix(r);
        }
        throw new ArithmeticException("Operator " + op + " ist für Vektoren und Matrizen hier nicht erlaubt");
    }

    // ------------------------------------------------------------------ Vergleich von Lösung und Eingabe

    /** vergleicht zwei Vektoren elementweise mit der Toleranz */
    public static CalcBewertung.EQUALMODE equals(CalcVector soll, CalcVector ist, CalcToleranz t) {
        if (soll.size() != ist.size()) return CalcBewertung.EQUALMODE.NotEqual;
        CalcBewertung.EQUALMODE r = CalcBewertung.EQUALMODE.Equal;
        for (int i = 0; i < soll.size(); i++) {
            CalcBewertung.EQUALMODE x = element(soll.get(i), ist.get(i), t);
            if (x != CalcBewertung.EQUALMODE.Equal && x != CalcBewertung.EQUALMODE.EinheitenErr) return x;
            if (x == CalcBewertung.EQUALMODE.EinheitenErr) r = x;
        }
        return r;
    }

    /** vergleicht zwei Matrizen elementweise mit der Toleranz */
    public static CalcBewertung.EQUALMODE equals(CalcMatrix soll, CalcMatrix ist, CalcToleranz t) {
        if (soll.getZeilen() != ist.getZeilen() || soll.getSpalten() != ist.getSpalten()) return CalcBewertung.EQUALMODE.NotEqual;
        CalcBewertung.EQUALMODE r = CalcBewertung.EQUALMODE.Equal;
        for (int i = 0; i < soll.getZeilen(); i++)
            for (int j = 0; j < soll.getSpalten(); j++) {
                CalcBewertung.EQUALMODE x = element(soll.get(i, j), ist.get(i, j), t);
                if (x != CalcBewertung.EQUALMODE.Equal && x != CalcBewertung.EQUALMODE.EinheitenErr) return x;
                if (x == CalcBewertung.EQUALMODE.EinheitenErr) r = x;
            }
        return r;
    }

    private static CalcBewertung.EQUALMODE element(CalcErgebnis soll, CalcErgebnis ist, CalcToleranz t) {
        CalcParams np = new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
        try {
            soll = soll.optimize(null, np);
        } catch (RuntimeException e) {
            return CalcBewertung.EQUALMODE.AngabeFehler;
        }
        try {
            ist = ist.optimize(null, np);
        } catch (RuntimeException e) {
            return CalcBewertung.EQUALMODE.Error;
        }
        if (!(soll instanceof CalcNumerical)) return soll.equals(ist) ? CalcBewertung.EQUALMODE.Equal : CalcBewertung.EQUALMODE.NotEqual;
        if (!(ist instanceof CalcNumerical)) return CalcBewertung.EQUALMODE.Error;
        if (!CalcErgebnis.equals(soll.toComplex(), ist.toComplex(), t)) return CalcBewertung.EQUALMODE.NotEqual;
        return soll.getRechenEinheit().equals(ist.getRechenEinheit()) ? CalcBewertung.EQUALMODE.Equal : CalcBewertung.EQUALMODE.EinheitenErr;
    }
}
