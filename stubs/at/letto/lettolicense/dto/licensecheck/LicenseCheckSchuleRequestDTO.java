// Replacement for the unavailable library class at.letto.lettolicense.dto.licensecheck.LicenseCheckSchuleRequestDTO: written from its callers.
package at.letto.lettolicense.dto.licensecheck;

/** Anfrage von /letto/licensecheckschule */
public class LicenseCheckSchuleRequestDTO {

    private String restkey = "";
    private String license = "";
    private String betriebssystem = "";
    private String javaVersion = "";
    private String jeeserver = "";
    private String lettoRevision = "";
    private int idSchule;

    public LicenseCheckSchuleRequestDTO() {}

    public LicenseCheckSchuleRequestDTO(String restkey, String license, String betriebssystem, String javaVersion,
                                        String jeeserver, String lettoRevision, int idSchule) {
        this.restkey = restkey;
        this.license = license;
        this.betriebssystem = betriebssystem;
        this.javaVersion = javaVersion;
        this.jeeserver = jeeserver;
        this.lettoRevision = lettoRevision;
        this.idSchule = idSchule;
    }

    public String getRestkey()                         { return restkey; }
    public void setRestkey(String restkey)             { this.restkey = restkey; }
    public String getLicense()                         { return license; }
    public void setLicense(String license)             { this.license = license; }
    public String getBetriebssystem()                  { return betriebssystem; }
    public void setBetriebssystem(String b)            { this.betriebssystem = b; }
    public String getJavaVersion()                     { return javaVersion; }
    public void setJavaVersion(String javaVersion)     { this.javaVersion = javaVersion; }
    public String getJeeserver()                       { return jeeserver; }
    public void setJeeserver(String jeeserver)         { this.jeeserver = jeeserver; }
    public String getLettoRevision()                   { return lettoRevision; }
    public void setLettoRevision(String lettoRevision) { this.lettoRevision = lettoRevision; }
    public int getIdSchule()                           { return idSchule; }
    public void setIdSchule(int idSchule)              { this.idSchule = idSchule; }
}
