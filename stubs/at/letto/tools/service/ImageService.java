// Replacement for the unavailable library interface at.letto.tools.service.ImageService: written from its callers.
package at.letto.tools.service;

import at.letto.tools.dto.FileDTO;

/** Ablage von Bildern in einem Verzeichnis des Servers */
public interface ImageService {

    /** Leerer Text wenn das Verzeichnis beschreibbar ist, sonst die Fehlermeldung */
    String checkFilesystem();

    /** Speichert die Bytes unter ihrer MD5-Summe mit der Endung ext, liefert den Dateinamen (md5.ext) */
    String saveByteArrayImage(byte[] data, String ext);

    /** Speichert einen Base64-codierten Inhalt unter dem Namen */
    void saveImage(String base64, String name);

    /** Adresse, unter der die gespeicherte Datei abrufbar ist */
    String getURL(String name);

    /** HTML-img-Element fuer die Datei; inline: Bild als data-URI eingebettet statt ueber die Adresse */
    String getImageWeb(FileDTO f, boolean inline);
}
