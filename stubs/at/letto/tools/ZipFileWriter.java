// Replacement for the unavailable library class at.letto.tools.ZipFileWriter: written from its callers.
package at.letto.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Schreibt Dateien in ein Zip-Archiv */
public class ZipFileWriter {

    private final ZipOutputStream zip;
    private final Set<String> names = new HashSet<>();

    /** Legt das Archiv (und fehlende Verzeichnisse) an */
    public ZipFileWriter(String filename) throws IOException {
        Cmd.GenerateFile(filename);
        zip = new ZipOutputStream(new FileOutputStream(filename));
    }

    /** Fuegt die Datei unter ihrem Namen ein; gleiche Namen bekommen eine Nummer vorangestellt */
    public void addFile(File f) throws IOException {
        String name = f.getName();
        for (int i = 2; !names.add(name); i++) name = i + "_" + f.getName();
        zip.putNextEntry(new ZipEntry(name));
        zip.write(Files.readAllBytes(f.toPath()));
        zip.closeEntry();
    }

    public void close() throws IOException {
        zip.close();
    }
}
