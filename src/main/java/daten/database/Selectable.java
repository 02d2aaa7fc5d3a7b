/*
 * Common view of pickable items: a display text and an integer id.
 */
package daten.database;

public interface Selectable {

	String getText();

	int getId();

}
