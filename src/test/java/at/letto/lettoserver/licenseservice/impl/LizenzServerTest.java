/*
 * Runs the license calls of RestParameter, BaseLizenzCheck and BaseAdminService against the server
 * that StandIn.start() brings up once before the test. Ping must succeed. The rest-key,
 * school-license, server-info and school calls must each come back failed: FAIL, ungueltig, a
 * result other than "ok", false and RESTKEYFAIL.
 */
package at.letto.lettoserver.licenseservice.impl;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.lettolicense.dto.LicenseState;
import at.letto.lettolicense.dto.RestStatus;
import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettolicense.dto.licensecheck.GetServerRestKeyResponseDTO;
import at.letto.lettoserver.licenseservice.RestParameter;
import daten.database.Schule;
import licenceserver.StandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Die Aufrufe des Lizenzservers gegen den Stellvertreter */
class LizenzServerTest {

    @BeforeAll static void lizenzServer() throws Exception { StandIn.start(); }

    /** ping antwortet, jeder Lizenzaufruf wird abgelehnt */
    @Test
    void pingJaLizenzNein() {
        assertTrue(RestParameter.pingLicenseServer());
        BaseLizenzCheck check = new BaseLizenzCheck("");
        assertEquals(GetServerRestKeyResponseDTO.RESULT.FAIL, check.getRestKey("10.0.0.1", "", "schule.example", "", "Test").getResult());
        assertEquals(LicenseState.ungueltig, check.lizenzCheckSchule("SCHLUESSEL", 1).getResult());
        // The server-info calls use a check built with the key "KEY" instead of the empty one.
        BaseLizenzCheck mitKey = new BaseLizenzCheck("KEY");
        assertNotEquals("ok", mitKey.getServerInfo().getResult().toLowerCase());
        assertFalse(mitKey.updateServerInfo("10.0.0.1", "", "schule.example", "", "Test"));
        Schule s = new Schule();
        s.setName("HTL Test");
        // The DTO returned by getSchule is passed on to updateSchule, so both calls must report
        // RESTKEYFAIL.
        SchuleDTOL neu = new BaseAdminService().getSchule(s, true);
        assertEquals(RestStatus.RESTKEYFAIL, neu.getReststatus().getReststatus());
        assertEquals(RestStatus.RESTKEYFAIL, new BaseAdminService().updateSchule(neu).getReststatus().getReststatus());
    }
}
