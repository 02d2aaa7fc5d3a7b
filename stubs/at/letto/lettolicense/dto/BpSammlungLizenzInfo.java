// Replacement for the unavailable library class at.letto.lettolicense.dto.BpSammlungLizenzInfo: written from its callers.
package at.letto.lettolicense.dto;

/** Kaufbare Lizenz fuer eine Beispielsammlung: Name und Laufzeit in Tagen */
public class BpSammlungLizenzInfo {

    private String name = "";
    private int tage;

    public BpSammlungLizenzInfo() {}

    public String getName()            { return name; }
    public void setName(String name)   { this.name = name; }
    public int getTage()               { return tage; }
    public void setTage(int tage)      { this.tage = tage; }
}
