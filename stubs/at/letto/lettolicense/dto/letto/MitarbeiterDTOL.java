// Replacement for the unavailable library class at.letto.lettolicense.dto.letto.MitarbeiterDTOL: written from its callers.
package at.letto.lettolicense.dto.letto;

import at.letto.lettolicense.dto.RestStatusDTO;
import at.letto.lettolicense.dto.data.MitarbeiterDTO;
import at.letto.lettolicense.dto.data.PersonDTO;

/** Mitarbeiter einer Schule mit Personendaten */
public class MitarbeiterDTOL {

    private MitarbeiterDTO mitarbeiterDTO = new MitarbeiterDTO();
    private PersonDTO personDTO;
    private RestStatusDTO reststatus;

    public MitarbeiterDTOL() {}

    public MitarbeiterDTOL(MitarbeiterDTO mitarbeiterDTO, PersonDTO personDTO, RestStatusDTO reststatus) {
        this.mitarbeiterDTO = mitarbeiterDTO;
        this.personDTO = personDTO;
        this.reststatus = reststatus;
    }

    public MitarbeiterDTO getMitarbeiterDTO()                   { return mitarbeiterDTO; }
    public void setMitarbeiterDTO(MitarbeiterDTO mitarbeiterDTO) { this.mitarbeiterDTO = mitarbeiterDTO; }
    public PersonDTO getPersonDTO()                             { return personDTO; }
    public void setPersonDTO(PersonDTO personDTO)               { this.personDTO = personDTO; }
    public RestStatusDTO getReststatus()                        { return reststatus; }
    public void setReststatus(RestStatusDTO reststatus)         { this.reststatus = reststatus; }
}
