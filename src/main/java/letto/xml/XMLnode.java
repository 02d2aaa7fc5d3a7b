package letto.xml;

import daten.database.Answer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Hilfen für den XML-Export (Zeilen mit Einrückung) und -Import (Werte aus org.w3c.dom-Knoten) von
 * Fragen, Aktivitäten und Tests.
 */
public class XMLnode {

    /** Format der Datei: Moodle-XML oder das eigene Format (toLettoXML) */
    public enum XMLMODE { MOODLE, LETTO }

    /**
     * A new SimpleDateFormat is made per call, because instances are not thread-safe.
     */
    private static final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /** n Tabulatoren */
    public static String tab(int n) {
        // A negative n gives no indentation instead of the exception String.repeat throws.
        return "\t".repeat(Math.max(n, 0));
    }

    private static String line(int tabs, String name, String value) {
        return tab(tabs) + "<" + name + ">" + value + "</" + name + ">\n";
    }

    /** Ersetzt die XML-Sonderzeichen durch Entities */
    private static String escape(String s) {
        if (s == null) return "";
        // & is replaced first, so the entities inserted afterwards are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static String XMLString(int tabs, String name, String value)   { return line(tabs, name, escape(value)); }
    public static String XMLInt(int tabs, String name, int value)         { return line(tabs, name, Integer.toString(value)); }
    public static String XMLInt(int tabs, String name, long value)        { return line(tabs, name, Long.toString(value)); }
    public static String XMLDouble(int tabs, String name, double value)   { return line(tabs, name, Double.toString(value)); }
    public static String XMLBoolean(int tabs, String name, boolean value) { return line(tabs, name, Boolean.toString(value)); }
    public static String XMLDate(int tabs, String name, Date value)       { return line(tabs, name, new SimpleDateFormat(DATEFORMAT).format(value)); }

    /** Text als CDATA-Abschnitt; "]]>" im Text wird auf zwei Abschnitte aufgeteilt */
    public static String XMLCData(int tabs, String name, String value) {
        // Example: "a]]>b" becomes <![CDATA[a]]]]><![CDATA[>b]]>, and a parser joins the two
        // sections back into "a]]>b".
        return line(tabs, name, "<![CDATA[" + (value == null ? "" : value.replace("]]>", "]]]]><![CDATA[>")) + "]]>");
    }

    /**
     * Antworten einer Teilfrage: im eigenen Format über Answer.toLettoXML, in Moodle-XML als
     * &lt;answer fraction="..."&gt; mit &lt;text&gt; und &lt;feedback&gt;&lt;text&gt;.
     */
    public static String XMLAnswers(List<Answer> answers, XMLMODE mode, int tabs) {
        StringBuilder sb = new StringBuilder();
        for (Answer a : answers) {
            if (mode == XMLMODE.LETTO) {
                // In the own format an answer writes its whole element itself, and the Moodle-only
                // markup below is skipped.
                sb.append(a.toLettoXML(tabs + 2));
                continue;
            }
            // The fraction is written unquoted as Answer returns it, for example fraction="100".
            sb.append(tab(tabs + 2)).append("<answer fraction=\"").append(a.getFraction()).append("\">\n");
            sb.append(XMLCData(tabs + 3, "text", a.getText()));
            sb.append(tab(tabs + 3)).append("<feedback>\n").append(XMLCData(tabs + 4, "text", a.getFeedback()));
            sb.append(tab(tabs + 3)).append("</feedback>\n");
            sb.append(tab(tabs + 2)).append("</answer>\n");
        }
        return sb.toString();
    }

    //------------------------------ Import ---------------------------------------------

    public static String getStringNode(Node n) { return n.getTextContent(); }
    public static String getCDataNode(Node n)  { return n.getTextContent(); }
    /**
     * trim allows line breaks and indentation around the number. Text that is not a number throws
     * NumberFormatException.
     */
    public static int getIntNode(Node n)       { return Integer.parseInt(n.getTextContent().trim()); }
    private static long getLongNode(Node n)    { return Long.parseLong(n.getTextContent().trim()); }
    public static double getDoubleNode(Node n) { return Double.parseDouble(n.getTextContent().trim()); }

    /** "true" oder "1" */
    public static boolean getBooleanNode(Node n) {
        String s = n.getTextContent().trim();
        // Anything else counts as false, including "yes" and an empty element.
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    /** Datum im Format von XMLDate, null wenn leer oder nicht lesbar */
    public static Date getDateNode(Node n) {
        try {
            // Accepts only the pattern of XMLDate. A timezone suffix or other characters after the
            // seconds are ignored by parse.
            return new SimpleDateFormat(DATEFORMAT).parse(n.getTextContent().trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** true wenn n ein Element mit dem Namen name ist (Groß-/Kleinschreibung egal) */
    private static boolean is(Node n, String name) {
        // Text, comment and attribute nodes never match, even if their name is the same.
        return n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equalsIgnoreCase(name);
    }

    /** Wert des Attributknotens n, wenn er name heißt, sonst old */
    public static String NodeImportAttribut(String old, Node n, String name) {
        // Unlike the element imports, the attribute name is compared case-sensitively.
        return n.getNodeName().equals(name) ? n.getNodeValue() : old;
    }

    public static int NodeImportInt(int old, Node n, String name)          { return is(n, name) ? getIntNode(n) : old; }
    public static long NodeImportLong(long old, Node n, String name)       { return is(n, name) ? getLongNode(n) : old; }
    public static double NodeImportDouble(double old, Node n, String name) { return is(n, name) ? getDoubleNode(n) : old; }

    /** Text des Elements name; steht er wie in Moodle-XML in einem Kindelement &lt;text&gt;, dessen Text */
    public static String NodeImportCData(String old, Node n, String name) {
        if (!is(n, name)) return old;
        // Only the first <text> child counts. If there is none, the whole text of the element is
        // taken, including the text of any other children.
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (is(c, "text")) return c.getTextContent();
        return n.getTextContent();
    }

    /** Text des Elements name im eigenen Format (XMLCData) */
    public static String LettoImportCData(String old, Node n, String name) {
        return is(n, name) ? n.getTextContent() : old;
    }
}
