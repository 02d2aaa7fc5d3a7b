// Replacement for the bracket element of the unavailable library package at.letto.math.parser: written from its callers.
package at.letto.math.parser;

import java.util.List;

/** Klammer mit Inhalt, getText() liefert die öffnende Klammer; leere Klammern haben kein Argument. */
public class Klammer extends Element {

    private final String close;

    public Klammer(Parser parser, String open, String close, int pos, List<Element> inhalt) {
        super(parser, open, pos, inhalt);
        this.close = close;
    }

    /** der Inhalt oder null bei leeren Klammern */
    public Element getInhalt() { return args.isEmpty() ? null : args.get(0); }

    @Override public String toString() { return text + argText(getInhalt()) + close; }
}
