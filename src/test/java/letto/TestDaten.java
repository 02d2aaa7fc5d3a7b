/*
 * Builds the data a test run needs in memory, linking both sides of each relation, and persists it
 * in one transaction before clearing the entity manager, so callers hold detached objects whose
 * ids are set. versuch then re-reads the test group by id and creates an attempt for student s1.
 * It answers the questions in their sorted order with the given inputs, computes the points and
 * stores the attempt. The attempt is returned freshly loaded. The questions are worth 2, 2, 2 and
 * 1 points, 7 in all.
 */
package letto;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import daten.database.Activity;
import daten.database.ActivityType;
import daten.database.Answer;
import daten.database.BeurteilungsartGlobal;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.MoodleText;
import daten.database.Question;
import daten.database.SQMODE;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.SubQuestion;
import daten.database.Test;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.TestVersuch;
import daten.database.User;

/**
 * Was Lehrer und Verwaltung vor einem Test angelegt haben: Schuljahr "2026/27" mit
 * den Klassen 1A (Schüler s1, s2) und 2A, Gegenstand AM des Lehrers in beiden, im Ordner "Übungen"
 * von 1A die Übung "1. Test" (Testart mit einem Versuch, Passwort "geheim") mit den Fragen U (2
 * Punkte, V), I (2 Punkte, mA), P (2 Punkte, W) und E (Text, 1 Punkt).
 */
public class TestDaten {

	/**
	 * Public so tests can read ids and objects after the constructor has run.
	 */
	public Klasse k1, k2;
	public User lehrer, s1, s2;
	public LehrerKlasse lk1, lk2;
	public Activity ordner, akt;
	public Test test;
	public TestGruppe g;

	public TestDaten(EntityManager em) {
		// tag is one day in milliseconds, 24 * 3600 * 1000 = 86,400,000; the school year runs from
		// 100 days ago to 200 days ahead, with the semester date 50 days ahead.
		long tag = 24L * 3600 * 1000, jetzt = System.currentTimeMillis();
		Schule schule = new Schule();
		schule.setName("HTL Test");
		Schuljahr sj = new Schuljahr();
		sj.setName("2026/27");
		sj.setVon(new Date(jetzt - 100 * tag));
		sj.setSemester(new Date(jetzt + 50 * tag));
		sj.setBis(new Date(jetzt + 200 * tag));
		k1 = klasse("1A", sj);
		k2 = klasse("2A", sj);
		Gegenstand am = new Gegenstand();
		am.setName("Mathematik");
		am.setKuerzel("AM");
		lehrer = user("lehrer", true, schule);
		s1 = user("s1", false, schule);
		s2 = user("s2", false, schule);
		lk1 = new LehrerKlasse(lehrer, k1, am);
		lk2 = new LehrerKlasse(lehrer, k2, am);
		ActivityType folder = typ("Folder"), testTyp = typ("Test");
		BeurteilungsartGlobal art = new BeurteilungsartGlobal();
		art.setName("Test");
		art.setErlaubteVersuche(1);
		art.setOnline(true);
		Question u = frage("U", "U = [U]", SQMODE.CALCULATED, "100*0.1", "V", 2);
		Question i = frage("I", "I = [I]", SQMODE.CALCULATED, "12/4000", "mA", 2);
		Question p = frage("P", "P = [P]", SQMODE.CALCULATED, "10*2", "W", 2);
		Question e = frage("E", "Einheit des Widerstands? [E]", SQMODE.TEXT, "Ohm", "", 1);

		ordner = new Activity("Übungen");
		ordner.setActivityType(folder);
		ordner.setLehrerKlasse(lk1);
		// Both sides of each relation are set, so the graph is consistent in memory before it is
		// persisted.
		lk1.getActivities().add(ordner);
		akt = new Activity("1. Test");
		akt.setActivityType(testTyp);
		akt.setParentFolder(ordner);
		ordner.getActivities().add(akt);
		test = new Test();
		test.setActivity(akt);
		test.setMode(art);
		test.setPassword("geheim");
		test.setFragenMischen(false);
		akt.setTest(test);
		g = new TestGruppe();
		g.setGruppenName("Gruppe 1");
		g.setTest(test);
		test.getTestGruppe().add(g);
		// Test questions are added in the order U, I, P, E.
		for (Question q : new Question[] { u, i, p, e }) g.getTestFragen().add(new TestFrage(q, g));

		em.getTransaction().begin();
		// Only these objects are passed to persist; the activity, test, group and test questions
		// are reached only through ordner, to which they are attached above.
		for (Object o : new Object[] { schule, sj, k1, k2, am, lehrer, s1, s2, new SchuelerKlasse(s1, k1, 1), new SchuelerKlasse(s2, k1, 2),
				lk1, lk2, folder, testTyp, art, u, i, p, e, ordner })
			em.persist(o);
		em.getTransaction().commit();
		// Clears the context, so every object built here is detached once the constructor returns.
		em.clear();
	}

