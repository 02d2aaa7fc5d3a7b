// Replacement for the unavailable library class at.letto.math.einheiten.ZielEinheit: written from its callers.
package at.letto.math.einheiten;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.Calculate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Zieleinheit einer Antwort: die Einheit, in der das Ergebnis erwartet und ausgegeben wird, und die
 * Regeln für die Bewertung (Modus, Einheitenzwang, Optimierung, komplexe Darstellung, Konstanten,
 * Ausgabegenauigkeit, Funktionsvariable, Suchmuster).
 * <p>
 * Als Text gespeichert: zuerst die Einheit (oder ein Modus wie "symbolic", "HEX"), dann durch ";"
 * getrennte Einstellungen key=wert (mode, force, opt, complex, const, dsconst, print, prec,
 * params=t:s,x:m) und zuletzt such=regulärer Ausdruck. Beispiel: "mA;force=FORCE;prec=SIG3".
 */
public class ZielEinheit implements Serializable {

    public enum MODE implements Beschriftet {
        NORMAL("Standard", "Zahl, Ausdruck oder Text; die Einheit wird nur in der Dimension geprüft"),
        EINHEIT("Einheit", "Zahl mit Einheit, die Dimension der Einheit muss stimmen"),
        FLOAT("Gleitkommazahl", "Zahl ohne Umformung der Eingabe"),
        LONG("Ganzzahl", "ganze Zahl, dezimal, hexadezimal (0x3F) oder binär (0b0101)"),
        HEX("Hexadezimal", "ganze Zahl in hexadezimaler Schreibweise, z.B. 3F oder 0x3F"),
        BIN("Binär", "ganze Zahl in binärer Schreibweise, z.B. 0101 oder 0b0101"),
        IP("IP-Adresse", "IP-Adresse wie 192.168.1.10"),
        RATIONAL("Bruch", "ganzzahliger Bruch wie 3/4"),
        COLOR("Farbcode", "Widerstandswert als Farbcode, z.B. br-sw-rt"),
        SYMBOL("Symbolisch", "symbolischer Ausdruck, der mit der Lösung rechnerisch verglichen wird"),
        FUNCTION("Funktion", "Funktion in den angegebenen Variablen"),
        LAPLACE("Laplace", "Funktion in der Variablen s"),
        OMEGA("Kreisfrequenz", "Funktion in der Variablen w"),
        FREQUENZ("Frequenz", "Funktion in der Variablen f");

        private final String text, help;
        MODE(String text, String help) { this.text = text; this.help = help; }
        public String getText() { return text; }
        public String getHelp() { return help; }
        public static String getGeneralHelp() { return hilfe("Modus: wie die Eingabe gelesen und mit der Lösung verglichen wird.", values()); }
    }

    public enum FORCEMODE {
        NORMAL("frei", "die Einheit muss nur in der Dimension stimmen"),
        EINHEIT("Einheit", "die Zieleinheit muss verwendet werden, das Präfix ist frei"),
        FORCE("Einheit und Präfix", "die Zieleinheit muss genau mit Präfix verwendet werden; bei Texten: Groß-/Kleinschreibung beachten");

        private final String text, help;
        FORCEMODE(String text, String help) { this.text = text; this.help = help; }
        public String getText() { return text; }
        public String getHelp() { return help; }
    }

    public enum OPTMODE implements Beschriftet {
        NONE("keine", "der Ausdruck bleibt wie eingegeben"),
        ORDER("Ordnen", "Zahlen werden berechnet, Brüche werden nicht gekürzt"),
        NUMERIC("numerisch", "Zahlen werden berechnet und Brüche gekürzt"),
        FULL("vollständig", "der Ausdruck wird so weit wie möglich berechnet");

        private final String text, help;
        OPTMODE(String text, String help) { this.text = text; this.help = help; }
        public String getText() { return text; }
        public String getHelp() { return help; }
        public static String getGeneralHelp() { return hilfe("Optimierung: wie weit Ausdrücke vor dem Vergleich berechnet werden.", values()); }
    }

    public enum COMPLEXMODE {
        ALL("beliebig", "jede Darstellung einer komplexen Zahl ist erlaubt"),
        KARTESISCH("kartesisch", "Darstellung a+jb"),
        POLAR("polar", "Darstellung r∠φ"),
        EXP("exponentiell", "Darstellung r*e^(jφ)");

        private final String text, help;
        COMPLEXMODE(String text, String help) { this.text = text; this.help = help; }
        public String getText() { return text; }
        public String getHelp() { return help; }
    }

    public enum CONSTMODE implements Beschriftet {
        NONE("keine", "in der Eingabe sind keine Konstanten erlaubt"),
        MATH("mathematisch", "pi und e dürfen verwendet werden"),
        PHYSIC("physikalisch", "mathematische und physikalische Konstanten dürfen verwendet werden");

