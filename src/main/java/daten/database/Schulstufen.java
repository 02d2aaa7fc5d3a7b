/*
 * Five school grades offered as Selectable items, with the constant name as their text.
 */
package daten.database;

public enum Schulstufen implements Selectable {
	Jahrgang_1, Jahrgang_2, Jahrgang_3, Jahrgang_4, Jahrgang_5;

	@Override
	public String getText() {
		return this.name();
	}

	@Override
	public int getId() {
		// Ids start at 0, so Jahrgang_1 has id 0.
		return ordinal();
	}
}
