// Replacement for the unavailable library class at.letto.math.calculate.symbolic.SymbolInfix: written from its callers.
package at.letto.math.calculate.symbolic;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcErgebnisAlgebra;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.CalcRational;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

import java.util.Arrays;

/** Operator mit zwei Parametern (a op b) oder einem (Präfix "-", "not", Postfix "!") in einem symbolischen Ausdruck */
public class SymbolInfix extends CalcSymbol {

    /** das Operatorsymbol: + - * / ^ ∠ == != < > <= >= and or not ! */
    public final String operator;

    public SymbolInfix(String operator, CalcErgebnis... params) {
        super(params);
        this.operator = operator;
    }

    @Override
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
        CalcErgebnis[] p = optimizeParams(vars, cp);
        if (p.length == 1) return CalcErgebnisAlgebra.unary(operator, p[0], cp);
        return CalcErgebnisAlgebra.operator(operator, p[0], p[1], cp);
    }

    /** Bindungsstärke des Operators für Klammern bei der Ausgabe */
    static int prior(CalcErgebnis e) {
        if (!(e instanceof SymbolInfix)) return 100;
        SymbolInfix s = (SymbolInfix) e;
        if (s.params.length == 1) return s.operator.equals("!") ? 10 : 8;
        switch (s.operator) {
            case "or": return 3;
            case "and": return 4;
            case "+": case "-": return 6;
            case "*": case "/": case "∠": return 7;
            case "^": return 9;
            default: return 5;
        }
    }

    private String teil(CalcErgebnis e, int min, PrintPrecision pp, boolean tex) {
        String s = e.format(null, pp, tex);
        boolean zusammengesetzt = e instanceof CalcComplex && e.toComplex().getReal() != 0 && e.toComplex().getImag() != 0
                || e instanceof CalcRational && ((CalcRational) e).getN() != 1 && min > 7;
        boolean k = prior(e) < min || !(e instanceof CalcSymbol) && s.startsWith("-") && min > 6 || e instanceof CalcPhysical && min >= 7
                || zusammengesetzt && min > 6;
        return k ? (tex ? "\\left(" + s + "\\right)" : "(" + s + ")") : s;
    }

    @Override
    public String format(ZielEinheit ze, PrintPrecision pp, boolean tex) {
        int p = prior(this);
        if (params.length == 1) {
            if (operator.equals("!")) return teil(params[0], 11, pp, tex) + "!";
            String op = operator.equals("not") ? (tex ? "\\neg " : "not ") : operator;
            return op + teil(params[0], p + 1, pp, tex);
        }
        if (tex && operator.equals("/")) return "\\frac{" + params[0].format(null, pp, true) + "}{" + params[1].format(null, pp, true) + "}";
        if (tex && operator.equals("^")) return "{" + teil(params[0], 10, pp, true) + "}^{" + params[1].format(null, pp, true) + "}";
        String op = operator;
        if (tex) {
            switch (operator) {
                case "*": op = "\\cdot "; break;
                case "∠": op = "\\angle "; break;
                case "<=": op = "\\le "; break;
                case ">=": op = "\\ge "; break;
                case "!=": op = "\\ne "; break;
                case "and": op = "\\wedge "; break;
                case "or": op = "\\vee "; break;
                default:
            }
        } else if (operator.equals("and") || operator.equals("or")) op = " " + operator + " ";
        boolean rechts = operator.equals("^");
        return teil(params[0], rechts ? p + 1 : p, pp, tex) + op + teil(params[1], rechts ? p : p + 1, pp, tex);
    }

    @Override public boolean equals(Object o) {
        return o instanceof SymbolInfix && ((SymbolInfix) o).operator.equals(operator) && Arrays.equals(((SymbolInfix) o).params, params);
    }

    @Override public int hashCode() { return operator.hashCode() * 31 + Arrays.hashCode(params); }
}
