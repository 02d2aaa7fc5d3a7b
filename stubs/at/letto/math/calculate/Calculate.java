// Replacement for the unavailable library class at.letto.math.calculate.Calculate: written from its callers.
package at.letto.math.calculate;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnisAlgebra.Num;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.SymbolFunction;
import at.letto.math.calculate.symbolic.SymbolVariable;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.parser.Element;
import at.letto.math.parser.FormelParserException;
import at.letto.math.parser.Funktion;
import at.letto.math.parser.Klammer;
import at.letto.math.parser.Operator;
import at.letto.math.parser.Parser;
import at.letto.math.parser.Separator;
import at.letto.math.parser.Text;
import at.letto.math.parser.Variable;
import at.letto.math.parser.Zahl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

/**
 * Formelrechner: liest eine Formel mit dem {@link #getParser() Parser} und berechnet sie mit den
 * Variablen einer {@link VarHash}. Unbekannte Bezeichner werden im symbolischen Modus zu Symbolen.
 */
public final class Calculate {

    private Calculate() { }

    /** Konstantensätze für {@link #getConstants(CONST)} */
    public enum CONST { MATH, PHYSIC }

    private static final Map<String, String> FUNKTIONEN = new TreeMap<>();

    static {
        String[][] f = {
                {"sqrt", "Quadratwurzel"}, {"cbrt", "Kubikwurzel"}, {"abs", "Betrag"}, {"sign", "Vorzeichen"},
                {"sin", "Sinus (Argument in rad oder mit °)"}, {"cos", "Kosinus"}, {"tan", "Tangens"}, {"cot", "Kotangens"},
                {"asin", "Arkussinus in rad"}, {"acos", "Arkuskosinus in rad"}, {"atan", "Arkustangens in rad"},
                {"atan2", "atan2(y,x): Winkel des Punktes (x,y) in rad"}, {"sinh", "Sinus hyperbolicus"},
                {"cosh", "Kosinus hyperbolicus"}, {"tanh", "Tangens hyperbolicus"}, {"exp", "Exponentialfunktion"},
                {"ln", "natürlicher Logarithmus"}, {"log", "log(x): Zehnerlogarithmus, log(x,b): Logarithmus zur Basis b"},
                {"lg", "Zehnerlogarithmus"}, {"ld", "Zweierlogarithmus"}, {"re", "Realteil"}, {"im", "Imaginärteil"},
                {"arg", "Winkel einer komplexen Zahl in rad"}, {"conj", "konjugiert komplexe Zahl"},
                {"floor", "abrunden"}, {"ceil", "aufrunden"}, {"round", "round(x): runden, round(x,n): auf n Nachkommastellen"},
                {"mod", "mod(a,b): Rest der Division"}, {"min", "kleinstes Argument"}, {"max", "größtes Argument"},
                {"pow", "pow(a,b) = a^b"}, {"matrix", "matrix([1,2],[3,4]): Matrix aus Zeilenvektoren"}};
        for (String[] x : f) FUNKTIONEN.put(x[0], x[1]);
    }

