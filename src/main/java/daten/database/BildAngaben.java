/*
 * Holds an image width and its unit, 100 percent by default, and renders them as a CSS-style
 * length.
 */
package daten.database;

public class BildAngaben {
  private Breite breite = Breite.Prozent;
  private double width = 100;

  public BildAngaben(double width, Breite breite){
    this.width=width;
    this.breite = breite;
  }

  /**
   * Example: width 50 with Pixel gives "50.0px"; any other unit gives "%".
   */
  public String getBreitenAng() {
    return String.valueOf(width)+(breite==Breite.Pixel?"px":"%");
  }

  public Breite getBreite() {
    return breite;
  }

  public void setBreite(Breite breite) {
    this.breite = breite;
  }

  public double getWidth() {
    return width;
  }

  public void setWidth(double width) {
    this.width = width;
  }
}
