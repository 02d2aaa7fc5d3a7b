// Replacement for the unavailable library class at.letto.math.calculate.CalcError: written from its callers.
package at.letto.math.calculate;

import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

/** Berechnung oder Eingabe, die nicht ausgewertet werden konnte, mit Fehlermeldung */
public class CalcError extends CalcErgebnis {

    private final String meldung;

    public CalcError(String meldung) { this.meldung = meldung == null ? "" : meldung; }

    public String getMeldung() { return meldung; }

    @Override
    public String format(ZielEinheit ze, PrintPrecision pp, boolean tex) {
        return tex ? "\\text{Fehler: " + meldung.replaceAll("([\\\\{}$&#%_^~])", "\\\\$1") + "}" : "Fehler: " + meldung;
    }
}
