// Replacement for the text element of the unavailable library package at.letto.math.parser: written from its callers.
package at.letto.math.parser;

/** Text in Anführungszeichen, getText() liefert ihn ohne Anführungszeichen. */
public class Text extends Element {

    public Text(Parser parser, String text, int pos) { super(parser, text, pos, null); }

    @Override public String toString() { return "\"" + text + "\""; }
}
