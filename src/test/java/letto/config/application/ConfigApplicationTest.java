/*
 * Exercises ConfigApplication, the bean behind configGlobal, together with ConfigAdmin and
 * ConfigBean, which read their settings through it, against the "test" persistence unit without a
 * running server. The admin, image, maximaForSave and user-setting cases share one EntityManager
 * opened in start, so they see each other's committed rows. einstellungen and
 * benutzerEinstellungStandard instead open their own factory and manager and close them in
 * finally. Beans receive their dependencies through TestTransaction.inject, which is called with
 * alternating field names and values, and a TestTransaction over the EntityManager serves as the
 * transaction handle.
 */
package letto.config.application;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import at.letto.tools.ENCRYPT;
import daten.database.ConfigUser;
import daten.database.GlobalConfig;
import daten.database.Schule;
import daten.database.User;
import letto.TestTransaction;
import letto.login.Login;
import licenceserver.StandIn;
import melnoRa.TestSeite;
import melnoRa.dialoge.ConfigAdmin;
import melnoRa.dialoge.ConfigBean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Schulen, Einstellungen und CPU-Protokoll der Bean configGlobal, soweit ohne Server erreichbar */
class ConfigApplicationTest {

    /** EntityManager der Fälle zu Administrator, Bild, maximaForSave und Benutzereinstellung */
    static EntityManagerFactory emf;
    static EntityManager em;

    /**
     * The factory has to exist before the shared manager can be created from it, and ende closes
     * the two in reverse order.
     */
    @BeforeAll static void start() { emf = Persistence.createEntityManagerFactory("test"); em = emf.createEntityManager(); }
    @AfterAll static void ende() { em.close(); emf.close(); }

