// Replacement for the unavailable library class at.letto.tools.ServerStatus: written from its callers.
package at.letto.tools;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

/** Angaben ueber den laufenden Server */
public class ServerStatus {

    /**
     * true: der Lizenzserver ist der lokale Stellvertreter auf localhost:8083.
     * Gesetzt durch die System-Property "licenceserver.local" oder die Umgebungsvariable
     * LICENCESERVER_LOCAL, Standard true.
     */
    public static boolean isLocal = !"false".equalsIgnoreCase(System.getProperty("licenceserver.local",
            System.getenv().getOrDefault("LICENCESERVER_LOCAL", "true")).trim());

    public static String getBetriebssystem() { return System.getProperty("os.name") + " " + System.getProperty("os.version"); }
    public static String getJavaVersion()    { return System.getProperty("java.version"); }
    public static String getServerUsername() { return System.getProperty("user.name"); }
    public static String getSystemHome()     { return System.getProperty("user.home"); }
    public static String getUserDir()        { return System.getProperty("user.dir"); }
    public static boolean isLinux()          { return System.getProperty("os.name").toLowerCase().contains("linux"); }

    /** Name und Version des Java-EE-Servers, soweit aus dem laufenden Request bekannt */
    public static String getServerVersion() {
        try {
            return ((ServletContext) FacesContext.getCurrentInstance().getExternalContext().getContext()).getServerInfo();
        } catch (Exception e) {
            return "unbekannt";
        }
    }
}
