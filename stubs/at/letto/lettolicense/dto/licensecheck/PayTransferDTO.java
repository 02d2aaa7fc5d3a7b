// Replacement for the unavailable library class at.letto.lettolicense.dto.licensecheck.PayTransferDTO: written from its callers.
package at.letto.lettolicense.dto.licensecheck;

/** Antwort auf einen Kaufwunsch: Link zum Bezahlserver, leer wenn nicht bezahlt werden kann */
public class PayTransferDTO {

    private String linkPayServer = "";

    public PayTransferDTO() {}

    public String getLinkPayServer()                   { return linkPayServer; }
    public void setLinkPayServer(String linkPayServer) { this.linkPayServer = linkPayServer; }
}
