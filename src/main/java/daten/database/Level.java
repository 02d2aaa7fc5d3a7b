package daten.database;

/**
 * Level at which a subquestion covers a competence. Stored as ordinal.
 */
public enum Level implements Selectable {
	Grundlagen, Anwenden, Vertiefen;

	@Override
	public String getText() {
		return toString();
	}

	@Override
	public int getId() {
		// The id is the ordinal, which is also what is stored. Inserting or reordering constants
		// changes the level of stored subquestions.
		return ordinal();
	}
}
