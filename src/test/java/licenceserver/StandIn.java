package licenceserver;

import java.io.IOException;
import java.net.Socket;

/** Startet für die Tests den Lizenzserver-Stellvertreter auf localhost:8083, wenn dort nichts antwortet */
public class StandIn {

    public static void start() throws IOException {
        try (Socket s = new Socket("localhost", 8083)) {
        } catch (IOException e) {
            LicenceServerStandIn.main(new String[0]);
        }
    }
}