    private static final Parser PARSER = new Parser()
            .addSeparator(";", 1, null, "trennt Matrixzeilen: [1,2;3,4]")
            .addSeparator(",", 2, null, "trennt Funktionsargumente und Listeneinträge (Dezimalzeichen ist der Punkt!)")
            .addOperator("or", 3, Parser.OPTYPE.INFIX, null, "logisches Oder")
            .addOperator("and", 4, Parser.OPTYPE.INFIX, null, "logisches Und")
            .addOperator("not", 5, Parser.OPTYPE.PREFIX, null, "logisches Nicht")
            .addOperator("==", 5, Parser.OPTYPE.INFIX, null, "gleich (mit Toleranz)")
            .addOperator("=", 5, Parser.OPTYPE.INFIX, null, "gleich")
            .addOperator("!=", 5, Parser.OPTYPE.INFIX, null, "ungleich")
            .addOperator("<>", 5, Parser.OPTYPE.INFIX, null, "ungleich")
            .addOperator("<", 5, Parser.OPTYPE.INFIX, null, "kleiner")
            .addOperator(">", 5, Parser.OPTYPE.INFIX, null, "größer")
            .addOperator("<=", 5, Parser.OPTYPE.INFIX, null, "kleiner oder gleich")
            .addOperator(">=", 5, Parser.OPTYPE.INFIX, null, "größer oder gleich")
            .addOperator("+", 6, Parser.OPTYPE.INFIX, null, "Addition")
            .addOperator("-", 6, Parser.OPTYPE.INFIX, null, "Subtraktion")
            .addOperator("*", 7, Parser.OPTYPE.INFIX, null, "Multiplikation (darf zwischen Zahl und Variable fehlen: 2x)")
            .addOperator("·", 7, Parser.OPTYPE.INFIX, null, null)
            .addOperator("/", 7, Parser.OPTYPE.INFIX, null, "Division; ganze Zahlen ergeben Brüche")
            .addOperator("∠", 7, Parser.OPTYPE.INFIX, null, "komplexe Zahl in Polarform: 5∠30 (Winkel in Grad) oder 5∠0.5rad")
            .addOperator("-", 8, Parser.OPTYPE.PREFIX, null, "Vorzeichen")
            .addOperator("+", 8, Parser.OPTYPE.PREFIX, null, null)
            .addOperator("^", 9, Parser.OPTYPE.INFIXRIGHT, null, "Potenz")
            .addOperator("**", 9, Parser.OPTYPE.INFIXRIGHT, null, null)
            .addOperator("!", 10, Parser.OPTYPE.POSTFIX, null, "Fakultät")
            .addKlammer("(", ")", null, "Klammer")
            .addKlammer("[", "]", null, "Vektor [1,2,3] oder Matrix [[1,2],[3,4]]")
            .addKlammer("{", "}", null, "{x}: die Variable x (wie in Moodle), sonst wie [ ]")
            .setImplicitOperator("*")
            .setFreieFunktionen(null, "Funktionen: " + String.join(", ", FUNKTIONEN.keySet())
                    + "; Plug-ins der Frage werden mit ihrem Namen aufgerufen, z.B. Zp1(\"UR1\")")
            .setZahl(null, "Zahlen mit Dezimalpunkt, 1.5e-3, 0x3F, 0b0101, mit Präfix oder Einheit: 4.7k, 12mA, 3.3 kOhm, 230 V, 30°")
            .setVariable(null, "Variable der Frage; Konstanten pi (auch pi()), e, j (imaginäre Einheit, auch i, 3+4j oder 3+j4)")
            .setText(null, "Text in Anführungszeichen: \"abc\"");

    /** der Parser der Formeln (für die Hilfe) */
    public static Parser getParser() { return PARSER; }

    static {
        StringBuilder sb = new StringBuilder("<h3>Formeln</h3><p>Operatoren, Funktionen und Einheiten des Formelrechners.</p>");
        sb.append("<h4>Funktionen</h4><ul>");
        for (Map.Entry<String, String> e : FUNKTIONEN.entrySet()) sb.append("<li><code>").append(e.getKey()).append("</code>: ").append(e.getValue()).append("</li>");
        sb.append("</ul><h4>Einheiten</h4><p>m, g, s, A, K, mol, cd, V, Ohm (Ω), W, J, N, Pa, Hz, C, F, H, S, Wb, T, VA, var, Wh, Ah, eV, Bd, l, bar, t, min, h, d, rad, °, °C, %, Euro;")
                .append(" Präfixe Y Z E P T G M k h da d c m µ (u) n p f a z y; zusammengesetzt wie Vs/Am, m/s^2, kg*m²</p>");
        sb.append("<h4>Physikalische Konstanten</h4><p>");
        for (String k : getConstants(CONST.PHYSIC).keySet()) sb.append(k).append(" ");
        PARSER.setHelpText(sb.append("</p>").toString());
    }

    /** mathematische (pi, e) oder zusätzlich physikalische Konstanten */
    public static VarHash getConstants(CONST c) {
        VarHash v = new VarHash();
        v.put("pi", new CalcDouble(Math.PI));
        v.put("e", new CalcDouble(Math.E));
        if (c == CONST.PHYSIC) {
            konstante(v, "c0", 299792458, "m/s");
            konstante(v, "qe", 1.602176634e-19, "C");
            konstante(v, "eps0", 8.8541878128e-12, "F/m");
            konstante(v, "mu0", 1.25663706212e-6, "Vs/Am");
            konstante(v, "g", 9.80665, "m/s^2");
            konstante(v, "h", 6.62607015e-34, "J*s");
            konstante(v, "kB", 1.380649e-23, "J/K");
            konstante(v, "NA", 6.02214076e23, "1/mol");
            konstante(v, "G", 6.6743e-11, "m^3/(kg*s^2)");
            konstante(v, "me", 9.1093837015e-31, "kg");
        }
        return v;
    }

