package plugins;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.CalcMaxima;
import at.letto.math.PARSER;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.params.CalcParams;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.service.ImageService;

import daten.database.Answer;
import daten.database.MoodleDatasetDefinition;
import daten.database.Question;
import daten.moodle.ScoreInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

/**
 * Base of the question plugins. A plugin is defined in a question as [PI name typ "config"]; it
 * draws images ([PIG name "params"/] in the question text), adds datasets to the question, gives
 * its task text and Maxima terms and may score answers. Plugins are created by reflection with
 * (name, config).
 */
public abstract class QuestionPlugin implements LettoPlugin {

	/** How the answer of a plugin subquestion is entered. */
	public enum InputElement { TextField, Image, JSF }

	/** plugin types and their classes */
	private static final Map<String, String> plugins = new LinkedHashMap<>();

	static {
		// Keys are the type names used in questions and returned by getTyp. Values are class names
		// for reflection. The map is static, so registerPlugin changes it for all plugins, and
		// insertion order is kept for getPlugins.
		plugins.put("Zp", "plugins.schaltung.Zp");
		plugins.put("Gsr", "plugins.schaltung.Gsr");
		plugins.put("Elektronik", "plugins.schaltung.Elektronik");
		plugins.put("Dsr", "plugins.schaltung.Dsr");
		plugins.put("Uhr", "plugins.uhr.Uhr");
	}

	protected String name;

	protected String config;

	/** size of the drawn image in pixels, set by parseDrawParams */
	protected int width = 400;
	protected int height = 300;

	/** width of the image in the question text in percent */
	protected int ImageWidthProzent = 100;

	/** type and configuration while the plugin is edited in the plugin dialog */
	private String tempTyp;
	private String tempConfig;

	public QuestionPlugin(String name, String config) {
		// null name or config become "", so file names and getPluginDef never contain "null".
		this.name = name == null ? "" : name;
		this.config = config == null ? "" : config;
		// getTyp only uses the runtime class and the static map, so it works in the constructor
		// before subclass fields are set.
		tempTyp = getTyp();
		tempConfig = this.config;
	}

	public abstract String getPluginVersion();

	/**
	 * name(x) in a formula: the term x of the plug-in's Maxima script (e.g. absZges, Rges) as a number,
	 * calculated by Maxima with the values of the question; null (symbolic) without a script or in Maxima mode.
	 */
	@Override
	public CalcErgebnis parserPlugin(VarHash vars, CalcParams cp, CalcErgebnis... p) {
		// Returns null (the term stays symbolic) if there is not exactly one string argument, no
		// question, Maxima mode, or an empty script.
		String m = p.length != 1 || !(p[0] instanceof CalcString) || cp.q == null || cp.calcmode == CalcParams.CALCMODE.MAXIMA ? null : getMaxima("", cp.q);
		if (m == null || m.isEmpty()) return null;
		StringBuilder w = new StringBuilder();
		// Every variable with a numeric value becomes a substitution, and the others are skipped.
		// For example, with R1=100, U=10 and term Rges the call is
		// "script$float(ev(Rges,R1=100.0,U=10.0))".
		for (String n : vars.keySet())
			try {
				double x = vars.getErgebnis(n).toDouble();
				w.append(",").append(n).append("=").append(x);
			} catch (Exception e) {
			}
		CalcMaxima maxima = new CalcMaxima(PARSER.MAXIMA, false, cp.q);
		try {
			// Maxima's output must parse as a double, otherwise NumberFormatException is thrown.
			return new CalcDouble(Double.parseDouble(maxima.execute(m + "$float(ev(" + p[0].toStringUnquoted() + w + "))").getOut()));
		} catch (MaximaTimeoutException e) {
			// A timeout is turned into an ArithmeticException for the formula evaluation.
			throw new ArithmeticException("Maxima: Zeitüberschreitung");
		}
	}

	/** Draws the image chosen by the last parseDrawParams. */
	public abstract void paint(Graphics2D g);

	/** Chooses what to draw and the image size from the parameters of a [PIG] tag. */
	public abstract void parseDrawParams(String params, LettoQuestion q);

	/** Task text with the given values, in TeX notation. */
	public abstract String getAngabe(String params);

	/** Names of the variables the question has to define. */
	public abstract Vector<String> getVars();

	/** Templates for the editor: name, [PIG] tag and a help text. */
	public abstract Vector<String[]> getImageTemplates();

	/** HTML of the plugin, null if it has none. */
	public String getHTML(String params, LettoQuestion q) {
		return null;
	}

	/** Maxima terms the plugin adds to the calculation of the question. */
	public String getMaxima(String params, LettoQuestion q) {
		return "";
	}

	/** Adds the datasets the plugin needs to the question. */
	public void generateDatasets(LettoQuestion q) {
	}

	/** Help page of the plugin: the resource named like its class with the ending .html. */
	public String getHelp() {
		// For example, type Zp gives plugins/schaltung/Zp.html. An unknown type gives ".html",
		// which yields "".
		return getHelpMessageFromResource(getPluginClassName(getTyp()).replaceAll("\\.", "/") + ".html");
	}

	/**
	 * Scores an input against an answer of a plugin subquestion; by default like a calculated
	 * answer, compared with the result of the answer in its unit.
	 */
	public ScoreInfo score(String s, CalcToleranz tol, Answer answer, double points) {
		return answer.getParent().scoreAnswer(s, answer.getErg(), answer.getEinheit(), null, points, tol);
	}

