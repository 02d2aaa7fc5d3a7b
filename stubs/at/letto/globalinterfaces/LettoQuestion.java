// Replacement for the unavailable library interface at.letto.globalinterfaces.LettoQuestion: written from its callers.
package at.letto.globalinterfaces;

import at.letto.math.VarHash;

/** Die Sicht der Plug-ins und des Rechners auf eine Frage. */
public interface LettoQuestion {

    /** Variable des geladenen Datensatzes */
    VarHash getVars();

    /** Variable des geladenen Datensatzes samt den von Maxima berechneten Werten */
    VarHash getMVars();

    /**
     * legt einen Datensatz an, falls es ihn noch nicht gibt
     * @param name    Name der Variablen
     * @param werte   Wertebereich, z.B. "5-30", "I:1,2,3", "E12:1k-5k", "S:E,O,N"
     * @param einheit Einheit der Werte, z.B. "V"
     */
    void addDataset(String name, String werte, String einheit);

    /** das Plug-in mit diesem Namen oder null; der Rechner ruft es für Funktionen dieses Namens auf */
    LettoPlugin getPlugin(String name);
}