        private final String text, help;
        CONSTMODE(String text, String help) { this.text = text; this.help = help; }
        public String getText() { return text; }
        public String getHelp() { return help; }
        public static String getGeneralHelp() { return hilfe("Konstanten, die der Schüler in der Eingabe verwenden darf.", values()); }
    }

    public enum DATASETCONSTMODE implements Beschriftet {
        NONE("keine", "Datensatzvariable dürfen in der Eingabe nicht verwendet werden"),
        CONST("als Konstante", "Datensatzvariable dürfen verwendet werden und werden durch ihren Wert ersetzt");

        private final String text, help;
        DATASETCONSTMODE(String text, String help) { this.text = text; this.help = help; }
        public String getText() { return text; }
        public String getHelp() { return help; }
        public static String getGeneralHelp() { return hilfe("Datensatzvariable in der Eingabe des Schülers.", values()); }
    }

    public enum PRINTMODE {
        /** Ausgabe als Zahl */
        NORMAL,
        /** Eingabe und Ausgabe als gemischte Zahl wie -2 1/3 */
        FRAC
    }

    /** Einstellung mit Bezeichnung und Hilfetext, für {@link #hilfe} */
    private interface Beschriftet {
        String getText();
        String getHelp();
    }

    private static String hilfe(String titel, Beschriftet[] werte) {
        StringBuilder sb = new StringBuilder(titel).append("<ul>");
        for (Beschriftet e : werte) sb.append("<li><b>").append(e.getText()).append("</b>: ").append(e.getHelp()).append("</li>");
        return sb.append("</ul>").toString();
    }

    private String einheitString = "";
    private Einheit einheit = null;
    private MODE mode = null;
    private FORCEMODE force = FORCEMODE.NORMAL;
    private OPTMODE optmode = OPTMODE.NUMERIC;
    private COMPLEXMODE complexmode = COMPLEXMODE.ALL;
    private CONSTMODE constmode = CONSTMODE.MATH;
    private DATASETCONSTMODE datasetconstmode = DATASETCONSTMODE.NONE;
    private PRINTMODE printMode = PRINTMODE.NORMAL;
    private PrintPrecision printPrec = new PrintPrecision();
    private List<FunctionParameter> functionParams = new ArrayList<>();
    private String suchMuster = "";
    private VarHash datasets = new VarHash();

    /** ohne Einheit, Modus NORMAL */
    public ZielEinheit() { }

    /**
     * liest eine gespeicherte Zieleinheit
     * @throws IllegalArgumentException wenn Einheit oder Einstellungen nicht gelesen werden können
     */
    public ZielEinheit(String s) {
        if (s == null) return;
        String rest = s.trim();
        int p = rest.indexOf(";such=");
        if (rest.startsWith("such=")) p = 0;
        if (p >= 0) {
            suchMuster = rest.substring(p + (p == 0 ? 5 : 6));
            rest = rest.substring(0, p);
        }
        String[] t = rest.split(";");
        for (int i = 0; i < t.length; i++) {
            String x = t[i].trim();
            if (x.isEmpty()) continue;
            int eq = x.indexOf('=');
            if (i == 0 && eq < 0) {
                if (x.equalsIgnoreCase("symbolic")) mode = MODE.SYMBOL;
                else if (isModeName(x)) mode = MODE.valueOf(x.toUpperCase());
                else setEinheitString(x);
                continue;
            }
            if (eq < 0) throw new IllegalArgumentException("Einstellung ohne Wert: " + x);
            String k = x.substring(0, eq).trim(), v = x.substring(eq + 1).trim();
            switch (k) {
                case "mode": mode = MODE.valueOf(v); break;
                case "force": force = FORCEMODE.valueOf(v); break;
                case "opt": optmode = OPTMODE.valueOf(v); break;
                case "complex": complexmode = COMPLEXMODE.valueOf(v); break;
                case "const": constmode = CONSTMODE.valueOf(v); break;
                case "dsconst": datasetconstmode = DATASETCONSTMODE.valueOf(v); break;
                case "print": printMode = PRINTMODE.valueOf(v); break;
                case "prec": printPrec = PrintPrecision.parse(v); break;
                case "params":
                    for (String fp : v.split(",")) {
                        String[] n = fp.split(":", 2);
                        if (n[0].trim().length() > 0) functionParams.add(new FunctionParameter(n[0], n.length > 1 ? n[1] : ""));
                    }
                    break;
                default: throw new IllegalArgumentException("unbekannte Einstellung: " + k);
            }
        }
    }

    /** wie {@link #ZielEinheit(String)}, die Datensatzvariablen mit ihren Werten werden dazugegeben */
    public ZielEinheit(String s, VarHash datasets) {
        this(s);
        addDatasets(datasets);
    }

    private static boolean isModeName(String x) {
        for (MODE m : MODE.values()) if (m.name().equals(x)) return true;
        return false;
    }

