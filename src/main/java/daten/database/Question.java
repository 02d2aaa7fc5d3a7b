package daten.database;

import at.letto.ServerConfiguration;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcRational;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.tools.LicenseKey;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.service.ImageService;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;

import daten.moodle.ClozePart;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import plugins.QuestionPlugin;

/**
 * A question of the catalogue: its text with files, its subquestions with answers, the dataset
 * definitions whose values fill the variables, an optional calculation of further variables, and
 * plug-ins. Gaps of a cloze text are written [name] with the name of a subquestion, dataset
 * variables {name}, files [IMGn] and plug-in images [PIG name "params"/].
 * Before it is shown or scored a question is loaded with a dataset (loadQuestion): the variables
 * get their values and the results of the calculated answers are worked out.
 */
@Entity
@Table(name = "question")
@NamedQueries(@NamedQuery(name = "Question.findAll", query = "SELECT q FROM Question q"))
public class Question implements Serializable, Changeable, LettoQuestion {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id;

	@Column(length = 255)
	private String name = "";

	/**
	 * Stored as ordinal: reordering QuestionType constants changes stored questions. The same
	 * applies to single.
	 */
	@Enumerated(EnumType.ORDINAL)
	private QuestionType questionType = QuestionType.MoodleCalculated;

	@ManyToOne
	private Category category;

	/** categories of the time when a question could be in several */
	@ManyToMany
	@JoinTable(name = "questioncategory")
	private List<Category> categories = new ArrayList<>();

	/**
	 * The order of subquestions is the order of stored inputs (setAnswers) and of the parts
	 * without a gap.
	 */
	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<SubQuestion> subQuestions = new ArrayList<>();

	/** the first text is the question text */
	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<MoodleText> moodleTexte = new ArrayList<>();

	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<MoodleDatasetDefinition> datasetDefinitions = new ArrayList<>();

	@OneToOne(mappedBy = "question", cascade = CascadeType.ALL)
	private QuestionComment questionComment;

	@Lob
	private String textFeedback = "";

	/** plug-in definitions [PI name typ "config"] */
	@Lob
	private String plugins = "";

	/** further variables, one assignment "name = expression" per line, worked out after the datasets */
	@Lob
	private String berechnung = "";

	/** how units are shown at the inputs */
	private int showUnits = 0;

	/** share of the points lost by a wrong unit */
	private double unitPenalty = 0.25;

	/** share of the points lost by each repeated answer in tests that ask for it, e.g. "10%" */
	@Column(length = 50)
	private String abzug = "10%";

	/** shuffle mode of the time before subquestions had their own; read only by the database update */
	@Enumerated(EnumType.ORDINAL)
	private AntwortenMischen shuffleAnswers;

	@Enumerated(EnumType.ORDINAL)
	private LueckentextMode single = LueckentextMode.Eingabe;

	@Transient
	private boolean changed = false;

	/**
	 * vars holds only the dataset variables; mVars also holds the calculated ones. Both are null
	 * until a dataset is loaded.
	 */
	@Transient
	private VarHash vars;

	@Transient
	private VarHash mVars;

	/**
	 * "name=value;..." of the last loaded dataset; loadDataset accepts it back to reproduce the
	 * same values.
	 */
	@Transient
	private String testDataset = "";

	/** not kept when the session is saved: made again when needed */
	private transient LinkedHashMap<String, QuestionPlugin> pluginList;

	/**
	 * Cache of the question text split at its gaps, with the values of the loaded dataset. It is
	 * cleared by loadDataset and setPlugins.
	 */
	private transient List<ClozePart> clozeQuestions;

