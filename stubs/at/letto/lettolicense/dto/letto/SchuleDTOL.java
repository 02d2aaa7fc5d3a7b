// Replacement for the unavailable library class at.letto.lettolicense.dto.letto.SchuleDTOL: written from its callers.
package at.letto.lettolicense.dto.letto;

import at.letto.lettolicense.dto.RestStatus;
import at.letto.lettolicense.dto.RestStatusDTO;
import at.letto.lettolicense.dto.data.SchuleDTO;

/** Schule mit Mitarbeitern und aktueller Lizenz, Anfrage und Antwort von /letto/getschule und /letto/updateschule */
public class SchuleDTOL {

    private String restkey = "";
    private boolean create;
    private SchuleDTO schuleDTO = new SchuleDTO();
    private MitarbeiterDTOL[] mitarbeiterList = new MitarbeiterDTOL[0];
    private String currentLicense = "";
    private RestStatusDTO reststatus = new RestStatusDTO();

    public SchuleDTOL() {}

    public String getRestkey()                               { return restkey; }
    public void setRestkey(String restkey)                   { this.restkey = restkey; }
    public boolean isCreate()                                { return create; }
    public void setCreate(boolean create)                    { this.create = create; }
    public SchuleDTO getSchuleDTO()                          { return schuleDTO; }
    public void setSchuleDTO(SchuleDTO schuleDTO)            { this.schuleDTO = schuleDTO; }
    public MitarbeiterDTOL[] getMitarbeiterList()            { return mitarbeiterList; }
    public void setMitarbeiterList(MitarbeiterDTOL[] list)   { this.mitarbeiterList = list; }
    public String getCurrentLicense()                        { return currentLicense; }
    public void setCurrentLicense(String currentLicense)     { this.currentLicense = currentLicense; }
    public RestStatusDTO getReststatus()                     { return reststatus; }
    public void setReststatus(RestStatusDTO reststatus)      { this.reststatus = reststatus; }
    public void setReststatus(RestStatus status, String msg) { this.reststatus = new RestStatusDTO(status, msg); }
}
