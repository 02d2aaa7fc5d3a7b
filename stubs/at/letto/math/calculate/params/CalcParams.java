// Replacement for the unavailable library class at.letto.math.calculate.params.CalcParams: written from its callers.
package at.letto.math.calculate.params;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.einheiten.ZielEinheit;

import java.io.Serializable;

/** Einstellungen einer Berechnung. Die set-Methoden ändern das Objekt und liefern es zurück. */
public class CalcParams implements Serializable {

    public enum CALCMODE {
        /** gewöhnliche Berechnung */
        NORMAL,
        /** Berechnung der Lösung einer Frage */
        LOESUNG,
        /** Vergleich einer Eingabe mit der Lösung */
        EQUALS,
        /** Berechnung für Maxima: Plug-in-Funktionen bleiben symbolisch */
        MAXIMA
    }

    /** wie weit Ausdrücke berechnet werden */
    public ZielEinheit.OPTMODE optmode;
    public CALCMODE calcmode;
    /** Toleranz für Vergleiche, null: exakt */
    public CalcToleranz toleranz;
    /** die Frage, deren Plug-ins als Funktionen aufgerufen werden können, oder null */
    public transient LettoQuestion q;
    /** unbekannte Bezeichner werden zu Symbolen (sonst Fehler) */
    public boolean symbolicMode = true;
    /** Summen und Vergleiche verlangen gleiche Dimensionen */
    public boolean einheitenPruefen = true;

    public CalcParams(ZielEinheit.OPTMODE optmode) { this(optmode, CALCMODE.NORMAL); }

    public CalcParams(ZielEinheit.OPTMODE optmode, CALCMODE calcmode) { this(optmode, calcmode, null, null); }

    public CalcParams(ZielEinheit.OPTMODE optmode, CALCMODE calcmode, CalcToleranz toleranz, LettoQuestion q) {
        this.optmode = optmode == null ? ZielEinheit.OPTMODE.NUMERIC : optmode;
        this.calcmode = calcmode;
        this.toleranz = toleranz;
        this.q = q;
    }

    public CalcParams setOptmode(ZielEinheit.OPTMODE optmode) { this.optmode = optmode; return this; }

    public CalcParams setSymbolicMode(boolean symbolicMode) { this.symbolicMode = symbolicMode; return this; }

    /** Kopie mit denselben Einstellungen */
    public CalcParams copy() {
        CalcParams c = new CalcParams(optmode, calcmode, toleranz, q);
        c.symbolicMode = symbolicMode;
        c.einheitenPruefen = einheitenPruefen;
        return c;
    }
}
