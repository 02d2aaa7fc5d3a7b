// Replacement for the unavailable library class at.letto.lettolicense.dto.data.PersonDTO: written from its callers.
package at.letto.lettolicense.dto.data;

/** Person beim Lizenzserver */
public class PersonDTO {

    private String nachname = "";
    private String email = "";
    private String telefon = "";

    public PersonDTO() {}

    public String getNachname()              { return nachname; }
    public void setNachname(String nachname) { this.nachname = nachname; }
    public String getEmail()                 { return email; }
    public void setEmail(String email)       { this.email = email; }
    public String getTelefon()               { return telefon; }
    public void setTelefon(String telefon)   { this.telefon = telefon; }
}
