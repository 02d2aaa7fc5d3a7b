// Replacement for the unavailable library class at.letto.lettolicense.dto.letto.LettoUserDTOL: written from its callers.
package at.letto.lettolicense.dto.letto;

import at.letto.lettolicense.dto.RestStatus;
import at.letto.lettolicense.dto.RestStatusDTO;

/** Benutzer beim Lizenzserver */
public class LettoUserDTOL {

    private RestStatusDTO reststatus = new RestStatusDTO();

    public LettoUserDTOL() {}

    public RestStatusDTO getReststatus()                     { return reststatus; }
    public void setReststatus(RestStatusDTO reststatus)      { this.reststatus = reststatus; }
    public void setReststatus(RestStatus status, String msg) { this.reststatus = new RestStatusDTO(status, msg); }
}
