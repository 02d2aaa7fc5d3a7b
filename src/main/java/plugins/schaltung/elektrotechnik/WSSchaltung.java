/*
 * Wraps a circuit for the AC scheme. Numeric work (impedance at a frequency, voltage and current
 * bounds, transfer function, phasor diagram and its visibility) is passed on to the top-level
 * two-poles Z, the first of them, or the reduced two-pole ZpRed, and only when the circuit is a
 * two-pole. calcZ keeps the frequency so that getF can return it. getMaxima builds a Maxima
 * command string that solves the circuit in Laplace mode and derives, for each unknown, the
 * complex value with its magnitude, angle and parts. From matching voltage and current unknowns it
 * also derives apparent, active and reactive power.
 */
package plugins.schaltung.elektrotechnik;

import at.letto.math.Werte;
import at.letto.math.complex.Transfer;
import at.letto.math.parser.Element;

import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.Vector;

import plugins.schaltung.zweipol.ZPObjektVariable;
import plugins.schaltung.zweipol.ZPSerie;
import plugins.schaltung.zweipol.Zweipol;

/** realisiert alle im Wechselstromschema benötigten Schaltungseigenschaften */
public class WSSchaltung extends Schaltung implements CalcableWS {

    /**
     * Set only by calcZ, so it stays 0.0 until the first calculation.
     */
    private double f;     // Frequenz für Berechungen im Wechselstromschema


    public WSSchaltung (Element e) throws Exception {
        super (e);
    }

    /** Frequenz der letzten Berechnung */
    public double getF() { return f;}
    /** aktuelle ZSpannung als Parameter U für den Endzweipol setzen */
    public void setU(double U) {
        // Ignored when the circuit is not a two-pole.
        if (isZweipol())  Z.get(0).setU(U);
    }
    /** aktueller Zstrom als Parameter I für den Endzweipol setzen */
    public void setI(double I) {
        if (isZweipol())  Z.get(0).setI(I);
    }

    @Override
    public void calcBauteilListe(Vector<Zweipol> ZP) {
        for (Zweipol zx:Z) zx.calcBauteilListe(ZP);
    }

    /** berechart für den gesamten Zweipol den Wechselstrom-widerstand (Impedanz) inkl Werteberücksichtigung  */
    @Override
    public void calcZBR() {
        // Each top-level two-pole computes its own impedance and handles its values itself.
        for (Zweipol zx:Z)
            zx.calcZBR();
    }
    /** berehchen den Wechselstromwiderstand des gesamten Zweipols*/
    @Override
    public void calcZ(double f) {
        // Stored before the two-poles are updated, so getF reports the frequency of the most
        // recent calcZ call.
        this.f=f;
        for (Zweipol zx:Z)
            zx.calcZ(f);
    }
    /** schaltet alle Zweipolgrößen (Spannungen und ZStrom auf 0)  */
    @Override
    public void calcOff() {
        if (isZweipol()) Z.get(0).calcOff();
    }
    /** Spannungswerte der Schaltung */
    @Override
    public Bounds getBoundsU() {
        // A circuit that is not a two-pole reports zero bounds.
        if (isZweipol())    return Z.get(0).getBoundsU();
        return new Bounds(0.0,0.0);
    }
    /** Stromwerte der Schaltung*/
    @Override
    public Bounds getBoundsI() {
        if (isZweipol())    return Z.get(0).getBoundsI();
        return new Bounds(0.0,0.0);
    }

    /** gibt bei komplexen funktionen die Übertragungsfunktion zurück*/
    @Override
    public Transfer getTransferFunction(String param) {
        // Only a two-pole yields a transfer function, and every other case returns null.
        if (isZweipol()) {
            return Z.get(0).getTransferFunction(param);
        } else if (isVierpol() || !isVierpolAbgeschlossen()) {
            return null;
        } else {
            return null;
        }
    }

    @Override
    public void paintZeigerdiagramm(Graphics2D g,int x, int y, double MU, double MI, boolean text, ZEIGERDIAGRAMMMODE mode) {
        if (isZweipol()) {
            // Draws the reduced two-pole ZpRed, not the list Z.
            ZpRed.paintZeigerdiagramm(g, x, y, MU, MI, text,mode);
        } else if (isVierpol() || !isVierpolAbgeschlossen()) {

        } else {

        }
    }

    @Override
    public void ZeigerdiagrammSichtbarkeit(Hashtable<String,String> sicht){
        if (isZweipol()) {
            ZpRed.ZeigerdiagrammSichtbarkeit(sicht);
            // With no visibility table and a series at the top, the series takes the current label
            // and arrow flags of its first element, and that element's label is switched off, so
            // the current is not printed twice.
            if (sicht==null && ZpRed instanceof ZPSerie) {
                ZpRed.PrintI = ZpRed.getZVect().get(0).PrintI;
                ZpRed.PaintIPfeil = ZpRed.getZVect().get(0).PaintIPfeil;
                ZpRed.getZVect().get(0).PrintI=false;
            }
        } else if (isVierpol() || !isVierpolAbgeschlossen()) {

        } else {

        }
    }

    public void ZeigerdiagrammSetSichtbarkeit(Hashtable<String,String> sicht){
        if (isZweipol()) {
            ZpRed.ZeigerdiagrammSetSichtbarkeit(sicht);
        } else if (isVierpol() || !isVierpolAbgeschlossen()) {

        } else {

        }
    }



