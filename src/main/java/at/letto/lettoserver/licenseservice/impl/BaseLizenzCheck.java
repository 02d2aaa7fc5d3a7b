/*
 * Implements LizenzCheck by POSTing JSON to license-server endpoints under getRestURILizenzserver.
 * A rest key is held in a field, set from configuration or the constructor. getRestKey and
 * getServerInfo overwrite that field with the server's answer, so later getServerInfo and
 * updateServerInfo(String...) calls use the new key. Failures become connectionerror or
 * CONNECTIONERROR results, null or false instead of exceptions.
 */
package at.letto.lettoserver.licenseservice.impl;

import at.letto.lettolicense.dto.LicenseState;
import at.letto.lettolicense.dto.licensecheck.GetServerRestKeyResponseDTO;
import at.letto.lettolicense.dto.licensecheck.LettoServerDTO;
import at.letto.lettolicense.dto.licensecheck.LicenseCheckSchuleRequestDTO;
import at.letto.lettolicense.dto.licensecheck.LicenseCheckSchuleResponseDTO;
import at.letto.lettolicense.dto.licensecheck.LizenzCheckSchuleDTO;
import at.letto.lettoserver.licenseservice.LizenzCheck;
import at.letto.lettoserver.licenseservice.RestParameter;
import at.letto.tools.LicenseKey;
import at.letto.tools.ServerStatus;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import letto.Conf;
import letto.Log;

public class BaseLizenzCheck implements LizenzCheck {

    /**
     * The key used by lizenzCheckSchule, getServerInfo and the string-based updateServerInfo.
     * getRestKey and getServerInfo replace it with what the server returns.
     */
    private String restkey = null;

    public BaseLizenzCheck() {
        // Takes the trimmed key from ConfigApplication via RestParameter.
        this(RestParameter.getRestKey());
    }

    public BaseLizenzCheck(String restkey) {
        this.restkey = restkey;
    }
    /**
     * Ueberprueft Lizenz
     */
    @Override
    public LizenzCheckSchuleDTO lizenzCheckSchule(String licence, int idSchule) {
        try {
            LicenseKey license = new LicenseKey(licence);
            // A key that LicenseKey reports as not ok goes through setOk, and its getKey() result
            // replaces the string that is sent and returned.
            if (!license.isOk()) {
                license.setOk();
                licence = license.getKey();
            }
            // The request carries the rest key, the license string, OS, Java version,
            // application-server version, revision and the school id.
            LicenseCheckSchuleRequestDTO dto = new LicenseCheckSchuleRequestDTO(restkey,
                    licence,
                    ServerStatus.getBetriebssystem(),
                    ServerStatus.getJavaVersion(),
                    ServerStatus.getServerVersion(),
                    Conf.getRevision(),
                    idSchule);
            Client client = RestParameter.getRestClient();
            Response response = client.target(RestParameter.getRestURILizenzserver() + "/letto/licensecheckschule").request( "application/json" ).post(Entity.entity(dto, "application/json"));
            try {
                LicenseCheckSchuleResponseDTO ret = response.readEntity(LicenseCheckSchuleResponseDTO.class);
                // Only on the updated state does the server's key replace the local string, so the
                // caller receives the new key in the result.
                if (ret.getResult() == LicenseState.updated) {
                    license = new LicenseKey(ret.getLicenseKey());
                    licence = ret.getLicenseKey();
                }
                client.close();
                // Returns the server's state together with the original, normalised or updated
                // license string.
                return new LizenzCheckSchuleDTO(ret.getResult(),licence);
            } catch (Exception e) {
                client.close();
            }
        } catch (Exception e){
            // Exceptions from building or sending the request are printed between two marker lines
            // before falling through.
            System.out.println("LIZENCHECK-FEHLER pre");
            e.printStackTrace();
            System.out.println("LIZENCHECK-FEHLER post");
        }
        // Any failure yields connectionerror with the license string as it stood at that point,
        // which may already be the normalised form.
        return new LizenzCheckSchuleDTO(LicenseState.connectionerror,licence);
    }

