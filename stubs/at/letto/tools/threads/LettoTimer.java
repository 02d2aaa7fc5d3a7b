// Replacement for the unavailable library class at.letto.tools.threads.LettoTimer: written from its callers.
package at.letto.tools.threads;

/** Zeitgrenzen fuer begrenzte Berechnungen */
public class LettoTimer {

    /** Zeitgrenze in ms fuer Berechnungen beim Auswaehlen einer Frage (z.B. Datensaetze der Plugins) */
    private static int selQuestionTimer = 10000;

    public static int getSelQuestionTimer() {
        return selQuestionTimer;
    }
}
