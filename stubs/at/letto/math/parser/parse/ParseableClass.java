// Replacement for the unavailable library class at.letto.math.parser.parse.ParseableClass: written from its callers.
package at.letto.math.parser.parse;

import at.letto.math.parser.Element;

import java.io.Serializable;

/**
 * Basis der Objekte, die ein Parser aus den Elementen einer Formel erzeugt (siehe
 * {@link Element#getParseableObject()}). Unterklassen dürfen super.clone() verwenden.
 */
public abstract class ParseableClass implements Cloneable, Serializable {

    /** das Element, aus dem das Objekt erzeugt wurde (wird von getParseableObject gesetzt) */
    public Element parserElement;
}
