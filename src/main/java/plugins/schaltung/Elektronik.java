/*
 * Parses a circuit description from the plugin config once, at construction, with one ELParser
 * that all instances share. It then draws the circuit and supplies its text, variables and Maxima
 * code to the question. parseDrawParams must run before paint: it resets the draw mode, loads
 * component values from the question, reads the draw parameters, lays out the circuit and sets the
 * image size. parserPlugin works out the complex voltage or current of one named component on a
 * passive circuit. getTransfer runs a Maxima script and parses its output as a transfer function
 * in s.
 */
package plugins.schaltung;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.CalcMaxima;
import at.letto.math.PARSER;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.complex.Transfer;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.tools.RegExp;

import daten.database.Question;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plugins.QuestionPlugin;
import plugins.SchaltungsPrintMode;
import plugins.schaltung.elektronik.ELParser;
import plugins.schaltung.elektronik.ELSchaltung;
import plugins.schaltung.zweipol.ZPParser;
import plugins.schaltung.zweipol.Zweipol;

import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

public class Elektronik extends QuestionPlugin {

	private static final String VERSION = "1.0";
	private enum PRINTMODE{ UNKNOWN, SCHALTUNG };

	/**
	 * Static and shared by every instance; the first constructor creates it, and later
	 * constructors reuse it.
	 */
	protected static ELParser elparser = null;

	protected ELSchaltung circuit;
	protected PRINTMODE mode = PRINTMODE.UNKNOWN;

	/**
	 * Grid scale for the drawing: the image size is (cells*SM+SM)*2, and paintS receives SM*2.
	 */
	protected int SM = 20;
	protected boolean printwerte = false;

	/**
	 * Frequency, source voltage and optional source current that calculateCircuit applies to the
	 * reduced two-pole.
	 */
	private double    f;
	private Complex I;
	private Complex U;

	SchaltungsPrintMode printmode = new SchaltungsPrintMode(false, false, false, false);

	public Elektronik(String name, String params) {
		super(name,params);
		// The regex \" matches a plain double quote, so every quote character is stripped from the
		// config before parsing.
		config = config.replaceAll("\\\"", "");
		if ( elparser == null ) {
			try
			{
				elparser = new ELParser();
			} catch (Exception e1) {
				// Exception muss nicht behandelt werden, da dann der Parser nicht erzeugt wird
				System.out.println("Parser kann nicht initialisiert werden!!");
				e1.printStackTrace();
			}
		}
		// If parsing throws, including when the shared parser could not be built, circuit stays
		// null; every other method checks for that case.
		try {
			// Zweipol zunaechst sofort parsen
			circuit = elparser.parseELSchaltung(config);;
		} catch (Exception e) {
			circuit = null;
		}
		
	}
	
	@Override
	public String getPluginVersion() {
		return VERSION;
	}

	
	@Override
    public String getAngabe(String params){
	    // Without a parsed circuit the question text is empty.
	    if (circuit == null) return "";
	    return circuit.getAngabe(params);
    }

	public void generateDatasets(LettoQuestion q) { if (circuit != null) circuit.generateDatasets(q); }

	
	@Override
	public Vector<String> getVars() {
		// Any exception, including a null circuit, yields an empty variable list.
		try {
			return circuit.getVars();
		} catch (Exception ex) {return new Vector<String>();}	
	}
	
	public String getHTML(String params, LettoQuestion q) {
		return "HTML wird von Elektronik <b>nicht</b> unterstützt!<br>";
	}

	@Override
	public String getHelp() {
	    // The help text is resource page 1, then the parser's own help, then resource page 2; the
	    // dotted plugin class name is turned into a resource path.
	    String ret = getHelpMessageFromResource(QuestionPlugin.getPluginClassName(getTyp()).replaceAll("\\.", "/")+"1.html")+"\n";
	    ret += elparser.getHelp();
	    ret += getHelpMessageFromResource(QuestionPlugin.getPluginClassName(getTyp()).replaceAll("\\.", "/")+"2.html")+"\n";
	    return ret;
	    }

