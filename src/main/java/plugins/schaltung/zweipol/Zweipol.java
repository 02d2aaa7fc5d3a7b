/*
 * Models a two-terminal electrical network as a tree. Composite nodes (series, parallel, a
 * five-element bridge, a bracket) hold child nodes in Z, and leaf nodes are parts such as R, L, C,
 * sources, switches and meters. Impedance is built bottom-up, either as a rational function of s
 * (calcZBR) or as a complex value at one frequency (calcZ). Setting a total voltage or current
 * then pushes values top-down through calcUIBR/calcUIC, and calcOff chains the phasor arrows tip
 * to tail. The same tree also names its parts, writes Maxima equation systems per analysis mode,
 * and paints itself as a schematic once calcS has sized each node; each of these steps reads
 * fields the previous one filled.
 */
package plugins.schaltung.zweipol;

import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.complex.BruchRat;
import at.letto.math.complex.Complex;
import at.letto.math.complex.Normreihe;
import at.letto.math.complex.Polynom;
import at.letto.math.complex.Transfer;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.parser.Variable;
import at.letto.math.parser.parse.ParseableClass;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;

import plugins.SchaltungsPrintMode;
import plugins.plugintools.coords.GO;
import plugins.schaltung.elektrotechnik.Bounds;
import plugins.schaltung.elektrotechnik.CalcableEL;
import plugins.schaltung.elektrotechnik.CalcableGS;
import plugins.schaltung.elektrotechnik.CalcableWS;
import plugins.schaltung.elektrotechnik.PaintableSchaltung;

/**
 * Most behaviour here branches on the type field, not on the subclass; only ZPObjektVariable,
 * ZPKlammer, ZPSerie and ZPLL are tested with instanceof.
 */
public abstract class Zweipol extends ParseableClass implements CalcableGS,CalcableWS,CalcableEL, PaintableSchaltung {
	 
   /**
    * Passed as the pos argument of getUName/getIName; NEG inverts the sign those methods would
    * otherwise produce for the same part.
    */
   public static final boolean POS=true;
   public static final boolean NEG=false;
   
   /**
    * SERIE, PARALLEL, BRUECKE and KLAMMER are the kinds whose code reads children from Z; BRUECKE
    * reads indices 0 to 4 and KLAMMER index 0.
    */
   public static enum ZPType {
	   LL,KS,SERIE,PARALLEL,BRUECKE,
	   R,L,C,
	   KLAMMER,UQ,IQ,Schliesser,Oeffner,Diode,ZDiode,NTC,PTC,LAMP,LED,VDR,Draht,Ampere,Volt,
	   Z,
   }
    protected BruchRat BRZg=new BruchRat("s",0.0);    // Bruchrat. Zg in s
    protected BruchRat BRU=new BruchRat("s",0.0);     // Bruchrat. Ug in s
    protected BruchRat BRI=new BruchRat("s",0.0);     // Bruchrat. Gesamtstrom in s
    protected BruchRat BRUoff=new BruchRat("s",0.0);  // Spannungsoffset groesse der Leerlaufspannung
    protected BruchRat BRIoff=new BruchRat("s",0.0);  // Stromoffset groesse des Kurzschlussstrom
    /**
     * Star impedances of the bridge, written by calcZBR and read again by calcUIBR, so calcZBR
     * must run on a bridge before any setUBR/setIBR.
     */
    private BruchRat BRZs1=new BruchRat("s",0.0);
    private BruchRat BRZs2=new BruchRat("s",0.0);
    private BruchRat BRZs3=new BruchRat("s",0.0);
	
    protected Complex CZg=new Complex(0);       // Komplexe Gesamtimpedanz
    protected Complex CU=new Complex(0);        // Komplexe Spannung
    protected Complex CI=new Complex(0);        // Komplexer Strom
    protected Complex CUoff=new Complex(0);     // Spannungsoffset groesse der Leerlaufspannung
    protected Complex CIoff=new Complex(0);     // Stromoffset groesse des Kurzschlussstrom
    /**
     * Complex star impedances of the bridge; calcZ writes them and calcUIC reads them, so calcZ
     * must precede setU/setI on a bridge.
     */
    protected Complex CZs1=new Complex(0);
    protected Complex CZs2=new Complex(0);
    protected Complex CZs3=new Complex(0);
    /**
     * Stored by calcZ and used there for the C and L reactances; a C at f=0 would divide by zero.
     */
    protected double f=0;                       // Frequenz

    protected String name="";                    // Bauteilname
    /**
     * getOriginName returns this only when it is non-empty and ends in a digit; setNames fills it
     * from the parser variable text.
     */
    protected String originname="";             // Bauteilname des Bauteils wo im ZG entstanden
    /**
     * Child nodes; order matters for the bridge (positions 0 to 4 have fixed roles) and for
     * painting, where children are laid out in vector order.
     */
    protected Vector<Zweipol> Z=new Vector<Zweipol>();  // Teilzweipole
    protected ZPType type=ZPType.KS;            // Typ des Zweipols
    /**
     * Component value used as R in ohms, L and C as the s-coefficient, and printed for sources by
     * paintS.
     */
    protected double  BTwert=1.0;                 // Zahlenwert des Bauteils (bei R, L und C)
    protected boolean reverse=false;            // invertierter Zweipol (bei Uq und Iq)
    /**
     * Drawing style of a UQ in paintS: 1 and 2 select special symbols, any other value the default
     * circle symbol.
     */
    protected int mode=0;
	
    /**
     * Row counter and text origin for print2D; y is advanced by one per printed line.
     */
    private int y,ox,oy;     // externe Schreibposition des Zweipols in der Berechnungstabelle
    /**
     * Filled by calcS. paintS draws a node along x over Sh*M pixels and across y over Sb*M pixels,
     * so Sh is the length along the current path and Sb the width beside it.
     */
    private int Sb=1;         // Breite in Schaltungsgraphik Kaestchen (x-Richtung)
    private int Sh=3;         // Hoehe in Schaltungsgraphik Kaestchen (y-Richtung)
    /**
     * Absolute origin and quarter-turn count handed down by paintS to children; the bridge's
     * middle element gets or+1 because it is drawn rotated by 90 degrees.
     */
    private int Sox=0,Soy=0,or=0;
    /**
     * Selection flag read by paintSel and delete and cleared by unsel.
     */
    private boolean sel=false;
    private boolean alter=true;     // wird gesetzt, wenn beim Loeschen Elemente entfernt wurden
    /**
     * Whether the phasor diagram draws this node's voltage and current arrows; calcUIBR/calcUIC
     * and ZeigerdiagrammSichtbarkeit overwrite them.
     */
    public boolean PrintU=true,PrintI=true;  // printe Pfeile im Zeigerdiagramm
    
    public static class PaintPfeil {
    	public boolean paint=false;
    	public boolean printZDname=true;
    	public boolean printname=true;
    	public boolean underline=false;
    	public boolean printwert=false;
    	public boolean ZDflip=false;
    	public boolean printPfeil=true;
    	public PaintPfeil() {}
    	public PaintPfeil(boolean paint) {this.paint=paint;}
    }
    public PaintPfeil PaintUPfeil=new PaintPfeil();
    public PaintPfeil PaintIPfeil=new PaintPfeil();
    /**
     * Labels used instead of name for the arrows, and extra keys looked up in the visibility
     * tables; empty means name is used.
     */
    public String alternativNameU="",alternativNameI="";
    
    /**
     * Rebuilds the child vector from clones of each child, so the copy does not share child nodes
     * with the source; a CloneNotSupportedException is rethrown unchecked.
     */
    public Zweipol clone() {
    	Zweipol ret = null;
    	try {
			ret=(Zweipol) super.clone();
			ret.Z=new Vector<Zweipol>();
			for (Zweipol Zx : Z) {
				ret.Z.add(Zx.clone());
			}
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Zweipol kann nicht geklont werden!");
		}
    	return ret;
    }
	
    public BruchRat getBRZ()  {return BRZg;} // liefert die Impedanz
    public BruchRat getBRU()  {return BRU;}  // liefert die Spannung
    public BruchRat getBRI()  {return BRI;}  // liefert den Strom
    public BruchRat getBRUoff() {return BRUoff;}  // liefert den Spannungsoffset
    public BruchRat getBRIoff() {return BRIoff;}  // liefert den Stromoffset
    /**
     * Evaluates the rational function at s = j*2*pi*f; for f=50 that is s = j*314.16.
     */
    public Complex getBRZ(double f)  {return BRZg.cwert(new Complex(0,2*Math.PI*f));} // liefert die Impedanz
    public Complex getBRU(double f)  {return BRU.cwert(new Complex(0,2*Math.PI*f));}  // liefert die Spannung
    public Complex getBRI(double f)  {return BRI.cwert(new Complex(0,2*Math.PI*f));}  // liefert den Strom
    public Complex getBRUoff(double f) {return BRUoff.cwert(new Complex(0,2*Math.PI*f));}  // liefert den Spannungsoffset
    public Complex getBRIoff(double f) {return BRIoff.cwert(new Complex(0,2*Math.PI*f));}  // liefert den Stromoffset

    public Complex getZ()  {return CZg;} // liefert die Impedanz
    public Complex getU()  {return CU;}  // liefert die Spannung
    public Complex getI()  {return CI;}  // liefert den Strom
    public double getf()  {return f;}  // liefert die Frequenz

    public String getName()  {return name;}  // liefert den objektnamen

    /**
     * Yields the symbol used for the part's value in Maxima equations: a source gets its voltage
     * or current name, others prefer originname, e.g. originname "R12" is used but "Rx" falls back
     * to name.
     */
    public String getOriginName()  {
    	switch (type) {
		case UQ: return "U"+name;
		case IQ: return "I"+name;
	    default:
	    	if (originname.length()>0 && originname.matches("^.*\\d+$")) return originname;
	    	return name;    	
    	}
    }  // liefert den namen des quellobjektes

    /**
     * Post-order list: every child appears before its parent, and the node itself is last.
     */
    public Vector<Zweipol> getBauteilListe() {
    	Vector<Zweipol> ret=new Vector<Zweipol>();
    	calcBauteilListe(ret);
    	return ret;
    }
    public Vector<Zweipol> getZVect()  {return Z;} // liefert den Vector mit den einzelnen ZWeipolen
	
    /**
     * Rebuilds BRZg from scratch; children are computed first because the composite cases read
     * their BRZg.
     */
    public void calcZBR() {
	BRZg=new BruchRat("s",0.0);
	for(int i=0; i<Z.size(); i++)
	    Z.elementAt(i).calcZBR();
			
	switch (type) {
	case Ampere:
	case Oeffner:
	case Draht:
	case KS:
	// Short-circuit kinds get impedance 0/1.
	case UQ: BRZg=new BruchRat(new Polynom("s",0.0),new Polynom("s",1.0));break;
	case IQ: case Volt: case Schliesser:
	// Open-circuit kinds get the huge finite value 1E100/1 so they behave as an open circuit.
	case LL: BRZg=new BruchRat(new Polynom("s",1E100),new Polynom("s",1.0));break;
	// Capacitor 1/(C*s): denominator coefficients {0, C} mean 0 + C*s.
	case C: BRZg=new BruchRat(new Polynom("s",1.0),new Polynom("s",new double[]{0.0,BTwert}));break;
	case LAMP:
	case R: BRZg=new BruchRat(new Polynom("s",BTwert),new Polynom("s",1.0));break;
	case L: BRZg=new BruchRat(new Polynom("s",new double[]{0.0,BTwert}),new Polynom("s",1.0));break;
	// Sum of admittances, then inverted: two 2-ohm parts give 1/2+1/2 = 1, inverted to 1 ohm.
	case PARALLEL: 
	    for(int i=0; i<Z.size(); i++) 
		BRZg=BRZg.add(Z.elementAt(i).BRZg.inv());
	    BRZg=BRZg.inv(); break;
	case SERIE: 
	    for(int i=0; i<Z.size(); i++) 
		BRZg=BRZg.add(Z.elementAt(i).BRZg);
	    break;
	case BRUECKE:
	    // Delta-to-star conversion of elements 0, 2 and 4: each star arm is the product of two
	    // delta sides over their sum N.
	    BruchRat N=Z.elementAt(0).BRZg.add(Z.elementAt(2).BRZg.add(Z.elementAt(4).BRZg));
	    BRZs1=Z.elementAt(0).BRZg.mul(Z.elementAt(2).BRZg).div(N);
	    BRZs2=Z.elementAt(0).BRZg.mul(Z.elementAt(4).BRZg).div(N);
	    BRZs3=Z.elementAt(2).BRZg.mul(Z.elementAt(4).BRZg).div(N);
	    
	    // Total = Zs1 + (Zs2+Z1) parallel (Zs3+Z3), written as product over sum. With all five at
	    // 1 ohm: N=3, each Zs=1/3, total = 1/3 + (4/3*4/3)/(8/3) = 1 ohm.
	    BRZg=BRZs1.add(BRZs2.add(Z.elementAt(1).BRZg).mul(
			    BRZs3.add(Z.elementAt(3).BRZg).div(
			    BRZs2.add(Z.elementAt(1).BRZg.add(BRZs3.add(Z.elementAt(3).BRZg))))));
	    break;
	case Z:
	case Diode:
	case ZDiode:
	case NTC:
	case PTC:
	case LED:
	case VDR:
		// These kinds keep the zero value assigned at the top.
		System.out.println("Fehler! Falscher Typ des Zweipols vorhanden!!");
		break;
	// A bracket is transparent: it takes its only child's impedance.
	case KLAMMER: BRZg=Z.elementAt(0).BRZg;break;
	}
	// Reduces the rational function once the case has built it.
	BRZg=BRZg.kuerzen();
    }
	
