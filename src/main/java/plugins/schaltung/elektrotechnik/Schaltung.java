/*
 * Models a ladder-shaped circuit as a flat list Z of two-terminal elements. Position 0 is the
 * input or source element, and each following group of three holds a top-rail element, a cross
 * element between the rails and a bottom-rail element. The constructors fill Z and call
 * optimizeZp. It pads the list to length 3k+1, marks open terminals with ZPLL, and folds the
 * ladder into one equivalent element Zp, its reduced copy ZpRed and a separated source Quelle.
 * getMaximaVect turns the same list into equations for Maxima, and calcS computes the grid sizes
 * that paintS needs, so calcS must run before paintS. setSchaltungsParameter renames elements and
 * sets arrow display on the elements of Z and on the matching ones in ZpRed.
 */
package plugins.schaltung.elektrotechnik;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.parser.Element;
import at.letto.math.parser.FormelParserException;
import at.letto.math.parser.Separator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plugins.SchaltungsPrintMode;
import plugins.plugintools.coords.GO;
import plugins.schaltung.zweipol.ZPDraht;
import plugins.schaltung.zweipol.ZPLL;
import plugins.schaltung.zweipol.ZPObjektVariable;
import plugins.schaltung.zweipol.ZPParallel;
import plugins.schaltung.zweipol.ZPParser;
import plugins.schaltung.zweipol.ZPR;
import plugins.schaltung.zweipol.ZPSerie;
import plugins.schaltung.zweipol.Zweipol;

/**
 * Schaltung ist eine Klasse, die aus mehreren Zweipolen Z besteht
  <br>
 */
public abstract class Schaltung implements PaintableSchaltung, CalcableEL {
    /**
     * Separator placed between the entries that getAngabe joins; it is public, static and not
     * final, so changing it affects every instance.
     */
    public static String KOMMA = ", ";

    /**
     * Ladder elements in position order; after optimizeZp the size is 1 or 3k+1 with k at least 1,
     * where each group i, i+1, i+2 for i = 1, 4, 7, … is top, cross and bottom element.
     */
    protected Vector<Zweipol> Z;

    /**
     * Set by optimizeZp: a single element is used directly, and a longer ladder is only folded
     * when the input element is a source, an open ZPLL input or a resistor in series with a
     * voltage source; otherwise it stays null, which isZweipol reports.
     */
    protected Zweipol Zp;       // Z original = mit Spannung und Strom
    /**
     * The draht and series/parallel reductions are applied to a clone of Zp, not to Zp; stays null
     * whenever optimizeZp left Zp null.
     */
    protected Zweipol ZpRed;    // Z reduziert um Klammern und aneinanderhängende Drähte
    /**
     * Null for an open ZPLL input or when no equivalent is built; for a
     * resistor-plus-voltage-source input it holds only the source, the resistor having moved into
     * Zp.
     */
    protected Zweipol Quelle;   // Z Quelle

    /** Szenengröße der Gesamtschaltung um richtig darstellen zu können */
    protected int Sb    = 1;
    /**
     * These defaults only hold until calcS overwrites Sb and Sh from the element sizes.
     */
    protected int Sh    = 3;

    /** Damit können mehrere Objekte dann leichter angeordnet werden */
    private int ho      = 1;
    /**
     * ho, hm and hu are the heights in units of M of the top row, the cross-element row and the
     * bottom row, each a maximum computed in calcS and read by paintS to place the rows.
     */
    private int hm      = 1;
    private int hu      = 1;
    /**
     * Column widths in units of M: b[0] for the input element, then two columns per group, the odd
     * one shared by top and bottom element and the even one for the cross element; calcS
     * reallocates it with (Z.size()-1)/3*2+1 entries.
     */
    private int b[]     = {1};

    /** Beschriftungen der U- und I-Pfeile werden unterstrichen, wenn true */
    public boolean UIunderline                  = false;
    /**
     * Display settings for the Ue, Ie and Ua arrows that paintS draws itself;
     * setSchaltungsParameter replaces these objects instead of editing them.
     */
    public Zweipol.PaintPfeil PaintUePfeil      = new Zweipol.PaintPfeil(true);
    public Zweipol.PaintPfeil PaintIePfeil      = new Zweipol.PaintPfeil(true);
    public Zweipol.PaintPfeil PaintUaPfeil      = new Zweipol.PaintPfeil(true);
    /**
     * Replacement index letters for the Ue, Ie and Ua labels; an empty string makes paintS fall
     * back to e, e and a.
     */
    public String             alternativNameUe  = "";
    public String             alternativNameIe  = "";
    public String             alternativNameUa  = "";

    /** Die Schaltung besteht aus mehreren Z und wird in Vektor Z abgespeichert */
    public Schaltung() {
        // Leaves Z empty and does not run optimizeZp, so Zp, ZpRed and Quelle stay null here.
        Z = new Vector<Zweipol>();
    }
    /**
     * A single element gives a list of size 1, which optimizeZp then uses directly as Zp.
     */
    public Schaltung(Zweipol zp) {
        Z = new Vector<Zweipol>();
        Z.add(zp);
        optimizeZp();
    }

    /**
     * A Separator yields one element per argument, and a null argument becomes a ZPDraht so that
     * later elements keep their ladder position; any other element is taken as the only entry.
     */
    public Schaltung(Element e) throws FormelParserException {
        Z = new Vector<Zweipol>();
        if( e instanceof Separator ) {
            for( Element arg: ((Separator)e).getArguments() ) {
                if( arg != null) Z.add( (Zweipol)arg.getParseableObject());
                else Z.add(new ZPDraht());
            }
        }
        else Z.add( (Zweipol)e.getParseableObject());
        optimizeZp();
    }

    /** Maxima Namen der Ströme für die Ausgabe I... */
    protected String getIName( int i, GSMODE gsmode) {
        // Named elements supply their own current name; unnamed ones get a generated name whose
        // leading plus lets it be joined into a sum, and getMaximaVect adds the same name without
        // the plus to the unknowns.
        if( Z.get(i).getName().length() > 0 ) return Z.get(i).getIName(gsmode);
        return "+" + gsmode.prefix() + "IDr" + i;
    }

