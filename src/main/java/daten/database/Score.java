package daten.database;

/**
 * Result of scoring an answer. The _Lehrer values are set by a teacher's manual scoring.
 */
public enum Score {
	NotScored, NichtEntschieden, OK, TEILWEISE_OK, FALSCH, EINHEITENFEHLER, ANGABEFEHLER_EH,
	PARSERFEHLER_SYSTEM, MEHRFACHANTWORT_OK, MEHRFACHANTWORT_TW_RICHTIG, OK_Lehrer, TEILWEISE_OK_Lehrer,
	FALSCH_Lehrer, EINHEITENFEHLER_Lehrer;

	/** Kind of the result: 0 not scored, 1 right, 2 partly right, 3 wrong, 4 error in the question. */
	public int getArt() {
		switch (this) {
			// Teacher results map to the same kinds as automatic ones, so colours and counts treat
			// them alike.
			case OK: case OK_Lehrer: case MEHRFACHANTWORT_OK:
				return 1;
			// Unit errors count as partly right, not as wrong.
			case TEILWEISE_OK: case TEILWEISE_OK_Lehrer: case EINHEITENFEHLER: case EINHEITENFEHLER_Lehrer:
			case MEHRFACHANTWORT_TW_RICHTIG:
				return 2;
			case FALSCH: case FALSCH_Lehrer:
				return 3;
			case ANGABEFEHLER_EH: case PARSERFEHLER_SYSTEM:
				return 4;
			// NotScored and NichtEntschieden give 0, as does any constant added without a case.
			default:
				return 0;
		}
	}

	/**
	 * Opening of a coloured TeX box for an answer with this result; the caller appends the text
	 * and the closing brace. The colours are defined in the document head (colorok,
	 * colorteilrichtig, colorfalsch, colorangabefehler). Unscored answers get a plain group.
	 */
	public String getScoreTexColor() {
		switch (getArt()) {
			case 1: return "\\colorbox{colorok}{";
			case 2: return "\\colorbox{colorteilrichtig}{";
			case 3: return "\\colorbox{colorfalsch}{";
			case 4: return "\\colorbox{colorangabefehler}{";
			// A bare group keeps the braces balanced with the caller's closing brace.
			default: return "{";
		}
	}
}
