// Replacement for the unavailable library class at.letto.math.VarHash: written from its callers.
package at.letto.math;

import at.letto.math.calculate.CalcErgebnis;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Variable einer Frage: Name und Rechenergebnis, in der Reihenfolge des Einfügens. */
public class VarHash implements Serializable {

    private final Map<String, CalcErgebnis> vars = new LinkedHashMap<>();

    public VarHash() { }

    /** setzt die Variable name; ein Wert null entfernt sie */
    public void put(String name, CalcErgebnis wert) {
        if (wert == null) vars.remove(name);
        else vars.put(name, wert);
    }

    /** der Wert der Variablen oder null */
    public CalcErgebnis getErgebnis(String name) { return vars.get(name); }

    public boolean containsKey(String name) { return vars.containsKey(name); }

    public Set<String> keySet() { return vars.keySet(); }

    /** übernimmt die Variable name aus v */
    public void putGet(VarHash v, String name) { put(name, v.getErgebnis(name)); }

    /** übernimmt alle Variablen aus v, vorhandene werden überschrieben */
    public void addHashtableCalcErgebnis(VarHash v) {
        if (v != null) vars.putAll(v.vars);
    }

    @Override public String toString() { return vars.toString(); }
}