    /** Da die Zweipole ev. leere Elemente enthalten (ZPDraht) so ist nicht sicher, ob es Quelle oder Gesamtimpedanz gibt
     * Auch muss sicher gestellt werden, dass es genug Drähte gibt. */
    private void optimizeZp() {
        // alle Klammern weg
        for( int i=0; i<Z.size(); i++ ) Z.set(i, Z.get(i).delKlammern());

        // alle Serienschaltungen und Parallelschaltungen reduzieren
        for( int i=0; i<Z.size(); i++ ) Z.set(i, Z.get(i).reduceSerPar());

        // je drei müssen einen Zweipol ergeben --> Leere Elemente mit Drähten aufüllen
        if( Z.size() == 2 ) {
            // Two elements become four: a wire is inserted as top element and another appended as
            // bottom element, so [A,B] turns into [A,wire,B,wire] with B in the cross position.
            Z.insertElementAt( new ZPDraht(), 1);
            Z.add( new ZPDraht());
        }
        // Pads to 3k+1 elements. Case 1 has no break and falls through into case 2, so 5 elements
        // [A,B,C,D,E] become [A,B,C,D,wire,E,wire], with E as the second cross element. With 3 or
        // 6 elements only one wire is appended, e.g. [A,B,C] becomes [A,B,C,wire].
        if( Z.size() > 2 ) switch( (Z.size()-1) % 3 ) {
            case 1 : Z.insertElementAt(new ZPDraht(),Z.size()-1);
            case 2 : Z.add( new ZPDraht());
        }
        // A wire at the input means open input terminals, stored as ZPLL; isQuelle counts ZPLL as
        // a source, and paintS draws terminal circles for it.
        if( Z.get(0) instanceof ZPDraht ) Z.set(0,new ZPLL());
        // If the whole last group is wires, its cross element becomes ZPLL, marking open output
        // terminals that isVierpolAusgangOffen and paintS detect at index size-2. For a single
        // element the first test is already false, so the negative indexes are never evaluated.
        if( Z.get(Z.size()-1) instanceof ZPDraht && Z.get(Z.size()-2) instanceof ZPDraht && Z.get(Z.size()-3) instanceof ZPDraht ) {
            // Ausgangslängszweipol gibt es nicht, eventuell Quelle?
            Z.set(Z.size()-2,new ZPLL());
        }

        // Gesamtimpedanz und Quelle optimieren
        Zp      = null;
        // Reset before the recomputation; both stay null unless a branch below assigns them.
        Quelle  = null;
        // A single element is its own equivalent, with no separate source.
        if( Z.size() == 1 ) Zp = Z.get(0);
        // After the padding above, every list longer than one element has size 3k+1, so this
        // branch covers every ladder.
        if( Z.size() > 1 && Z.size() % 3 == 1 ) {
            Zweipol Q = Z.get(0);
            // Quellsystem (an Spannung angeschlossen) wenn Z.get(0) Spannung UQ oder I ist
            boolean isZp = isQuelle(Q);
            // A two-element series with a resistor on one side and a voltage source (ZPUw, ZPUwR,
            // ZPU or ZPUR) on the other also counts as a source input.
            if( Q instanceof ZPSerie && Q.getZVect().size() == 2 ) {
                // Quelle mit Vorwiderstand - Superpostion kann dann nicht getrennt werden
                if( Q.getZVect().get(0) instanceof ZPR ) {
                    Zweipol Q1 = Q.getZVect().get(1);
                    if( Q1 instanceof ZPParser.ZPUw   ||
                            Q1 instanceof ZPParser.ZPUwR  ||
                            Q1 instanceof ZPParser.ZPU    ||
                            Q1 instanceof ZPParser.ZPUR ) isZp = true;
                } else if( Q.getZVect().get(1) instanceof ZPR ) {
                    Zweipol Q1 = Q.getZVect().get(0);
                    if( Q1 instanceof ZPParser.ZPUw   ||
                            Q1 instanceof ZPParser.ZPUwR  ||
                            Q1 instanceof ZPParser.ZPU    ||
                            Q1 instanceof ZPParser.ZPUR ) isZp = true;
                }
            }
            // Everything below runs only for a source-type input; otherwise Zp, ZpRed and Quelle
            // stay null.
            if( isZp) {
                // Gesamtleitwert zusammenbauen
                for (int i = Z.size() - 3; i > 0; i -= 3) {
                    // Folds the ladder from the output end toward the input. The last group
                    // becomes the series of top, cross and bottom, and each earlier group puts the
                    // result so far in parallel with its own cross element. For 7 elements, i=4
                    // gives S(Z4,Z5,Z6) and then i=1 gives S(Z1, P(Z2, S(Z4,Z5,Z6)), Z3).
                    if (Zp != null) Zp = new ZPSerie("S1", Z.get(i), new ZPParallel("P1", Z.get(i + 1), Zp), Z.get(i + 2));
                    else Zp = new ZPSerie("S1", Z.get(i), Z.get(i + 1), Z.get(i + 2));
                }

                // Quellschaltung als Zweipol
                if( Q instanceof ZPLL) Quelle = null; // kein Quellensystem also keine Quelle
                else if( Q instanceof ZPParser.ZPUw   ||
                        Q instanceof ZPParser.ZPUwR  ||
                        Q instanceof ZPParser.ZPU    ||
                        Q instanceof ZPParser.ZPUR   ||
                        Q instanceof ZPParser.ZPI    ||
                        Q instanceof ZPParser.ZPIR)         Quelle = Q;
                else if( Q instanceof ZPSerie && Q.getZVect().size() == 2 ) {
                    // The series resistor moves from the source side into Zp, so Zp becomes the
                    // whole load seen by the bare source in Quelle; e.g. S(R1,U1) gives Zp = S(R1,
                    // ladder) and Quelle = U1.
                    if( Q.getZVect().get(0) instanceof ZPR ) {
                        // Vorwiderstand wird dem Gesamtzweipol zugeschlagen
                        Zp = new ZPSerie("S1",Q.getZVect().get(0),Zp);
                        Quelle  = Q.getZVect().get(1);
                    }
                    else if( Q.getZVect().get(1) instanceof ZPR ) {
                        // Mirror case with the resistor in second place; the first element becomes
                        // Quelle.
                        Zp = new ZPSerie("S1",Q.getZVect().get(1),Zp);
                        Quelle  = Q.getZVect().get(0);
                    }
                }
            }
        }

        /** Namenüberprüfungen */
        HashSet<String> names  = new HashSet<String>();
        // All getNames calls finish before the first setNames, so every setNames call receives the
        // completely filled Vnames, while the set names is shared and grows from element to
        // element.
        HashSet<String> Vnames = new HashSet<String>();
        for( Zweipol zx: Z ) zx.getNames(Vnames);
        for( Zweipol zx: Z ) zx.setNames(names,Vnames);


        /** Aus Zp wird durch Reduktion die Schaltung vereinfacht */
        if( Zp != null ) {
            // reduceDraht runs before reduceSerPar, and both act on the clone, so Zp keeps its
            // full structure for the equations.
            ZpRed = Zp.clone();
            ZpRed = ZpRed.reduceDraht().reduceSerPar();
        }

    }


