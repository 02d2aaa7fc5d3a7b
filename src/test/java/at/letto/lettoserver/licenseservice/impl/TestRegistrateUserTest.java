/*
 * Buys the question collection "Inf.Pername" through TestRegistrateUser after StandIn.start() has
 * started the license server once. The test expects an empty pay link.
 */
package at.letto.lettoserver.licenseservice.impl;

import static org.junit.jupiter.api.Assertions.*;

import daten.database.User;
import letto.TestHandler;
import licenceserver.StandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Kauf einer Fragensammlung; der Lizenzserver-Stellvertreter bietet nichts an und gibt keine Bezahlung frei */
class TestRegistrateUserTest {

    @BeforeAll static void lizenzServer() throws Exception { StandIn.start(); }

    @Test
    void kaufUnbezahlt() {
        TestHandler th = new TestHandler();
        // The loaded license info must exist but hold no entries.
        th.loadLizenzInfo("Inf.Pername;Verwendungscode");
        assertNotNull(th.getLizenzInfo());
        assertTrue(th.getLizenzInfo().isEmpty());
        User u = new User();
        u.setName("lehrer");
        assertEquals("", new TestRegistrateUser().buyEncryptedBpSammlung(u, "Inf.Pername", 365, "http://localhost/app/letto/login.jsf").getLinkPayServer());
    }
}
