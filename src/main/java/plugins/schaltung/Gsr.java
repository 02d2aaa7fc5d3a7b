/*
 * Parses a circuit description from the plugin config once, at construction, with one GSParser
 * that all instances share. Its only job is to draw the circuit and supply its text, variables and
 * Maxima code to the question. parseDrawParams must run before paint: it loads component values,
 * chooses the draw mode, lays out the circuit and sets the image size. Compared with Elektronik,
 * there is no calculation and no transfer function.
 */
package plugins.schaltung;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.tools.RegExp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Vector;
import java.util.regex.MatchResult;

import plugins.QuestionPlugin;
import plugins.SchaltungsPrintMode;
import plugins.schaltung.elektrotechnik.Schaltung;
import plugins.schaltung.zweipol.GSParser;
import plugins.schaltung.zweipol.Zweipol;

public class Gsr extends QuestionPlugin {

	private static final String VERSION = "1.0";

	@Override
	public String getPluginVersion() {
		return VERSION;
	}
	
	/**
	 * Static and shared by every instance; the first constructor creates it.
	 */
	protected static GSParser gsparser = null;

	protected Schaltung circuit;

	/**
	 * Draw-mode values stored in mode; paint draws only for SCHALTUNG.
	 */
	public static final int UNKNOWN=0;
	public static final int SCHALTUNG=1;

	public static final int ON=5;
	public static final int OFF=6;

	protected int mode = UNKNOWN;
	
	protected int SM = 20;

	public SchaltungsPrintMode printmode = new SchaltungsPrintMode(false, false, false, false);

	public Gsr(String name, String params) {
		super(name,params);
		// Strips every double quote from the config before parsing.
		config = config.replaceAll("\\\"", "");
		if ( gsparser == null ) {
			try
			{
				gsparser = new GSParser();
			} catch (Exception e1) {
				// Exception muss nicht behandelt werden, da dann der Parser nicht erzeugt wird
				System.out.println("Parser kann nicht initialisiert werden!!");
				e1.printStackTrace();
			}
		}
		// A parse failure is swallowed and circuit stays null, which the other methods check for.
		try {
			// Zweipol zunaechst sofort parsen
			circuit = gsparser.parseSchaltung(config);
		} catch (Exception ex) { }
	}
	
	public String getMaxima(String params, LettoQuestion q) {
	    if (circuit == null) return "";
	    return circuit.getMaxima();
    }
	
	@Override
    public String getAngabe(String params){
	    if (circuit == null) return "";
	    return circuit.getAngabe(params);
    }
	
	public void generateDatasets(LettoQuestion q) {
	    if (circuit != null) circuit.generateDatasets(q);
	}

	@Override
	public Vector<String> getVars() {
	    if (circuit == null) return new Vector<String>();
		return circuit.getVars();
	}
	
	public String getHTML(String params, LettoQuestion q) {
		return null;
	}

	@Override
	public String getHelp() {
	    String pit = QuestionPlugin.getPluginClassName(getTyp()).replaceAll("\\.", "/");
	    String ret = getHelpMessageFromResource(pit+"1.html")+"\n";
	    // Replaces "Gsr" in the resource path with "Schaltung.html", which adds a general circuit
	    // help page between page 1 and the parser help.
	    ret += getHelpMessageFromResource(pit.replace("Gsr", "Schaltung.html"))+"\n";
	    ret += gsparser.getHelp();
	    ret += getHelpMessageFromResource(pit+"2.html")+"\n";
	    return ret;
	    }

	@Override
	public void paint(Graphics2D g) {
		if (circuit == null) {
			paintFehler(g, "Schaltung konnte nicht interpretiert werden!");
			return;
		}
		// The caller's stroke is saved and restored at the end, so the width-2 stroke does not
		// carry over to later drawing.
		Stroke sa = g.getStroke();
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);

