package letto;

import daten.database.LogMsg;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.EntityManager;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Protokoll: Meldungen gehen auf die Konsole und, sobald setDatabaseLogMode aufgerufen wurde, als
 * LogMsg in die Datenbank.
 */
public class Log implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are static, so all instances and threads share them. Database logging starts only once
     * setDatabaseLogMode has set them.
     */
    private static EntityManager em;
    private static UserTransaction utx;

    /** Ab jetzt werden Meldungen auch über em/utx in die Datenbank geschrieben */
    public static void setDatabaseLogMode(EntityManager em, UserTransaction utx) {
        Log.em = em;
        Log.utx = utx;
    }

    /** Kurzbeschreibung der Exception: Klasse und Meldung */
    public static String getExceptionMessage(Exception e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    /** Schreibt eine Meldung ins Protokoll; läuft schon eine Transaktion, wird sie mitbenutzt */
    public static void Msg1(String msg) {
        System.out.println(new Date() + " " + msg);
        if (em == null) return;
        try {
            // A transaction that is already running is joined, because begin inside an active
            // transaction throws. Its owner then commits, and a rollback also drops the message.
            boolean own = utx.getStatus() == Status.STATUS_NO_TRANSACTION;
            if (own) utx.begin();
            em.persist(new LogMsg(new Date(), msg));
            if (own) utx.commit();
        } catch (Exception e) {
            System.out.println("Log-Meldung konnte nicht gespeichert werden: " + getExceptionMessage(e));
        }
    }
}
