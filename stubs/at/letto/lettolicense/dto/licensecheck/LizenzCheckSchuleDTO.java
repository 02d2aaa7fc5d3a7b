// Replacement for the unavailable library class at.letto.lettolicense.dto.licensecheck.LizenzCheckSchuleDTO: written from its callers.
package at.letto.lettolicense.dto.licensecheck;

import at.letto.lettolicense.dto.LicenseState;

/** Ergebnis einer Lizenzpruefung mit dem (eventuell erneuerten) Lizenzschluessel */
public class LizenzCheckSchuleDTO {

    private LicenseState result = LicenseState.undefiniert;
    private String license = "";

    public LizenzCheckSchuleDTO() {}

    public LizenzCheckSchuleDTO(LicenseState result, String license) {
        this.result = result;
        this.license = license;
    }

    public LicenseState getResult()            { return result; }
    public void setResult(LicenseState result) { this.result = result; }
    public String getLicense()                 { return license; }
    public void setLicense(String license)     { this.license = license; }
}
