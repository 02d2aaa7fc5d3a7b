package melnoRa.neu;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.tools.ENCRYPT;
import at.letto.tools.service.implementation.BaseImageService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import daten.database.Activity;
import daten.database.Dokument;
import daten.database.LehrerKlasse;
import daten.database.TestFrage;
import letto.TestDaten;
import letto.config.application.ConfigApplication;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.primefaces.model.file.UploadedFile;

/** J17: der Testbaum des Lehrers (TestTree.loadTestTree, TestTreeNode) und das Kopieren eines Tests in eine andere Klasse (wie CopyTest.copyTest) */
class TestTreeTest {

    @Test
    void testbaumUndKopie() {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
        EntityManager em = emf.createEntityManager();
        try {
            TestDaten d = new TestDaten(em);
            // Schuljahr/Klasse/Gegenstand, darunter der Ordner mit dem Test; ein Test mit einer Gruppe zeigt deren Fragen
            TestTreeNode lk = TestTree.loadTestTree(em, d.lehrer).findChild("2026-27").findChild("1A").findChild("AM");
            assertEquals("folderLK", lk.getType());
            lk.reloadChildren();
            TestTreeNode ordner = lk.findChild("Übungen");
            assertEquals("folder", ordner.getType());
            TestTreeNode test = ordner.findChild("1. Test");
            assertEquals("test", test.getType());
            assertEquals(4, test.getTestGruppe().getTestFragen().size());
            assertEquals(7.0, test.getTestGruppe().calcTestSum());

            // kopieren in Klasse 2A
            Activity kopie = test.getActivity().clone();
            kopie.setName(kopie.getName() + " Kopie");
            em.getTransaction().begin();
            LehrerKlasse lk2 = LehrerKlasse.find(d.lk2.getId(), em);
            kopie.setLehrerKlasse(lk2);
            lk2.getActivities().add(kopie);
            em.merge(lk2);
            em.getTransaction().commit();
            em.clear();

            TestTreeNode k2 = TestTree.loadTestTree(em, d.k2).findChild("2026-27").findChild("2A").findChild("AM");
            k2.reloadChildren();
            TestTreeNode neu = k2.findChild("1. Test Kopie");
            assertEquals("test", neu.getType());
            assertNotEquals(test.getTest().getId(), neu.getTest().getId());
            TestFrage f = neu.getTestGruppe().getTestFragen().get(1);
            assertEquals("I", f.getQuestion().getName());
            assertEquals(2.0, f.getPoints());
            // das Original bleibt in 1A
            assertEquals(1, LehrerKlasse.find(d.lk1.getId(), em).getActivities().size());
        } finally {
            em.close();
            emf.close();
        }
    }

    /** Ein Dokument hochladen (wie TestTree beim Hochladen), dessen Datenstrom die Datei in zwei Teilen liefert */
    @Test
    void dokumentHochladen(@TempDir File dir) throws Exception {
        ConfigApplication.imageService = new BaseImageService(dir.getPath(), "bilder", false);
        byte[] inhalt = new byte[20000];
        for (int i = 0; i < inhalt.length; i++) inhalt[i] = (byte) ('a' + i % 26);
        UploadedFile datei = new UploadedFile() {
            public String getFileName() { return "Angabe.pdf"; }
            public InputStream getInputStream() {
                return new SequenceInputStream(new ByteArrayInputStream(inhalt, 0, 8192), new ByteArrayInputStream(inhalt, 8192, inhalt.length - 8192));
            }
            public byte[] getContent() { return inhalt; }
            public String getContentType() { return "application/pdf"; }
            public long getSize() { return inhalt.length; }
            public void write(String name) { }
        };
        Dokument d = new Dokument();
        d.setInhalt(datei);
        assertEquals(ENCRYPT.md5(inhalt), d.getMd5());
        assertArrayEquals(inhalt, Files.readAllBytes(new File(dir, d.getFileNameWeb()).toPath()));
    }
}
