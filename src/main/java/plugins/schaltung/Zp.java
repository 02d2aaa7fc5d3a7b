package plugins.schaltung;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.CalcMaxima;
import at.letto.math.PARSER;
import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.complex.Transfer;
import at.letto.tools.RegExp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.MatchResult;

import plugins.QuestionPlugin;
import plugins.SchaltungsPrintMode;
import plugins.schaltung.elektrotechnik.Bounds;
import plugins.schaltung.elektrotechnik.CalcableEL;
import plugins.schaltung.elektrotechnik.CalcableWS;
import plugins.schaltung.zweipol.ZPObjektVariable;
import plugins.schaltung.zweipol.ZPParser;
import plugins.schaltung.zweipol.Zweipol;

import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

/**
 * Question plugin for a two-pole circuit: parses it from the config, supplies variables and Maxima
 * terms, and draws the circuit, Bode diagram, locus curve or phasor diagram.
 */
public class Zp extends QuestionPlugin {

    private static final String VERSION = "1.0";

    protected static ZPParser zpparser = null; //  Interpreter für Zweipole
    protected Zweipol zp ;    // Stromkreis aus Zweipolen

    public static final int UNKNOWN = 0 ;             // unbestimmt
    public static final int SCHALTUNG = 1 ;           // Schaltsymbol zeichnen
    public static final int BODE = 2;                 // Frequenzgang als Bode-Diagramm
    public static final int ZEIGERDIAGRAMM = 3 ;      // Zeigerdiagramm anzeigen
    public static final int ORTSKURVE = 4 ;           // Ortskurve des Frequenzganges
    public static final int ON = 5 ;
    public static final int OFF = 6;

    protected int mode = UNKNOWN ;   // Grundeinstellung Schaltungsdarstellung
    protected int SM = 20 ;           // Faktor Skalierung

    protected boolean printwerte = false ;  // Bei true wird der numerische Wert der Bauteile mit dargestellt

    private Transfer G;

    private int bodeMode = 2;  // Darstellungsmodus des Bode-Diagramms, Standard wie Option "F"
    private CalcableWS.ZEIGERDIAGRAMMMODE ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.UI;
    private double MU; // Maßstab für die Spannungen
    private double MI; // Maßstab für die Ströme
    private int Ox,Oy;  // Koordinate von O

    private boolean legend = true;
    private boolean scale = true;

    SchaltungsPrintMode printmode = new SchaltungsPrintMode(false, false, false, false);

    /**
     * Konstruktor, nach dem Einlesen wird versucht den Zweipol zu identifizieren
     */
    public Zp(String name, String params)
    {
        super(name,params);

        // alle anführungszeichen (") aus dem String entfernen
        config = config.replaceAll("\\\"", "") ;

        // wurde bereits ein Parser erzeugt
        if (zpparser == null) {
            // Parser noch nicht vorhanden, dann neuen Parser erzeugen
            try {
                zpparser = new ZPParser();
            } catch (Exception e1) {
                System.out.println("Parser kann nicht initialisiert werden!!");
                e1.printStackTrace();
            }
        }

        // Versuch Text zu analysieren (eventuell falsche syntax?)
        try {
            // On a syntax error zp stays null, and every method then returns early or an empty
            // result; paint shows the error text.
            zp = zpparser.parseZweipol(config);
        }
        catch(Exception e)
        {
        }
    }

    @Override public String getPluginVersion() { return VERSION; }

    /**
     *  dieses Plugin liefert Daten für die Erzeugung von Maxima-Terme zurück
     *
     * @param 	params      ganze Zeichenkette (Parameter des Plugins), ohne die äußeren Beistriche
     * @param 	q           Verweis auf LettoQuestion object
     * @return	String      Maxima Ausgabe
     */
    public String getMaxima(String params , LettoQuestion q)
    {
        if (zp == null) return "" ;
        // Maxima String mit Variablen in Laplace generator
        return zp.getMaxima(CalcableEL.GSMODE.LAPLACE,"U"+zp.getName()) ;
    }

    public String getHTML(String params, LettoQuestion q) { return null; }

