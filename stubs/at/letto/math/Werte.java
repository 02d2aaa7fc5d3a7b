// Replacement for the unavailable library class at.letto.math.Werte: written from its callers.
package at.letto.math;

import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

/** Umwandlung von Zahlenwerten in Text und zurück. */
public final class Werte {

    private Werte() { }

    private static final PrintPrecision GENAU = new PrintPrecision(PrintPrecision.PRECISIONMODE.NORMAL, 10);

    /** Zahl mit bis zu 10 signifikanten Stellen ohne Nullen am Ende, z.B. 1.5, 2, 1.0E-7 */
    public static String doubleToString(double d) { return doubleToString(d, GENAU, true); }

    /**
     * Zahl mit der angegebenen Genauigkeit; ab 10^7 und unter 10^-4 in Exponentenschreibweise (außer
     * bei Nachkommastellen)
     * @param nullenWeg Nullen am Ende der Nachkommastellen weglassen
     */
    public static String doubleToString(double d, PrintPrecision pp, boolean nullenWeg) {
        if (Double.isNaN(d) || Double.isInfinite(d)) return Double.toString(d);
        if (pp == null) pp = new PrintPrecision();
        if (pp.mode == PrintPrecision.PRECISIONMODE.ABS) {
            BigDecimal b = new BigDecimal(d).setScale(pp.stellen, RoundingMode.HALF_UP);
            return plain(nullenWeg ? strip(b) : b);
        }
        if (d == 0) return "0";
        boolean weg = nullenWeg || pp.mode == PrintPrecision.PRECISIONMODE.NORMAL;
        int n = Math.max(1, pp.stellen);
        BigDecimal b = new BigDecimal(d).round(new MathContext(n, RoundingMode.HALF_UP));
        int exp = b.precision() - b.scale() - 1;
        if (exp >= 7 || exp < -4) {
            BigDecimal m = b.movePointLeft(exp);
            m = m.setScale(Math.max(0, n - 1), RoundingMode.HALF_UP);
            return plain(weg ? strip(m) : m) + "E" + exp;
        }
        b = b.setScale(Math.max(0, n - 1 - exp), RoundingMode.HALF_UP);
        return plain(weg ? strip(b) : b);
    }

    private static BigDecimal strip(BigDecimal b) {
        b = b.stripTrailingZeros();
        return b.scale() < 0 ? b.setScale(0) : b;
    }

    private static String plain(BigDecimal b) {
        String s = b.toPlainString();
        return s.matches("-0(\\.0*)?") ? s.substring(1) : s;
    }

    /** wie doubleToString, die Exponentenschreibweise wird als \cdot 10^{n} geschrieben */
    public static String doubleToTex(double d, PrintPrecision pp) {
        String s = doubleToString(d, pp, false);
        int e = s.indexOf('E');
        return e < 0 ? s : s.substring(0, e) + "\\cdot 10^{" + s.substring(e + 1) + "}";
    }

    private static final String[] PREFIX = {"f", "p", "n", "µ", "m", "", "k", "M", "G", "T"};

    /** Exponent (Vielfaches von 3, -15..12) des technischen Präfixes für den Wert */
    public static int prefixExponent(double d) {
        if (d == 0 || Double.isNaN(d) || Double.isInfinite(d)) return 0;
        int e = (int) Math.floor(Math.log10(Math.abs(d)) / 3) * 3;
        return Math.max(-15, Math.min(12, e));
    }

    /** Präfix zum Exponenten von {@link #prefixExponent(double)} */
    public static String prefix(int exp) { return PREFIX[exp / 3 + 5]; }

    /** Wert mit technischem Präfix und der angegebenen Genauigkeit, z.B. 0.0123 -> "12.3m" */
    public static String w2s(double d, PrintPrecision pp) {
        int e = prefixExponent(d);
        String s = doubleToString(d / Math.pow(10, e), pp, false);
        if (s.startsWith("1000") && !s.startsWith("1000.") || s.startsWith("-1000") && !s.startsWith("-1000.")) {
            e = Math.min(12, e + 3);
            s = doubleToString(d / Math.pow(10, e), pp, false);
        }
        return s + prefix(e);
    }

