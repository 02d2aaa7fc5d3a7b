/*
 * Tests the teacher's test tree against the "test" persistence unit, using data from TestDaten: a
 * teacher, classes 1A and 2A, and the folder Übungen with the test "1. Test". mitTestbaum wires
 * TestTree, Toolbar and LettoWeb together under the field names the beans use. It then runs init,
 * passes the Baum to a Fall lambda and closes the EntityManager afterwards. Nodes are looked up by
 * slash-separated paths such as TEST. After each change, em.clear or a cache eviction makes the
 * next read come from the database. TestSeite records scripts, and it captures console messages
 * for the cases that must be refused.
 */
package melnoRa.neu;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.tools.ENCRYPT;
import at.letto.tools.service.implementation.BaseImageService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.faces.component.behavior.AjaxBehavior;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import daten.database.Activity;
import daten.database.ActivityType;
import daten.database.Dokument;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import letto.TestDaten;
import letto.TestHandler;
import letto.TestTransaction;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.moodle;

import melnoRa.CopyObject;
import melnoRa.LettoWeb;
import melnoRa.TestSeite;
import melnoRa.dialoge.CopyTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.primefaces.component.tree.Tree;
import org.primefaces.event.TreeDragDropEvent;

/** Der Testbaum des Lehrers (TestTree.loadTestTree, TestTreeNode) und das Kopieren eines Tests in eine andere Klasse (wie CopyTest.copyTest) */
class TestTreeTest {

    @Test
    void testbaumUndKopie() {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
        EntityManager em = emf.createEntityManager();
        try {
            TestDaten d = new TestDaten(em);
            // Schuljahr/Klasse/Gegenstand, darunter der Ordner mit dem Test; ein Test mit einer Gruppe zeigt deren Fragen
            TestTreeNode lk = TestTree.loadTestTree(em, d.lehrer).findChild("2026-27").findChild("1A").findChild("AM");
            // The subject node under school year and class has type folderLK; its children are
            // loaded by reloadChildren before the folder is looked up.
            assertEquals("folderLK", lk.getType());
            lk.reloadChildren();
            TestTreeNode ordner = lk.findChild("Übungen");
            assertEquals("folder", ordner.getType());
            TestTreeNode test = ordner.findChild("1. Test");
            assertEquals("test", test.getType());
            assertEquals(4, test.getTestGruppe().getTestFragen().size());
            // The group holds 4 questions whose points add up to 7.0.
            assertEquals(7.0, test.getTestGruppe().calcTestSum());

            // kopieren in Klasse 2A
            Activity kopie = test.getActivity().clone();
            // The suffix lets findChild tell the copy apart from the original in the other class.
            kopie.setName(kopie.getName() + " Kopie");
            em.getTransaction().begin();
            // Loaded inside the transaction, so the copy hangs off a managed LehrerKlasse and
            // merge writes it.
            LehrerKlasse lk2 = LehrerKlasse.find(d.lk2.getId(), em);
            kopie.setLehrerKlasse(lk2);
            lk2.getActivities().add(kopie);
            em.merge(lk2);
            em.getTransaction().commit();
            // Clearing makes the tree loaded next read from the database rather than from the
            // objects in memory.
            em.clear();

            // The tree is loaded for d.k2 and then walked down to 2A and AM.
            TestTreeNode k2 = TestTree.loadTestTree(em, d.k2).findChild("2026-27").findChild("2A").findChild("AM");
            k2.reloadChildren();
            TestTreeNode neu = k2.findChild("1. Test Kopie");
            assertEquals("test", neu.getType());
            // The copy has its own Test row; it does not share the original's id.
            assertNotEquals(test.getTest().getId(), neu.getTest().getId());
            TestFrage f = neu.getTestGruppe().getTestFragen().get(1);
            assertEquals("I", f.getQuestion().getName());
            // The second test question, "I", keeps its 2.0 points in the copy.
            assertEquals(2.0, f.getPoints());
            // das Original bleibt in 1A
            assertEquals(1, LehrerKlasse.find(d.lk1.getId(), em).getActivities().size());
        } finally {
            em.close();
            emf.close();
        }
    }

