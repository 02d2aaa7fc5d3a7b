// Replacement for the unavailable library class at.letto.tools.tex.Tex: written from its callers.
// Documents get the settings DocInit*/DocStart*/moodle.sty/DocEnd and are compiled by the host's
// pdflatex (Debian texlive, settings TEX_Compiler/TEX_Parameter).
package at.letto.tools.tex;

import at.letto.tools.LicenseKey;
import at.letto.tools.ZipFileWriter;

import daten.database.User;
import daten.moodle.MoodleException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Erzeugung von TeX-Dokumenten und PDFs aus druckbaren Objekten und TeX-Bausteine */
public class Tex {

    /** Was gedruckt wird: Angabe, Angabe mit den Antworten eines Versuchs, mit Ergebnis, mit Formeln, mit Infos */
    public enum PRINTMODE {
        PRINTFRAGE, PRINTANTWORT, PRINTERGEBNIS, PRINTFORMEL, PRINTINFO;

        /** true, wenn die Loesungen gedruckt werden */
        public boolean ergebnis() {
            return this == PRINTERGEBNIS || this == PRINTFORMEL || this == PRINTINFO;
        }
    }

    /** Farben der Bewertungsmarkierungen (Score.getScoreTexColor, SubQuestion.toTex) */
    static final String FARBEN = "\\definecolor{colorangabefehler}{cmyk}{0.3,0.3,0.0,0}\n"
            + "\\definecolor{colorok}{cmyk}{0.3,0.0,0.3,0}\n\\definecolor{coloroktext}{cmyk}{0.7,0,0.7,0.3}\n"
            + "\\definecolor{colorteilrichtig}{cmyk}{0.0,0.0,0.3,0}\n\\definecolor{colorfalsch}{cmyk}{0.0,0.3,0.3,0}\n";

    /** Zaehler der Beispiele, falls die Einstellungen ihn nicht anlegen */
    private static final String ZAEHLER = "\\ifx\\undefined\\thebspnummer\\newcounter{bspnummer}\\fi";

    /**
     * Erzeugt das PDF des Objekts (TexPrintable.generateFile); filename ist der Name der Dateien
     * ohne Endung. Liefert den Pfad des PDFs (bzw. Zip-Archivs).
     */
    public static String generatePDF(TexPrintable obj, String filename, TexPrintMode mode, LicenseKey licence, User user) throws MoodleException {
        TexPrintContext c = new TexPrintContext(filename, mode, licence, user);
        File f = obj.generateFile(c);
        if (f == null || !f.exists()) throw new MoodleException("Das PDF-Dokument konnte nicht erzeugt werden.\n" + c.fehler);
        return f.getPath();
    }

    /**
     * Schreibt das TeX-Dokument des Objekts nach filename+".tex" (ohne Verzeichnis in TexDocs).
     * Liefert den Pfad der TeX-Datei; bindet sie Bilder ein, ein Zip-Archiv mit TeX-Datei und Bildern.
     */
    public static String generateTex(TexPrintable obj, String filename, TexPrintMode mode, LicenseKey licence, User user) throws MoodleException {
        TexPrintContext c = new TexPrintContext(filename, mode, licence, user);
        obj.generateTEX(c);
        File tex = new File(c.getFilename() + ".tex");
        try {
            String text = new String(Files.readAllBytes(tex.toPath()), StandardCharsets.UTF_8);
            List<File> bilder = new ArrayList<>();
            Matcher m = Pattern.compile("\\\\includegraphics(\\[[^]]*])?\\{([^}]+)}").matcher(text);
            while (m.find()) {
                File b = new File(tex.getAbsoluteFile().getParentFile(), m.group(2));
                if (b.isFile()) bilder.add(b);
            }
            if (bilder.isEmpty()) return tex.getPath();
            ZipFileWriter zip = new ZipFileWriter(c.getFilename() + ".zip");
            zip.addFile(tex);
            for (File b : bilder) zip.addFile(b);
            zip.close();
            return c.getFilename() + ".zip";
        } catch (IOException e) {
            throw new MoodleException("Die TeX-Datei " + tex + " konnte nicht geschrieben werden.\n" + c.fehler);
        }
    }

    /** Standard-Dokument eines TexPrintable (Einstellungen der Fragen), siehe TexPrintable.generateTEX */
    static void writeDocument(TexPrintable obj, TexPrintContext c) {
        TexPrintParameter pp = c.getPp();
        StringBuilder sb = new StringBuilder(pp.DocInitQuestion).append('\n');
        for (String s : pp.moodle_sty) sb.append(s).append('\n');
        sb.append(FARBEN).append(pp.DocStartQuestion).append('\n');
        Vector<Integer> ds = c.getMode().getDatasets();
        for (int i = 0; i < Math.max(1, ds.size()); i++) {
            if (i > 0) sb.append(c.getMode().isNewPage() ? "\n\\newpage\n" : "\n\\bigskip\n");
            if (ds.size() > 1) sb.append("\\textbf{Angabe Nr. ").append(ds.get(i) + 1).append("}\n\n");
            c.clearTexCode();
            if (i < ds.size()) c.setDatasetNr(ds.get(i));
            obj.toTEX(c);
            for (String s : c.getTexCode()) sb.append(s);
        }
        sb.append(pp.DocEnd);
        write(c, sb.toString());
    }

