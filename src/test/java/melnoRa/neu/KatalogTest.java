package melnoRa.neu;

import static org.junit.jupiter.api.Assertions.*;

import daten.database.*;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import letto.TestTransaction;
import letto.login.Login;

import melnoRa.TestSeite;
import melnoRa.dialoge.SearchDialog;

import org.junit.jupiter.api.Test;

/** Toolbar (tb) über Kategorienbaum und Fragenliste; Kopieren und Verschieben von Fragen */
class KatalogTest {

	/** Was die Toolbar je nach zuletzt gewähltem Teil der Oberfläche tut */
	@Test
	void auswahl() {
		TestSeite seite = TestSeite.neu();
		Toolbar tb = new Toolbar();
		Question q = new Question();
		// The category selection makes the category tree the last chosen tree.
		tb.setSelection(SelTree.Kategorie, new Category());
		assertFalse(tb.isTestNode());
		// eine Frage ändert den zuletzt gewählten Baum (Test oder Kategorie) nicht
		tb.setSelection(SelTree.Test, null);
		// The test tree was selected before, so isTestNode stays true after selecting a question.
		tb.setSelection(SelTree.Question, q);
		assertTrue(tb.isTestNode());
		assertSame(q, tb.getSelection().getSelected());
		// im Editor (Antwort gewählt) sind Strg+C/X/V aus
		tb.setSelection(SelTree.SubQuestion, new Answer());
		assertFalse(tb.getCopyPaste());
		// Each setSelection sends one bindCopyPasteKeys script; only the subquestion selection
		// sends 0.
		assertEquals("[bindCopyPasteKeys(1), bindCopyPasteKeys(1), bindCopyPasteKeys(1), bindCopyPasteKeys(0)]", seite.skripte.toString());
	}

	/** Einfügen einer kopierten, dann der ausgeschnittenen Frage, wie TreeBean.moveClipToCategory es mit den Entities macht */
	@Test
	void kopierenUndVerschieben() {
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
		EntityManager em = emf.createEntityManager();
		try {
			Category gs = new Category(), ws = new Category();
			Question q = new Question();
			q.setCategory(gs);
			gs.getQuestions().add(q);
			q.getDatasetDefinitions().add(new MoodleDatasetDefinition(q, "U", "10-20", "V"));
			q.getFirstAnswers().add(new Answer(q.getFirstSubquestion(), "=U/100"));
			em.getTransaction().begin();
			// Each entity is persisted explicitly.
			for (Object o : new Object[] { gs, ws, q }) em.persist(o);
			em.getTransaction().commit();
			for (boolean cut : new boolean[] { false, true }) {
				em.getTransaction().begin();
				Category ziel = em.find(Category.class, ws.getId());
				Question x = em.find(Question.class, q.getId());
				// The copy pass moves a persisted clone; the cut pass moves the original. The list
				// of gs is not touched here.
				if (!cut) em.persist(x = x.clone());
				x.setCategory(ziel);
				ziel.getQuestions().add(x);
				em.getTransaction().commit();
				// Cleared so the next pass and the checks read from the database.
				em.clear();
			}
			// Evicting the shared cache makes the lists below come from the database.
			emf.getCache().evictAll();
			assertTrue(em.find(Category.class, gs.getId()).getQuestions().isEmpty());
			List<Question> l = em.find(Category.class, ws.getId()).getQuestions();
			// The clone, inserted first, is at index 0; the moved original follows at index 1.
			assertEquals(q.getId(), l.get(1).getId());
			Question kopie = l.get(0);
			// The clone has its own subquestion row, not the original's.
			assertNotEquals(l.get(1).getFirstSubquestion().getId(), kopie.getFirstSubquestion().getId());
			// The "=" of the answer is not part of the stored text.
			assertEquals("U/100 U", kopie.getFirstAnswers().get(0).getText() + " " + kopie.getDatasetDefinitions().get(0).getName());
		} finally {
			em.close();
			emf.close();
		}
	}

	/** Umbenennen der im Baum gewählten Kategorie: der neue Name steht im Baum und in der Datenbank */
	@Test
	void umbenennen() throws Exception {
		TestSeite.neu();
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
		EntityManager em = emf.createEntityManager();
		try {
			Category wurzel = new Category(), haupt = new Category(), unter = new Category();
			haupt.setName("Elektrotechnik");
			haupt.setParent(wurzel);
			unter.setName("Grundlagen");
			unter.setParent(haupt);
			haupt.getCategories().add(unter);
			User u = new User();
			u.setName("l-baum");
			u.getAboCategories().add(haupt);
			em.getTransaction().begin();
			for (Object o : new Object[] { wurzel, haupt, unter, u }) em.persist(o);
			em.getTransaction().commit();
			Login l = new Login();
			l.setUser(u);
			// Fields are set by name, as the server would inject them.
			TreeBean tree = TestTransaction.inject(new TreeBean(), "em", em, "utx", new TestTransaction(em), "login", l, "tb", new Toolbar());
			tree.reloadTree(unter.getPath(), 0);
			// Without this, loadSelCat would find the category still managed from the commit
			// above.
			em.clear();   // die nächste Anfrage hat im Server einen eigenen Persistenzkontext
			tree.loadSelCat();
			tree.setCatName("Schaltungen");
			tree.renameCategory();
			// Path: root, then haupt at index 0, then unter at index 0.
			assertEquals("Schaltungen", tree.getRoot().getChildren().get(0).getChildren().get(0).toString());
			em.clear();
			assertEquals("Schaltungen", em.find(Category.class, unter.getId()).getName());
		} finally {
			em.close();
			emf.close();
		}
	}

	/** Nach resetSelection ist nichts gewählt: Verschieben, Löschen, Kopieren, Ausschneiden und Einfügen tun nichts */
	@Test
	void ohneAuswahl() {
		TestSeite.neu();
		Toolbar tb = new Toolbar();
		tb.setSelection(SelTree.Question, new Question());
		tb.resetSelection();
		tb.move(1);
		tb.moveCategory(1);
		tb.delete();
		tb.copy();
		tb.cut();
		tb.paste();
		// After reset every action leaves the selection empty.
		assertNull(tb.getSelection().getSelTree());
	}

	/** Suche (search) nach Titel ODER Text: die gewählten Fragentypen schränken die Treffer ein */
	@Test
	void suche() throws Exception {
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
		EntityManager em = emf.createEntityManager();
		try {
			em.getTransaction().begin();
			for (String[] f : new String[][] { { "Ohmsches Gesetz", "U = R*I" }, { "Leistung", "Die Leistung P = U*I" }, { "Arbeit", "W = P*t" } }) {
				Question q = new Question();
				q.setName(f[0]);
				q.setQuestionType(QuestionType.MoodleClozeCalc);
				q.getQuestionText().setText(f[1]);
				em.persist(q);
			}
			em.getTransaction().commit();
			SearchDialog search = TestTransaction.inject(new SearchDialog(), "em", em);
			search.init();
			search.setLogik(SearchDialog.Logik.ODER);
			search.setTitle("Ohm");
			search.setText("Leistung");
			search.doSearch();
			// Sorted because the result order is not fixed; "Arbeit" matches neither title nor
			// text.
			assertEquals("[Leistung, Ohmsches Gesetz]", search.getResult().stream().map(Question::getName).sorted().collect(java.util.stream.Collectors.toList()).toString());
		} finally {
			em.close();
			emf.close();
		}
	}
}