    /**
     * Complex counterpart of calcZBR for one frequency; it stores f first and computes children
     * before reading their CZg.
     */
    public void calcZ(double f) {
	this.f=f;
	for(int i=0; i<Z.size(); i++)
	    Z.elementAt(i).calcZ(f);
	switch (type) {
	case Ampere:
	case Draht:
	case KS:
	case UQ: CZg=Complex.ZERO; break;
	case IQ: case Volt:
	case LL: CZg=new Complex(1E100); break;
	// -j/(2*pi*f*C): for f=50 and C=1E-4 this gives -j*31.83 ohm.
	case C: CZg=new Complex(0,-(1.0/(2*Math.PI))/f/BTwert); break;
	case LAMP:
	case Oeffner:
	case Schliesser: 
	case Diode:
	case ZDiode:
	case NTC:
	case PTC:
	case LED:
	case VDR:
	{
		System.out.println("Fehler! Falscher Typ des Zweipols vorhanden!!");
		CZg=Complex.ZERO;
		break;
	}
	case R: CZg=new Complex(BTwert,0); break;
	// j*2*pi*f*L: for f=50 and L=0.1 this gives j*31.42 ohm.
	case L: CZg=new Complex(0,2*Math.PI*f*BTwert); break;
	case PARALLEL: 
	    // Starts at zero so the early return below leaves the parallel node as a short circuit
	    // when any branch has zero impedance, which also keeps inv() away from zero.
	    CZg=Complex.ZERO;
	    // wenn einer der Zweipole den Wert 0 hat, dann gesamtimpedanz=0
	    for(int i=0; i<Z.size(); i++) 
	    	if (Z.get(i).CZg.isnull()) 
	    		return;
	    // Same admittance sum as calcZBR: 2 ohm parallel 2 ohm gives 0.5+0.5 = 1, inverted to 1
	    // ohm.
	    for(int i=0; i<Z.size(); i++) 
	    	CZg=CZg.add(Z.get(i).CZg.inv());
	    CZg=CZg.inv();
	    break;
	case SERIE: 
	    CZg=Complex.ZERO;
	    for(int i=0; i<Z.size(); i++) 
	    	CZg=CZg.add(Z.elementAt(i).CZg);
	    break;
	case BRUECKE:
		CZg=Complex.ZERO;
		// Same delta-to-star conversion and formula as calcZBR, with complex values.
		Complex N=Z.elementAt(0).CZg.add(Z.elementAt(2).CZg.add(Z.elementAt(4).CZg));
		CZs1=Z.elementAt(0).CZg.mul(Z.elementAt(2).CZg).div(N);
		CZs2=Z.elementAt(0).CZg.mul(Z.elementAt(4).CZg).div(N);
		CZs3=Z.elementAt(2).CZg.mul(Z.elementAt(4).CZg).div(N);
	    
	    CZg=CZs1.add(CZs2.add(Z.elementAt(1).CZg).mul(
			    CZs3.add(Z.elementAt(3).CZg).div(
			    CZs2.add(Z.elementAt(1).CZg.add(CZs3.add(Z.elementAt(3).CZg))))));
	    break;
	case KLAMMER: CZg=Z.elementAt(0).CZg;break;
	}
    }
    
    /**
     * Sets the total voltage, derives the current from BRZg, then distributes both to the subtree;
     * BRZg must already be computed by calcZBR.
     */
    public void setUBR(BruchRat U) {
	    BRU=U.clone();
	    BRI=U.div(BRZg);
	    BRI=BRI.kuerzen();
	    calcUIBR();
    }

    /**
     * Wraps the constant as a rational function in s, so it acts as a constant total voltage.
     */
    public void setUBR(double U) {setUBR(new BruchRat("s",U));}
    
    /**
     * Current counterpart of setUBR: U = I*Z, then distributed down the tree.
     */
    public void setIBR(BruchRat I) {
	    BRI=I.clone();
	    BRU=I.mul(BRZg);
	    BRU=BRU.kuerzen();
	    calcUIBR();
    }

    public void setIBR(double I) {setIBR(new BruchRat("s",I));}
    
    /**
     * Complex version: I = U/Z with CZg from calcZ, then calcUIC propagates down.
     */
    public void setU(Complex U) {
	CU=U;
	CI=U.div(CZg);
	calcUIC();
    }

    public void setU(double U) {setU(new Complex(U));}
    /**
     * Sets the current and derives U = I*Z before propagating down the tree.
     */
    public void setI(Complex I) {
	CI=I;
	CU=I.mul(CZg);
	calcUIC();
    }
    public void setI(double I) {setI(new Complex(I));}
    
    /**
     * A Z part stores the complex result directly as impedance; for other parts a complex result
     * keeps only its magnitude, e.g. 3+4j becomes 5.
     */
    public void setBTWert(CalcErgebnis wert) {
    	if (type==ZPType.Z) CZg=wert.toComplex(); 
    	else if (wert instanceof CalcComplex || wert instanceof CalcComplexEinheit)
    		BTwert=wert.toComplex().getAbs();
    	else BTwert=wert.toDouble();
    }

    /**
     * Pushes this node's BRU/BRI into its children by the rules of the node kind; leaf kinds do
     * nothing. Each child's setIBR/setUBR recurses further.
     */
    public void calcUIBR() {
    	if (type==ZPType.SERIE)
    		for(int i=0; i<Z.size(); i++) {
    			// All series children share the same current; the child's current arrow is then
    			// hidden.
    			Z.elementAt(i).setIBR(BRI);
    			Z.elementAt(i).PrintI=false;
    		} 
    	else if (type==ZPType.PARALLEL) 
    		for(int i=0; i<Z.size(); i++) {
    			// All parallel branches share the same voltage; the child's voltage arrow is then
    			// hidden.
    			Z.elementAt(i).setUBR(BRU);
    			Z.elementAt(i).PrintU=false;
    		}
    	else if (type==ZPType.BRUECKE) {
    		// Current divider between the two arms of the converted bridge: I1 =
    		// I*(Zs3+Z3)/(Zs2+Z1+Zs3+Z3) and I3 = I*(Zs2+Z1)/(same sum).
    		Z.elementAt(1).setIBR(BRI.mul(BRZs3.add(Z.elementAt(3).BRZg)).div(
			    	BRZs2.add(Z.elementAt(1).BRZg.add(BRZs3.add(Z.elementAt(3).BRZg)))));
    		Z.elementAt(3).setIBR(BRI.mul(BRZs2.add(Z.elementAt(1).BRZg)).div(
			    	BRZs2.add(Z.elementAt(1).BRZg.add(BRZs3.add(Z.elementAt(3).BRZg)))));
		
    		// These read the voltages set just above on elements 1 and 3, so they must follow
    		// them; element 4 gets the difference of the two lower voltages.
    		Z.elementAt(0).setUBR(BRU.sub(Z.elementAt(1).getBRU()));
    		Z.elementAt(2).setUBR(BRU.sub(Z.elementAt(3).getBRU()));
    		Z.elementAt(4).setUBR(Z.elementAt(3).getBRU().sub(Z.elementAt(1).getBRU()));

    	}
    	else if (type==ZPType.KLAMMER) Z.elementAt(0).setIBR(BRI);
    }
	
    /**
     * Complex counterpart of calcUIBR with the same rules and the same order requirement in the
     * bridge case.
     */
    public void calcUIC() {
    	if (type==ZPType.SERIE)
    		for(int i=0; i<Z.size(); i++) {
    			Z.elementAt(i).setI(CI);
    			Z.elementAt(i).PrintI=false;
    		} 
    	else if (type==ZPType.PARALLEL) 
    		for(int i=0; i<Z.size(); i++) {
    			Z.elementAt(i).setU(CU);
    			Z.elementAt(i).PrintU=false;
    		}
    	else if (type==ZPType.BRUECKE) {
    		Z.elementAt(1).setI(CI.mul(CZs3.add(Z.elementAt(3).CZg)).div(
    				CZs2.add(Z.elementAt(1).CZg.add(CZs3.add(Z.elementAt(3).CZg)))));
    		Z.elementAt(3).setI(CI.mul(CZs2.add(Z.elementAt(1).CZg)).div(
    				CZs2.add(Z.elementAt(1).CZg.add(CZs3.add(Z.elementAt(3).CZg)))));
		
    		Z.elementAt(0).setU(CU.sub(Z.elementAt(1).CU));
    		Z.elementAt(2).setU(CU.sub(Z.elementAt(3).CU));
    		Z.elementAt(4).setU(Z.elementAt(3).CU.sub(Z.elementAt(1).CU));
    		
    	}
    	else if (type==ZPType.KLAMMER) Z.elementAt(0).setI(CI);
    }
	
    /**
     * Assigns each node the start point of its arrows in the diagram so that arrows chain tip to
     * tail; reads children's currents and voltages, so setUBR/setIBR must have run before.
     */
    private void calcOffBR(BruchRat Uo, BruchRat Io) {
    	BRUoff=Uo;
    	BRIoff=Io;
    	if (type==ZPType.PARALLEL) {
    		// Branch voltages all start at the same point, while each branch current starts where
    		// the previous one ended.
    		BruchRat It=Io.clone();
    		for(int i=0; i<Z.size(); i++) {
    			Z.elementAt(i).calcOffBR(Uo,It);
    			It=It.add(Z.elementAt(i).getBRI());
    		}
    	}
    	else if (type==ZPType.SERIE) {
    		// Series voltages are stacked: with child voltages 3 V and 4j V and Uo=0, the first
    		// starts at 0 and the second at 3.
    		BruchRat Ut=Uo.clone();
    		for(int i=0; i<Z.size(); i++) {
    			Z.elementAt(i).calcOffBR(Ut,Io);
    			Ut=Ut.add(Z.elementAt(i).getBRU());
    		}
    	}
    	else if (type==ZPType.BRUECKE) {
    		// Elements 0 and 2 start at the bridge origin in voltage; 1 and 3 continue from 0 and
    		// 2. Currents of 2 and 3 continue from those of 0 and 1.
    		Z.elementAt(0).calcOffBR(Uo.clone(),Io.clone());
    		Z.elementAt(1).calcOffBR(Uo.add(Z.elementAt(0).getBRU()),Io.clone());
    		Z.elementAt(2).calcOffBR(Uo.clone(),Io.add(Z.elementAt(0).getBRI()));
    		Z.elementAt(3).calcOffBR(Uo.add(Z.elementAt(2).getBRU()),Io.add(Z.elementAt(1).getBRI()));
    		// Element 4 reuses offsets written for elements 3 and 2 in the previous two calls, so
    		// it must be handled last.
    		Z.elementAt(4).calcOffBR(Z.elementAt(3).BRUoff,Z.elementAt(2).BRIoff);
    	}
    	else if (type==ZPType.KLAMMER) Z.elementAt(0).calcOffBR(Uo, Io);
    }
    

    /**
     * Complex counterpart of calcOffBR, reading CU/CI, with the same chaining rules.
     */
    private void calcOff(Complex Uo,Complex Io) {
    	CUoff=Uo;
    	CIoff=Io;
    	if (type==ZPType.PARALLEL) {
    		Complex It=Io;
    		for(int i=0; i<Z.size(); i++) {
    			Z.elementAt(i).calcOff(Uo,It);
    			It=It.add(Z.elementAt(i).CI);
    		}
    	}
    	else if (type==ZPType.SERIE) {
    		Complex Ut=Uo;
    		for(int i=0; i<Z.size(); i++) {
    			Z.elementAt(i).calcOff(Ut,Io);
    			Ut=Ut.add(Z.elementAt(i).CU);
    		}
    	}
    	else if (type==ZPType.BRUECKE) {
    		Z.elementAt(0).calcOff(Uo,Io);
    		Z.elementAt(1).calcOff(Uo.add(Z.elementAt(0).CU),Io);
    		Z.elementAt(2).calcOff(Uo,Io.add(Z.elementAt(0).CI));
    		Z.elementAt(3).calcOff(Uo.add(Z.elementAt(2).CU),Io.add(Z.elementAt(1).CI));
    		Z.elementAt(4).calcOff(Z.elementAt(3).CUoff,Z.elementAt(2).CIoff);
    	}
    	else if (type==ZPType.KLAMMER) Z.elementAt(0).calcOff(Uo, Io);
    }
    
