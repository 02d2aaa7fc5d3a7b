// Replacement for the unavailable library class at.letto.math.calculate.CalcSymbol: written from its callers.
package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.SymbolVariable;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.FunctionParameter;
import at.letto.math.einheiten.ZielEinheit;

import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/**
 * Symbolischer Ausdruck: Variable ({@link SymbolVariable}), Operator
 * ({@link at.letto.math.calculate.symbolic.SymbolInfix}) oder Funktion
 * ({@link at.letto.math.calculate.symbolic.SymbolFunction}) mit Parametern.
 */
public abstract class CalcSymbol extends CalcErgebnis {

    protected final CalcErgebnis[] params;

    protected CalcSymbol(CalcErgebnis... params) { this.params = params; }

    public int ParamSize() { return params.length; }

    public CalcErgebnis getParam(int i) { return params[i]; }

    /** die Parameter, jeder mit optimize berechnet */
    protected CalcErgebnis[] optimizeParams(VarHash vars, CalcParams cp) {
        CalcErgebnis[] p = new CalcErgebnis[params.length];
        for (int i = 0; i < p.length; i++) p[i] = params[i].optimize(vars, cp);
        return p;
    }

    /** true wenn der Ausdruck keine Variable enthält */
    @Override
    public boolean isNumeric() {
        for (CalcErgebnis p : params) if (!p.isNumeric()) return false;
        return true;
    }

    /** sammelt die Namen aller Variablen des Ausdrucks */
    public void addVariablen(Set<String> namen) {
        for (CalcErgebnis p : params) if (p instanceof CalcSymbol) ((CalcSymbol) p).addVariablen(namen);
    }

    @Override public double toDouble() { return zahl().toDouble(); }

    @Override public at.letto.math.complex.Complex toComplex() { return zahl().toComplex(); }

    private CalcErgebnis zahl() {
        CalcErgebnis e = optimize(null, new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
        if (e instanceof CalcSymbol) throw new ArithmeticException("symbolischer Ausdruck: " + this);
        return e;
    }

    /**
     * vergleicht diesen Ausdruck (die Lösung) mit der Eingabe, indem beide für mehrere zufällige Werte
     * der Variablen berechnet werden. Die Variablen erhalten die Einheiten der Funktionsparameter der
     * Zieleinheit (s und w in 1/s, f in Hz bei LAPLACE, OMEGA, FREQUENZ).
     */
    public CalcBewertung equalsCalcErgebnis(CalcErgebnis eingabe, ZielEinheit ze, CalcParams cp) {
        if (eingabe == null || eingabe instanceof CalcError) return new CalcBewertung(eingabe, CalcBewertung.EQUALMODE.Error);
        CalcBewertung.EQUALMODE r = vergleich(eingabe, ze, cp, true);
        if (r == CalcBewertung.EQUALMODE.Equal) return new CalcBewertung(eingabe, r);
        // ohne Einheiten: in Funktionen werden die Zahlen meist ohne Einheit geschrieben
        CalcBewertung.EQUALMODE r2 = vergleich(eingabe, ze, cp, false);
        ZielEinheit.MODE m = ze == null ? ZielEinheit.MODE.SYMBOL : ze.getMode();
        boolean funktion = m == ZielEinheit.MODE.FUNCTION || m == ZielEinheit.MODE.LAPLACE || m == ZielEinheit.MODE.OMEGA || m == ZielEinheit.MODE.FREQUENZ;
        if (r2 == CalcBewertung.EQUALMODE.Equal && !funktion) r2 = CalcBewertung.EQUALMODE.EinheitenErr;
        return new CalcBewertung(eingabe, r2);
    }

    private CalcBewertung.EQUALMODE vergleich(CalcErgebnis eingabe, ZielEinheit ze, CalcParams cp, boolean einheiten) {
        Set<String> namen = new TreeSet<>();
        addVariablen(namen);
        if (eingabe instanceof CalcSymbol) ((CalcSymbol) eingabe).addVariablen(namen);
        CalcToleranz tol = cp.toleranz != null ? cp.toleranz : new CalcToleranz();
        CalcParams np = cp.copy().setOptmode(ZielEinheit.OPTMODE.NUMERIC).setSymbolicMode(false);
        np.einheitenPruefen = einheiten;
        Random r = new Random(4711);
        boolean einheitenFehler = false;
        int gueltig = 0;
        for (int k = 0; k < 12; k++) {
            VarHash v = new VarHash();
            for (String n : namen) {
                double w = (1.1 + 1.8 * r.nextDouble()) * Math.pow(10, k < 3 ? 0 : r.nextInt(7) - 3);
                v.put(n, probe(n, k % 3 == 2 ? -w : w, ze, einheiten));
            }
            CalcErgebnis l, s;
            try {
                l = optimize(v, np);
            } catch (RuntimeException e) {
                continue;
            }
            if (!(l instanceof CalcNumerical) || l.toComplex().isNaN() || l.toComplex().isInfinite()) continue;
            gueltig++;
            try {
                s = eingabe.optimize(v, np);
            } catch (RuntimeException e) {
                return CalcBewertung.EQUALMODE.Error;
            }
            if (!(s instanceof CalcNumerical)) return CalcBewertung.EQUALMODE.Error;
            if (!tol.equals(l.toComplex(), s.toComplex())) return CalcBewertung.EQUALMODE.NotEqual;
            if (einheiten && !l.getRechenEinheit().equals(s.getRechenEinheit())) einheitenFehler = true;
        }
        if (gueltig == 0) return CalcBewertung.EQUALMODE.AngabeFehler;
        return einheitenFehler ? CalcBewertung.EQUALMODE.EinheitenErr : CalcBewertung.EQUALMODE.Equal;
    }

    /** Probewert einer Variablen mit der Einheit, die ihr die Zieleinheit gibt */
    private static CalcErgebnis probe(String name, double w, ZielEinheit ze, boolean einheiten) {
        String eh = "";
        if (ze != null) {
            for (FunctionParameter fp : ze.getFunctionParams()) if (fp.getName().equals(name)) eh = fp.getEinheit();
            ZielEinheit.MODE m = ze.getMode();
            if (eh.isEmpty() && (m == ZielEinheit.MODE.LAPLACE && name.equals("s") || m == ZielEinheit.MODE.OMEGA && (name.equals("w") || name.equals("ω")))) eh = "1/s";
            if (eh.isEmpty() && m == ZielEinheit.MODE.FREQUENZ && name.equals("f")) eh = "Hz";
        }
        if (!einheiten || eh.isEmpty()) return new CalcDouble(w);
        return new CalcDoubleEinheit(w, Einheit.parseEinheit(eh));
    }
}
