package melnoRa.neu;

/**
 * Teil der Oberfläche, in dem zuletzt etwas ausgewählt wurde: Kategorienbaum, Frage der Fragenliste,
 * Teilfrage/Antwort im Editor, Testbaum oder Frage eines Tests.
 */
public enum SelTree {
	/**
	 * SubQuestion also marks an answer selected in the editor (LettoWeb.selectAnswer).
	 */
	Kategorie, Question, SubQuestion, Test, TestQuestion
}