    /**
     * Public entry point: the whole tree starts at the origin.
     */
    public void calcOffBR() {
    	calcOffBR(new BruchRat("s",0.0),new BruchRat("s",0.0));
    }

    public void calcOff() {
    	calcOff(Complex.ZERO,Complex.ZERO);
    }
    
    /**
     * Children are added before the node itself, giving the post-order used by getBauteilListe.
     */
    public void calcBauteilListe(Vector<Zweipol> ZP) {
	for(int i=0; i<Z.size(); i++)
	    Z.elementAt(i).calcBauteilListe(ZP);
    ZP.add(this);
    }
    
    
    /**
     * Only forwards the table to the children; the base version stores nothing itself.
     */
    public void setVars(Hashtable<String, Double> vars) {
    	for (Zweipol Z:Z) Z.setVars(vars);
    }

    /**
     * Sets the total voltage (for a "U..." name) or total current (for an "I..." name) to 1 and
     * returns the named part's resulting quantity, i.e. its ratio to the total. This overwrites
     * BRU/BRI across the tree, needs calcZBR first, and yields null when no part matches.
     */
    public Transfer getTransferFunction(String param) {
    	for (Zweipol zx:getBauteilListe()) {
    		if (param.startsWith("U")) {
    			if (param.equals("U"+zx.getName())) {
    				setUBR(1);
    				return new Transfer(zx.getBRU()); 
    			}
    		}
    		else if (param.startsWith("I")) {
    			if (param.equals("I"+zx.getName())) {
    				setIBR(1);
    				return new Transfer(zx.getBRI()); 
    			}
    		}
    	}
    	return null;
    }

    
	/**
	 * Serialises the tree as an expression: series joins with "+", parallel with "*", and a series
	 * child inside a parallel is bracketed, e.g. R1 parallel (R2 series R3) gives "R1*(R2+R3)".
	 */
	public String getParserString() {
		String ret="";
		switch (type) {
		case UQ:
		case IQ:
		case LAMP:
		case C:
		case L:
		case R:
		case KS:
		case Ampere:
		case Oeffner:
		case Schliesser:
		case Volt:
		case LL:
		case Z:
		case Diode:
		case ZDiode:
		case NTC:
		case PTC:
		case LED:
		case VDR:
			ret=getName();
			break;
		// A wire contributes nothing to the expression.
		case Draht: ret=""; break;
		case SERIE: {
			String pf="";
			for (Zweipol Zx:Z) {
				ret+=pf+Zx.getParserString();
				pf="+";
			}
		}break;
		case PARALLEL: {
			String pf="";
			for (Zweipol Zx:Z) {
				if (Zx instanceof ZPSerie) ret+=pf+"("+Zx.getParserString()+")";
				else ret+=pf+Zx.getParserString();
				pf="*";
			}
		}break;
		case BRUECKE: {
			// A bridge becomes "BS(" followed by its five children separated by commas and ")".
			ret+="BS(";
			String pf="";
			for (Zweipol Zx:Z) {
				ret+=pf+Zx.getParserString();
				pf=",";
			}
			ret+=")";
		}break;
		case KLAMMER:
			ret="("+Z.get(0).getParserString()+")";
			break;
		}
		return ret;
	}
	
	/**
	 * Only PARALLEL, SERIE and BRUECKE nodes are stored in the table; a repeated name raises a
	 * RuntimeException.
	 */
	public Hashtable<String, Zweipol> getAlleZweipole() {
		Hashtable<String, Zweipol> zp=new Hashtable<String, Zweipol>(); 
		getAlleZweipole(zp);
		return zp;
	}
	
	private void getAlleZweipole(Hashtable<String, Zweipol> zp) {
		switch (type) {
		case UQ:
		case IQ:
		case LAMP:
		case C:
		case L:
		case R:
		case KS:
		case Ampere:
		case Oeffner:
		case Schliesser:
		case Volt:
		case LL:
		case Z:
		case Diode:
		case ZDiode:
		case NTC:
		case PTC:
		case LED:
		case VDR:
			// Leaf kinds are only checked against names already stored and are not added
			// themselves.
			if (zp.containsKey(name)) throw new RuntimeException("Name ist doppelt:"+name);
			break;
		case PARALLEL:
		case SERIE:
		case BRUECKE: {
			if (zp.containsKey(name)) throw new RuntimeException("Name ist doppelt:"+name);
			zp.put(name, this);
			for (Zweipol Z:Z) Z.getAlleZweipole(zp);
		}break;
		// A bracket is not stored; its child is visited directly.
		case KLAMMER:
			for (Zweipol Z:Z) Z.getAlleZweipole(zp);
			break;
		}
	}

	public void setName(String name) {
		this.name=name;
	}
	
	/**
	 * Two passes: the first collects every index-based name already in use into Vnames, the second
	 * assigns names, so automatic numbering skips names that indexed parts will claim.
	 */
	public void setNames() {
		HashSet<String> names=new HashSet<String>();
		HashSet<String> Vnames=new HashSet<String>();
		getNames(Vnames);
		setNames(names,Vnames);
	}
	
	// Sammelt alle bereits vergebenen Namen, um diese später nicht schon wieder zu vergeben
	public void getNames(HashSet<String> names) {
		// Prefix per kind, kept identical to the one in setNames so the collected names match the
		// assigned ones.
		String pf="";
		switch (type) {
		case UQ:pf="Q";break;
		case IQ: pf="Q";break;
		case LAMP: pf="X";break;
		case C: pf="C";break;
		case L: pf="L";break;
		case R: pf="R";break;
		case Ampere: pf="A";break;
		case Oeffner: pf="K";break;
		case Draht: return;
		case KS: pf="KS";break;
		case Volt: pf="V";break;
		case LL: pf="LL";break;
		case Schliesser: pf="K";break;
		case PARALLEL: pf="P";break;
		case SERIE: pf="S";break;
		case BRUECKE: pf="B";break;
		case KLAMMER: pf="KL";break;
		case Z: pf="Z";break;
		case Diode: pf="D";break;
		case ZDiode: pf="ZD";break;
		case NTC: pf="NTC";break;
		case PTC: pf="PTC";break;
		case LED: pf="D";break;
		case VDR: pf="VDR";break;
		}
		// Only indexed parts reserve a name; a result equal to the bare prefix is ignored.
		if (this instanceof ZPObjektVariable) {
			String n=pf+((ZPObjektVariable)this).getIndex();
			if (!names.contains(n) && !n.equals(pf)) {
				names.add(n);
			}
		}
		for (Zweipol Z:Z) Z.getNames(names);
	}
	
	// Vergibt Namen an alle Zweipole, die (danach) einen leeren Namen haben
	public void setNames(HashSet<String> names, HashSet<String> Vnames) {
		String pf="";
		switch (type) {
		// These kinds always lose their current name and are renumbered.
		case UQ:pf="Q";name="";break;
		case IQ: pf="Q";name="";break;
		case LAMP: pf="X";break;
		case C: pf="C";break;
		case L: pf="L";break;
		case R: pf="R";break;
		case Ampere: pf="A";break;
		case Oeffner: pf="K";break;
		case Draht: return;
		case KS: pf="KS";name="";break;
		case Volt: pf="V";break;
		case LL: pf="LL";name="";break;
		case Schliesser: pf="K";break;
		case PARALLEL: pf="P";name="";break;
		case SERIE: pf="S";name="";break;
		case BRUECKE: pf="B";name="";break;
		case KLAMMER: pf="KL";break;
		case Z: pf="Z";break;
		case Diode: pf="D";break;
		case ZDiode: pf="ZD";break;
		case NTC: pf="NTC";break;
		case PTC: pf="PTC";break;
		case LED: pf="D";break;
		case VDR: pf="VDR";break;
		}
		if (this instanceof ZPObjektVariable) {
			ZPObjektVariable t=(ZPObjektVariable)this;
			// A part created from a parser variable keeps that variable's text as originname
			// unless one is already set.
			if (t.argument!=null && t.argument instanceof ZPVariable && ((ZPVariable)t.argument).parserElement instanceof Variable) {
				Variable v=(Variable) ((ZPVariable)t.argument).parserElement;
				if (originname.length()==0) originname=v.getText();
			}
			// The part takes prefix+index when that name is still free in names; Vnames is not
			// checked because this part itself put that name there.
			String n=pf+((ZPObjektVariable)this).getIndex();
			if (!names.contains(n) && !n.equals(pf)) {
				name=n;
				names.add(n);
			}
			
		}
		// Tries prefix+1, prefix+2 and so on until a name is found in neither set. With one
		// resistor indexed 1 and one unindexed resistor met first, R1 is in Vnames, so the
		// unindexed one gets R2.
		int i=0;
		while (name.length()<1) {
			i++;
			String n=pf+i;
			if (!names.contains(n) && !Vnames.contains(n)) {
				if (this instanceof ZPObjektVariable) ((ZPObjektVariable)this).setIndex(i);
				name=n;
				names.add(n);
			}
		}
		// Children are named after their parent, so the parent's name is taken first.
		for (Zweipol Z:Z) Z.setNames(names,Vnames);
	}
	
    /**
     * Debug form: composites print as name[child,child], a bracket as name(childname).
     */
    public String toString() {
    	switch (type) {
		case UQ:
		case IQ:
		case LAMP:
		case C:
		case L:
		case R:
		case KS:
		case Ampere:
		case Oeffner:
		case Schliesser:
		case Volt:
		case LL:
		case Z:
		case Diode:
		case ZDiode:
		case NTC:
		case PTC:
		case LED:
		case VDR: return getName();
		case Draht: return "";
		case PARALLEL:
		case SERIE:
		case BRUECKE: {
			String ret=getName()+"[";
			String tz="";
			for (Zweipol Z:Z) {
				ret+=tz+Z.toString();
				tz=",";
			}
			ret+="]";
			return ret;
		}
		case KLAMMER: return getName()+"("+Z.get(0).getName()+")";
		}
    	return "UNKNOWN-"+getName();
    }

    /**
     * Builds one Maxima script: fixed part values, kill() of all unknowns, the equation list GS,
     * the unknown list LV, solve(GS,LV), and then complex totals and each unknown evaluated at s =
     * j*2*pi*f. "$" ends a Maxima statement without printing it. The ges array is altered by
     * getLoesungsVektor.
     */
    public String getMaxima(GSMODE gsmode,String geg,String... ges) {
 		String ret="";
 		ret=getMaximaFixwerte();
	    
 		String pf="kill(";
     	Vector<String> LV=getLoesungsVektor(gsmode,geg,ges);
     	for (String l:LV) {
     		ret+=pf+l;
     		pf=",";
     	}
     	// The kill and LV statements are only closed when there is at least one unknown.
     	if (LV.size()>0) ret+=")$";
 		ret+=getMaximaGS(gsmode)+"$";
     	pf="LV:[";
     	for (String l:LV) {
     		ret+=pf+l;
     		pf=",";
     	}
     	if (LV.size()>0) ret+="]$";
     	ret+="L:solve(GS,LV)";
     	// Each unknown is replaced by its value taken from the solution L.
     	for (String l:LV) ret+="$"+l+":ev("+l+",L)";
     	
     	String s="s=%i*2*%pi*f";
     	ret+="$Uges:U"+getName()+"$Iges:I"+getName();
     	ret+="$cUges:rectform(ratsimp(ev(Uges,"+s+")))";
     	ret+="$absUges:cabs(cUges)$argUges:carg(cUges)$reUges:realpart(cUges)$imUges:imagpart(cUges)";
     	ret+="$cIges:rectform(ratsimp(ev(Iges,"+s+")))";
     	ret+="$absIges:cabs(cIges)$argIges:carg(cIges)$reIges:realpart(cIges)$imIges:imagpart(cIges)";
     	ret+="$Zges:U"+getName()+"/I"+getName();
     	ret+="$cZges:rectform(ratsimp(ev(Zges,"+s+")))";
     	ret+="$absZges:cabs(cZges)$argZges:carg(cZges)$reZges:realpart(cZges)$imZges:imagpart(cZges)";
     	// For every unknown, its complex value at the frequency and its magnitude, angle, real and
     	// imaginary parts.
     	for (String l:LV) {
     		ret+="$c"+l+":ratsimp(ev("+l+","+s+"))";
         	ret+="$abs"+l+":cabs(c"+l+")$arg"+l+":carg(c"+l+")";
         	ret+="$re"+l+":realpart(c"+l+")$im"+l+":imagpart(c"+l+")";
     	}
     	return ret;
    }

    
    /**
     * For a UQ its current is unknown, for an IQ its voltage, and for every other part both. The
     * given quantity geg is left out. Entries of the caller's ges array that are already unknowns
     * of a part are set to null here.
     */
    public Vector<String> getLoesungsVektor(GSMODE gsmode,String geg,String... ges) {
 		Vector<String> ret=new Vector<String>();
 		// Walks the parts in post-order, so the unknowns appear children first and the root last.
 		for (Zweipol zx:getBauteilListe()) {
 			switch (zx.type) {
 			case UQ:
 				if (!geg.equals("I"+zx.getName())) ret.add(gsmode.prefix()+"I"+zx.getName());
 				for (int i=0; i<ges.length; i++) {
 					if (ges[i]!=null && ges[i].equals("I"+zx.getName())) ges[i]=null;
 				}
 				break;
 			case IQ:
 				if (!geg.equals("U"+zx.getName())) ret.add(gsmode.prefix()+"U"+zx.getName());
 				for (int i=0; i<ges.length; i++) {
 					if (ges[i]!=null && ges[i].equals("U"+zx.getName())) ges[i]=null;
 				}
 				break;
 			case LAMP:
			case C:
			case L:
			case R:
			case KS:
			case Ampere:
			case Oeffner:
			case Schliesser:
			case Volt:
			case LL:
			case Diode:
			case ZDiode:
			case NTC:
			case PTC:
			case LED:
			case VDR:
			case PARALLEL:
			case SERIE:
			case BRUECKE:
			case KLAMMER:
			case Z:
 				if (!geg.equals("U"+zx.getName())) ret.add(gsmode.prefix()+"U"+zx.getName());
 				if (!geg.equals("I"+zx.getName())) ret.add(gsmode.prefix()+"I"+zx.getName());
 				for (int i=0; i<ges.length; i++) {
 					if (ges[i]!=null && ges[i].equals("U"+zx.getName())) ges[i]=null;
 					if (ges[i]!=null && ges[i].equals("I"+zx.getName())) ges[i]=null;
 				}
 				break;
 			}
 		}
 		// Wanted quantities not cleared above are appended as extra unknowns, each with the mode
 		// prefix; null and empty entries are skipped.
 		for (int i=0; i<ges.length; i++) {
			if (ges[i]!=null && ges[i].length()>0) ret.add(gsmode.prefix()+ges[i]);
		}
     	return ret;
    }