	public InputElement getInputElement() {
		return InputElement.TextField;
	}

	/** Page of the configuration dialog, "" if the plugin has none. */
	public String getJsfRessourceConfigDialog() {
		return "";
	}

	/** Bean behind the configuration dialog, null if the plugin has none. */
	public PluginHandlerConfig getPluginHandlerConfig() {
		return null;
	}

	/**
	 * Draws the image for the parameters of a [PIG] tag with the values of the question, stores it
	 * as PNG in the image service and returns it.
	 */
	public FileDTO getImage(String params, Question q, ImageService imageService) {
		byte[] png = paintPNG(params, q);
		// Without an image service nothing is stored, and the file is named after the plugin.
		String file = imageService == null ? name + ".png" : imageService.saveByteArrayImage(png, "png");
		return new FileDTO(file, png);
	}

	/** The image for the parameters as PNG. */
	protected byte[] paintPNG(String params, LettoQuestion q) {
		// Must come first: parseDrawParams sets width and height.
		parseDrawParams(params, q);
		// At least 1x1, because BufferedImage rejects zero or negative sizes.
		BufferedImage img = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		try {
			paint(g);
		} catch (Exception e) {
			// An exception while drawing produces an image with the message instead of failing.
			paintFehler(g, "Fehler beim Zeichnen: " + e.getMessage());
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// A write error is ignored, and whatever was written, possibly nothing, is returned.
			ImageIO.write(img, "png", out);
		} catch (Exception e) {
		}
		return out.toByteArray();
	}

	/** Fills the image white and writes the message in red. */
	protected void paintFehler(Graphics2D g, String msg) {
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.red);
		g.drawString(msg, 10, 20);
	}

	/** Value of a variable of the question, null if it has none. */
	protected CalcErgebnis getWert(String name, LettoQuestion q) {
		if (q == null) return null;
		VarHash v = q.getMVars();
		if (v == null || !v.containsKey(name)) return null;
		return v.getErgebnis(name);
	}

	/**
	 * The number after name in a draw parameter such as "U5", "I0.2" or "f10m" (a prefix is
	 * allowed, 10m is 0.01); null if p is not name followed by a number.
	 */
	protected Double parameterWert(String p, String name) {
		if (p == null || !p.trim().startsWith(name)) return null;
		try {
			// Leading blanks are trimmed. For example, "f10m" with name "f" parses "10m", which is
			// 0.01.
			return MoodleDatasetDefinition.zahl(p.trim().substring(name.length()));
		} catch (Exception e) {
			return null;
		}
	}

	/** Content of a resource of the class path (e.g. plugins/schaltung/Zp1.html), "" if missing. */
	protected String getHelpMessageFromResource(String path) {
		try (InputStream in = QuestionPlugin.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) return "";
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/** Type name of the plugin: its name in the plugin list, else the simple class name. */
	public String getTyp() {
		// Searches by class name. If a class is registered under several types, the first one
		// inserted wins.
		for (Map.Entry<String, String> e : plugins.entrySet())
			if (e.getValue().equals(getClass().getName())) return e.getKey();
		return getClass().getSimpleName();
	}

	/** Names of all plugin types. */
	public static String[] getPlugins() {
		return plugins.keySet().toArray(new String[0]);
	}

	/** Class of a plugin type, "" for an unknown type. */
	public static String getPluginClassName(String typ) {
		String c = typ == null ? null : plugins.get(typ);
		return c == null ? "" : c;
	}

	/** Creates a plugin of the given type, null if the type is unknown or it cannot be created. */
	public static QuestionPlugin create(String typ, String name, String config) {
		try {
			// An unknown type gives class name "", Class.forName fails and null is returned. The
			// class needs a public (String, String) constructor.
			Constructor<?> c = Class.forName(getPluginClassName(typ)).getConstructor(String.class, String.class);
			return (QuestionPlugin) c.newInstance(name, config);
		} catch (Exception e) {
			return null;
		}
	}

	/** Adds a loaded plugin class to the plugin types; false if it is no question plugin. */
	public static boolean registerPlugin(String typ, String className) {
		try {
			// Loads the class. A type that is already present is replaced by the new class.
			if (!QuestionPlugin.class.isAssignableFrom(Class.forName(className))) return false;
			plugins.put(typ, className);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** One instance of each plugin type with a JSF input. */
	public static Vector<QuestionPluginJSF> getJsfPlugins() {
		Vector<QuestionPluginJSF> ret = new Vector<>();
		for (Map.Entry<String, String> e : plugins.entrySet()) {
			try {
				if (!QuestionPluginJSF.class.isAssignableFrom(Class.forName(e.getValue()))) continue;
			} catch (Exception ex) {
				continue;
			}
			// Each instance is named after its type and has an empty config.
			QuestionPlugin p = create(e.getKey(), e.getKey(), "");
			if (p != null) ret.add((QuestionPluginJSF) p);
		}
		return ret;
	}

	public String getName() { return name; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getImageWidthProzent() { return ImageWidthProzent; }
	public String getTempTyp() { return tempTyp; }
	public void setTempTyp(String tempTyp) { this.tempTyp = tempTyp; }
	public String getTempConfig() { return tempConfig; }
	public void setTempConfig(String tempConfig) { this.tempConfig = tempConfig; }
}