    @Override
    public GetServerRestKeyResponseDTO getRestKey(String ip1, String ip2, String domain1, String domain2, String info) {
        // Stays empty unless the outer block throws, so a response that cannot be read gives
        // CONNECTIONERROR with an empty message.
        String msg = "";
        try {
            // No key exists yet, so the rest-key slot carries a fixed request phrase instead.
            LettoServerDTO dto = new LettoServerDTO( "PLEASE GIVE ME A CORRECT REST-KEY FOR MY SERVER",
                                          ip1,
                                          ip2,
                                          domain1,
                                          domain2,
                                          ServerStatus.getBetriebssystem(),
                                          ServerStatus.getJavaVersion(),
                                          ServerStatus.getServerVersion(),
                                          Conf.getRevision(),
                                          info,
                                          "");
            Client client = RestParameter.getRestClient();
            Response response = client.target(RestParameter.getRestURILizenzserver() + "/letto/getserverrestkey").request( "application/json" ).post(Entity.entity(dto, "application/json"));
            try {
                GetServerRestKeyResponseDTO ret = response.readEntity(GetServerRestKeyResponseDTO.class);
                // Only this field is updated. Later getServerInfo and updateServerInfo(String...)
                // calls on this instance use the received key.
                restkey = ret.getRestkey();
                client.close();
                return ret;
            } catch (Exception e) {
                client.close();
            }
        } catch (Exception e) { msg = Log.getExceptionMessage(e); }
        return new GetServerRestKeyResponseDTO(msg,GetServerRestKeyResponseDTO.RESULT.CONNECTIONERROR);
    }

    @Override
    public LettoServerDTO getServerInfo() {
        // With no key, nothing is sent and a DTO carrying the text "kein Restkey Definiert" is
        // returned.
        if (restkey!=null && restkey.length()!=0) {
            try {
                Client client = RestParameter.getRestClient();
                // The bare key string is the request body.
                Response response = client.target(RestParameter.getRestURILizenzserver() + "/letto/getserverinfo").request( "application/json" ).post(Entity.entity(restkey, "application/json"));
                try {
                    LettoServerDTO ret = response.readEntity(LettoServerDTO.class);
                    // The field is overwritten with the server's key. If the server returns an
                    // empty or null key, the next call takes the no-key branch.
                    restkey = ret.getRestkey();
                    client.close();
                    return ret;
                } catch (Exception e) {
                    client.close();
                }
            } catch (Exception e) {
            }
            // Request failures return null, unlike the no-key case, which returns a DTO.
            return null;
        } else return new LettoServerDTO("","kein Restkey Definiert");
    }

    @Override
    public boolean updateServerInfo(String ip1, String ip2, String domain1, String domain2, String info) {
        try {
            // Built from the current field, so the key obtained by getRestKey or getServerInfo is
            // used when set.
            LettoServerDTO dto = new LettoServerDTO(restkey,
                    ip1,
                    ip2,
                    domain1,
                    domain2,
                    ServerStatus.getBetriebssystem(),
                    ServerStatus.getJavaVersion(),
                    ServerStatus.getServerVersion(),
                    Conf.getRevision(),
                    info,
                    "");
            Client client = RestParameter.getRestClient();
            Response response = client.target(RestParameter.getRestURILizenzserver() + "/letto/updateserverinfo").request( "application/json" ).post(Entity.entity(dto, "application/json"));
            try {
                // A null body would fail when unboxed at the return below. That happens inside
                // this try, so it ends as false.
                Boolean ret = response.readEntity(Boolean.class);
                client.close();
                return ret;
            } catch (Exception e) {
                client.close();
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean updateServerInfo(LettoServerDTO dto) {
        try {
            // Only the environment fields are overwritten on the caller's DTO. Its rest key,
            // addresses and info are sent as given.
            dto.setBetriebssystem(ServerStatus.getBetriebssystem());
            dto.setJavaVersion(ServerStatus.getJavaVersion());
            dto.setJeeserver(ServerStatus.getServerVersion());
            dto.setLettoRevision(Conf.getRevision());
            Client client = RestParameter.getRestClient();
            Response response = client.target(RestParameter.getRestURILizenzserver() + "/letto/updateserverinfo").request( "application/json" ).post(Entity.entity(dto, "application/json"));
            try {
                Boolean ret = response.readEntity(Boolean.class);
                client.close();
                return ret;
            } catch (Exception e) {
                client.close();
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns the current key, including any replacement received from the server.
     */
    public String getRestkey() {
        return restkey;
    }
}