    /**
     * True only if every element is linear; an empty list counts as linear.
     */
    public boolean isLinear() {
        for( Zweipol Zx: Z ) if( !Zx.isLinear() ) return false;
        return true;
    }

    public int numberSwitches() {
        int ret=0;
        for( Zweipol Zx: Z ) ret += Zx.numberSwitches();
        return ret;
    }

    /**
     * True as soon as any element reports isLC; getAngabe, generateDatasets and getVars then also
     * include the DC input voltage dcUe.
     */
    public boolean isLC() {
        for( Zweipol Zx: Z ) if( Zx.isLC() ) return true;
        return false;
    }

        /**
         * Gleichungen und Lösungsvariablen der Schaltung für Maxima erzeugen
         * @param GS      Gleichungssystem, wird ergänzt
         * @param LV      Namen der Unbekannten, werden ergänzt
         * @param gsmode  Modus des Gleichungssystems
         */
        public void getMaximaVect(Vector<String> GS, Vector<String> LV, GSMODE gsmode) {
            // Kurzschluesse belegen
            if( Z.size() == 1 ) {
                // For a lone element its voltage is the input and is not solved for, so every
                // entry equal to its voltage name is removed from the unknowns; stepping i back
                // after remove keeps the following entry from being skipped.
                for( int i=0; i<LV.size(); i++ ) {
                    if( LV.get(i).equals(Z.get(0).getUName(gsmode)) ) {
                        LV.remove(i);
                        i--;
                    }
                }
            }
            // Two elements form one loop: their voltage names are placed side by side with no
            // operator between them and set to zero, and both carry the same current.
            if( Z.size() == 2 ) {
                GS.add(Z.get(0).getUName(gsmode)+Z.get(1).getUName(gsmode)+"=0");
                GS.add(Z.get(0).getIName(gsmode)+"="+Z.get(1).getIName(gsmode));
            }

            if( Z.size() > 2 ) {
                // Alle Z vergleichen
                for( int i=2; i<Z.size(); i+=3 ) {
                    // One loop per group: the top, cross and bottom voltages are summed, skipping
                    // wires and unnamed elements. For the first group the input element's voltage
                    // is added and the sum is set to zero; later groups set it equal to the
                    // previous cross element's voltage. For 7 elements, i=2 yields U3U2U1U0=0 and
                    // i=5 yields U6U5U4=U2, written with the actual name strings.
                    String gl = "";
                    if( !(Z.get(i+1) instanceof ZPDraht) && Z.get(i+1).getName().length() > 0 ) gl += Z.get(i+1).getUName(gsmode);
                    if( !(Z.get(i) instanceof ZPDraht)   && Z.get(i).getName().length() > 0   ) gl += Z.get(i).getUName(gsmode);
                    if( !(Z.get(i-1) instanceof ZPDraht) && Z.get(i-1).getName().length() > 0 ) gl += Z.get(i-1).getUName(gsmode);
                    if( i == 2 ) gl += Z.get(i-2).getUName(gsmode) + "=0";
                    else         gl += "="+Z.get(i-3).getUName(gsmode);
                    GS.add(gl);
                }

                // The input element carries the same current as the first top element, unless the
                // input is open (ZPLL).
                if( !(Z.get(0) instanceof ZPLL) ) GS.add(getIName(0,gsmode)+"="+getIName(1,gsmode));
                for( int i=2; i<Z.size(); i+=3 ) {
                    // Node rules for a group with a successor: the top current splits into the
                    // cross current and the next top current (index i+2), and the bottom current
                    // into the cross current and the next bottom current (index i+4). In the last
                    // group top, cross and bottom carry one current.
                    if( Z.size() > i+2 ) {
                        GS.add(getIName(i-1,gsmode)+"="+getIName(i,gsmode)+getIName(i+2,gsmode));
                        GS.add(getIName(i+1,gsmode)+"="+getIName(i,gsmode)+getIName(i+4,gsmode));
                    }
                    else {
                        GS.add(getIName(i-1,gsmode)+"="+getIName(i,gsmode));
                        GS.add(getIName(i,gsmode)+"="+getIName(i+1,gsmode));
                    }
                }
                // Unnamed elements contribute their generated current name as an extra unknown,
                // matching getIName without the plus sign.
                for( int i=0; i<Z.size(); i++ ) {
                    if( Z.get(i).getName().length() < 1 ) LV.add(gsmode.prefix()+"IDr"+i);
                }
            }

            // Ue and Ie are only defined when an equivalent Zp exists. For one element they equal
            // its voltage and current; otherwise Ue plus the input element's voltage is zero and
            // Ie is the first top element's current. Ue only becomes an unknown when the input is
            // not ZPLL and there is more than one element.
            if( isZweipol() ) {
                if( Z.size() == 1 ) {
                    GS.add(gsmode.prefix()+"Ue="+Z.get(0).getUName(gsmode));
                    GS.add(gsmode.prefix()+"Ie="+getIName(0,gsmode));
                } else{
                    GS.add(gsmode.prefix()+"Ue"+Z.get(0).getUName(gsmode)+"=0");
                    GS.add(gsmode.prefix()+"Ie="+getIName(1,gsmode));
                }
                LV.add(gsmode.prefix()+"Ie");
                if( !(Z.get(0) instanceof ZPLL) && Z.size() > 1 ) LV.add(gsmode.prefix()+"Ue");
            }
            // With open output terminals, Ua is the voltage of the ZPLL cross element at size-2
            // and becomes an unknown.
            if( isVierpolAusgangOffen() ) {
                GS.add(gsmode.prefix()+"Ua="+Z.get(Z.size()-2).getUName(gsmode));
                LV.add(gsmode.prefix()+"Ua");
            }
        }

        public abstract String getMaxima();

        /**
         * Wraps the equations as a Maxima list: {a=0, b=c} gives [a=0,b=c], and an empty vector
         * gives [].
         */
        static public String maximaGS( Vector<String> GS) {
            String del = "";
            String ret = "[";
            for( String g: GS) {
                ret += del + g;
                del = ",";
            }
            ret += "]";
            return ret;
        }
        /**
         * Unlike maximaGS, an empty vector gives an empty string rather than []; {x,y} gives
         * [x,y].
         */
        static public String maximaLV( Vector<String> LV) {
            String ret = "";
            String del = "[";
            for( String l: LV) {
                ret += del + l;
                del = ",";
            }
            if( LV.size()>0) ret += "]";
            return ret;
        }

