package daten.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Strictness of the scoring of multiple choice and matching subquestions: Mild counts only right
 * choices, Normal subtracts wrong ones, Streng gives nothing unless everything is right. Stored as
 * ordinal.
 */
public enum Schwierigkeit implements Selectable {
	Mild, Normal, Streng;

	@Override
	public String getText() {
		return toString();
	}

	@Override
	public int getId() {
		// The id is the ordinal, so reordering the constants changes the meaning of stored values.
		return ordinal();
	}

	/** Strictness with the given id, Normal for an unknown id. */
	public static Schwierigkeit getType(int id) {
		for (Schwierigkeit s : values()) if (s.getId() == id) return s;
		// Unknown ids fall back to the middle level. For example, 5 gives Normal.
		return Normal;
	}

	/** Strictness levels that make a difference for the given mode; empty for other modes. */
	public static List<Schwierigkeit> getSchwierigkeiten(SQMODE mode) {
		if (mode == SQMODE.MULTICHOICE || mode == SQMODE.ZUORDNUNG) return Arrays.asList(values());
		// Other modes get a new empty list, so no level is offered.
		return new ArrayList<>();
	}
}
