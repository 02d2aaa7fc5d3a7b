/*
 * Tests four question-editor dialogs against the "test" persistence unit: files attached to the
 * question text, competence assignment, question warnings and the unit dialog. One EntityManager
 * is shared by the whole class, opened in start and closed in ende. speichern merges through a
 * TestTransaction and reads the question back by id, so the assertions run on the saved state.
 * Where a bean sends scripts or updates, TestSeite.neu first installs a page that records them,
 * and the test compares that list.
 */
package melnoRa.dialoge;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.tools.service.implementation.BaseImageService;

import daten.database.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import letto.TestTransaction;
import letto.config.application.ConfigApplication;
import letto.moodle;

import melnoRa.LettoWeb;
import melnoRa.TestSeite;
import melnoRa.neu.TreeBean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dateien (files), Einheiten (einheit), Kompetenzen (kompQ) und Warnung (warning) einer Frage */
class DialogeTest {

	/**
	 * Shared by every test in the class and never cleared, so entities from one test may still be
	 * managed in the next.
	 */
	static EntityManagerFactory emf;
	static EntityManager em;

	@BeforeAll static void start() { emf = Persistence.createEntityManagerFactory("test"); em = emf.createEntityManager(); }

	@AfterAll static void ende() { em.close(); emf.close(); }

	/** speichert wie LettoWeb.save (merge) und liest wie showQuestion neu */
	static Question speichern(Question q) throws Exception {
		TestTransaction utx = new TestTransaction(em);
		utx.begin();
		// merge returns a managed copy and leaves the passed-in question detached, so the result
		// is reassigned before its id is read.
		q = em.merge(q);
		utx.commit();
		return Question.findId(q.getId(), em);
	}

	/** Frage mit dem Text und Teilfragen */
	static Question frage(String text, int teilfragen) {
		Question q = new Question();
		q.getQuestionText().setText(text);
		// Each SubQuestion is built with a link back to q; with teilfragen 0 the loop adds none.
		for (int i = 1; i <= teilfragen; i++) q.getSubQuestions().add(new SubQuestion(q));
		return q;
	}

	@Test
	void dateien(@TempDir File dir) throws Exception {
		// Files of the question go under the JUnit temp dir, which is removed after the test.
		ConfigApplication.imageService = new BaseImageService(dir.getPath(), "bilder", false);
		TestSeite seite = TestSeite.neu();
		// The markers IMG0 to IMG2 stand for the three files added below, in the same order.
		Question q = frage("Schaltung [IMG0] Kennlinie [IMG1] Foto [IMG2]", 1);
		for (String n : new String[] { "s.png", "k.pdf", "f.jpg" }) {
			MoodleFile f = new MoodleFile(null);
			f.setFilename(n);
			// The content is the file name's own bytes, so "s.png" becomes the base64 text
			// "cy5wbmc=" that the first assertion expects.
			f.getImage().setInhalt(n.getBytes());
			q.getQuestionText().addfile(f);
		}
		q = speichern(q);
		FilesBean files = new FilesBean();
		files.load(q);
		// After load, the first file is the one shown, as a data URI at full width.
		assertEquals("<img style=\"width:100.0%\" src='data:image/png;base64,cy5wbmc=' alt='s.png'/>", files.getImg());
		// Löschen der zweiten Datei: die Marken dahinter rücken nach, die nächste Datei wird gezeigt
		files.deleteFile(q.getQuestionText().getfile(1));
		// Deleting file 1 drops [IMG1] and leaves two spaces, and [IMG2] is renumbered to [IMG1].
		assertEquals("Schaltung [IMG0] Kennlinie  Foto [IMG1]", q.getQuestionText().getText());
		assertEquals("f.jpg", files.getSelectedFile().getFilename());
		assertTrue(q.isChanged());
		assertEquals(List.of("delImageTag();"), seite.skripte);
		// Saving and reloading still gives f.jpg at index 1, so the deletion reached the database.
		assertEquals("f.jpg", speichern(q).getQuestionText().getfile(1).getFilename());
	}

