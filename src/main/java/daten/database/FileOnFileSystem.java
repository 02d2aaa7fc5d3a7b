package daten.database;

import java.io.File;
import java.io.Serializable;

/**
 * A file a student handed in for a question of a test, stored on the server's file system.
 */
public class FileOnFileSystem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the path is serialized, never the file content; getName uses its last element.
	 */
	private final String path;

	public FileOnFileSystem(String path) {
		this.path = path;
	}

	/** full path of the file on the server */
	public String getPath() { return path; }

	/** file name without the directories */
	public String getName() { return new File(path).getName(); }
}
