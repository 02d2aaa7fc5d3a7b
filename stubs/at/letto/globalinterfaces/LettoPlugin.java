// Replacement for the unavailable library interface at.letto.globalinterfaces.LettoPlugin: written from its callers.
package at.letto.globalinterfaces;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.params.CalcParams;

/** Ein Plug-in einer Frage, wie es der Formelrechner sieht. */
public interface LettoPlugin {

    /**
     * Funktion des Plug-ins in einer Formel: name(p...) mit dem Namen des Plug-ins in der Frage.
     * @return das Ergebnis, oder null wenn das Plug-in in diesem Rechenmodus nichts liefert (die
     *         Funktion bleibt dann symbolisch)
     */
    CalcErgebnis parserPlugin(VarHash vars, CalcParams cp, CalcErgebnis... p);
}
