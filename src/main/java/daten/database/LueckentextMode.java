package daten.database;

/**
 * How the gaps of a cloze question are answered: typed in, or filled by dragging the answer texts
 * into them.
 */
public enum LueckentextMode implements Selectable {
	Eingabe, DragAndDrop;

	@Override
	public String getText() {
		// Label for selection lists. The id is the ordinal, which Question stores, so the order of
		// the constants must stay.
		return this == DragAndDrop ? "Drag and Drop" : "Eingabe";
	}

	@Override
	public int getId() {
		return ordinal();
	}
}
