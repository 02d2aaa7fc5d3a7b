/*
 * Static helpers shared by the license-service implementations for talking to the license server.
 * They pick the base URL by ServerStatus.isLocal, read the rest key from ConfigApplication and
 * build a JAX-RS client on a TLSv1.2 context. They also check reachability via /ping and rebuild a
 * shell script that re-imports the license server certificate into the Glassfish keystore. Callers
 * combine getRestClient with getRestURILizenzserver for each request and must close the client
 * themselves.
 */
package at.letto.lettoserver.licenseservice;

import at.letto.tools.Cmd;
import at.letto.tools.ServerStatus;

import java.io.File;
import java.security.SecureRandom;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import letto.config.application.ConfigApplication;

public class RestParameter {
    /**
     * Gibt die REST-Basis-URL des Letto-Lizenz-Servers zurueck
     * @return "http://localhost:8083/lettolicense/api" fuer Lokale Lizenz-Server-Simulation,
     *         sonst die URL des oeffentlichen Lizenzservers
     */
    public static String getRestURILizenzserver() { return (ServerStatus.isLocal ? "http://localhost:8083" : "https://license.example") + "/lettolicense/api"; }

    /**
     * Gibt den RestKey aus der Konfiguration zurück
     */
    public static String getRestKey() {
        // Whitespace around the configured key is removed before the key is put into requests.
        return ConfigApplication.restKey.trim();
    }

    /**
     * Stellt einen REST - Client mit TLS 1.2 zur Verfuegung
     */
    public static Client getRestClient() {
        try {
            // TLS 1.2
            SSLContext sslContext = SSLContext.getInstance( "TLSv1.2" );
            // Null key and trust managers make the context use the platform's default key and
            // trust material.
            sslContext.init(null, null, new SecureRandom() );

            Client client =
                    ClientBuilder.newBuilder()
                            .sslContext(sslContext)
                            .build();
            return client;
        } catch (Exception e) {
            // Any failure building the TLSv1.2 context, for example the protocol being
            // unavailable, falls back to a plain default client instead of throwing.
            return ClientBuilder.newClient();
        }
    }

    /**
     * Ueberprueft ob der Letto-Lizenzserver erreichbar ist.
     * Success wenn nach "/ping" der String "pong" zurueckkommt
     * @return boolean if successful
     */
    public static boolean pingLicenseServer() {
        try {
            Client client = getRestClient();
            Response response = client.target(getRestURILizenzserver() + "/ping").request( "application/json" ).get();
            try {
                String ret = response.readEntity(String.class);
                // The client is closed before the comparison, so it is released on both the
                // success and the mismatch path.
                client.close();
                // Only the exact body "pong" counts as success. Any other text, including
                // surrounding whitespace or a JSON-quoted string, returns false. A null body
                // throws here and lands in the inner catch.
                if (!ret.equals("pong")) return false;
            } catch (Exception e) {
                client.close();
                return false;
            }
            return true;
        } catch (Exception e) {
            // Connection failures from get() end here, so the method never throws and reports
            // every failure as false.
            return false;
        }
    }

    /**
     * Zertifikat neu nach /config importieren
     * Erzeugt dazu das Script rlc.sh im Glassfish-Verzeichnis und fuehrt es aus
     */
    public static void reloadSSLCertificate() {
        // Nothing is written or run unless the OS check passes and the Glassfish domain config
        // directory exists. The log line at the end is still printed in every case.
        if (ServerStatus.isLinux() || ServerStatus.isLinux()) {
            String glassfishpath = "/opt/glassfish4";
            File f = new File(glassfishpath + "/glassfish/domains/domain1/config");
            if (f.exists() && f.isDirectory()) {
                File scriptfile = new File (glassfishpath + "/rlc.sh");
                Vector<String> script = new Vector<String>();
                // The script fetches the server certificate with openssl, keeps only the PEM block
                // and writes it to license.example.crt inside the config directory.
                script.add("#!/bin/bash\n");
                script.add("cd " + glassfishpath + "/glassfish/domains/domain1/config\n");
                script.add("echo -n | openssl s_client -connect license.example:443 -servername license.example -verify_hostname license.example -verify_return_error | sed -ne '/-BEGIN CERTIFICATE-/,/-END CERTIFICATE-/p' >license.example.crt\n");
                // The -s test makes the delete and import run only when the fetched certificate
                // file is non-empty. A failed fetch therefore leaves the existing alias in
                // cacerts.jks untouched.
                script.add("if [ -s license.example.crt ]; then\n");
                script.add("keytool -delete -v -alias license.example -keystore cacerts.jks -keypass changeit -storepass changeit -noprompt\n");
                script.add("keytool -import -v -trustcacerts -alias license.example -file license.example.crt -keystore cacerts.jks -keypass changeit -storepass changeit -noprompt\n");
                script.add("fi\n");
                Cmd.writefile(script,glassfishpath + "/rlc.sh");
                // The script is made executable and run only if the write actually produced a
                // file. Its stdout and stderr go to rlc.log and rlc.err.log next to it.
                if (scriptfile.isFile()) {
                    scriptfile.setExecutable(true);
                    Cmd.systemcall("/bin/bash "+ glassfishpath + "/rlc.sh >" + glassfishpath + "/rlc.log 2>" + glassfishpath + "/rlc.err.log");
                }
            }
        }
        // Printed even when no script was written or run, so it does not confirm that a reload
        // happened.
        System.out.println("SSL-Certifikat neu laden");
    }

}
