// Replacement for the variable symbol of the unavailable library package at.letto.math.calculate.symbolic: written from its callers.
package at.letto.math.calculate.symbolic;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

import java.util.Set;

/** Variable ohne Wert in einem symbolischen Ausdruck */
public class SymbolVariable extends CalcSymbol {

    private final String name;

    public SymbolVariable(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public boolean isNumeric() { return false; }

    @Override public void addVariablen(Set<String> namen) { namen.add(name); }

    /** der Wert aus vars (oder eine Konstante), sonst die Variable selbst */
    @Override
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
        CalcErgebnis v = Calculate.variable(name, vars);
        return v == null ? this : v;
    }

    @Override
    public String format(ZielEinheit ze, PrintPrecision pp, boolean tex) {
        if (!tex) return name;
        String n = name.matches("^[a-zA-Z]+[0-9]+$") ? name.replaceAll("^([a-zA-Z]+)([0-9]+)$", "$1_{$2}") : name;
        return n.length() > 1 && !n.contains("_") ? "\\mathit{" + n + "}" : n;
    }

    @Override public boolean equals(Object o) { return o instanceof SymbolVariable && ((SymbolVariable) o).name.equals(name); }

    @Override public int hashCode() { return name.hashCode(); }
}
