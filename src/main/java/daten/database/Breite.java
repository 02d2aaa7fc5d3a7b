/*
 * Width units offered for selection, identified by ordinal.
 */
package daten.database;

public enum Breite implements Selectable {
  Prozent, Pixel;

  @Override
  public String getText() {
    return toString();
  }

  @Override
  public int getId() {
    return ordinal();
  }
}
