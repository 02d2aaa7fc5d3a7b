package letto.imp;

/**
 * Fehler beim Einlesen einer Import-Datei in die Datenbank.
 * Der Code sagt, welcher Schritt gescheitert ist; die Meldung wird dem Benutzer angezeigt.
 */
public class ImportDatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param code 1 Spalten fehlen, 3 leere Datei, 4 Datenbank- oder Lesefehler, 6 Datenbankobjekt nicht erzeugbar
     */
    public ImportDatabaseException(int code) {
        // Codes without their own text (for example 2 or 5) get "Importfehler" followed by the
        // number.
        this(code, code == 1 ? "Die Kopfzeile mit den Spaltennamen fehlt!"
                : code == 3 ? "Die Datei ist leer!"
                : code == 4 ? "Fehler beim Einlesen der Datei in die Datenbank!"
                : code == 6 ? "Das Datenbankobjekt konnte nicht aus der Zeile erzeugt werden!"
                : "Importfehler " + code);
    }

    /**
     * code is not stored. Only the message is kept.
     */
    public ImportDatabaseException(int code, String message) {
        super(message);
    }
}
