package letto.imp;

import at.letto.tools.ENCRYPT;

import daten.database.Abteilung;
import daten.database.ActivityType;
import daten.database.Encoding;
import daten.database.Info;
import daten.database.SQLException;
import daten.database.Schule;
import daten.database.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import letto.Import;
import letto.login.ProcessInfo;

/**
 * Methoden um die Datenbank mit einem Grundgerüst auszufüllen,
 * wie zum Beispiel die verschiedenen Abteilungen und ein Grund-User (Root),
 * sowie Methoden zum Einlesen der Daten eines Schuljahres.
 *
 */
public class InitDB {

    //***************************************************************************
    //************** Initialisierung der Datenbank  *****************************
    //***************************************************************************

    /**
     * Methode erzeugt eine 'Schule' mit fixen Schuldaten.
     *
     * @return Schule vom Typ 'Schule' mit den fixen Schuldaten
     */
    public static Schule schulInfo() {
        Schule s = new Schule();
        s.setName("Musterschule Beispielstadt");
        s.setAdresse("1000 Beispielstadt, Musterstrasse 1");
        s.setDirektor("Dir. Max Mustermann");
        s.setEmail("info@school.example");
        s.setSchulkennzahl("302467");
        s.setTelefon("++43 1 - 000 00-0");
        s.setWeb("www.school.example");
        s.setInfo("");
        return s;
    }

    /**
     * Methode erzeugt eine 'Abteilung' mit den Übergebenen Werten.
     *
     * @param Name  Abteilungsname z.B. 'Informatik'
     * @param Kurzbez Abteilungskurzbezeichnung z.B. 'IF'
     * @param AV      Abteilungsvorstand
     * @param mail    Email zum ansprechen der Abteilung
     * @param Tel     Telefonnummer der Abteilung
     * @param web     Web-Seite bzw. Web-Adresse zu Informationen über die Abteilung
     * @return Abteilung vom Typ 'Abteilung'
     */
    public static Abteilung abteilungsInfo(Schule s, String Name, String Kurzbez, String AV, String mail, String Tel, String web) {
        Abteilung a = new Abteilung();
        a.setSchule(s);
        a.setName(Name);
        a.setKurzBezeichnung(Kurzbez);
        a.setAv(AV);
        a.setEmail(mail);
        a.setTelefon(Tel);
        a.setWeb(web);
        // The OU names are derived from the short name in lowercase; "IF" gives "if.lehrer" and
        // "if.schueler".
        a.setOuLehrer(Kurzbez.toLowerCase() + ".lehrer");
        a.setOuSchueler(Kurzbez.toLowerCase() + ".schueler");
        return a;
    }

    /**
     * Methode erstellt alle Abteilungen der Schule und speichert sie in der DB.
     * Ist die Schule noch nicht vorhanden, wird sie angelegt.
     *
     * @param em Entity Manager
     */
    public static void AbteilungenHTLStPoelten(EntityManager em, String SchulKennzahl) {
        // The school is looked up by its school number; if none exists, the fixed demo school is
        // created. More than one match is not caught and ends the method with an exception.
        Query q = em.createNamedQuery("Schule.find").setParameter("name", SchulKennzahl);
        Schule s;
        try {
            s = (Schule) q.getSingleResult();
        } catch (NoResultException e) {
            s = schulInfo();
            em.persist(s);
        }
        Abteilung et = abteilungsInfo(s, "Elektrotechnik", "ET", "DI Anna Beispiel", "info@school.example", "++43 1 - 000 00-0", "et.school.example");
        Abteilung mb = abteilungsInfo(s, "Maschinenbau", "MB", "DI Bernd Muster", "info@school.example", "++43 1 - 000 00-0", "mb.school.example");
        Abteilung el = abteilungsInfo(s, "Elektronik", "EL", "DI Carla Probe", "info@school.example", "++43 1 - 000 00-0", "el.school.example");
        Abteilung wi = abteilungsInfo(s, "Wirtschaftsingenieure", "WI", "DI Dr. David Test", "info@school.example", "++43 1 - 000 00-0", "wi.school.example");
        Abteilung inf = abteilungsInfo(s, "Informatik", "IF", "Ing. Mag. Eva Exempel", "info@school.example", "++43 1 - 000 00-0", "if.school.example");
        // Each department is matched by short name, so running this again updates the five entries
        // instead of duplicating them.
        persistAbteilung(em,et);
        persistAbteilung(em,mb);
        persistAbteilung(em,el);
        persistAbteilung(em,wi);
        persistAbteilung(em,inf);
    }