    /** fügt Datensatzvariable mit ihren Werten hinzu (für DATASETCONSTMODE.CONST) */
    public void addDatasets(VarHash ds) {
        if (ds != null) datasets.addHashtableCalcErgebnis(ds);
    }

    /** Konstanten, die in der Eingabe des Schülers verwendet werden dürfen */
    public VarHash getConstants() {
        VarHash ret = new VarHash();
        if (constmode == CONSTMODE.MATH) ret.addHashtableCalcErgebnis(Calculate.getConstants(Calculate.CONST.MATH));
        if (constmode == CONSTMODE.PHYSIC) ret.addHashtableCalcErgebnis(Calculate.getConstants(Calculate.CONST.PHYSIC));
        if (datasetconstmode == DATASETCONSTMODE.CONST) ret.addHashtableCalcErgebnis(datasets);
        return ret;
    }

    /** true wenn die Darstellung der komplexen Eingabe dem verlangten COMPLEXMODE entspricht */
    public boolean checkComplexMode(CalcErgebnis e) {
        if (complexmode == COMPLEXMODE.ALL) return true;
        if (e instanceof CalcComplex) return ((CalcComplex) e).getForm() == complexmode;
        if (e instanceof CalcComplexEinheit) return ((CalcComplexEinheit) e).getForm() == complexmode;
        return true;
    }

    /** true wenn ein Suchmuster für die Eingabe gesetzt ist */
    public boolean isSuchMuster() { return suchMuster != null && !suchMuster.trim().isEmpty(); }

    /** prüft die Eingabe des Schülers mit dem Suchmuster (regulärer Ausdruck) */
    public boolean testSchuelereingabeSuchmuster(String eingabe) {
        if (!isSuchMuster()) return true;
        return Pattern.compile(suchMuster, Pattern.UNICODE_CHARACTER_CLASS).matcher(eingabe).find();
    }

    public boolean isForcemodeForce() { return force == FORCEMODE.FORCE; }

    /** die Einheit oder null, wenn keine angegeben ist */
    public Einheit getEinheit() { return einheit; }

    /** die Einheit als Text, "" wenn keine angegeben ist */
    public String getEinheitString() { return einheitString; }

    /** setzt die Einheit aus einem Text; ein ungültiger Text wirft IllegalArgumentException */
    public void setEinheitString(String s) {
        s = s == null ? "" : s.trim();
        einheit = s.isEmpty() ? null : Einheit.parseEinheit(s);
        einheitString = s;
    }

    /** der Modus; ohne gesetzten Modus EINHEIT wenn eine Einheit angegeben ist, sonst NORMAL */
    public MODE getMode() { return mode != null ? mode : einheit != null ? MODE.EINHEIT : MODE.NORMAL; }
    public void setMode(MODE mode) { this.mode = mode; }
    public FORCEMODE getForce() { return force; }
    public void setForce(FORCEMODE force) { this.force = force; }
    public OPTMODE getOptmode() { return optmode; }
    public void setOptmode(OPTMODE optmode) { this.optmode = optmode; }
    public COMPLEXMODE getComplexmode() { return complexmode; }
    public PRINTMODE getPrintMode() { return printMode; }
    public PrintPrecision getPrintPrec() { return printPrec; }
    public void setPrintPrec(PrintPrecision printPrec) { this.printPrec = printPrec; }
    public List<FunctionParameter> getFunctionParams() { return functionParams; }

    /** gespeicherte Form, lesbar mit {@link #ZielEinheit(String)}; Standardwerte werden weggelassen */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(einheitString);
        if (mode != null && (einheit != null || mode != MODE.NORMAL)) sb.append(";mode=").append(mode.name());
        if (force != FORCEMODE.NORMAL) sb.append(";force=").append(force.name());
        if (optmode != OPTMODE.NUMERIC) sb.append(";opt=").append(optmode.name());
        if (complexmode != COMPLEXMODE.ALL) sb.append(";complex=").append(complexmode.name());
        if (constmode != CONSTMODE.MATH) sb.append(";const=").append(constmode.name());
        if (datasetconstmode != DATASETCONSTMODE.NONE) sb.append(";dsconst=").append(datasetconstmode.name());
        if (printMode != PRINTMODE.NORMAL) sb.append(";print=").append(printMode.name());
        if (!printPrec.equals(new PrintPrecision())) sb.append(";prec=").append(printPrec);
        if (!functionParams.isEmpty()) {
            sb.append(";params=");
            for (int i = 0; i < functionParams.size(); i++) sb.append(i > 0 ? "," : "").append(functionParams.get(i));
        }
        if (isSuchMuster()) sb.append(";such=").append(suchMuster);
        String r = sb.toString();
        return r.startsWith(";") ? r.substring(1) : r;
    }
}
