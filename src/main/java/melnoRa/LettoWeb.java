package melnoRa;

import at.letto.tools.tex.TexPrintable;

import daten.database.Answer;
import daten.database.MoodleDatasetDefinition;
import daten.database.MoodleFile;
import daten.database.MoodleText;
import daten.database.Question;
import daten.database.QuestionType;
import daten.database.SQMODE;
import daten.database.SubQuestion;
import daten.database.TestFrage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.TestHandler;
import letto.components.Msg;
import letto.login.Login;

import melnoRa.dialoge.KompetenzQuestionZuordnung;
import melnoRa.neu.SelTree;
import melnoRa.neu.TestTreeNode;
import melnoRa.neu.Toolbar;
import melnoRa.neu.TreeBean;

import org.primefaces.PrimeFaces;

/**
 * Fragen-Editor: die aktuelle Frage, ihre Vorschau mit einem Datensatz (Vorschaumodus) und ihre
 * Bearbeitung (Editmodus). Wird eine geänderte Frage verlassen, fragt saveQuestion nach; die
 * aufgeschobene Aktion (callFunction) wird nach dem Speichern oder Verwerfen ausgeführt.
 */
@Named("moodleweb")
@SessionScoped
public class LettoWeb implements Serializable {

	private static final long serialVersionUID = 1L;

	@Inject private Login login;
	@Inject private TreeBean tree;
	@Inject private Toolbar tb;
	@Inject private KompetenzQuestionZuordnung kompQ;
	@Inject private TestHandler test;
	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;

	private Question q;
	private boolean editMode = false;
	/** Vorschau mit Lösungen und Bewertung */
	private boolean feedback = false;
	private int datasetNr = 0;
	private String vorschau = "";
	/** im Editor ausgewählte Antwort, die mit der Toolbar verschoben wird */
	private Answer selAnswer;
	/** aufgeschobene Aktion: Objekt und Name der Methode ohne Parameter */
	private Object callObject;
	private String callName;

	/** Zeigt die Frage (neu aus der Datenbank gelesen) in der Vorschau, null leert den Editor. */
	public void showQuestion(Question qu) {
		selAnswer = null;
		// A question with id 0 is not stored yet and is kept as it is. Any other question is read
		// again, which drops unsaved edits.
		q = qu == null || qu.getId() == 0 ? qu : Question.findId(qu.getId(), em);
		if (q == null) editMode = false;
		else verbinden();
		paintVorschau();
	}

	/**
	 * Nachgeladene Teile der gelesenen Frage verweisen auf andere Instanzen derselben Frage: die
	 * Rückverweise werden auf die bearbeitete Frage gesetzt, damit Änderungen an Teilfragen und
	 * Antworten sie als geändert markieren. Das Flag selbst kommt aus dem Cache mit und wird gelöscht.
	 */
	private void verbinden() {
		for (SubQuestion sq : q.getSubQuestions()) {
			sq.setParent(q);
			for (Answer a : sq.getAnswers()) a.setParent(sq);
		}
		for (MoodleText t : q.getMoodleTexte()) {
			t.setParent(q);
			for (MoodleFile f : t.getFiles()) f.setParent(t);
		}
		for (MoodleDatasetDefinition d : q.getDatasetDefinitions()) d.setParent(q);
		// Clears the flag last, because the setParent calls above may have set it.
		q.setChanged(false);
	}

	/** Öffnet die aktuelle Frage zum Bearbeiten. */
	public void edit() {
		if (q != null) editMode = true;
	}

	/** Öffnet die Frage einer Testfrage im Editor. */
	public void edit(TestFrage tf) {
		if (tf == null) return;
		showQuestion(tf.getQuestion());
		edit();
		Login.redirect("makeLetto/edit.jsf");
	}

	public void preview() {
		editMode = false;
		paintVorschau();
	}

	/** Markiert die Frage nach einer Eingabe im Editor als geändert. */
	public void markChanged() {
		if (q != null) q.setChanged();
	}

	/**
	 * Lädt die Frage mit dem Datensatz in die Vorschau der Fragensammlung (TestHandler im Modus
	 * Beispielsammlung): ihre Eingaben werden wie in einem Test beurteilt, aber nicht gespeichert.
	 */
	public void paintVorschau() {
		vorschau = "";
		if (q == null) return;
		try {
			q.loadQuestion(datasetNr, "", login.getLicence(), login.getUser());
			test.initBeispielsammlung();
			test.selQuestionPreview(q, q.getTestDataset());
		} catch (Exception e) {
			// String.valueOf turns a null message into "null". The text is escaped because the
			// preview is rendered as HTML.
			vorschau = "<p class=\"angabefehler\">Fehler in der Vorschau: " + esc(String.valueOf(e.getMessage())) + "</p>";
		}
	}