    /** ************************************************************************************************
     * maxima Lösung für Schaltung im Wechselstromschema */
    @Override
    public String getMaxima() {
        // s is assigned later, once the solve block is built.
        String s,ret = "declare(s,complex)$";
        // GSMode immer LAPLACE
        GSMODE gsmode = GSMODE.LAPLACE;

        Vector<String> GS = new Vector<String>();
        Vector<String> LV = new Vector<String>();

        // Stammknoten abgreifen
        // alle Gleichungssystem zusammenfassen
        for (Zweipol zp:Z) {
            GS.addAll(zp.getMaximaGSVect(GSMODE.LAPLACE));
            LV.addAll(zp.getLoesungsVektor(GSMODE.LAPLACE,""));
        }
        // Bauteilvariablen setzen
        for (Zweipol zx:getBauteilListe()) {
            if (zx instanceof ZPObjektVariable) {
                ZPObjektVariable zo = (ZPObjektVariable)zx;
                if (zo.getFixwert()!=null) {
                    ret += zx.getOriginName()+":"+ Werte.parseWert(zo.getFixwert());
                    ret += "$";
                }
            }
        }

        // Unbekannte hervorheben
        getMaximaVect(GS,LV,gsmode);

        // jetzt Berechnungen serviceorienteirt durchführen
        // Zweipolgrößen
        ret += "kill("+killLV(LV)+")";
        ret += "$GS:"+maximaGS(GS);
        ret += "$LV:"+maximaLV(LV);
        ret += "$L:solve(GS,LV)";
        ret += maximaLoesung(LV, "L");
        // Substitutes s = j·2πf so each Laplace result becomes a phasor at frequency f.
        s="s=%i*2*%pi*f";

        if (isZweipol()) {
            ret += "$Zges:Ue/Ie";
            ret += "$cZges:cRectform(ratsimp(ev(Zges," + s + ")))";
            ret += "$absZges:cAbs(cZges)$argZges:cArg(cZges)$reZges:cRe(cZges)$imZges:cIm(cZges)";
            // For circuits that are not LC, Rges is the same Ue/Ie ratio.
            if (!isLC()) ret += "$Rges:Ue/Ie";
        }
        for (String l:LV) {
            ret += "$c"+l+":ratsimp(ev("+l+","+s+"))";
            ret += "$abs"+l+":cAbs(c"+l+")$arg"+l+":cArg(c"+l+")";
            ret += "$re"+l+":cRe(c"+l+")$im"+l+":cIm(c"+l+")";
        }

        // Maps a name suffix to flags [voltage unknown exists, current unknown exists], e.g. UR1
        // and IR1 in LV give R1 → {true, true}.
        Hashtable<String,boolean[]> parts = new Hashtable<>();
        for (String l:LV) {
            // A one-letter name has no suffix and cannot be paired.
            if (l.length()>1) {
                boolean[] b;
                String s1 = l.substring(1);
                if (l.startsWith("U")) {
                    b = new boolean[]{true, false};
                    // An existing entry is reused so the flag set by the other letter survives.
                    if (parts.containsKey(s1)) b = parts.get(s1);
                    b[0] = true;
                    parts.put(s1, b);
                }
                if (l.startsWith("I")) {
                    b = new boolean[]{false, true};
                    if (parts.containsKey(s1)) b = parts.get(s1);
                    b[1] = true;
                    parts.put(s1, b);
                }
            }
        }
        // Hashtable key order is not defined, so the power statements can come out in any order.
        for (String s1:parts.keySet()) {
            // Suffixes starting with LL, KS or Br get no power quantities.
            if (s1.startsWith("LL") || s1.startsWith("KS") || s1.startsWith("Br")) {}
            else {
                // S = U·conj(I): the magnitude gives S, the angle gives argS, the real part gives
                // P and the imaginary part gives Q.
                if (parts.get(s1)[0] && parts.get(s1)[1]) {
                    ret += "$cS" + s1 + ":cU" + s1 + "*cConjugate(cI" + s1 + ")";
                    ret += "$S" + s1 + ":cAbs(cS" + s1 + ")";
                    ret += "$argS" + s1 + ":cArg(cS" + s1 + ")";
                    ret += "$P" + s1 + ":cRe(cS" + s1 + ")";
                    ret += "$Q" + s1 + ":cIm(cS" + s1 + ")";
                } else if (s1.startsWith("Q")) {
                    if (parts.get(s1)[0]) {
                        ret += "$cS" + s1 + ":cU" + s1 + "*cConjugate(I" + s1 + ")";
                        ret += "$S" + s1 + ":cAbs(cS" + s1 + ")";
                        ret += "$argS" + s1 + ":cArg(cS" + s1 + ")";
                        ret += "$P" + s1 + ":cRe(cS" + s1 + ")";
                        ret += "$Q" + s1 + ":cIm(cS" + s1 + ")";
                    } else if (parts.get(s1)[1]) {
                        ret += "$cS" + s1 + ":U" + s1 + "*cConjugate(cI" + s1 + ")";
                        ret += "$S" + s1 + ":cAbs(cS" + s1 + ")";
                        ret += "$argS" + s1 + ":cArg(cS" + s1 + ")";
                        ret += "$P" + s1 + ":cRe(cS" + s1 + ")";
                        ret += "$Q" + s1 + ":cIm(cS" + s1 + ")";
                    }
                }
            }
        }

        // The result is only the command text and is not evaluated here.
        return ret;

    }

}
