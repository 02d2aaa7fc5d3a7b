// Replacement for the unavailable library class at.letto.math.parser.Variable: written from its callers.
package at.letto.math.parser;

/** Bezeichner in einer Formel, getText() liefert den Namen. */
public class Variable extends Element {

    public Variable(Parser parser, String name, int pos) { super(parser, name, pos, null); }

    @Override public String toString() { return text; }
}
