package daten.database;

/**
 * Fehler beim Zugriff auf die Datenbank (z.B. beim Initialisieren in InitDB).
 */
public class SQLException extends Exception {
	/**
	 * Same simple name as java.sql.SQLException, so code importing both must qualify one.
	 */
	private static final long serialVersionUID = 1L;
}
