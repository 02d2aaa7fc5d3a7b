// Replacement for the unavailable library class at.letto.math.parser.Separator: written from its callers.
package at.letto.math.parser;

import java.util.List;

/**
 * Liste von Einträgen, getrennt durch ein Trennzeichen wie "," oder ";". getText() liefert das
 * Trennzeichen, getArguments() die Einträge; ein leerer Eintrag (z.B. in "a,,b") ist null.
 */
public class Separator extends Element {

    public Separator(Parser parser, String symbol, int pos, List<Element> eintraege) { super(parser, symbol, pos, eintraege); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.size(); i++) sb.append(i > 0 ? text : "").append(argText(args.get(i)));
        return sb.toString();
    }
}
