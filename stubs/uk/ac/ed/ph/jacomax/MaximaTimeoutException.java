// Replacement for the unavailable library class uk.ac.ed.ph.jacomax.MaximaTimeoutException: written from its callers.
package uk.ac.ed.ph.jacomax;

/** Maxima hat in der erlaubten Zeit kein Ergebnis geliefert. */
public class MaximaTimeoutException extends Exception {

    /** @param timeout die überschrittene Zeit in Sekunden */
    public MaximaTimeoutException(int timeout) {
        super("Maxima timeout after " + timeout + " s");
    }
}
