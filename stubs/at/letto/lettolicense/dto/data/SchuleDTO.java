// Replacement for the unavailable library class at.letto.lettolicense.dto.data.SchuleDTO: written from its callers.
package at.letto.lettolicense.dto.data;

/** Schuldaten beim Lizenzserver */
public class SchuleDTO {

    private int idschuleletto;
    private String schulname = "";
    private String schulkennzahl = "";
    private String telefon = "";
    private String homepage = "";
    private String lettourl = "";
    private String info = "";
    private String demolizenzdatum = "";
    private String lizenzdatum = "";
    private int schueleranzahl;
    private int lehreranzahl;
    private boolean externalusers;
    private boolean payingstudents;
    private boolean encodepossible;

    public SchuleDTO() {}

    public int getIdschuleletto()                         { return idschuleletto; }
    public void setIdschuleletto(int idschuleletto)       { this.idschuleletto = idschuleletto; }
    public String getSchulname()                          { return schulname; }
    public void setSchulname(String schulname)            { this.schulname = schulname; }
    public String getSchulkennzahl()                      { return schulkennzahl; }
    public void setSchulkennzahl(String schulkennzahl)    { this.schulkennzahl = schulkennzahl; }
    public String getTelefon()                            { return telefon; }
    public void setTelefon(String telefon)                { this.telefon = telefon; }
    public String getHomepage()                           { return homepage; }
    public void setHomepage(String homepage)              { this.homepage = homepage; }
    public String getLettourl()                           { return lettourl; }
    public void setLettourl(String lettourl)              { this.lettourl = lettourl; }
    public String getInfo()                               { return info; }
    public void setInfo(String info)                      { this.info = info; }
    public String getDemolizenzdatum()                    { return demolizenzdatum; }
    public void setDemolizenzdatum(String d)              { this.demolizenzdatum = d; }
    public String getLizenzdatum()                        { return lizenzdatum; }
    public void setLizenzdatum(String lizenzdatum)        { this.lizenzdatum = lizenzdatum; }
    public int getSchueleranzahl()                        { return schueleranzahl; }
    public void setSchueleranzahl(int schueleranzahl)     { this.schueleranzahl = schueleranzahl; }
    public int getLehreranzahl()                          { return lehreranzahl; }
    public void setLehreranzahl(int lehreranzahl)         { this.lehreranzahl = lehreranzahl; }
    public boolean isExternalusers()                      { return externalusers; }
    public void setExternalusers(boolean externalusers)   { this.externalusers = externalusers; }
    public boolean isPayingstudents()                     { return payingstudents; }
    public void setPayingstudents(boolean payingstudents) { this.payingstudents = payingstudents; }
    public boolean isEncodepossible()                     { return encodepossible; }
    public void setEncodepossible(boolean encodepossible) { this.encodepossible = encodepossible; }
}
