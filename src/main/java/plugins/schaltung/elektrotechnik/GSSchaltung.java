/*
 * Builds one Maxima command string that solves the circuit in the group scheme. The equations and
 * unknowns of every top-level two-pole in Z are collected for Laplace and DC mode, and also for
 * the NP, INF and switched-Laplace modes when the circuit has switches. Each set passes through
 * getMaximaVect and is then written as a kill/GS/LV/solve block. Fixed component values come
 * before the blocks, and derived impedance and phasor quantities come after them. Statements are
 * joined with "$".
 */
package plugins.schaltung.elektrotechnik;

import at.letto.math.Werte;
import at.letto.math.parser.Element;

import java.util.Vector;

import plugins.schaltung.zweipol.ZPObjektVariable;
import plugins.schaltung.zweipol.Zweipol;

/** realisiert alle im Grupppenschema benötigten Schaltungseigenschaften
 */
public class GSSchaltung extends Schaltung implements CalcableGS {

    public GSSchaltung(Element e) throws Exception {
        super(e);
    }

    @Override
    public void calcBauteilListe(Vector<Zweipol> ZP) {
        // Each top-level two-pole appends its own components into the shared vector ZP.
        for (Zweipol zx:Z) zx.calcBauteilListe(ZP);
    }

    /** maxima Lösung für Schaltung im Gruppenschema */
    @Override
    public String getMaxima() {
        // The string ends with "$" so the next appended statement needs no separator of its own.
        String ret = "declare(s,complex)$";
        // Cached because it decides both the dcUe alias and whether the complex, magnitude and
        // angle quantities are emitted.
        final boolean isLC = isLC();  // für Laplace oder AP
        // Only the test numberSwitches>0 is used: it gates both collecting and emitting the three
        // switch modes.
        int numberSwitches = numberSwitches();   // Anzahl der Umschalter
        // GS sind die Gleichungssystem und Lösungsvektor nur für Laplace
        // GSAP sind die Gleichungssysteme und Lösungsvektor in der AP
        // GSNP sind die Gleichungssysteme und Lösungsvektor in der NP
        // GSS sind die Gleichungssysteme und Lösungsvektor für Laplace mit Schaltern
        //
        Vector<String> GS = new Vector<>();
        Vector<String> LV = new Vector<>();

        Vector<String> GSAP   = new Vector<>();      // Gleichungssystem AP
        Vector<String> LVAP   = new Vector<>();      // Lösungsvektor AP
        Vector<String> GSNP   = new Vector<>();      // NP
        Vector<String> LVNP   = new Vector<>();
        Vector<String> GSINF  = new Vector<>();      // INF
        Vector<String> LVINF  = new Vector<>();
        Vector<String> GSS    = new Vector<>();      // Laplace mit Schaltern
        Vector<String> LVS    = new Vector<>();

        // Stammknoten abgreifen
        // alle Gleichungssystem zusammenfassen
        for (Zweipol zp : Z) {
            // Equations and unknowns are appended two-pole by two-pole, so GS and LV keep the same
            // order of contributors.
            GS.addAll(zp.getMaximaGSVect(GSMODE.LAPLACE));
            LV.addAll(zp.getLoesungsVektor(GSMODE.LAPLACE,""));
            GSAP.addAll(zp.getMaximaGSVect(GSMODE.DC));
            LVAP.addAll(zp.getLoesungsVektor(GSMODE.DC,""));
            // Without switches the NP, INF and switched-Laplace vectors stay empty and are never
            // written out.
            if (numberSwitches>0) {
                GSNP.addAll(zp.getMaximaGSVect(GSMODE.SWITCH_NULL_PLUS));
                LVNP.addAll(zp.getLoesungsVektor(GSMODE.SWITCH_NULL_PLUS, ""));
                GSINF.addAll(zp.getMaximaGSVect(GSMODE.SWITCH_INF));
                LVINF.addAll(zp.getLoesungsVektor(GSMODE.SWITCH_INF, ""));
                GSS.addAll(zp.getMaximaGSVect(GSMODE.SWITCH_LAPLACE));
                LVS.addAll(zp.getLoesungsVektor(GSMODE.SWITCH_LAPLACE, ""));
            }
        }
        // Unbekannte hervorheben
        getMaximaVect(GS,LV,GSMODE.LAPLACE);
        // Each mode's equation and unknown vectors go through getMaximaVect with their own mode
        // before they are rendered below.
        getMaximaVect(GSAP,LVAP,GSMODE.DC);
        if (numberSwitches>0){
            getMaximaVect(GSNP,LVNP,GSMODE.SWITCH_NULL_PLUS);
            getMaximaVect(GSINF,LVINF,GSMODE.SWITCH_INF);
            getMaximaVect(GSS,LVS,GSMODE.SWITCH_LAPLACE);
        }

        // Bauteilvariablen setzen
        for (Zweipol zx:getBauteilListe()) {
            // Only component variables that carry a fixed value become Maxima assignments, e.g. a
            // variable R1 gives "R1:" followed by the parsed value and "$".
            if (zx instanceof ZPObjektVariable) {
                ZPObjektVariable zo = (ZPObjektVariable)zx;
                if (zo.getFixwert()!=null) {
                    ret += zx.getOriginName()+":"+Werte.parseWert(zo.getFixwert());
                    ret += "$";
                }
            }
        }

        // ***************************  LAPLACE *****************************
        ret += "kill("+killLV(LV)+")";
        ret += "$GS:"+maximaGS(GS);
        ret += "$LV:"+maximaLV(LV);
        // The solution list is stored as L, and maximaLoesung appends the statements that take the
        // single unknowns from it.
        ret += "$L:solve(GS,LV)";
        ret += maximaLoesung(LV, "L");
        // The switch blocks below set npUe, infUe and sUe from dcUe.
        if (!isLC) ret += "$dcUe:Ue";
        // ***************************  AP *****************************
        ret += "$kill("+killLV(LVAP)+")";
        ret += "$GSAP:"+maximaGS(GSAP);
        ret += "$LVAP:"+maximaLV(LVAP);
        ret += "$LAP:solve(GSAP,LVAP)";
        ret += maximaLoesung(LVAP, "LAP");
        // ***************************  NP  UND INF*****************************
        // wenn Schalter vorhanden sind, dann auch NP und INF rechnen
        if (numberSwitches>0){
            ret += "$npUe:dcUe";
            ret += "$infUe:dcUe";
            ret += "$sUe:dcUe";

            ret += "$kill(" + killLV(LVNP) + ")";
            ret += "$GSNP:" + maximaGS(GSNP);
            ret += "$LVNP:" + maximaLV(LVNP);
            ret += "$LNP:solve(GSNP,LVNP)";
            ret += maximaLoesung(LVNP, "LNP");

            ret += "$kill("+killLV(LVINF)+")";
            ret += "$GSINF:"+maximaGS(GSINF);
            ret += "$LVINF:"+maximaLV(LVINF);
            ret += "$LINF:solve(GSINF,LVINF)";
            ret += maximaLoesung(LVINF, "LINF");

            ret += "$kill("+killLV(LVS)+")";
            ret += "$GSS:"+maximaGS(GSS);
            ret += "$LVS:"+maximaLV(LVS);
            ret += "$LS:solve(GSS,LVS)";
            ret += maximaLoesung(LVS, "LS");
        }

        // Substitutes s = j·2πf so the Laplace results can be evaluated as phasors at frequency f.
        String s="s=%i*2*%pi*f";
        // jetzt Berechnungen serviceorientiert durchführen
        // Zweipolgrößen
        if (isZweipol()) {
            // The total impedance is the ratio of the overall voltage and current unknowns, and
            // Rges is the same ratio in DC mode.
            ret += "$Zges:Ue/Ie";
            if (isLC) {
                ret += "$cZges:cRectform(ratsimp(ev(Zges,"+s+")))";
                ret += "$absZges:cAbs(cZges)$argZges:cArg(cZges)$reZges:cRe(cZges)$imZges:cIm(cZges)";
            }
            ret += "$Rges:dcUe/dcIe";
        }
        if (isLC) {
            // For an unknown such as UR1 this emits cUR1, absUR1, argUR1, reUR1 and imUR1.
            for (String l : LV) {
                ret += "$c"+l+":ratsimp(ev("+l+","+s+"))";
                ret += "$abs"+l+":cAbs(c"+l+")$arg"+l+":cArg(c"+l+")";
                ret += "$re"+l+":cRe(c"+l+")$im"+l+":cIm(c"+l+")";
            }
        }

        return ret;
    }
}
