package plugins.schaltung;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.CalcMaxima;
import at.letto.math.PARSER;
import at.letto.math.VarHash;
import at.letto.math.Werte;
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
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plugins.QuestionPlugin;
import plugins.SchaltungsPrintMode;
import plugins.schaltung.drehstrom.DSParser;
import plugins.schaltung.drehstrom.DSSchaltung;
import plugins.schaltung.elektrotechnik.Bounds;
import plugins.schaltung.elektrotechnik.CalcableWS;
import plugins.schaltung.zweipol.ZPParser;
import plugins.schaltung.zweipol.Zweipol;

import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

public class Dsr extends QuestionPlugin {
	private static final String VERSION="1.0";							// Version des Plugins	
	
	private enum PRINTMODE {UNKNOWN,SCHALTUNG,ZEIGERDIAGRAMM};
	
    protected static DSParser dsparser=null;
	protected DSSchaltung circuit;
    protected PRINTMODE mode = PRINTMODE.UNKNOWN;
    
    
    // Daten von S
    protected int SM=20;
    protected boolean printwerte=false;
    
 	// Daten von ZD
    private CalcableWS.ZEIGERDIAGRAMMMODE ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.UI;
    
    private double MU;				// Pixel pro Volt   im Zeigerdiagramm 
    private double MI;				// Pixel pro Ampere   im Zeigerdiagramm 
    private int Ox;						// Koordinaten des Koordinatenursprungs
    private int Oy;
    private boolean legend = true;							// Im ZD eine Farblegende mit den Maßstäben dazu
    private boolean scale  = true;							// Im ZD eine Skala zeichnen
    private String SUe="";
    private String SUa="";
    
    private double f = 50;										// Frequenz
    private Complex I;											// Spezielle Speisegroessen
    private Complex U = new Complex(1);											    // Speisespannung oder Speisestrom oder Speiseimpedanz
    SchaltungsPrintMode printmode = new SchaltungsPrintMode(false,false,false,false);

    /**
     * Pluginkonstruktor 
     * @param name Name des Plugins, der vor dem \~\~ in der Datenbank steht und mit <b>[PIG</b> in der Frage beiginnt
     * @param params Parameter des Plugins, die hinter dem ersten Leerzeichen beginnen und mit dem Tag <b>/]</b> enden.  
     */
	public Dsr(String name, String params) {
		super(name, params);
		config=config.replaceAll("\\\"", "");			// entfernen von evtl. Anführungszeichen
		// The parser is static and built once, shared by all instances; if construction fails it
		// stays null and the parse below throws, leaving circuit null.
		if(dsparser==null) {
			try {
				dsparser = new DSParser();
			} catch (Exception e1) {
				System.out.println( "Parser kann nicht initialisiert werden!!");
				e1.printStackTrace(); 
			}
		}
		// A config that cannot be parsed leaves circuit null; every later entry point checks for
		// null and degrades to an empty result or an error image.
		try {
			circuit = dsparser.parseDSSchaltung(config);
		} catch (Exception e) {
			circuit=null;
		}
	}
	
	// Pluginbeschreibungen die in den Grundlagendefinierten Interface definiert sind wie HTML-Darstellung, parsen der Zeichenparameter....
	
	/**
	 * Versionsinformation über das Plugin
	 */
	@Override
	public String getPluginVersion() {
	    return VERSION;
	}
	
    /**
     * Liefert den HTML Code für die Angabe der Frage.
     * Beispiel für eine Angabe mit einer Tabelle: <br><code>
     * <table class="ALB" width="getwidth()%"><colgroup><col width="22*" span="2"><col width="80*"></colgroup>  
     * <tbody><tr>
     * <td style="vertical-align: middle; " colspan="2"><b>gegeben:</b></td> <td><b>Maxima-Ausdruck</b></td>
     * </tr>
     * <tr><td style="vertical-align: middle; ">U</td><td style="vertical-align: middle; ">=</td><td>100</td><td>$U:100$</td></tr>
     * <tr><td style="vertical-align: middle; ">f</td><td style="vertical-align: middle; ">=</td><td>50</td><td>$f:12$</td></tr>
     * </tbody></table></code>
     * <br><span class='gesucht'><b>gesucht:</b></span> U R
     * <br><b>gesucht:</b> <var>$U_R$</var>
     * @return	Angabe der Schaltung, ergänzt um die Frequenz f
     */
	@Override
	public String getAngabe(String params) {
		if(circuit==null) return"";
		String ret="";;
		ret = circuit.getAngabe(params);
		ret += ", $f={f}$";
		return ret;
	}
	
