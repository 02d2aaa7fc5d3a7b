// Replacement for the unavailable library class at.letto.math.parser.parse.ParseableClass: written from its callers.
package at.letto.math.parser.parse;

import at.letto.math.parser.Element;
import at.letto.math.parser.FormelParserException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Basis der Objekte, die ein Parser aus den Elementen einer Formel erzeugt (siehe
 * {@link Element#getParseableObject()}). Unterklassen dürfen super.clone() verwenden.
 */
public abstract class ParseableClass implements Cloneable, Serializable {

    /** das Element, aus dem das Objekt erzeugt wurde (wird von getParseableObject gesetzt) */
    public Element parserElement;

    public Element getParserElement() { return parserElement; }

    /** die Objekte aller Argumente des Elements e in ihrer Reihenfolge; leere Argumente ergeben null */
    public static List<ParseableClass> parseArguments(Element e) throws FormelParserException {
        List<ParseableClass> ret = new ArrayList<>();
        for (Element a : e.getArguments()) ret.add(a == null ? null : a.getParseableObject());
        return ret;
    }
}