    private static void konstante(VarHash v, String n, double w, String eh) { v.put(n, new CalcDoubleEinheit(w, Einheit.parseEinheit(eh))); }

    /**
     * berechnet die Formel mit den Variablen vars (darf null sein)
     * @return das Ergebnis, oder ein {@link CalcError} mit der Fehlermeldung
     */
    public static CalcErgebnis calculate(String formel, VarHash vars, CalcParams cp) {
        if (cp == null) cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
        try {
            return eval(PARSER.parse(formel), vars, cp);
        } catch (FormelParserException | RuntimeException e) {
            return new CalcError(e.getMessage());
        }
    }

    private static CalcErgebnis eval(Element e, VarHash vars, CalcParams cp) {
        if (e == null) throw new ArithmeticException("Ausdruck fehlt");
        if (e instanceof Zahl) return zahl((Zahl) e, vars, cp);
        if (e instanceof Text) return new CalcString(e.getText());
        if (e instanceof Variable) return bezeichner(e.getText(), vars, cp);
        if (e instanceof Operator) {
            String op = e.getText();
            op = op.equals("·") ? "*" : op.equals("**") ? "^" : op.equals("<>") ? "!=" : op;
            if (((Operator) e).isInfix()) return CalcErgebnisAlgebra.operator(op, eval(e.getArgument(0), vars, cp), eval(e.getArgument(1), vars, cp), cp);
            return CalcErgebnisAlgebra.unary(op, eval(e.getArgument(0), vars, cp), cp);
        }
        if (e instanceof Funktion) {
            List<Element> l = e.getArguments();
            CalcErgebnis[] p = new CalcErgebnis[l.size()];
            for (int i = 0; i < p.length; i++) p[i] = eval(l.get(i), vars, cp);
            String n = e.getText();
            // x(y+1) ist x*(y+1), wenn x keine Funktion ist
            if (p.length == 1 && !FUNKTIONEN.containsKey(n) && (cp.q == null || cp.q.getPlugin(n) == null))
                return CalcErgebnisAlgebra.operator("*", bezeichner(n, vars, cp), p[0], cp);
            return function(n, p, vars, cp);
        }
        if (e instanceof Klammer) {
            Element in = ((Klammer) e).getInhalt();
            // {x} ist wie in Moodle-Formeln die Variable x
            if (e.getText().equals("(") || e.getText().equals("{") && in instanceof Variable) return eval(in, vars, cp);
            if (in == null) return new CalcVector(new CalcErgebnis[0]);
            return liste(in instanceof Separator ? in : null, in, vars, cp);
        }
        if (e instanceof Separator) return liste(e, e, vars, cp);
        throw new ArithmeticException("unbekanntes Element " + e);
    }

    /** Vektor oder Matrix aus einer Liste; ";" trennt Zeilen, Zeilen aus Vektoren ergeben eine Matrix */
    private static CalcErgebnis liste(Element sep, Element einzel, VarHash vars, CalcParams cp) {
        List<CalcErgebnis> w = new ArrayList<>();
        if (sep == null) w.add(eval(einzel, vars, cp));
        else for (Element a : sep.getArguments()) {
            if (a == null) throw new ArithmeticException("leerer Listeneintrag");
            CalcErgebnis x = sep.getText().equals(";") && !(a instanceof Separator) ? new CalcVector(new CalcErgebnis[]{eval(a, vars, cp)}) : eval(a, vars, cp);
            w.add(x);
        }
        boolean zeilen = !w.isEmpty();
        for (CalcErgebnis x : w) if (!(x instanceof CalcVector) || ((CalcVector) x).size() != ((CalcVector) w.get(0)).size()) zeilen = false;
        CalcErgebnis[] z = w.toArray(new CalcErgebnis[0]);
        return zeilen ? matrix(z) : new CalcVector(z);
    }