	/**
	 * Erzeugen aller Variablen der Schaltung sowie der Frequenz f.
	 * @param q Frage, für die die Datensätze erzeugt werden
	 */
	public void generateDatasets(LettoQuestion q) {
		if(circuit!=null) {
			circuit.generateDatasets(q);
			q.addDataset("f", "50", "Hz");
		}
	}
	
	/**
	 * Liefert alle Variablennamen aus allen Bauteilpolen
	 * Beipiel: V1=A bei der Spannungsquelle liefert U1 oder Bauteil R=2 den Wert R
	 * @return Variablennamen der Schaltung und f, bei einem Fehler eine leere Liste
	 */
    @Override
    public Vector<String> getVars() {
        Vector<String> ret;
        try {
            ret = circuit.getVars();
            ret.add("f");
            return ret;
        } catch (Exception ex) {}
        return new Vector<>();
    }
 
    // gibt HTML Code für die Unterfrage als String zurück
	public String getHTML(String params, LettoQuestion q) {
		return "HTML wird von DSR <b>nicht</b> unterstützt!<br>";
	}
	
	/**
	 * Pluginbeschreibung zur Verwendung des Plugins.
	 * @return Hilfetext aus den Hilfedateien und der Hilfe des Parsers
	 */
	@Override
	public String getHelp() {
		String ret =  getHelpMessageFromResource(getPluginClassName(getTyp()).replaceAll("\\.", "/")+"1.html")+"\n";
		ret += dsparser.getHelp();
		ret += getHelpMessageFromResource(getPluginClassName(getTyp()).replaceAll("\\.", "/")+"2.html")+"\n";
		return ret;
	}
	
	/**
	 * Zeichnen der gesamten Schaltung als Graphics2D Objekt über Unterparsermethode S
	 */
	@Override
	public void paint(Graphics2D g){
		if(circuit==null) {
			paintFehler(g,"Schaltung konnte nicht interpretiert werden!");
			return;
		}
		Stroke sa = g.getStroke();
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		
		switch(mode) {
    	case SCHALTUNG:
			g.setStroke(new BasicStroke(2));
    		circuit.paintS(g,0,0,SM*2,printmode,0);
			break;
    	case ZEIGERDIAGRAMM: 
    		g.setStroke(new BasicStroke(2));
    		g.setFont(new Font(g.getFont().getFamily(), g.getFont().getStyle(), 15));
			if(circuit.isPassivRechts()) {
				Zweipol Zp = circuit.getZpRed();
				Zp.paintZeigerdiagramm(g,Ox,Oy,MU,MI,legend,ZDMode);
				// Scale bar length is a power of ten chosen from 50 pixels: with MU=3.2 px/V,
				// 50/3.2=15.6, log10 gives 1, so UE=10 V (32 px); since 32<100 it is doubled to 20
				// V (64 px).
				double UE = Math.pow(10, (int)Math.log10(50.0/MU));
				if(UE*MU<100) UE*=2;
				double IE = Math.pow(10, (int)Math.log10(50.0/MI));
				if(IE*MI<100) IE*=2;
    			if(scale) {									// Maßstabsbalken für U und I zeichnen
    				g.setColor(Color.blue);
    				g.setStroke(new BasicStroke(5));
    				g.drawLine(10,10,10+(int)(UE*MU),10);
    				g.drawString(Werte.w2s(UE)+"V",10+(int)(UE*MU)+5,15);
					g.setColor(Color.red);
    				g.drawLine(10,30,10+(int)(IE*MI),30);
    				g.drawString(Werte.w2s(IE)+"A",10+(int)(IE*MI)+5,35);
    			}
    			g.setStroke(sa);
    			// Quelle und Lastspannung umbenennen
				if(circuit.isZweipol()) circuit.getZpRed().setName(SUe);
				// The second-to-last element of getZ() is treated as the load only when it has
				// type LL.
				if(circuit.getZ().size()>1) {
					Zweipol zz1 = circuit.getZ(circuit.getZ().size()-2);
					if(zz1.getType()==Zweipol.ZPType.LL) zz1.setName(SUa);
				}
			} else paintFehler(g,"Zeigerdiagramm ist nur bei passiven Zweipolen möglich!!");
			break;
    	default: paintFehler(g,"PIG-Parameter konnten nicht verarbeitet werden!");
		}
	}

