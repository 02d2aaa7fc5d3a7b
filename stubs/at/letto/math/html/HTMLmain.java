// Replacement for the unavailable library class at.letto.math.html.HTMLmain: written from its callers.
package at.letto.math.html;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.tools.html.HTMLMODE;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ein HTML-Text als Baum aus Tags und Textstücken. Beim Lesen werden fehlende Endtags ergänzt und
 * Endtags ohne Anfang entfernt, so dass die Ausgabe wohlgeformt ist.
 */
public class HTMLmain {

    private static final Set<String> LEER = Set.of("br", "hr", "img", "input", "meta", "link", "col", "area", "base", "wbr", "source");
    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9:-]*)((?:\\s+[^<>]*?)?)\\s*(/?)>|<!--.*?-->", Pattern.DOTALL);
    private static final Pattern VAR = Pattern.compile("\\{(\\w+)\\}");
    /** "&", das keine Entity beginnt */
    private static final Pattern AMP = Pattern.compile("&(?!" + HTMLParser.ENTITY_NAME + ";)");

    /** Knoten: Tag mit Attributtext und Kindern, oder Text (tag == null) */
    private static final class Knoten {
        final String tag, attr, text;
        final List<Knoten> kinder = new ArrayList<>();
        Knoten(String tag, String attr, String text) { this.tag = tag; this.attr = attr; this.text = text; }
    }

    private final Knoten wurzel = new Knoten("", "", null);

    public HTMLmain(String html, HTMLParser.HTMLPARSEMODE mode) {
        Deque<Knoten> stack = new ArrayDeque<>();
        stack.push(wurzel);
        Matcher m = TAG.matcher(html == null ? "" : html);
        int pos = 0;
        while (m.find()) {
            text(stack.peek(), html.substring(pos, m.start()));
            pos = m.end();
            if (m.group(2) == null) {
                stack.peek().kinder.add(new Knoten(null, null, m.group()));
                continue;
            }
            String tag = m.group(2).toLowerCase();
            if (m.group(1).isEmpty()) {
                Knoten k = new Knoten(tag, m.group(3), null);
                stack.peek().kinder.add(k);
                if (m.group(4).isEmpty() && !LEER.contains(tag)) stack.push(k);
            } else if (stack.stream().anyMatch(k -> tag.equals(k.tag))) {
                while (!tag.equals(stack.pop().tag)) { }
            }
        }
        text(stack.peek(), html == null ? "" : html.substring(pos));
    }

    /** Text mit einzelnen "<" oder "&" maskiert */
    private static void text(Knoten k, String s) {
        if (s.isEmpty()) return;
        s = AMP.matcher(s).replaceAll("&amp;").replace("<", "&lt;").replace(">", "&gt;");
        k.kinder.add(new Knoten(null, null, s));
    }

    /**
     * der Text als HTML
     * @param vars   Variable, deren Werte für {name} eingesetzt werden, oder null
     * @param pp     Genauigkeit der eingesetzten Werte, null: Standard
     * @param einzug -1: ohne zusätzliche Zeilenumbrüche, sonst jedes Tag in eine eigene Zeile mit so vielen Leerzeichen Einzug
     */
    public String toString(HTMLMODE mode, VarHash vars, PrintPrecision pp, int einzug) {
        StringBuilder sb = new StringBuilder();
        for (Knoten k : wurzel.kinder) schreibe(sb, k, vars, pp == null ? new PrintPrecision() : pp, einzug);
        return sb.toString();
    }

    @Override public String toString() { return toString(HTMLMODE.GUI, null, null, -1); }

    private static void schreibe(StringBuilder sb, Knoten k, VarHash vars, PrintPrecision pp, int einzug) {
        String nl = einzug < 0 ? "" : "\n" + " ".repeat(einzug);
        if (k.tag == null) {
            String t = k.text;
            if (vars != null && !t.startsWith("<!--")) {
                Matcher m = VAR.matcher(t);
                StringBuilder r = new StringBuilder();
                while (m.find()) {
                    CalcErgebnis w = vars.getErgebnis(m.group(1));
                    m.appendReplacement(r, Matcher.quoteReplacement(w == null ? m.group() : w.toString(pp).replace("&", "&amp;").replace("<", "&lt;")));
                }
                t = m.appendTail(r).toString();
            }
            sb.append(einzug < 0 ? t : nl + t.trim());
            return;
        }
        sb.append(nl).append('<').append(k.tag).append(k.attr);
        if (LEER.contains(k.tag)) { sb.append("/>"); return; }
        sb.append('>');
        for (Knoten c : k.kinder) schreibe(sb, c, vars, pp, einzug < 0 ? -1 : einzug + 2);
        sb.append(k.kinder.isEmpty() ? "" : nl).append("</").append(k.tag).append('>');
    }
}
