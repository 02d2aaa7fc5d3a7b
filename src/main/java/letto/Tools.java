package letto;

import java.io.File;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import letto.components.Msg;

/**
 * Hilfsfunktionen: Dateien und Texte als Download an den Browser senden, Umlaute ersetzen.
 */
public class Tools {

    /** Dateiarten für den Export von Texten */
    public enum ExportTyp {
        txt("text/plain");

        public final String mime;

        ExportTyp(String mime) { this.mime = mime; }
    }

    /** Sendet die Bytes als Download; typ ist ein MIME-Typ oder eine Dateiendung (mit oder ohne Punkt) */
    public static void download(byte[] data, String typ, String name) {
        // A "/" marks typ as a MIME type. Otherwise the type is guessed from a dummy file name:
        // "pdf" and ".pdf" both become "x.pdf", giving application/pdf. A null or empty typ
        // guesses from name.
        String mime = typ != null && typ.contains("/") ? typ : URLConnection.guessContentTypeFromName(
                typ == null || typ.isEmpty() ? name : "x." + typ.replaceAll("^\\.", ""));
        // Unknown extensions fall back to a generic binary type.
        send(data, mime == null ? "application/octet-stream" : mime, name);
    }

    /** Sendet den Text im Zeichensatz cs als Datei filename */
    public static void downloadString(String text, String filename, ExportTyp typ, Charset cs) {
        // The charset goes into the content type so the browser decodes the bytes with the same
        // encoding as getBytes.
        send(text.getBytes(cs), typ.mime + "; charset=" + cs.name(), filename);
    }

    /** Sendet die Datei des Servers mit dem MIME-Typ */
    public static void downloadFile(String filename, String mime) {
        try {
            File f = new File(filename);
            send(Files.readAllBytes(f.toPath()), mime, f.getName());
        } catch (Exception e) {
            Msg.err("Datei kann nicht geladen werden", filename + ": " + e.getMessage());
        }
    }

    public static void downloadPDF(String filename) { downloadFile(filename, "application/pdf"); }
    public static void downloadZIP(String filename) { downloadFile(filename, "application/zip"); }

    /** Sendet die Fehlermeldung als Textdatei */
    public static void downloadError(String msg) {
        send(msg.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8", "Fehler.txt");
    }

    /**
     * Needs a running JSF request. Outside one, fc is null and this throws before the try.
     */
    private static void send(byte[] data, String mime, String name) {
        FacesContext fc = FacesContext.getCurrentInstance();
        ExternalContext ec = fc.getExternalContext();
        try {
            // Discards anything already buffered for the page, which would otherwise end up in the
            // file. On an already committed response this throws and is reported below.
            ec.responseReset();
            ec.setResponseContentType(mime);
            ec.setResponseContentLength(data.length);
            // Quotes are removed so the name cannot end the quoted filename parameter early.
            ec.setResponseHeader("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
            try (OutputStream out = ec.getResponseOutputStream()) {
                out.write(data);
            }
            // Stops JSF from rendering the view after the file has been written.
            fc.responseComplete();
        } catch (Exception e) {
            // A failure may happen after part of the response has been sent.
            Msg.err("Download fehlgeschlagen", name + ": " + e.getMessage());
        }
    }

    /** Ersetzt ä, ö, ü, Ä, Ö, Ü und ß durch ae, oe, ue, Ae, Oe, Ue und ss */
    public static String removeUmlaute(String s) {
        // Only precomposed characters are replaced. A vowel followed by a combining diaeresis
        // stays unchanged.
        return s.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
                .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue").replace("ß", "ss");
    }
}