    /** Wert mit 3 signifikanten Stellen und technischem Präfix, z.B. 0.0123 -> "12.3m", 1500 -> "1.5k" */
    public static String w2s(double d) { return w2s(d, new PrintPrecision(3)); }

    private static final java.util.regex.Pattern WERT = java.util.regex.Pattern.compile("^([+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)\\s*(.*)$");

    /**
     * liest einen Wert mit Präfix oder Einheit und liefert den SI-Wert: "4.7k" -> 4700, "12mA" -> 0.012,
     * "2,5" -> 2.5
     * @throws NumberFormatException wenn der Text kein solcher Wert ist
     */
    public static double parseWert(String s) {
        s = s.trim().replace(',', '.');
        java.util.regex.Matcher m = WERT.matcher(s);
        if (!m.find()) throw new NumberFormatException("kein Zahlenwert: " + s);
        double d = Double.parseDouble(m.group(1));
        String eh = m.group(4).trim();
        if (eh.isEmpty()) return d;
        Double p = Einheit.getPrefixFaktor(eh);
        if (p != null && !Einheit.isEinheit(eh)) return d * p;
        try {
            return Einheit.parseEinheit(eh).wertToSIwert(d);
        } catch (IllegalArgumentException e) {
            throw new NumberFormatException("kein Zahlenwert: " + s);
        }
    }

    /** Winkel in rad auf den Bereich (-pi, pi] */
    public static double normiereWinkel(double w) {
        double r = Math.IEEEremainder(w, 2 * Math.PI);
        return r <= -Math.PI ? r + 2 * Math.PI : r;
    }

    private static final Map<String, Integer> FARBEN = new HashMap<>();

    static {
        String[][] f = {
                {"schwarz", "sw", "black", "bk"}, {"braun", "br", "brown", "bn"}, {"rot", "rt", "re", "red", "rd"},
                {"orange", "or", "og"}, {"gelb", "ge", "yellow", "ye"}, {"grün", "gruen", "gn", "green"},
                {"blau", "bl", "blue", "bu"}, {"violett", "vi", "violet", "vt", "lila"}, {"grau", "gr", "grey", "gray", "gy"},
                {"weiß", "weiss", "ws", "white", "wh"}, {"gold", "gd", "go"}, {"silber", "si", "silver", "sr"}};
        for (int i = 0; i < f.length; i++) for (String s : f[i]) FARBEN.put(s, i < 10 ? i : 9 - i);
    }

    /**
     * Widerstandswert aus dem Farbcode, Ringe getrennt durch "-", "," oder Leerzeichen, z.B.
     * "br-sw-rt" = 1000. Bei 3 Ringen: 2 Ziffern und Multiplikator, bei 4 Ringen zusätzlich die
     * Toleranz, ab 5 Ringen 3 Ziffern, Multiplikator und Toleranz.
     * @throws NumberFormatException bei einem ungültigen Farbcode
     */
    public static double parseFarbCode(String s) {
        String[] r = s.replace("\"", "").trim().toLowerCase().split("[\\s,\\-]+");
        if (r.length < 3) throw new NumberFormatException("Farbcode braucht mindestens 3 Ringe: " + s);
        int ziffern = r.length == 3 ? 2 : r.length == 4 ? 2 : 3;
        long w = 0;
        for (int i = 0; i < ziffern; i++) {
            Integer z = FARBEN.get(r[i]);
            if (z == null || z < 0) throw new NumberFormatException("ungültige Farbe im Farbcode: " + r[i]);
            w = w * 10 + z;
        }
        Integer m = FARBEN.get(r[ziffern]);
        if (m == null) throw new NumberFormatException("ungültige Farbe im Farbcode: " + r[ziffern]);
        for (int i = ziffern + 1; i < r.length; i++)
            if (!FARBEN.containsKey(r[i])) throw new NumberFormatException("ungültige Farbe im Farbcode: " + r[i]);
        return new BigDecimal(w).scaleByPowerOfTen(m).doubleValue();
    }
}