    /** Die Testdaten und die Bean testtree wie im Server: EntityManager, Transaktion, Login des Lehrers, Toolbar und Editor (moodleweb) */
    static class Baum {
        EntityManager em;
        TestDaten d;
        /**
         * Built directly; mitTestbaum injects the other beans and the EntityManager into these
         * three objects.
         */
        TestTree tt = new TestTree();
        LettoWeb lw = new LettoWeb();
        Toolbar tb = new Toolbar();
    }

    /**
     * Lambdas here call methods that throw checked exceptions, which a Runnable could not.
     */
    interface Fall {
        void pruefe(Baum b) throws Exception;
    }

    static void mitTestbaum(Fall f) throws Exception {
        // Installed before the beans are used, so their scripts go to the recording page.
        TestSeite.neu();
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
        Baum b = new Baum();
        b.em = emf.createEntityManager();
        try {
            b.d = new TestDaten(b.em);
            Login l = new Login();
            l.setUser(b.d.lehrer);
            // Fields are set by name, as the server would inject them; the toolbar and editor
            // passed here are the same objects the test later drives.
            TestTransaction.inject(b.tt, "em", b.em, "utx", new TestTransaction(b.em), "login", l, "tb", b.tb, "moodleWeb", b.lw);
            // The toolbar points back to the tree, so this link can only be set once both objects
            // exist.
            TestTransaction.inject(b.tb, "testTree", b.tt);
            TestTransaction.inject(b.lw, "em", b.em);
            // init runs after injection because it needs em, login and the other beans set above.
            b.tt.init();
            f.pruefe(b);
        } finally {
            b.em.close();
            emf.close();
        }
    }

    /**
     * Paths for findNode: ORDNER is the folder, TEST the test inside it.
     */
    static final String ORDNER = "2026-27/1A/AM/Übungen", TEST = ORDNER + "/1. Test";

    /** Punkte ändern, während die geöffnete Frage ungespeichert ist: nach "Verwerfen" werden die Punkte gesetzt, keine Frage gelöscht */
    @Test
    void punkteBeiUngespeicherterFrage() throws Exception {
        mitTestbaum(b -> {
            TestTreeNode test = b.tt.findNode(TEST, false);
            b.tt.setSelectedTestNode(test);
            TestFrage p = test.getTestGruppe().getTestFragen().get(2);
            b.tt.setSelectedTestQuestions(new TestFrage[] { p });
            b.tt.setSelectedTestQuestion(p);
            // Points are entered as text, as in the input field; "3.5" is expected back as 3.5 at
            // the end.
            b.tt.setTestQuestionPoints("3.5");
            Question offen = new Question();
            // A changed open question makes changeTestPoint queue its action until the user
            // chooses; discardAndContinue then runs it.
            offen.setChanged(true);
            b.lw.setQ(offen);
            b.tt.changeTestPoint();
            b.lw.discardAndContinue();
            // Punkte in der Tabelle bearbeitet: die vorgemerkte Aktion löscht keine Frage
            offen.setChanged(true);
            b.lw.setQ(offen);
            b.tt.onPointsEdit(null);
            b.lw.discardAndContinue();
            b.em.clear();
            TestGruppe g = TestGruppe.find(b.d.g.getId(), b.em);
            // Still 4 questions after both rounds, so the queued actions deleted nothing.
            assertEquals(4, g.getTestFragen().size());
            assertEquals(3.5, g.getTestFragen().get(2).getPoints());
        });
    }