        /**
         * Comma list without brackets, e.g. x,y, and an empty string for no names.
         */
        static public String killLV( Vector<String> LV) {
            String ret = "";
            String del = "";
            for( String l: LV) {
                ret += del + l;
                del = ",";
            }
            return ret;
        }
        /**
         * One Maxima assignment per unknown, each introduced by the $ statement terminator: for
         * {x,y} and Loesung s the result is $x:ev(x,s)$y:ev(y,s).
         */
        static public String maximaLoesung( Vector<String> LV, String Loesung) {
            String ret = "";
            for( String l: LV) {
                ret += "$"+l+":ev("+l+","+Loesung+")";
            }
            return ret;
        }

        /**
         * Builds the task text as a KOMMA-separated list of $name={placeholder}$ entries. The list
         * starts with the input voltage Ue, plus dcUe for LC circuits, when the input is a single
         * element or open terminals. It then lists each variable component that has no fixed value
         * and is not the searched quantity. The placeholders are the names that getVars and
         * generateDatasets produce.
         */
        public String getAngabe( String params ) {
            String ret = "";
            String komma = "";
            if( Z.size() == 1 ) {
                ret += komma + "$U_{ges}={Ue}$";  komma = KOMMA;
                if( isLC() ) { ret += komma + "$U_{ges,DC}={dcUe}$";  komma = KOMMA; }
            } else if( Z.get(0) instanceof ZPLL ) {
                ret += komma + "$U_{e}={Ue}$";  komma = KOMMA;
                if( isLC() ) { ret += komma + "$U_{e,DC}={dcUe}$";  komma = KOMMA; }
            }
            for( Zweipol zx: getBauteilListe() ) {
                if( zx instanceof ZPObjektVariable ) {
                    ZPObjektVariable zo = (ZPObjektVariable)zx;
                    // keine Fixwerte und nicht Initialisierungsvariable
                    if( zo.getFixwert() == null ) {
                        switch( zx.getType() ) {
                            case R:     if( !zo.isGesucht()) ret += komma + "$"+zo.getTexBezeichner()+"={"+zx.getOriginName()+"}$"; komma = KOMMA; break;
                            case C:     if( !zo.isGesucht()) ret += komma + "$"+zo.getTexBezeichner()+"={"+zx.getOriginName()+"}$"; komma = KOMMA; break;
                            case L:     if( !zo.isGesucht()) ret += komma + "$"+zo.getTexBezeichner()+"={"+zx.getOriginName()+"}$"; komma = KOMMA; break;
                            case UQ:    if( !zo.isGesucht()) ret += komma + "$"+zo.getTexBezeichner()+"={U"+zx.getName()+"}$"; komma = KOMMA; break;
                            case IQ:    if( !zo.isGesucht()) ret += komma + "$"+zo.getTexBezeichner()+"={I"+zx.getName()+"}$"; komma = KOMMA; break;
                            case Z:     if( !zo.isGesucht()) ret += komma + "$"+zo.getTexBezeichner()+"={"+zx.getOriginName()+"}$"; komma = KOMMA; break;
                        }
                    }
                }
            }

            return ret;
        }

        /**
         * Registers a value range with unit for each name that getVars returns, under the same
         * conditions, so every placeholder in getAngabe gets a dataset; the range strings are
         * passed unchanged to addDataset.
         */
        public void generateDatasets( LettoQuestion q) {
            if( Z.size() == 1 || Z.get(0) instanceof ZPLL ) {
                q.addDataset("Ue","5-30","V");
                if( isLC() ) q.addDataset("dcUe","3-10", "V");
            }
            for( Zweipol zx: getBauteilListe() ) {
                if( zx instanceof ZPObjektVariable ) {
                    ZPObjektVariable zo = (ZPObjektVariable)zx;
                    // keine Fixwert und nicht Initialisierungsvariable
                    if( zo.getFixwert() == null ) {
                        switch( zx.getType() ) {
                            case R:     q.addDataset(zx.getOriginName(),"E12:1k-5k","Ohm");    break;
                            case C:     q.addDataset(zx.getOriginName(),"E12:0.6u-3u","F");     break;
                            case L:     q.addDataset(zx.getOriginName(),"E12:1m-10m","H");      break;
                            case UQ:    q.addDataset("U"+zx.getName(),"5-20","V");    break;
                            case IQ:    q.addDataset("I"+zx.getName(),"0.005-0.1","A");         break;
                            case Z:     q.addDataset(zx.getOriginName(),"C3:1k-5k arg -90°-90°","Ohm");  break;
                        }
                    }
                }
            }

        }
        /**
         * Same selection and order as generateDatasets, but only the names are returned.
         */
        public Vector<String> getVars() {
            Vector<String> ret = new Vector<String>();
            if( Z.size() == 1 || Z.get(0) instanceof ZPLL ) {
                ret.add("Ue"); if( isLC() ) ret.add("dcUe");
            }
            for( Zweipol zx: getBauteilListe() ) {
                if( zx instanceof ZPObjektVariable ) {
                    ZPObjektVariable zo = (ZPObjektVariable)zx;
                    // keine Fixwert und nicht Initialisierungsvariable
                    if( zo.getFixwert() == null ) {
                        switch( zx.getType() ) {
                            case R:     ret.add(zx.getOriginName());    break;
                            case C:     ret.add(zx.getOriginName());    break;
                            case L:     ret.add(zx.getOriginName());    break;
                            case UQ:    ret.add("U"+zx.getName());    break;
                            case IQ:    ret.add("I"+zx.getName());    break;
                            case Z:     ret.add(zx.getOriginName());    break;
                        }
                    }
                }
            }
            return ret;
        }

    /**
     * A fresh vector on each call, filled by calcBauteilListe; getAngabe, generateDatasets,
     * getVars and the prefix rename in setSchaltungsParameter iterate over it.
     */
    public Vector<Zweipol> getBauteilListe() {
        Vector<Zweipol> ret = new Vector<Zweipol>();
        calcBauteilListe(ret);
        return ret;
    }

    /**
     * getZ hands out the internal vector itself, so changes made by a caller alter this circuit;
     * the setters replace one equivalent without recomputing the other.
     */
    public Vector<Zweipol> getZ()   { return Z;    }
    public Zweipol getZp()          { return Zp;    }
    public Zweipol getZpRed()       { return ZpRed; }
    public Zweipol getQuelle()      { return Quelle; }
    public void setZp(Zweipol Z)    { this.Zp = Z;    }
    public void setZpRed(Zweipol Z) { this.ZpRed = Z; }
    /**
     * Returns null for an index past the end instead of throwing.
     */
    public Zweipol getZ(int i)         { if( i< Z.size() ) return Z.get(i); else return null; }

