package daten.database;

/**
 * Part of a question that reports an edit to the question it belongs to.
 */
public interface Changeable {

	/**
	 * Marks the question this part belongs to as edited.
	 */
	void setChanged();

}
