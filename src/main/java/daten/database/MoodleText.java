/*
 * Holds one HTML text of a question with its ordered files and passes every edit up to the owning
 * question through setChanged, so the question is marked for saving. clone builds a copy for
 * another question, copying each file with MoodleFile.clone, which shares the image. preview and
 * previewName are transient editor state and never reach the database.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * HTML text of a question with its files; [IMGn] in the text shows file n. The preview is the
 * file currently shown in the editor.
 */
@Entity
@Table(name = "moodletext")
public class MoodleText implements Serializable, Changeable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id;

	@Lob
	private String text = "";

	@ManyToOne
	private Question parent;

	/**
	 * The order column keeps list positions, so index n in getfile is the file of [IMGn];
	 * orphanRemoval deletes a file from the database once it is removed from this list.
	 */
	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<MoodleFile> files = new ArrayList<>();

	@Transient
	private Preview preview;

	@Transient
	private String previewName = "";

	public MoodleText() {
	}

	public MoodleText(Question parent, String text) {
		this.parent = parent;
		this.text = text;
	}

	/** Copy with copies of the files for another question; the ids only with cloneIDs. */
	public MoodleText clone(Question dest, boolean cloneIDs) {
		MoodleText t = new MoodleText(dest, text);
		if (cloneIDs) t.id = id;
		// Each file copy gets t as its parent, so the copies belong to the new text and not to the
		// original.
		for (MoodleFile f : files) t.files.add(f.clone(t, cloneIDs));
		return t;
	}

	@Override
	public void setChanged() {
		// A text not attached to a question records no change.
		if (parent != null) parent.setChanged();
	}

	public void addfile(MoodleFile f) {
		// MoodleFile.parent is the owning side of the mapping, so it must be set before adding;
		// otherwise the file is stored without a link to this text.
		f.setParent(this);
		files.add(f);
		setChanged();
	}

	public int getFilesSize() {
		return files.size();
	}

	public MoodleFile getfile(int nr) {
		// Throws IndexOutOfBoundsException for nr outside 0 to getFilesSize() - 1.
		return files.get(nr);
	}

	/** Shows the file in the editor's preview. */
	public void setPreview(MoodleFile f, String name) {
		preview = new Preview(f);
		previewName = name;
	}

	public void clearPreview() {
		preview = null;
		previewName = "";
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getText() { return text; }

	public void setText(String text) {
		// A null or unchanged text does not mark the question changed, but null is still stored.
		if (text != null && !text.equals(this.text)) setChanged();
		this.text = text;
	}

	public Question getParent() { return parent; }
	public void setParent(Question parent) { this.parent = parent; }
	public List<MoodleFile> getFiles() { return files; }
	public Preview getPreview() { return preview; }
	public String getPreviewName() { return previewName; }
}
