// Replacement for the unavailable library class at.letto.math.calculate.CalcString: written from its callers.
package at.letto.math.calculate;

import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Text; toString liefert ihn in Anführungszeichen, toStringUnquoted ohne */
public class CalcString extends CalcErgebnis {

    private static final Pattern IP = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

    private final String text;

    public CalcString(String text) { this.text = text == null ? "" : text; }

    /** true wenn der Text eine IPv4-Adresse wie 192.168.1.10 ist */
    public boolean isIP() {
        Matcher m = IP.matcher(text.trim());
        if (!m.find()) return false;
        for (int i = 1; i <= 4; i++) if (Integer.parseInt(m.group(i)) > 255) return false;
        return true;
    }

    /** der Wert einer IP-Adresse (a*2^24+b*2^16+c*2^8+d) oder der Text als ganze Zahl */
    @Override
    public long toLong() {
        if (!isIP()) return Long.parseLong(text.trim());
        long r = 0;
        for (String t : text.trim().split("\\.")) r = r * 256 + Long.parseLong(t);
        return r;
    }

    @Override public double toDouble() { return Double.parseDouble(text.trim()); }

    /** IP-Adresse zum Wert */
    static String ipToString(long w) { return ((w >> 24) & 255) + "." + ((w >> 16) & 255) + "." + ((w >> 8) & 255) + "." + (w & 255); }

    @Override public boolean isNull() { return text.isEmpty(); }

    @Override public String toStringUnquoted() { return text; }

    @Override
    public String format(ZielEinheit ze, PrintPrecision pp, boolean tex) {
        return tex ? "\\text{" + text.replaceAll("([\\\\{}$&#%_^~])", "\\\\$1") + "}" : "\"" + text + "\"";
    }

    @Override public boolean equals(Object o) { return o instanceof CalcString && ((CalcString) o).text.equals(text); }

    @Override public int hashCode() { return text.hashCode(); }
}