    /**
     * Joins the parser strings of all elements with commas; a null element leaves an empty slot
     * between two commas.
     */
    public String getParserString() throws Exception  {
        String del = "";
        String ret = "";
        for( Zweipol zx: Z) {
            ret += del;
            if( zx != null ) ret+=zx.getParserString();
            del = ",";
        }
        return ret;
    }

    /** Zeichnet einen Zweipol an der Position x,y um den Winkel w gedreht */
    public static void paintZp( Zweipol z, Graphics2D g, int x, int y, int w, int M, SchaltungsPrintMode printmode) {
        // Moves the origin to (x,y) and rotates by w degrees. The angle is negated, so positive w
        // turns counterclockwise on a screen whose y axis points down. The element is painted at
        // the origin, then rotation and translation are undone in reverse order so that later
        // drawing uses the original coordinates.
        double al = w*Math.PI / 180;
        g.translate( x, y );
        g.rotate( -al );
        z.paintS(g, 0, 0, M, printmode, w);
        g.rotate( al );
        g.translate(-x, -y);
    }

    /**
     * Draws the ladder from (x,y) in grid cells of M pixels using the sizes from calcS, so calcS
     * must have run for the current Z; the font is scaled to M/2 while drawing and restored at the
     * end.
     */
    @Override
    public void paintS(Graphics2D g, int x,int y, int M, SchaltungsPrintMode printmode, int w) {
        Font font = g.getFont();
        g.setFont(new Font(font.getFamily(), font.getStyle(), M*5/10));
        switch( Z.size() ) {
            case 0: break;
            // A single element is drawn unrotated and shifted down by half of its Sb.
            case 1: Z.get(0).paintS(g, x+M/2,y+M/2+Z.get(0).getSb()*M/2, M,printmode,w); break;
            // Two elements stand side by side, the first rotated 90 and the second -90 degrees,
            // vertically centred within the taller height h. They are joined by wires at y+M/4 and
            // y+h*M+3M/4.
            case 2: { // Serienschaltung
                x += M/2; y += M/2;
                int h = Math.max(Z.get(0).getSh(),Z.get(1).getSh());
                int x1 = x+Z.get(0).getSb()*M/2;
                int x2 = x+Z.get(0).getSb()*M/2+2*M+Z.get(1).getSb()*M/2;
                paintZp( Z.get(0),g,x1,y+M/2+(h-Z.get(0).getSh())*M/2 + Z.get(0).getSh()*M,90, M,printmode);
                paintZp( Z.get(1),g,x2,y+M/2+(h-Z.get(1).getSh())*M/2,-90, M,printmode);
                g.setColor(Color.black);
                g.drawPolyline( new int[] {x1,x1,x2,x2},
                                new int[] {y+M/2+(h-Z.get(0).getSh())*M/2,
                                           y+M/4,
                                           y+M/4,
                                           y+M/2+(h-Z.get(1).getSh())*M/2}, 4);
                g.drawPolyline( new int[] {x1,x1,x2,x2},
                                new int[] {y+M/2+Z.get(0).getSh()*M+(h-Z.get(0).getSh())*M/2,
                                           y+h*M+3*M/4,
                                           y+h*M+3*M/4,
                                           y+M/2+Z.get(1).getSh()*M+(h-Z.get(1).getSh())*M/2}, 4);
                break; }
            default: {
                x += M/2; y += M/2;
                int Sx[] = new int[Z.size()];
                int Sy[] = new int[Z.size()];
                int Sw[] = new int[Z.size()];
                // The input element stands vertically, centred in the middle row; because it is
                // rotated 90 degrees its anchor is its lower end, hence the added getSh()*M.
                Sx[0] = x + b[0]*M/2; Sy[0] = y + ho*M+ (hm-Z.get(0).getSh())*M/2 + Z.get(0).getSh()*M; Sw[0] = 90;
                if( Z.get(0) instanceof ZPLL ) {
                    // Wird allein in der PaintUe Funktion beim ZP gezeichnet!!!
                } else paintZp( Z.get(0),g,Sx[0],Sy[0],Sw[0], M, printmode);
                for( int i=1; i<Z.size(); i++) {
                    Zweipol zx = Z.get(i);
                    // Group k = (i-1)/3 uses column sp = 2k+1 for top and bottom and column sp+1
                    // for its cross element, and spx is the left edge of column sp. For i=5: k=1,
                    // sp=3 and spx = x + (b[0]+b[1]+b[2])*M.
                    int sp = ((i-1)/3)*2+1;
                    int spx = x; for( int j=0; j<sp; j++ ) spx += b[j]*M;
                    switch( (i-1) % 3 ) {
                        // Top element horizontal at mid-height of the top row, centred in its
                        // column.
                        case 0: Sx[i] = spx+(b[sp]-zx.getSh())*M/2; Sy[i] = y + ho*M/2; Sw[i] =   0;
                                break;
                        // Cross element vertical (-90 degrees), centred in column sp+1 and in the
                        // middle row.
                        case 1: Sx[i] = spx+b[sp]*M+b[sp+1]*M/2;    Sy[i] = y + ho*M+(hm-zx.getSh())*M/2; Sw[i] =  -90;
                                break;
                        // Bottom element turned by 180 degrees, so its anchor is its right end,
                        // hence the added getSh()*M.
                        case 2: Sx[i] = spx+(b[sp]-zx.getSh())*M/2+zx.getSh()*M; Sy[i] = y + ho*M+hm*M
                                +hu*M/2; Sw[i] = -180;
                                break;
                    }
                    // An open output at size-2 is not painted as an element; its terminal circles
                    // are drawn further down.
                    if( i == Z.size()-2 && (zx instanceof ZPLL)) {
                        // Wird allein in der PaintUa Funktion beim ZP gezeichnet!!!
                    } else  paintZp(zx,g,Sx[i],Sy[i],Sw[i], M, printmode);
                }
                g.setColor(Color.black);
                // Open input: terminal circles of radius 8 on the top and bottom rail of the input
                // column, wires to the first top and first bottom element, and the Ue and Ie
                // arrows configured by setSchaltungsParameter.
                if( Z.get(0) instanceof ZPLL ) {
                    // Ellipse bei Z.get(1) und Z.get(3) --> Mit Zweipol verbinden
                    g.drawOval(Sx[ 0]-8, Sy[1]-8, 16, 16); // x und y um 8 verschieben, daß der Mittelpunkt des Kreises mit der Drehung mitgeht
                    g.drawOval(Sx[ 0]-8, Sy[3]-8, 16, 16);
                    g.drawLine(Sx[0]+8, Sy[1], Sx[1]            , Sy[1]);
                    g.drawLine(Sx[0]+8, Sy[3], Sx[3]-Z.get(3).getSh()*M, Sy[3]);
                    // Uepfeil
                    if( PaintUePfeil.printPfeil) {
                        g.setColor(Color.blue);
                        GO.drawArrow(g,Sx[0],Sy[1]+M,Sx[0],Sy[3]-M,"","",-90,false);
                        if( PaintUePfeil.printname )
                            GO.paintTextRotInd( g, "U", (alternativNameUe.length() > 0 ? alternativNameUe : "e"),Sx[0]+M/2, (Sy[1]+Sy[3])/2, 0, PaintUePfeil.underline || UIunderline);
                        if( PaintUePfeil.printwert ) {
                            // ZpRed is set here because optimizeZp builds Zp and ZpRed whenever
                            // the input element is ZPLL.
                            Complex c = ZpRed.getU();
                            String t = (new CalcDoubleEinheit(c.getAbs(),"V")).toString( new PrintPrecision(3)) ;
                            g.setFont(new Font(font.getFamily(), font.getStyle(), M*3/10));
                            GO.paintTextRot( g, t,Sx[0]+M/2, (Sy[1]+Sy[3])/2+M/2, 0, false);
                            // After a value label the font is left at M*6/10, not the M/2 set at
                            // the start.
                            g.setFont(new Font(font.getFamily(), font.getStyle(), M*6/10));
                        }
                    }
                    // Iepfeil
                    if( PaintIePfeil.printPfeil) {
                        g.setColor(Color.red);
                        GO.drawArrow(g,Sx[0]+10,Sy[1],Sx[0]+10+M*3/4,Sy[1],"","",0,false);
                        if( PaintIePfeil.printname )
                            GO.paintTextRotInd( g, "I", (alternativNameIe.length() > 0 ? alternativNameIe : "e"),Sx[0]+10+M/2, Sy[1]-M/2, 0, PaintIePfeil.underline || UIunderline);
                        if( PaintIePfeil.printwert) {
                            Complex c = ZpRed.getI();
                            String t = (new CalcDoubleEinheit(c.getAbs(),"A")).toString( new PrintPrecision(3)) ;
                            g.setFont(new Font(font.getFamily(), font.getStyle(), M*3/10));
                            GO.paintTextRot( g, t,Sx[0]+10+M/2, Sy[1]+M*2/5, 0, false);
                            g.setFont(new Font(font.getFamily(), font.getStyle(), M*6/10));
                        }
                    }
                } else {
                    // Source input: wires run from the top end of the vertical input element to
                    // the top rail and from its bottom end to the bottom rail.
                    g.drawPolyline( new int [] { Sx[0],             Sx[0], Sx[1]              }
                            , new int [] { Sy[0]-Z.get(0).getSh()*M, Sy[1], Sy[1] }, 3);
                    g.drawPolyline( new int [] { Sx[0],             Sx[0],             Sx[3]-Z.get(3).getSh()*M }
                            , new int [] { Sy[0],             Sy[3],             Sy[3] }, 3);
                }
                g.setColor(Color.black);
                // Open output: terminal circles in the last cross column on both rails, wires to
                // the last top and last bottom element, and the Ua arrow.
                if( Z.get(Z.size()-2) instanceof ZPLL ) {
                    g.drawOval(Sx[Z.size()-2]-8, Sy[Z.size()-3]-8, 16, 16);
                    g.drawOval(Sx[Z.size()-2]-8, Sy[Z.size()-1]-8, 16, 16);
                    g.drawLine(Sx[Z.size()-2]-8, Sy[Z.size()-3], Sx[Z.size()-3]+Z.get(Z.size()-3).getSh()*M, Sy[Z.size()-3]);
                    g.drawLine(Sx[Z.size()-2]-8, Sy[Z.size()-1], Sx[Z.size()-1], Sy[Z.size()-1]);
                    // Uapfeil
                    if( PaintUaPfeil.printPfeil) {
                        g.setColor(Color.blue);
                        // Sy[1] and Sy[3] are the rail heights, which are the same for every
                        // group, so their midpoint also centres the Ua label at the output.
                        GO.drawArrow(g,Sx[Z.size()-2],Sy[Z.size()-3]+M,Sx[Z.size()-2],Sy[Z.size()-1]-M,"","",-90,false);
                        if( PaintUaPfeil.printname )
                            GO.paintTextRotInd( g, "U", (alternativNameUa.length() > 0 ? alternativNameUa : "a"),Sx[Z.size()-2]+M/2, (Sy[1]+Sy[3])/2, 0, PaintUaPfeil.underline || UIunderline);
                        if( PaintUaPfeil.printwert ) {
                            // The printed value is the voltage across the open output terminals.
                            Complex c = Z.get(Z.size()-2).getU();
                            String t = (new CalcDoubleEinheit(c.getAbs(),"V")).toString( new PrintPrecision(3)) ;
                            g.setFont(new Font(font.getFamily(), font.getStyle(), M*3/10));
                            GO.paintTextRot( g, t,Sx[Z.size()-2]+M/2, (Sy[1]+Sy[3])/2+M/2, 0, false);
                            g.setFont(new Font(font.getFamily(), font.getStyle(), M*6/10));
                        }

                    }
                } else { int li=Z.size()-2;
                    // Loaded output: the last cross element li is joined to the right end of the
                    // last top element and to the last bottom element.
                    g.drawPolyline( new int [] { Sx[li-1]+Z.get(li-1).getSh()*M,Sx[li],Sx[li] }
                            , new int [] { Sy[li-1],                          Sy[li-1],Sy[li] }, 3);
                    g.drawPolyline( new int [] { Sx[li+1],Sx[li],Sx[li] }
                            , new int [] { Sy[li+1],            Sy[li+1],Sy[li]+Z.get(li).getSh()*M }, 3);
                }
                g.setColor(Color.black);
                // Between consecutive groups the loop draws junction dots where each cross element
                // meets the rails. It draws rail segments to the next group's top and bottom
                // elements, the bottom one measured from its left end because of its 180-degree
                // turn. It also draws vertical wires from the rails to the cross element's ends.
                // The bound lo < size-3 skips the last group, which has no successor.
                for( int lo=1; lo<Z.size()-3; lo+=3 ) {
                    g.fillOval(Sx[lo+1]-4,Sy[lo]-4,8,8);     // Ellipse bei (Items-1)%3 = 1 ausgefüllt
                    g.fillOval(Sx[lo+1]-4,Sy[lo+2]-4,8,8);
                    g.drawLine(Sx[lo]  +Z.get(lo).getSh()*M,     Sy[lo], Sx[lo+3], Sy[lo]);
                    g.drawLine(Sx[lo+2],                         Sy[lo+2],Sx[lo+5]-Z.get(lo+5).getSh()*M,Sy[lo+2]);
                    g.drawLine(Sx[lo+1],                         Sy[lo],Sx[lo+1],Sy[lo+1]);
                    g.drawLine(Sx[lo+1],                         Sy[lo+2],Sx[lo+1],Sy[lo+1]+Z.get(lo+1).getSh()*M);
                }
            } }
        // Restores the caller's font, undoing all size changes made above.
        g.setFont(font);
    }