	/**
	 * Knopf "Prüfen" der Vorschau: beurteilt die Eingaben und zeigt die Bewertung bei den Teilfragen;
	 * die Vorschau zeigt die Bewertung mit den Lösungen (feedback, TestHandler.isFeedbackPossible).
	 */
	public void pruefen() {
		feedback = true;
		test.checkAnswer();
		// The detail view may not exist, for example before any test data is loaded.
		if (test.getDetail() != null) test.getDetail().getFrageMitAntworten(q);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ------------------------------------------------------------------ Speichern

	/**
	 * Vor dem Verlassen einer Frage: true, wenn nichts zu speichern ist. Sonst wird gefragt, ob die
	 * Änderungen gespeichert werden sollen, und false geliefert; der Aufrufer übergibt dann mit
	 * callFunction die Aktion, die danach ausgeführt wird.
	 */
	public boolean saveQuestion() {
		if (q == null || !q.isChanged()) return true;
		PrimeFaces.current().executeScript("PF('saveQuestionDialog').show();");
		return false;
	}

	/** Merkt die Methode (ohne Parameter) von o vor, die nach dem Speichern/Verwerfen ausgeführt wird. */
	public void callFunction(Object o, String function) {
		callObject = o;
		callName = function;
	}

	/**
	 * Speichert die Frage. Ohne Namen wird nicht gespeichert; die Prüfungen der Teilfragen und
	 * Antworten werden als Warnung gezeigt.
	 */
	public boolean save() {
		if (q == null) return true;
		if (q.getName() == null || q.getName().trim().isEmpty()) {
			Msg.warn("Die Frage wurde nicht gespeichert!", "Der Name der Frage fehlt!");
			return false;
		}
		// The competence mapping is saved before the merge, even when the save of the question
		// later fails.
		kompQ.saveKompetenzSingleQuestion(q);
		// Reloads the question so that CheckQuestion below checks the current data set.
		q.loadQuestion(datasetNr, "", login.getLicence(), login.getUser());
		StringBuilder err = new StringBuilder();
		for (SubQuestion sq : q.getSubQuestions()) err.append(sq.CheckQuestion());
		// die leeren Zeilen, mit denen MultiChoiceBean die Antworten auffüllt
		if (q.getQuestionType() == QuestionType.MoodleMultichoice || q.getQuestionType() == QuestionType.MoodleTrueFalse) q.removeEmptyAnswers();
		try {
			utx.begin();
			// merge returns the managed copy. q must point to it, or later edits would change a
			// detached object.
			q = em.merge(q);
			utx.commit();
		} catch (Exception e) {
			try {
				// The first error is the one reported. Errors during rollback are ignored.
				utx.rollback();
			} catch (Exception e1) {
			}
			Msg.err("Fehler beim Speichern der Frage", String.valueOf(e.getMessage()));
			return false;
		}
		// Cleared only after the commit, so a failed save still asks again before the question is
		// left.
		q.setChanged(false);
		if (err.length() > 0) Msg.warn("Die Frage wurde gespeichert, enthält aber Fehler:", err.toString());
		else Msg.info("Die Frage wurde gespeichert", q.getName());
		tree.loadSelCat();
		paintVorschau();
		return true;
	}

	/** Knopf "Speichern" der Nachfrage: speichert und führt die aufgeschobene Aktion aus. */
	public void saveAndContinue() {
		// If the save fails, the deferred action stays stored and is not run.
		if (save()) replay();
	}

	/** Knopf "Verwerfen" der Nachfrage: liest die Frage neu und führt die aufgeschobene Aktion aus. */
	public void discardAndContinue() {
		// A question not stored yet (id 0) is kept unchanged by showQuestion.
		if (q != null) showQuestion(q);
		replay();
	}

	public void cancelCall() {
		callFunction(null, null);
	}

	private void replay() {
		Object o = callObject;
		String f = callName;
		// Cleared before the call, so an action that registers a new deferred action is not
		// overwritten, and a failing one is not repeated.
		cancelCall();
		if (o == null || f == null) return;
		try {
			// Only public methods without parameters can be deferred.
			o.getClass().getMethod(f).invoke(o);
		} catch (Exception e) {
			Msg.err("Aktion " + f + " konnte nicht ausgeführt werden", String.valueOf(e.getMessage()));
		}
	}

	/** Aktualisiert nach Änderungen die angegebenen Bereiche (durch Beistriche getrennt) und den Editor. */
	public void updateQuestionFields(String ids) {
		// Ids are not trimmed, so "a, b" gives " b". editForm is always updated as well.
		List<String> l = new ArrayList<>(Arrays.asList(ids.split(",")));
		l.add("editForm");
		PrimeFaces.current().ajax().update(l);
	}

	// ------------------------------------------------------------------ Bearbeiten

	public void addSubQuestion() {
		SubQuestion sq = new SubQuestion(q);
		// Numbered after the current count. With two subquestions the new one is "Q3", even if
		// that name already exists.
		sq.setName("Q" + (q.getSubQuestions().size() + 1));
		sq.setGrade(1);
		Answer a = new Answer(sq);
		// The first answer of a new subquestion is the full-score one.
		a.setFraction(100);
		sq.getAnswers().add(a);
		q.getSubQuestions().add(sq);
		q.setChanged();
	}

	public void removeSubQuestion(SubQuestion sq) {
		// Removes by identity, not equals, so equal but distinct objects stay.
		q.getSubQuestions().removeIf(x -> x == sq);
		q.setChanged();
	}

	public void addAnswer(SubQuestion sq) {
		sq.getAnswers().add(new Answer(sq));
		q.setChanged();
	}

	public void removeAnswer(Answer a) {
		a.getParent().getAnswers().removeIf(x -> x == a);
		q.setChanged();
	}

	public void addDataset() {
		// The default name follows the count. With two definitions the new one is "x3", with the
		// default range "1-10".
		q.getDatasetDefinitions().add(new MoodleDatasetDefinition(q, "x" + (q.getDatasetDefinitions().size() + 1), "1-10", ""));
		q.setChanged();
	}

	public void removeDataset(MoodleDatasetDefinition d) {
		q.getDatasetDefinitions().removeIf(x -> x == d);
		q.setChanged();
	}

	/** Wählt eine Antwort aus, die dann mit den Pfeilen der Toolbar verschoben wird. */
	public void selectAnswer(Answer a) {
		selAnswer = a;
		tb.setSelection(SelTree.SubQuestion, a);
	}

	/** Verschiebt die ausgewählte Antwort in ihrer Teilfrage um i Plätze (i < 0 nach oben). */
	public void moveAnswer(int i) {
		if (selAnswer == null || selAnswer.getParent() == null) return;
		List<Answer> l = selAnswer.getParent().getAnswers();
		int pos = l.indexOf(selAnswer);
		// pos < 0 means the answer was already removed from its subquestion.
		if (pos < 0 || pos + i < 0 || pos + i >= l.size()) {
			Msg.warn("Antwort kann nicht mehr verschoben werden!", "");
			return;
		}
		// Works because |i| is 1. Example: [A,B,C] with pos 2 and i -1 first removes C, then
		// inserts it at 1, giving [A,C,B].
		l.add(pos + i, l.remove(pos));
		q.setChanged();
	}

	// ------------------------------------------------------------------ Getter und Setter

	/**
	 * Was gedruckt wird (PDFBean): der im Testbaum zuletzt gewählte Test, sonst die aktuelle Frage mit dem
	 * Datensatz des Drucks, sonst die ausgewählte Kategorie
	 */
	public Object getPrintObject() {
		if (tb.isTestNode() && tb.getSelNode() instanceof TestTreeNode) return ((TestTreeNode) tb.getSelNode()).getActivity();
		if (q == null) return tree.getSelCat();
		// Copied so the print job uses the question chosen now, even if q changes before printing.
		Question f = q;
		return (TexPrintable) c -> {
			// The data set comes from the print settings, not from datasetNr, so printing does not
			// change the preview.
			f.loadQuestion(c.getDatasetNr(), null, c.getLicense(), c.getUser());
			c.getTexCode().add(f.toTEX(c));
		};
	}

	public Question getQ() { return q; }
	public void setQ(Question q) { this.q = q; }
	public boolean isEditMode() { return editMode; }
	public boolean isFeedback() { return feedback; }
	public void setFeedback(boolean feedback) { this.feedback = feedback; }
	public int getDatasetNr() { return datasetNr; }
	/**
	 * Negative numbers become data set 0.
	 */
	public void setDatasetNr(int datasetNr) { this.datasetNr = Math.max(0, datasetNr); }
	public String getVorschau() { return vorschau; }
	public Answer getSelAnswer() { return selAnswer; }
	public QuestionType[] getQuestionTypes() { return QuestionType.values(); }
	public SQMODE[] getModes() { return SQMODE.values(); }
}
