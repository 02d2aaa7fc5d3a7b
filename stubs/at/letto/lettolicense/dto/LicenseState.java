// Replacement for the unavailable library enum at.letto.lettolicense.dto.LicenseState: written from its callers.
package at.letto.lettolicense.dto;

/** Ergebnis einer Lizenzpruefung */
public enum LicenseState {
    OK, updated, abgelaufen, connectionerror, fehlerhafter_Restkey, new_demolicense_generated, old,
    schule_nicht_vorhanden, undefiniert, ungueltig, ungueltiges_Lizenzpacket, wrongApplicationName, zu_viele_Schueler
}