    /** Eine neue Schule speichern lehnt der Lizenzserver ab; die Meldung des Codes, nichts gespeichert */
    @Test
    void neueSchuleAbgelehnt() throws Exception {
        // saveSchule contacts the licence server, so StandIn.start first makes sure something
        // answers on localhost:8083. If a server already listens there, that server is used
        // instead.
        StandIn.start();
        ConfigApplication c = new ConfigApplication();
        c.newSchule();
        c.getSelSchule().setName("HTL Neu");
        // The test reads the rejection from what saveSchule prints. System.out is therefore
        // swapped for a UTF-8 buffer, and finally restores it even if the save throws, so later
        // tests print to the console again.
        PrintStream alt = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            c.saveSchule();
        } finally {
            System.setOut(alt);
        }
        // RESTKEYFAIL must appear in the printed text. The captured output is passed as the
        // failure message, so a mismatch shows what was actually printed.
        assertTrue(out.toString("UTF-8").contains("RESTKEYFAIL"), out.toString("UTF-8"));
        // The id is still 0 after the rejected save, which shows that no generated id was assigned
        // to the new school.
        assertEquals(0, c.getSelSchule().getId());
    }

    /** "Administrator speichern" ohne neues Passwort (Feld mit dem gespeicherten oder leer) lässt das Passwort stehen */
    @Test
    void adminOhneNeuesPasswort() throws Exception {
        // The admin is stored with the MD5 of geheim. It is persisted together with its school, so
        // changeSchule can load it as that school's administrator.
        Schule s = new Schule();
        User admin = new User();
        admin.setName("a-schule");
        admin.setPasswort(ENCRYPT.md5("geheim"));
        admin.setIsAdmin(true);
        admin.setSchule(s);
        em.getTransaction().begin();
        em.persist(s);
        em.persist(admin);
        em.getTransaction().commit();
        ConfigApplication c = TestTransaction.inject(new ConfigApplication(), "em", em, "utx", new TestTransaction(em));
        c.setSelSchule(s);
        // The first pass leaves the field exactly as changeSchule loaded it, holding the stored
        // hash, and the second pass clears it. Both passes must leave MD5(geheim) in place, so the
        // loaded hash is not hashed a second time. changeSchule runs on each pass to reload the
        // admin.
        for (String eingabe : new String[] { null, "" }) {   // null: das Feld bleibt, wie geladen
            c.changeSchule();
            if (eingabe != null) c.getAdminSelSchule().setPasswort(eingabe);
            c.saveAdmin();
            assertEquals(ENCRYPT.md5("geheim"), em.find(User.class, admin.getId()).getPasswort());
        }
        // A new plain-text entry replaces the password, and it is stored as its MD5 hash.
        c.getAdminSelSchule().setPasswort("neu");
        c.saveAdmin();
        assertEquals(ENCRYPT.md5("neu"), em.find(User.class, admin.getId()).getPasswort());
    }

    /** Ein Bild wird ganz übernommen, als Logo im Dialog der Schule und als Einstellung image der Schule (auch ohne Text) */
    @Test
    void bildHochladen() throws Exception {
        // 5000 bytes cycle through every byte value because the cast wraps i modulo 256. Any lost
        // or altered byte would therefore change the Base64 text compared below.
        byte[] bild = new byte[5000];
        for (int i = 0; i < bild.length; i++) bild[i] = (byte) i;
        String base64 = Base64.getEncoder().encodeToString(bild);
        ConfigApplication c = new ConfigApplication();
        c.uploadTempImage(TestSeite.upload("bild.png", "image/png", bild));
        assertEquals(base64, c.getSchulImage());

        Schule s = new Schule();
        // The image setting starts with null text, which is the case without text. It is bound to
        // school s, which is the school of the Login handed to ConfigAdmin.
        GlobalConfig image = new GlobalConfig("image", null);
        image.setSchule(s);
        em.getTransaction().begin();
        em.persist(s);
        em.persist(image);
        em.getTransaction().commit();
        // clear detaches the entities, so the find at the end returns what ConfigAdmin wrote
        // rather than this in-memory instance.
        em.clear();
        // put registers the setting in c. ConfigAdmin receives c as confGlobal and so finds the
        // school's image entry there.
        c.put(image);
        Login l = new Login();
        l.setSchule(s);
        ConfigAdmin a = TestTransaction.inject(new ConfigAdmin(), "em", em, "utx", new TestTransaction(em), "confGlobal", c, "login", l);
        a.upload(TestSeite.upload("bild.png", "image/png", bild));
        assertEquals(base64, em.find(GlobalConfig.class, image.getId()).getText());
    }

    /** Gespeicherte Einstellungen werden geladen; der Eintrag der Schule geht dem globalen vor, sonst gilt der globale */
    @Test
    void einstellungen() {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
        EntityManager em = emf.createEntityManager();
        try {
            Schule a = new Schule(), b = new Schule();
            GlobalConfig global = new GlobalConfig("maxReserved", "5"), eigen = new GlobalConfig("maxReserved", "7");
            eigen.setSchule(a);
            em.getTransaction().begin();
            for (Object o : new Object[] { a, b, global, eigen }) em.persist(o);
            em.getTransaction().commit();

            // load returns a two-level map. Putting every entry into c reproduces what init does
            // with conf.
            ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> geladen = GlobalConfig.load(em);
            ConfigApplication c = new ConfigApplication();
            geladen.values().forEach(m -> m.values().forEach(c::put));   // wie init: conf = GlobalConfig.load(em)
            // The lookup chooses per school. School a has its own entry, 7. School b has none and
            // falls back to the global 5, and null asks for the global entry directly.
            assertEquals("7", c.get("maxReserved", a).getText());
            assertEquals("5", c.get("maxReserved", b).getText());
            assertEquals("5", c.get("maxReserved", null).getText());
            // An unknown key yields null rather than an exception.
            assertNull(c.get("unbekannt", a));
            // Once school a's own entry is removed, a falls back to the global 5 again.
            c.remove(c.get("maxReserved", a));
            assertEquals("5", c.get("maxReserved", a).getText());
        } finally {
            em.close();
            emf.close();
        }
    }

    /** Das CPU-Protokoll misst die Last und behält die letzten 60 Werte */
    @Test
    void cpuProtokoll() throws Exception {
        ConfigApplication c = new ConfigApplication();
        // saveCPU reads the load through the reflected getSystemCpuLoad method on the platform OS
        // bean, so both must be set first. The method setter is static, so it is set on the class
        // rather than on c.
        c.setOsBean(ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class));
        ConfigApplication.setSytemCPU(com.sun.management.OperatingSystemMXBean.class.getMethod("getSystemCpuLoad"));
        // 61 calls, one more than the limit, show that the list keeps 60 values instead of
        // growing.
        for (int i = 0; i < 61; i++) c.saveCPU();
        assertEquals(60, c.getCpuTimeCurrent().size());
        Double last = c.saveCPU();
        // The load is a fraction from 0 to 1, as getSystemCpuLoad reports it, and the failure
        // message prints the value.
        assertTrue(last >= 0 && last <= 1, "" + last);
    }

    /** "Standard" in den Benutzereinstellungen löscht den eigenen Wert; Tabelle und Abfrage zeigen wieder den globalen */
    @Test
    void benutzerEinstellungStandard() throws Exception {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("test");
        EntityManager em = emf.createEntityManager();
        try {
            User u = new User();
            u.setName("l-einst");
            em.getTransaction().begin();
            em.persist(u);
            em.getTransaction().commit();
            Login l = new Login();
            l.setUser(u);
            ConfigApplication c = new ConfigApplication();
            GlobalConfig g = new GlobalConfig("DocEnd", "\\end{document}");
            // The global default is marked editable, which allows a user to override it.
            g.setEditable(true);
            // The global entry is put before b.init, so it is already present when the bean
            // initialises.
            c.put(g);
            ConfigBean b = TestTransaction.inject(new ConfigBean(), "em", em, "utx", new TestTransaction(em), "confGlobal", c, "login", l);
            b.init();
            b.set("DocEnd", "XYZ", GlobalConfig.ConfigTyp.TEXT, u, null, null);
            // The user's own value XYZ takes precedence over the global one.
            assertEquals("XYZ", b.get("DocEnd"));
            // deleteLocalConfig removes only u's entry. Both the lookup and the edit table from
            // getEdit must show the global text again, so the table is rebuilt as well.
            b.deleteLocalConfig("DocEnd");
            assertEquals("\\end{document}", b.get("DocEnd"));
            assertEquals("\\end{document}", b.getEdit().get("DocEnd").getText());
        } finally {
            em.close();
            emf.close();
        }
    }

    /** Der als Boolean gespeicherte Parameter maximaForSave wird auch als Text gelesen */
    @Test
    void maximaForSaveAlsText() throws Exception {
        ConfigApplication c = new ConfigApplication();
        // "1" is stored with type BOOLEAN. isMaximaForSave reads it as true, and the text form
        // comes back as "true", not as the stored "1".
        GlobalConfig g = new GlobalConfig("maximaForSave", "1");
        g.setTyp(GlobalConfig.ConfigTyp.BOOLEAN);
        c.put(g);
        ConfigBean b = TestTransaction.inject(new ConfigBean(), "em", em, "confGlobal", c, "login", new Login());
        b.init();
        assertTrue(b.isMaximaForSave());
        assertEquals("true", b.getMaximaForSaveParameter());
    }

    /** Der Eintrag eines Benutzers zu einem Schlüssel, nicht der eines anderen Benutzers */
    @Test
    void benutzerEinstellungNachSchluessel() {
        em.getTransaction().begin();
        // Each of the two users gets a DocEnd entry whose text is the user's own name, so the text
        // read back shows which user's row was found.
        for (String n : new String[] { "l-a", "l-b" }) {
            User u = new User();
            u.setName(n);
            ConfigUser c = new ConfigUser("DocEnd", n);
            c.setUser(u);
            em.persist(u);
            em.persist(c);
        }
        em.getTransaction().commit();
        // getSingleResult requires l-b to be a unique name across everything the shared manager
        // has stored.
        User b = em.createQuery("select u from User u where u.name = 'l-b'", User.class).getSingleResult();
        // There are two DocEnd rows, so find has to filter by user as well as by key.
        assertEquals("l-b", ConfigUser.find("DocEnd", b, em).getText());
    }
}
