// Replacement for the unavailable library class at.letto.tools.threads.TimerCall: written from its callers.
package at.letto.tools.threads;

/** Fuehrt einen CallAdapter in einem eigenen Thread mit Zeitbegrenzung aus */
public class TimerCall {

    public enum RESULT { OK, TIMEOUT, TIMEOUTKILLED, RUNTIMEEXCEPTION, EXCEPTION, ERROR }

    /** Ergebnis eines Aufrufs: Status und Rueckgabewert bzw. aufgetretener Fehler */
    public static class CallResult {
        public RESULT status = RESULT.TIMEOUT;
        private Object result;
        private RuntimeException runtimeException;
        private Exception exception;
        private Error error;

        public Object getResult()                       { return result; }
        public RuntimeException getRuntimeException()   { return runtimeException; }
        public Exception getException()                 { return exception; }
        public Error getError()                         { return error; }
    }

    /** Zeit in ms, die ein unterbrochener Thread zum Beenden bekommt, bevor er abgebrochen wird */
    private static final int KILLWAIT = 500;

    /**
     * Ruft adapter.callMethode(params) auf und wartet hoechstens timeoutms Millisekunden.
     * Nach Ablauf wird der Thread unterbrochen (TIMEOUT); endet er dann nicht, wird er gestoppt (TIMEOUTKILLED).
     */
    @SuppressWarnings("deprecation")
    public static CallResult callMethode(CallAdapter adapter, int timeoutms, Object[] params) {
        CallResult r = new CallResult();
        Thread t = new Thread(() -> {
            try {
                r.result = adapter.callMethode(params);
                r.status = RESULT.OK;
            } catch (RuntimeException e) {
                r.runtimeException = e;
                r.status = RESULT.RUNTIMEEXCEPTION;
            } catch (Exception e) {
                r.exception = e;
                r.status = RESULT.EXCEPTION;
            } catch (Error e) {
                r.error = e;
                r.status = RESULT.ERROR;
            }
        }, "TimerCall");
        t.setDaemon(true);
        t.start();
        try {
            t.join(timeoutms);
            if (!t.isAlive()) return r;
            t.interrupt();
            t.join(KILLWAIT);
            CallResult ret = new CallResult();
            if (t.isAlive()) {
                t.stop();
                ret.status = RESULT.TIMEOUTKILLED;
            }
            return ret;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new CallResult();
        }
    }
}
