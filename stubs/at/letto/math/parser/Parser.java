// Replacement for the formula parser of the unavailable library package at.letto.math.parser: written from its callers.
package at.letto.math.parser;

import at.letto.math.einheiten.Einheit;
import at.letto.math.parser.parse.ParseableClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Konfigurierbarer Formelparser: zerlegt einen Text in einen Baum aus {@link Element}en.
 * <p>
 * Eingetragen werden Operatoren (Infix links- oder rechtsassoziativ, Präfix, Postfix) mit Priorität
 * (größer bindet stärker), Trennzeichen für Listen ({@link Separator}), Funktionen, Klammern und
 * Fabriken, die aus einem Element ein {@link ParseableClass}-Objekt erzeugen
 * ({@link Element#getParseableObject()}). Zahlen dürfen eine Einheit oder ein Präfix tragen
 * ("12mA", "4.7k"), Bezeichner folgen dem eingestellten regulären Ausdruck, Texte stehen in "".
 * <pre>
 *   Parser p = new Parser()
 *       .addOperator("+", 10, Parser.OPTYPE.INFIX, e -&gt; new Serie(e), "Serienschaltung")
 *       .addSeparator(",", 1, null, "Liste")
 *       .setVariable(e -&gt; new Bauteil(e), "Bauteil wie R1");
 *   Element e = p.parse("R1+R2, R3");        // Separator mit Operator "+" und Variable R3
 *   Object o = e.getArgument(0).getParseableObject();   // new Serie(Operator "+")
 * </pre>
 */
public class Parser implements Serializable {

    public enum OPTYPE { INFIX, INFIXRIGHT, PREFIX, POSTFIX }

    /** erzeugt aus einem Element das zugehörige Objekt */
    @FunctionalInterface
    public interface Factory extends Serializable {
        ParseableClass create(Element e) throws FormelParserException;
    }

    private static final class Eintrag implements Serializable {
        final String symbol, close, help; final int prior; final OPTYPE type; final Factory f;
        Eintrag(String symbol, String close, int prior, OPTYPE type, Factory f, String help) {
            this.symbol = symbol; this.close = close; this.prior = prior; this.type = type; this.f = f; this.help = help;
        }
    }

    private final Map<String, Eintrag> infix = new LinkedHashMap<>(), prefix = new LinkedHashMap<>(),
            postfix = new LinkedHashMap<>(), separatoren = new LinkedHashMap<>(), funktionen = new LinkedHashMap<>(),
            klammern = new LinkedHashMap<>();
    private Eintrag variable, zahl, text, freieFunktion;
    private String implizit = null;
    private String hilfe = "";

    public Parser addOperator(String symbol, int prior, OPTYPE type, Factory f, String help) {
        Eintrag e = new Eintrag(symbol, null, prior, type, f, help);
        (type == OPTYPE.PREFIX ? prefix : type == OPTYPE.POSTFIX ? postfix : infix).put(symbol, e);
        return this;
    }

    /** Trennzeichen einer Liste; die Priorität sollte unter der aller Operatoren liegen */
    public Parser addSeparator(String symbol, int prior, Factory f, String help) {
        separatoren.put(symbol, new Eintrag(symbol, null, prior, OPTYPE.INFIX, f, help));
        return this;
    }

    /** Funktion name(...); help beschreibt die Argumente */
    public Parser addFunktion(String name, Factory f, String help) {
        funktionen.put(name, new Eintrag(name, null, 0, null, f, help));
        return this;
    }

    /** Klammerpaar; ohne Fabrik liefert getParseableObject das Objekt des Inhalts */
    public Parser addKlammer(String open, String close, Factory f, String help) {
        klammern.put(open, new Eintrag(open, close, 0, null, f, help));
        return this;
    }

    public Parser setVariable(Factory f, String help) { variable = new Eintrag("", null, 0, null, f, help); return this; }
    public Parser setZahl(Factory f, String help) { zahl = new Eintrag("", null, 0, null, f, help); return this; }
    public Parser setText(Factory f, String help) { text = new Eintrag("", null, 0, null, f, help); return this; }

    /** jeder Bezeichner vor "(" ist eine Funktion; f erzeugt die Objekte nicht eingetragener Funktionen */
    public Parser setFreieFunktionen(Factory f, String help) { freieFunktion = new Eintrag("", null, 0, null, f, help); return this; }

    /** Infix-Operator, der zwischen zwei aufeinanderfolgenden Operanden eingesetzt wird ("2x" = "2*x"), null: Fehler */
    public Parser setImplicitOperator(String symbol) { implizit = symbol; return this; }

    /** zusätzlicher Hilfetext (HTML), der vor den Tabellen steht */
    public Parser setHelpText(String html) { hilfe = html; return this; }

    // ------------------------------------------------------------------ Zerlegen in Tokens

    private enum T { NUM, ID, STR, OP, OPEN, CLOSE, END }

    private static final class Tok {
        final T t; final String s, einheit; final int pos;
        Tok(T t, String s, String einheit, int pos) { this.t = t; this.s = s; this.einheit = einheit; this.pos = pos; }
    }

    private static final Pattern ZAHL = Pattern.compile("0x[0-9A-Fa-f]+|0b[01]+|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    private static final Pattern EH_TEIL = Pattern.compile("[\\p{L}°%\u2030]+(\\^[+-]?\\d+)?");
    private static final Pattern BEZEICHNER = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]*");

    private List<Tok> tokens(String s) throws FormelParserException {
        List<Tok> ret = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            Matcher m = ZAHL.matcher(s).region(i, n);
            if (Character.isDigit(c) || (c == '.' && m.lookingAt())) {
                if (!m.lookingAt()) throw new FormelParserException("Zahl erwartet", i);
                int st = i;
                i = m.end();
                String eh = "";
                int[] e = einheit(s, i);
                if (e != null) { eh = s.substring(e[0], e[1]); i = e[1]; }
                ret.add(new Tok(T.NUM, m.group(), eh, st));
                continue;
            }
            if (c == '"') {
                int e = s.indexOf('"', i + 1);
                if (e < 0) throw new FormelParserException("Text ohne abschließendes \"", i);
                ret.add(new Tok(T.STR, s.substring(i + 1, e), "", i));
                i = e + 1;
                continue;
            }
            String k = String.valueOf(c);
            if (klammern.containsKey(k)) { ret.add(new Tok(T.OPEN, k, "", i++)); continue; }
            if (isClose(k)) { ret.add(new Tok(T.CLOSE, k, "", i++)); continue; }
            m = BEZEICHNER.matcher(s).region(i, n);
            if (m.lookingAt() && m.end() > i) {
                String w = m.group();
                ret.add(new Tok(isSymbol(w) ? T.OP : T.ID, w, "", i));
                i = m.end();
                continue;
            }
            String best = null;
            for (Map<String, Eintrag> map : List.of(infix, prefix, postfix, separatoren))
                for (String sym : map.keySet())
                    if (s.startsWith(sym, i) && (best == null || sym.length() > best.length())) best = sym;
            if (best == null) throw new FormelParserException("unerwartetes Zeichen '" + c + "'", i);
            ret.add(new Tok(T.OP, best, "", i));
            i += best.length();
        }
        ret.add(new Tok(T.END, "", "", n));
        return ret;
    }

    /** Anfang und Ende einer Einheit nach einer Zahl ab Position i, oder null */
    private static int[] einheit(String s, int i) {
        int j = i;
        while (j < s.length() && s.charAt(j) == ' ') j++;
        List<Integer> enden = new ArrayList<>();
        int k = j;
        while (true) {
            Matcher m = EH_TEIL.matcher(s).region(k, s.length());
            if (!m.lookingAt()) break;
            enden.add(m.end());
            k = m.end();
            if (k < s.length() - 1 && "*·/".indexOf(s.charAt(k)) >= 0) k++;
            else break;
        }
        for (int x = enden.size() - 1; x >= 0; x--) {
            int e = enden.get(x);
            if (e < s.length() && (s.charAt(e) == '(' || s.charAt(e) == '_' || Character.isLetterOrDigit(s.charAt(e)))) continue;
            String eh = s.substring(j, e);
            if (Einheit.isEinheit(eh) || Einheit.getPrefixFaktor(eh) != null) return new int[]{j, e};
        }
        return null;
    }

    private boolean isClose(String k) {
        for (Eintrag e : klammern.values()) if (e.close.equals(k)) return true;
        return false;
    }

    private boolean isSymbol(String w) {
        return infix.containsKey(w) || prefix.containsKey(w) || postfix.containsKey(w) || separatoren.containsKey(w);
    }

    // ------------------------------------------------------------------ Baum aufbauen

    /** zerlegt den Text in einen Elementbaum */
    public Element parse(String formel) throws FormelParserException {
        Lauf l = new Lauf(tokens(formel));
        Element e = l.ausdruck(Integer.MIN_VALUE);
        if (l.peek().t != T.END) throw new FormelParserException("unerwartetes '" + l.peek().s + "'", l.peek().pos);
        if (e == null) throw new FormelParserException("leere Formel", 0);
        return e;
    }

    private final class Lauf {
        final List<Tok> tok; int p = 0;
        Lauf(List<Tok> tok) { this.tok = tok; }
        Tok peek() { return tok.get(p); }
        Tok next() { return tok.get(p++); }
        boolean isOp(Tok t, Map<String, Eintrag> m) { return t.t == T.OP && m.containsKey(t.s); }

        boolean operandStart(Tok t) {
            return t.t == T.NUM || t.t == T.ID || t.t == T.STR || t.t == T.OPEN;
        }

        Element ausdruck(int min) throws FormelParserException {
            Tok t = peek();
            Element left = null;
            boolean leer = isOp(t, separatoren) && !isOp(t, prefix) || t.t == T.CLOSE || t.t == T.END;
            if (!leer) left = operand();
            while (true) {
                t = peek();
                Eintrag e;
                if (isOp(t, separatoren) && (e = separatoren.get(t.s)).prior >= min) {
                    List<Element> l = new ArrayList<>();
                    l.add(left);
                    while (peek().t == T.OP && peek().s.equals(t.s)) {
                        next();
                        Tok u = peek();
                        boolean ende = u.t == T.CLOSE || u.t == T.END || (isOp(u, separatoren) && separatoren.get(u.s).prior <= e.prior);
                        l.add(ende ? null : ausdruck(e.prior + 1));
                    }
                    left = new Separator(Parser.this, t.s, t.pos, l);
                    continue;
                }
                if (left == null) {
                    if (t.t == T.CLOSE || t.t == T.END) return null;
                    throw new FormelParserException("Ausdruck erwartet", t.pos);
                }
                if (isOp(t, infix) && (e = infix.get(t.s)).prior >= min) {
                    next();
                    Element r = ausdruck(e.type == OPTYPE.INFIXRIGHT ? e.prior : e.prior + 1);
                    if (r == null) throw new FormelParserException("Operand nach '" + t.s + "' fehlt", t.pos);
                    left = new Operator(Parser.this, t.s, e.type, t.pos, Arrays.asList(left, r));
                } else if (isOp(t, postfix) && postfix.get(t.s).prior >= min) {
                    next();
                    left = new Operator(Parser.this, t.s, OPTYPE.POSTFIX, t.pos, Arrays.asList(left));
                } else if (implizit != null && operandStart(t) && (e = infix.get(implizit)).prior >= min) {
                    Element r = ausdruck(e.type == OPTYPE.INFIXRIGHT ? e.prior : e.prior + 1);
                    left = new Operator(Parser.this, implizit, e.type, t.pos, Arrays.asList(left, r));
                } else break;
            }
            return left;
        }

        Element operand() throws FormelParserException {
            Tok t = next();
            switch (t.t) {
                case NUM: return new Zahl(Parser.this, t.s, t.einheit, t.pos);
                case STR: return new Text(Parser.this, t.s, t.pos);
                case ID:
                    if (peek().t == T.OPEN && peek().s.equals("(") && (funktionen.containsKey(t.s) || freieFunktion != null)) {
                        next();
                        Element inhalt = ausdruck(Integer.MIN_VALUE);
                        schliessen("(", t.pos);
                        List<Element> a = new ArrayList<>();
                        if (inhalt instanceof Separator) a.addAll(inhalt.args);
                        else if (inhalt != null) a.add(inhalt);
                        return new Funktion(Parser.this, t.s, t.pos, a);
                    }
                    return new Variable(Parser.this, t.s, t.pos);
                case OPEN: {
                    Element inhalt = ausdruck(Integer.MIN_VALUE);
                    Eintrag k = klammern.get(t.s);
                    schliessen(t.s, t.pos);
                    return new Klammer(Parser.this, t.s, k.close, t.pos, inhalt == null ? null : Arrays.asList(inhalt));
                }
                case OP:
                    if (prefix.containsKey(t.s)) {
                        Element a = ausdruck(prefix.get(t.s).prior);
                        if (a == null) throw new FormelParserException("Operand nach '" + t.s + "' fehlt", t.pos);
                        return new Operator(Parser.this, t.s, OPTYPE.PREFIX, t.pos, Arrays.asList(a));
                    }
                default:
                    throw new FormelParserException(t.t == T.END ? "Formel endet unerwartet" : "unerwartetes '" + t.s + "'", t.pos);
            }
        }

        void schliessen(String open, int pos) throws FormelParserException {
            Tok c = next();
            if (c.t != T.CLOSE || !c.s.equals(klammern.get(open).close))
                throw new FormelParserException("Klammer " + open + " wird nicht geschlossen", pos);
        }
    }

    // ------------------------------------------------------------------ Objekte erzeugen

    /** erzeugt das Objekt zum Element mit der eingetragenen Fabrik */
    ParseableClass create(Element e) throws FormelParserException {
        Eintrag x = null;
        if (e instanceof Zahl) x = zahl;
        else if (e instanceof Variable) x = variable;
        else if (e instanceof Text) x = text;
        else if (e instanceof Separator) x = separatoren.get(e.text);
        else if (e instanceof Funktion) x = funktionen.getOrDefault(e.text, freieFunktion);
        else if (e instanceof Klammer) {
            x = klammern.get(e.text);
            if (x.f == null && ((Klammer) e).getInhalt() != null) return ((Klammer) e).getInhalt().getParseableObject();
        } else if (e instanceof Operator) {
            OPTYPE t = ((Operator) e).getType();
            x = (t == OPTYPE.PREFIX ? prefix : t == OPTYPE.POSTFIX ? postfix : infix).get(e.text);
        }
        if (x == null || x.f == null) throw new FormelParserException("'" + e.text + "' kann hier nicht verwendet werden", e.pos);
        ParseableClass p = x.f.create(e);
        if (p != null && p.parserElement == null) p.parserElement = e;
        return p;
    }

    // ------------------------------------------------------------------ Hilfe

    /** Hilfe zu allen eingetragenen Elementen als HTML */
    public String getHelp() {
        StringBuilder sb = new StringBuilder(hilfe);
        sb.append("<table>");
        zeilen(sb, "Operatoren", infix, prefix, postfix);
        zeilen(sb, "Trennzeichen", separatoren);
        zeilen(sb, "Klammern", klammern);
        zeilen(sb, "Funktionen", funktionen);
        for (Eintrag e : new Eintrag[]{zahl, variable, text, freieFunktion})
            if (e != null && e.help != null) sb.append("<tr><td></td><td>").append(e.help).append("</td></tr>");
        return sb.append("</table>").toString();
    }

    @SafeVarargs
    private static void zeilen(StringBuilder sb, String titel, Map<String, Eintrag>... maps) {
        boolean erste = true;
        for (Map<String, Eintrag> m : maps)
            for (Eintrag e : m.values()) {
                if (e.help == null) continue;
                if (erste) sb.append("<tr><th colspan=\"2\">").append(titel).append("</th></tr>");
                erste = false;
                String s = e.close != null ? e.symbol + " " + e.close : e.symbol;
                sb.append("<tr><td><code>").append(s.replace("<", "&lt;").replace(">", "&gt;")).append("</code></td><td>")
                        .append(e.help).append("</td></tr>");
            }
    }
}
