// Stand-in for the unavailable licence server: a small HTTP server (JDK only) that answers /ping and
// refuses every other call in the form its caller reads. It never makes or accepts a key.
package licenceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Lizenzserver-Stellvertreter unter http://localhost:PORT/lettolicense/api (PORT: erstes Argument,
 * sonst System-Property licenceserver.port, sonst 8083).
 */
public class LicenceServerStandIn {

    public static final String BASE = "/lettolicense/api";

    private static final String NOKEY = "Lizenzserver-Stellvertreter: es werden keine Rest-Keys vergeben";
    private static final String REFUSED = "{\"reststatus\":{\"reststatus\":\"RESTKEYFAIL\",\"message\":\"Lizenzserver-Stellvertreter: "
            + "Schule wurde nicht angelegt (kein gueltiger Rest-Key)\"},\"currentLicense\":\"\",\"mitarbeiterList\":[]}";

    /** Antworten je Pfad (JSON mit den Eigenschaften der DTOs, die der Aufrufer liest) */
    static final Map<String, String> ANSWERS = Map.of(
            "/letto/licensecheckschule", "{\"result\":\"ungueltig\",\"licenseKey\":\"\"}",
            "/letto/getserverrestkey",   "{\"result\":\"FAIL\",\"restkey\":\"" + NOKEY + "\"}",
            "/letto/getserverinfo",      "{\"result\":\"" + NOKEY + "\",\"restkey\":\"\"}",
            "/letto/updateserverinfo",   "false",
            "/letto/getschule",          REFUSED,
            "/letto/updateschule",       REFUSED,
            "/letto/getinfobpsammlung",  "[]",
            "/letto/buybpsammlung",      "{\"linkPayServer\":\"\"}");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("licenceserver.port", "8083"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(BASE, LicenceServerStandIn::handle);
        server.start();
        System.out.println("Lizenzserver-Stellvertreter auf http://localhost:" + port + BASE);
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath().substring(BASE.length()).toLowerCase();
            if (path.equals("/ping")) {
                send(ex, 200, "text/plain", "pong");
            } else if (ANSWERS.containsKey(path)) {
                send(ex, 200, "application/json", ANSWERS.get(path));
            } else {
                send(ex, 404, "text/plain", "unbekannter Aufruf " + path);
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
