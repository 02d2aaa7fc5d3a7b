package at.letto.lettoserver.licenseservice.impl;

import at.letto.lettolicense.dto.BpSammlungLizenzInfo;
import at.letto.lettolicense.dto.licensecheck.PayTransferDTO;
import at.letto.lettoserver.licenseservice.RestParameter;

import daten.database.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;

/**
 * Fragt den Lizenzserver nach kaufbaren Lizenzen einer Beispielsammlung und leitet einen Kauf
 * ein; bezahlt wird am Bezahlserver, dessen Link der Lizenzserver liefert (leer: kein Kauf).
 */
public class TestRegistrateUser {

    /** Lizenzen, die für die Beispielsammlung name gekauft werden können (Fehler der Verbindung werfen eine Exception) */
    public List<BpSammlungLizenzInfo> getInfoEncryptedBpSammlung(String name) {
        Map<String, Object> dto = new HashMap<>();
        dto.put("restkey", RestParameter.getRestKey());
        dto.put("name", name);
        // A new client is made per call and closed in finally, so it is released even when the
        // request throws.
        Client client = RestParameter.getRestClient();
        try {
            List<BpSammlungLizenzInfo> ret = client.target(RestParameter.getRestURILizenzserver() + "/letto/getinfobpsammlung")
                    .request("application/json").post(Entity.entity(dto, "application/json"), new GenericType<List<BpSammlungLizenzInfo>>() {});
            // A missing body gives an empty list, so callers never see null.
            return ret != null ? ret : new ArrayList<>();
        } finally {
            client.close();
        }
    }

    /**
     * Kaufwunsch des Benutzers für die Beispielsammlung name für tage Tage; nach dem Bezahlen
     * führt der Bezahlserver zu redirect zurück. Liefert den Link zum Bezahlserver, leer wenn
     * nicht gekauft werden kann (Fehler der Verbindung werfen eine Exception).
     */
    public PayTransferDTO buyEncryptedBpSammlung(User user, String name, int tage, String redirect) {
        Map<String, Object> dto = new HashMap<>();
        dto.put("restkey", RestParameter.getRestKey());
        // user must not be null. Only its name and email are sent, along with the rest key and the
        // wish.
        dto.put("user", user.getName());
        dto.put("email", user.getEmail());
        dto.put("name", name);
        // tage is sent as given, so zero or negative values reach the license server unchecked.
        dto.put("tage", tage);
        dto.put("redirect", redirect);
        Client client = RestParameter.getRestClient();
        try {
            PayTransferDTO ret = client.target(RestParameter.getRestURILizenzserver() + "/letto/buybpsammlung")
                    .request("application/json").post(Entity.entity(dto, "application/json"), PayTransferDTO.class);
            // A missing body gives a new empty transfer object instead of null.
            return ret != null ? ret : new PayTransferDTO();
        } finally {
            client.close();
        }
    }
}
