// Replacement for the unavailable library's print parameters (TexPrintContext.getPp()) of
// at.letto.tools.tex: written from its callers. The values are the program's settings.
package at.letto.tools.tex;

import java.util.Vector;

import letto.Conf;

/** Dokument-Einstellungen fuer den TeX-Druck, aus den globalen Einstellungen gelesen */
public class TexPrintParameter {

    /** Dokumentklasse und Beginn (bis inkl. \begin{document}) eines Tests bzw. einer Frage, Dokumentende */
    public final String DocInitTest, DocStartTest, DocInitQuestion, DocStartQuestion, DocEnd;
    /** Pakete und Definitionen aller Dokumente (Einstellung moodle.sty samt \imagepath) */
    public final Vector<String> moodle_sty = new Vector<>();
    /** Pakete, Definitionen und Formular einer Reifepruefungsangabe bis inkl. \begin{document} */
    public final String rdpfragen_sty;
    /** Verzeichnisse der TeX- und PDF-Dateien, TeX-Compiler und seine Parameter (%d Ausgabeverzeichnis, %f Datei) */
    final String texDocs, pdfPfad, compiler, parameter;

    public TexPrintParameter() {
        DocInitTest = get("DocInitTest");
        DocStartTest = get("DocStartTest");
        DocInitQuestion = get("DocInitQuestion");
        DocStartQuestion = get("DocStartQuestion");
        DocEnd = get("DocEnd");
        moodle_sty.add("\\def\\imagepath{" + get("ImagePfad") + "}");
        moodle_sty.add(get("moodle.sty"));
        rdpfragen_sty = get("rdpfragen.sty");
        texDocs = get("TexDocs");
        pdfPfad = get("PDFPfad");
        compiler = get("TEX_Compiler");
        parameter = get("TEX_Parameter");
    }

    private static String get(String key) {
        String s = Conf.Get(key);
        return s == null ? "" : s;
    }
}