    /**
     * Plugin Beschreibung
     * @return	String      HTML Seite
     */
    @Override
    public String getHelp()
    {
        // The help page is the first resource, the list of valid parts from the parser, then the
        // second resource.
        String ret = getHelpMessageFromResource(getPluginClassName(getTyp()).replaceAll("\\.", "/") + "1.html")+"\n";

        // Anzeige aller gültigen Bauteile
        ret += zpparser.getHelp() ;

        ret += getHelpMessageFromResource(getPluginClassName(getTyp()).replaceAll("\\.", "/") + "2.html")+"\n";

        return ret ;
    }

    @Override
    public String getAngabe(String params) {

        if (zp == null) return "" ;

        String ret = "" ;

        ret += "$U_{ges}={U"+zp.getName()+"}$, " ;
        ret += "$f={f}$" ;

        for( Zweipol zx : zp.getBauteilListe())
        {
            if (zx instanceof ZPObjektVariable) {
                ZPObjektVariable zo = (ZPObjektVariable) zx;
                if (zo.getFixwert() == null) {
                    // Only R, C and L without a fixed value and not asked for appear in the task
                    // text; other part types are skipped.
                    if (zx.getType() == Zweipol.ZPType.R && !zo.isGesucht()) ret += ", $R_{"+zo.getIndex()+"}={"+zx.getOriginName()+"}$";
                    if (zx.getType() == Zweipol.ZPType.C && !zo.isGesucht()) ret += ", $C_{"+zo.getIndex()+"}={"+zx.getOriginName()+"}$";
                    if (zx.getType() == Zweipol.ZPType.L && !zo.isGesucht()) ret += ", $L_{"+zo.getIndex()+"}={"+zx.getOriginName()+"}$";
                }
            }
        }

        return ret ;
    }

    /**
     * für jede Variable wird ein Wertebereich angegeben und in der Frage eingesetzt
     * @param 	q               Verweis auf LettoQuestion Objekt
     */
    public void generateDatasets(LettoQuestion q) {
        if (zp == null) return;
        if (q == null) return;

        for (Zweipol zx : zp.getBauteilListe()) {
            if (zx instanceof ZPObjektVariable) {
                ZPObjektVariable zo = (ZPObjektVariable) zx;
                if (zo.getFixwert() == null) {
                    // Each free part gets a random E12 value in a fixed range; total voltage and
                    // frequency are always added.
                    if (zx.getType() == Zweipol.ZPType.R) q.addDataset(zx.getOriginName(), "E12:1k-5k", "Ohm");
                    if (zx.getType() == Zweipol.ZPType.C) q.addDataset(zx.getOriginName(), "E12:0.6u-3u", "F");
                    if (zx.getType() == Zweipol.ZPType.L) q.addDataset(zx.getOriginName(), "E12:1m-10m", "H");
                }
            }
        }

        // Spannung und Frequenz werden benötigt um den Plot generieren zu können
        q.addDataset("U"+zp.getName(), "5-30", "V");
        q.addDataset("f", "30-300", "Hz");
    }

    /**
     * gibt Variable zurück die in der Angabe vorkommen müssen
     * @return             Vector mit den Namen (LettoQuestion Variable)
     */
    @Override
    public Vector<String> getVars() {
        Vector<String> ret = new Vector<>();

        if (zp == null) return ret;

        for (Zweipol zx : zp.getBauteilListe()) {
            if (zx instanceof ZPObjektVariable) {
                ZPObjektVariable zo = (ZPObjektVariable) zx;
                if (zo.getFixwert() == null) {
                    if (zx.getType() == Zweipol.ZPType.R) ret.add(zx.getOriginName());
                    if (zx.getType() == Zweipol.ZPType.C) ret.add(zx.getOriginName());
                    if (zx.getType() == Zweipol.ZPType.L) ret.add(zx.getOriginName());
                }
            }
        }

        // Spannung und Frequenz werden benötigt um den Plot generieren zu können
        ret.add("U"+zp.getName());
        ret.add("f");

        return ret;
    }


    /**
     * die Zeichenfunktion
     * @param 	g		Handle auf die Graphik Figur
     */
    @Override
    public void paint(Graphics2D g) {
        if (zp == null) { paintFehler(g, "Schaltung konnte nicht interpretiert werden!"); return ; }
        Stroke sa = g.getStroke();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);