		switch (mode) {
			case SCHALTUNG:
				g.setStroke(new BasicStroke(2));
				circuit.paintS(g, 0, 0, SM*2, printmode, 0);
				break;
	
			default:
	            paintFehler(g, "PIG-Parameter konnten nicht verarbeitet werden!");
		}
		g.setStroke(sa);
	}
	
	@Override
	public void parseDrawParams(String params, LettoQuestion q) {
		// With no circuit the method returns before touching mode, so mode keeps its earlier
		// value.
		if (circuit == null) return;
		
		// Parameter scannen
		String pa[] = null;
		// Question values are loaded before layout so they appear in the drawing.
		setWerte(q);

		if ((params == null) || (params.length()<1) || (params.toLowerCase().startsWith("s")) || (params.toLowerCase().startsWith("schaltung")) ) {
			//Untersuchungen fuer eine Schaltung
			mode = SCHALTUNG;
			
			// setPrintWerte returns a print mode that is assigned back, so values are off unless a
			// token below turns them on.
			printmode = printmode.setPrintWerte(false);
			circuit.calcS(printmode);
			// Width comes from getSh and height from getSb; for example getSh()=8 gives
			// (8*20+20)*2 = 360 pixels.
			width = ((circuit.getSh()*SM+SM))*2;
			height= ((circuit.getSb()*SM+SM))*2;
			
            if ((params!=null) && (params.length()>0)) {
	            // The text after the first whitespace of "S ..." or "Schaltung ..." is split into
	            // comma-separated tokens.
	            for (MatchResult m : RegExp.findMatches("^[sS]\\s+([^\\s]+.*)", params)) {
	            	pa = m.group(1).split(",");
	            }
	            for (MatchResult m : RegExp.findMatches("^[sS][cC][hH][aA][lL][tT][uU][nN][gG]\\s+([^\\s]+.*)", params)) {
	            	pa = m.group(1).split(",");
	            }
	        }
			
            if ((pa!=null)&&(pa.length>0)) for (String p:pa) {
                switch (p.toLowerCase()) {
                    // Matching is case-insensitive, so the template's "W" turns on values just as
                    // "w" or "werte" does.
                    case "w": case "werte":
                        printmode = printmode.setPrintWerte(true);
                    break;
                }
            }
		} else mode = UNKNOWN;
		
        if ((pa!=null)&&(pa.length>0)) for (String p:pa) {
            // A token w<digits> sets the image width in percent, capped at 100.
            for (MatchResult m : RegExp.findMatches("^[wW](\\d+)\\s*$",p))  {
            	ImageWidthProzent = Integer.parseInt(m.group(1));
            	if (ImageWidthProzent < 0) ImageWidthProzent = 1;
            	if (ImageWidthProzent > 100) ImageWidthProzent=100;}
        }
        
	}
	
	public Schaltung getCircuit() {
		return circuit;
	}

	public void setCircuit(Schaltung circuit) {
		this.circuit = circuit;
	}

	protected void setWerte(LettoQuestion q)
	{
		// Unlike Elektronik, a zero value is left as it is when the question gives none.
		for (Zweipol zx : circuit.getBauteilListe())
		{
			if (zx.getName().startsWith("R") || zx.getName().startsWith("Z") || zx.getName().startsWith("L") || zx.getName().startsWith("Q") || zx.getName().startsWith("C")) {
				try {
					String name = zx.getOriginName();
					CalcErgebnis x = getWert(name,q);
					if (x != null) zx.setBTWert(x);
				} catch (Exception ex) {}
			}
		}
	}

	/**
	 * Builds A:[name=value,...] from the R, L and C values in vars, or A:[] when none are found.
	 */
	protected String getMaximaAngabe(VarHash vars)
	{
		String m = "A:"; String sp="[";
		for (Zweipol zx : circuit.getBauteilListe())
		{
			if (zx.getName().startsWith("R") || zx.getName().startsWith("L") || zx.getName().startsWith("C")) {
				Double x = vars.getErgebnis(zx.getName()) != null ? vars.getErgebnis(zx.getName()).toDouble() : null;
				if (x != null) {
					m += sp+zx.getName()+"="+x;
					sp =",";
				}
			}
		}
		if (sp.equals("[")) m += "[]"; else m += "]";
		return m;
	}

	@Override
	public Vector<String[]> getImageTemplates() {
		Vector<String[]> ret = new Vector<String[]>();
		String gs = "[PIG "+getName()+" \"";
		String ge = "\"/]";
		// "S W,w50" draws the circuit with values at 50 percent width.
		ret.add(new String[] {"Schaltung", gs+"S W,w50"+ge, "Params: W..mit Werten"});
		return ret;
	}

}
