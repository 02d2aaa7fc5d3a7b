package letto;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import daten.database.Activity;
import daten.database.Answer;
import daten.database.Question;
import daten.database.Score;
import daten.database.SubQuestion;
import daten.database.TestAntwort;
import daten.database.TestDetail;
import daten.database.TestGruppe;
import daten.database.TestVersuch;

import letto.login.Login;

import melnoRa.TestSeite;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Einen Test machen und Arbeit des Lehrers (Neubewertung von Hand, Sperrversuch) mit TestHandler */
class TestHandlerTest {

    /**
     * Shared by all tests: every call to versuch adds another attempt of s1, so no test counts
     * attempts in the database.
     */
    static EntityManagerFactory emf;
    static EntityManager em;
    static TestDaten d;

    @BeforeAll static void start() {
        emf = Persistence.createEntityManagerFactory("test");
        em = emf.createEntityManager();
        d = new TestDaten(em);
    }

    @AfterAll static void ende() { em.close(); emf.close(); }

    /** Der Versuch, wie ihn startTestGruppe anlegt, beantwortet wie in storeAnswerDetail: Eingabe je Frage (null: keine Antwort) */
    static TestVersuch versuch(String... eingaben) {
        return d.versuch(em, eingaben);
    }

    @Test
    void testMachen() {
        TestHandler th = new TestHandler();
        Activity a = Activity.find(d.akt.getId(), em);
        th.setA(a);
        // An empty list means no attempt has been used yet.
        th.setVersuche(new ArrayList<>());
        // falsches Passwort: kein Versuch
        th.setPasswortTest("falsch");
        th.startTestGruppe(a.getTest().getTestGruppe().get(0));
        assertNull(th.getTestVersuch());
        // geschlossenes Zeitfenster: kein neuer Versuch
        a.getTest().setStop(true);
        // A stop time one minute ago closes the test only while the stop flag is set.
        a.getTest().setTestStop(new Date(System.currentTimeMillis() - 60000));
        assertFalse(th.isNewTestAvailable());
        a.getTest().setStop(false);
        assertTrue(th.isNewTestAvailable());

        // richtig, falsche Einheit (Einheitenfehler), falsch, leer; abgeben wie closeTestVersuch
        TestVersuch v = versuch("10 V", "3 mV", "25 W", null);
        assertEquals("", th.rescore(v, true, false, true));
        assertTrue(v.isFinished());
        List<Score> s = new ArrayList<>();
        for (TestDetail td : v.getTestDetailsSorted()) s.add(td.getLastAnswer() == null ? null : td.getLastAnswer().getBewertung());
        assertEquals(List.of(Score.OK, Score.EINHEITENFEHLER, Score.FALSCH), s.subList(0, 3));
        assertNull(s.get(3));
        assertEquals(3.5, v.getPunkteIst());
        assertEquals(7.0, v.getPunkteSoll());
        assertEquals("Nicht Genügend", v.getNoteTestVersuch());
        // die Testart erlaubt einen Versuch
        th.setVersuche(Collections.singletonList(v));
        assertFalse(th.isNewTestAvailable());
    }

    @Test
    void neuBewertenVonHand() {
        TestHandler th = new TestHandler();
        TestVersuch v = versuch("10 V", "3 mV", "25 W", "Ohm");
        // der Lehrer gibt der falschen Antwort 1 von 2 Punkten (questionResult: Ist der Teilfrage, dann rescoreManuell)
        TestDetail td = v.getTestDetailsSorted().get(2);
        TestAntwort a = td.getLastAnswer();
        // Index 2 is P; the test does not shuffle its questions.
        a.getAntwortenSubquestions().get(0).setIst(1);
        a.recalcPointsSubquestions();
        assertTrue(td.isChanged());
        th.rescore(v, true, false, true);
        // 3.5 from before, plus 1 for E ("Ohm") and the manual 1 for P, gives 5.5.
        assertEquals(5.5, v.getPunkteIst());
        assertEquals("Gut", v.getNoteTestVersuch());
        // ein Sperrversuch (blockTestVersuch: -1 Punkte, abgeschlossen) bleibt wie er ist
        TestVersuch sperre = new TestVersuch();
        // -1 points on a finished attempt marks a blocked attempt, which rescore must leave
        // unchanged.
        sperre.setPunkteIst(-1.0);
        sperre.setPunkteSoll(-1.0);
        sperre.setFinished(true);
        assertEquals("", th.rescore(sperre, true, true, true));
        assertEquals(-1.0, sperre.getPunkteIst());
    }

    /** Start eines Versuchs, nachdem der Lehrer die Ergebnisse angesehen hat (showErgebnisse vergisst die geladenen Versuche) */
    @Test
    void startNachErgebnissen() throws Exception {
        // eine zweite Gruppe des Tests, noch ohne Fragen
        TestGruppe g = new TestGruppe();
        g.setGruppenName("Gruppe 2");
        // Loaded in this EntityManager, because d.test is detached.
        g.setTest(em.find(daten.database.Test.class, d.test.getId()));
        em.getTransaction().begin();
        em.persist(g);
        em.getTransaction().commit();
        Login l = new Login();
        l.setUser(d.lehrer);
        // These are the fields the container injects on the server.
        TestHandler th = TestTransaction.inject(new TestHandler(), "em", em, "utx", new TestTransaction(em), "l", l, "main", new moodle());
        th.showErgebnisse(Activity.find(d.akt.getId(), em));
        th.setPasswortTest("geheim");
        th.startTestGruppe(g);
        // The attempt is reloaded to check that the stored group is Gruppe 2 and not the first
        // group of the test.
        assertEquals(g.getId(), TestVersuch.find(th.getTestVersuch().getId(), em).getGruppe().getId());
    }

    /** Ein Bild als Antwort einer Teilfrage (handleImageSq), das der Datenstrom in Stücken liefert */
    @Test
    void bildAlsAntwort() throws Exception {
        TestSeite.neu();
        SubQuestion sq = new SubQuestion(new Question(), new Answer());
        TestTransaction.inject(new TestHandler(), "sq", sq).handleImageSq(TestSeite.upload("kreis.svg", "image/svg+xml", "<svg><circle r='4'/></svg>".getBytes()));
        // The whole file, not just its last chunk, must end up Base64-encoded in the data URL.
        assertEquals("data:image/svg+xml;charset=utf-8;base64," + Base64.getEncoder().encodeToString("<svg><circle r='4'/></svg>".getBytes()),
                sq.getAnswerTextSubQuest());
    }
}
