// Replacement for the function element of the unavailable library package at.letto.math.parser: written from its callers.
package at.letto.math.parser;

import java.util.List;

/** Funktionsaufruf name(a,b,...), getText() liefert den Namen, getArguments() die Argumente. */
public class Funktion extends Element {

    public Funktion(Parser parser, String name, int pos, List<Element> argumente) { super(parser, name, pos, argumente); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder(text).append("(");
        for (int i = 0; i < args.size(); i++) sb.append(i > 0 ? "," : "").append(argText(args.get(i)));
        return sb.append(")").toString();
    }
}