    /**
     * Methode Überprüft ob die Abteilung schon in der Datenbank vorhanden ist;
     * wenn ja wird sie aktualisiert, wenn nicht wird die Abteilung gespeichert
     * @param em Entity Manager
     * @param a Abteilung die gespeichert werden soll
     */
    public static void persistAbteilung(EntityManager em, Abteilung a) {
        // The lookup matches on the short name only, across all schools. On a match the stored id
        // is copied into the new object and merge overwrites every field of the existing row.
        Query q = em.createNamedQuery("Abteilung.Kurzbez").setParameter("kurzbezeichnung", a.getKurzBezeichnung());
        try {
            Abteilung abt = (Abteilung) q.getSingleResult();
            a.setId(abt.getId());
            em.merge(a);
        } catch (NoResultException e) {
            em.persist(a);
        }
    }

    /**
     * Methode erzeugt einen Benutzer mit den übergebenen Daten.
     *
     * @return User vom Typ 'User'
     */
    public static User getUser(String name, String passwort, boolean isTeacher, boolean isStudent, boolean isAdmin, boolean ADLogin, int idAbteilung) {
        // ADLogin is accepted but never stored on the user.
        User u = new User();
        u.setName(name);
        u.setPasswort(passwort);
        u.setIsTeacher(isTeacher);
        u.setIsStudent(isStudent);
        u.setIsAdmin(isAdmin);
        u.setIDAbteilung(idAbteilung);
        return u;
    }

