// Replacement for the unavailable library class at.letto.math.parser.FormelParserException: written from its callers.
package at.letto.math.parser;

/** Fehler beim Lesen einer Formel oder beim Erzeugen eines Objekts aus einem Element. */
public class FormelParserException extends Exception {

    /** Fehler an der Stelle pos (0-basiert) des Formeltextes */
    public FormelParserException(String message, int pos) { super(message + " (Position " + (pos + 1) + ")"); }
}
