/*
 * Tests the first-run setup bean against the licence server started by licenceserver.StandIn
 * before all tests. The bean is wired by hand with a configuration and a fresh login, and init
 * must run before the admin fields are set. When the licence server gives no REST key, setAdmin
 * returns an empty string but sets status FAIL and logs nobody in.
 */
package letto.config;

import static org.junit.jupiter.api.Assertions.*;

import letto.config.application.ConfigApplication;
import letto.login.Login;
import licenceserver.StandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ersteinrichtung (Seite config, Bean ip) gegen den Lizenzserver-Stellvertreter */
class IpConfigTest {

    @BeforeAll static void lizenzServer() throws Exception { StandIn.start(); }

    /** Kein Rest-Key vom Lizenzserver: Meldung, kein globaler Admin, niemand angemeldet */
    @Test
    void adminAbgelehnt() {
        Login login = new Login();
        IpConfig ip = new IpConfig();
        ip.setConf(new ConfigApplication());
        ip.setLogin(login);
        ip.init();
        assertTrue(ip.getLicenseserver().endsWith("Ping OK"), ip.getLicenseserver());
        ip.setIp1("10.0.0.1");
        ip.setInfo("Testserver");
        ip.setLoginName("admin");
        ip.setPwd("geheim");
        ip.setPwdWH("geheim");
        // The empty return value alone does not show success; the status below reports the
        // failure.
        assertEquals("", ip.setAdmin());
        assertEquals("FAIL", ip.getStatus());
        assertFalse(login.isLoggedIn());
        assertFalse(ip.requestNewRestKey());
    }
}
