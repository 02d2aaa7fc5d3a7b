/*
 * Builds one school in start with a department, a running school year, a class, a teacher and a
 * student, and shares it with every test through static fields. changeRoleListen uses ChangeRole
 * for the choice lists of a role switch. lizenz uses LicenceConfig to check a key and to grant
 * students the school licence, and temporaeresKennwort walks Login through the temporary-password
 * flow. StandIn.start runs first so licence checks reach localhost:8083. Because em is shared,
 * rows written by one test, such as the licence flag set in lizenz, remain for the others.
 */
package letto.login;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import at.letto.lettolicense.dto.LicenseState;
import at.letto.tools.ENCRYPT;
import daten.database.Abteilung;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;
import letto.TestTransaction;
import letto.moodle;
import licenceserver.StandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rollenwechsel (ChangeRole) und Lizenz (LicenceConfig) an einer direkt angelegten Schule */
class LoginTest {

    static EntityManagerFactory emf;
    static EntityManager em;
    /**
     * These fields are filled once in start, and every test reads them afterwards.
     */
    static Schule schule;
    static Abteilung abt;
    static Klasse klasse;
    static User lehrer, schueler;
    static SchuelerKlasse sk;

    /**
     * isTeacher and isStudent are set as opposites, so each user holds exactly one of the two
     * roles. schule must already be assigned when user is called.
     */
    static User user(String name, boolean teacher) {
        User u = new User();
        u.setName(name);
        u.setNachname(name);
        u.setSchule(schule);
        u.setIsTeacher(teacher);
        u.setIsStudent(!teacher);
        return u;
    }

    /** Was die abgelehnte Einrichtung angelegt hätte: Schule, Abteilung, laufendes Schuljahr, Klasse, Lehrer, Schüler */
    @BeforeAll
    static void start() throws Exception {
        StandIn.start();
        emf = Persistence.createEntityManagerFactory("test");
        em = emf.createEntityManager();
        // tag is one day in milliseconds, 86,400,000. The long type keeps 200 * tag =
        // 17,280,000,000 from overflowing int.
        long tag = 24L * 3600 * 1000, jetzt = System.currentTimeMillis();
        schule = new Schule();
        schule.setName("HTL Test");
        abt = new Abteilung();
        abt.setName("Informatik");
        abt.setKurzBezeichnung("IT");
        abt.setSchule(schule);
        // The year began 100 days ago, switches semester in 50 days and ends in 200, so it counts
        // as the running year whenever the tests run.
        Schuljahr sj = new Schuljahr();
        sj.setName("heuer");
        sj.setVon(new Date(jetzt - 100 * tag));
        sj.setSemester(new Date(jetzt + 50 * tag));
        sj.setBis(new Date(jetzt + 200 * tag));
        klasse = new Klasse();
        klasse.setName("1A");
        klasse.setAbteilung(abt);
        klasse.setSchuljahr(sj);
        lehrer = user("l-test", true);
        schueler = user("s-test", false);
        sk = new SchuelerKlasse(schueler, klasse, 1);
        // The student starts without the school licence, so lizenz can show addLicence switching
        // it on.
        sk.setUseSchoolLicence(false);
        em.getTransaction().begin();
        // Everything is persisted in one transaction, with referenced objects ahead of those that
        // point to them.
        for (Object o : new Object[] { schule, abt, sj, klasse, lehrer, schueler, sk, new LehrerKlasse(lehrer, klasse, null) }) em.persist(o);
        em.getTransaction().commit();
    }

    @AfterAll static void ende() { em.close(); emf.close(); }

    /**
     * Each call gives a fresh Login that carries only the school, with no user logged in.
     */
    static Login login() {
        Login l = new Login();
        l.setSchule(schule);
        return l;
    }

