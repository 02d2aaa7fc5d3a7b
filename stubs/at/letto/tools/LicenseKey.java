// Replacement for the unavailable library class at.letto.tools.LicenseKey: written from its callers.
// It decodes no key: every key string gives a licence that is not ok, has no addresses, no school,
// no students and an end date in the past, so every licence check refuses it.
package at.letto.tools;

import java.util.Date;

/** Lizenzschluessel einer Schule */
public class LicenseKey {

    private String key;

    public LicenseKey(String key) {
        this.key = key == null ? "" : key;
    }

    public boolean isOk()         { return false; }
    public String getKey()        { return key; }
    public String getIp1()        { return ""; }
    public String getIp2()        { return ""; }
    public String getIp3()        { return ""; }
    public String getIp4()        { return ""; }
    public String getSchule()     { return ""; }
    public int getSchuelerAnz()   { return 0; }
    /** Ende der Lizenz: liegt immer in der Vergangenheit */
    public Date getLicenceEnd()   { return new Date(0); }

    /** Normalisiert den Schluesseltext (Leerzeichen am Rand); die Lizenz wird dadurch nicht gueltig */
    public void setOk()           { key = key.trim(); }

    /** Rest-Key, Schule und Server gehoeren zu einem gueltigen Schluessel; dieser merkt sie sich nicht */
    public void setRestkey(String restkey) { }
    public void setIdSchule(int idSchule)  { }
    public void setIdServer(int idServer)  { }

    @Override
    public String toString()      { return key; }
}