	@Override
	public void paint(Graphics2D g) {
		if (circuit == null) {
			paintFehler(g, "Schaltung konnte nicht interpretiert werden!");
			return;
		}

		// Clears the full width by height area that parseDrawParams computed.
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);

		// Only SCHALTUNG draws anything; UNKNOWN, which parseDrawParams leaves in place for
		// unrecognised parameters, paints an error message.
		switch (mode) {
			case SCHALTUNG:
				g.setStroke(new BasicStroke(2));
				circuit.paintS(g, 0, 0, SM*2, printmode, 0);
				break;
	
			default:
	            paintFehler(g, "PIG-Parameter konnten nicht verarbeitet werden!");
				break;
		}

	}

	@Override
	public void parseDrawParams(String params, LettoQuestion q) {
    	VarHash vars = q.getMVars();
		// The mode is reset before the null check, so a failed parse or unmatched parameters leave
		// it at UNKNOWN.
		mode = PRINTMODE.UNKNOWN;
		if (circuit == null) return;
		
		// Parameter scannen
		String pa[] = null;
		// Values are copied into the components first, so the layout and the calculation below
		// both use them.
		setWerte(vars,q);

		// Empty parameters, or any parameters starting with s or S, select the circuit view.
		if ((params == null) || (params.length()<1) || (params.toLowerCase().startsWith("s")) || (params.toLowerCase().startsWith("schaltung")) ) {
			//Untersuchungen fuer eine Schaltung
			Zweipol ZpC = circuit.getZpRed();
			mode = PRINTMODE.SCHALTUNG;
			printwerte = false;
			
            if ((params!=null) && (params.length()>0)) {
	            // The text after the first whitespace is split at commas: "S w,w70" gives
	            // ["w","w70"]. The second pattern handles the spelled-out word "Schaltung".
	            for (MatchResult m : RegExp.findMatches("^[sS]\\s+([^\\s]+.*)", params)) {
	            	pa = m.group(1).split(",");
	            }
	            for (MatchResult m : RegExp.findMatches("^[sS][cC][hH][aA][lL][tT][uU][nN][gG]\\s+([^\\s]+.*)", params)) {
	            	pa = m.group(1).split(",");
	            }
	        }
			
            if ((pa!=null)&&(pa.length>0)) for (String p:pa) {
                // Only the exact tokens "w" or "werte", in any case, turn on printing of values;
                // "w70" falls through here and is handled below as a width.
                switch (p.toLowerCase()) {
                    case "w": case "werte":
                        printwerte = true;
                    break;
                }
            }
            
            // calcS runs with the new print mode before getSb and getSh are read for the image
            // size.
            printmode = new SchaltungsPrintMode(printwerte, false, false, circuit.UIunderline);
            circuit.calcS(printmode);
            // Example: getSb()=10 gives width (10*20+20)*2 = 440 pixels.
            width = ((circuit.getSb()*SM+SM))*2;
            height= ((circuit.getSh()*SM+SM))*2;
            
            try {
            	// A failed calculation is ignored, so the circuit is still drawn.
            	calculateCircuit(ZpC,vars);
            } catch (Exception ex) {}
			
		}
		
        // A token w<digits> sets the image width in percent, capped at 100: "w70" gives 70 and
        // "w150" gives 100.
        if ((pa!=null)&&(pa.length>0)) for (String p:pa) {
            for (MatchResult m : RegExp.findMatches("^[wW](\\d+)\\s*$",p))  {
            	ImageWidthProzent = Integer.parseInt(m.group(1));
            	if (ImageWidthProzent < 0) ImageWidthProzent = 1;
            	if (ImageWidthProzent > 100) ImageWidthProzent=100;}
        }
        
	}

	/**
	 * Impedances are computed at f before the voltage is applied, and the current is set only when
	 * one is present.
	 */
	private void calculateCircuit(Zweipol Zp, VarHash vars) {
		Zp.calcZ(f);
		Zp.setU(U);
		if (I != null) Zp.setI(I);
	}
	
	protected void setWerte(VarHash vars, LettoQuestion q)
	{
		for (Zweipol zx : circuit.getBauteilListe())
		{
			// Only components whose names start with R, Z, L, Q or C receive values. One with
			// value 0 first gets 1e-12, so it stays non-zero when the question supplies no value.
			if (zx.getName().startsWith("R") || zx.getName().startsWith("Z") || zx.getName().startsWith("L") || zx.getName().startsWith("Q") || zx.getName().startsWith("C")) {
				if (zx.getBTwert() == 0) zx.setBTWert(new CalcDouble(1e-12));
				try {
					String name = zx.getOriginName();
					CalcErgebnis x = getWert(name,q);
					if (x != null) {
						zx.setBTWert(x);
					}
				} catch (Exception ex) {}
			}
		}
	}
	
	/**
	 * Builds a Maxima assignment list from the R, L and C values found in vars, for example
	 * A:[R1=100.0,C1=1.0E-6]; if none are found it gives A:[].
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

	/**
	 * The script is the circuit's Maxima code, then the value list A, then Ges. A voltage or
	 * current is divided by Ue or Ie, so "UR1" becomes Ges:UR1/Ue$. Ges is then simplified with A
	 * substituted.
	 */
	private String getTransferString(String params, Question q, String ges, VarHash vars)
	{
	    String m = getMaxima(params, q);
	    m += "$"+getMaximaAngabe(vars)+"$";
	    if (ges.startsWith("U")) m += "Ges:"+ges+"/Ue$";
	    else if (ges.startsWith("I")) m += "Ges:"+ges+"/Ie$";
	    else m += "Ges:"+ges+"$";
	    m+="standard_form(ratsimp(ev(Ges,A)),3)";
	    System.out.println("Maxima:"+m);
	    CalcMaxima maxima = new CalcMaxima(PARSER.MAXIMA,false, q);
	    try {
	    	m = maxima.execute(m).getOut();
	    } catch (MaximaTimeoutException ex) {
	    	m = "";
	    } finally {
	    	maxima.close();
	    }
	    System.out.println("liefert:"+m);
	    return m;		
	}
	public Transfer getTransfer(String params, Question q, String ges, VarHash vars) {
		// The Maxima output is read as a transfer function in the variable s.
		return Transfer.parseString("s", getTransferString(params, q, ges, vars));
	}

	public ELSchaltung getCircuit() {
		return circuit;
	}

	public void setCircuit(ELSchaltung circuit) {
		this.circuit = circuit;
	}

	@Override
	public Vector<String[]> getImageTemplates() {
		Vector<String[]> ret = new Vector<String[]>();
		// Each template is a PIG tag such as [PIG name "S w50"/] together with a short parameter
		// hint.
		String gs = "[PIG "+getName()+" \"";
		String ge = "\"/]";
		ret.add(new String[] {"Schaltung", gs+"S w50"+ge,      "Params: W..mit Werten" });
		try {
			// Bode and locus templates are offered only for four-poles, phasor templates only for
			// two-poles; an exception here leaves only the circuit template.
			if (circuit.isVierpol()) ret.add(new String[] {"Bodediagramm",  gs+"Bode F,w70"+ge,     "Params:F..Frequenzskala,O..Kreisfrequenzskala,W..Winkel,B..Betrag" });
			if (circuit.isVierpol()) ret.add(new String[] {"Ortskurve",      gs+"OK w70"+ge,     "Frequenzgangs-Ortskurve von Strom oder Spannung bezogen auf Eingangs-Strom oder Spannung"});
			if (circuit.isZweipol()) ret.add(new String[] {"Zeigerdiagramm",  gs+"ZD w70"+ge,     "Params: U..nur Spannungen,I..nur Ströme,U5,f40,P(Ue,UR1)"});
			if (circuit.isZweipol()) ret.add(new String[] {"Zeigerdiagramm Ue,Ie",  gs+"ZD w70,P(Ue,Ie)"+ge,     "Params: U..nur Spannungen,I..nur Ströme,U5,f40,P(Ue,UR1)"});
		} catch (Exception ex) {}
		return ret;
	}

	/**
	 * Splits a requested quantity into its kind and its component name: "UR1" gives kind U, name
	 * R1.
	 */
	private static Pattern patternU=Pattern.compile("^U(?<name>.*)$");
	private static Pattern patternI=Pattern.compile("^I(?<name>.*)$");

	public String getMaxima(String params, LettoQuestion q) {
	    if (circuit == null) return "";
		return circuit.getMaxima();
    }

	
	@Override
	public CalcErgebnis parserPlugin(VarHash vars, CalcParams cp, CalcErgebnis... p) {
		// Maximaexport nicht erlaubt
		if (cp.calcmode == CalcParams.CALCMODE.MAXIMA) return null;
		// Expects exactly one string argument naming the quantity; anything else ends in the
		// exception at the bottom.
		if ((p.length==1) && (p[0] instanceof CalcString)) {
			String pName = ((CalcString)p[0]).toStringUnquoted().trim();
			String mode="";
			String btName="";
			Matcher m;
			if ((m = patternU.matcher(pName)).find()) {btName = m.group("name"); mode="U"; }
			if ((m = patternI.matcher(pName)).find()) {btName = m.group("name"); mode="I"; }
			// Schaltung nicht aktiv
			if ((circuit==null) || (btName.length()<1) || (mode.length()<1)) throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
			// Schaltung enthält aktive Bauteile
			if (!circuit.isPassiv()) throw new RuntimeException("Plugin WSR : Schaltung mit aktiven Komponenten kann nicht berechnet werden!");
			// Berechnen 
			setWerte(vars,cp.q);
			// The circuit's two-pole is replaced by its reduced form (reduceDraht, then
			// reduceSerPar), and the change stays in place for later calls.
			circuit.setZp(circuit.getZp().reduceDraht().reduceSerPar());
			Complex U;
			double I = 0;
			// Without a variable named U followed by the two-pole's name, the applied voltage
			// defaults to 1.
			if (vars.getErgebnis("U"+circuit.getZp().getName())!=null) {
				CalcErgebnis Ucalc = vars.getErgebnis("U"+circuit.getZp().getName());
				Ucalc = Ucalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
				U = Ucalc.toComplex();
			} else U = new Complex(1);
			if (circuit.getQuelle()!=null) {
				Zweipol Q = circuit.getQuelle();
				// A voltage source sets U and a current source sets I; the reversed source types
				// negate their values.
				if ((Q instanceof ZPParser.ZPU) || (Q instanceof ZPParser.ZPUw)) U = new Complex(Q.getBTwert());
				if ((Q instanceof ZPParser.ZPUR) || (Q instanceof ZPParser.ZPUwR)) U = new Complex(-Q.getBTwert());
				if (Q instanceof ZPParser.ZPI) I = Q.getBTwert();
				if (Q instanceof ZPParser.ZPIR) I = -Q.getBTwert();
			}
			double f;
			// The frequency comes from variable f and defaults to 50.
			if (vars.getErgebnis("f")!=null) f=vars.getErgebnis("f").toDouble(); else f=50;
			circuit.getZp().calcZ(f);
			circuit.getZp().setU(U);
			// A current of exactly 0 counts as no current source, so setI is skipped.
			if (I!=0) circuit.getZp().setI(I);
			Zweipol Zx = circuit.getZweipol(btName);
			if (Zx == null) throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
			// Ergebnis berechnen 
			CalcComplexEinheit einheit=null;
			// The component's complex voltage or current is returned with unit V or A.
			switch (mode) {
				case "U": einheit = new CalcComplexEinheit(Zx.getU(), Einheit.parseEinheit("V")); break;
				case "I": einheit = new CalcComplexEinheit(Zx.getI(), Einheit.parseEinheit("A")); break;
			}
			if (einheit != null) return einheit;
		}
		// wenn irgendetwas nicht stimmt ---> Fehler
		throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
	}

}