    @Override
    public void calcS(SchaltungsPrintMode printmode) {
        // Elements are sized first because their Sb and Sh feed the totals below.
        for( Zweipol zx: Z ) zx.calcS(printmode);
        switch( Z.size() ) {
            case 0: this.Sb = 0; this.Sh = 0; break;
            case 1: this.Sb = Z.get(0).getSb();
                this.Sh = Z.get(0).getSh(); break;
            // Both elements are turned by 90 degrees, so their lengths Sh set Sb (plus 1) and
            // their breadths Sb plus 2 set Sh.
            case 2: this.Sb = Math.max(Z.get(0).getSh(),Z.get(1).getSh())+1;
                this.Sh = Z.get(0).getSb()+Z.get(1).getSb()+2; break;
            // Row heights take the Sb of top and bottom elements and the Sh of cross elements;
            // column widths take the Sh of top and bottom elements and the Sb of cross elements.
            // The widths start at zero in the new array, except b[0], which is at least 1. Example
            // with (Sb,Sh) = Z0 (1,2), Z1 (1,2), Z2 (2,3), Z3 (1,1): b = {1,2,2}, ho=1, hm=3,
            // hu=1, so Sh = 5 and Sb = 5.
            default: b = new int[(Z.size()-1)/3*2+1];
                ho = 1; hm = Z.get(0).getSh(); hu = 1;
                b[0] = Math.max(1,Z.get(0).getSb());
                for( int i=1; i<Z.size(); i++) {
                    Zweipol zx = Z.get(i);
                    int sp = ((i-1)/3)*2+1;
                    switch( (i-1) % 3 ) {
                        case 0: ho = Math.max(ho,zx.getSb()); b[sp] = Math.max(b[sp],zx.getSh()); break;
                        case 1: hm = Math.max(hm,zx.getSh()); b[sp+1] = Math.max(b[sp+1],zx.getSb()); break;
                        case 2: hu = Math.max(hu,zx.getSb()); b[sp] = Math.max(b[sp],zx.getSh()); break;
                    }
                }
                this.Sh=0; for( int i: b) this.Sh += i;
                this.Sb= ho + hm + hu; break;
        }
    }
    @Override
    public int getSb() { return Sb; }
    @Override
    public int getSh() { return Sh; }

