// Replacement for the function symbol of the unavailable library package at.letto.math.calculate.symbolic: written from its callers.
package at.letto.math.calculate.symbolic;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

import java.util.Arrays;

/** Funktionsaufruf name(p...) in einem symbolischen Ausdruck */
public class SymbolFunction extends CalcSymbol {

    private final String name;

    public SymbolFunction(String name, CalcErgebnis... params) {
        super(params);
        this.name = name;
    }

    @Override
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
        return Calculate.function(name, optimizeParams(vars, cp), vars, cp);
    }

    @Override
    public String format(ZielEinheit ze, PrintPrecision pp, boolean tex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.length; i++) sb.append(i > 0 ? "," : "").append(params[i].format(null, pp, tex));
        if (!tex) return name + "(" + sb + ")";
        if (name.equals("sqrt")) return "\\sqrt{" + sb + "}";
        if (name.equals("abs")) return "\\left|" + sb + "\\right|";
        String n = name.matches("sin|cos|tan|cot|sinh|cosh|tanh|exp|ln|log|lg|arg|min|max") ? "\\" + name : "\\mathrm{" + name + "}";
        return n + "\\left(" + sb + "\\right)";
    }

    @Override public boolean equals(Object o) {
        return o instanceof SymbolFunction && ((SymbolFunction) o).name.equals(name) && Arrays.equals(((SymbolFunction) o).params, params);
    }

    @Override public int hashCode() { return name.hashCode() * 31 + Arrays.hashCode(params); }
}
