// Replacement for the unavailable library class at.letto.tools.tex.TexPrintMode: written from its callers.
package at.letto.tools.tex;

import java.util.Vector;

/** Druckeinstellungen: Druckmodus, zu druckende Datensaetze und Layout-Optionen */
public class TexPrintMode {

    private final Tex.PRINTMODE printmode;
    private final Vector<Integer> datasets;
    private final boolean rekursiv, newPage, line;

    /**
     * @param datasets Nummern der Datensaetze, je Datensatz wird das Objekt einmal ausgegeben
     * @param rekursiv Unterkategorien einer Kategorie mitdrucken
     * @param newPage  neue Seite zwischen den Datensaetzen
     * @param line     Trennlinie ueber jedem Beispielkopf
     */
    public TexPrintMode(Tex.PRINTMODE printmode, Vector<Integer> datasets, boolean rekursiv, boolean newPage, boolean line) {
        this.printmode = printmode;
        this.datasets = datasets == null ? new Vector<>() : datasets;
        this.rekursiv = rekursiv;
        this.newPage = newPage;
        this.line = line;
    }

    public TexPrintMode(Tex.PRINTMODE printmode, int[] datasets, boolean rekursiv, boolean newPage, boolean line) {
        this(printmode, new Vector<>(), rekursiv, newPage, line);
        for (int d : datasets) this.datasets.add(d);
    }

    public TexPrintMode(Tex.PRINTMODE printmode, Vector<Integer> datasets) {
        this(printmode, datasets, false, false, false);
    }

    public Tex.PRINTMODE getPrintmode() { return printmode; }
    public Vector<Integer> getDatasets() { return datasets; }
    public boolean isRekursiv()          { return rekursiv; }
    public boolean isNewPage()           { return newPage; }
    public boolean isLine()              { return line; }
}
