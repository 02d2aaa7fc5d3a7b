/*
 * Selectable encoding choices, identified by ordinal.
 */
package daten.database;

public enum Encoding implements Selectable  {
    nicht_gesetzt,ISO,UTF8,UTF16;

	@Override
	public String getText() {
		// Underscores become spaces, so nicht_gesetzt is shown as "nicht gesetzt".
		return toString().replaceAll("_", " ");
	}

	@Override
	public int getId() {
		return ordinal();
	}

}
