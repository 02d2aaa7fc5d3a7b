// Replacement for the unavailable library class at.letto.tools.dto.FileDTO: written from its callers.
package at.letto.tools.dto;

/** Eine Datei (meist ein Bild) mit Namen und Inhalt */
public class FileDTO {

    private String filename = "";
    private byte[] data;

    public FileDTO() {}

    public FileDTO(String filename, byte[] data) {
        this.filename = filename;
        this.data = data;
    }

    public String getFilename()              { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public byte[] getData()                  { return data; }
    public void setData(byte[] data)         { this.data = data; }
}
