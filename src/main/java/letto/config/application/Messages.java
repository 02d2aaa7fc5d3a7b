package letto.config.application;

/** Meldungen der Server-Konfiguration für die Anzeige */
public class Messages {
	/** Ergebnis der Einrichtung der Bild-Ablagen (HTML) */
	public static String msgImages = "";
}
