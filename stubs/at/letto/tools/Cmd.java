// Replacement for the unavailable library class at.letto.tools.Cmd: written from its callers.
package at.letto.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/** Datei- und Betriebssystem-Befehle */
public class Cmd {

    /** Schreibt die Zeilen (mit ihren Zeilenenden) in die Datei, vorhandene Datei wird ueberschrieben */
    public static boolean writefile(Vector<String> lines, String filename) {
        try {
            GenerateFile(filename);
            Files.write(Paths.get(filename), String.join("", lines).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Fuehrt ein Shell-Kommando aus (bash bzw. cmd) und liefert Standard- und Fehlerausgabe */
    public static String systemcall(String cmd) {
        try {
            ProcessBuilder pb = System.getProperty("os.name").toLowerCase().startsWith("win")
                    ? new ProcessBuilder("cmd", "/c", cmd) : new ProcessBuilder("/bin/bash", "-c", cmd);
            Process p = pb.redirectErrorStream(true).start();
            try (InputStream in = p.getInputStream()) {
                String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                p.waitFor();
                return out;
            }
        } catch (Exception e) {
            return "Fehler: " + e.getMessage();
        }
    }

    /** Legt die Datei samt fehlender Verzeichnisse an, falls sie noch nicht existiert */
    public static void GenerateFile(String filename) throws IOException {
        File f = new File(filename).getAbsoluteFile();
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        f.createNewFile();
    }

    /** Dateityp (Endung ohne Punkt, klein geschrieben), leer ohne Endung */
    public static String getFileTyp(String filename) {
        if (filename == null) return "";
        String name = new File(filename).getName();
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1).toLowerCase();
    }

    /** true wenn die Endung der Datei in der Liste der Typen steht */
    public static boolean checkFileTyp(File f, String[] typen) {
        String typ = getFileTyp(f.getName());
        for (String t : typen) if (t.equalsIgnoreCase(typ)) return true;
        return false;
    }

    /** Macht einen Dateinamen fuer das Dateisystem sicher: Umlaute werden umschrieben, andere Sonderzeichen zu '_' */
    public static String renameFile(String name) {
        String[][] um = {{"ä","ae"},{"ö","oe"},{"ü","ue"},{"Ä","Ae"},{"Ö","Oe"},{"Ü","Ue"},{"ß","ss"}};
        for (String[] u : um) name = name.replace(u[0], u[1]);
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
