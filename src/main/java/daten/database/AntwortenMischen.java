package daten.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shuffle mode of the answers of a subquestion. Mild, Normal and Streng are the values the old
 * question-wide field held before the strictness became its own setting (Schwierigkeit); they are
 * only read by the database update. Stored as ordinal, so the order must stay fixed.
 */
public enum AntwortenMischen implements Selectable {
	Mischen, Nicht_mischen, Nur_links_mischen, Nur_rechts_mischen, Mild, Normal, Streng;

	@Override
	public String getText() {
		return toString().replaceAll("_", " ");
	}

	@Override
	public int getId() {
		return ordinal();
	}

	/** Mode with the given id, Mischen for an unknown id. */
	public static AntwortenMischen getType(int id) {
		// The id equals the ordinal. Unknown ids, negative ones included, give Mischen.
		for (AntwortenMischen a : values()) if (a.getId() == id) return a;
		return Mischen;
	}

	/**
	 * Modes that can be chosen for a subquestion mode: choice questions shuffle or not, matching
	 * questions may shuffle one side only, all other modes show no answers to shuffle.
	 */
	public static List<AntwortenMischen> getAntwortenMischen(SQMODE mode) {
		// No mode gives an empty list, never null.
		if (mode == null) return new ArrayList<>();
		switch (mode) {
			case MULTICHOICE:
			case SINGLECHOICE:
				// Arrays.asList returns a fixed-size list, so callers must not add to or remove
				// from the result.
				return Arrays.asList(Mischen, Nicht_mischen);
			case ZUORDNUNG:
				return Arrays.asList(Mischen, Nicht_mischen, Nur_links_mischen, Nur_rechts_mischen);
			default:
				return new ArrayList<>();
		}
	}
}
