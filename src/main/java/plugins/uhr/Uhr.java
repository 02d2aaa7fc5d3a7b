/*
 * Uhr question plugin: it names the JSF pages used for entering an answer and for showing the
 * result, and it names the input handler bean. It scores a submitted text against the expected
 * result stored on the answer. Drawing, HTML, Maxima, task text, dataset, variable and
 * image-template methods do nothing or return null.
 */
package plugins.uhr;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcToleranz;

import daten.database.Answer;
import daten.database.Score;
import daten.moodle.ScoreInfo;

import java.awt.Graphics2D;
import java.util.Vector;

import plugins.QuestionPluginJSF;

public class Uhr extends QuestionPluginJSF {

	private static final String VERSION = "1.0";
	
	public Uhr(String name, String config) {
		super(name, config);
	}

	@Override
	public String getPluginVersion() {
		return VERSION;
	}

	@Override
	public void setRessourceInput() {
		setJsfRessourceInput("uhr/uhr.xhtml");
		setJsfRessourceResult("uhr/uhrAnzeige.xhtml");
	}

	@Override
	public void setHandlerNameInput() {
		// Same name as the @Named value on UhrHandler.
		setHandlerNameInput("uhr");
	}
	
	@Override
	public void paint(Graphics2D g) {
		
	}

	@Override
	public void parseDrawParams(String params, LettoQuestion q) {
		
	}

	public String getHTML(String params, LettoQuestion q) {
		return null;
	}

	public String getMaxima(String params, LettoQuestion q) {
		return null;
	}

	@Override
	public String getAngabe(String params) {
		return null;
	}

	public void generateDatasets(LettoQuestion q) {
	}

	@Override
	public Vector<String> getVars() { return null;	}

	@Override
	public Vector<String[]> getImageTemplates() { return null; }

	@Override
	public ScoreInfo score(String s, CalcToleranz tol, Answer answer, double points) {
		CalcErgebnis wert = answer.getErg();
		// The answer's parent does the comparison, using the answer's expected result, unit, the
		// given points and tolerance.
		ScoreInfo si=answer.getParent().scoreAnswer(s, wert, answer.getEinheit(), null, points, tol);
		// An undecided result is scored as wrong, so the returned status is never left undecided.
		if(si.status==Score.NichtEntschieden) 	si.status=Score.FALSCH;
		// The entered text is shown back in the score info, prefixed with "Wert:" and with its
		// markup characters written as HTML entities.
		si.setHtmlScoreInfo("Wert:" + s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		return si;
	}

}