    private static CalcErgebnis zahl(Zahl z, VarHash vars, CalcParams cp) {
        String s = z.getZahl(), eh = z.getEinheit();
        CalcErgebnis w;
        if (s.startsWith("0x")) w = new CalcLong(Long.parseLong(s.substring(2), 16));
        else if (s.startsWith("0b")) w = new CalcLong(Long.parseLong(s.substring(2), 2));
        else if (s.matches("\\d+")) {
            try { w = new CalcLong(Long.parseLong(s)); } catch (NumberFormatException e) { w = new CalcDouble(Double.parseDouble(s)); }
        } else w = new CalcDouble(Double.parseDouble(s));
        if (eh.isEmpty()) return w;
        if (vars != null && vars.containsKey(eh)) return CalcErgebnisAlgebra.operator("*", w, vars.getErgebnis(eh), cp);
        // in einer symbolischen Eingabe (OPTMODE NONE) ist "2s" das Produkt mit der Variablen s (nur Kleinbuchstaben)
        if (cp.optmode == ZielEinheit.OPTMODE.NONE && cp.symbolicMode && eh.matches("\\p{Ll}")) return CalcErgebnisAlgebra.operator("*", w, new SymbolVariable(eh), cp);
        Double p = Einheit.getPrefixFaktor(eh);
        if (p != null && !Einheit.isEinheit(eh)) return new CalcDouble(w.toDouble() * p);
        Einheit e = Einheit.parseEinheit(eh);
        if (eh.equals("%") || eh.equals("\u2030")) return new CalcDouble(e.wertToSIwert(w.toDouble()));
        return new CalcDoubleEinheit(w.toDouble(), e);
    }

    private static CalcErgebnis bezeichner(String name, VarHash vars, CalcParams cp) {
        CalcErgebnis v = variable(name, vars);
        if (v != null) return v;
        if (cp.symbolicMode) return new SymbolVariable(name);
        // ohne Symbole ist ein Einheitenname der Wert 1 in dieser Einheit: (3+4j) V
        if (Einheit.isEinheit(name)) return new CalcDoubleEinheit(1, Einheit.parseEinheit(name));
        throw new ArithmeticException("unbekannte Variable " + name);
    }

    /** der Wert eines Bezeichners: Variable aus vars, pi, e, j, i, j4 (= 4j), oder null */
    public static CalcErgebnis variable(String name, VarHash vars) {
        if (vars != null && vars.containsKey(name)) return vars.getErgebnis(name);
        switch (name) {
            case "pi": case "π": return new CalcDouble(Math.PI);
            case "e": return new CalcDouble(Math.E);
            case "j": case "i": return new CalcComplex(0, 1);
            default:
                if (name.matches("^[ji]\\d+$")) return new CalcComplex(0, Double.parseDouble(name.substring(1)));
                return null;
        }
    }

    /**
     * berechnet eine Funktion: eingebaute Funktionen, sonst das Plug-in der Frage mit diesem Namen,
     * sonst (im symbolischen Modus) eine symbolische Funktion
     */
    public static CalcErgebnis function(String name, CalcErgebnis[] p, VarHash vars, CalcParams cp) {
        for (CalcErgebnis x : p) if (x instanceof CalcError) return x;
        CalcErgebnis k = p.length == 0 ? variable(name, null) : null;
        if (k != null) return k;
        if (FUNKTIONEN.containsKey(name)) {
            boolean sym = cp.optmode == ZielEinheit.OPTMODE.NONE;
            for (CalcErgebnis x : p) sym |= x instanceof CalcSymbol;
            if (sym) return new SymbolFunction(name, p);
            return eingebaut(name, p, cp);
        }
        LettoPlugin plugin = cp.q == null ? null : cp.q.getPlugin(name);
        if (plugin != null) {
            CalcErgebnis[] a = p.clone();
            for (int i = 0; i < a.length; i++) if (a[i] instanceof SymbolVariable) a[i] = new CalcString(((SymbolVariable) a[i]).getName());
            CalcErgebnis r = plugin.parserPlugin(vars, cp, a);
            if (r != null) return r;
            return new SymbolFunction(name, p);
        }
        if (cp.symbolicMode) return new SymbolFunction(name, p);
        throw new ArithmeticException("unbekannte Funktion " + name);
    }

