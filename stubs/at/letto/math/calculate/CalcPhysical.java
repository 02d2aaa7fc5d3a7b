// Replacement for the unavailable library class at.letto.math.calculate.CalcPhysical: written from its callers.
package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.RechenEinheit;

/** Zahlenwert mit Einheit: {@link CalcDoubleEinheit}, {@link CalcComplexEinheit}. Der Wert ist in der Einheit gespeichert. */
public abstract class CalcPhysical extends CalcNumerical {

    protected final Einheit einheit;

    protected CalcPhysical(Einheit einheit) { this.einheit = einheit; }

    @Override public Einheit getOriginalEinheit() { return einheit; }

    @Override public RechenEinheit getRechenEinheit() { return einheit.getRechenEinheit(); }
}
