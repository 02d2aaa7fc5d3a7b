// Replacement for the unavailable library class at.letto.lettolicense.dto.licensecheck.LettoServerDTO: written from its callers.
package at.letto.lettolicense.dto.licensecheck;

/** Server-Informationen: Anfrage von /letto/getserverrestkey und /letto/updateserverinfo, Antwort von /letto/getserverinfo */
public class LettoServerDTO {

    private String restkey = "";
    private String ip1 = "";
    private String ip2 = "";
    private String domainname1 = "";
    private String domainname2 = "";
    private String betriebssystem = "";
    private String javaVersion = "";
    private String jeeserver = "";
    private String lettoRevision = "";
    private String info = "";
    private String result = "";

    public LettoServerDTO() {}

    public LettoServerDTO(String restkey, String result) {
        this.restkey = restkey;
        this.result = result;
    }

    public LettoServerDTO(String restkey, String ip1, String ip2, String domainname1, String domainname2, String betriebssystem,
                          String javaVersion, String jeeserver, String lettoRevision, String info, String result) {
        this.restkey = restkey;
        this.ip1 = ip1;
        this.ip2 = ip2;
        this.domainname1 = domainname1;
        this.domainname2 = domainname2;
        this.betriebssystem = betriebssystem;
        this.javaVersion = javaVersion;
        this.jeeserver = jeeserver;
        this.lettoRevision = lettoRevision;
        this.info = info;
        this.result = result;
    }

    public String getRestkey()                         { return restkey; }
    public void setRestkey(String restkey)             { this.restkey = restkey; }
    public String getIp1()                             { return ip1; }
    public void setIp1(String ip1)                     { this.ip1 = ip1; }
    public String getIp2()                             { return ip2; }
    public void setIp2(String ip2)                     { this.ip2 = ip2; }
    public String getDomainname1()                     { return domainname1; }
    public void setDomainname1(String domainname1)     { this.domainname1 = domainname1; }
    public String getDomainname2()                     { return domainname2; }
    public void setDomainname2(String domainname2)     { this.domainname2 = domainname2; }
    public String getBetriebssystem()                  { return betriebssystem; }
    public void setBetriebssystem(String b)            { this.betriebssystem = b; }
    public String getJavaVersion()                     { return javaVersion; }
    public void setJavaVersion(String javaVersion)     { this.javaVersion = javaVersion; }
    public String getJeeserver()                       { return jeeserver; }
    public void setJeeserver(String jeeserver)         { this.jeeserver = jeeserver; }
    public String getLettoRevision()                   { return lettoRevision; }
    public void setLettoRevision(String lettoRevision) { this.lettoRevision = lettoRevision; }
    public String getInfo()                            { return info; }
    public void setInfo(String info)                   { this.info = info; }
    public String getResult()                          { return result; }
    public void setResult(String result)               { this.result = result; }
}
