package letto.login;

/** Fehler, weil die Anmeldung (Benutzer, Schule) für eine Aktion nicht passt */
public class LoginException extends Exception {
	/**
	 * Fixed version number, so serialized instances stay readable as long as the fields do not
	 * change.
	 */
	private static final long serialVersionUID = 1L;

	public LoginException(String msg) {
		super(msg);
	}
}