	@Test
	void kompetenzen() throws Exception {
		// gs is a child of et, and each category gets one competence, so the question in gs is
		// offered its own and its parent's competence.
		Category et = new Category(), gs = new Category();
		gs.setParent(et);
		et.getCategories().add(gs);
		for (Category c : new Category[] { et, gs }) {
			Kompetenz k = new Kompetenz();
			k.setKompetenz(c == et ? "Ohmsches Gesetz" : "Kirchhoff");
			c.getKompetenzen().add(k);
		}
		em.getTransaction().begin();
		em.persist(et);
		em.getTransaction().commit();
		Question q = frage("[Q1] [Q2]", 2);
		q.setCategory(gs);
		// wie der Knopf "Kompetenzen" des Editors: ja mit der gewählten Stufe, dann eine andere Stufe; gespeichert mit der Frage
		KompetenzQuestionZuordnung kompQ = new KompetenzQuestionZuordnung();
		kompQ.setSelLevel(Level.Anwenden);
		// Two rounds: with no level (null) the selected level Anwenden is stored; with Vertiefen
		// that level is stored, as the final assertion spells out.
		for (Level l : new Level[] { null, Level.Vertiefen }) {
			kompQ.set(q, q.getCategory());
			assertEquals("[Kirchhoff, Ohmsches Gesetz]", kompQ.getZuordnungen().toString());
			// By the order asserted just above, index 1 is "Ohmsches Gesetz"; only it is ticked,
			// so Kirchhoff must not show up in the result.
			kompQ.getZuordnungen().get(1).setSet("1");
			kompQ.getZuordnungen().get(1).setLevel(l);
			kompQ.onClick();
			kompQ.saveKompetenzSingleQuestion(q);
			q = speichern(q);
			for (SubQuestion sq : q.getSubQuestions()) assertEquals("Ohmsches Gesetz:" + (l == null ? "Anwenden" : l) + ";", sq.getKompetenzenString());
		}
	}

	@Test
	void warnung() throws Exception {
		TestSeite seite = TestSeite.neu();
		// Saved first so the question has an id before a warning is attached to it.
		Question q = speichern(frage("", 1));
		List<Question> gezeigt = new ArrayList<>();
		QuestionWarning w = new QuestionWarning();
		w.setEm(em);
		w.setUtx(new TestTransaction(em));
		w.setTree(new TreeBean());
		// This LettoWeb only records which questions would be shown, so the test can check that
		// saving reopens q.
		w.setLettoWeb(new LettoWeb() {
			@Override public void showQuestion(Question qu) { gezeigt.add(qu); }
		});
		w.loadMsg(q);
		w.setMessage("Lösung prüfen");
		w.saveMsg(QuestionComment.IconType.WARNING);
		assertEquals(List.of("update [questionListForm]"), seite.skripte);
		assertEquals(List.of(q), gezeigt);
		// wieder geöffnet, als geprüft gespeichert (dieselbe Warnung), dann gelöscht
		w.loadMsg(q);
		assertEquals("Lösung prüfen", w.getMessage());
		w.saveMsg(QuestionComment.IconType.REVIEWED);
		assertEquals("reviewed.jpg", Question.findId(q.getId(), em).getQuestionComment().getImageName());
		// One row after the REVIEWED save proves the same comment was changed and no second one
		// was added.
		assertEquals(1L, em.createQuery("select count(c) from QuestionComment c", Long.class).getSingleResult());
		w.loadMsg(q);
		w.delMsg();
		assertNull(Question.findId(q.getId(), em).getQuestionComment());
	}

	/** Einheiten-Dialog: erst für eine Antwort geöffnet und geschlossen, dann für eine mit fehlerhafter Einheit, OK */
	@Test
	void einheit() throws Exception {
		SubQuestion sq = frage("[Q1] [Q2]", 2).getSubQuestions().get(0);
		Answer u = new Answer(sq, "=10"), p = new Answer(sq, "=20");
		u.setEinheit("V");
		p.setEinheit("W;x");
		// The bean gets a moodle object under the name m, in place of what the server would
		// supply.
		EinheitBean einheit = TestTransaction.inject(new EinheitBean(), "m", new moodle());
		einheit.setZielEinheitFromString(u);
		// The dialog is opened for u, then for p; OK applies only to the last target, so p's unit
		// "W;x" is cleared and u keeps "V".
		einheit.setZielEinheitFromString(p);
		einheit.onOK();
		assertEquals("", p.getEinheit());
		assertEquals("V", u.getEinheit());
	}
}
