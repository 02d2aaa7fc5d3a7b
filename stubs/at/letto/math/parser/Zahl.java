// Replacement for the number element of the unavailable library package at.letto.math.parser: written from its callers.
package at.letto.math.parser;

/** Zahl in einer Formel, eventuell mit Einheit oder Präfix: "12", "3.3", "0x3F", "0b101", "12mA", "4.7k". */
public class Zahl extends Element {

    private final String zahl, einheit;

    public Zahl(Parser parser, String zahl, String einheit, int pos) {
        super(parser, einheit.isEmpty() ? zahl : zahl + einheit, pos, null);
        this.zahl = zahl;
        this.einheit = einheit;
    }

    /** die Ziffern ohne Einheit */
    public String getZahl() { return zahl; }

    /** die Einheit oder das Präfix, "" wenn keine */
    public String getEinheit() { return einheit; }

    @Override public String toString() { return einheit.isEmpty() ? zahl : zahl + " " + einheit; }
}
