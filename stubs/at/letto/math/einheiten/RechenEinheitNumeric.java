// Replacement for the unavailable library class at.letto.math.einheiten.RechenEinheitNumeric: written from its callers.
package at.letto.math.einheiten;

/** Recheneinheit eines Zahlenwertes: die Dimension einer Einheit oder gegebene Exponenten. */
public class RechenEinheitNumeric extends RechenEinheit {

    /** dimensionslos */
    public static final RechenEinheitNumeric EINS = new RechenEinheitNumeric(new int[N]);

    public RechenEinheitNumeric(int[] dim) { super(dim); }

    /** die Dimension der Einheit e */
    public RechenEinheitNumeric(Einheit e) { super(e.getRechenEinheit().dim); }
}