    /** Auswahllisten beim Wechsel in die Rolle Schüler (Abteilung, Klasse, Schüler) und Lehrer (Abteilung, Lehrer) */
    @Test
    void changeRoleListen() {
        // In the student role the lists narrow step by step: departments first, then that
        // department's classes after changeAbteilung, then the class's students after
        // changeKlasse. Each change call must follow its setter.
        ChangeRole s = new ChangeRole(em, Login.UserModes.Schueler, login(), new moodle());
        assertEquals(List.of(abt), s.getAbteilungen());
        s.setCurAbt(abt);
        s.changeAbteilung();
        assertEquals(List.of(klasse), s.getKlassen());
        s.setCurClass(klasse);
        s.changeKlasse();
        assertEquals(List.of(schueler), s.getUsers());

        ChangeRole l = new ChangeRole(em, Login.UserModes.Lehrer, login(), new moodle());
        // The single teacher is listed in the teacher role both before a department is chosen and
        // after.
        assertEquals(List.of(lehrer), l.getUsers());
        l.setCurAbt(abt);
        l.changeAbteilung();
        assertEquals(List.of(lehrer), l.getUsers());
    }

    /** Ein Schlüssel wird abgelehnt (lokal und vom Lizenzserver); Lizenzen der Schüler auflisten und setzen */
    @Test
    void lizenz() {
        // An empty key is reported as undefiniert, while a key the licence server does not accept
        // is reported as ungueltig.
        assertEquals(LicenseState.undefiniert, LicenceConfig.checkLicence("", "localhost", "app", schule, 1, em));
        assertEquals(LicenseState.ungueltig, LicenceConfig.checkLicence("SCHLUESSEL", "localhost", "app", schule, 1, em));
        LicenceConfig lc = new LicenceConfig();
        lc.setEm(em);
        lc.setUtx(new TestTransaction(em));
        lc.setLogin(login());
        lc.setSchule(schule);
        lc.setLicenceKey("SCHLUESSEL");
        lc.licenseCheck();
        assertEquals(LicenseState.ungueltig, lc.getStatus());

        // Without a department the list stays null rather than becoming empty.
        lc.loadSchuelerLizenzen();   // ohne Abteilung: nur eine Meldung
        assertNull(lc.getSchuelerList());
        lc.setAbteilung(abt);
        lc.loadSchuelerLizenzen();
        assertEquals(List.of(sk), lc.getSchuelerList());
        lc.setSelectedSchueler(lc.getSchuelerList());
        // addLicence(true) grants the school licence to the selected students. The count 1 is the
        // single student, and find shows that the stored entity carries the flag.
        lc.addLicence(true);
        assertEquals(1, lc.getSchuelerAnzahl());
        assertTrue(em.find(SchuelerKlasse.class, sk.getId()).isUseSchoolLicence());
    }

    /** Das temporäre Kennwort (MD5 vom Administrator, Klartext aus dem Import) führt zum eigenen Kennwort */
    @Test
    void temporaeresKennwort() {
        // u's temporary password is stored as an MD5 hash and imp's as plain text, and doLogin
        // must accept both.
        User u = user("t-test", false), imp = user("i-test", false);
        u.setTempPasswort(ENCRYPT.md5("start"));
        imp.setTempPasswort("1234010180");
        em.getTransaction().begin();
        em.persist(u);
        em.persist(imp);
        em.getTransaction().commit();
        Login l = login();
        l.setEm(em);
        l.setUtx(new TestTransaction(em));
        l.setUserName("t-test");
        l.setPwd("falsch");
        // A wrong password returns null, so no navigation happens.
        assertNull(l.doLogin());
        l.setPwd("start");
        // The correct temporary password redirects to the page for choosing an own password.
        assertEquals("/letto/loginCreatePwd?faces-redirect=true", l.doLogin());
        l.setPwd("eigen");
        l.setPwd2("anders");
        // Two different entries return null.
        assertNull(l.createPwd());
        l.setPwd("eigen");
        l.setPwd2("eigen");
        assertEquals("/letto/login", l.createPwd());
        User neu = em.find(User.class, u.getId());
        // refresh rereads the row, because find may hand back the instance already held in em. The
        // MD5 of the new password must have replaced the stored one, and the temporary password
        // must be cleared.
        em.refresh(neu);
        assertEquals(ENCRYPT.md5("eigen"), neu.getPasswort());
        assertNull(neu.getTempPasswort());

        l.setUserName("i-test");
        l.setPwd("1234010180");
        // The plain-text temporary password from the import leads to the same redirect.
        assertEquals("/letto/loginCreatePwd?faces-redirect=true", l.doLogin());
    }
}
