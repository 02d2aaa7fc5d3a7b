// Replacement for the unavailable library class carrying a RestStatus with its message: written from its callers.
package at.letto.lettolicense.dto;

/** Status einer Anfrage mit Meldung */
public class RestStatusDTO {

    private RestStatus reststatus = RestStatus.UNDEFINED;
    private String message = "";

    public RestStatusDTO() {}

    public RestStatusDTO(RestStatus reststatus, String message) {
        this.reststatus = reststatus;
        this.message = message;
    }

    public RestStatus getReststatus()                { return reststatus; }
    public void setReststatus(RestStatus reststatus) { this.reststatus = reststatus; }
    public String getMessage()                       { return message; }
    public void setMessage(String message)           { this.message = message; }
}
