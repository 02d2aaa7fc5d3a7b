// Replacement for the unavailable library class at.letto.tools.service.implementation.BaseImageService: written from its callers.
package at.letto.tools.service.implementation;

import at.letto.tools.ENCRYPT;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.service.ImageService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/** Bilder im Verzeichnis path, ueber den Web-Pfad web (Server und Pfad) abrufbar wenn webAccess */
public class BaseImageService implements ImageService {

    private final File path;
    private final String web;
    private final boolean webAccess;

    /**
     * Legt das Verzeichnis an, falls es fehlt. Mit webAccess wird eine Testdatei hineingeschrieben und
     * über http://web geladen; gelingt das nicht, scheitert der Konstruktor mit dem Grund.
     */
    public BaseImageService(String path, String web, boolean webAccess) {
        this.path = new File(path);
        this.web = web.endsWith("/") ? web : web + "/";
        this.webAccess = webAccess;
        this.path.mkdirs();
        if (webAccess) checkWeb();
    }

    private void checkWeb() {
        String inhalt = "Image-Test " + System.nanoTime();   // neuer Name je Prüfung: der Web-Server puffert Dateien
        File test = new File(path, inhalt.replace(' ', '-') + ".txt");
        String url = "http:" + getURL(test.getName());
        try {
            Files.write(test.toPath(), inhalt.getBytes(StandardCharsets.UTF_8));
            URLConnection c = new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                if (!inhalt.equals(new String(in.readAllBytes(), StandardCharsets.UTF_8)))
                    throw new IllegalStateException("Image-Test-File " + url + " hat einen anderen Inhalt als " + test);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Image-Test-File " + test + " konnte nicht von " + url + " geladen werden: " + e, e);
        } finally {
            test.delete();
        }
    }

    @Override
    public String checkFilesystem() {
        if (!path.isDirectory()) return "Verzeichnis " + path + " ist nicht vorhanden";
        if (!path.canWrite())    return "Verzeichnis " + path + " ist nicht beschreibbar";
        return "";
    }

    @Override
    public String saveByteArrayImage(byte[] data, String ext) {
        String name = ENCRYPT.md5(data) + "." + ext;
        write(data, name);
        return name;
    }

    @Override
    public void saveImage(String base64, String name) {
        write(Base64.getMimeDecoder().decode(base64), name);
    }

    private void write(byte[] data, String name) {
        try {
            Files.write(new File(path, name).toPath(), data);
        } catch (Exception e) {
            throw new IllegalStateException("Bild " + name + " konnte nicht gespeichert werden: " + e.getMessage(), e);
        }
    }

    /** Web-Adresse der Datei, ohne Webzugriff die Datei als data-URI */
    @Override
    public String getURL(String name) {
        if (webAccess) return "//" + web.replaceAll("^/+", "") + name;
        try {
            return dataUri(name, Files.readAllBytes(new File(path, name).toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getImageWeb(FileDTO f, boolean inline) {
        if (f == null) return "";
        byte[] data = f.getData();
        if (inline && data == null) {
            try { data = Files.readAllBytes(new File(path, f.getFilename()).toPath()); } catch (Exception e) { }
        }
        String src = inline && data != null ? dataUri(f.getFilename(), data) : getURL(f.getFilename());
        return "<img src='" + src + "' alt='" + f.getFilename() + "'/>";
    }

    private static String dataUri(String name, byte[] data) {
        String mime = URLConnection.guessContentTypeFromName(name);
        if (mime == null && name.toLowerCase().endsWith(".svg")) mime = "image/svg+xml";
        return "data:" + (mime == null ? "application/octet-stream" : mime) + ";base64," + Base64.getEncoder().encodeToString(data);
    }
}