    /**
     * True whenever optimizeZp or setZp left an equivalent element.
     */
    public boolean isZweipol()   { return Zp != null; }
    /**
     * Both input and output are open ZPLL terminals.
     */
    public boolean isVierpol() {
        if( Z.size() > 1 && Z.get(0) instanceof ZPLL && Z.get(Z.size()-2) instanceof ZPLL ) return true;
        else return false;
    }
    /**
     * Open input with a loaded output.
     */
    public boolean isVierpolAbgeschlossen() {
        if( Z.size() > 1 && Z.get(0) instanceof ZPLL && !(Z.get(Z.size()-2) instanceof ZPLL) ) return true;
        else return false;
    }
    /**
     * Only the output side is tested; the input may be a source.
     */
    public boolean isVierpolAusgangOffen() {
        if( Z.size() > 1 && Z.get(Z.size()-2) instanceof ZPLL ) return true;
        else return false;
    }

    /** Alle Z's anfragen */
    public boolean isActive() {
        // True if any element reports itself active; an empty list is inactive.
        for( Zweipol zx: Z) if( zx.isActive()) return true;
        return false;
    }

    public boolean isPassiv() {
        return !isActive();
    }
    /** wenn Z größer 1, so sind alle rechten Elemente mit Quelle passiv! */
    public boolean isPassivRechts() {
        // A lone element only has to be passive itself. Otherwise the input must be a source type
        // or ZPLL according to isQuelle, and an active element anywhere to the right of the input
        // makes the result false.
        if( Z.size() == 1 ) return !Z.get(0).isActive();
        if( !isQuelle(Z.get(0)) ) return false;
        for( int i=1; i<Z.size(); i++ )
            if( Z.get(i).isActive() ) return false;
        return true;
    }

    /**
     * The parameter Z hides the field Z inside this method; a resistor-plus-source series is not
     * matched here, and optimizeZp handles that case separately.
     */
    public boolean isQuelle( Zweipol Z) {
        if(     Z instanceof ZPLL       ||
                Z instanceof ZPParser.ZPUw   ||
                Z instanceof ZPParser.ZPUwR  ||
                Z instanceof ZPParser.ZPU    ||
                Z instanceof ZPParser.ZPUR   ||
                Z instanceof ZPParser.ZPI    ||
                Z instanceof ZPParser.ZPIR ) return true;
        else return false;
    }

    /**
     * testeRLC
     */
    public boolean isRLC() {
        // Every element must report isRLC; an empty list counts as true.
        for( Zweipol zx: Z ) if( !zx.isRLC() ) return false;
        return true;
    }

    /** sucht Zweipol in dieser Schaltung und in den Unterschaltungen nach Namen, liefert null wenn nicht gefunden */
    public Zweipol getZweipol( String name ) {
        // The search is delegated to each element in list order and the first match wins, so with
        // duplicate names only the earliest is returned.
        for( Zweipol zx: Z ) {
            Zweipol zy = zx.getZweipol(name);
            if( zy != null ) return zy;
        }
        return null;
    }

