// Replacement for the unavailable library class at.letto.math.parser.Element: written from its callers.
package at.letto.math.parser;

import at.letto.math.parser.parse.ParseableClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Knoten des Baums, in den ein {@link Parser} eine Formel zerlegt: {@link Zahl}, {@link Variable},
 * {@link Text}, {@link Operator}, {@link Funktion}, {@link Klammer} oder {@link Separator}.
 */
public abstract class Element implements Serializable {

    protected transient Parser parser;
    protected final String text;
    protected final List<Element> args;
    protected final int pos;

    protected Element(Parser parser, String text, int pos, List<Element> args) {
        this.parser = parser;
        this.text = text;
        this.pos = pos;
        this.args = args == null ? new ArrayList<>() : args;
    }

    /** Name der Variablen oder Funktion, Symbol des Operators, Separators oder der öffnenden Klammer, Text der Zahl */
    public String getText() { return text; }

    /** die Argumente (Operanden, Funktionsargumente, Listeneinträge, Klammerinhalt); Einträge eines Separators können null sein */
    public List<Element> getArguments() { return Collections.unmodifiableList(args); }

    /** das i-te Argument */
    public Element getArgument(int i) { return args.get(i); }

    /** Position im Formeltext (0-basiert) */
    public int getPos() { return pos; }

    /**
     * erzeugt mit der Fabrik, die beim Parser für dieses Element eingetragen ist, das zugehörige
     * Objekt und setzt dessen parserElement auf dieses Element
     */
    public ParseableClass getParseableObject() throws FormelParserException {
        if (parser == null) throw new FormelParserException("Element ohne Parser: " + this, pos);
        return parser.create(this);
    }

    /** die Formel dieses Teilbaums als Text */
    @Override public abstract String toString();

    static String argText(Element e) { return e == null ? "" : e.toString(); }
}