        switch (mode) {
            case UNKNOWN:
                break;

            case ON:
                break;

            case OFF:
                break;

            case SCHALTUNG:
                g.setStroke(new BasicStroke(2.0f));
                zp.paintS(g, SM, height / 2, SM * 2, printmode, 0);
                break;

            case ORTSKURVE:
                if (G != null) {
                    G.paintOrtskurve(g, width-1, height-1);
                }
                break;

            case BODE:
                if (G != null) {
                    G.paintBode(g, width, height-1, bodeMode);
                }
                break;

            case ZEIGERDIAGRAMM:
                g.setStroke(new BasicStroke(2.0f));
                g.setFont(new Font(g.getFont().getFamily(), g.getFont().getStyle(),15));
                zp.paintZeigerdiagramm(g, Ox, Oy, MU, MI, legend,ZDMode);
                // Scale bar length in volts: the power of ten below 50/MU, doubled if that bar
                // would be shorter than 100 pixels. Example: MU = 3 px/V gives 50/3 ≈ 16.7, log10
                // ≈ 1.22, so UE = 10 V = 30 px, which is under 100, so UE = 20 V = 60 px.
                double UE = Math.pow(10,(int)Math.log10(50/MU));  // volle zehnerpotenz die mindestens so groß ist, dass der Wert im Bild Platz hat
                if (UE*MU < 100) UE = UE*2 ;   // sonst versuche doppelte Zehnerpotenz
                // Same rule for the current bar, using MI in pixels per ampere.
                double IE = Math.pow(10,(int)Math.log10(50/MI));  // volle zehnerpotenz die mindestens so groß ist, dass der Wert im Bild Platz hat
                if (IE*MI < 100) IE = IE*2 ;   // sonst versuche doppelte Zehnerpotenz
                if (scale) {
                    g.setColor(Color.blue);
                    g.setStroke(new BasicStroke(5.0f));
                    g.drawLine(10, 10, 10 + (int) (UE * MU), 10);
                    g.drawString("" + Werte.w2s(UE) + "V", 10 + (int) (UE * MU) + 5, 15);
                    g.setColor(Color.red);
                    g.drawLine(10, 30, 10 + (int) (IE * MI), 30);
                    g.drawString("" + Werte.w2s(IE) + "A", 10 + (int) (IE * MI) + 5, 35);
                }
                g.setStroke(sa);
                break;
        }
    }

    /**
     * Interpretation der Parameter zum zeichnen des Plots
     * @param 	params      Zeichenkette mit dem Trennzeichen ,
     * @param 	q           Verweis auf LettoQuestion Objekt, liefert die Werte der Variablen
     */
    @Override public void parseDrawParams(String params, LettoQuestion q)
    {
        if (zp == null) return ;
        String[] pa = null;
        setWerte(q.getVars());

        // Parameters not starting with "s" select a diagram; empty, null or s-prefixed parameters
        // draw the circuit symbol.
        if (params != null && params.length()>= 1 && ! params.toLowerCase().startsWith("s") && ! params.toLowerCase().startsWith("schaltung") )
        {
            // "bodediagramm" also starts with "bode", so the first test already covers it; the
            // second regex then supplies the parameters for the long form.
            if ( params.toLowerCase().startsWith("bode") || params.toLowerCase().startsWith("bodediagramm") )
            {
                mode = BODE;
                width = 2000 ;
                height = 1000 ;
                zp.calcZBR();
                for (MatchResult m : RegExp.findMatches("^[bB][oO][dD][eE]\\s+([^\\s]+.*)", params))
                {
                    pa = m.group(1).split(",") ;
                }
                for (MatchResult m : RegExp.findMatches("^[bB][oO][dD][eE][dD][iI][aA][gG][rR][aA][mM][mM]\\s+([^\\s]+.*)", params))
                {
                    pa = m.group(1).split(",") ;
                }
                // erster Parameter: Spannung oder Strom eines Zweipols
                if (pa != null && pa.length > 0) {
                    // The first parameter names the signal, e.g. "UR1" for the voltage at R1; the
                    // reference quantity is set to 1 so the transfer function is relative to it.
                    // If no part matches, G is left unchanged.
                    for( Zweipol zx : zp.getBauteilListe())
                    {
                        if (pa[0].startsWith("U")) {
                            if (pa[0].equals("U"+zx.getName())) {
                                zp.setUBR(1.0);
                                G = new Transfer(zx.getBRU());
                            }
                        } else if (pa[0].startsWith("I")) {
                            if (pa[0].equals("I"+zx.getName())) {
                                zp.setIBR(1.0);
                                G = new Transfer(zx.getBRI());
                            }
                        }
                    }
                    // Mögliche Optionen: W bzw. WF, B bzw. BF, WO, BO, F, O
                    for (String p : pa) {
                        // Unlisted tokens such as the w-percentage are ignored here and handled at
                        // the end of the method.
                        switch(p) {
                            case "W":
                            case "WF":
                                bodeMode = 1;
                                break;
                            case "B":
                            case "BF":
                                bodeMode = 0;
                                break;
                            case "WO":
                                bodeMode = 4;
                                break;
                            case "BO":
                                bodeMode = 3;
                                break;
                            case "F":
                                bodeMode = 2;
                                break;
                            case "O":
                                bodeMode = 5;
                                break;
                        }
                    }
                }
                if (G != null) G.calcFrequ(); // Frequenzachse berechnen
            }
            else if ( params.toLowerCase().startsWith("zd") || params.toLowerCase().startsWith("zeigerdiagramm") )
            {
                mode = ZEIGERDIAGRAMM;
                ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.UI ;
                legend = true ; // wird angezeigt
                scale = true ;  // wird angezeigt
                int rand = 10 ;
                int size = 500;   // größe der Zeichenfläche
                for (MatchResult m : RegExp.findMatches("^[zZ][dD]\\s+([^\\s]+.*)", params))
                {
                    pa = m.group(1).split(",") ;
                }
                for (MatchResult m : RegExp.findMatches("^[zZ][eE][iI][gG][eE][rR][dD][iI][aA][gG][rR][aA][mM][mM]\\s+([^\\s]+.*)", params))
                {
                    pa = m.group(1).split(",") ;
                }
                Hashtable<String,String> sichtbarkeit = new Hashtable<>();
                boolean sichtmode=false;
                double I = 0;   // Standardstromstärke
                VarHash vars = q.getVars();
                double U; // Spannung steht in Var U<Name der Schaltung> da drin
                if (vars.getErgebnis("U" + zp.getName()) != null)
                    U = vars.getErgebnis("U" + zp.getName()).toDouble();
                else
                    U = 1; // Standardspannung
                double f; // Frequenz steht in Var "f"
                if (vars.getErgebnis("f") != null)
                    f = vars.getErgebnis("f").toDouble();
                else
                    f = 50;
                // Mögliche Optionen:
                //  P(...)           sichtbare Bauteile
                //  U, I             nur Spannungen bzw. nur Ströme
                //  nolegend, noscale
                //  S wert           Größe der Figur
                //  U, I, f wert     Spannung, Strom, Frequenz
                if (pa != null && pa.length > 0) {
                    for (String p : pa) {
                        // A P(...) list may be split across several comma-separated parameters;
                        // sichtmode stays true until the piece ending with ")" is reached, and
                        // every piece in between names a visible part.
                        if (sichtmode) {
                            if (p.matches("^.*\\)$")) {
                                sichtmode = false;
                                CalcableWS.putSichtbarkeit(p.substring(0, p.length() - 1), sichtbarkeit);
                            } else {
                                CalcableWS.putSichtbarkeit(p, sichtbarkeit);
                            }
                        } else {
                            if (p.equalsIgnoreCase("nolegend")) legend = false;
                            else if (p.equalsIgnoreCase("noscale")) scale = false;
                            else {
                                switch (p) {
                                    case "U":
                                        ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.U;
                                        break;
                                    case "I":
                                        ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.I;
                                        break;
                                }
                                // Every option is also tested for a numeric value, so "U" alone
                                // switches the mode while "U 10" sets the voltage.
                                Double w = parameterWert(p, "U");
                                if (w != null) U = w;
                                w = parameterWert(p, "I");
                                if (w != null) I = w;
                                w = parameterWert(p, "f");
                                if (w != null) f = w;
                                w = parameterWert(p, "S");
                                if (w != null) {
                                    // The figure size is clamped to 100..10000 pixels.
                                    int sz = w.intValue();
                                    if (sz < 100) sz = 100;
                                    if (sz > 10000) sz = 10000;
                                    size = sz;
                                }
                                // "P(" without a closing bracket opens a multi-part list; the two
                                // character prefix "P(" is cut off before storing.
                                if (p.matches("^P\\([^\\)]+$")) {
                                    sichtmode = true;
                                    CalcableWS.putSichtbarkeit(p.substring(2, p.length()), sichtbarkeit);
                                } else if (p.matches("^P\\([^\\)]+\\)$")) {
                                    CalcableWS.putSichtbarkeit(p.substring(2, p.length() - 1), sichtbarkeit);
                                }
                            }
                        }
                    }
                }
                // Frequenz dem Zweipol übergeben
                zp.calcZ(f);
                zp.setU(U);
                if (I != 0) zp.setI(I);
                // Ströme durch die einzelnen Bauteile berechnen
                zp.calcOff();
                // Sichtbare bauteile angeben
                if (sichtbarkeit.keySet().size() == 0) sichtbarkeit = null;
                zp.ZeigerdiagrammSichtbarkeit(sichtbarkeit);
                // alle Strom- und Spannungswerte der Bauteile wurden errechnet
                // bestimme die Bounds dieser Zeigerdiagramme in zwei verschiedenen Bereichen
                Bounds bU = zp.getBoundsU();
                Bounds bI = zp.getBoundsI();
                // size ist die angestrebte Größe für x oder y Richtung (Voraussetzung: O=(0,0))
                double MUx = size / (bU.maxx - bU.minx);
                double MUy = size / (bU.maxy - bU.miny);
                // Skalierung für die Spannungen
                if (MUx < MUy) MU = MUx;
                else MU = MUy;
                // Same fit for currents, giving pixels per ampere; voltages and currents get
                // independent scales because they share one picture but have unrelated magnitudes.
                double MIx = size / (bI.maxx - bI.minx);
                double MIy = size / (bI.maxy - bI.miny);
                // Skalierung für die Ströme
                if (MIx < MIy) MI = MIx;
                else MI = MIy;
                // bestimme die Lage von Origin O für die korrekte darstellung
                // zuerst werden die Strom oder Spannungsbounds herangezogen
                if (ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.U) {
                    // reiner Spannungsmodus mit Maß ausgeben
                    Ox = (int) (rand - bU.minx * MU);
                    Oy = (int) (rand + bU.maxy * MU);
                } else {
                    Ox = (int) (rand - bI.minx * MI);
                    Oy = (int) (rand + bI.maxy * MI);
                }
                // Keeps at least 50 pixels above O for the two scale bars drawn at y = 10 and y =
                // 30 in paint.
                if (Oy < 50) Oy = 50; // Platz für die Maßtabelle bleiben lassen
                // Width and height start at 100 and only grow in the steps below, so the figure is
                // never smaller than 100 by 100 pixels.
                width = 100;
                height = 100;
                // If the leftmost or topmost voltage phasor would leave the picture, O moves right
                // or down; the top keeps 35 extra pixels for the scale bars.
                if (ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.U || ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
                    // bei Spannung Rand links noch gesichert
                    int mi = Ox + (int) (bU.minx * MU);
                    if (mi < rand) Ox = Ox - mi + rand;
                    // bei Spannung oben 35 Pixel frei für den Maßstab lassen
                    mi = Oy - (int) (bU.maxy * MU);
                    if (mi < rand + 35) Oy = Oy - mi + rand + 35;
                }
                if (ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.I || ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
                    // bei Ströme Rand links noch gesichert
                    int mi = Ox + (int) (bI.minx * MI);
                    if (mi < rand) Ox = Ox - mi + rand;
                    // bei Ströme oben 35 Pixel Rand
                    mi = Oy - (int) (bI.maxy * MI);
                    if (mi < rand + 35) Oy = Oy - mi + rand + 35;
                }
                // Nun wird die gesamte größe angepaßt
                if (ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.U || ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
                    // rechter Rand bei Spannungen
                    int mi = Ox + (int) (bU.maxx * MU);
                    if (mi > width - rand) width = mi + rand;
                    // unterer Rand bei Spannungen
                    mi = Oy - (int) (bU.miny * MU);
                    if (mi > height - rand) height = mi + rand;
                }
                if (ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.I || ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
                    // rechter Rand bei Strömen
                    int mi = Ox + (int) (bI.maxx * MI);
                    if (mi > width - rand) width = mi + rand;
                    // unterer Rand bei Strömen
                    mi = Oy - (int) (bI.miny * MI);
                    if (mi > height - rand) height = mi + rand;
                }
            }
            else if ( params.toLowerCase().startsWith("ok") || params.toLowerCase().startsWith("ortskurve") )
            {
                mode = ORTSKURVE;
                width = 2000 ;
                height = 1000 ;
                zp.calcZBR();
                for (MatchResult m : RegExp.findMatches("^[oO][kK]\\s+([^\\s]+.*)", params))
                {
                    pa = m.group(1).split(",") ;
                }
                for (MatchResult m : RegExp.findMatches("^[oO][rR][tT][sS][kK][uU][rR][vV][eE]\\s+([^\\s]+.*)", params))
                {
                    pa = m.group(1).split(",") ;
                }
                // Ortskurve  Zweipolname
                if (pa != null && pa.length > 0) {
                    for( Zweipol zx : zp.getBauteilListe())
                    {
                        if (pa[0].startsWith("U")) {
                            if (pa[0].equals("U"+zx.getName())) {
                                zp.setUBR(1.0);
                                G = new Transfer(zx.getBRU());
                            }
                        } else if (pa[0].startsWith("I")) {
                            if (pa[0].equals("I"+zx.getName())) {
                                zp.setIBR(1.0);
                                G = new Transfer(zx.getBRI());
                            }
                        }
                    }
                }
                if (G != null) {
                    G.calcFrequ(); // Frequenzachse berechnen
                    G.calcBode();  // dann Betrag und Phase berechnen
                }
            }
            else
            {
                mode = UNKNOWN;
            }
        }
        else // jetzt alle möglichen Schaltsymbol Modes
        {
            mode = SCHALTUNG ;
            printwerte = false;

            if ( params != null && params.length()>0 )
            {
                for (MatchResult m : RegExp.findMatches("^[sS]\\s+([^\\s]+.*)", params))
                {
                    pa = m.group(1).split(",") ;
                }
                for (MatchResult m : RegExp.findMatches("^[sS][cC][hH][aA][lL][tT][uU][nN][gG]\\s+([^\\s]+.*)", params))
                {
                    pa = m.group(1).split(",") ;
                }
            }

            if (pa != null && pa.length >0)
            {
                for (String p : pa)
                {
                    switch(p.toLowerCase()) {
                        case "w":
                        case "werte":
                            printwerte = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            printmode = new SchaltungsPrintMode(printwerte, false, false, false);

            zp.calcS(printmode);

            // Picture size comes from the circuit extent in grid units times SM, plus one unit of
            // margin, doubled.
            width = (zp.getSh()*SM+SM)*2 ;
            height = (zp.getSb()*SM+SM)*2 ;
        }

        if (pa != null && pa.length >0)
        {
            for (String p : pa)
            {
                // A parameter such as "w70" sets the image width in percent, limited to at most
                // 100.
                for (MatchResult m : RegExp.findMatches("^[wW](\\d+)\\s*$", p))
                {
                    ImageWidthProzent= Integer.parseInt(m.group(1));
                    if (ImageWidthProzent < 0) ImageWidthProzent = 1 ;
                    if (ImageWidthProzent > 100) ImageWidthProzent = 100 ;
                }
            }
        }
    }

    protected void setWerte(VarHash vars)
    {
        for( Zweipol zx : zp.getBauteilListe())
        {
            // Only parts whose name starts with R, Z, L or C get values; a zero value is first
            // replaced by 1e-12 so it is not zero, and is then overwritten by the question value
            // when one exists.
            if (zx.getName().startsWith("R") ||  zx.getName().startsWith("Z") || zx.getName().startsWith("L") || zx.getName().startsWith("C") )
            {
                if (zx.getBTwert() == 0) zx.setBTWert(new CalcDouble(0.000000000001)) ;

                try {
                    CalcErgebnis x = vars.getErgebnis(zx.getOriginName());
                    if (x != null)
                        zx.setBTWert(x);
                }
                catch(Exception e) {  }
            }
        }

    }

    // Erzeugt den String A: mit den Startwerten der einzelnen Bauteile R1,R2,... bzw. C1, C2 ...
    protected String getMaximaAngabe(VarHash vars)
    {
        String m = "A:" ;

        String sp = "[" ;

        for( Zweipol zx : zp.getBauteilListe())
        {
            if (zx.getName().startsWith("R") || zx.getName().startsWith("L") || zx.getName().startsWith("C")){
                // Values are looked up by the part name, while setWerte uses the origin name.
                Double x = vars.getErgebnis(zx.getName()) != null ? vars.getErgebnis(zx.getName()).toDouble() : null ;
                if (x != null )
                {
                    m += sp+zx.getName()+"="+x  ;
                    sp = "," ;
                }
            }
        }

        // With no R, L or C part the list is empty, giving "A:[]".
        if (sp.equals("[")) m += "[]"  ;
        else m += "]" ;

        return m ;
    }

    // Erzeugt den String für den Transfer mit Hilfe von Maxima
    private String getTransferString(String params , LettoQuestion q, String ges, VarHash vars)
    {
        // Maxima String mit Variablen
        String m = getMaxima(params, q) ;

        // Angabe mit Werten für Bauteile
        m += "$"+getMaximaAngabe(vars)+"$" ;

        // Gesucht (entweder Spannung oder Strom wird betrachtet (natürlich kann der User das auch verändern
        if (ges.startsWith("U"))
        {
            m += "Ges:"+ges+"/U"+zp.getName()+"$" ;
        }
        else if (ges.startsWith("I"))
        {
            m += "Ges:"+ges+"/I"+zp.getName()+"$" ;
        }
        else
        {
            m += "Ges:" + ges+"$" ;
        }

        // Substitutes the part values from A into Ges and simplifies the rational expression.
        m += "standard_form(ratsimp(ev(Ges,A)),3)" ;

        System.out.println("Maxima:"+m) ;
        CalcMaxima maxima = new CalcMaxima(PARSER.MAXIMA,false,q);
        try {
            m = maxima.execute(m).getOut();
        } catch (MaximaTimeoutException e) {
            m = "";
        } finally {
            maxima.close();
        }
        System.out.println("liefert:"+m) ;

        return m ;
    }
    // liefert das Transfer object
    public Transfer getTransfer(String params , LettoQuestion q, String ges, VarHash vars)
    {
        return Transfer.parseString("s",getTransferString(params,q,ges,vars));
    }

    public Zweipol getZp() {
        return zp;
    }

    public void setZp(Zweipol zp) {
        this.zp = zp;
    }

    @Override public Vector<String[]> getImageTemplates()
    {
        Vector<String[]> ret = new Vector<>();
        String gs = "[PIG "+getName()+" \"" ;
        String ge = "\"/]" ;

        ret.add(new String[]{  "Schaltung", gs+"S W,w50"+ge , "Params: W..mit Werten" }) ;
        if (zp != null && zp.isLinear())
        {
            try {
                // Any exception, such as an empty part list, drops only the Bode and locus
                // templates; the phasor diagram template is still added for linear circuits.
                String bt = zp.getBauteilListe().get(0).getName();
                ret.add(new String[]{  "Bodediagramm", gs+"Bode U"+bt+",F,w70"+ge , "Params:F..Frequenzskala,O..Kreisfrequenzskala,W..Winkel,B..Betrag" }) ;
                ret.add(new String[]{  "Ortskurve",gs+"OK U"+bt+",w70"+ge , "Frequenzgangs-Ortskurve von Strom oder Spannung bezogen auf Eingangs-Strom oder Spannung" }) ;
            } catch (Exception e) {}

            ret.add(new String[]{  "Zeigerdiagramm", gs+"ZD w70"+ge , "Params: U..nur Spannungen,I..nur Ströme" }) ;
        }

        return ret;
    }
}
