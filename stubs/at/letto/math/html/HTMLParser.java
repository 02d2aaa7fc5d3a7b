// Replacement for the unavailable library class at.letto.math.html.HTMLParser: written from its callers.
package at.letto.math.html;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Hilfen zum Lesen von HTML-Texten. */
public final class HTMLParser {

    private HTMLParser() { }

    /** wie ein HTML-Text gelesen wird */
    public enum HTMLPARSEMODE {
        /** Text aus dem Editor der Oberfläche: fehlende Endtags werden ergänzt, überzählige entfernt */
        GUI
    }

    static final Map<String, String> ENTITIES = new HashMap<>();

    static {
        String[] e = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0", "auml", "ä", "ouml", "ö",
                "uuml", "ü", "Auml", "Ä", "Ouml", "Ö", "Uuml", "Ü", "szlig", "ß", "euro", "€", "deg", "°", "micro", "µ",
                "Omega", "Ω", "plusmn", "±", "sup2", "²", "sup3", "³", "middot", "·", "times", "×", "ndash", "–", "mdash", "—",
                "bdquo", "„", "ldquo", "“", "rdquo", "”", "hellip", "…", "alpha", "α", "beta", "β", "pi", "π", "phi", "φ", "omega", "ω"};
        for (int i = 0; i < e.length; i += 2) ENTITIES.put(e[i], e[i + 1]);
    }

    /** Name einer Entity zwischen &amp; und ; */
    static final String ENTITY_NAME = "(#x[0-9a-fA-F]+|#\\d+|[a-zA-Z][a-zA-Z0-9]*)";
    private static final Pattern ENTITY = Pattern.compile("&" + ENTITY_NAME + ";");

    /** ersetzt Entities wie &amp;auml; oder &amp;#228; durch ihre Zeichen; unbekannte bleiben stehen */
    static String decode(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String n = m.group(1), r;
            if (n.startsWith("#x")) r = new String(Character.toChars(Integer.parseInt(n.substring(2), 16)));
            else if (n.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(n.substring(1))));
            else r = ENTITIES.getOrDefault(n, m.group());
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        return m.appendTail(sb).toString();
    }

    /** HTML/XML-Text als reiner Text: Tags werden entfernt, Entities durch ihre Zeichen ersetzt */
    public static String XMLToString(String s) {
        if (s == null) return "";
        return decode(s.replaceAll("(?s)<!--.*?-->", "").replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^<>]*>", ""));
    }
}
