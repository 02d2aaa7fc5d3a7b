package daten.database;

/**
 * When a student sees the feedback of the questions of a test. Stored by ordinal in Test, so new
 * constants go at the end.
 */
public enum FeedbackMode {
	/** no feedback at all */
	NoFeedback,
	/** feedback right after each question */
	FeedbackQuestion,
	/** feedback once the attempt is finished */
	FeedbackAfterTest
}
