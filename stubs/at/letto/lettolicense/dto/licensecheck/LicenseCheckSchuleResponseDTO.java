// Replacement for the unavailable library class at.letto.lettolicense.dto.licensecheck.LicenseCheckSchuleResponseDTO: written from its callers.
package at.letto.lettolicense.dto.licensecheck;

import at.letto.lettolicense.dto.LicenseState;

/** Antwort von /letto/licensecheckschule: Zustand der Lizenz und bei "updated" der neue Schluessel */
public class LicenseCheckSchuleResponseDTO {

    private LicenseState result = LicenseState.undefiniert;
    private String licenseKey = "";

    public LicenseCheckSchuleResponseDTO() {}

    public LicenseState getResult()              { return result; }
    public void setResult(LicenseState result)   { this.result = result; }
    public String getLicenseKey()                { return licenseKey; }
    public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
}