	/**
	 * [PI name typ "config"]: group 1 is the name, group 2 the type, group 3 the config, which may
	 * not contain quotes.
	 */
	private static final Pattern PI = Pattern.compile("\\[PI\\s+(\\S+)\\s+(\\S+)\\s+\"([^\"]*)\"\\s*\\]");
	private static final Pattern PIG = Pattern.compile("\\[PIG\\s+(\\S+)\\s+\"([^\"]*)\"\\s*/?\\]");
	private static final Pattern IMG = Pattern.compile("\\[IMG(\\d+)\\]");
	/**
	 * IMG comes first, so group 1 is the file number and groups 2 and 3 are the PIG name and
	 * params; textToTEX relies on this numbering.
	 */
	private static final Pattern IMG_PIG = Pattern.compile(IMG.pattern() + "|" + PIG.pattern());
	private static final Pattern VAR = Pattern.compile("\\{(\\w+)\\}");
	/**
	 * Any bracketed text without brackets, spaces or quotes, so [IMG0] also matches. clozeParts
	 * skips names that are not subquestions.
	 */
	private static final Pattern GAP = Pattern.compile("\\[([^\\[\\]\\s\"]+)\\]");
	/**
	 * "name = expr" or "name: expr" with an optional trailing ';'. "U = R*I;" gives "U" and "R*I".
	 */
	private static final Pattern ASSIGN = Pattern.compile("^\\s*(\\w+)\\s*[=:]\\s*(.+?)\\s*[;$]?\\s*$");

	public Question() {
	}

	/** The question with this id read from the database (not from the cache), or null. */
	public static Question findId(long id, EntityManager em) {
		Map<String, Object> hints = new HashMap<>();
		// The read bypasses the shared cache and refreshes it with the row read.
		hints.put("javax.persistence.cache.retrieveMode", CacheRetrieveMode.BYPASS);
		hints.put("javax.persistence.cache.storeMode", CacheStoreMode.REFRESH);
		return em.find(Question.class, id, hints);
	}

	// ------------------------------------------------------------------ loading

	/**
	 * Loads the question with dataset nr, or with the values of a stored dataset (getTestDataset)
	 * where one is given, loads the plug-ins and works out the results of the answers. Returns
	 * the problems found as HTML, "" if there are none. Licence and user do not change the result.
	 */
	public String loadQuestion(int nr, String dataset, LicenseKey licence, User user) {
		loadPlugins();
		String err = loadDataset(nr, dataset);
		for (SubQuestion sq : subQuestions) {
			sq.clearMatchingInfos();
			for (Answer a : sq.getAnswers()) {
				a.setErg(null);
				// Only calculated kinds get a result; the answers of other modes keep a null
				// result.
				if (sq.getMode() != SQMODE.CALCULATED && sq.getMode() != SQMODE.SCHIEBER && sq.getMode() != SQMODE.MULTIPLECALC && sq.getMode() != SQMODE.PLUGIN) continue;
				// An empty answer text is skipped without an error.
				if (a.getText().trim().isEmpty()) continue;
				CalcErgebnis e;
				try {
					e = GetLoesung(mVars, a.getText(), a.getZielEinheit(), a.getToleranz());
				} catch (Exception ex) {
					// Some exceptions have no message; their toString is used instead.
					e = new CalcError(ex.getMessage() == null ? ex.toString() : ex.getMessage());
				}
				a.setErg(e);
				// The answer keeps the CalcError as its result, so the problem stays visible at
				// the answer too.
				if (e instanceof CalcError) err += "Lösung " + sq.getName() + ": " + a.getText() + " kann nicht berechnet werden! ";
			}
		}
		return err.isEmpty() ? "" : "<p class=\"angabefehler\">" + err + "</p>";
	}