	/**
	 * Zeicheparameterauswertung und Schaltungsberechnung
	 */
	@Override
	public void parseDrawParams(String params, LettoQuestion q) {
		VarHash vars = q.getMVars();
		mode = PRINTMODE.UNKNOWN;
		if(circuit==null) return;
		String[] pa=null;
		setWerte(q);
    	// Empty or null params, or anything starting with "s", selects the circuit drawing; this
    	// also catches "schaltung", so the second test never decides alone.
    	if(params==null || params.length()<1 || params.toLowerCase().startsWith("s") || params.toLowerCase().startsWith("schaltung")) {				// Schaltungsdarstellung
    		Zweipol ZpC = circuit.getZpRed();
    		mode =  PRINTMODE.SCHALTUNG;
    		printwerte=false;
    		if(params!=null && params.length()>0) {
				// Parameters follow the keyword after whitespace and are split on commas; the
				// longer pattern runs second and wins when both match.
				for(MatchResult m: RegExp.findMatches("^[sS]\\s+([^\\s]+.*)",params)) pa=m.group(1).split(",");
				for(MatchResult m: RegExp.findMatches("^[sS][cC][hH][aA][lL][tT][uU][nN][gG]\\s+([^\\s]+.*)",params)) pa=m.group(1).split(",");
    		}
    		if(pa!=null && pa.length>0) {								// Parameter durchsuchen 
    			for(String p:pa) {
    				switch(p.toLowerCase()) {
    					case "w": 
    					case "werte":		printwerte=true;				// Werte sind erwünscht 	
    										break;
    				}
    			}
    		}
			printmode = new SchaltungsPrintMode(printwerte,false,false,circuit.UIunderline);
			circuit.calcS(printmode);
			// Size in pixels comes from the circuit grid: with getSb()=10 and SM=20,
			// width=(10*20+20)*2=440.
			width=(circuit.getSb()*SM+SM)*2;
			height=(circuit.getSh()*SM+SM)*2;
			// Calculation errors are ignored so the circuit can still be drawn without values.
			try {
				calculateCircuit(ZpC,vars);
			} catch(Exception e) {
			}
    	} else 	// Zeigerdiagramm 
    		if(params.toLowerCase().startsWith("zd") || params.toLowerCase().startsWith("zeigerdiagramm")) { 
    			mode = PRINTMODE.ZEIGERDIAGRAMM;
    			if(circuit.isZweipol()) {
    				Zweipol ZpC = circuit.getZpRed();
    				legend = true;
    				scale  = true;
    				ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.UI;
    				int rand=40;								// Standardbild mit Rand von 40
    				int size=500;								// 500 Pixel zwischen max und min
    				// Quelle und Lastspannung umbenennen
    				if(circuit.isZweipol()) {
    					// The original name is kept in SUe so paint can put it back after drawing.
    					SUe=ZpC.getName();
    					ZpC.setName("e");
    					if(circuit.getQuelle()!=null) ZpC.setName(circuit.getQuelle().getName());
    				}
    				if(circuit.getZ().size()>1) {
    					Zweipol zz1 = circuit.getZ(circuit.getZ().size()-2);
    					if(zz1.getType()==Zweipol.ZPType.LL) {
    						SUa = zz1.getName();
    						zz1.setName("a");
    					}
    				}
    				// Parameter scannen
    				for(MatchResult m: RegExp.findMatches("^[zZ][dD]\\s+([^\\s]+.*)",params)) pa=m.group(1).split(",");
    				for(MatchResult m: RegExp.findMatches("^[zZ][eE][iI][gG][eE][rR][dD][iI][aA][gG][rR][aA][mM][mM]\\s+([^\\s]+.*)",params)) pa=m.group(1).split(",");
    				
    				// Paramterliste der darzustellenden Spannungen in Hashtable sichtbarkeit speichern
    				Hashtable<String, String> sichtbarkeit = new Hashtable<String, String>();
    				Hashtable<String, String> einzelSichtbarkeit = new Hashtable<String, String>();
    				boolean sichtmode = false;
    				boolean printnames = true;
    				boolean underline = false;
    				if(pa!=null && pa.length>0) {								// Parameter durchsuchen 
    					for(String p:pa) {
    						// Inside P( ... ) a comma-split list continues until an item ends with
    						// ")"; every item in between is a visible signal name.
    						if(sichtmode) {			// es wird gerade eine Sichtbarkeitsliste definiert
    							if(p.matches("^.*\\)$")) {
    								sichtmode=false;
    								CalcableWS.putSichtbarkeit(p.substring(0,p.length()-1), sichtbarkeit);
    							} else CalcableWS.putSichtbarkeit(p, sichtbarkeit);
    						} else {
    							if(p.equalsIgnoreCase("nolegend"))			legend = false;			// Einstellungen
    							else if(p.equalsIgnoreCase("noscale")) 		scale = false;			
    							else if (Zweipol.ZPnamePattern.matcher(p).find())					// Einzelne Zweipole zeichnen
    								CalcableWS.putSichtbarkeit(p, einzelSichtbarkeit);							
    							else switch(p) {
    								case "U":	ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.U;	 break;
    								case "I":	ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.I;	 break;
    								case "c":	underline = true; break;
    								case "u":	underline = true; break;
    								case "n":	printnames = false; break;
    							}
    	    					// Tokens such as U5, I2, f40 or S800 are checked on every item,
    	    					// independent of the switch above, and override the feed values
    	    					// and image size.
    	    					Double w = parameterWert(p, "U"); if(w!=null) U=new Complex(w.doubleValue());		// spez. Speisegrößen
    	    					w = parameterWert(p, "I"); if(w!=null) I=new Complex(w.doubleValue());
    				    		w = parameterWert(p, "f");	if(w!=null) f=w;
    				    		w = parameterWert(p, "S");	if(w!=null) {
    				    			int sz = w.intValue();
    				    			// Plot size is clamped to 100..10000 pixels between minimum
    				    			// and maximum.
    				    			if(sz<100) sz=100;
    				    			if(sz>10000) sz=10000;
    				    			size=sz;
    				    		};
    							// "P(" without a closing bracket opens a multi-item list; "P(x)"
    							// names one signal; the substring strips "P(" and the trailing
    							// ")".
    							if(p.matches("^P\\([^\\)]+$")) {	// Signalliste beginnt
    								sichtmode=true;
    								CalcableWS.putSichtbarkeit(p.substring(2,p.length()), sichtbarkeit);
    							} else if(p.matches("^P\\([^\\)]+\\)$")) 	// Einzelne Signale  
    								CalcableWS.putSichtbarkeit(p.substring(2,p.length()-1), sichtbarkeit);
    						}
    					}
    				}
    				ZDMode.underline=underline;
    				ZDMode.printnames=printnames;
    				// Schaltung berechnen, wenn schon vorhanden
    				calculateCircuit(ZpC,vars);
    				// The original calculation is stored before visibility filters change what is
    				// drawn.
    				ZpC.calcOff();				// speichen der Originalberechnung 
    				// An empty visibility table is passed as null.
    				if(sichtbarkeit.keySet().size()==0) sichtbarkeit=null;
    				circuit.ZeigerdiagrammSichtbarkeit(sichtbarkeit);	
    				circuit.ZeigerdiagrammSetSichtbarkeit(einzelSichtbarkeit);
    				Bounds bU = ZpC.getBoundsU();
    				Bounds bI = ZpC.getBoundsI();
    				// MU und MI ausrechnen
					double MUx = size/(bU.maxx-bU.minx);			// Koordinatenmaßstab MU in Pixel/V
					double MUy = size/(bU.maxy-bU.miny);
					if(MUx<MUy) MU=MUx; else MU=MUy;
					
					double MIx = size/(bI.maxx-bI.minx);			// Koordinatenmaßstab MI in Pixel/A
					double MIy = size/(bI.maxy-bI.miny);
					if(MIx<MIy) MI=MIx; else MI=MIy;
    				// Ox und Oy ausrechnen
					if(ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.U) {
						Ox = (int)(rand - bU.minx * MU);							// Ox, Oy ausrechnen
						Oy = (int)(rand + bU.maxy * MU);
					} else {
						Ox = (int)(rand - bI.minx * MI);
						Oy = (int)(rand + bI.maxy * MI);
					}
					// At least 50 pixels are kept above the origin for the scale bars drawn at
					// y=10 and y=30.
					if(Oy<50) Oy=50;
    				// width und height ausrechnen
    				width=100; height=100;
    				if(ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.U || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
    					// Origin is shifted so the leftmost point lies at least rand pixels from
    					// the edge and the topmost at least rand+35, leaving room for the legend.
    					int mi = Ox + (int)(bU.minx * MU);
    					if(mi<rand) Ox = Ox - mi + rand; 
    					mi = Oy - (int)(bU.maxy * MU);
    					if(mi<rand+35) Oy = Oy -mi + rand+35; 
    				}
    				if(ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.I || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
    					int mi = Ox + (int)(bI.minx * MI);
    					if(mi<rand) Ox = Ox - mi + rand; 
    					mi = Oy - (int)(bI.maxy * MI);
    					if(mi<rand+35) Oy = Oy -mi + rand+35; 
    				}
    				// Width and height start at 100 and only grow to include the rightmost and
    				// lowest point plus rand.
    				if(ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.U || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
    					int mi = Ox + (int)(bU.maxx * MU);
    					if(mi>width-rand) width = mi+rand;
    					mi = Oy - (int)(bU.miny * MU);
    					if(mi>height-rand) height = mi + rand;
    				}
    				if(ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.I || ZDMode==CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
    					int mi = Ox+ (int)(bI.maxx * MI);
    					if(mi>width-rand) width = mi+rand;
    					mi = Oy - (int)(bI.miny * MI);
    					if(mi>height-rand) height = mi + rand;
    				}
    			}
    		}
    	// A "w<n>" item sets the image width percentage for both modes; the regex only allows
    	// digits, so values are capped at 100.
    	if(pa!=null && pa.length>0) {								// Parameter durchsuchen 
    		for(String p:pa) { 
    			for(MatchResult m: RegExp.findMatches("^[wW](\\d+)\\s*$",p)) {
    				ImageWidthProzent=Integer.parseInt(m.group(1));
    				if(ImageWidthProzent<0) ImageWidthProzent=1;
    				if(ImageWidthProzent>100)ImageWidthProzent=100;
    			}
    		}
    	}
	}

