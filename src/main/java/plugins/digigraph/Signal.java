package plugins.digigraph;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.VarHash;

import java.util.Vector;

/**
 * Base class of a digital signal line that is drawn over time. Its parameters are given as groups,
 * e.g. "[100k,3][0x55,'A'][0]", which parsePars splits into the vectors the constructors take.
 */
public abstract class Signal {
    /** Name des Signals */
    protected String name;

    /** @return Dauer des gesamten Signals in s, berechnet die Zeitparameter für getSignal */
    public abstract double getTmax();

    /** Setzt die Werte aller Variablen des Signals aus den Datensätzen */
    public abstract void setWerte(VarHash vars);

    /** @return Namen aller Variablen, die das Signal verwendet */
    public abstract Vector<String> getVars();

    /** @return Pegel des Signals zum Zeitpunkt t in s */
    public abstract double getSignal(double t);

    /** @return kleinster und größter Pegel im Zeitbereich tmin bis tmax */
    public abstract double[] getMinMax(double tmin, double tmax);

    /** Legt für alle Variablen des Signals Datensätze in der Frage an */
    public abstract void generateDatasets(LettoQuestion q);

    /** @return Angabetext zum Signal */
    public abstract String getAngabe(String params);

    /**
     * Zerlegt eine Parameterangabe wie "[9600,8,n,1]['Hi']" in Gruppen: jede eckige Klammer ist eine
     * Gruppe, Beistriche trennen die Einträge, innerhalb von '...' wird nicht getrennt. Die Einträge
     * werden getrimmt, Texte behalten ihre Hochkommas; "[]" ergibt eine Gruppe mit einem leeren Eintrag.
     * @param def Parameterangabe
     * @return Vektor der Parametergruppen
     */
    public static Vector<Vector<String>> parsePars(String def) {
        Vector<Vector<String>> pars = new Vector<>();
        Vector<String> group = null;
        StringBuilder s = new StringBuilder();
        boolean quote = false;
        for (char c : def.toCharArray()) {
            // Characters outside brackets are skipped, so text between groups is ignored and a '['
            // inside a group is kept as text.
            if (group == null) {
                if (c == '[') group = new Vector<>();
                continue;
            }
            // The quote character is still appended below, so texts keep their quotes; a ',' or
            // ']' inside quotes stays part of the entry.
            if (c == '\'') quote = !quote;
            // Example: "[100k,3][0x55,'A'][0]" gives the groups [100k,3], [0x55,'A'] and [0].
            if (!quote && (c == ',' || c == ']')) {
                group.add(s.toString().trim());
                s.setLength(0);
                if (c == ']') { pars.add(group); group = null; }
            } else s.append(c);
        }
        // A group without its closing ']' is dropped. An unclosed quote therefore loses the rest
        // of the text.
        return pars;
    }
}