    /** Schreibt den Text (UTF-8) nach getFilename()+".tex", legt fehlende Verzeichnisse an */
    static void write(TexPrintContext c, String text) {
        try {
            File f = new File(c.getFilename() + ".tex").getAbsoluteFile();
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            c.fehler = e.toString();
        }
    }

    /** Leeres Kaestchen fuer eine Antwort, breite in mm */
    public static String clozeBox(int breite) {
        return "\\framebox[" + breite + "mm]{\\rule{0pt}{5mm}}";
    }

    /** Leeres Antwortfeld, breite in mm, zeilen Zeilen hoch */
    public static String clozeBox(int breite, int zeilen) {
        return "\\framebox[" + breite + "mm]{\\rule{0pt}{" + 8 * zeilen + "mm}}";
    }

    /** Vertikaler Abstand in pt */
    public static String skip(int pt) {
        return "\\vspace{" + pt + "pt}\n";
    }

    private static final String SONDER = "\\{}$&#%_^~<>|\"ΩΔµμπαβγδφω°²³·±≤≥≠";
    private static final String[] TEXSONDER = {"\\textbackslash{}", "\\{", "\\}", "\\$", "\\&", "\\#", "\\%", "\\_",
            "\\textasciicircum{}", "\\textasciitilde{}", "$<$", "$>$", "$|$", "{\\char34}", "$\\Omega$", "$\\Delta$",
            "$\\mu$", "$\\mu$", "$\\pi$", "$\\alpha$", "$\\beta$", "$\\gamma$", "$\\delta$", "$\\varphi$", "$\\omega$",
            "$^\\circ$", "$^2$", "$^3$", "$\\cdot$", "$\\pm$", "$\\le$", "$\\ge$", "$\\ne$"};

    /**
     * Text als TeX: Sonderzeichen von TeX werden maskiert, Zeichen ausserhalb der Eingabekodierung
     * (griechische Buchstaben, Hochzahlen, ...) als Formel gesetzt. html: der Text ist HTML, Tags
     * werden entfernt (Zeilen- und Absatzenden werden Absaetze) und Entities umgewandelt.
     */
    public static String stringToTex(String s, boolean html) {
        if (s == null) return "";
        if (html) s = s.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>", "\n\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            int i = SONDER.indexOf(ch);
            if (i < 0) sb.append(ch);
            else sb.append(TEXSONDER[i]);
        }
        return sb.toString();
    }

    /** Kopf eines Tests: Tabelle mit Gegenstand, Klasse, Gruppe, Test, Name, Datum, Punkte, Prozent, Note */
    public static String generateTestKopf(String geg, String klasse, String gruppe, String testNr, String name,
                                          String datum, String punkte, String prozent, String note) {
        StringBuilder sb = new StringBuilder(ZAEHLER).append("\\setcounter{bspnummer}{0}\n")
                .append("{\\small\\setlength{\\tabcolsep}{2pt}\\noindent\\begin{tabular}{|p{24mm}|l|l|p{20mm}|p{28mm}|p{16mm}|l|l|p{16mm}|}\\hline\n")
                .append("Geg. & Klasse & Gr. & Test & Name & Datum & Punkte & Prozent & Note\\\\ \\hline\n");
        String[] werte = {geg, klasse, gruppe, testNr, name, datum, punkte, prozent, note};
        for (int i = 0; i < werte.length; i++) sb.append(i > 0 ? " & " : "").append(stringToTex(werte[i], false));
        return sb.append("\\rule{0pt}{6mm}\\\\ \\hline\n\\end{tabular}}\\par\\medskip\n").toString();
    }

    /**
     * Kopf eines Beispiels: Bezeichnung mit laufender Nummer, Sollpunkte (mit dem TeX-Beginn farbe,
     * etwa "{\color{blue}"), Istpunkte; linie: Trennlinie darueber.
     */
    public static String generateBspKopf(String titel, String farbe, String punkteSoll, String punkteIst, boolean linie) {
        return "\\par" + (linie ? "\\noindent\\rule{\\textwidth}{0.4pt}\\par\n" : "") + ZAEHLER + "\\stepcounter{bspnummer}"
                + "\\noindent\\begin{tabular}{|p{25mm}|p{35mm}|p{35mm}|}\\hline\n\\textbf{" + stringToTex(titel, false)
                + " \\thebspnummer} & Soll: " + farbe + stringToTex(punkteSoll, false) + "} & Ist: "
                + stringToTex(punkteIst, false) + "\\\\ \\hline\n\\end{tabular}\\par\\smallskip\n";
    }
}