	/** Der Versuch des Schülers s1, wie ihn startTestGruppe anlegt, beantwortet wie in storeAnswerDetail: Eingabe je Frage (null: keine Antwort); gespeichert und neu gelesen */
	public TestVersuch versuch(EntityManager em, String... eingaben) {
		// Re-reads the group by id, because the group built in the constructor is detached.
		TestGruppe g = TestGruppe.find(this.g.getId(), em);
		TestVersuch v = new TestVersuch();
		v.setUser(s1);
		v.setTest(g.getTest());
		v.setGruppe(g);
		v.setStartdatum(new Date());
		v.adaptTo(g);
		v.defineReihenfolge(false);
		List<TestDetail> details = v.getTestDetailsSorted();
		// Input i belongs to the i-th detail in sorted order; null leaves that question
		// unanswered, and more inputs than details throw IndexOutOfBoundsException.
		for (int i = 0; i < eingaben.length; i++) {
			if (eingaben[i] == null) continue;
			TestDetail td = details.get(i);
			Question q = td.getFrage().getQuestion();
			q.loadQuestion(td.getSelektor(), td.getDataset(), null, null);
			td.getFrageMitAntworten(q);
			// The input goes to the first subquestion only; every question built by frage has
			// exactly one.
			q.getSubQuestions().get(0).setAnswerTextSubQuest(eingaben[i]);
			td.saveAnswer(TestDetail.AnswerMode.beurteilen, q, false);
		}
		// Points are computed before persisting, so the stored attempt carries them.
		v.calcPoints();
		em.getTransaction().begin();
		em.persist(v);
		em.getTransaction().commit();
		// Clearing before find makes the returned attempt come from the database, not from the
		// context.
		em.clear();
		return TestVersuch.find(v.getId(), em);
	}

	static Klasse klasse(String name, Schuljahr sj) {
		Klasse k = new Klasse();
		k.setName(name);
		k.setSchuljahr(sj);
		return k;
	}

	static User user(String name, boolean lehrer, Schule schule) {
		User u = new User();
		u.setName(name);
		u.setNachname(name);
		u.setSchule(schule);
		u.setIsTeacher(lehrer);
		// isStudent is always the opposite of isTeacher, and the family name equals the login
		// name.
		u.setIsStudent(!lehrer);
		return u;
	}

	static ActivityType typ(String name) {
		ActivityType t = new ActivityType();
		t.setDescription(name);
		return t;
	}

	/** Frage mit einer Teilfrage name: Lösung, Einheit, Punkte */
	static Question frage(String name, String text, SQMODE mode, String loesung, String einheit, double punkte) {
		Question q = new Question();
		q.setName(name);
		q.getQuestionText().setText(text);
		SubQuestion sq = new SubQuestion(q);
		sq.setName(name);
		sq.setMode(mode);
		sq.setGrade(punkte);
		q.getSubQuestions().add(sq);
		Answer a = new Answer(sq);
		a.setText(loesung);
		a.setEinheit(einheit);
		a.setFraction(100);
		sq.getAnswers().add(a);
		return q;
	}
}
