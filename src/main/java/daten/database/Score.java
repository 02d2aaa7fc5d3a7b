package daten.database;

/**
 * Result of scoring an answer. The _Lehrer values are set by a teacher's manual scoring.
 */
public enum Score {
	NotScored, NichtEntschieden, OK, TEILWEISE_OK, FALSCH, EINHEITENFEHLER, ANGABEFEHLER_EH,
	PARSERFEHLER_SYSTEM, MEHRFACHANTWORT_OK, MEHRFACHANTWORT_TW_RICHTIG, OK_Lehrer, TEILWEISE_OK_Lehrer,
	FALSCH_Lehrer, EINHEITENFEHLER_Lehrer;

	/**
	 * Opening of a coloured TeX box for an answer with this result; the caller appends the text
	 * and the closing brace. The colours are defined in the document head (colorok,
	 * colorteilrichtig, colorfalsch, colorangabefehler). Unscored answers get a plain group.
	 */
	public String getScoreTexColor() {
		switch (this) {
			case OK: case OK_Lehrer: case MEHRFACHANTWORT_OK:
				return "\\colorbox{colorok}{";
			case TEILWEISE_OK: case TEILWEISE_OK_Lehrer: case EINHEITENFEHLER: case EINHEITENFEHLER_Lehrer:
			case MEHRFACHANTWORT_TW_RICHTIG:
				return "\\colorbox{colorteilrichtig}{";
			case FALSCH: case FALSCH_Lehrer:
				return "\\colorbox{colorfalsch}{";
			case ANGABEFEHLER_EH: case PARSERFEHLER_SYSTEM:
				return "\\colorbox{colorangabefehler}{";
			default:
				return "{";
		}
	}
}
