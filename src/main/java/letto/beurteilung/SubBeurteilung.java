package letto.beurteilung;

/**
 * Name einer Unter-Beurteilung aus ihrem Text: HTML-Tags entfernt, bis zum ersten ':' bzw.
 * Zeilenende, ohne Leerzeichen am Rand (der Text einer Unter-Beurteilung beginnt mit dem Namen
 * ihrer Klassenbeurteilung).
 */
public class SubBeurteilung {

	private final String name;

	public SubBeurteilung(String text) {
		// Tags become spaces rather than being deleted, so words on either side stay separate.
		String t = text == null ? "" : text.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ");
		// Limit 2 keeps only the part before the first separator. Text without ':' or a newline is
		// taken whole, and null gives "".
		name = t.split("[:\\n]", 2)[0].trim();
	}

	public String getName() {
		return name;
	}
}
