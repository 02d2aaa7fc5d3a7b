package daten.moodle;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.einheiten.ZielEinheit;

import daten.database.Score;

/**
 * Result of scoring one answer: points reached, points possible, the verdict, the student's input
 * as it was understood, and an HTML info text for the student.
 */
public class ScoreInfo {

	public double punkte = 0;

	public double sollpunkte = 0;

	public Score status = Score.NotScored;

	private CalcErgebnis schuelerErgebnis = null;

	private String htmlScoreInfo = "";

	/**
	 * ze is not stored.
	 */
	public ScoreInfo(CalcErgebnis schuelerErgebnis, ZielEinheit ze, double punkte, double sollpunkte, Score status) {
		this.schuelerErgebnis = schuelerErgebnis;
		this.punkte = punkte;
		this.sollpunkte = sollpunkte;
		this.status = status;
	}

	public ScoreInfo(double punkte, double sollpunkte, Score status) {
		this.punkte = punkte;
		this.sollpunkte = sollpunkte;
		this.status = status;
	}

	/**
	 * sollpunkte stays 0 here.
	 */
	public ScoreInfo(double punkte, Score status) {
		this.punkte = punkte;
		this.status = status;
	}

	/**
	 * Score from a percentage of the possible points: more than 98 percent is OK, more than 2
	 * percent partly OK, anything else wrong. Points are kept between 0 and the possible points,
	 * so a negative percentage gives 0.
	 */
	public ScoreInfo(double prozent, double sollpunkte) {
		this.sollpunkte = sollpunkte;
		if (prozent > 100) prozent = 100;
		if (prozent < 0) prozent = 0;
		// For example, 50 percent of 4 points gives 2 points, partly OK. Exactly 98 percent is
		// still only partly OK, and exactly 2 percent is wrong.
		this.punkte = sollpunkte * prozent / 100.0;
		if (prozent > 98) status = Score.OK;
		else if (prozent > 2) status = Score.TEILWEISE_OK;
		else status = Score.FALSCH;
	}

	public CalcErgebnis getSchuelerErgebnis() {
		return schuelerErgebnis;
	}

	public String getHtmlScoreInfo() {
		return htmlScoreInfo;
	}

	/** A null text is stored as "", so the info is never null. */
	public void setHtmlScoreInfo(String htmlScoreInfo) {
		this.htmlScoreInfo = htmlScoreInfo == null ? "" : htmlScoreInfo;
	}

	/** Score.getArt, 0 (not scored) for a subquestion without points */
	private static int kind(Score s, double grade) {
		// A subquestion with 0 or negative points counts as not scored, even when it has a score.
		return s == null || grade <= 0 ? 0 : s.getArt();
	}

	/**
	 * Image shown next to a scored answer (under resources/images). A subquestion without points
	 * or an unscored answer has no image.
	 */
	public static String getImageName(Score s, double grade) {
		// The case numbers are values of Score.getArt, and any other value gives "". The same
		// mapping applies in getColorClassString.
		switch (kind(s, grade)) {
			case 1: return "ok.png";
			case 2: return "teilweise.png";
			case 3: return "falsch.png";
			case 4: return "fehler.png";
			default: return "";
		}
	}

	/** CSS class that colours a scored answer, "" for an unscored one. */
	public static String getColorClassString(Score s, double grade) {
		switch (kind(s, grade)) {
			case 1: return "scoreOK";
			case 2: return "scoreTeilweise";
			case 3: return "scoreFalsch";
			case 4: return "scoreFehler";
			default: return "";
		}
	}
}
