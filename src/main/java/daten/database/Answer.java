package daten.database;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.einheiten.ZielEinheit;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import letto.xml.XMLnode;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One answer of a subquestion: the solution text (an expression, a choice text, a regular
 * expression or the left side of a pair), the right side of a pair or a display text, the share
 * of the points in percent, the unit, the tolerance and a feedback. The server fields hold the
 * student's input while a question is shown or scored.
 */
@Entity
@Table(name = "answer")
public class Answer implements Serializable, Changeable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id;

	@Lob
	private String text = "";

	@Lob
	private String answer = "";

	/** share of the points in percent, negative for wrong choices */
	private double fraction = 0;

	@Lob
	private String einheit = "";

	@Lob
	private String feedback = "";

	@Column(length = 100)
	private String toleranz = "";

	@ManyToOne
	private SubQuestion parent;

	/** result of the solution with the loaded dataset */
	@Transient
	private CalcErgebnis erg;

	@Transient
	private String serverTXT = "";

	@Transient
	private String serverTxtHtml = "";

	@Transient
	private boolean serverCB = false;

	@Transient
	private String answerServer = "";

	@Transient
	private String answerServerImg = "";

	/**
	 * Leading share in percent: "%-33.5%rest" gives group 1 "-33.5" and group 2 "rest". The number
	 * needs a leading digit, so "%.5%x" stays text. DOTALL lets the rest span lines.
	 */
	private static final Pattern FRACTION = Pattern.compile("^%(-?\\d+\\.?\\d*)%(.*)$", Pattern.DOTALL);

	public Answer() {
	}

	public Answer(SubQuestion parent) {
		this.parent = parent;
	}

	/**
	 * Reads one answer of the cloze form: "=" marks a fully right answer, "%50%" gives the share,
	 * "#" starts the feedback, and in calculated mode ":" after the solution gives the tolerance.
	 * Escaped characters (\~ \# \} \:) are read as plain ones.
	 */
	public Answer(SubQuestion parent, String s) {
		this.parent = parent;
		s = s.trim();
		Matcher m;
		// Only one of "=" and "%n%" is read: "=%50%x" gives share 100 and text "%50%x".
		if (s.startsWith("=")) {
			fraction = 100;
			s = s.substring(1);
		} else if ((m = FRACTION.matcher(s)).find()) {
			fraction = Double.parseDouble(m.group(1));
			s = m.group(2);
		}
		// Splits at the first "#" not preceded by a backslash, so later ones stay in the feedback.
		// "5\#3#good" gives text "5#3" and feedback "good".
		String[] f = s.split("(?<!\\\\)#", 2);
		if (f.length > 1) feedback = unescape(f[1]);
		s = f[0];
		// Only calculated answers take a tolerance, so in other modes ":" stays in the text.
		// "3.5:0.1" gives text "3.5" and tolerance "0.1".
		if (parent != null && parent.getMode() == SQMODE.CALCULATED) {
			String[] t = s.split("(?<!\\\\):", 2);
			if (t.length > 1) toleranz = t[1].trim();
			s = t[0];
		}
		// Unescaping comes after both splits, so escaped separators are never split on.
		text = unescape(s).trim();
	}

	/**
	 * Reads a Moodle XML answer: the fraction attribute, the text, feedback, tolerance and unit
	 * nodes.
	 */
	public Answer(SubQuestion parent, Node n, XMLnode.XMLMODE XMLmode) {
		this.parent = parent;
		NamedNodeMap attr = n.getAttributes();
		String fr = "";
		// Without a fraction attribute fr stays "", the parse below fails and the share stays 0.
		if (attr != null) for (int j = 0; j < attr.getLength(); j++) fr = XMLnode.NodeImportAttribut(fr, attr.item(j), "fraction");
		try {
			fraction = Double.parseDouble(fr);
		} catch (Exception e) {
		}
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node x = c.item(i);
			// Text and feedback are trimmed; answer, tolerance and unit are kept as read.
			text = XMLnode.NodeImportCData(text, x, "text").trim();
			answer = XMLnode.NodeImportCData(answer, x, "answer");
			feedback = XMLnode.NodeImportCData(feedback, x, "feedback").trim();
			toleranz = XMLnode.NodeImportCData(toleranz, x, "tolerance");
			einheit = XMLnode.NodeImportCData(einheit, x, "einheit");
		}
	}

	/** Reads the format written by toLettoXML, including the id. */
	public Answer(SubQuestion parent, Node n) {
		this.parent = parent;
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node x = c.item(i);
			// Unlike the cloze and Moodle forms, this form carries the id.
			id = XMLnode.NodeImportLong(id, x, "id");
			fraction = XMLnode.NodeImportDouble(fraction, x, "fraction");
			text = XMLnode.LettoImportCData(text, x, "text");
			answer = XMLnode.LettoImportCData(answer, x, "answer");
			einheit = XMLnode.LettoImportCData(einheit, x, "einheit");
			feedback = XMLnode.LettoImportCData(feedback, x, "feedback");
			toleranz = XMLnode.LettoImportCData(toleranz, x, "toleranz");
		}
	}

	public String toLettoXML(int tabs) {
		String ret = XMLnode.tab(tabs) + "<answer>\n";
		ret += XMLnode.XMLInt(tabs + 1, "id", id);
		ret += XMLnode.XMLDouble(tabs + 1, "fraction", fraction);
		ret += XMLnode.XMLCData(tabs + 1, "text", text);
		ret += XMLnode.XMLCData(tabs + 1, "answer", answer);
		ret += XMLnode.XMLCData(tabs + 1, "einheit", einheit);
		ret += XMLnode.XMLCData(tabs + 1, "feedback", feedback);
		ret += XMLnode.XMLCData(tabs + 1, "toleranz", toleranz);
		ret += XMLnode.tab(tabs) + "</answer>\n";
		return ret;
	}

	/** The answer in the cloze form read by Answer(SubQuestion, String). */
	public String toXML() {
		// Exactly 100 is written as "=". Every other share, 0 included, is written as "%n%" so the
		// reader gets it back.
		String ret = fraction == 100 ? "=" : "%" + XMLfraction() + "%";
		ret += escape(text);
		// Same condition as the reader: a tolerance only for calculated answers, and only when
		// set.
		if (parent != null && parent.getMode() == SQMODE.CALCULATED && !toleranz.isEmpty()) ret += ":" + escape(toleranz);
		if (!feedback.isEmpty()) ret += "#" + escape(feedback);
		return ret;
	}

	/**
	 * Whole shares are written without ".0": 50.0 gives "50", while 33.5 gives "33.5".
	 */
	private String XMLfraction() {
		return fraction == Math.rint(fraction) ? String.valueOf((long) fraction) : String.valueOf(fraction);
	}

	private static String escape(String s) {
		return s.replaceAll("([~#}:])", "\\\\$1");
	}

	/**
	 * Also turns "\/" into "/", which escape never writes.
	 */
	private static String unescape(String s) {
		return s.replaceAll("\\\\([~#}:/])", "$1");
	}

	/** Copy for another subquestion, including the student's input; the id only with cloneIDs. */
	public Answer clone(SubQuestion dest, boolean cloneIDs) {
		Answer a = new Answer(dest);
		// Without cloneIDs the copy keeps id 0 and is saved as a new row.
		if (cloneIDs) a.id = id;
		a.text = text;
		a.answer = answer;
		a.fraction = fraction;
		a.einheit = einheit;
		a.feedback = feedback;
		a.toleranz = toleranz;
		// The result object is shared with the original, not copied.
		a.erg = erg;
		a.serverTXT = serverTXT;
		a.serverTxtHtml = serverTxtHtml;
		a.serverCB = serverCB;
		a.answerServer = answerServer;
		a.answerServerImg = answerServerImg;
		return a;
	}

	public Answer clone(SubQuestion dest) {
		return clone(dest, false);
	}

	/**
	 * Problems of this answer for the given mode as German messages, "" if there are none:
	 * calculated answers need a result that can be calculated and a readable unit, regular
	 * expressions must compile, choice answers need a text.
	 */
	public String CheckQuestion(SQMODE mode) {
		String n = "<" + (parent == null ? "" : parent.getName()) + "> ";
		switch (mode) {
			case CALCULATED:
			case SCHIEBER:
			case MULTIPLECALC:
				// A missing solution ends the check at once; all other problems are collected in
				// one string.
				if (text.trim().isEmpty()) return n + "Lösung fehlt!";
				String ret = "";
				// A result must be loaded before the check, since null counts as not calculable.
				if (erg == null || erg instanceof CalcError) ret += n + "Lösung " + text + " kann nicht berechnet werden!";
				try {
					// Called only to see whether the unit can be read.
					getZielEinheit();
				} catch (Exception e) {
					ret += n + "Einheit " + einheit + " ist fehlerhaft!";
				}
				return ret;
			case REGEXP:
				try {
					Pattern.compile(text);
				} catch (Exception e) {
					return n + "Regulärer Ausdruck " + text + " ist fehlerhaft!";
				}
				return "";
			case MULTICHOICE:
			case SINGLECHOICE:
				// Empty text is a problem only for answers that earn points; an empty wrong choice
				// passes.
				return text.trim().isEmpty() && fraction > 0 ? n + "Antworttext fehlt!" : "";
			default:
				return "";
		}
	}

	/** Parts of the question that follow a change of this answer are marked as changed. */
	@Override
	public void setChanged() {
		// An answer without a subquestion records no change.
		if (parent != null) parent.setChanged();
	}

	/** Target unit of the answer, read with the dataset definitions of the question. */
	public ZielEinheit getZielEinheit() {
		// Without a question the unit is read without dataset definitions.
		if (parent == null || parent.getParent() == null) return new ZielEinheit(einheit);
		return new ZielEinheit(einheit, parent.getParent().getLettoDatasetDefinitions());
	}

	/** Tolerance of the answer; an empty entry gives the default tolerance. */
	public CalcToleranz getToleranz() {
		if (toleranz == null || toleranz.trim().isEmpty()) return new CalcToleranz();
		return new CalcToleranz(toleranz);
	}

	public String getToleranzString() { return toleranz; }

	public void setToleranzString(String toleranz) {
		// Marks the question as changed only on a real change. null is not allowed here, unlike in
		// setEinheit.
		if (!toleranz.equals(this.toleranz)) setChanged();
		this.toleranz = toleranz;
	}

	/** Share of the points rounded to whole percent. */
	public int getGrade() {
		// Math.round rounds halves up: 33.5 gives 34, and -33.5 gives -33.
		return (int) Math.round(fraction);
	}

	/** The solution text as HTML of the question (images and variables filled in). */
	public String getTextHtml() {
		return html(text);
	}

	/** The right side or display text as HTML of the question. */
	public String getAnswerImg() {
		return html(answer);
	}

	private String html(String s) {
		if (parent == null || parent.getParent() == null) return s;
		return parent.getParent().getHtmlText(s, false);
	}

	@Override
	public String toString() {
		return "Answer[" + text + ", " + answer + ", " + fraction + "%, " + einheit + "]";
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getText() { return text; }

	public void setText(String text) {
		if (!text.equals(this.text)) setChanged();
		this.text = text;
	}

	public String getAnswer() { return answer; }

	public void setAnswer(String answer) {
		if (!answer.equals(this.answer)) setChanged();
		this.answer = answer;
	}

	public double getFraction() { return fraction; }

	public void setFraction(double fraction) {
		if (fraction != this.fraction) setChanged();
		this.fraction = fraction;
	}

	public String getEinheit() { return einheit; }

	public void setEinheit(String einheit) {
		if (einheit == null) einheit = "";
		if (!einheit.equals(this.einheit)) setChanged();
		this.einheit = einheit;
	}

	public String getFeedback() { return feedback; }

	public void setFeedback(String feedback) {
		if (!feedback.equals(this.feedback)) setChanged();
		this.feedback = feedback;
	}

	public SubQuestion getParent() { return parent; }
	public void setParent(SubQuestion parent) { this.parent = parent; }
	public CalcErgebnis getErg() { return erg; }
	public void setErg(CalcErgebnis erg) { this.erg = erg; }
	public String getServerTXT() { return serverTXT; }
	public void setServerTXT(String serverTXT) { this.serverTXT = serverTXT; }
	public String getServerTxtHtml() { return serverTxtHtml; }
	public void setServerTxtHtml(String serverTxtHtml) { this.serverTxtHtml = serverTxtHtml; }
	public boolean isServerCB() { return serverCB; }
	public void setServerCB(boolean serverCB) { this.serverCB = serverCB; }
	public String getAnswerServer() { return answerServer; }
	public void setAnswerServer(String answerServer) { this.answerServer = answerServer; }
	public String getAnswerServerImg() { return answerServerImg; }
	public void setAnswerServerImg(String answerServerImg) { this.answerServerImg = answerServerImg; }
}
