// Replacement for the unavailable library class at.letto.math.calculate.CalcBewertung: written from its callers.
package at.letto.math.calculate;

import java.io.Serializable;

/** Ergebnis des Vergleichs einer Eingabe mit der Lösung. */
public class CalcBewertung implements Serializable {

    public enum EQUALMODE {
        /** gleich */
        Equal,
        /** verschieden */
        NotEqual,
        /** Wert gleich, Einheit falsch */
        EinheitenErr,
        /** die Eingabe kann nicht berechnet werden */
        Error,
        /** die Lösung kann nicht berechnet werden */
        AngabeFehler
    }

    private final CalcErgebnis eingabe;
    private final EQUALMODE equal;

    public CalcBewertung(CalcErgebnis eingabe, EQUALMODE equal) {
        this.eingabe = eingabe;
        this.equal = equal;
    }

    /** die (berechnete) Eingabe */
    public CalcErgebnis getEingabe() { return eingabe; }

    public EQUALMODE getEqual() { return equal; }
}
