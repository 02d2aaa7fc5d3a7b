package letto.login;

import java.io.Serializable;

/** Fortschritt eines Imports: gelesene Bytes, Dateigröße, Fehler und Meldung */
public class ProcessInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public long done;
	public long fileSize;
	public boolean error;
	/**
	 * Starts empty rather than null, so the message can be shown before anything is set.
	 */
	public String importMessage = "";
	public int proz_done;
}
