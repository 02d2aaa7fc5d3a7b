package daten.moodle;

/**
 * Error while converting or printing a question; the info text is meant for the user.
 */
public class MoodleException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String info;

	/**
	 * The text goes into the exception message and is also kept for getInfo.
	 */
	public MoodleException(String info) {
		super(info);
		this.info = info;
	}

	public String getInfo() {
		return info;
	}
}
