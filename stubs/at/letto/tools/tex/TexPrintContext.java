// Replacement for the unavailable library class at.letto.tools.tex.TexPrintContext: written from its callers.
package at.letto.tools.tex;

import at.letto.tools.LicenseKey;

import daten.database.User;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Zustand eines Druckauftrags: Druckmodus, Lizenz und Benutzer, Dateiname, aktueller Datensatz,
 * der gesammelte TeX-Code und die Dokument-Einstellungen.
 */
public class TexPrintContext {

    private final TexPrintMode mode;
    private final LicenseKey license;
    private final User user;
    private final TexPrintParameter pp = new TexPrintParameter();
    private final Vector<String> texCode = new Vector<>();
    /** Verzeichnis und Name (ohne Endung) der TeX-Datei */
    private final File dir;
    private String name;
    private int datasetNr;
    /** Fehlermeldung des letzten Schreibens oder Uebersetzens */
    String fehler = "";

    /** filename: Dateiname ohne Endung; ohne Verzeichnis liegt die Datei im Verzeichnis der Einstellung TexDocs */
    public TexPrintContext(String filename, TexPrintMode mode, LicenseKey license, User user) {
        File f = new File(filename);
        dir = f.getParentFile() != null ? f.getParentFile() : new File(pp.texDocs);
        name = f.getName();
        this.mode = mode;
        this.license = license;
        this.user = user;
        if (!mode.getDatasets().isEmpty()) datasetNr = mode.getDatasets().get(0);
    }

    public TexPrintMode getMode()        { return mode; }
    public LicenseKey getLicense()       { return license; }
    public User getUser()                { return user; }
    public TexPrintParameter getPp()     { return pp; }
    public Vector<String> getTexCode()   { return texCode; }
    public void clearTexCode()           { texCode.clear(); }
    public int getDatasetNr()            { return datasetNr; }
    public void setDatasetNr(int nr)     { datasetNr = nr; }
    /** Gespeicherter Datensatz (Werte der Variablen) eines Versuchs: der Druck wählt immer über die Datensatznummer (null) */
    public String getTestDataset()       { return null; }

    /** Pfad der TeX-Datei ohne Endung */
    public String getFilename() {
        return new File(dir, name).getPath();
    }

    /** Setzt den Namen der erzeugten Dateien; Zeichen, die in Dateinamen stoeren, werden zu _ */
    public void setZielDateiname(String name) {
        this.name = name.replaceAll("[^A-Za-z0-9._-]+", "_");
    }

    /**
     * Uebersetzt getFilename()+".tex" mit dem TeX-Compiler der Einstellungen in das Verzeichnis der
     * Einstellung PDFPfad. Liefert das PDF, null wenn keines entstanden ist (Meldungen aus dem Log in fehler).
     */
    public File compileTex() {
        File tex = new File(getFilename() + ".tex").getAbsoluteFile();
        File out = new File(pp.pdfPfad).getAbsoluteFile();
        File pdf = new File(out, name + ".pdf");
        try {
            out.mkdirs();
            pdf.delete();
            List<String> cmd = new ArrayList<>();
            cmd.add(pp.compiler);
            for (String p : pp.parameter.trim().split("\\s+"))
                cmd.add(p.replace("%d", out.getPath()).replace("%f", tex.getPath()));
            // Eingebundene Bilder liegen neben der TeX-Datei
            Process p = new ProcessBuilder(cmd).directory(tex.getParentFile()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            if (!p.waitFor(2, TimeUnit.MINUTES)) p.destroyForcibly();
        } catch (Exception e) {
            fehler = pp.compiler + ": " + e.getMessage();
            return null;
        }
        if (pdf.exists()) return pdf;
        // Fehlerzeilen (! ...) mit der Zeilenangabe (l.nn ...) aus dem Log
        StringBuilder sb = new StringBuilder();
        try {
            boolean err = false;
            for (String z : Files.readAllLines(new File(out, name + ".log").toPath(), StandardCharsets.ISO_8859_1)) {
                if (z.startsWith("!")) err = true;
                if (err) sb.append(z).append('\n');
                if (z.startsWith("l.")) err = false;
            }
        } catch (Exception e) {
            sb.append(tex.getPath()).append(" konnte nicht uebersetzt werden");
        }
        fehler = sb.toString();
        return null;
    }
}