    public void setSchaltungsParameter( String[] params ) {
        for( int i=1; i<params.length; i++ ) {
            String param = params[i];
            String werte[] = param.split(",");

            for( String wert: werte ) {
                if( wert.matches("^.+:.+$") ) {
                    // alt:neu
                    String[] pair = wert.split(":");
                    // A split with more than two parts, such as a:b:c, or with an empty side is
                    // ignored.
                    if( pair.length == 2 && pair[0].length()>0 && pair[1].length()>0 ) {
                        // A name ending in digits names a single element, which is renamed. If no
                        // element has that name, getZweipol returns null and nothing is renamed.
                        if (pair[0].matches("^.*\\d+$")) {
                            Zweipol zx = getZweipol(pair[0]);
                            if (zx != null) zx.setName(pair[1]);
                        } else {
                            // Element ohne (richtigen) Namen, alle mit gleicher Bezeichnung geändert
                            for (Zweipol zp : getBauteilListe()) {
                                // Prefix rename: with R:X an element named R12 becomes X12, and
                                // every element whose name starts with the prefix is changed the
                                // same way.
                                if (zp.getName().startsWith(pair[0]))
                                    zp.setName(pair[1] + zp.getName().substring(pair[0].length()));
                            }
                        }
                    }
                } else if( wert.startsWith("U") || wert.startsWith("I") ) {
                    Pattern p = Zweipol.ZPrenamePattern;
                    Matcher m;
                    if( (m=p.matcher(wert)).find() )  {
                        String namealt = m.group("alt");
                        String nameneu = m.group("neu");
                        String pars = m.group("par");
                        if( pars == null ) pars="";
                        // Flags in par: ? hides the name, _ underlines, ! prints the value, / sets
                        // ZDflip and - hides the arrow; they can be combined, and all others keep
                        // the defaults of PaintPfeil(true).
                        Zweipol.PaintPfeil show = new Zweipol.PaintPfeil(true);
                        if( pars.contains("?"))        show.printname = false;
                        if( pars.contains("_"))        show.underline = true;
                        if( pars.contains("!"))        show.printwert = true;
                        if( pars.contains("/"))        show.ZDflip = true;
                        if( pars.contains("-"))        show.printPfeil = false;
                        // Pfeil einfügen
                        if( namealt.equals("e") ) {
                            // die Eingangsspannung Ue bzw. der Eingangsstrom Ie
                            if( wert.startsWith("U") ) {
                                // The same PaintPfeil object is stored in this class, in Zp and in
                                // ZpRed, so a later change to its fields shows in all three.
                                PaintUePfeil     = show;
                                alternativNameUe = nameneu;
                                // The settings for e are copied to both Zp and ZpRed, so the two
                                // views stay consistent. Without a source at the input both are null.
                                if( Zp != null )    { Zp.alternativNameU = nameneu;   Zp.PaintUPfeil = show; }
                                if( ZpRed != null ) { ZpRed.alternativNameU = nameneu;ZpRed.PaintUPfeil = show; }

                            }
                            if( wert.startsWith("I") ) {
                                PaintIePfeil     = show;
                                alternativNameIe = nameneu;
                                // An Ie setting also switches on PrintI for both equivalents.
                                if( Zp != null )    { Zp.alternativNameI = nameneu;   Zp.PaintIPfeil = show; Zp.PrintI = true; }
                                if( ZpRed != null ) { ZpRed.alternativNameI = nameneu;ZpRed.PaintIPfeil = show; ZpRed.PrintI = true; }

                            }
                        } else if( namealt.equals("a") ) {
                            // Ausgangsspannung Ua
                            if( wert.startsWith("U") ) {
                                // paintS draws Ua itself, so only the fields of this class change.
                                PaintUaPfeil     = show;
                                alternativNameUa = nameneu;
                            }
                        } else {
                            // Objekt mit Namen finden
                            Zweipol zx   = getZweipol(namealt);
                            Zweipol zxRed=null;
                            if( ZpRed != null ) zxRed = ZpRed.getZweipol(namealt);
                            if( zx != null ) {
                                if( wert.startsWith("U") ) { zx.PaintUPfeil   = show; zx.alternativNameU = nameneu; }
                                if( wert.startsWith("I") ) { zx.PaintIPfeil   = show; zx.alternativNameI = nameneu; }
                            }
                            if( zxRed != null ) {
                                if( wert.startsWith("U") ) { zxRed.PaintUPfeil   = show; zxRed.alternativNameU = nameneu; }
                                if( wert.startsWith("I") ) { zxRed.PaintIPfeil   = show; zxRed.alternativNameI = nameneu; }
                            }
                        }
                    } else {
                        // ohne Umbenennung (im Elementnamen sind keine Parameter)
                        p = Zweipol.ZPnamePattern;
                        // Without a rename only the display settings change, and the labels keep
                        // their current names.
                        if( (m=p.matcher(wert)).find() )  {
                            String nam = m.group("name");
                            String pars = m.group("par");
                            Zweipol.PaintPfeil show = new Zweipol.PaintPfeil(true);
                            if( pars.contains("?"))        show.printname = false;
                            if( pars.contains("_"))        show.underline = true;
                            if( pars.contains("!"))        show.printwert = true;
                            if( pars.contains("/"))        show.ZDflip = true;
                            if( pars.contains("-"))        show.printPfeil = false;
                            // Pfeil einfügen
                            if( nam.equals("e") ) {
                                // die Eingangsspannung Ue bzw. der Eingangsstrom Ie
                                if( wert.startsWith("U") ) {
                                    PaintUePfeil     = show;
                                    if( Zp != null )    Zp.PaintUPfeil = show;
                                    if( ZpRed != null ) ZpRed.PaintUPfeil = show;
                                }
                                if( wert.startsWith("I") ) {
                                    PaintIePfeil     = show;
                                    if( Zp != null )    { Zp.PaintIPfeil   = show; Zp.PrintI = true; }
                                    if( ZpRed != null ) { ZpRed.PaintIPfeil = show;ZpRed.PrintI = true; }
                                }
                            } else if( nam.equals("a") ) {
                                // Ausgangsspannung Ua
                                if( wert.startsWith("U") ) PaintUaPfeil = show;
                            } else {
                                Zweipol zx = getZweipol(nam);
                                if( zx != null ) {
                                    if( wert.startsWith("U") ) zx.PaintUPfeil = show;
                                    if( wert.startsWith("I") ) zx.PaintIPfeil = show;
                                }
                                if( ZpRed != null ) {
                                    Zweipol zxRed = ZpRed.getZweipol(nam);
                                    if( zxRed != null ) {
                                        if( wert.startsWith("U") ) zxRed.PaintUPfeil = show;
                                        if( wert.startsWith("I") ) zxRed.PaintIPfeil = show;
                                    }
                                }
                            }
                        }
                    }
                } else if( wert.equals("u") ) {
                    // Sets underlining for the Ue, Ie and Ua labels in paintS, whatever the
                    // per-arrow underline flag says.
                    UIunderline = true;
                }
            }
        }
    }
}
