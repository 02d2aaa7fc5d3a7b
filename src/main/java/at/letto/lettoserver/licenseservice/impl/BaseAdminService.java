/*
 * Implements AdminService over REST against the license server, using RestParameter for URL,
 * client and rest key. Only getSchule and updateSchule send requests. getUser returns a
 * NOCONNECTION status without contacting the server, and the remaining three methods return null.
 * Request failures are turned into a DTO carrying RestStatus.NOCONNECTION rather than an
 * exception.
 */
package at.letto.lettoserver.licenseservice.impl;

import at.letto.lettolicense.dto.RestStatus;
import at.letto.lettolicense.dto.data.PersonDTO;
import at.letto.lettolicense.dto.letto.LehrerKlasseDTOL;
import at.letto.lettolicense.dto.letto.LettoUserDTOL;
import at.letto.lettolicense.dto.letto.MitarbeiterDTOL;
import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettoserver.licenseservice.AdminService;
import at.letto.lettoserver.licenseservice.RestParameter;

import daten.database.LehrerKlasse;
import daten.database.Schule;
import daten.database.User;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

public class BaseAdminService implements AdminService {

    public BaseAdminService() {}

    /**
     * Holt die Schule ueber /letto/getschule vom Lizenzserver, bei create mit allen Schuldaten
     */
    @Override
    public SchuleDTOL getSchule(Schule schule, boolean create) {
        try {
            SchuleDTOL dto = new SchuleDTOL();
            // Every school request carries the configured rest key taken from RestParameter.
            dto.setRestkey(RestParameter.getRestKey());
            // Without create, the request identifies the school only by its local database id.
            dto.getSchuleDTO().setIdschuleletto(schule.getId());
            dto.setCreate(create);
            // With create, the DTO is filled with contact persons and school data from the local
            // entity.
            if (create) {
                MitarbeiterDTOL ansprechpartner = new MitarbeiterDTOL();
                ansprechpartner.setPersonDTO(new PersonDTO());
                ansprechpartner.getPersonDTO().setNachname(schule.getAnsprechpartner());
                ansprechpartner.getPersonDTO().setEmail(schule.getEmail());
                ansprechpartner.getPersonDTO().setTelefon(schule.getTelefon());
                // A second staff entry is added only when the trimmed director name is non-empty
                // and differs, ignoring case, from the contact person. For example, contact
                // "Huber" with director " huber " gives one entry marked Direktor, while director
                // "Maier" gives two entries. A null name throws here and ends in the NOCONNECTION
                // result.
                if ( schule.getDirektor().trim().length()>0 && !( schule.getDirektor().trim().equalsIgnoreCase(schule.getAnsprechpartner().trim())) ) {
                    MitarbeiterDTOL direktor = new MitarbeiterDTOL();
                    direktor.setPersonDTO(new PersonDTO());
                    direktor.getMitarbeiterDTO().setPosition("Direktor");
                    direktor.getPersonDTO().setNachname(schule.getDirektor().trim());
                    dto.setMitarbeiterList(new MitarbeiterDTOL[2]);
                    dto.getMitarbeiterList()[0] = ansprechpartner;
                    dto.getMitarbeiterList()[1] = direktor;
                } else {
                    // This branch also covers an empty director name. In that case the contact
                    // person gets no position, because "" equals the contact name only when that
                    // name is empty too.
                    if (schule.getDirektor().trim().equalsIgnoreCase(schule.getAnsprechpartner().trim()))
                        ansprechpartner.getMitarbeiterDTO().setPosition("Direktor");
                    dto.setMitarbeiterList(new MitarbeiterDTOL[1]);
                    dto.getMitarbeiterList()[0] = ansprechpartner;
                }
                dto.getSchuleDTO().setSchulname(schule.getName());
                dto.getSchuleDTO().setSchulkennzahl(schule.getSchulkennzahl());
                dto.getSchuleDTO().setTelefon(schule.getTelefon());
                dto.getSchuleDTO().setHomepage("");
                dto.getSchuleDTO().setLettourl(schule.getWeb());
                // Fixed starting values are sent instead of entity data: 10 pupils, 1 teacher,
                // empty license dates and all three flags false.
                dto.getSchuleDTO().setSchueleranzahl(10);
                dto.getSchuleDTO().setDemolizenzdatum("");
                dto.getSchuleDTO().setLizenzdatum("");
                dto.getSchuleDTO().setLehreranzahl(1);
                dto.getSchuleDTO().setExternalusers(false);
                dto.getSchuleDTO().setPayingstudents(false);
                dto.getSchuleDTO().setEncodepossible(false);
                dto.setCurrentLicense("");
            }
            Client client = RestParameter.getRestClient();
            Response response = client.target(RestParameter.getRestURILizenzserver() + "/letto/getschule").request( "application/json" ).post(Entity.entity(dto, "application/json"));
            try {
                // If the response cannot be read as SchuleDTOL, the client is closed and control
                // falls through to the NOCONNECTION result.
                SchuleDTOL ret = response.readEntity(SchuleDTOL.class);
                client.close();
                return ret;
            } catch (Exception e) {
                client.close();
            }
        } catch (Exception e) {
        }
        // A new DTO is returned on every failure path, so callers check the rest status rather
        // than catching exceptions.
        SchuleDTOL ret = new SchuleDTOL();
        ret.setReststatus(RestStatus.NOCONNECTION,"Verbindung mit dem Lizenzserver nicht herstellbar!");
        return ret;
    }

    @Override
    public SchuleDTOL updateSchule(SchuleDTOL schule) {
        try {
            // The caller's DTO is modified in place by setting the rest key on it.
            schule.setRestkey(RestParameter.getRestKey());
            Client client = RestParameter.getRestClient();
            Response response = client.target(RestParameter.getRestURILizenzserver() + "/letto/updateschule").request( "application/json" ).post(Entity.entity(schule, "application/json"));
            try {
                // On success the parameter is replaced by the server's answer, so the returned
                // object is a different instance from the one passed in.
                schule = response.readEntity(SchuleDTOL.class);
                client.close();
                return schule;
            } catch (Exception e) {
                client.close();
            }
        } catch (Exception e) {
        }
        // On failure the caller's own object, now carrying the rest key, is returned marked
        // NOCONNECTION.
        schule.setReststatus(RestStatus.NOCONNECTION,"Verbindung mit dem Lizenzserver nicht herstellbar!");
        return schule;
    }

    @Override
    public LettoUserDTOL getUser(User user, boolean create) {
        // The arguments are ignored, and the result always reports NOCONNECTION without any
        // request.
        LettoUserDTOL ret = new LettoUserDTOL();
        ret.setReststatus(RestStatus.NOCONNECTION,"Verbindung mit dem Lizenzserver nicht herstellbar!");
        return ret;
    }

    @Override
    public LettoUserDTOL updateUser(LettoUserDTOL user) {
        // No request is made, and null is returned.
        return null;
    }

    @Override
    public LehrerKlasseDTOL getLehrerKlasse(LehrerKlasse lehrerKlasse, boolean create) {
        return null;
    }

    @Override
    public LehrerKlasseDTOL updateLehrerKlasse (LehrerKlasseDTOL lehrerKlasse) {
        return null;
    }

}
