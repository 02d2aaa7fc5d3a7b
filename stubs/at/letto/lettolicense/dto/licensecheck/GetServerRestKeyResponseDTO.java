// Replacement for the unavailable library class at.letto.lettolicense.dto.licensecheck.GetServerRestKeyResponseDTO: written from its callers.
package at.letto.lettolicense.dto.licensecheck;

/** Antwort von /letto/getserverrestkey: der Rest-Key (bei Fehlern die Meldung) und das Ergebnis */
public class GetServerRestKeyResponseDTO {

    public enum RESULT { OK, FAIL, CONNECTIONERROR, IP_ODER_DNS_VORHANDEN, KEYCHECKER_FALSCH }

    private String restkey = "";
    private RESULT result = RESULT.FAIL;

    public GetServerRestKeyResponseDTO() {}

    public GetServerRestKeyResponseDTO(String restkey, RESULT result) {
        this.restkey = restkey;
        this.result = result;
    }

    public String getRestkey()             { return restkey; }
    public void setRestkey(String restkey) { this.restkey = restkey; }
    public RESULT getResult()              { return result; }
    public void setResult(RESULT result)   { this.result = result; }
}