	/**
	 * Gives the variables their values: from the stored dataset where it names them, otherwise
	 * dataset nr of their definitions. Then the calculation of further variables is done. Returns
	 * the problems found, "" if there are none.
	 */
	public String loadDataset(int nr, String dataset) {
		Map<String, String> stored = new HashMap<>();
		// The stored dataset is parsed as "name=value" pairs separated by ';'. Pairs without '='
		// or with an empty name are ignored; for a repeated name the last pair wins.
		if (dataset != null)
			for (String s : dataset.split(";")) {
				int p = s.indexOf('=');
				if (p > 0) stored.put(s.substring(0, p).trim(), s.substring(p + 1));
			}
		String err = "";
		vars = new VarHash();
		StringBuilder ds = new StringBuilder();
		for (MoodleDatasetDefinition d : datasetDefinitions) {
			// Stored values take precedence by name, so a stored dataset still works after
			// definitions are added; new definitions draw for nr.
			String w = stored.containsKey(d.getName()) ? stored.get(d.getName()) : d.getWert(nr);
			try {
				// A value that cannot be read leaves the variable unset but is still written into
				// testDataset.
				vars.put(d.getName(), toErgebnis(d, w));
			} catch (Exception e) {
				err += "Datensatz " + d.getName() + "=" + w + " ist fehlerhaft! ";
			}
			if (ds.length() > 0) ds.append(";");
			// Definitions appear in their order with the value used, e.g. "R=4700;U=12".
			ds.append(d.getName()).append("=").append(w);
		}
		testDataset = ds.toString();
		// Cached cloze parts hold the old values and must be rebuilt.
		clozeQuestions = null;
		mVars = new VarHash();
		mVars.addHashtableCalcErgebnis(vars);
		// Lines are worked out in order, so a line can use variables from lines above. Lines
		// without an assignment are skipped; a failing line leaves its variable unset.
		for (String line : berechnung.split("\\r?\\n")) {
			Matcher m = ASSIGN.matcher(line);
			if (!m.find()) continue;
			CalcErgebnis e = GetLoesung(mVars, m.group(2), new ZielEinheit(), new CalcToleranz());
			if (e instanceof CalcError) err += "Berechnung " + line.trim() + " ist fehlerhaft! ";
			else mVars.put(m.group(1), e);
		}
		return err;
	}

	/** Value of a dataset variable from its text, in the unit of its definition. */
	private static CalcErgebnis toErgebnis(MoodleDatasetDefinition d, String w) {
		switch (d.getTyp()) {
			case TEXT:
				return new CalcString(w);
			case GANZZAHL:
				// Only whole numbers are accepted; "4.0" fails and is reported.
				return new CalcLong(Long.parseLong(w.trim()));
			default:
				String eh = d.getEinheit().trim();
				// Complex values come as "magnitude;angle in degrees" and the angle is converted
				// to radians.
				String[] p = w.split(";");
				if (p.length > 1) {
					Complex c = Complex.polar(Double.parseDouble(p[0]), Math.toRadians(Double.parseDouble(p[1])));
					if (eh.isEmpty()) return new CalcComplex(c, ZielEinheit.COMPLEXMODE.POLAR);
					return new CalcComplexEinheit(c, Einheit.parseEinheit(eh), ZielEinheit.COMPLEXMODE.POLAR);
				}
				double x = Double.parseDouble(w.trim());
				if (eh.isEmpty()) return new CalcDouble(x);
				return new CalcDoubleEinheit(x, Einheit.parseEinheit(eh));
		}
	}