    /**
     * Writes "name:value$" for every indexed R, L or C whose fixwert is set, fixing that symbol
     * before solving.
     */
    public String getMaximaFixwerte() {
 		String ret="";
 		for (Zweipol zx:getBauteilListe()) {
 			if (zx instanceof ZPObjektVariable) {
 				if (((ZPObjektVariable)zx).fixwert!=null) {
 					if (zx.type==ZPType.R | zx.type==ZPType.L | zx.type==ZPType.C) ret+=zx.getName()+":"+zx.BTwert+"$";
 				}
 			}
 		}
    	
    	return ret;
     }

    /**
     * Joins the equations as "GS:[eq1,eq2,...]".
     */
    public String getMaximaGS(GSMODE mode) {
		 String ret="";
		 String del="";
		 ret="GS:[";
		 for (String g:getMaximaGSVect(mode)) {
			 ret+=del+g; del=",";
		 }
		 ret+="]";
		 return ret;
	 }

    public String getUName(GSMODE gsmode) {return getUName(POS, gsmode);}
    protected String getUName(boolean pos,GSMODE gsmode) {
    	// r is true when pos and reverse are equal. For a normal part (pos=POS, reverse=false) r
    	// is false, giving "+U..." for passive parts and "-U..." for sources; NEG or reverse flips
    	// these signs.
    	boolean r=pos^!reverse;
    	String prefix=gsmode.prefix();
    	switch (type) {
		case UQ:
			// DC and SWITCH_INF fall through to SWITCH_LAPLACE, so in all four listed modes a
			// voltage source's name carries no prefix.
			switch (gsmode) {
			case DC:
				prefix="";
			case SWITCH_INF:
				prefix="";
			case SWITCH_LAPLACE:
				prefix="";
				break;
			case SWITCH_NULL_PLUS:
				prefix="";
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
    	// UQ and IQ take the opposite sign of passive parts, so sources and loads enter the sums
    	// with opposite orientation.
    	if (!r) {
    		if (type==ZPType.UQ) return "-"+prefix+"U"+getName();
    		else if (type==ZPType.IQ) return "-"+prefix+"U"+getName();
    		else return "+"+prefix+"U"+getName();
    	}
    	else {
    		if (type==ZPType.UQ) return "+"+prefix+"U"+getName();
    		else if (type==ZPType.IQ) return "+"+prefix+"U"+getName();
    		else return "-"+prefix+"U"+getName();
    	}
    }
    public String getIName(GSMODE gsmode) {return getIName(POS, gsmode);}
    protected String getIName(boolean pos,GSMODE gsmode) {
    	// Same sign rule as getUName but without a source exception: a normal part gives "+I..."
    	// and NEG or reverse gives "-I...".
    	boolean r=pos^!reverse;
    	String prefix=gsmode.prefix();
    	switch (type) {
		case IQ:
			// As in getUName, the four listed modes share one branch through fall-through,
			// clearing the prefix of a current source's current.
			switch (gsmode) {
			case DC:
				prefix="";
			case SWITCH_INF:
				prefix="";
			case SWITCH_LAPLACE:
				prefix="";
				break;
			case SWITCH_NULL_PLUS:
				prefix="";
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
    	if (!r) return "+"+prefix+"I"+getName();
    	else return "-"+prefix+"I"+getName();
    }

     /**
      * No given quantity and no wanted quantities, so every part contributes all its unknowns.
      */
     public Vector<String> getLoesungsVektor(GSMODE mode) {
		 return getLoesungsVektor(mode,"");
	 }
	    
    /**
     * One or more equations per part, written with the signed names from getUName/getIName;
     * sources, lamps, diodes, NTC, PTC and VDR add none.
     */
    public Vector<String> getMaximaGSVect(GSMODE gsmode)  {
 		Vector<String> ret=new Vector<String>();
 		for (Zweipol zx:getBauteilListe()) {
 			switch (zx.type) {
 			case UQ: break;
 			case IQ: break;
 			case LAMP: break;
 			case C:
 				switch (gsmode) {
 				case DC:
 				case SWITCH_INF:
 					// Static modes: the capacitor equation U*C = I*%TT.
 					ret.add(zx.getUName(gsmode)+"*"+zx.getOriginName()+"="+zx.getIName(gsmode)+"*%TT"); break;
 				case SWITCH_NULL_PLUS:
					// Right after switching, the capacitor voltage equals its DC value.
					ret.add(zx.getUName(gsmode)+"="+zx.getUName(GSMODE.DC)); break;
				case SWITCH_LAPLACE:
				case LAPLACE:
					// Laplace form: I = U*s*C.
					ret.add(zx.getIName(gsmode)+"="+zx.getUName(gsmode)+"*s*"+zx.getOriginName()); break;
 				}
		 		break;
 			case L:
 				switch (gsmode) {
 				case DC:
 				case SWITCH_INF:
 					// Static modes: U*%TT = I*L.
 					ret.add(zx.getUName(gsmode)+"*%TT="+zx.getIName(gsmode)+"*"+zx.getOriginName()); break;
 				case SWITCH_NULL_PLUS:
 					// Right after switching, the inductor current equals its DC value.
 					ret.add(zx.getIName(gsmode)+"="+zx.getIName(GSMODE.DC)); break;
 				case SWITCH_LAPLACE:
 				case LAPLACE:
 					// Laplace form: U = I*s*L.
 					ret.add(zx.getUName(gsmode)+"="+zx.getIName(gsmode)+"*s*"+zx.getOriginName()); break;
 				}
		 		break;
 			case R:
 				// Ohm's law with the origin name as value, e.g. "+UR1=+IR1*R1".
 				ret.add(zx.getUName(gsmode)+"="+zx.getIName(gsmode)+"*"+zx.getOriginName());
	 		break;
 			case Z:
				ret.add(zx.getUName(gsmode)+"="+zx.getIName(gsmode)+"*"+zx.getOriginName());
 	 		break;

 			case Ampere:
 			case KS:
 				switch (gsmode) {
 				case DC: 
 				case LAPLACE:
 					// An ammeter or short has zero voltage in DC and Laplace; in switching modes
 					// it is modelled by a small resistance %Rnull.
 					ret.add(zx.getUName(gsmode)+"="+"0"); break;
 				case SWITCH_INF: 
 				case SWITCH_LAPLACE: 
 				case SWITCH_NULL_PLUS: 
 					ret.add(zx.getUName(gsmode)+"="+zx.getIName(gsmode)+"*%Rnull"); break;
 				}
				break;
 			case Oeffner:
 				switch (gsmode) {
 				// The normally-closed switch is a short (U=0) in DC and Laplace and open (I=0) in
 				// the switching modes.
 				case DC:
 				case LAPLACE: 
 					ret.add(zx.getUName(gsmode)+"="+"0" ); break;
 				case SWITCH_INF:
 				case SWITCH_LAPLACE: 
 				case SWITCH_NULL_PLUS:
 					ret.add(zx.getIName(gsmode)+"="+"0" ); break;
 				}
 				break;
 			case Volt:
 			case LL:
 				// Voltmeter and open circuit carry no current.
 				ret.add(zx.getIName(gsmode)+"="+"0" );
 				break;
 			case Schliesser:
 				switch (gsmode) {
 				case DC: 
 				case LAPLACE: 
 					// The normally-open switch is the mirror of the normally-closed one: open in
 					// DC and Laplace, %Rnull in switching modes.
 					ret.add(zx.getIName(gsmode)+"="+"0" ); break;
 				case SWITCH_INF:  
 				case SWITCH_LAPLACE: 
 				case SWITCH_NULL_PLUS: 
 					ret.add(zx.getUName(gsmode)+"="+zx.getIName(gsmode)+"*%Rnull" ); break;
 				}
 				break;
 			case PARALLEL:
 			{
 				// Each branch voltage equals the node voltage, and one equation sums the branch
 				// currents, e.g. "+IP1=+IR1+IR2"; each child name carries its own sign.
 				String iges=zx.getIName(gsmode);
 				String ide="=";
 				for (Zweipol z1:zx.Z) {
 					iges+=ide+z1.getIName(gsmode);
 					ret.add(zx.getUName(gsmode)+"="+z1.getUName(gsmode)); 
 					ide="";
 				}
 				ret.add(iges); 
 			}break;
 			case SERIE:
 			{
 				// Each child current equals the node current, and one equation sums the child
 				// voltages, e.g. "+US1=+UR1+UR2".
 				String uges=zx.getUName(gsmode);
 				String ude="=";
 				for (Zweipol z1:zx.Z) {
 					uges+=ude+z1.getUName(gsmode);
 					ret.add(zx.getIName(gsmode)+"="+z1.getIName(gsmode)); 
 					ude="";
 				}
 				ret.add(uges); 
 			}break;
 			case BRUECKE:
				// Three mesh equations and three node equations of the bridge; element 4 appears
				// with NEG so its orientation is reversed in them.
				ret.add(zx.getUName(gsmode)+"="+zx.Z.get(0).getUName(gsmode) + zx.Z.get(1).getUName(gsmode));
				ret.add(zx.Z.get(2).getUName(gsmode) + "="+zx.Z.get(0).getUName(gsmode) +zx.Z.get(4).getUName(NEG, gsmode));
				ret.add(zx.Z.get(1).getUName(gsmode) + "="+zx.Z.get(4).getUName(NEG, gsmode) +zx.Z.get(3).getUName(gsmode));
				ret.add(zx.getIName(gsmode)+"="+zx.Z.get(0).getIName(gsmode) + zx.Z.get(2).getIName(gsmode));
				ret.add(zx.Z.get(0).getIName(gsmode)+"="+zx.Z.get(1).getIName(gsmode) + zx.Z.get(4).getIName(NEG, gsmode));
				ret.add(zx.Z.get(3).getIName(gsmode)+"="+zx.Z.get(4).getIName(NEG, gsmode) + zx.Z.get(2).getIName(gsmode));
 				break;
 			case KLAMMER:
 				ret.add(zx.getUName(gsmode)+"="+zx.Z.get(0).getUName(gsmode)); 
 				ret.add(zx.getIName(gsmode)+"="+zx.Z.get(0).getIName(gsmode)); 
 				break;
 			case Diode:
 			case ZDiode:
 			case NTC:
 			case PTC:
 			case LED:
 			case VDR:
 				break;
 			}
 		}
    	return ret;    	
    }


	/**
	 * Appends this subtree's equations and unknowns to the caller's vectors.
	 */
	@Override
	public void getMaximaVect(Vector<String> GS, Vector<String> LV, GSMODE gsmode) {
		GS.addAll(getMaximaGSVect(gsmode));
    	LV.addAll(getLoesungsVektor(gsmode));		
	}

    public ZPType getType() {return type;}
    public double getBTwert() {return BTwert;}
    public int getSb() {return Sb;}
    public int getSh() {return Sh;}
    
	/**
	 * True for UQ and IQ, and for any node whose subtree contains one; other nodes without
	 * children give false.
	 */
	public boolean isActive() {
		switch (type) {
		case UQ:
		case IQ: 
			return true;
		default: {
			for (Zweipol zx:Z) {
				if (zx.isActive()) return true;
			}
			return false;
		}
	}}
	
    public boolean isPassiv() {
    	return !isActive();
    }
    
    /**
     * False for sources, lamps, meters and nonlinear parts; other kinds, including switches and
     * wires, count as RLC when every child does.
     */
    public boolean isRLC() {
		switch (type) {
		case UQ:
		case IQ: 
		case LAMP:
		case Ampere:
		case Volt:
		case Diode:
		case ZDiode:
		case NTC:
		case PTC:
		case LED:
		case VDR:
			return false;
		default:
			for (Zweipol zx:Z) {
				if (!zx.isRLC()) return false;
			}
			return true;
		}	
    }
    
	/**
	 * Counts normally-open and normally-closed switches in the whole subtree.
	 */
	public int numberSwitches() {
		switch (type) {
		case Oeffner: 	 	return 1;
		case Schliesser: 	return 1;
		case UQ:
		case IQ: 
		case LAMP:
		case C:
		case L:
		case R:
		case Ampere:
		case KS:
		case Draht:
		case Volt:
		case LL:
		case Z:
		case Diode:
		case ZDiode:
		case NTC:
		case PTC:
		case LED:
		case VDR:
			return 0;
		case PARALLEL:
		case SERIE:
		case BRUECKE:
		case KLAMMER: {
			int ret=0;
			for (Zweipol zx:Z) {
				ret+=zx.numberSwitches();
			}
			return ret;
		}
		default:
			return 0;
		}
	}

    /**
     * True when the subtree holds at least one L or C.
     */
    public boolean isLC() {
		switch (type) {
		case Ampere:
		case Oeffner: 
		case Draht:
		case KS:
		case Volt: 
		case Schliesser: 
		case LL: 
		case UQ:
		case IQ: 
		case Z:
		case Diode:
		case ZDiode:
		case NTC:
		case PTC:
		case LED:
		case VDR:
		case LAMP: 
		case R: 
			return false;
		case L:
		case C:
			return true;
		case PARALLEL: 
		case SERIE:
		case BRUECKE:
		case KLAMMER:
			for (Zweipol zx:Z) {
				if (zx.isLC()) return true;
			}
			return false;
		default:
			return false;
		}	
	}
    
    /**
     * Checks only this node's own kind; composites return true without looking at their children.
     */
    public boolean isLinear() {
    	switch (type) {
    	case Ampere: 
    	case Volt:	 
    	case Diode: 
    	case ZDiode: 
    	case NTC: 
    	case PTC: 
    	case LED:
    	case VDR: 
    		return false;
    	default:
			return true;			
		}
    }

		
	//-------------------------------------------------------------------------------------------
	// Methoden für Zeigerdiagramme
	//-------------------------------------------------------------------------------------------

    public void paintU(Graphics2D g,int x,int y,double MU,boolean text, boolean underline, boolean printnames) {
    	// Draws from the offset CUoff to CUoff+CU scaled by MU pixels per volt; the imaginary part
    	// is subtracted because screen y grows downwards.
    	if (PrintU) {
    		g.setColor(Color.BLUE);
        	String var="";
        	String index="";
        	// The label is "U" with the name or alternativNameU as index, and is dropped when
        	// printnames is false.
        	if (text && PaintUPfeil.printZDname) {
        		var="U";
        		index=getName();
        		if (alternativNameU.length()>0) index=alternativNameU;
        	}
    		if (!printnames) {var="";index="";}
        	GO.drawArrow(g,
    			 x+(int)(CUoff.getReal()*MU),y-(int)(CUoff.getImag()*MU),
    			 x+(int)(CUoff.add(CU).getReal()*MU),y-(int)(CUoff.add(CU).getImag()*MU),var,index, underline, PaintUPfeil.ZDflip);
    	}
    	
    }
    
    /**
     * Current counterpart of paintU, in red and scaled by MI.
     */
    public void paintI(Graphics2D g,int x,int y,double MI,boolean text, boolean underline, boolean printnames) {
    	if (PrintI) {
        	g.setColor(Color.RED);
         	String var="";
        	String index="";
        	if (text && PaintIPfeil.printZDname) {
        		var="I";
        		index=getName();
        		if (alternativNameI.length()>0) index=alternativNameI;
        	}
    		if (!printnames) {var="";index="";}
     		GO.drawArrow(g,
    			 x+(int)(CIoff.getReal()*MI),y-(int)(CIoff.getImag()*MI),
    			 x+(int)(CIoff.add(CI).getReal()*MI),y-(int)(CIoff.add(CI).getImag()*MI),var,index, underline, PaintIPfeil.ZDflip);
    	}
    	
    }
    
    /**
     * Draws this node's arrows, current first, then recurses into all children with the same
     * origin and scales.
     */
    public void paintZeigerdiagramm(Graphics2D g,int x,int y,double MU,double MI,boolean text, ZEIGERDIAGRAMMMODE mode) {
    	if (mode==ZEIGERDIAGRAMMMODE.UI || mode==ZEIGERDIAGRAMMMODE.I) this.paintI(g, x, y, MI, text, mode.underline,mode.printnames);
    	if (mode==ZEIGERDIAGRAMMMODE.UI || mode==ZEIGERDIAGRAMMMODE.U) this.paintU(g, x, y, MU, text, mode.underline,mode.printnames);
    	for (Zweipol Zx:Z) Zx.paintZeigerdiagramm(g, x, y, MU, MI, text, mode);
    }
    
    /**
     * Without a table, visibility is chosen by circuit structure; with one, only the listed
     * quantities are shown. Leaf nodes without a table keep their flags.
     */
    public void ZeigerdiagrammSichtbarkeit(Hashtable<String, String> sicht) {
    	if (sicht==null) { 
    		// In a series node only the first RLC child shows the shared current, every RLC child
    		// shows its voltage, and the node hides its own current once a child shows it.
    		if (type==ZPType.SERIE) {
    			boolean viewI=false;
	    		for(int i=0; i<Z.size(); i++) {
	    			Zweipol zp=Z.elementAt(i);
	    			if (zp.isRLC() && !viewI)  {
	   					viewI=true;
	   					zp.PrintI=true;
	    			} else zp.PrintI=false;
	   				if (zp.isRLC()) zp.PrintU=true;
	   				else zp.PrintU=false;
	   				Z.elementAt(i).ZeigerdiagrammSichtbarkeit(sicht);
	   			}
		    	if (viewI) PrintI=false;
	    	} 
	    	else if (type==ZPType.PARALLEL) {
	    		boolean viewU=false;
	    		Zweipol Za=null;
    			for(int i=0; i<Z.size(); i++) {
	    			Zweipol zp=Z.elementAt(i);
    				// A ZPLL child named "a" always shows its voltage and keeps it in the loop
    				// below.
    				if (zp instanceof ZPLL && "a".equals(zp.getName())) {
	   					viewU=true;
	   					zp.PrintU=true;
	   					Za=zp;
    				}
    			}
	    		for(int i=0; i<Z.size(); i++) {
	    			Zweipol zp=Z.elementAt(i);
	    			// Otherwise the first RLC branch shows the shared voltage, every RLC branch
	    			// shows its current, and the node hides its own voltage when a branch shows
	    			// it.
	    			if (zp.isRLC() && !viewU)  {
	   					viewU=true;
	   					zp.PrintU=true;
	    			} else if (zp!=Za) zp.PrintU=false;
	   				if (zp.isRLC()) zp.PrintI=true;
	   				else zp.PrintI=false;
	   				Z.elementAt(i).ZeigerdiagrammSichtbarkeit(sicht);
	   			}
	    		if (viewU) PrintU=false;
	    	} 
	    	else if (type==ZPType.BRUECKE) {
	   			// A bridge shows both arrows of all five elements and hides its own.
	   			for(int i=0; i<5; i++) {
	    			Zweipol zp=Z.elementAt(i);
	   				zp.ZeigerdiagrammSichtbarkeit(sicht);
	   				zp.PrintU=true; zp.PrintI=true;
	   			}
			    PrintI=false;
			    PrintU=false;
	    	}
	    	else if (type==ZPType.KLAMMER) {
		    	PrintI=false;
			    PrintU=false;
	   			Z.elementAt(0).ZeigerdiagrammSichtbarkeit(sicht);
	    	}
    	}
    	else {
    		// Keys are "U"/"I" plus name or alternative name; the alternative key wins when both
    		// are present. "?" hides the label, "/" flips it, "-" hides the arrow; a quantity
    		// without a key is hidden.
    		if (sicht.containsKey("U"+name) || sicht.containsKey("U"+alternativNameU)) {
    			PrintU=true;
    			String par="";
    			if (sicht.containsKey("U"+name)) par=sicht.get("U"+name);
    			if (sicht.containsKey("U"+alternativNameU)) par=sicht.get("U"+alternativNameU);
    			if (par.contains("?")) PaintUPfeil.printZDname=false;
    			if (par.contains("/")) PaintUPfeil.ZDflip=true;
    			if (par.contains("-")) PrintU=false;
    		}
    		else PrintU=false;
    		if (sicht.containsKey("I"+name) || sicht.containsKey("I"+alternativNameI)) {
    			PrintI=true;
    			String par="";
    			if (sicht.containsKey("I"+name)) par=sicht.get("I"+name);
    			if (sicht.containsKey("I"+alternativNameI)) par=sicht.get("I"+alternativNameI);
    			if (par.contains("?")) PaintIPfeil.printZDname=false;
    			if (par.contains("/")) PaintIPfeil.ZDflip=true;
    			if (par.contains("-")) {PrintI=false;}
    		}
    		else PrintI=false;
	    	for (Zweipol Zx:Z) Zx.ZeigerdiagrammSichtbarkeit(sicht);
    	} 
    }
    
    /**
     * Like the table branch of ZeigerdiagrammSichtbarkeit, but quantities missing from the table
     * keep their current flags instead of being hidden; a null table changes nothing.
     */
    public void ZeigerdiagrammSetSichtbarkeit(Hashtable<String, String> sicht) {
    	if (sicht==null) return; 
    	if (sicht.containsKey("U"+name) || sicht.containsKey("U"+alternativNameU)) {
			PrintU=true;
			String par="";
			if (sicht.containsKey("U"+name)) par=sicht.get("U"+name);
			if (sicht.containsKey("U"+alternativNameU)) par=sicht.get("U"+alternativNameU);
			if (par.contains("?")) PaintUPfeil.printZDname=false;
			if (par.contains("/")) PaintUPfeil.ZDflip=true;
			if (par.contains("-")) {PrintU=false;}
		}
		if (sicht.containsKey("I"+name) || sicht.containsKey("I"+alternativNameI)) {
			PrintI=true;
			String par="";
			if (sicht.containsKey("I"+name)) par=sicht.get("I"+name);
			if (sicht.containsKey("I"+alternativNameI)) par=sicht.get("I"+alternativNameI);
			if (par.contains("?")) PaintIPfeil.printZDname=false;
			if (par.contains("/")) PaintIPfeil.ZDflip=true;
			if (par.contains("-")) {PrintI=false;}
		}
    	for (Zweipol Zx:Z) Zx.ZeigerdiagrammSetSichtbarkeit(sicht);
    }
    
    /**
     * Starts from the arrow's start point, adds its tip, then each child's bounds, giving the
     * extent of all voltage arrows of the subtree for scaling.
     */
    public Bounds getBoundsU() {
    	Bounds ret=new Bounds(CUoff.getReal(),CUoff.getImag());
    	ret.set(CUoff.add(CU).getReal(),CUoff.add(CU).getImag());
    	for (Zweipol Zx:Z) {
    		ret.set(Zx.getBoundsU());
    	}
    	return ret;
    }
    
    public Bounds getBoundsI() {
    	Bounds ret=new Bounds(CIoff.getReal(),CIoff.getImag());
    	ret.set(CIoff.add(CI).getReal(),CIoff.add(CI).getImag());
    	for (Zweipol Zx:Z) {
    		ret.set(Zx.getBoundsI());
    	}
    	return ret;
    }
    
    
   
    /**
     * status 1 prints the voltage, 2 the current, 3 both, each in two formats chosen by the
     * boolean; nodes without a name print nothing.
     */
    public void print2D(Graphics2D g,int status) {
	if (this.getName().length()>0) {
	    if (status==3 || status==1) {
		g.setColor(Color.BLUE);
		g.drawString("U-"+getName()+" : ", ox,oy+y*15);
		g.drawString(Normreihe.w2s(CU,"V",Boolean.valueOf(true)), ox+70,oy+y*15);
		g.drawString(Normreihe.w2s(CU,"V",Boolean.valueOf(false)), ox+240,oy+y*15);
		y++;
	    }
	    if (status==3 || status==2) {
		g.setColor(Color.RED);
		g.drawString("I-"+getName()+" : ", ox,oy+y*15);
		g.drawString(Normreihe.w2s(CI,"A",Boolean.valueOf(true)), ox+70,oy+y*15);
		g.drawString(Normreihe.w2s(CI,"A",Boolean.valueOf(false)), ox+240,oy+y*15);
		y++;
	    }
	}
    }
    
    
    
    
    /*-------------------------------------------------------------------------------------------
     * 
     * Methoden fuer Schaltung
     * Breite und Hoehe einer Schaltung in Kaestchengroessen
     * 
     *-------------------------------------------------------------------------------------------
     */
    
    
    
    private int Sb1,Sb2,Sh1,Sh2;
    
    /**
     * Computes Sb and Sh bottom-up; children are sized first because composite sizes are built
     * from theirs. Must run before paintS.
     */
    public void calcS(SchaltungsPrintMode printmode) {
	int b=1,h=1; // Breite und Hoehengesamtwert
	 
	switch (type) {
	case Draht: Sb=1;Sh=1;break;
	case Oeffner:
	case Schliesser:
	case KS:
	case LL:
	case LAMP:
	case C: 
	case L: 
	case KLAMMER: 
	case Diode:
	case ZDiode:
	case NTC:
	case PTC:
	case LED:
	case VDR:
	case Z:
	case R: Sb=2;Sh=3;break;
	case UQ:  
	case IQ:  	Sb=1;Sh=3;break;
	case Ampere:
	case Volt:	Sb=1;Sh=2;break;
	case PARALLEL: 
	    for(int i=0; i<Z.size(); i++) { // Z hat size Elemente
		Z.elementAt(i).calcS(printmode);
		if (Z.elementAt(i).getSh()>h) h=Z.elementAt(i).getSh();
		b+=Z.elementAt(i).getSb();
	    }
	    // Two 2x3 resistors in parallel: h = 3+2 = 5 and b = 1+2+2-1 = 4, plus 1 when a voltage
	    // arrow needs the gap after the first branch.
	    h+=2;b--;
	    if (printmode.printParallelpfeile || PaintUPfeil.paint) b++;
	    Sb=b;
	    Sh=h;
	    break;
	case SERIE: 
	    for(int i=0; i<Z.size(); i++) { // Z hat size Elemente
		Z.elementAt(i).calcS(printmode);
		// Two 2x3 resistors in series: b = max(1,2,2) = 2 and h = 1+3+3 = 7; the extra 1 is the
		// gap paintS leaves after the first element.
		if (Z.elementAt(i).getSb()>b) b=Z.elementAt(i).getSb();
		h+=Z.elementAt(i).getSh();
	    }
	    Sb=b;
	    Sh=h;
	    break;
	case BRUECKE:
	    
	    for(int i=0; i<Z.size(); i++) { // Z hat size Elemente
		Z.elementAt(i).calcS(printmode);
	    }
	    // Sb1 and Sb2 are the widths of the rows holding elements 0/1 and 2/3; Sh1 and Sh2 the
	    // lengths of the columns holding 0/2 and 1/3.
	    if (Z.elementAt(0).getSb()>Z.elementAt(1).getSb()) Sb1=Z.elementAt(0).getSb();
	    else Sb1=Z.elementAt(1).getSb();
	
	    if (Z.elementAt(2).getSb()>Z.elementAt(3).getSb()) Sb2=Z.elementAt(2).getSb();
	    else Sb2=Z.elementAt(3).getSb();
	    
	    
	    if (Z.elementAt(0).getSh()>Z.elementAt(2).getSh()) Sh1=Z.elementAt(0).getSh();
	    else Sh1=Z.elementAt(2).getSh();
	    
	    if (Z.elementAt(1).getSh()>Z.elementAt(3).getSh()) Sh2=Z.elementAt(1).getSh();
	    else Sh2=Z.elementAt(3).getSh();

	    // Element 4 is drawn rotated, so its Sh adds to the width and its Sb to the length. With
	    // five 2x3 resistors: Sb = 2+2+3 = 7 and Sh = 3+3+2+2 = 10.
	    Sb=Sb1+Sb2+Z.elementAt(4).getSh();
	    Sh=Sh1+Sh2+Z.elementAt(4).getSb()+2;
	    break;
	}
	// A current arrow takes one more box along the path; a voltage arrow two across it, except for
	// parallel (already counted above) and bridge.
	if (PaintIPfeil.paint) Sh++;
	if (PaintUPfeil.paint) {
		switch (type) {
		case PARALLEL:
		case BRUECKE: break;
		case SERIE: Sb+=2;break;
		default: Sb+=2;break;
		}
	}
    }
    
    
    private static Color C_NAME=Color.red;
    private static Color C_WERT=Color.magenta;
    
    /**
     * Draws the node with its wire node at (x,y), M pixels per box and text rotation w in degrees;
     * colour and font are restored at the end.
     */
    public void paintS(Graphics2D g,int x,int y, int M, SchaltungsPrintMode printmode,int w ) {     // y ist die lage des Leitungsknotens
    	Font font=g.getFont();
    	Color ocolor=g.getColor();
    	// Local copy, so the box used by the current arrow can be subtracted without changing the
    	// stored size.
    	int Sh=this.Sh;
    	if (PaintIPfeil.paint) {
    		g.setColor(Color.black);
    		g.drawLine(x,y,x+M,y);
    		if (PaintIPfeil.printPfeil) {
    			g.setColor(Color.red);
    			// reverse swaps the arrow direction between 20% and 80% of the first box.
    			if (reverse) GO.drawArrow(g,x+8*M/10,y,x+2*M/10,y, "", "",w,false);
    			else GO.drawArrow(g,x+2*M/10,y,x+8*M/10,y, "", "",w,false);
        		if (PaintIPfeil.printname) {
        			GO.paintTextRotInd(g, "I", alternativNameI.length()>0?alternativNameI:name, x+M/2,y+M/2, w, PaintIPfeil.underline || printmode.UIunderline);
        		}
        		if (PaintIPfeil.printwert) {
    				Complex c=getI();
    				String t=new CalcDoubleEinheit(c.getAbs(),"A").toString(new PrintPrecision(3));
        			// or counts quarter turns of the text; the value moves M/2 to the right when
        			// or is odd and M/2 down when even, so w=0 places it at (x+M/2, y+M).
        			int or=(w<0?-w:w)/90;
        			g.setFont(new Font(font.getFamily(), font.getStyle(), M*3/10));
        			if (PaintIPfeil.printname) GO.paintTextRot(g, t, x+M/2+(or%2)*M/2,y+M/2+((or+1)%2)*M/2, w,false);
        			else GO.paintTextRot(g, t, x+M/2,y+M/2, w,false);
        			g.setFont(font);
        		}
    		}
    		x+=M;
    		Sh--;
    	}
    	// Voltage arrow with optional name and value text, placed per node kind.
    	if (PaintUPfeil.paint && PaintUPfeil.printPfeil) {
			Complex c=getU();
			String t=new CalcDoubleEinheit(c.getAbs(),"V").toString(new PrintPrecision(3));
			int or=(w<0?-w:w)/90;
			int r=M/4;
			g.setColor(Color.blue);
			switch (type) {
			case BRUECKE: {
				int y1=y+M*Sb/2;
				GO.drawArrow(g,x+r,y1,x+M*Sh-r,y1,"","",w,false);
				int x1=x;
        		if (PaintUPfeil.printwert && or%2==1) x1=x1-M/2;
        		if (PaintUPfeil.printwert) y1=y1-M;
				if (PaintUPfeil.printname) {
					GO.paintTextRotInd(g, "U", alternativNameU.length()>0?alternativNameU:name, x1+M*Sh/2,y1-M/2, w, PaintUPfeil.underline || printmode.UIunderline);
				}
				if (PaintUPfeil.printwert) {
					g.setFont(new Font(font.getFamily(), font.getStyle(), M*3/10));
					GO.paintTextRot(g, t, x1+M*Sh/2+(or%2)*2*M/3,y1-M/2+((or+1)%2)*2*M/3, w,false);
					g.setFont(font);
				}
			}break;
			case SERIE: {
				int y1=y-M*Sb/2+(M*9/10);
				GO.drawArrow(g,x+r,y1,x+M*Sh-r,y1,"","",w,false);
				int x1=x;
        		if (PaintUPfeil.printwert && or%2==1) x1=x1-M/2;
				if (PaintUPfeil.printname) {
					GO.paintTextRotInd(g, "U", alternativNameU.length()>0?alternativNameU:name, x1+M*Sh/2,y1-M/2, w, PaintUPfeil.underline || printmode.UIunderline);
				}
				if (PaintUPfeil.printwert) {
					g.setFont(new Font(font.getFamily(), font.getStyle(), M*3/10));
					if (PaintUPfeil.printname) GO.paintTextRot(g, t, x1+M*Sh/2+(or%2)*2*M/3,y1-M/2+((or+1)%2)*2*M/3, w,false);
					else GO.paintTextRot(g, t, x1+M*Sh/2,y1-M/2, w,false);
					g.setFont(font);
				}
			}break;
			case PARALLEL: {
				// For parallel the arrow sits in the gap below the first branch that calcS
				// reserved.
				int y1=y-M*Sb/2+Z.get(0).getSb()*M+M;
				GO.drawArrow(g,x+(3*M/2),y1,x+M*Sh-(3*M/2),y1,"","",w,false);
				int x1=x;
        		if (PaintUPfeil.printwert && or%2==1) x1=x1-M/2;
        		if (PaintUPfeil.printwert && or%2==0) y1=y1-M;
				if (PaintUPfeil.printname) {
					GO.paintTextRotInd(g, "U", alternativNameU.length()>0?alternativNameU:name, x1+M*Sh/2,y1-M/2, w, PaintUPfeil.underline || printmode.UIunderline);
				}
				if (PaintUPfeil.printwert) {
					g.setFont(new Font(font.getFamily(), font.getStyle(), M*3/10));
					GO.paintTextRot(g, t, x1+M*Sh/2+(or%2)*2*M/3,y1-M/2+((or+1)%2)*2*M/3, w,false);
					g.setFont(font);
				}
			}break;
			default: {
				int y1=y-M*Sb/2+(M*9/10);
				// Sources point the other way to passive parts, and reverse flips either.
				if (reverse^isActive()) {
					GO.drawArrow(g,x+M*Sh-r,y1,x+r,y1,"","",w,false);
				} else {
					GO.drawArrow(g,x+r,y1,x+M*Sh-r,y1,"","",w,false);
				}
				int x1=x;
        		if (PaintUPfeil.printwert && or%2==1) x1=x1-M/2;
				if (PaintUPfeil.printname) {
					GO.paintTextRotInd(g, "U", alternativNameU.length()>0?alternativNameU:name, x1+M*Sh/2,y1-M/2, w, PaintUPfeil.underline || printmode.UIunderline);
				}
				if (PaintUPfeil.printwert) {
					g.setFont(new Font(font.getFamily(), font.getStyle(), M*3/10));
					GO.paintTextRot(g, t, x1+M*Sh/2+(or%2)*2*M/3,y1-M/2+((or+1)%2)*2*M/3, w,false);
					g.setFont(font);
				}
			}break;
			}
		}
    	Color farbe=Color.BLACK;
		g.setColor(farbe);
		// Component value formatted for the value labels below.
		String s=Normreihe.w2s(BTwert);
		// Half height of the diode and LED symbols.
		int yo=M*3/8;
		switch (type) {
		case UQ : 
			switch (mode) {
			// Style 1: two plates of different height; reverse swaps which side gets the taller
			// plate and the plus mark.
			case 1: 
				if (reverse) {
    		    	g.drawLine(x,y,x+(11*M/8),y);
    		    	g.drawLine(x+(13*M/8),y,x+3*M,y);
    		    	g.drawLine(x+(11*M/8),y-M/2,x+(11*M/8),y+M/2);
    		    	g.drawLine(x+(13*M/8),y-M/8,x+(13*M/8),y+M/8);
    		    	g.setColor(C_NAME);
    		    	g.drawLine(x+M/4+M/2,y-M/4,x+3*M/4+M/2,y-M/4);
    		    	g.drawLine(x+M/2+M/2,y-M/2,x+M/2+M/2,y);
				} else {
    		    	g.drawLine(x,y,x+(11*M/8),y);
    		    	g.drawLine(x+(13*M/8),y,x+3*M,y);
    		    	g.drawLine(x+(13*M/8),y-M/2,x+(13*M/8),y+M/2);
    		    	g.drawLine(x+(11*M/8),y-M/8,x+(11*M/8),y+M/8);
    		    	g.setColor(C_NAME);
    		    	g.drawLine(x+M/4+3*M/2,y-M/4,x+3*M/4+3*M/2,y-M/4);
    		    	g.drawLine(x+M/2+3*M/2,y-M/2,x+M/2+3*M/2,y);
				}
    		    GO.paintTextRot(g, name, x+4*M/2,y+M/2, w);
				break;
			case 2:  
				g.drawLine(x,y,x+M,y);
    		    g.drawLine(x+2*M,y,x+3*M,y);
    		    g.drawOval(x+M,y-M/2,M,M);
    		    GO.paintTextRot(g,  "~", x+3*M/2,y, w);
    		    g.setColor(C_NAME);
    		    GO.paintTextRot(g, name, x+5*M/2,y+M/2, w);
    		    break;
			default:  
				g.drawLine(x,y,x+3*M,y);
    		    g.drawLine(x+2*M,y,x+3*M,y);
    		    g.drawOval(x+M,y-M/2,M,M);
    		    g.setColor(C_NAME);
				if (reverse) {
    		    	g.drawLine(x+M/4,y-M/4,x+3*M/4,y-M/4);
    		    	g.drawLine(x+M/2,y-M/2,x+M/2,y);
				} else {
    		    	g.drawLine(x+M/4+2*M,y-M/4,x+3*M/4+2*M,y-M/4);
    		    	g.drawLine(x+M/2+2*M,y-M/2,x+M/2+2*M,y);
				}
    		    GO.paintTextRot(g, name, x+5*M/2,y+M/2, w);
    		    break;
			}
		    g.setColor(C_WERT);
			// Values are printed only when enabled and the part is not a wanted quantity.
			if (printmode.printWerte && !isgesucht()) GO.paintTextRot(g, s+"V", x+3*M/2,y+(7*M/8), w,true);
			break;
		case IQ:  
			// Circle with a crossing line; the filled triangle points left when reversed and right
			// otherwise.
			if (reverse) {
				g.drawLine(x,y,x+M,y);
				g.drawLine(x+2*M,y,x+3*M,y);
				g.drawLine(x+3*M/2,y-M/2,x+3*M/2,y+M/2);
				g.drawOval(x+M,y-M/2,M,M);
    		    g.setColor(C_NAME);
				g.fillPolygon(
			    		new int[]{x+M/8,x+7*M/8,x+7*M/8}, 
			    		new int[]{y,y-M/8,y+M/8}, 
			    		3);
			} else {
				g.drawLine(x,y,x+M,y);
				g.drawLine(x+2*M,y,x+3*M,y);
				g.drawLine(x+3*M/2,y-M/2,x+3*M/2,y+M/2);
				g.drawOval(x+M,y-M/2,M,M);
    		    g.setColor(C_NAME);
				g.fillPolygon(
			    		new int[]{x+7*M/8+2*M,x+M/8+2*M,x+M/8+2*M}, 
			    		new int[]{y,y-M/8,y+M/8}, 
			    		3);
			}
			GO.paintTextRot(g, name, x+18*M/8,y+M/2, w);
            g.setColor(C_WERT);
			if (printmode.printWerte && !isgesucht()) GO.paintTextRot(g, s+"A", x+3*M/2,y+7*M/8, w,true);
			break;
		case C: 
		{
			int p=5;
			g.drawLine(x,y,x+p*M/8,y);
	    	g.drawLine(x+p*M/8,y-M/2,x+p*M/8,y+M/2);
		    g.drawLine(x+(p+2)*M/8,y-M/2,x+(p+2)*M/8,y+M/2);
		    g.drawLine(x+(p+2)*M/8,y,x+3*M,y);
		    g.setColor(C_NAME);
		    GO.paintTextRot(g, name, x+7*M/4,y+M/3, w,true);
            g.setColor(C_WERT);
			if (printmode.printWerte && !isgesucht()) GO.paintTextRot(g, s, x+7*M/4,y-M/3, w,true);
			break;
		}
		case LAMP:
			
			g.drawLine(x,y,x+M,y);
		    g.drawLine(x+2*M,y,x+3*M,y);
		    // Half of 0.707*M puts the cross ends at 45 degrees on the circle of radius M/2.
		    int w2=(int)(M*0.707*0.5);
		    g.drawLine(x+3*M/2-w2,y-w2,x+3*M/2+w2,y+w2);
		    g.drawLine(x+3*M/2-w2,y+w2,x+3*M/2+w2,y-w2);
		    g.drawOval(x+M,y-M/2,M,M);
		    g.setColor(C_NAME);
	    	GO.paintTextRot(g, name, x+18*M/8,y+M/2, w);
			break;

		case R: 
		case Z: 
		case NTC:
		case PTC:
		case VDR:
			g.drawLine(x,y,x+M/2,y);
		    g.drawRect(x+M/2,y-M/4,2*M,M/2);
		    g.drawLine(x+5*M/2,y,x+3*M,y);
		    g.setColor(C_NAME);
		    GO.paintTextRot(g, name, x+3*M/2,y-1, w,true);
		    g.setColor(C_WERT);
			if (printmode.printWerte && !isgesucht()) {
			    GO.paintTextRot(g, s, x+3*M/2,y+M/2, w,true);
			}
			break;
		case L: 
			g.drawLine(x,y,x+M/2,y);
		    g.drawLine(x+5*M/2,y,x+3*M,y);
		    g.drawArc(x+M/2,y-M/4,M*2/4,M*2/4,0,180);
		    g.drawArc(x+M/2+M*2/4,y-M/4,M*2/4,M*2/4,0,180);
		    g.drawArc(x+M/2+M*4/4,y-M/4,M*2/4,M*2/4,0,180);
		    g.drawArc(x+M/2+M*6/4,y-M/4,M*2/4,M*2/4,0,180);
		    g.setColor(C_NAME);
		    if (printmode.printWerte && !isgesucht()) {
		    	s=s.trim();
			    // Name and value are pushed apart by a quarter of their combined text width so
			    // they sit side by side.
			    int osx=GO.getStringWidth(g, s+"  "+name)/4;
			    GO.paintTextRot(g, name, x+3*M/2-osx,y+M/4, w,true);
			    g.setColor(C_WERT);
			    GO.paintTextRot(g, s, x+3*M/2+osx,y+M/4, w,true);
		    }
		    else GO.paintTextRot(g, name, x+3*M/2,y+M/4, w,true);
			break;
		case LL: 
			g.drawLine(x,y,x+M/2,y);
			g.drawLine(x+5*M/2,y,x+3*M,y);
			g.drawOval(x+M/2,y-M/8,M/4,M/4);
			g.drawOval(x+5*M/2-M/4,y-M/8,M/4,M/4);
			break;
		case Oeffner: 
			g.drawLine(x,y,x+M,y);
		    g.drawLine(x+M,y,x+18*M/8,y+M/4);
		    g.drawLine(x+2*M,y,x+2*M,y+M/3);
		    g.drawLine(x+2*M,y,x+3*M,y);
		    g.setColor(C_NAME);
		    GO.paintTextRot(g, name, x+M,y+M/2,w);
			break;
		case Ampere:
			g.drawLine(x,y,x+M/2,y);
		    g.drawLine(x+3*M/2,y,x+2*M,y);
		    w2=(int)(M*0.707*0.5);
		    g.drawOval(x+M/2,y-M/2,M,M);
		    GO.paintTextRot(g,  "A", x+M,y, w);
		    g.setColor(C_NAME);
		    GO.paintTextRot(g, name, x+14*M/8,y+M/2, w);
			break;
		case Volt:
			g.drawLine(x,y,x+M/2,y);
		    g.drawLine(x+3*M/2,y,x+2*M,y);
		    w2=(int)(M*0.707*0.5);
		    g.drawOval(x+M/2,y-M/2,M,M);
		    GO.paintTextRot(g,  "V", x+M,y, w);
		    g.setColor(C_NAME);
		    GO.paintTextRot(g, name, x+14*M/8,y+M/2, w);
			break;
		case KS: 
			g.drawLine(x,y,x+3*M,y); 
		    g.setColor(C_NAME);
			break;
		case Schliesser:
			g.drawLine(x,y,x+M,y);
		    g.drawLine(x+M,y,x+2*M,y-M/2);
		    g.drawLine(x+2*M,y,x+3*M,y);
		    g.setColor(C_NAME);
		    GO.paintTextRot(g, name, x+M,y+M/2, w);
			break;
		case Draht: 
			g.drawLine(x,y,x+M,y);
			break;
		case BRUECKE: {
		    if (sel) g.drawOval(x-2,y-2,4,4);
			// y is moved by half the bridge width; the terminal wires are drawn back at the
			// original node height.
			y=y+Sb*M/2;
			int ymin=y-Sb*M+Sb2*M/2;
			int ymax=y-Sb1*M/2;
			int xmin=x+M/2;
			int xmax=x+Sh*M-M/2;
		    g.setColor(farbe);

		    g.drawLine(x,y-Sb*M/2,xmin,y-Sb*M/2);
			g.drawLine(xmin,ymin,xmin,ymax);
		    g.drawLine(xmax,y-Sb*M/2,x+Sh*M,y-Sb*M/2);
			g.drawLine(xmax,ymin,xmax,ymax);
		    g.fillOval(xmin-4, y-Sb*M/2-4, 8,8);
		    g.fillOval(xmax-4, y-Sb*M/2-4, 8,8);
		    g.setColor(farbe);
		    // oberer draht
		    g.drawLine(xmin,y-Sb1*M/2,xmin+M/2,y-Sb1*M/2);
		    // Wires fill the gaps between the terminal rails, the two elements of this row and the
		    // middle element's column.
		    g.drawLine(xmin+M/2+Z.elementAt(0).getSh()*M,y-Sb1*M/2,
		    		   xmin+M/2+Sh1*M+Z.elementAt(4).Sb*M,y-Sb1*M/2);
		    g.drawLine(xmin+M/2+Sh1*M+Z.elementAt(4).Sb*M+Z.elementAt(1).getSh()*M,y-Sb1*M/2,
		    		   xmax,y-Sb1*M/2);
		    // untere drahte
		    g.drawLine(xmin,y-Sb*M+Sb2*M/2,xmin+M/2,y-Sb*M+Sb2*M/2);
		    g.drawLine(xmin+M/2+Z.elementAt(2).getSh()*M,y-Sb*M+Sb2*M/2,
		    		   xmin+M/2+Sh1*M+Z.elementAt(4).Sb*M,y-Sb*M+Sb2*M/2);
		    g.drawLine(xmin+M/2+Sh1*M+Z.elementAt(4).Sb*M+Z.elementAt(3).getSh()*M,y-Sb*M+Sb2*M/2,
		    		   xmax,y-Sb*M+Sb2*M/2);
		    
		    // senkrechter draht
		    g.drawLine(xmin+M/2+Sh1*M+Z.elementAt(4).Sb*M/2,y-Sb1*M/2,
			    		   xmin+M/2+Sh1*M+Z.elementAt(4).Sb*M/2,y-(Sb-Z.elementAt(4).Sh)*M/2);
		    g.drawLine(xmin+M/2+Sh1*M+Z.elementAt(4).Sb*M/2,y-Sb*M+(Sb-Z.elementAt(4).Sh)*M/2,
		    		   xmin+M/2+Sh1*M+Z.elementAt(4).Sb*M/2,y-Sb*M+Sb2*M/2);

		    g.fillOval(xmin+M/2+Sh1*M+Z.elementAt(4).Sb*M/2-4, y-Sb1*M/2-4, 8,8);
		    g.fillOval(xmin+M/2+Sh1*M+Z.elementAt(4).Sb*M/2-4, y-Sb*M+Sb2*M/2-4, 8,8);
			Z.elementAt(0).paintS(g,xmin+M/2,y-Sb1*M/2,M,printmode,w);
			Z.elementAt(1).paintS(g,xmin+M/2+Sh1*M+Z.elementAt(4).Sb*M,y-Sb1*M/2,M,printmode,w);
			Z.elementAt(2).paintS(g,xmin+M/2,y-Sb*M+Sb2*M/2,M,printmode,w);
			Z.elementAt(3).paintS(g,xmin+M/2+Sh1*M+Z.elementAt(4).Sb*M,y-Sb*M+Sb2*M/2,M,printmode,w);
			for(int i=0; i<Z.size(); i++) {
				Z.elementAt(i).or=this.or;
				Z.elementAt(i).Sox=Sox;
				Z.elementAt(i).Soy=Soy;
			}
			{
				// The middle element's absolute origin is its local anchor rotated by the current
				// quarter turns, e.g. or=1 maps (ix,iy) to (Sox+iy, Soy-ix).
				int ix=xmin+M/2+Sh1*M+Z.elementAt(4).Sb*M/2;
				int iy=y-(Sb-Z.elementAt(4).Sh)*M/2;
				Z.elementAt(4).or=this.or+1;
				if(or%4==0) {Z.elementAt(4).Sox=Sox+ix; Z.elementAt(4).Soy=Soy+iy;}
				if(or%4==1) {Z.elementAt(4).Sox=Sox+iy; Z.elementAt(4).Soy=Soy-ix;}
				if(or%4==2) {Z.elementAt(4).Sox=Sox-ix; Z.elementAt(4).Soy=Soy-iy;}
				if(or%4==3) {Z.elementAt(4).Sox=Sox-iy; Z.elementAt(4).Soy=Soy+ix;}
				
			    int tlx=xmin+M/2+Sh1*M+Z.elementAt(4).Sb*M/2;
			    int tly=y-(Sb+Z.elementAt(4).Sh)*M/2;
			    // Rotation is undone before the translation, in reverse order, so drawing after
			    // this block is not rotated; w-90 keeps the element's text upright.
			    g.translate(tlx,tly);
				g.rotate(Math.PI/2.0);
				Z.elementAt(4).paintS(g, 0, 0, M, printmode,w-90);
				g.rotate(-Math.PI/2.0);
			    g.translate(-tlx,-tly);
			}
			break;
		}
		case SERIE:
			if (sel) {
				g.drawOval(x-2,y-2,4,4);
			}
		    // Wire across the gap after the first element, matching the extra box calcS added.
		    g.drawLine(x+Z.elementAt(0).getSh()*M,y,x+(Z.elementAt(0).getSh()+1)*M,y);
		    if (sel) g.setColor(Color.BLACK);
		    else g.setColor(Color.RED);
		    if (printmode.printSerienpfeile) {
		    	GO.drawArrow(g,x+(Z.elementAt(0).getSh()*10+2)*M/10,y,x+(Z.elementAt(0).getSh()*10+8)*M/10,y,"U",name,w,false);
		    }
		    // Children are placed end to end along x by their Sh; only the first is followed by
		    // the extra box.
		    for(int i=0; i<Z.size(); i++) {
		    	Z.elementAt(i).paintS(g,x,y,M,printmode,w);
		    	if (i==0) x+=M;
		    	x+=Z.elementAt(i).getSh()*M;

				Z.elementAt(i).or=this.or;
				Z.elementAt(i).Sox=Sox;
				Z.elementAt(i).Soy=Soy;
			}
			break;
		case PARALLEL: {
			// ymin and ymax are the centres of the first and last branch, where the two vertical
			// rails end.
			int ymin=y-getSb()*M/2 +Z.elementAt(0).getSb()*M/2;
			int ymax=y+getSb()*M/2 -Z.elementAt(Z.size()-1).getSb()*M/2;
			int xmin=x+M/2;
			int xmax=x+Sh*M-M/2;
			if (sel) g.drawOval(x-3,y-3,6,6);
		    g.setColor(farbe);
		    g.drawLine(x, y, xmin, y);
	    	g.drawLine(xmin,ymin,xmin,ymax);
		    g.drawLine(xmax, y, x+Sh*M, y);
		    g.drawLine(xmax,ymin,xmax,ymax);
		    g.fillOval(xmin-4, y-4, 8,8);
		    g.fillOval(xmax-4, y-4, 8,8);
			int yb;
			// y now marks the top edge; each branch is centred in its own band of Sb*M.
			y=y-getSb()*M/2;
		    for(int i=0; i<Z.size(); i++) {
		    	yb=y+Z.elementAt(i).getSb()*M/2;
		    	g.setColor(farbe);
		    	// Junction dots only on inner branches; the outer ones meet the rail ends.
		    	if (i>0 && i<Z.size()-1) {
		    			g.fillOval(xmin-3, yb-3, 6,6);
		    			g.fillOval(xmax-3, yb-3, 6,6);
		    	}
		    	g.drawLine(xmin, yb, xmin+M/2,yb);
			    g.drawLine(xmin+M/2+Z.elementAt(i).getSh()*M, yb, xmax,yb);
		    	Z.elementAt(i).paintS(g,xmin+M/2,yb,M,printmode,w);
		    	y+=Z.elementAt(i).getSb()*M;
		    	// After the first branch, one box is reserved for the voltage arrow when calcS
		    	// reserved it.
		    	if (i==0) {
		    		yb=y+(9*M/10);
		    		g.setColor(Color.BLUE);
		    		if (printmode.printParallelpfeile) GO.drawArrow(g,xmin+M/2,yb,xmax-M/2,yb,"U",name,w,false);
		    		if (printmode.printParallelpfeile || PaintUPfeil.paint) y+=M;
		    	}
					Z.elementAt(i).or=this.or;
					Z.elementAt(i).Sox=Sox;
					Z.elementAt(i).Soy=Soy;
			}
			break;
		}
		case KLAMMER:
			// unsichtbar
			break;
		case Diode:
		case ZDiode:
			// A Zener diode adds a short bent tip on the bar, on the side that depends on reverse.
			if (type==ZPType.ZDiode) {
				if (reverse) {
					g.drawLine(x+M,y-yo,x+M+M/4,y-yo);
				} else {
					g.drawLine(x+2*M,y+yo,x+2*M-M/4,y+yo);
				}
			}
			// The polyline traces wire, triangle and bar in one stroke; reverse mirrors the
			// symbol.
			if (reverse) {
				int[] lx={x+3*M,x+2*M,x+2*M,  x+M,x+2*M,x+2*M,  x+M,x+M,x+M,  x+M,x};
    		    int[] ly={    y, y,  y-yo,    y,y+yo ,  y,    y,y-yo,y+yo,    y,y};
    		    g.drawPolyline(lx, ly, lx.length);
			} else {
				int[] lx={x,x+M,x+M,  x+2*M,  x+M,x+M,x+2*M,  x+2*M,x+2*M,  x+2*M,x+3*M};
    		    int[] ly={y,  y,  y-yo,    y,y+yo ,  y,  y,  y-yo,  y+yo,    y,  y};
    			g.drawPolyline(lx, ly, lx.length);
			}
		    g.setColor(C_NAME);
		    GO.paintTextRot(g, name, x+3*M/2,y+(5*M/8),w,true);
			break;
		case LED:
			if (reverse) {
				int[] lx={x+3*M,x+2*M,x+2*M,  x+M,x+2*M,x+2*M,  x+M,x+M,x+M,  x+M,x};
    		    int[] ly={    y, y,  y-yo,    y,y+yo ,  y,    y,y-yo,y+yo,    y,y};
    		    g.drawPolyline(lx, ly, lx.length);
    		    // Two small emission arrows beside the diode symbol.
    		    for (int i=0; i<2; i++) {
        			{
        				int x1=x+3*M-(3*4*M/8)-i*M/6;
        				int y1=y+(2*M/8)-(i-1)*M/6;
        				int[] lx1={x1,x1-M/4,x1-M/4+M/8,  x1-M/4  ,x1-M/4+M/12};
        				int[] ly1={  y1,y1+M/4,y1+M/4-M/15,  y1+M/4,y1+M/4-M/8};
        				g.drawPolyline(lx1, ly1, lx1.length);
        			}
    		    }
			} else {
				int[] lx={x,x+M,x+M,  x+2*M,  x+M,x+M,x+2*M,  x+2*M,x+2*M,  x+2*M,x+3*M};
    		    int[] ly={y,  y,  y-yo,    y,y+yo ,  y,  y,  y-yo,  y+yo,    y,  y};
    			g.drawPolyline(lx, ly, lx.length);
    		    for (int i=0; i<2; i++) {
        			{
        				int x1=x+(3*4*M/8)+i*M/6;
        				int y1=y-2*M/8+(i-1)*M/6;
        				int[] lx1={x1,x1+M/4,x1+M/4-M/8,  x1+M/4  ,x1+M/4-M/12};
        				int[] ly1={y1,y1-M/4,y1-M/4+M/15,  y1-M/4,y1-M/4+M/8};
        				g.drawPolyline(lx1, ly1, lx1.length);
        			}
    		    }
		    
			}
		    g.setColor(C_NAME);
		    GO.paintTextRot(g, name, x+5*M/8,y+(5*M/8),w);
			break;
		}
		// For these kinds the selection dot is drawn at the node position.
		if (type==ZPType.C || type==ZPType.R || type==ZPType.L || type==ZPType.KS || type==ZPType.LL) {
		    g.setColor(farbe);
		    if (sel) g.drawOval(x-2,y-2,4,4);
		}
		g.setColor(ocolor);
        g.setFont(font);
    	
    	
    }
    public void paintSel(Graphics2D g,int x,int y) {
	if (sel) {
	    g.setColor(Color.BLACK);
	    g.drawRect(x,y,200,78);
	    x+=2;y+=12;
	    g.drawString(getName()+":", x, y);
	    g.setColor(Color.BLUE);
	    g.drawString("U-"+getName()+"="+Normreihe.w2s(CU,"V",Boolean.valueOf(true)), x,y+10);
	    g.drawString("U-"+getName()+"="+Normreihe.w2s(CU,"V",Boolean.valueOf(false)), x,y+20);
	    g.setColor(Color.RED);
	    g.drawString("I-"+getName()+"="+Normreihe.w2s(CI,"A",Boolean.valueOf(true)), x,y+30);
	    g.drawString("I-"+getName()+"="+Normreihe.w2s(CI,"A",Boolean.valueOf(false)), x,y+40);
	    g.setColor(Color.decode("0x009000"));
	    g.drawString("Z-"+getName()+"="+Normreihe.w2s(CZg,"Ohm",Boolean.valueOf(true)), x,y+50);
	    g.drawString("Z-"+getName()+"="+Normreihe.w2s(CZg,"Ohm",Boolean.valueOf(false)), x,y+60);
	} else {
	    for(int i=0; i<Z.size(); i++) {
		Z.elementAt(i).paintSel(g,x,y);
	    }
	    }
    }
    public void unsel() {
        sel=false;
	for(int i=0; i<Z.size(); i++) {
	    Z.elementAt(i).unsel();
	}
    }
    
    /**
     * Keeps what is selected: a selected node is returned whole, unselected children are removed,
     * and a node left with one child is replaced by it. ZM.alter is set whenever something is
     * removed or kept whole.
     */
    public Zweipol delete(Zweipol ZM) {
	if (sel) {
	    ZM.alter=true;
	    return this;
	}
	// Iterates backwards so removals do not shift indices still to be visited.
	for(int j=Z.size()-1; j>=0; j--) {
	    if (!Z.elementAt(j).sel) {
		Z.removeElementAt(j); ZM.alter=true;
	    }
	}
	if (Z.size()==1) return Z.elementAt(0);
	for(int j=0; j<Z.size(); j++) {
	    Z.setElementAt(Z.elementAt(j).delete(ZM), j);
	}
	return this;
    }
    
    /**
     * Replaces each ZPKlammer by its child, recursively, and returns the new root of this subtree.
     */
    public Zweipol delKlammern() {
    	if (this instanceof ZPKlammer) return Z.get(0).delKlammern();
		for(int i=0; i<Z.size(); i++) Z.set(i, Z.get(i).delKlammern());
		return this;
    }

	public Zweipol reduceDraht() {
		return this;
	}
	
	public Zweipol reduceSerPar() {
		return this;
	}

	/**
	 * Only indexed parts can be wanted quantities.
	 */
	public boolean isgesucht() {
		if (this instanceof ZPObjektVariable)
			return ((ZPObjektVariable) this).isGesucht();
		else
			return false;
	}
	
	/**
	 * Depth-first search, parent before children; returns the first node with the name or null.
	 */
	public Zweipol getZweipol(String name) {
		if (name.equals(this.name)) return this;
		for (Zweipol zx : Z) {
			Zweipol zy = zx.getZweipol(name);
			if (zy != null)
				return zy;
		}
		return null;
	}

	/**
	 * Entry 0 is skipped; each other entry is a comma list of arrow settings. Each matched value
	 * replaces the arrow with a fresh PaintPfeil: "?" hides the name, "_" underlines, "!" prints
	 * the value, "/" flips. A value starting with "U" sets the voltage arrow, "I" the current
	 * arrow; unknown names are ignored.
	 */
	public void setSchaltungsParameter(String[] params) {
		for (int i = 1; i < params.length; i++) {
			String param = params[i];
			String[] werte=param.split(",");
			for (String wert : werte) {
				Matcher m;
				if ((m = ZPnamePattern.matcher(wert)).find()) {
					String nam = m.group("name");
					String pars = m.group("par");
					PaintPfeil show = new PaintPfeil(true);
					if (pars.contains("?"))
						show.printname = false;
					if (pars.contains("_"))
						show.underline = true;
					if (pars.contains("!"))
						show.printwert = true;
					if (pars.contains("/"))
						show.ZDflip = true;
					Zweipol zx = getZweipol(nam);
					if (zx != null) {
						if (wert.startsWith("U")) {
							zx.PaintUPfeil = show;
						}
						if (wert.startsWith("I")) {
							zx.PaintIPfeil = show;
						}
					}
				}
			}
		}
	}
}
