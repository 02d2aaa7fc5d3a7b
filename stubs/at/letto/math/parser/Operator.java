// Replacement for the operator element of the unavailable library package at.letto.math.parser: written from its callers.
package at.letto.math.parser;

import java.util.List;

/** Operator mit einem (Präfix, Postfix) oder zwei Operanden, getText() liefert das Symbol. */
public class Operator extends Element {

    private final Parser.OPTYPE type;

    public Operator(Parser parser, String symbol, Parser.OPTYPE type, int pos, List<Element> operanden) {
        super(parser, symbol, pos, operanden);
        this.type = type;
    }

    public Parser.OPTYPE getType() { return type; }

    /** true bei einem Operator mit zwei Operanden */
    public boolean isInfix() { return args.size() == 2; }

    @Override public String toString() {
        switch (type) {
            case PREFIX: return text + "(" + argText(args.get(0)) + ")";
            case POSTFIX: return "(" + argText(args.get(0)) + ")" + text;
            default: return "(" + argText(args.get(0)) + text + argText(args.get(1)) + ")";
        }
    }
}