	/**
	 * Result of a solution expression with the given variables, calculated for the target unit and
	 * tolerance; an expression that cannot be calculated gives a CalcError.
	 */
	public CalcErgebnis GetLoesung(VarHash vars, String ausdruck, ZielEinheit ze, CalcToleranz tol) {
		try {
			CalcErgebnis e = Calculate.calculate(ausdruck, vars, new CalcParams(ze.getOptmode(), CalcParams.CALCMODE.LOESUNG, tol, this));
			// A plain number as the result of an answer with a unit is the SI value in that unit.
			Einheit eh = ze.getEinheit();
			// Without a target unit the result is returned as calculated.
			if (eh == null) return e;
			if (e instanceof CalcDouble || e instanceof CalcLong || e instanceof CalcRational) return CalcDoubleEinheit.ofSI(e.toDouble(), eh);
			if (e instanceof CalcComplex) return CalcComplexEinheit.ofSI(e.toComplex(), eh, ((CalcComplex) e).getForm());
			return e;
		} catch (Exception e) {
			// Every failure, including one in the unit conversion, becomes a CalcError; this
			// method does not throw.
			return new CalcError(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	/** Adds a dataset definition unless the question already has one of that name. */
	@Override
	public void addDataset(String name, String bereich, String einheit) {
		// A duplicate name is ignored and nothing is marked as changed.
		for (MoodleDatasetDefinition d : datasetDefinitions) if (d.getName().equals(name)) return;
		datasetDefinitions.add(new MoodleDatasetDefinition(this, name, bereich, einheit));
		setChanged();
	}

	/** Values of the dataset variables; dataset 0 is loaded if none is. */
	@Override
	public VarHash getVars() {
		// Loading also fills mVars and testDataset and clears the cloze cache.
		if (vars == null) loadDataset(0, "");
		return vars;
	}

	/** Values of the dataset variables and of the calculated further variables. */
	@Override
	public VarHash getMVars() {
		if (mVars == null) loadDataset(0, "");
		return mVars;
	}

	/** The dataset variables with their values, for target units that allow them as constants. */
	public VarHash getLettoDatasetDefinitions() {
		return getVars();
	}

	// ------------------------------------------------------------------ plug-ins

	/** Creates the plug-ins of the definitions; plug-ins that cannot be created are left out. */
	public void loadPlugins() {
		// The list is rebuilt from the definitions, so earlier plug-in objects are dropped. A
		// later definition with the same name replaces the earlier one.
		pluginList = new LinkedHashMap<>();
		Matcher m = PI.matcher(plugins == null ? "" : plugins);
		while (m.find()) {
			// Arguments in the order type, name, config, i.e. groups 2, 1, 3.
			QuestionPlugin p = QuestionPlugin.create(m.group(2), m.group(1), m.group(3));
			if (p != null) pluginList.put(p.getName(), p);
		}
	}

	public LinkedHashMap<String, QuestionPlugin> getPluginList() {
		if (pluginList == null) loadPlugins();
		return pluginList;
	}

	public QuestionPlugin getPlugin(String name) {
		return getPluginList().get(name);
	}

	/**
	 * Script for the editor after the plug-ins changed: it hands the image templates of the
	 * plug-ins to the page as pluginTemplates, a list of [name, tag, help].
	 */
	public String getPluginContext() {
		StringBuilder sb = new StringBuilder("var pluginTemplates=[");
		String sep = "";
		for (QuestionPlugin p : getPluginList().values()) {
			if (p.getImageTemplates() == null) continue;
			for (String[] t : p.getImageTemplates()) {
				sb.append(sep).append("[");
				// Backslashes are escaped before quotes; the other way round, the backslash added
				// for each quote would be doubled.
				for (int i = 0; i < t.length; i++) sb.append(i > 0 ? "," : "").append('"').append(t[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				sb.append("]");
				sep = ",";
			}
		}
		return sb.append("];").toString();
	}

	public String getPlugins() {
		return plugins;
	}

	public void setPlugins(String plugins) {
		// Both caches are dropped so the next access reads the new definitions.
		if (!plugins.equals(this.plugins)) setChanged();
		this.plugins = plugins;
		pluginList = null;
		clozeQuestions = null;
	}

	// ------------------------------------------------------------------ texts

	/** The question text; an empty one is created for a question without text. */
	public MoodleText getQuestionText() {
		// Adds the new text to the list, so it is stored with the question.
		if (moodleTexte.isEmpty()) moodleTexte.add(new MoodleText(this, ""));
		return moodleTexte.get(0);
	}

	/** Replaces every match of p in text by what f makes of it. */
	private static String replace(String text, Pattern p, Function<Matcher, String> f) {
		StringBuffer sb = new StringBuffer();
		Matcher m = p.matcher(text);
		while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
		m.appendTail(sb);
		return sb.toString();
	}

	/** {name} replaced by the value of the variable; unknown names stay. */
	private String variablen(String text) {
		VarHash v = getMVars();
		// Unknown names stay as written, e.g. braces in CSS or scripts.
		return replace(text, VAR, m -> v.containsKey(m.group(1)) ? v.getErgebnis(m.group(1)).toString() : m.group());
	}

	/**
	 * Text as HTML: [IMGn] becomes the image of file n of the question text, [PIG name "params"/]
	 * the image of the plug-in and, with variablen, {name} the value of the variable.
	 */
	public String getHtmlText(String text, boolean variablen) {
		if (text == null) return "";
		text = replace(text, IMG, m -> {
			int n = Integer.parseInt(m.group(1));
			// An image number without a file stays as [IMGn]; images are embedded, not linked.
			return n < getQuestionText().getFilesSize() ? getQuestionText().getfile(n).getImageWeb(null, true) : m.group();
		});
		text = replace(text, PIG, m -> {
			QuestionPlugin p = getPlugin(m.group(1));
			// The tag of an unknown plug-in is removed.
			if (p == null) return "";
			try {
				ImageService is = ServerConfiguration.service.getPluginImageService();
				FileDTO f = p.getImage(m.group(2), this, is);
				return is.getImageWeb(f, true).replaceFirst("^<img", "<img style=\"width:" + p.getImageWidthProzent() + "%\"");
			} catch (Exception e) {
				return "[Bild von " + m.group(1) + " fehlerhaft]";
			}
		});
		return variablen ? variablen(text) : text;
	}

	/** The question text split at its gaps, with its images and variables as HTML. */
	public List<ClozePart> getClozeQuestions() {
		// Built from the HTML text with the values of the loaded dataset.
		if (clozeQuestions == null) clozeQuestions = clozeParts(getHtmlText(getQuestionText().getText(), true));
		return clozeQuestions;
	}

	/**
	 * Splits a text at the gaps: each part holds the text up to a gap and the subquestion of the
	 * gap. Subquestions without a gap follow with an empty text (the first of them takes the whole
	 * text when there is no gap at all); the text after the last gap is a part without subquestion.
	 */
	private List<ClozePart> clozeParts(String text) {
		List<ClozePart> ret = new ArrayList<>();
		Map<String, SubQuestion> byName = new HashMap<>();
		for (SubQuestion sq : subQuestions) byName.put(sq.getName(), sq);
		List<SubQuestion> open = new ArrayList<>(subQuestions);
		Matcher m = GAP.matcher(text);
		int pos = 0;
		while (m.find()) {
			SubQuestion sq = byName.get(m.group(1));
			// Unknown names and any further gap of an already placed subquestion stay in the text
			// as written.
			if (sq == null || !open.contains(sq)) continue;
			ret.add(new ClozePart(text.substring(pos, m.start()), sq));
			open.remove(sq);
			pos = m.end();
		}
		String rest = text.substring(pos);
		// Text "a [Q1] b" with Q1 and Q2 gives ("a ",Q1), ("",Q2), (" b",null). Without gaps it
		// gives (text,Q1), ("",Q2).
		boolean ohneLuecke = ret.isEmpty();
		for (SubQuestion sq : open) {
			ret.add(new ClozePart(ohneLuecke ? rest : "", sq));
			if (ohneLuecke) rest = "";
			ohneLuecke = false;
		}
		// There is always at least one part, even for an empty text without subquestions.
		if (!rest.isEmpty() || ret.isEmpty()) ret.add(new ClozePart(rest, null));
		return ret;
	}

	/** Texts to drag into the gaps of a drag and drop cloze: the answers of all text gaps, sorted. */
	public List<String> getAnswerTexte() {
		TreeSet<String> t = new TreeSet<>();
		for (SubQuestion sq : subQuestions)
			if (sq.getMode() == SQMODE.TEXT) for (Answer a : sq.getAnswers()) if (!a.getText().trim().isEmpty()) t.add(a.getText().trim());
		return new ArrayList<>(t);
	}

	/** An answer text (HTML) in TeX: tags are dropped, entities and special characters converted. */
	public String answerToTEX(String s) {
		return Tex.stringToTex(s, true);
	}

	/**
	 * The question in TeX for the print mode of the context, with the values of the loaded
	 * dataset. Images of files and plug-ins are written next to the TeX file and included.
	 */
	public String toTEX(TexPrintContext context) {
		// Images are written into the directory of the TeX file.
		File dir = new File(context.getFilename()).getAbsoluteFile().getParentFile();
		StringBuilder sb = new StringBuilder();
		// Uses the raw text, not the HTML, so textToTEX handles the images and variables itself.
		for (ClozePart p : clozeParts(getQuestionText().getText())) {
			sb.append(textToTEX(p.getAngabe(), dir));
			if (p.getSq() != null) sb.append(p.getSq().toTex(context.getMode().getPrintmode(), getMVars()));
		}
		return sb.toString();
	}

	/** A text of the question in TeX, its PNG, JPEG and PDF images written into dir and included. */
	private String textToTEX(String text, File dir) {
		StringBuilder sb = new StringBuilder();
		Matcher m = IMG_PIG.matcher(text);
		int pos = 0;
		while (m.find()) {
			// Variables are replaced in each piece before the TeX conversion.
			sb.append(answerToTEX(variablen(text.substring(pos, m.start()))));
			pos = m.end();
			byte[] data = null;
			String ext = "png";
			double breite = 100;
			if (m.group(1) != null) {
				int n = Integer.parseInt(m.group(1));
				// pos has already moved past the tag, so an unknown image number is dropped from
				// the output.
				if (n >= getQuestionText().getFilesSize()) continue;
				MoodleFile f = getQuestionText().getfile(n);
				data = f.getInhalt();
				ext = f.getFileType();
				breite = f.getBreite();
			} else if (getPlugin(m.group(2)) != null) {
				QuestionPlugin p = getPlugin(m.group(2));
				data = p.getImage(m.group(3), this, null).getData();
				breite = p.getImageWidthProzent();
			}
			// Images without data, formats other than PNG, JPEG and PDF, and a missing directory
			// leave the image out.
			if (data == null || dir == null || !ext.matches("png|jpe?g|pdf")) continue;
			try {
				// The temporary name is unique in dir, so images of several questions do not
				// overwrite each other. The file is included by its name, relative to the TeX
				// file.
				File f = File.createTempFile("bild", "." + ext, dir);
				Files.write(f.toPath(), data);
				sb.append("\\includegraphics[width=").append(breite / 100.0).append("\\textwidth]{").append(f.getName()).append("}");
			} catch (Exception e) {
			}
		}
		sb.append(answerToTEX(variablen(text.substring(pos))));
		return sb.toString();
	}

	// ------------------------------------------------------------------ subquestions and answers

	/** The first subquestion; one is created for a question without. */
	public SubQuestion getFirstSubquestion() {
		if (subQuestions.isEmpty()) {
			SubQuestion sq = new SubQuestion(this);
			// Named Q1 so the question text can place it with [Q1].
			sq.setName("Q1");
			subQuestions.add(sq);
		}
		return subQuestions.get(0);
	}

	public List<Answer> getFirstAnswers() {
		return getFirstSubquestion().getAnswers();
	}

	/** Points of the question: the sum of the points of its subquestions. */
	public double getPunkte() {
		double p = 0;
		for (SubQuestion sq : subQuestions) p += sq.getGrade();
		return p;
	}

	/** Fixes a new display order for the answers of all subquestions. */
	public void reihenfolgeFestlegen() {
		for (SubQuestion sq : subQuestions) sq.reihenfolgeFestlegen();
	}

	/** Removes answers without text on both sides (the empty rows of the editor). */
	public void removeEmptyAnswers() {
		for (SubQuestion sq : subQuestions)
			sq.getAnswers().removeIf(a -> a.getText().trim().isEmpty() && a.getAnswer().trim().isEmpty());
	}

	/**
	 * Puts a stored input into the subquestions: one entry per subquestion, in their order,
	 * separated by "&lt;c&gt;".
	 */
	public void setAnswers(TestAntwort ta) {
		for (SubQuestion sq : subQuestions) sq.setAnswerTextSubQuest(SubQuestion.getUserInput(ta, sq));
	}

	/** Lists the elements with their texts, e.g. for toString. */
	public static String getListString(List<?> l) {
		StringBuilder sb = new StringBuilder("[");
		// A length above 1 means an element already follows "[".
		for (Object o : l) sb.append(sb.length() > 1 ? ", " : "").append(o);
		return sb.append("]").toString();
	}

	// ------------------------------------------------------------------ copies

	/** A new question with copies of all parts (no ids). */
	@Override
	public Question clone() {
		return copy(false);
	}

	/** Copy with all parts, the ids and the comment; setId(0) then makes it a new question. */
	public Question cloneComplete() {
		Question q = copy(true);
		// Only cloneComplete copies the comment; clone() leaves it out.
		if (questionComment != null) q.questionComment = questionComment.clone(q);
		return q;
	}

	private Question copy(boolean ids) {
		Question q = new Question();
		if (ids) q.id = id;
		q.name = name;
		q.questionType = questionType;
		// The category is shared, not copied; the old categories list is not copied.
		q.category = category;
		q.textFeedback = textFeedback;
		q.plugins = plugins;
		q.berechnung = berechnung;
		q.showUnits = showUnits;
		q.unitPenalty = unitPenalty;
		q.abzug = abzug;
		q.shuffleAnswers = shuffleAnswers;
		q.single = single;
		for (MoodleText t : moodleTexte) q.moodleTexte.add(t.clone(q, ids));
		for (SubQuestion sq : subQuestions) q.subQuestions.add(sq.clone(q, ids));
		for (MoodleDatasetDefinition d : datasetDefinitions) q.datasetDefinitions.add(d.clone(q, ids));
		return q;
	}

	/** Id 0 makes the question and all its parts new, so they are stored as copies. */
	public void setId(long id) {
		// Resets the ids of all parts, including the competence links, so persisting stores copies
		// instead of overwriting the originals.
		if (id == 0) {
			for (SubQuestion sq : subQuestions) {
				sq.setId(0);
				for (KompetenzSubquestion k : sq.getKompetenzenLink()) k.setId(0);
			}
			for (MoodleText t : moodleTexte) {
				t.setId(0);
				for (MoodleFile f : t.getFiles()) f.setId(0);
			}
			for (MoodleDatasetDefinition d : datasetDefinitions) d.setId(0);
			if (questionComment != null) questionComment.setId(0);
		}
		if (id != this.id) setChanged();
		this.id = id;
	}

	// ------------------------------------------------------------------ changes

	@Override
	public void setChanged() {
		changed = true;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isChanged() {
		return changed;
	}

	/** Saved questions are equal by id, unsaved ones only to themselves. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Question)) return false;
		// A question with id 0 equals only itself. hashCode then uses the identity, so the hash
		// changes once an id is set.
		return id != 0 && ((Question) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id != 0 ? Long.hashCode(id) : System.identityHashCode(this);
	}

	@Override
	public String toString() {
		return "Question[" + id + ", " + name + ", " + questionType + ", subQuestions=" + getListString(subQuestions) + "]";
	}

	// ------------------------------------------------------------------ fields

	public long getId() { return id; }
	public String getName() { return name; }

	public void setName(String name) {
		if (!name.equals(this.name)) setChanged();
		this.name = name;
	}

	public QuestionType getQuestionType() { return questionType; }

	public void setQuestionType(QuestionType questionType) {
		if (questionType != this.questionType) setChanged();
		this.questionType = questionType;
	}

	public Category getCategory() { return category; }

	public void setCategory(Category category) {
		// Compared by reference, so a different instance of the same category counts as a change.
		if (category != this.category) setChanged();
		this.category = category;
	}

	public List<Category> getCategoriesOld() { return categories; }
	public List<SubQuestion> getSubQuestions() { return subQuestions; }
	public List<MoodleText> getMoodleTexte() { return moodleTexte; }
	public List<MoodleDatasetDefinition> getDatasetDefinitions() { return datasetDefinitions; }
	public QuestionComment getQuestionComment() { return questionComment; }
	public String getTestDataset() { return testDataset; }
	public String getTextFeedback() { return textFeedback; }

	public void setTextFeedback(String textFeedback) {
		if (!textFeedback.equals(this.textFeedback)) setChanged();
		this.textFeedback = textFeedback;
	}

	public String getBerechnung() { return berechnung; }

	public void setBerechnung(String berechnung) {
		if (!berechnung.equals(this.berechnung)) setChanged();
		this.berechnung = berechnung;
	}

	public int getShowUnits() { return showUnits; }

	public void setShowUnits(int showUnits) {
		if (showUnits != this.showUnits) setChanged();
		this.showUnits = showUnits;
	}

	public double getUnitPenalty() { return unitPenalty; }

	public void setUnitPenalty(double unitPenalty) {
		if (unitPenalty != this.unitPenalty) setChanged();
		this.unitPenalty = unitPenalty;
	}

	public String getAbzug() { return abzug; }

	public void setAbzug(String abzug) {
		if (!abzug.equals(this.abzug)) setChanged();
		this.abzug = abzug;
	}

	public AntwortenMischen getShuffleAnswers() { return shuffleAnswers; }
	public LueckentextMode getSingle() { return single; }

	public void setSingle(LueckentextMode single) {
		if (single != this.single) setChanged();
		this.single = single;
	}
}