    /**
     * Methode erzeugt die Infos für die Datenbank. <br>
     * wie: version, domain, ADServer (in der DB vom Typ 'Info')
     *
     * @param em Entity Manager
     */
    public static void createInfo(EntityManager em) {
        try {
            // All Info rows are deleted first, so this method always replaces the complete info
            // table and never adds to it.
            em.createNativeQuery("DELETE FROM Info").executeUpdate();
            String ipAdress;
            try {
                InetAddress ip = InetAddress.getLocalHost();
                ipAdress = ip.getHostAddress();
            } catch (UnknownHostException e) {
                ipAdress= "0.0.0.0";
            }
            Info i = new Info("version", ipAdress+","+new Date().toString());
            em.persist(i);
            i = new Info("domain", "meineDomain.local");
            em.persist(i);
            i = new Info("ADServer","ad-server.example");
            em.persist(i);
            i = new Info("db_change", "10");
            em.persist(i);
        } catch (PersistenceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Methode ist f. d. Erstellung eines ActivityTypes mit Name und Bild.
     * Überprüft ob das Objekt bereits vorhanden ist, wenn nicht wird es angelegt.
     *
     * @param em Entity Manager
     * @return ActivityType mit dem angegebenen Namen in der DB
     */
    public static ActivityType createActivityType(EntityManager em, String name, String img) {
        ActivityType t;

        try {
            // The lookup is by name and the name is stored as the description. Existing types keep
            // their image; img is only used for new ones.
            t = (ActivityType) em.createNamedQuery("ActivityType.find").setParameter("name",name).getSingleResult();
        } catch (NoResultException e) {
            t = new ActivityType();
            t.setDescription(name);
            t.setImageName(img);
            em.persist(t);
        }
        return t;
    }

    /**
     *  Erstellt alle Default Activity Types in der DB
     * @param em
     */
    public static void createActivityTypes(EntityManager em) {
        createActivityType(em,"Test","test.jpg");
        createActivityType(em,"Folder","folder.png");
        createActivityType(em,"Dokument","pdf-24.png");
        createActivityType(em,"Projekt","projekt.svg");
        createActivityType(em,"InetLink","link.svg");
    }

    /**
     * Führt derzeit keine Initialisierung durch.
     * @param em
     */
    public static void importAll(EntityManager em) {
    }

    /**
     *  Fuellt die Datenbank mit Usern, erzeugt die Abteilungen ...
     */
    public static void importAll1(EntityManager em) {
        // Passwords are stored as MD5 hashes, as the login compares them.
        em.persist(getUser("root",    ENCRYPT.md5("CHANGE_ME"),         true, false, true, false,  1));
        em.persist(getUser("l-usera",  ENCRYPT.md5("CHANGE_ME_A"),  true, false, true, true,  1));
        em.persist(getUser("l-userb",  ENCRYPT.md5("CHANGE_ME_B"),  true, false, true, true,  1));
        em.persist(getUser("l-userc",  ENCRYPT.md5("CHANGE_ME_C"), true, false, false, true, 1));
        em.persist(getUser("userc",    ENCRYPT.md5("CHANGE_ME_C"), true, false, true, false, 1));
        // A school is persisted here before the department setup looks it up by the same number,
        // so that lookup finds a row instead of creating a second one.
        Schule s = schulInfo();
        em.persist(s);
        // Should the query match several schools, getSingleResult throws and the departments are
        // not created.
        AbteilungenHTLStPoelten(em,"302467");
        createInfo(em);
        createActivityTypes(em);
        Import.getCurrentSchuljahr(new Date(), em);
    }

    public static void importFaecher(File f, EntityManager em) {
        System.out.println("Faecher einlesen!");
        // Each import runs in its own resource-local transaction, so a failing file does not undo
        // the files imported before it.
        EntityTransaction utx = em.getTransaction();
        try {
            utx.begin();
            Import.importFaecher(new FileInputStream(f), em, Encoding.ISO, false, ";");
            utx.commit();
        } catch (ImportDatabaseException e) {
            utx.rollback();
        } catch (IOException e) {
            utx.rollback();
            e.printStackTrace();
        }
    }

    public static void importUnterricht(File f, EntityManager em) {
        System.out.println("Unterricht einlesen!");
        EntityTransaction utx = em.getTransaction();
        try {
            utx.begin();
            Import.importUnterricht(new FileInputStream(f), em, Encoding.ISO, false, new ProcessInfo());
            utx.commit();
        } catch (ImportDatabaseException e) {
            utx.rollback();
        } catch (IOException e) {
            utx.rollback();
            e.printStackTrace();
        }
    }

    public static void importSchueler(File f, EntityManager em) {
        System.out.println("Schueler einlesen!");
        EntityTransaction utx = em.getTransaction();
        try {
            utx.begin();
            // Students are read as UTF-8, while subjects and lessons are read as ISO.
            Import.importSchueler(new FileInputStream(f), em, Encoding.UTF8, true, new ProcessInfo());
            utx.commit();
        } catch (ImportDatabaseException e) {
            utx.rollback();
        } catch (IOException e) {
            utx.rollback();
            e.printStackTrace();
        }
    }

    /**
     * Importiert alle Daten eines Schuljahres aus dem Verzeichnis
     * @param directory Verzeichnis mit den Import-Dateien
     * @param em
     */
    public static void importSchuljahr(File directory, EntityManager em) {
        String path = directory.getAbsolutePath();
        // Lessons are imported before subjects and students; a missing file is skipped without any
        // message.
        File f = new File(path + "/unterricht.txt");
        if (f.isFile()) importUnterricht(f, em);
        f = new File(path + "/faecher.txt");
        if (f.isFile()) importFaecher(f, em);
        f = new File(path + "/WebuntisSchueler.txt");
        if (f.isFile()) importSchueler(f, em);
        System.out.println("Schuljahr OK");
    }

    public static void main(String[] args)  throws IOException, SQLException, NoSuchAlgorithmException, PersistenceException, ImportDatabaseException {
    }

}
