package at.letto.lettoserver.licenseservice;

import at.letto.lettolicense.dto.licensecheck.GetServerRestKeyResponseDTO;
import at.letto.lettolicense.dto.licensecheck.LettoServerDTO;
import at.letto.lettolicense.dto.licensecheck.LizenzCheckSchuleDTO;

/**
 * Every call goes to the license server over REST; failures are reported in the returned value,
 * not thrown.
 */
public interface LizenzCheck {
    /**
     * Ueberprueft Lizenz
     */
    LizenzCheckSchuleDTO lizenzCheckSchule(String licence, int idSchule);

    /**
     * Holt sich den RestKey beim Lizenzserver ueber /letto/getserverrestkey
     */
    GetServerRestKeyResponseDTO getRestKey(String ip1, String ip2, String domain1, String domain2, String info);

    /**
     * @return die Server-Informationen vom Lizenzserver
     */
    LettoServerDTO getServerInfo();

    /**
     * Update der Server Information
     */
    boolean updateServerInfo(String ip1, String ip2, String domain1, String domain2, String info);
    /**
     * Sends the given DTO after filling in the local system data; the caller supplies the rest key
     * inside it.
     */
    boolean updateServerInfo(LettoServerDTO dto);
}
