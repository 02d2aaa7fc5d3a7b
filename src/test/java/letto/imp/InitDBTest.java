/*
 * Checks InitDB against the empty "test" database. importAll1 builds the base records inside a
 * transaction that the test opens and commits, and importSchuljahr then reads the files of the
 * /import resource folder. The second case gives every file importer a path that cannot be opened
 * and checks that afterwards no transaction is active. Each test owns its factory and manager and
 * closes both in finally, even when an assertion fails.
 */
package letto.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.Test;

import at.letto.tools.ENCRYPT;

class InitDBTest {

    /**
     * The JPQL count query always returns exactly one row, so getSingleResult cannot fail for lack
     * or excess of results.
     */
    static long anzahl(EntityManager em, String jpql) {
        return em.createQuery(jpql, Long.class).getSingleResult();
    }

    /** Leere Datenbank: Grundgerüst anlegen, dann ein Schuljahr aus src/main/resources/import einlesen */
    @Test
    void fuelltLeereDatenbank() throws Exception {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
        EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            InitDB.importAll1(em);
            em.getTransaction().commit();
            assertEquals(1, anzahl(em, "select count(s) from Schule s"));
            assertEquals(5, anzahl(em, "select count(a) from Abteilung a"));
            assertEquals(5, anzahl(em, "select count(u) from User u"));
            assertEquals(5, anzahl(em, "select count(t) from ActivityType t"));
            assertEquals(1, anzahl(em, "select count(s) from Schuljahr s"));
            // Die Anmeldung vergleicht das Passwort als MD5, auch das von root
            assertEquals(ENCRYPT.md5("CHANGE_ME"), em.createQuery("select u.passwort from User u where u.name = 'root'", String.class).getSingleResult());

            // new File(URI) accepts only file URIs, so this works while the resources lie in a
            // directory and not inside a jar.
            InitDB.importSchuljahr(new File(InitDBTest.class.getResource("/import").toURI()), em);
            // clear drops the managed instances, so the counts and lookups below reflect the rows
            // written by the import.
            em.clear();
            assertEquals(2, anzahl(em, "select count(k) from Klasse k"));
            // schule is not null leaves out users that have no school.
            assertEquals(3, anzahl(em, "select count(u) from User u where u.isTeacher = true and u.schule is not null"));
            assertEquals(3, anzahl(em, "select count(u) from User u where u.isStudent = true and u.schule is not null"));
            assertEquals(6, anzahl(em, "select count(g) from Gegenstand g"));
            assertEquals(5, anzahl(em, "select count(lk) from LehrerKlasse lk"));
            assertEquals(3, anzahl(em, "select count(sk) from SchuelerKlasse sk"));
            assertEquals("Angewandte Mathematik", em.createQuery("select g.name from Gegenstand g where g.kuerzel = 'AM'", String.class).getSingleResult());
            // idKV is compared with u.id, a plain id value rather than a mapped relation. The join
            // is therefore written as a cross join with that condition.
            assertEquals("l-mus", em.createQuery("select u.name from User u, Klasse k where k.name = '1AHIF' and k.idKV = u.id", String.class).getSingleResult());
        } finally {
            em.close();
            emf.close();
        }
    }

    /** Eine Datei, die sich nicht öffnen lässt, lässt keine Transaktion offen: das nächste Einlesen beginnt seine eigene */
    @Test
    void nichtLesbareDateiLaesstKeineTransaktionOffen() {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
        EntityManager em = emf.createEntityManager();
        try {
            File fehlt = new File("fehlt/unterricht.txt");
            // All three importers get the same missing file in turn. Each one must begin and end
            // its own transaction, because begin on an already active transaction throws
            // IllegalStateException. The check after the third call confirms that none is left
            // open.
            InitDB.importUnterricht(fehlt, em);
            InitDB.importSchueler(fehlt, em);
            InitDB.importFaecher(fehlt, em);
            assertFalse(em.getTransaction().isActive());
        } finally {
            em.close();
            emf.close();
        }
    }
}
