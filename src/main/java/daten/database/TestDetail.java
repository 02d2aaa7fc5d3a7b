package daten.database;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import at.letto.math.VarHash;
import daten.moodle.ScoreInfo;

import org.eclipse.persistence.annotations.CascadeOnDelete;

/**
 * One question of an attempt: the test question, the values it is shown with (selektor, dataset),
 * the student's answers (newest first), handed-in files and a feedback document of the teacher.
 */
@Entity
@Table(name = "testDetail")
@NamedQuery(name = "TestDetail.find", query = "SELECT d FROM TestDetail d WHERE d.id = :id")
public class TestDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	/** What saveAnswer does with the input of the question. */
	public enum AnswerMode {
		/** store the input without scoring it */
		nichtBeurteilen,
		/** store the input and score it */
		beurteilen,
		/** score the newest answer again */
		reScore
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idTestVersuch")
	private TestVersuch testVersuch;

	@ManyToOne
	@JoinColumn(name = "idTestFrage")
	private TestFrage frage;

	/** number of the dataset the question is calculated with (0..39) */
	private int selektor;

	@Lob
	private String dataset = "";

	/** position of the question in the student's order (see TestVersuch.defineReihenfolge), 0 = none yet */
	private int reihenfolge = 0;

	@OneToMany(mappedBy = "testDetail", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn(name = "antwort_ORDER")
	@CascadeOnDelete
	private List<TestAntwort> testAntworten = new ArrayList<>();

	/** paths of the files handed in for this question */
	@ElementCollection
	@CollectionTable(name = "testDetailFiles", joinColumns = @JoinColumn(name = "idTestDetail"))
	@Column(name = "path", length = 500)
	@CascadeOnDelete
	private List<String> files = new ArrayList<>();

	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name = "idFeedbackDocument")
	private Dokument feedbackDocument;

	// Only for previews, which have no attempt; otherwise the user of the attempt.
	@Transient
	private User user;

	/** set while a teacher has changed the scoring and not saved it */
	@Transient
	private boolean changed = false;

	public TestDetail() {}

	/** New question of attempt v, shown with a random dataset. */
	public TestDetail(TestVersuch v, TestFrage frage) {
		this.testVersuch = v;
		this.frage = frage;
		// nextInt(40) gives 0..39. Each detail draws its own number, so details of the same
		// question may show different values.
		this.selektor = ThreadLocalRandom.current().nextInt(40);
	}

	public static TestDetail find(Integer id, EntityManager em) {
		return em.find(TestDetail.class, id);
	}

	/** the newest answer, null when there is none */
	public TestAntwort getLastAnswer() {
		// The TestAntwort constructor inserts new answers at index 0.
		return testAntworten.isEmpty() ? null : testAntworten.get(0);
	}

	/** points the question is worth in this test */
	public double getPoints() {
		return frage == null || frage.getPoints() == null ? 0 : frage.getPoints();
	}

	/** Removes all answers, e.g. when the question gets new values. */
	public void resetAnswers() {
		testAntworten.clear();
	}

	/** Sets the dataset; without overwrite only when none is set yet. */
	public void setDataset(String dataset, boolean overwrite) {
		if (overwrite || this.dataset == null || this.dataset.isEmpty()) this.dataset = dataset;
	}

	/** Directory for the files handed in for this test, below the directory base. */
	public String getFilePath(String base) {
		if (base == null || testVersuch == null || testVersuch.getTest() == null) return "";
		return Paths.get(base, "test" + testVersuch.getTest().getId()).toString();
	}

	/** Prefix of the name of a handed-in file: user name and id of this detail, e.g. "meier_17_". */
	public String getFileNamePrefix() {
		User u = getUser();
		// Before the detail is saved its id is 0, e.g. "meier_0_".
		return (u == null ? "" : u.getName()) + "_" + id + "_";
	}

	/** the handed-in files that still exist */
	public List<FileOnFileSystem> getFilesForQuestion() {
		List<FileOnFileSystem> ret = new ArrayList<>();
		// Paths of missing files are left out of the result but stay in files.
		for (String f : files) if (new File(f).isFile()) ret.add(new FileOnFileSystem(f));
		return ret;
	}

	/**
	 * Puts the newest answer and its results into the subquestions of q, which must be the
	 * question of this detail; without an answer the inputs are cleared.
	 */
	public Question getFrageMitAntworten(Question q) {
		TestAntwort a = getLastAnswer();
		q.setAnswers(a);
		for (SubQuestion sq : q.getSubQuestions()) {
			// A subquestion without a result shows NotScored and empty texts, so nothing of an
			// earlier answer remains.
			TestAnswerSubQuestion tas = a == null ? null : a.findAntwortSubquestion(sq);
			sq.setScored(tas == null ? Score.NotScored : tas.getScored());
			sq.setScoreText(tas == null ? "" : tas.getScoreText());
			sq.setScoreInfo(tas == null ? "" : tas.getScoreInfo());
		}
		return q;
	}

	/**
	 * Stores the input of q (the loaded question of this detail) as answer and scores it as mode
	 * says. An unchanged input gives no new answer, an unscored answer is replaced by the next
	 * input. reScore scores the newest answer again; an answer scored by a teacher is kept unless
	 * clearLehrerBeurteilung is set. Returns the answer, null when there is nothing to store.
	 */
	public TestAntwort saveAnswer(AnswerMode mode, Question q, boolean clearLehrerBeurteilung) {
		TestAntwort last = getLastAnswer(), a = last;
		if (mode == AnswerMode.reScore) {
			// With nothing to score, or with a teacher's scoring that is to be kept, the newest
			// answer is returned unchanged.
			if (last == null || (last.isManellScored() && !clearLehrerBeurteilung)) return last;
		} else {
			List<String> inp = new ArrayList<>();
			for (SubQuestion sq : q.getSubQuestions()) {
				String s = sq.getAnswerTextSubQuest();
				// Null inputs become "" so every subquestion keeps its slot, e.g. "3", null, "5"
				// give "3<c><c>5".
				inp.add(s == null ? "" : s);
			}
			String eingabe = String.join("<c>", inp);
			boolean unscored = last != null && last.getPoints() == null;
			// The same input adds no answer. The exception is an unscored answer with this input,
			// which is scored in place when mode is beurteilen.
			if (last != null && eingabe.equals(last.getEingabe()) && (mode == AnswerMode.nichtBeurteilen || !unscored)) return last;
			// Only a scored answer, or no answer, leads to a new answer; an unscored newest answer
			// is overwritten.
			if (!unscored) {
				// A blank first input, e.g. "<c> <c>", is not stored when not scoring. With
				// beurteilen it is stored and scored.
				if (last == null && mode == AnswerMode.nichtBeurteilen && eingabe.replace("<c>", "").trim().isEmpty()) return null;
				a = new TestAntwort(this);
			}
			a.setEingabe(eingabe);
			if (mode == AnswerMode.nichtBeurteilen) {
				a.setBewertung(Score.NotScored);
				a.setPoints(null);
				return a;
			}
		}
		// The subquestion points are scaled to the points of the question in this test.
		double sumGrade = q.getPunkte();
		// E.g. subquestions worth 5 in a question worth 10 in this test give korr 2. korr is 0
		// without subquestion points.
		double korr = sumGrade > 0 ? getPoints() / sumGrade : 0;
		// Results of earlier subquestions, by name, for solutions that refer to them.
		VarHash schuelerErgebnisse = new VarHash();
		Set<Score> status = EnumSet.noneOf(Score.class);
		double punkte = 0;
		for (SubQuestion sq : q.getSubQuestions()) {
			TestAnswerSubQuestion tas = a.getAntwortenSubquestionsForSq(sq);
			if (!tas.isLehrerScored() || clearLehrerBeurteilung) {
				ScoreInfo info = sq.score(a, schuelerErgebnisse, korr);
				String name = sq.getName();
				if (name != null && !name.isEmpty() && info.getSchuelerErgebnis() != null)
					schuelerErgebnisse.put(name, info.getSchuelerErgebnis());
			}
			punkte += tas.getIst();
			status.add(tas.getScored());
		}
		double soll = getPoints();
		Score bewertung;
		// A single verdict shared by all subquestions is taken as it is. Mixed verdicts: at least
		// 99% of the points gives OK (e.g. 9.9 of 10); some points give EINHEITENFEHLER if any
		// subquestion has it, else TEILWEISE_OK; no points give FALSCH. Without subquestions the
		// verdict is NotScored.
		if (status.size() == 1) bewertung = status.iterator().next();
		else if (status.isEmpty()) bewertung = Score.NotScored;
		else if (soll > 0 && punkte >= soll * 0.99) bewertung = Score.OK;
		else if (punkte > 0) bewertung = status.contains(Score.EINHEITENFEHLER) ? Score.EINHEITENFEHLER : Score.TEILWEISE_OK;
		else bewertung = Score.FALSCH;
		a.setBewertung(bewertung);
		a.setPoints(punkte);
		// After automatic scoring the answer no longer counts as scored by hand, so a later
		// reScore scores it.
		a.setManellScored(false);
		return a;
	}

	// Saved details are equal by id, unsaved ones only to themselves.
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		// hashCode is the id, so an unsaved detail changes its hash when it is saved. It must not
		// sit in a hash set or map across the save.
		if (id == 0) return this == obj;
		return ((TestDetail) obj).id == id;
	}

	@Override
	public int hashCode() { return id; }

	public int getId() { return id; }

	public TestVersuch getTestVersuch() { return testVersuch; }

	public void setTestVersuch(TestVersuch testVersuch) { this.testVersuch = testVersuch; }

	public TestFrage getFrage() { return frage; }

	public void setFrage(TestFrage frage) { this.frage = frage; }

	public int getSelektor() { return selektor; }

	public void setSelektor(int selektor) { this.selektor = selektor; }

	public String getDataset() { return dataset; }

	public int getReihenfolge() { return reihenfolge; }

	public void setReihenfolge(int reihenfolge) { this.reihenfolge = reihenfolge; }

	public List<TestAntwort> getTestAntworten() { return testAntworten; }

	public void setTestAntworten(List<TestAntwort> testAntworten) { this.testAntworten = testAntworten; }

	public List<String> getFiles() { return files; }

	public Dokument getFeedbackDocument() { return feedbackDocument; }

	public void setFeedbackDocument(Dokument feedbackDocument) { this.feedbackDocument = feedbackDocument; }

	public User getUser() { return user != null || testVersuch == null ? user : testVersuch.getUser(); }

	public void setUser(User user) { this.user = user; }

	public boolean isChanged() { return changed; }

	public void setChanged(boolean changed) { this.changed = changed; }
}
