package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Bild, das in der Datenbank gespeichert ist und von MoodleFiles verwendet wird. Der Inhalt wird als
 * Base64-Text (MIME) gespeichert.
 */
@Entity
@Table(name = "image")
@NamedQueries({
	@NamedQuery(name = "Image.findAll", query = "SELECT i FROM Image i")
})
public class Image implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	// Only the name; the bytes are kept in inhalt.
	private String fileName;

	// MIME Base64 breaks lines every 76 characters with CRLF, so decode it with a MIME decoder,
	// not the basic one.
	@Lob
	private String inhalt;

	// Inverse Seite von MoodleFile.image
	@OneToMany(mappedBy = "image")
	private List<MoodleFile> moodleFiles = new ArrayList<>();

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	/** Inhalt als Base64-Text (MIME) */
	public String getInhalt() { return inhalt; }
	/** speichert die Bytes als Base64-Text (MIME) */
	public void setInhalt(byte[] inhalt) { this.inhalt = Base64.getMimeEncoder().encodeToString(inhalt); }
	public List<MoodleFile> getMoodleFiles() { return moodleFiles; }
}
