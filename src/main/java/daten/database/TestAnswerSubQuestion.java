package daten.database;

import java.io.Serializable;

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
import javax.persistence.Table;

/**
 * Result of one subquestion within an answer: points reached (ist) and possible (soll), the
 * verdict and its texts. The subquestion is identified by its name (subQuest).
 */
@Entity
@Table(name = "testAnswerSubQuestion")
public class TestAnswerSubQuestion implements Serializable {

	/**
	 * Results are looked up by this name in TestAntwort.findAntwortSubquestion. For a subquestion
	 * without a name it is null or empty, and the result is found by its position instead.
	 */
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idTestAntwort")
	private TestAntwort parent;

	// Former link to the subquestion, replaced by its name (database update 28).
	@ManyToOne
	@JoinColumn(name = "idSubQuestion")
	private SubQuestion subQuestionOld;

	@Column(name = "subQuest", length = 80)
	private String subQuest;

	private double ist = 0;

	/** points before a penalty for repeated answers */
	private Double origIst;

	private double soll = 0;

	/**
	 * Starts as NotScored. TestDetail.saveAnswer combines the verdicts of all subquestions into
	 * the verdict of the answer.
	 */
	@Enumerated(EnumType.STRING)
	private Score scored = Score.NotScored;

	@Lob
	private String scoreText = "";

	@Lob
	private String scoreInfo = "";

	/** how often the answer to this subquestion was changed after a scored answer */
	private int scoreAnzahl = 0;

	/**
	 * While this is set, saveAnswer keeps this result instead of scoring the subquestion again,
	 * unless clearLehrerBeurteilung is passed. Its ist still counts in the sum.
	 */
	private boolean lehrerScored = false;

	/**
	 * Needed by JPA.
	 */
	public TestAnswerSubQuestion() {}

	public TestAnswerSubQuestion(TestAntwort parent, String subQuest) {
		this.parent = parent;
		this.subQuest = subQuest;
	}

	public int getId() { return id; }

	public TestAntwort getParent() { return parent; }

	public void setParent(TestAntwort parent) { this.parent = parent; }

	public String getSubQuest() { return subQuest; }

	public double getIst() { return ist; }

	public void setIst(double ist) { this.ist = ist; }

	public Double getOrigIst() { return origIst; }

	public void setOrigIst(Double origIst) { this.origIst = origIst; }

	public double getSoll() { return soll; }

	public void setSoll(double soll) { this.soll = soll; }

	public Score getScored() { return scored; }

	public void setScored(Score scored) { this.scored = scored; }

	public String getScoreText() { return scoreText; }

	public void setScoreText(String scoreText) { this.scoreText = scoreText; }

	public String getScoreInfo() { return scoreInfo; }

	public void setScoreInfo(String scoreInfo) { this.scoreInfo = scoreInfo; }

	public int getScoreAnzahl() { return scoreAnzahl; }

	public void setScoreAnzahl(int scoreAnzahl) { this.scoreAnzahl = scoreAnzahl; }

	public boolean isLehrerScored() { return lehrerScored; }

	public void setLehrerScored(boolean lehrerScored) { this.lehrerScored = lehrerScored; }
}
