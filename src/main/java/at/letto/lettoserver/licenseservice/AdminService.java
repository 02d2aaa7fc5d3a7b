/*
 * Declares paired get and update operations for schools, users and teacher-class links. Each get
 * takes a local database entity and a create flag and returns a license-server DTO. Each update
 * sends a DTO and returns one.
 */
package at.letto.lettoserver.licenseservice;

import at.letto.lettolicense.dto.letto.LehrerKlasseDTOL;
import at.letto.lettolicense.dto.letto.LettoUserDTOL;
import at.letto.lettolicense.dto.letto.SchuleDTOL;

import daten.database.LehrerKlasse;
import daten.database.Schule;
import daten.database.User;

public interface AdminService {

    public SchuleDTOL getSchule(Schule schule, boolean create);
    public SchuleDTOL updateSchule(SchuleDTOL schule);

    public LettoUserDTOL getUser(User user, boolean create);
    public LettoUserDTOL updateUser(LettoUserDTOL user);

    public LehrerKlasseDTOL getLehrerKlasse(LehrerKlasse lehrerKlasse, boolean create);
    public LehrerKlasseDTOL updateLehrerKlasse (LehrerKlasseDTOL lehrerKlasse);

}
