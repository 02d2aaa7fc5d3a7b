// Replacement for the unavailable library interface at.letto.tools.tex.TexPrintable: written from its callers.
package at.letto.tools.tex;

import java.io.File;

/** Objekt, das als TeX-Dokument bzw. PDF gedruckt werden kann (Tex.generateTex, Tex.generatePDF) */
public interface TexPrintable {

    /** Haengt den TeX-Code des Objekts fuer den Datensatz context.getDatasetNr() an context.getTexCode() an */
    void toTEX(TexPrintContext context);

    /**
     * Schreibt das ganze Dokument nach context.getFilename()+".tex": Dokumentklasse, Pakete und
     * Definitionen der Einstellungen, fuer jeden Datensatz des Druckmodus der Code von toTEX.
     */
    default void generateTEX(TexPrintContext context) {
        Tex.writeDocument(this, context);
    }

    /** Erzeugt das TeX-Dokument und uebersetzt es; liefert das PDF, null bei einem Fehler */
    default File generateFile(TexPrintContext context) {
        generateTEX(context);
        return context.compileTex();
    }
}
