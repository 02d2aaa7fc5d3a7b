// Replacement for the unavailable library class at.letto.lettolicense.dto.letto.LehrerKlasseDTOL: written from its callers.
package at.letto.lettolicense.dto.letto;

import at.letto.lettolicense.dto.RestStatusDTO;

/** Zuordnung Lehrer - Klasse beim Lizenzserver */
public class LehrerKlasseDTOL {

    private RestStatusDTO reststatus = new RestStatusDTO();

    public LehrerKlasseDTOL() {}

    public RestStatusDTO getReststatus()                { return reststatus; }
    public void setReststatus(RestStatusDTO reststatus) { this.reststatus = reststatus; }
}