	/**
	 * Bei jedem Parsen der Zeichenparameter wird die Schaltung neu berechnet.
	 * Hiermit kann man individuelle Parameter an die Berechnung übergeben
	 */
	private void calculateCircuit(Zweipol Zp, VarHash vars) {
		// Impedances are computed for the frequency before the feed is set; a non-null current
		// overrides the feed voltage.
		Zp.calcZ(f);
		Zp.setU(U);
		if(I!=null) Zp.setI(I);
	}
	
	/**********************************************************************************************
	 *  Hilfsmethoden für den erweiterten Parser 
	 *********************************************************************************************/

	protected void setWerte(LettoQuestion q) {
		// Only parts whose name starts with R, Z, L, Q or C take values from the question; a zero
		// value is first replaced by 1e-12 so the calculation does not divide by zero when no
		// value is found.
		for(Zweipol zx:circuit.getBauteilListe()) {
			if(zx.getName().startsWith("R")||zx.getName().startsWith("Z")||zx.getName().startsWith("L")||
				zx.getName().startsWith("Q")||zx.getName().startsWith("C")) {
				if(zx.getBTwert()==0) zx.setBTWert(new CalcDouble(1e-12));
				try {
					String name = zx.getOriginName();
					CalcErgebnis x = getWert(name, q);
					if(x!=null) zx.setBTWert(x);
				}catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Hilfsmethode für getMaxima(). Geht alle Bauteile dur und erzeugt deren Maxima-Definition 
	 */
	protected String getMaximaAngabe(VarHash vars) {
		// Produces a Maxima list such as A:[R1=100.0,C1=1.0E-6]; with no matching parts it yields
		// A:[].
		String m="A:";
		String sp="[";
		for(Zweipol zx:circuit.getBauteilListe()) {
			if(zx.getName().startsWith("R")||zx.getName().startsWith("L")||zx.getName().startsWith("C")) {
				Double x1 = vars.getErgebnis(zx.getName()) != null ? vars.getErgebnis(zx.getName()).toDouble() : null;
				if(x1!=null) {
					m += sp+zx.getName()+"="+x1;
					sp=",";
				}
			}
		}
		if(sp.equals("[")) m+="[]"; else m+="]";
		return m;
	}
	
	private static Pattern patternU = Pattern.compile("^U(?<name>.*)$"); 


	
	/**
	 * Methode, welche den Liniarisierten Transferstring für die Maximaberechnung erzeugt
	 * @params ParserParameter der Frage
	 * @return Liniarisierter Transferstring für die Maximaberechnung z.B.: 2*s/(4*s^2+2*s+1)$
	 */
	public String getMaxima(String params, LettoQuestion q) {
		if(circuit==null) return "";
		return circuit.getMaxima();
	}
	

	private String getTransferString(String params,Question q,String ges, VarHash vars) {
		String m;
		m = getMaxima(params,q);
		m += "$"+getMaximaAngabe(vars)+"$";
		// Voltages are divided by Ue and currents by Ie to give a transfer function; other names
		// are used as they stand.
		if(ges.startsWith("U")) m += "Ges:"+ges+"/Ue$";
		else if(ges.startsWith("I")) m += "Ges:"+ges+"/Ie$";
		else m += "Ges:"+ges+"$";
		m += "standard_form(ratsimp(ev(Ges,A)),3)";
		System.out.println("Maxima:"+m);
		CalcMaxima maxima = new CalcMaxima(PARSER.MAXIMA,false,q);
		try {
			// A Maxima timeout yields an empty string.
			m = maxima.execute(m).getOut();
		} catch (MaximaTimeoutException e) {
			m="";
		} finally {
			maxima.close();
		}
		System.out.println("liefert:"+m);
		return m;
	}
		
	/**
	 * Liefert die Übertragungsfunktion als Transfer Objekt für komplexe Funktionsberechnung
	 * @param params 
	 * @param q
	 * @param ges		Übertragungsbezeichnung wie U5/Ue oder I4/ue oder I3/R3 auch U3/Z5
	 * @param vars
	 * @return Übertragungsfunktion in der Variablen s
	 */
	public Transfer getTransfer(String params,Question q,String ges, VarHash vars) {
		return Transfer.parseString("s",getTransferString(params,q,ges,vars));
	}

    // **************************************************************************************
    // ************************      getter und setter    ***********************************
    // **************************************************************************************

	
	public DSSchaltung getCircuit() {
		return circuit;
	}
	public void setCircuit(DSSchaltung circuit) {
		this.circuit = circuit;
	}

    @Override
    public Vector<String[]> getImageTemplates() {
        Vector<String[]> ret = new Vector<>();
        String gs = "[PIG "+getName()+" \"";
        String ge = "\"/]";
        ret.add(new String[]{"Schaltung",gs+"S w50"+ge,"Params: W..mit Werten"});
        try {
        	if(circuit.isVierpol()) {
        		ret.add(new String[]{"Bodediagramm", gs+"Bode F,w70"+ge,"Params:F..Frequenzskala,O..Kreisfrequenzskala,W..Winkel,B..Betrag"});
        	}
        	if(circuit.isVierpol()) {
        		ret.add(new String[]{"Ortskurve", gs+"OK w70"+ge,"Frequenzgangs-Ortskurve von Strom oder Spannung bezogen auf Eingangs-Strom oder Spannung"});
        	}
        	if(circuit.isZweipol()) {
        		ret.add(new String[]{"Zeigerdiagramm", gs+"ZD w70"+ge,"Params: U..nur Spannungen,I..nur Ströme,U5,f40,P(Ue,UR1)"});
        		ret.add(new String[]{"Zeigerdiagramm Ue,Ie", gs+"ZD w70,P(Ue,Ie)"+ge,"Params: U..nur Spannungen,I..nur Ströme,U5,f40,P(Ue,UR1)"});
        	}
        } catch (Exception e) {}
        return ret;
    }
    
	private static Pattern patternI = Pattern.compile("^I(?<name>.*)$");
	
	
    /**
     * Setzt den übergebenen CalcString entsprechend den Parser, das enthaltene Plugin und eventuellen Vars<br> 
     * in einen neuen CalcErgebnis um. Dieser wird schlussendlich zurückgegeben.
     * @param p	p[0] bis p[size] sind Parameter.
     * @return	CalcErgebnis falls der Funktionstoken erkannt wurde, null im Maxima-Modus
     */
    @Override
    public CalcErgebnis parserPlugin(VarHash vars, CalcParams cp,CalcErgebnis ... p) {
    	// In Maxima mode the plugin returns null so the expression is handled by Maxima.
    	if(cp.calcmode == CalcParams.CALCMODE.MAXIMA) return null;	
   		if (p.length==1 && p[0] instanceof CalcString) {
   			String pName = ((CalcString)p[0]).toStringUnquoted().trim();

   			Matcher m;
   			String mode  = "";
   			String btName = "";
   			if((m=patternU.matcher(pName)).find()){
   				btName = m.group("name");
   				mode  = "U";
   			} 
   			if((m=patternI.matcher(pName)).find()) {
   				btName = m.group("name");
   				mode  = "I";
   			}
   			if(circuit!=null && btName.length()>=1 && mode.length()>=1) {
   				if(!circuit.isPassiv()) throw new RuntimeException("Plugin WSR : Schaltung mit aktiven Komponenten kann nicht berechnet werden!");
   				setWerte(cp.q);
   				if(circuit.isZweipol()) {
   					SUe = circuit.getZp().getName();
   					circuit.getZp().setName("e");
   					if(circuit.getQuelle()!=null) circuit.getZp().setName(circuit.getQuelle().getName());
   				}
   				if(circuit.getZ().size()>1) {
   					Zweipol zz1 = circuit.getZ(circuit.getZ().size()-2);
   					if(zz1.getType()==Zweipol.ZPType.LL) {
   						SUa = zz1.getName();
   						zz1.setName("a");
   					}
   				}
   				// The circuit is reduced by removing wires and combining series and parallel parts
   				// before calculating; this replaces the stored Zweipol.
   				circuit.setZp(circuit.getZp().reduceDraht().reduceSerPar());
   				Complex U=new Complex(1.0);
   				double f;
   				double I=0;
   				// The feed voltage defaults to 1 unless a variable U<name> exists; a source part
   				// then overrides it, reversed types with negative sign.
   				if(vars.getErgebnis("U"+circuit.getZp().getName())!=null) {
   					CalcErgebnis Ucalc = vars.getErgebnis("U"+circuit.getZp().getName());
   					Ucalc = Ucalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
   					U = Ucalc.toComplex();
   				}
   				if(circuit.getQuelle()!=null) {			// spez. Speisegrößen
   					Zweipol Q = circuit.getQuelle();
		    		if(Q instanceof ZPParser.ZPU||Q instanceof ZPParser.ZPUw) 	U = new Complex(Q.getBTwert());
		    		if(Q instanceof ZPParser.ZPUR||Q instanceof ZPParser.ZPUwR) U = new Complex(-Q.getBTwert());
		    		if(Q instanceof ZPParser.ZPI) 	I = Q.getBTwert();
		    		if(Q instanceof ZPParser.ZPIR) 	I = -Q.getBTwert();
   				}
	    		// Frequency defaults to 50 Hz when no variable f exists.
	    		if(vars.getErgebnis("f")!=null) f = vars.getErgebnis("f").toDouble(); else f=50;
   				circuit.getZp().calcZ(f);
   				circuit.getZp().setU(U);
   				// A current of exactly zero is treated as no current source.
   				if(I!=0) circuit.getZp().setI(I);
   				Zweipol Zx = circuit.getZweipol(btName);
   				if(Zx!=null) {
   					CalcComplexEinheit einheit=null;
	   				switch(mode) {
	   					case "U": einheit = new CalcComplexEinheit(Zx.getU(),Einheit.parseEinheit("V")); break;
	   					case "I": einheit = new CalcComplexEinheit(Zx.getI(),Einheit.parseEinheit("A")); break;
	   				}
	   				if(einheit!=null) return einheit;
   				}
   			}
   		}
   		// Every unmatched name, unknown part or null circuit ends here with an exception.
   		throw new RuntimeException  ("Plugin WSR : Schaltung kann nicht berechnet werden!");
    }
	
}
