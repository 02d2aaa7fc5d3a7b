/*
 * Tests PDF printing with a real pdflatex run and reads the result back with pdftotext, so both
 * programs must be on the PATH. einstellungen installs, as Conf.config, the LaTeX preamble,
 * compiler, parameters and output folders. It has to run before each generatePDF call. One case
 * prints a category with one question for datasets 1 and 2, and another prints a test attempt with
 * the student's answers. A third checks that a malformed range is turned into [0] with a console
 * message.
 */
package melnoRa.dialoge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.letto.tools.LicenseKey;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintMode;

import daten.database.Category;
import daten.database.GlobalConfig;
import daten.database.MoodleDatasetDefinition;
import daten.database.Question;
import daten.database.TestVersuch;
import daten.database.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import letto.Conf;
import letto.TestDaten;
import letto.config.application.ConfigApplication;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drucken wie im Druckdialog: Datensätze aus der Eingabe, Kategorie mit einer Frage als PDF über pdflatex */
class PDFBeanTest {

    /** Einstellungen des Drucks: Dokument mit den Paketen, pdflatex, Ausgabe nach dir */
    static void einstellungen(File dir) {
        // A fresh config on each call, so no setting is carried over from an earlier test.
        ConfigApplication conf = new ConfigApplication();
        // Pairs of key and value; the preamble keys build a minimal article, and the output goes
        // into the temp dir passed in.
        String[][] tex = {{"DocInitQuestion", "\\documentclass{article}"}, {"moodle.sty", "\\usepackage[utf8]{inputenc}\\usepackage{color}"},
                {"DocStartQuestion", "\\begin{document}"}, {"DocEnd", "\\end{document}"}, {"TEX_Compiler", "pdflatex"},
                {"TEX_Parameter", "-interaction=nonstopmode -output-directory=%d %f"}, {"TexDocs", dir.getPath()}, {"PDFPfad", dir.getPath()}};
        for (String[] t : tex) conf.put(new GlobalConfig(t[0], t[1]));
        // Conf.config is static, so this config holds for everything that runs later in the JVM.
        Conf.config = conf;
    }

    @Test
    void frageMitZweiDatensaetzenAlsPdf(@TempDir File dir) throws Exception {
        einstellungen(dir);
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
        EntityManager em = emf.createEntityManager();
        try {
            Category c = new Category();
            c.setName("Gleichstrom");
            Question q = new Question();
            q.setName("Ohmsches Gesetz");
            q.setCategory(c);
            c.getQuestions().add(q);
            q.getQuestionText().setText("Ein Widerstand R={R} liegt an der Spannung U={U}.");
            // Integer ranges for U and R; the names match the {U} and {R} placeholders in the
            // question text.
            q.getDatasetDefinitions().add(new MoodleDatasetDefinition(q, "U", "I:10-99", ""));
            q.getDatasetDefinitions().add(new MoodleDatasetDefinition(q, "R", "I:100-999", ""));
            em.getTransaction().begin();
            em.persist(c);
            em.persist(q);
            em.getTransaction().commit();
            // Clearing makes em.find read the category from the database rather than return the
            // objects built above.
            em.clear();

            // The range "1-2" selects two datasets, which the loop below checks for numbers 0 and
            // 1.
            String pdf = Tex.generatePDF(em.find(Category.class, c.getId()), "frage",
                    new TexPrintMode(Tex.PRINTMODE.PRINTFRAGE, PDFBean.getDatasetNumbers("1-2"), true, false, false), new LicenseKey(""), new User());
            // The "-" argument makes pdftotext write to standard output, which is read here as
            // UTF-8.
            String text = new String(new ProcessBuilder("pdftotext", pdf, "-").start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text.contains("Ein Widerstand R="), text);
            // For dataset 0 and 1, every "name=value" pair of both definitions must appear in the
            // text.
            for (int nr = 0; nr < 2; nr++)
                for (MoodleDatasetDefinition d : q.getDatasetDefinitions())
                    assertTrue(text.contains(d.getName() + "=" + d.getWert(nr)), d.getName() + "=" + d.getWert(nr) + " fehlt in " + text);
        } finally {
            em.close();
            emf.close();
        }
    }

    @Test
    void ungueltigerBereichGibtMeldung() {
        PrintStream out = System.out;
        ByteArrayOutputStream meldung = new ByteArrayOutputStream();
        // The range parser reports errors on System.out, so the output is caught here.
        System.setOut(new PrintStream(meldung, true));
        try {
            // "3-x" is not a number range; the call returns [0] and does not throw.
            assertEquals(List.of(0), PDFBean.getDatasetNumbers("1, 3-x"));
        } finally {
            // Restored in finally so later tests print to the console even if the assertion fails.
            System.setOut(out);
        }
        assertTrue(meldung.toString().contains("Fehler bei der Eigabe der Seitenzahlen!"), meldung.toString());
    }

    /** Ein Testversuch mit Antworten (pdfTest): die Eingaben des Schülers stehen im PDF so, wie er sie getippt hat */
    @Test
    void testversuchMitAntworten(@TempDir File dir) throws Exception {
        einstellungen(dir);
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
        EntityManager em = emf.createEntityManager();
        try {
            // The "&" is a special character in LaTeX; the check below expects the input in the
            // PDF exactly as typed.
            String[] eingaben = {"10 V", "3 mA", "20 W", "Ohm & Volt"};
            TestVersuch v = new TestDaten(em).versuch(em, eingaben);
            // PRINTANTWORT mode with an empty dataset list prints the attempt's answers.
            String pdf = Tex.generatePDF(v, "versuch", new TexPrintMode(Tex.PRINTMODE.PRINTANTWORT, new int[] {}, false, false, false),
                    new LicenseKey(""), new User());
            String text = new String(new ProcessBuilder("pdftotext", pdf, "-").start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            for (String e : eingaben) assertTrue(text.contains(e), e + " fehlt in " + text);
        } finally {
            em.close();
            emf.close();
        }
    }
}
