/*
 * Display options for Selectable: getText turns Voller_Titel into "Voller Titel", getId returns
 * the ordinal.
 */
package daten.database;

public enum AnzeigeKatalog implements Selectable{Kreisdarstellung,Abkuerzung,Voller_Titel;
    @Override
    public String getText() {
        return this.toString().replaceAll("_", " ").replaceAll("ue", "ü");
    }
    @Override
    public int getId() {
        return this.ordinal();
    }
}
