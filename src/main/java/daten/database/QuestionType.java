package daten.database;

/**
 * Kind of a question, named after the Moodle question type it came from. Stored as ordinal, so the
 * order must stay fixed.
 */
public enum QuestionType {
	MoodleCalculated,
	MoodleCalculated_Multi,
	MoodleCloze,
	MoodleClozeCalc,
	MoodleEssay,
	MoodleMatching,
	MoodleMultichoice,
	/**
	 * New types go after this one, so stored ordinals keep their meaning.
	 */
	MoodleTrueFalse
}
