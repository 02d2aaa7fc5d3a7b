// Replacement for the unavailable library class at.letto.lettolicense.dto.data.MitarbeiterDTO: written from its callers.
package at.letto.lettolicense.dto.data;

/** Funktion eines Mitarbeiters einer Schule (z.B. "Direktor") */
public class MitarbeiterDTO {

    private String position = "";

    public MitarbeiterDTO() {}

    public String getPosition()              { return position; }
    public void setPosition(String position) { this.position = position; }
}
