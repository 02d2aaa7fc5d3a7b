package daten.moodle;

import daten.database.SubQuestion;

/**
 * One part of a question text: the text up to a gap and the subquestion that fills the gap. The
 * text after the last gap is a part without subquestion.
 */
public class ClozePart {

	private String angabe;

	private SubQuestion sq;

	/**
	 * Both arguments are stored as given. A null sq marks the text after the last gap.
	 */
	public ClozePart(String angabe, SubQuestion sq) {
		this.angabe = angabe;
		this.sq = sq;
	}

	public String getAngabe() {
		return angabe;
	}

	public void setAngabe(String angabe) {
		this.angabe = angabe;
	}

	public SubQuestion getSq() {
		return sq;
	}

	public void setSq(SubQuestion sq) {
		this.sq = sq;
	}
}
