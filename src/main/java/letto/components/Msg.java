/*
 * Sends messages to the user interface as FacesMessages of three severities. add attaches them to
 * the current JSF request as global messages, or prints them to the console when there is no
 * FacesContext.
 */
package letto.components;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

/**
 * Meldungen an die Oberfläche (FacesMessages); außerhalb einer JSF-Anfrage auf die Konsole.
 */
public class Msg {

    public static void err(String summary, String detail)  { add(FacesMessage.SEVERITY_ERROR, summary, detail); }
    public static void warn(String summary, String detail) { add(FacesMessage.SEVERITY_WARN, summary, detail); }
    public static void info(String summary, String detail) { add(FacesMessage.SEVERITY_INFO, summary, detail); }

    private static void add(FacesMessage.Severity severity, String summary, String detail) {
        FacesContext fc = FacesContext.getCurrentInstance();
        // No JSF request on this thread, so severity, summary and detail go to standard output
        // instead.
        if (fc == null) System.out.println(severity + ": " + summary + " " + detail);
        else fc.addMessage(null, new FacesMessage(severity, summary, detail));
    }
}