    /** Test öffnen (workWith), während ein Ordner gewählt ist; eine Auswahl ohne Testfrage; ein Knoten ohne Aktivität auf einen Ordner gezogen */
    @Test
    void testOeffnenUndAuswahl() throws Exception {
        mitTestbaum(b -> {
            TestTreeNode ordner = b.tt.findNode(ORDNER, false);
            b.tt.setSelectedTestNode(ordner);
            // Opening the test while a folder is selected moves the selection to the test, and its
            // first question U becomes the selected one.
            b.tt.workWith(daten.database.Test.find(b.d.test.getId(), b.em), false);
            assertEquals("U", b.tt.getSelectedTestQuestions()[0].getQuestion().getName());
            assertEquals("1. Test", b.tt.getSelectedTestNode().getName());

            // With no test question selected, the points field is emptied.
            b.tt.setSelectedTestQuestions(null);
            b.tt.onTestQuestionSelect();
            assertEquals("", b.tt.getTestQuestionPoints());

            TestTreeNode fach = b.tt.findNode("2026-27/1A/AM", false);
            // The subject node has no activity, so dropping it on the folder is refused with a
            // console message.
            String m = TestSeite.meldungen(() -> b.tt.onDragDrop(new TreeDragDropEvent(new Tree(), new AjaxBehavior(), fach, ordner, 0, false)));
            assertTrue(m.contains("Diese Drag-und-Drop-Operation ist nicht möglich"), m);
        });
    }

    /** Zwischenablage: Testfragen auf einen Ordner einfügen; eine ausgeschnittene Aktivität auf den letzten Test desselben Ordners einfügen */
    @Test
    void einfuegen() throws Exception {
        mitTestbaum(b -> {
            // vor dem Test liegt im Ordner das Projekt "Blatt"
            b.em.getTransaction().begin();
            // The type and the activity are saved in one transaction; Blatt goes in at index 0,
            // ahead of the test.
            ActivityType projekt = new ActivityType();
            projekt.setDescription("Projekt");
            Activity ordner = b.em.find(Activity.class, b.d.ordner.getId());
            Activity blatt = new Activity("Blatt");
            blatt.setActivityType(projekt);
            blatt.setVisible(true);
            blatt.setParentFolder(ordner);
            ordner.getActivities().add(0, blatt);
            b.em.persist(projekt);
            b.em.persist(blatt);
            b.em.getTransaction().commit();
            b.em.clear();
            // init again so the tree shows Blatt; the test node is then fetched anew from that
            // tree.
            b.tt.init();
            TestTreeNode test = b.tt.findNode(TEST, false);

            b.tt.setSelectedTestNode(b.tt.findNode(ORDNER, false));
            b.tb.setCopyObject(new CopyObject(test, new TestFrage[] { test.getTestGruppe().getTestFragen().get(0) }, false));
            // Test questions in the clipboard cannot be pasted onto a folder, only a message is
            // printed.
            String m = TestSeite.meldungen(b.tt::insertClipToTest);
            assertTrue(m.contains("Sie können hier keine Fragen über die Zwischenablage einfügen!"), m);

            b.tt.setSelectedTestNode(b.tt.findNode(ORDNER + "/Blatt", false));
            // Blatt is cut and then pasted onto the test, which is the last entry in the same
            // folder.
            b.tt.copyActivity(true);
            b.tt.setSelectedTestNode(b.tt.findNode(TEST, false));
            b.tt.insertClipToTest();
            b.em.clear();
            List<Activity> l = Activity.find(b.d.ordner.getId(), b.em).getActivities();
            // Afterwards the test comes first and Blatt second, so Blatt moved behind the test
            // within the folder.
            assertEquals("1. Test, Blatt", l.get(0).getName() + ", " + l.get(1).getName());
        });
    }

