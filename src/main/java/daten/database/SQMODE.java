package daten.database;

/**
 * Answer mode of a subquestion. Stored as ordinal (database and XML export), so the order must
 * stay fixed.
 */
public enum SQMODE {
	CALCULATED, MULTICHOICE, SINGLECHOICE, TEXT, REGEXP, BOOLSCH, ZUORDNUNG, FREITEXT, IMAGE, PLUGIN,
	/**
	 * New modes go after MULTIPLETEXT, so stored ordinals and exported files keep their meaning.
	 */
	SCHIEBER, MULTIPLECALC, MULTIPLETEXT;

	/**
	 * Reads a mode name as written by toString, case ignored. The Moodle cloze names are understood
	 * too: SHORTANSWER/SA/MW give TEXT, NUMERICAL/NM give CALCULATED, MULTICHOICE variants
	 * MC/MCV/MCH give SINGLECHOICE and MULTIRESPONSE/MR/MRH give MULTICHOICE. Anything else gives
	 * CALCULATED.
	 */
	public static SQMODE parse(String s) {
		if (s == null) return CALCULATED;
		s = s.trim().toUpperCase();
		// Exact names are tried first, so every name written by toString reads back as the same
		// mode.
		for (SQMODE m : values()) if (m.name().equals(s)) return m;
		switch (s) {
			// The _C, SAC and MWC forms map to TEXT as well, because case is not kept here.
			case "SHORTANSWER": case "SA": case "MW": case "SHORTANSWER_C": case "SAC": case "MWC": return TEXT;
			case "NUMERICAL": case "NM": return CALCULATED;
			case "MC": case "MCV": case "MCH": case "MCS": return SINGLECHOICE;
			case "MULTIRESPONSE": case "MR": case "MRH": case "MRS": return MULTICHOICE;
		}
		// Unknown text falls back to CALCULATED instead of failing.
		return CALCULATED;
	}

	/** Mode with the given ordinal, CALCULATED when out of range. */
	public static SQMODE parse(int ordinal) {
		// Catches stale or corrupt ordinals. With 13 modes, both 13 and -1 give CALCULATED.
		if (ordinal < 0 || ordinal >= values().length) return CALCULATED;
		return values()[ordinal];
	}
}
