// Replacement for the unavailable library class at.letto.math.einheiten.Einheit: written from its callers.
package at.letto.math.einheiten;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Physikalische Einheit als Produkt von Faktoren (Präfix, Grundeinheit, Exponent), z.B. "Vs/Am" =
 * V·s·A^-1·m^-1. Die Dimension liefert {@link #getRechenEinheit()}, {@link #wertToSIwert(double)}
 * rechnet einen Wert in dieser Einheit in SI um.
 */
public class Einheit implements Serializable {

    /** Grundeinheit: Symbol, Faktor und Offset zu SI, Dimension (m,kg,s,A,K,mol,cd,Euro), mit Präfix erlaubt */
    static final class Basis implements Serializable {
        final String symbol, tex; final double faktor, offset; final int[] dim; final boolean prefix;
        Basis(String symbol, String tex, double faktor, double offset, boolean prefix, int... dim) {
            this.symbol = symbol; this.tex = tex; this.faktor = faktor; this.offset = offset; this.prefix = prefix;
            this.dim = java.util.Arrays.copyOf(dim, RechenEinheit.N);
        }
    }

    /** ein Faktor der Einheit: Präfix (oder ""), Grundeinheit, Exponent */
    static final class Faktor implements Serializable {
        final String prefix; final Basis basis; final int exp;
        Faktor(String prefix, Basis basis, int exp) { this.prefix = prefix; this.basis = basis; this.exp = exp; }
        String key() { return prefix + basis.symbol; }
        double faktor() { return Math.pow(PREFIXE.get(prefix) * basis.faktor, exp); }
        @Override public boolean equals(Object o) {
            return o instanceof Faktor && key().equals(((Faktor) o).key()) && exp == ((Faktor) o).exp;
        }
        @Override public int hashCode() { return key().hashCode() * 31 + exp; }
    }

    static final Map<String, Double> PREFIXE = new LinkedHashMap<>();
    static final Map<String, Basis> BASIS = new LinkedHashMap<>();

    private static void b(String s, String tex, double f, boolean p, int... dim) { BASIS.put(s, new Basis(s, tex, f, 0, p, dim)); }

    static {
        String[] p = {"Y", "Z", "E", "P", "T", "G", "M", "k", "h", "da", "", "d", "c", "m", "µ", "u", "n", "p", "f", "a", "z", "y"};
        double[] e = {24, 21, 18, 15, 12, 9, 6, 3, 2, 1, 0, -1, -2, -3, -6, -6, -9, -12, -15, -18, -21, -24};
        for (int i = 0; i < p.length; i++) PREFIXE.put(p[i], Math.pow(10, e[i]));
        PREFIXE.put("\u03bc", 1e-6); // griechisches My
        //        Symbol  TeX  Faktor  Präfix  m kg s A K mol cd Euro
        b("m", "m", 1, true, 1);
        b("g", "g", 1e-3, true, 0, 1);
        b("s", "s", 1, true, 0, 0, 1);
        b("A", "A", 1, true, 0, 0, 0, 1);
        b("K", "K", 1, true, 0, 0, 0, 0, 1);
        b("mol", "mol", 1, true, 0, 0, 0, 0, 0, 1);
        b("cd", "cd", 1, true, 0, 0, 0, 0, 0, 0, 1);
        b("Euro", "Euro", 1, false, 0, 0, 0, 0, 0, 0, 0, 1);
        b("Cent", "Cent", 0.01, false, 0, 0, 0, 0, 0, 0, 0, 1);
        b("V", "V", 1, true, 2, 1, -3, -1);
        b("Ohm", "\\Omega", 1, true, 2, 1, -3, -2);
        b("W", "W", 1, true, 2, 1, -3);
        b("J", "J", 1, true, 2, 1, -2);
        b("N", "N", 1, true, 1, 1, -2);
        b("Pa", "Pa", 1, true, -1, 1, -2);
        b("Hz", "Hz", 1, true, 0, 0, -1);
        b("C", "C", 1, true, 0, 0, 1, 1);
        b("F", "F", 1, true, -2, -1, 4, 2);
        b("H", "H", 1, true, 2, 1, -2, -2);
        b("S", "S", 1, true, -2, -1, 3, 2);
        b("Wb", "Wb", 1, true, 2, 1, -2, -1);
        b("T", "T", 1, true, 0, 1, -2, -1);
        b("VA", "VA", 1, true, 2, 1, -3);
        b("var", "var", 1, true, 2, 1, -3);
        b("Wh", "Wh", 3600, true, 2, 1, -2);
        b("Ah", "Ah", 3600, true, 0, 0, 1, 1);
        b("eV", "eV", 1.602176634e-19, true, 2, 1, -2);
        b("Bd", "Bd", 1, true, 0, 0, -1);
        b("Bq", "Bq", 1, true, 0, 0, -1);
        b("Gy", "Gy", 1, true, 2, 0, -2);
        b("Sv", "Sv", 1, true, 2, 0, -2);
        b("lm", "lm", 1, true, 0, 0, 0, 0, 0, 0, 1);
        b("lx", "lx", 1, true, -2, 0, 0, 0, 0, 0, 1);
        b("l", "l", 1e-3, true, 3);
        b("bar", "bar", 1e5, true, -1, 1, -2);
        b("t", "t", 1000, false, 0, 1);
        b("min", "min", 60, false, 0, 0, 1);
        b("h", "h", 3600, false, 0, 0, 1);
        b("d", "d", 86400, false, 0, 0, 1);
        b("rad", "rad", 1, false);
        b("sr", "sr", 1, true);
        b("\u00b0", "^\\circ", Math.PI / 180, false);
        b("%", "\\%", 0.01, false);
        b("\u2030", "\\permil", 0.001, false);
        BASIS.put("\u00b0C", new Basis("\u00b0C", "^\\circ C", 1, 273.15, false, 0, 0, 0, 0, 1));
        BASIS.put("\u03a9", BASIS.get("Ohm"));
        BASIS.put("L", BASIS.get("l"));
    }

    /** dimensionslose Einheit 1 */
    public static final Einheit EINS = new Einheit(new ArrayList<>(), "");

    private final List<Faktor> faktoren;
    private final String text;

    private Einheit(List<Faktor> faktoren, String text) {
        this.faktoren = faktoren;
        this.text = text;
    }

    /** Einheit aus einem Text wie "mA", "kOhm", "Vs/Am", "m/s^2", "kg*m²/(s^3*A)" */
    public Einheit(String text) {
        this(new Leser(text).lese(), text.trim());
    }

    /**
     * Liest einen Einheitentext.
     * @throws IllegalArgumentException wenn der Text keine gültige Einheit ist
     */
    public static Einheit parseEinheit(String text) {
        if (text == null || text.trim().isEmpty()) return EINS;
        return new Einheit(text);
    }

    /** true wenn der Text eine gültige Einheit ist */
    public static boolean isEinheit(String text) {
        try { parseEinheit(text); return true; } catch (RuntimeException e) { return false; }
    }

    /** Faktor des Präfixes oder null wenn der Text kein Präfix ist */
    public static Double getPrefixFaktor(String prefix) { return prefix.isEmpty() ? null : PREFIXE.get(prefix); }

    /** Parser für Einheitentexte */
    private static final class Leser {
        final String s; int pos = 0;
        Leser(String s) { this.s = s.replace("²", "^2").replace("³", "^3").replace("·", "*").trim(); }

        List<Faktor> lese() {
            List<Faktor> ret = gruppe();
            if (pos < s.length()) throw fehler();
            return ret;
        }

        IllegalArgumentException fehler() { return new IllegalArgumentException("Einheit kann nicht interpretiert werden: " + s); }

        // Folge von Teilen, getrennt durch *, / oder Leerzeichen; nach "/" wird der nächste Teil invertiert
        List<Faktor> gruppe() {
            List<Faktor> ret = new ArrayList<>();
            boolean inv = false, erster = true;
            while (true) {
                while (pos < s.length() && s.charAt(pos) == ' ') pos++;
                if (pos >= s.length() || s.charAt(pos) == ')') break;
                char c = s.charAt(pos);
                if (!erster && (c == '*' || c == '/')) { inv = c == '/'; pos++; continue; }
                List<Faktor> teil;
                if (c == '(') {
                    pos++;
                    teil = gruppe();
                    if (pos >= s.length() || s.charAt(pos) != ')') throw fehler();
                    pos++;
                    teil = potenz(teil, exponent());
                } else if (c == '1') {
                    pos++;
                    teil = new ArrayList<>();
                } else {
                    int st = pos;
                    while (pos < s.length() && (Character.isLetter(s.charAt(pos)) || "°%\u2030".indexOf(s.charAt(pos)) >= 0)) pos++;
                    if (st == pos) throw fehler();
                    teil = zerlege(s.substring(st, pos));
                    int e = exponent();
                    Faktor l = teil.get(teil.size() - 1);
                    teil.set(teil.size() - 1, new Faktor(l.prefix, l.basis, l.exp * e));
                }
                for (Faktor f : teil) ret.add(inv ? new Faktor(f.prefix, f.basis, -f.exp) : f);
                inv = false;
                erster = false;
            }
            return ret;
        }

        int exponent() {
            if (pos < s.length() && s.charAt(pos) == '^') {
                int st = ++pos;
                if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) pos++;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                try { return Integer.parseInt(s.substring(st, pos)); } catch (NumberFormatException e) { throw fehler(); }
            }
            return 1;
        }

        static List<Faktor> potenz(List<Faktor> l, int e) {
            List<Faktor> ret = new ArrayList<>();
            for (Faktor f : l) ret.add(new Faktor(f.prefix, f.basis, f.exp * e));
            return ret;
        }

        /** zerlegt ein Wort wie "Vs" oder "kWh" in möglichst wenige Faktoren (Präfix+Grundeinheit) */
        List<Faktor> zerlege(String w) {
            int n = w.length();
            @SuppressWarnings("unchecked") List<Faktor>[] best = new List[n + 1];
            int[] pen = new int[n + 1];
            best[0] = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (best[i] == null) continue;
                for (int j = i + 1; j <= n; j++) {
                    Faktor f = faktor(w.substring(i, j));
                    if (f == null) continue;
                    int p = pen[i] + 10 + (f.prefix.isEmpty() ? 0 : 1);
                    if (best[j] == null || p < pen[j]) {
                        best[j] = new ArrayList<>(best[i]);
                        best[j].add(f);
                        pen[j] = p;
                    }
                }
            }
            if (best[n] == null || best[n].isEmpty()) throw fehler();
            return best[n];
        }

        static Faktor faktor(String w) {
            Basis b = BASIS.get(w);
            if (b != null) return new Faktor("", b, 1);
            for (String p : PREFIXE.keySet()) {
                if (p.isEmpty() || !w.startsWith(p)) continue;
                b = BASIS.get(w.substring(p.length()));
                if (b != null && b.prefix) return new Faktor(p.equals("u") || p.equals("\u03bc") ? "µ" : p, b, 1);
            }
            return null;
        }
    }

    /** Dimension der Einheit */
    public RechenEinheit getRechenEinheit() {
        int[] d = new int[RechenEinheit.N];
        for (Faktor f : faktoren) for (int i = 0; i < d.length; i++) d[i] += f.basis.dim[i] * f.exp;
        return new RechenEinheitNumeric(d);
    }

    /** true wenn die Einheit dieselbe Dimension wie die Recheneinheit hat */
    public boolean equalsDimension(RechenEinheit re) { return re != null && getRechenEinheit().equals(re); }

    /** Faktor zur SI-Einheit */
    public double getFaktor() {
        double f = 1;
        for (Faktor x : faktoren) f *= x.faktor();
        return f;
    }

    private double offset() { return faktoren.size() == 1 && faktoren.get(0).exp == 1 ? faktoren.get(0).basis.offset : 0; }

    /** rechnet einen Wert in dieser Einheit in den SI-Wert um (z.B. 2 km -> 2000) */
    public double wertToSIwert(double wert) { return wert * getFaktor() + offset(); }

    /** rechnet einen SI-Wert in einen Wert dieser Einheit um */
    public double SIwertToWert(double si) { return (si - offset()) / getFaktor(); }

    /** dieselbe Einheit ohne Präfixe (mA -> A, kOhm -> Ohm) */
    public Einheit getEinheitWithoutPrefix() {
        List<Faktor> l = new ArrayList<>();
        for (Faktor f : faktoren) l.add(new Faktor("", f.basis, f.exp));
        return new Einheit(l, null);
    }

    /** true für die dimensionslose Einheit ohne Faktoren */
    public boolean isEins() { return faktoren.isEmpty(); }

    /** true wenn die Einheit aus einer Grundeinheit mit Exponent 1 besteht, die Präfixe erlaubt */
    public boolean isPrefixable() { return faktoren.size() == 1 && faktoren.get(0).exp == 1 && faktoren.get(0).basis.prefix; }

    /** dieselbe Einheit mit dem angegebenen Präfix, nur für Einheiten mit {@link #isPrefixable()} */
    public Einheit withPrefix(String prefix) {
        Faktor f = faktoren.get(0);
        List<Faktor> l = new ArrayList<>();
        l.add(new Faktor(prefix, f.basis, 1));
        return new Einheit(l, null);
    }

    /** Produkt zweier Einheiten mit Exponent e der zweiten (1: mal, -1: durch) */
    public Einheit mul(Einheit b, int e) {
        Map<String, Faktor> m = new LinkedHashMap<>();
        for (Faktor f : faktoren) add(m, f, 1);
        for (Faktor f : b.faktoren) add(m, f, e);
        List<Faktor> l = new ArrayList<>();
        for (Faktor f : m.values()) if (f.exp != 0) l.add(f);
        return new Einheit(l, null);
    }

    /** Potenz der Einheit */
    public Einheit pow(int e) { return EINS.mul(this, e); }

    private static void add(Map<String, Faktor> m, Faktor f, int e) {
        Faktor o = m.get(f.key());
        m.put(f.key(), new Faktor(f.prefix, f.basis, (o == null ? 0 : o.exp) + f.exp * e));
    }

    /** Anzahl der Faktoren */
    public int size() { return faktoren.size(); }

    /** benannte Einheiten nach ihrer Dimension; bei gleicher Dimension gilt die erste */
    private static final Map<RechenEinheit, Einheit> NAMEN = new HashMap<>();

    static {
        for (String n : new String[]{"V", "A", "Ohm", "W", "J", "N", "Pa", "Hz", "C", "F", "H", "S", "Wb", "T", "m", "kg", "s", "K", "mol", "cd", "Euro"}) {
            Einheit e = parseEinheit(n);
            NAMEN.putIfAbsent(e.getRechenEinheit(), e);
        }
    }

    /** die einfachste Einheit zu einer Dimension, z.B. V für kg·m²/(s³·A), sonst das Produkt der Grundeinheiten */
    public static Einheit fromRechenEinheit(RechenEinheit re) {
        Einheit e = NAMEN.get(re);
        if (e != null) return e;
        e = EINS;
        for (int i = 0; i < RechenEinheit.N; i++) if (re.getDim(i) != 0) e = e.mul(parseEinheit(RechenEinheit.GRUNDEINHEITEN[i]), re.getDim(i));
        return e;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Einheit)) return false;
        Map<String, Integer> a = map(), b = ((Einheit) o).map();
        return a.equals(b);
    }

    private Map<String, Integer> map() {
        Map<String, Integer> m = new HashMap<>();
        for (Faktor f : faktoren) m.merge(f.key(), f.exp, Integer::sum);
        m.values().removeIf(v -> v == 0);
        return m;
    }

    @Override public int hashCode() { return Objects.hash(map()); }

    /** Text der Einheit, bei gelesenen Einheiten wie eingegeben */
    @Override
    public String toString() {
        if (text != null) return text;
        return darstellen(false);
    }

    /** Einheit in TeX, z.B. \mathrm{m\Omega} */
    public String toTex() {
        if (faktoren.isEmpty()) return "";
        return "\\mathrm{" + darstellen(true) + "}";
    }

    private String darstellen(boolean tex) {
        StringBuilder z = new StringBuilder(), n = new StringBuilder();
        int nn = 0;
        for (Faktor f : faktoren) {
            StringBuilder sb = f.exp > 0 ? z : n;
            if (f.exp < 0) nn++;
            if (sb.length() > 0) sb.append(tex ? "\\cdot " : "*");
            String p = f.prefix;
            if (tex && (p.equals("µ") || p.equals("u") || p.equals("\u03bc"))) p = "\\mu ";
            sb.append(p).append(tex ? f.basis.tex : f.basis.symbol);
            int e = Math.abs(f.exp);
            if (e != 1) sb.append(tex ? "^{" + e + "}" : "^" + e);
        }
        if (nn == 0) return z.toString();
        if (z.length() == 0) z.append("1");
        return z + "/" + (nn > 1 ? "(" + n + ")" : n.toString());
    }
}
