// Replacement for the unavailable library interface at.letto.tools.threads.CallAdapter: written from its callers.
package at.letto.tools.threads;

/** Methode, die von TimerCall mit Zeitbegrenzung ausgefuehrt wird */
public interface CallAdapter {
    Object callMethode(Object... objects);
}