    private static CalcErgebnis eingebaut(String name, CalcErgebnis[] p, CalcParams cp) {
        if (name.equals("matrix")) return matrix(p);
        if (name.equals("pow") && p.length == 2) return CalcErgebnisAlgebra.operator("^", p[0], p[1], cp);
        if (name.equals("min") || name.equals("max")) {
            if (p.length == 0) throw new ArithmeticException(name + " braucht Argumente");
            CalcErgebnis r = p[0];
            for (CalcErgebnis x : p) {
                CalcErgebnis v = CalcErgebnisAlgebra.operator(name.equals("min") ? "<" : ">", x, r, cp);
                if (((CalcBoolean) v).toBoolean()) r = x;
            }
            return r;
        }
        int n = name.equals("atan2") || name.equals("mod") ? 2 : name.equals("log") || name.equals("round") ? -1 : 1;
        if (n > 0 && p.length != n || n < 0 && (p.length < 1 || p.length > 2))
            throw new ArithmeticException("falsche Anzahl von Argumenten bei " + name);
        Num[] a = new Num[p.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = CalcErgebnisAlgebra.num(p[i]);
            if (a[i] == null) throw new ArithmeticException(name + " braucht Zahlen als Argumente");
        }
        Num x = a[0];
        Complex c = x.c;
        boolean reell = !x.cplx;
        double r = c.getReal();
        switch (name) {
            case "abs":
                if (x.exakt) return CalcErgebnisAlgebra.make(new Num(Math.abs(x.z), x.n), cp);
                return CalcErgebnisAlgebra.make(new Num(new Complex(c.getAbs()), false, x.dim, x.eh, null), cp);
            case "re": return CalcErgebnisAlgebra.make(new Num(new Complex(r), false, x.dim, x.eh, null), cp);
            case "im": return CalcErgebnisAlgebra.make(new Num(new Complex(c.getImag()), false, x.dim, x.eh, null), cp);
            case "conj": return CalcErgebnisAlgebra.make(new Num(c.conj(), x.cplx, x.dim, x.eh, x.form), cp);
            case "arg": return new CalcDouble(c.getArg());
            case "sqrt": case "cbrt": {
                int k = name.equals("sqrt") ? 2 : 3;
                RechenEinheit d = x.dim.root(k);
                if (d == null && cp.einheitenPruefen) throw CalcErgebnisAlgebra.einheitenFehler(name);
                if (d == null) d = x.dim;
                if (x.exakt && x.z >= 0) {
                    long wz = Math.round(Math.pow(x.z, 1.0 / k)), wn = Math.round(Math.pow(x.n, 1.0 / k));
                    if (Math.pow(wz, k) == x.z && Math.pow(wn, k) == x.n) return CalcErgebnisAlgebra.make(new Num(wz, wn), cp);
                }
                Complex w = reell && (r >= 0 || k == 3) ? new Complex(k == 2 ? Math.sqrt(r) : Math.cbrt(r))
                        : reell ? new Complex(0, Math.sqrt(-r)) : c.pow(1.0 / k);
                return CalcErgebnisAlgebra.make(new Num(w, x.cplx || w.getImag() != 0, d, null, x.form), cp);
            }
            case "sign": case "floor": case "ceil": case "round": {
                if (!reell) throw new ArithmeticException(name + " braucht eine reelle Zahl");
                double st = p.length > 1 ? Math.pow(10, a[1].c.getReal()) : 1;
                double w = name.equals("sign") ? Math.signum(r) : name.equals("floor") ? Math.floor(r) : name.equals("ceil") ? Math.ceil(r) : Math.round(r * st) / st;
                if (x.dim.isEins() && x.eh == null && st == 1) return new CalcLong((long) w);
                return CalcErgebnisAlgebra.make(new Num(new Complex(w), false, x.dim, x.eh, null), cp);
            }
            case "mod": {
                if (!a[1].dim.equals(x.dim) && cp.einheitenPruefen) throw CalcErgebnisAlgebra.einheitenFehler(name);
                if (x.exakt && a[1].exakt && x.n == 1 && a[1].n == 1 && a[1].z != 0) return new CalcLong(Math.floorMod(x.z, a[1].z));
                double m = a[1].c.getReal();
                return CalcErgebnisAlgebra.make(new Num(new Complex(r - m * Math.floor(r / m)), false, x.dim, x.eh, null), cp);
            }
            case "atan2":
                if (!a[1].dim.equals(x.dim) && cp.einheitenPruefen) throw CalcErgebnisAlgebra.einheitenFehler(name);
                return new CalcDouble(Math.atan2(r, a[1].c.getReal()));
            default:
        }
        if (!x.dim.isEins() && cp.einheitenPruefen) throw CalcErgebnisAlgebra.einheitenFehler(name);
        if (name.equals("log") && p.length == 2) {
            Complex b = a[1].c;
            return ergebnis(reell && r > 0 && !a[1].cplx && b.getReal() > 0 ? new Complex(Math.log(r) / Math.log(b.getReal())) : c.log().div(b.log()), x);
        }
        switch (name) {
            case "sin": return ergebnis(reell ? new Complex(Math.sin(r)) : mitCommonsMath(c, org.apache.commons.math3.complex.Complex::sin), x);
            case "cos": return ergebnis(reell ? new Complex(Math.cos(r)) : mitCommonsMath(c, org.apache.commons.math3.complex.Complex::cos), x);
            case "tan": return ergebnis(reell ? new Complex(Math.tan(r)) : mitCommonsMath(c, org.apache.commons.math3.complex.Complex::tan), x);
            case "cot": return ergebnis(reell ? new Complex(1 / Math.tan(r)) : mitCommonsMath(c, org.apache.commons.math3.complex.Complex::tan).inv(), x);
            case "sinh": return ergebnis(reell ? new Complex(Math.sinh(r)) : mitCommonsMath(c, org.apache.commons.math3.complex.Complex::sinh), x);
            case "cosh": return ergebnis(reell ? new Complex(Math.cosh(r)) : mitCommonsMath(c, org.apache.commons.math3.complex.Complex::cosh), x);
            case "tanh": return ergebnis(reell ? new Complex(Math.tanh(r)) : mitCommonsMath(c, org.apache.commons.math3.complex.Complex::tanh), x);
            case "atan": return ergebnis(reell ? new Complex(Math.atan(r)) : mitCommonsMath(c, org.apache.commons.math3.complex.Complex::atan), x);
            case "asin": return ergebnis(reell && Math.abs(r) <= 1 ? new Complex(Math.asin(r)) : mitCommonsMath(c, org.apache.commons.math3.complex.Complex::asin), x);
            case "acos": return ergebnis(reell && Math.abs(r) <= 1 ? new Complex(Math.acos(r)) : mitCommonsMath(c, org.apache.commons.math3.complex.Complex::acos), x);
            case "exp": {
                CalcErgebnis e = ergebnis(reell ? new Complex(Math.exp(r)) : c.exp(), x);
                return e instanceof CalcComplex ? new CalcComplex(e.toComplex(), ZielEinheit.COMPLEXMODE.EXP) : e;
            }
            case "ln": return ergebnis(reell && r > 0 ? new Complex(Math.log(r)) : c.log(), x);
            case "log": case "lg": return ergebnis(reell && r > 0 ? new Complex(Math.log10(r)) : c.log().div(Math.log(10)), x);
            case "ld": return ergebnis(reell && r > 0 ? new Complex(Math.log(r) / Math.log(2)) : c.log().div(Math.log(2)), x);
            default: throw new ArithmeticException("unbekannte Funktion " + name);
        }
    }

    private static Complex mitCommonsMath(Complex c, UnaryOperator<org.apache.commons.math3.complex.Complex> f) {
        org.apache.commons.math3.complex.Complex r = f.apply(c.toApache());
        return new Complex(r.getReal(), r.getImaginary());
    }

    /** Funktionswert ohne Einheit; komplex wenn das Argument komplex war oder der Wert nicht reell ist */
    private static CalcErgebnis ergebnis(Complex w, Num arg) {
        if (arg.cplx || w.getImag() != 0) return new CalcComplex(w);
        return new CalcDouble(w.getReal());
    }

    /** Matrix aus Zeilenvektoren */
    private static CalcMatrix matrix(CalcErgebnis[] zeilen) {
        CalcErgebnis[][] m = new CalcErgebnis[zeilen.length][];
        for (int i = 0; i < m.length; i++) {
            if (!(zeilen[i] instanceof CalcVector)) throw new ArithmeticException("matrix braucht Zeilenvektoren");
            CalcVector v = (CalcVector) zeilen[i];
            m[i] = new CalcErgebnis[v.size()];
            for (int j = 0; j < v.size(); j++) m[i][j] = v.get(j);
        }
        return new CalcMatrix(m);
    }
}
