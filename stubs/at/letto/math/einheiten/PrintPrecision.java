// Replacement for the unavailable library class at.letto.math.einheiten.PrintPrecision: written from its callers.
package at.letto.math.einheiten;

import java.io.Serializable;

/** Genauigkeit, mit der ein Zahlenwert ausgegeben wird: Art und Anzahl der Stellen. */
public class PrintPrecision implements Serializable {

    public enum PRECISIONMODE {
        NORMAL("Standard", "signifikante Stellen, Nullen am Ende werden weggelassen"),
        SIG("signifikante Stellen", "genau so viele signifikante Stellen, auch mit Nullen am Ende"),
        ABS("Nachkommastellen", "feste Anzahl von Nachkommastellen");

        private final String text, help;
        PRECISIONMODE(String text, String help) { this.text = text; this.help = help; }
        public String getText() { return text; }
        public String getHelp() { return help; }
    }

    public final PRECISIONMODE mode;
    public final int stellen;

    /** Standard: 4 signifikante Stellen ohne Nullen am Ende */
    public PrintPrecision() { this(PRECISIONMODE.NORMAL, 4); }

    /** signifikante Stellen ohne Nullen am Ende */
    public PrintPrecision(int stellen) { this(PRECISIONMODE.NORMAL, stellen); }

    public PrintPrecision(PRECISIONMODE mode, int stellen) {
        this.mode = mode == null ? PRECISIONMODE.NORMAL : mode;
        this.stellen = Math.max(0, Math.min(stellen, 17));
    }

    /** Text wie "SIG3", lesbar mit {@link #parse(String)} */
    @Override public String toString() { return mode.name() + stellen; }

    private static final java.util.regex.Pattern TEXT = java.util.regex.Pattern.compile("^([A-Z]+)(\\d+)$");

    /** liest den Text von {@link #toString()} */
    public static PrintPrecision parse(String s) {
        java.util.regex.Matcher m = TEXT.matcher(s.trim());
        if (!m.find()) throw new IllegalArgumentException("Genauigkeit kann nicht gelesen werden: " + s);
        return new PrintPrecision(PRECISIONMODE.valueOf(m.group(1)), Integer.parseInt(m.group(2)));
    }

    @Override public boolean equals(Object o) {
        return o instanceof PrintPrecision && ((PrintPrecision) o).mode == mode && ((PrintPrecision) o).stellen == stellen;
    }

    @Override public int hashCode() { return mode.hashCode() * 31 + stellen; }
}
