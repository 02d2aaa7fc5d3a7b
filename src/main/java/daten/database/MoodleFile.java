package daten.database;

import at.letto.ServerConfiguration;
import at.letto.tools.dto.FileDTO;

import java.io.Serializable;
import java.util.Base64;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * File attached to a text of a question (mostly an image, referenced in the text as [IMGn]). The
 * content is an Image, which copies of the question share. The tag fields are the attributes of
 * the img element, breite the width in print in percent of the text width.
 */
@Entity
@Table(name = "moodlefile")
public class MoodleFile implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id;

	@Column(length = 255)
	private String filename = "";

	@Column(length = 20)
	private String fileExtention = "";

	/**
	 * Print width in percent of the text width. textToTEX turns 50 into 0.5\textwidth.
	 */
	private double breite = 100;

	private String tagAlt = "";
	private String tagHeight = "";
	private String tagStyle = "";
	private String tagTitle = "";
	private String tagWidth = "";

	@ManyToOne
	private MoodleText parent;

	/**
	 * Persist and merge cascade to the image but remove does not, because copies of the question
	 * share the image.
	 */
	@ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
	private Image image;

	public MoodleFile() {
	}

	/** New file of the text with an empty image. */
	public MoodleFile(MoodleText parent) {
		this.parent = parent;
		// Every new file gets its own image, so getInhalt and setFilename have one to work on.
		this.image = new Image();
	}

	/** Copy for another text, sharing the image; the id only with cloneIDs. */
	public MoodleFile clone(MoodleText dest, boolean cloneIDs) {
		MoodleFile f = new MoodleFile();
		if (cloneIDs) f.id = id;
		f.parent = dest;
		// The image is shared, not copied: changing its content changes every copy.
		f.image = image;
		f.filename = filename;
		f.fileExtention = fileExtention;
		f.breite = breite;
		f.tagAlt = tagAlt;
		f.tagHeight = tagHeight;
		f.tagStyle = tagStyle;
		f.tagTitle = tagTitle;
		f.tagWidth = tagWidth;
		return f;
	}

	/** Lower case extension, from the extension field or else from the file name. */
	public String getFileType() {
		String e = fileExtention;
		// Without an extension field, "bild.PNG" gives "png"; a name without a dot gives "".
		if ((e == null || e.isEmpty()) && filename != null && filename.contains(".")) e = filename.substring(filename.lastIndexOf('.') + 1);
		return e == null ? "" : e.toLowerCase();
	}

	/**
	 * img element for the file, with the given width (or the stored tag attributes when no width
	 * is given). inline embeds the content instead of linking it.
	 */
	public String getImageWeb(BildAngaben ba, boolean inline) {
		// The content is decoded again on every call.
		String img = ServerConfiguration.service.getImageService()
				.getImageWeb(new FileDTO(filename, getInhalt()), inline);
		// A given width replaces all stored tag attributes. The attributes are inserted after
		// "<img" only when the service's element starts with it.
		String att = ba != null ? " style=\"width:" + ba.getBreitenAng() + "\"" : getTagAttribute();
		return img.replaceFirst("^<img", "<img" + att);
	}

	/** Content of the file, null if it has none. */
	public byte[] getInhalt() {
		if (image == null || image.getInhalt() == null) return null;
		// The image holds Base64 text; the MIME decoder also accepts line breaks in it.
		return Base64.getMimeDecoder().decode(image.getInhalt());
	}

	/** The stored attributes of the img element. */
	private String getTagAttribute() {
		String ret = "";
		// Only non-empty attributes are written, in the order alt, title, width, height, style.
		if (!tagAlt.isEmpty()) ret += " alt=\"" + tagAlt + "\"";
		if (!tagTitle.isEmpty()) ret += " title=\"" + tagTitle + "\"";
		if (!tagWidth.isEmpty()) ret += " width=\"" + tagWidth + "\"";
		if (!tagHeight.isEmpty()) ret += " height=\"" + tagHeight + "\"";
		if (!tagStyle.isEmpty()) ret += " style=\"" + tagStyle + "\"";
		return ret;
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getFilename() { return filename; }

	/** Sets the name of the file and of its image. */
	public void setFilename(String filename) {
		this.filename = filename;
		// Renames the image as well, which other files sharing that image also see.
		if (image != null) image.setFileName(filename);
	}

	public String getFileExtention() { return fileExtention; }
	public void setFileExtention(String fileExtention) { this.fileExtention = fileExtention; }
	public double getBreite() { return breite; }
	public void setBreite(double breite) { this.breite = breite; }
	public String getTagAlt() { return tagAlt; }
	public void setTagAlt(String tagAlt) { this.tagAlt = tagAlt; }
	public String getTagHeight() { return tagHeight; }
	public void setTagHeight(String tagHeight) { this.tagHeight = tagHeight; }
	public String getTagStyle() { return tagStyle; }
	public void setTagStyle(String tagStyle) { this.tagStyle = tagStyle; }
	public String getTagTitle() { return tagTitle; }
	public void setTagTitle(String tagTitle) { this.tagTitle = tagTitle; }
	public String getTagWidth() { return tagWidth; }
	public void setTagWidth(String tagWidth) { this.tagWidth = tagWidth; }
	public MoodleText getParent() { return parent; }
	public void setParent(MoodleText parent) { this.parent = parent; }
	public Image getImage() { return image; }
	public void setImage(Image image) { this.image = image; }
}