    /** Link anlegen: mit einem Test gewählt nicht, mit dem Fach (Klasse/Gegenstand) gewählt im Fach */
    @Test
    void linkAnlegen() throws Exception {
        mitTestbaum(b -> {
            b.em.getTransaction().begin();
            // The InetLink type is stored first so createLink has an activity type to use.
            ActivityType link = new ActivityType();
            link.setDescription("InetLink");
            b.em.persist(link);
            b.em.getTransaction().commit();
            b.tt.setSelectedTestNode(b.tt.findNode(TEST, false));
            String m = TestSeite.meldungen(() -> {
                try {
                    // createLink throws checked exceptions, which a Runnable cannot, so they are
                    // wrapped in a RuntimeException.
                    b.tt.createLink("Formeln", "example.org/formeln");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            assertTrue(m.contains("Der aktuell ausgewählte Eintrag ist kein Ordner!"), m);
            b.tt.setSelectedTestNode(b.tt.findNode("2026-27/1A/AM", false));
            b.tt.createLink("Skriptum", "example.org/skriptum");
            b.em.clear();
            // The link did not go under the test; it went into the subject's list of activities.
            assertTrue(Activity.find(b.d.akt.getId(), b.em).getActivities().isEmpty());
            List<Activity> l = LehrerKlasse.find(b.d.lk1.getId(), b.em).getActivities();
            // Index 1 is the entry after the one already in the class; the address was entered
            // without a scheme and is stored with one.
            assertEquals("Skriptum http://example.org/skriptum", l.get(1).getName() + " " + l.get(1).getLinks().getLink());
        });
    }

    /** Ein Dokument hochladen (wie TestTree beim Hochladen), dessen Datenstrom die Datei in Stücken liefert */
    @Test
    void dokumentHochladen(@TempDir File dir) throws Exception {
        ConfigApplication.imageService = new BaseImageService(dir.getPath(), "bilder", false);
        // 20000 bytes cycling through a to z; the upload stream hands out at most 16 bytes per
        // read, so the whole file takes 1250 reads.
        byte[] inhalt = new byte[20000];
        for (int i = 0; i < inhalt.length; i++) inhalt[i] = (byte) ('a' + i % 26);
        Dokument d = new Dokument();
        d.setInhalt(TestSeite.upload("Angabe.pdf", "application/pdf", inhalt).getFile());
        // The MD5 must cover all 20000 bytes, not just the first chunk read.
        assertEquals(ENCRYPT.md5(inhalt), d.getMd5());
        // The stored file lies in the temp dir under getFileNameWeb and matches the input byte for
        // byte.
        assertArrayEquals(inhalt, Files.readAllBytes(new File(dir, d.getFileNameWeb()).toPath()));
    }

    /** Verschieben des Tests aus dem Ordner von 1A in die Klasse 2A und zurück (CopyTest.moveTest): er steht danach nur an einer Stelle */
    @Test
    void verschieben() throws Exception {
        mitTestbaum(b -> {
            // First into class 2A, then back into the folder Übungen; after each move the test
            // must be in exactly one of the two places.
            for (String ziel : new String[] { "2A", "Übungen" }) {
                // The target node is injected as selectedTestNode, together with the objects
                // moveTest works with.
                CopyTest ct = TestTransaction.inject(new CopyTest(), "em", b.em, "utx", new TestTransaction(b.em), "moodle", new moodle(),
                        "testHandler", new TestHandler(), "selectedTestNode", knoten(b, ziel));
                ct.moveTest(Activity.find(b.d.akt.getId(), b.em));
                // Evicting the shared cache makes the trees loaded next see the moved rows.
                b.em.getEntityManagerFactory().getCache().evictAll();
                assertEquals(ziel.equals("2A"), knoten(b, "2A").findChild("1. Test") != null);
                assertEquals(ziel.equals("Übungen"), knoten(b, "Übungen").findChild("1. Test") != null);
            }
        });
    }

    /** Knoten des Gegenstands AM in der Klasse 2A, sonst der Ordner des Namens in 1A, mit frisch gelesenen Kindern */
    static TestTreeNode knoten(Baum b, String name) {
        // For "2A" it goes to that class; any other name is a folder under AM in 1A.
        TestTreeNode n = TestTree.loadTestTree(b.em, b.d.lehrer).findChild("2026-27").findChild(name.equals("2A") ? "2A" : "1A").findChild("AM");
        n.reloadChildren();
        if (name.equals("2A")) return n;
        n = n.findChild(name);
        // The folder's own children are reread too, so findChild sees the test after a move.
        n.reloadChildren();
        return n;
    }
}
