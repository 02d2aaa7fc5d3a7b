package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.eclipse.persistence.annotations.CascadeOnDelete;

/**
 * One answer of a student to a question of an attempt. eingabe holds the input of every
 * subquestion, separated by "<c>" in the order of the subquestions. points is null while the
 * answer is stored but not scored yet.
 */
@Entity
@Table(name = "testAntwort")
public class TestAntwort implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idTestDetail")
	private TestDetail testDetail;

	@Lob
	private String eingabe = "";

	@Enumerated(EnumType.STRING)
	private Score bewertung = Score.NotScored;

	/**
	 * null marks an answer that is stored but not scored. saveAnswer overwrites the input of such
	 * an answer instead of adding a new one.
	 */
	private Double points;

	/** scored by hand by a teacher */
	private boolean manellScored = false;

	/** id of the user who scored by hand */
	private int userReScore;

	// In the order of the subquestions, as they are created by scoring.
	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("id")
	@CascadeOnDelete
	private List<TestAnswerSubQuestion> antwortenSubquestions = new ArrayList<>();

	public TestAntwort() {}

	/** New answer of td with an empty result per subquestion; it becomes the detail's newest (first) answer. */
	public TestAntwort(TestDetail td) {
		testDetail = td;
		// Index 0 holds the newest answer: getLastAnswer reads it there, and the order column
		// keeps this order in the database. Creating an answer therefore already adds it to td.
		td.getTestAntworten().add(0, this);
		// Results are created in the order of the subquestions, which the lookup by position
		// relies on.
		if (td.getFrage() != null && td.getFrage().getQuestion() != null)
			for (SubQuestion sq : td.getFrage().getQuestion().getSubQuestions()) getAntwortenSubquestionsForSq(sq);
	}

	/** The result of subquestion sq in this answer, null when there is none yet. */
	public TestAnswerSubQuestion findAntwortSubquestion(SubQuestion sq) {
		String name = sq.getName();
		if (name != null && !name.isEmpty()) {
			for (TestAnswerSubQuestion tas : antwortenSubquestions)
				if (name.equals(tas.getSubQuest())) return tas;
			// A named subquestion without a matching result gives null; it never falls back to the
			// position.
			return null;
		}
		// Subquestions without a name are found by their position in the question.
		int pos = sq.getParent().getSubQuestions().indexOf(sq);
		return pos >= 0 && pos < antwortenSubquestions.size() ? antwortenSubquestions.get(pos) : null;
	}

	/** The result of subquestion sq in this answer; it is created when missing. */
	public TestAnswerSubQuestion getAntwortenSubquestionsForSq(SubQuestion sq) {
		TestAnswerSubQuestion tas = findAntwortSubquestion(sq);
		if (tas == null) antwortenSubquestions.add(tas = new TestAnswerSubQuestion(this, sq.getName()));
		return tas;
	}

	/** Sets the points to the sum of the subquestion results, e.g. after a teacher changed them. */
	public void recalcPointsSubquestions() {
		double sum = 0;
		for (TestAnswerSubQuestion tas : antwortenSubquestions) sum += tas.getIst();
		// Without results this sets 0, not null, so the answer counts as scored afterwards.
		points = sum;
		// The detail is flagged so the teacher's change is known to be unsaved.
		if (testDetail != null) testDetail.setChanged(true);
	}

	@Override
	public String toString() {
		return id + ": " + eingabe + " (" + points + ")";
	}

	public int getId() { return id; }

	public TestDetail getTestDetail() { return testDetail; }

	public void setTestDetail(TestDetail testDetail) { this.testDetail = testDetail; }

	public String getEingabe() { return eingabe; }

	public void setEingabe(String eingabe) { this.eingabe = eingabe; }

	public Score getBewertung() { return bewertung; }

	public void setBewertung(Score bewertung) { this.bewertung = bewertung; }

	public Double getPoints() { return points; }

	public void setPoints(Double points) { this.points = points; }

	public boolean isManellScored() { return manellScored; }

	public void setManellScored(boolean manellScored) { this.manellScored = manellScored; }

	public int getUserReScore() { return userReScore; }

	public void setUserReScore(int userReScore) { this.userReScore = userReScore; }

	public List<TestAnswerSubQuestion> getAntwortenSubquestions() { return antwortenSubquestions; }
}
