package daten.database;

/**
 * Objekt, das im Test-Baum als Knoten angezeigt wird (Lehrer-Klasse, Aktivität, Test, Testgruppe).
 */
public interface TestTreeObject {

	int getId();

	/**
	 * TestGruppe returns its gruppenName, which also ends its path.
	 */
	String getName();

	/** Pfad des Objektes im Test-Baum aus der Sicht des Benutzers u, Teile durch "/" getrennt */
	String getPath(User u);
}
