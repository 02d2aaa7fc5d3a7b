// Replacement for the unavailable library class at.letto.math.calculate.CalcNumerical: written from its callers.
package at.letto.math.calculate;

import at.letto.math.Werte;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

/** Zahlenwert, ohne ({@link CalcNumber}) oder mit Einheit ({@link CalcPhysical}). */
public abstract class CalcNumerical extends CalcErgebnis {

    /**
     * berechnet einen Ausdruck ohne Variable, z.B. "12mA", "3+4j", "1/3", "2*pi*50Hz"
     * @return das Ergebnis, oder null wenn der Text nicht gelesen werden kann oder keine Zahl ergibt
     */
    public static CalcErgebnis parse(String s) {
        CalcErgebnis e = Calculate.calculate(s, null,
                new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.EQUALS).setSymbolicMode(false));
        return e instanceof CalcNumerical ? e : null;
    }

    @Override public boolean isNumeric() { return true; }

    @Override public boolean isNull() { return toComplex().isnull(); }

    /** die Einheit, in der ausgegeben wird: Zieleinheit, sonst die eigene mit technischem Präfix, null ohne Einheit */
    static Einheit anzeigeEinheit(double siBetrag, Einheit eigene, ZielEinheit ze) {
        Einheit ziel = ze == null ? null : ze.getEinheit();
        boolean ohne = eigene == null || eigene.isEins();
        if (ziel != null && (ohne || ziel.equalsDimension(eigene.getRechenEinheit()))) return ziel;
        if (ohne) return null;
        if (eigene.isPrefixable()) {
            Einheit b = eigene.withPrefix("");
            int e = Werte.prefixExponent(siBetrag / b.getFaktor());
            Einheit p = b.withPrefix(Werte.prefix(e));
            if (Einheit.isEinheit(p.toString())) return p;
        }
        return eigene;
    }

    static String zahl(double d, PrintPrecision pp, boolean tex) {
        return tex ? Werte.doubleToTex(d, pp) : Werte.doubleToString(d, pp, false);
    }

    static String mitEinheit(String zahl, Einheit eh, boolean tex) {
        if (eh == null || eh.isEins()) return zahl;
        String e = tex ? eh.toTex() : eh.toString();
        return zahl + (e.startsWith("°") || e.startsWith("\\mathrm{^") ? "" : tex ? "\\," : " ") + e;
    }

    /** reeller Wert si mit eigener Einheit (oder null) */
    static String formatReal(double si, Einheit eigene, ZielEinheit ze, PrintPrecision pp, boolean tex) {
        Einheit eh = anzeigeEinheit(Math.abs(si), eigene, ze);
        double w = eh == null ? si : eh.SIwertToWert(si);
        return mitEinheit(zahl(w, pp, tex), eh, tex);
    }

    /** komplexer Wert si mit eigener Einheit (oder null) in der Darstellung form oder der der Zieleinheit */
    static String formatComplex(Complex si, Einheit eigene, ZielEinheit.COMPLEXMODE form, ZielEinheit ze, PrintPrecision pp, boolean tex) {
        Einheit eh = anzeigeEinheit(si.getAbs(), eigene, ze);
        Complex c = eh == null ? si : si.div(eh.getFaktor());
        if (ze != null && ze.getComplexmode() != ZielEinheit.COMPLEXMODE.ALL) form = ze.getComplexmode();
        String j = tex ? "\\mathrm{j}" : "j", s;
        if (form == ZielEinheit.COMPLEXMODE.POLAR) {
            s = zahl(c.getAbs(), pp, tex) + (tex ? "\\angle " : "∠") + zahl(c.getArgDeg(), pp, tex) + (tex ? "^\\circ" : "°");
        } else if (form == ZielEinheit.COMPLEXMODE.EXP) {
            s = zahl(c.getAbs(), pp, tex) + (tex ? "\\cdot e^{" + j + "\\cdot " + zahl(c.getArg(), pp, true) + "}" : "*e^(j*" + zahl(c.getArg(), pp, false) + ")");
        } else if (c.getImag() == 0) {
            s = zahl(c.getReal(), pp, tex);
        } else {
            String im = zahl(Math.abs(c.getImag()), pp, tex) + (tex ? "\\," : "") + j;
            if (c.getReal() == 0) s = (c.getImag() < 0 ? "-" : "") + im;
            else s = zahl(c.getReal(), pp, tex) + (c.getImag() < 0 ? "-" : "+") + im;
        }
        if (eh == null || eh.isEins()) return s;
        return mitEinheit(tex ? "\\left(" + s + "\\right)" : "(" + s + ")", eh, tex);
    }
}
