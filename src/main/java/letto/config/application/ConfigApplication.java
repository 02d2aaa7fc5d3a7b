/*
 * Application-scoped bean that keeps every school's configuration in memory as a two-level map,
 * school id first and parameter name second, with id -1 holding the global entries. It also serves
 * the admin screens for schools, their admins and those entries. Startup in init loads that map,
 * applies the numbered schema steps tracked in the db_change Info row and seeds default
 * parameters. It then resolves JavaScript and image paths, loads plugin jars and starts a
 * per-second CPU sampler. Reads go through get, which falls back from a school's entry to the
 * global one, while writes commit through the injected UserTransaction before the map is updated.
 */
package letto.config.application;

import at.letto.ServerConfiguration;
import at.letto.lettolicense.dto.data.MitarbeiterDTO;
import at.letto.lettolicense.dto.data.PersonDTO;
import at.letto.lettolicense.dto.letto.MitarbeiterDTOL;
import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettoserver.licenseservice.AdminService;
import at.letto.lettoserver.licenseservice.impl.BaseAdminService;
import at.letto.math.CalcMaxima;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.einheiten.Einheit;
import at.letto.tools.Cmd;
import at.letto.tools.ENCRYPT;
import at.letto.tools.service.ImageService;
import at.letto.tools.service.implementation.BaseImageService;
import at.letto.tools.threads.CallAdapter;
import at.letto.tools.threads.TimerCall;

import daten.database.Answer;
import daten.database.AntwortenMischen;
import daten.database.BeurteilungsartGlobal;
import daten.database.Category;
import daten.database.Cpu;
import daten.database.FragenGruppe;
import daten.database.GlobalConfig;
import daten.database.Gruppierung;
import daten.database.Image;
import daten.database.Info;
import daten.database.LoadedPlugin;
import daten.database.Question;
import daten.database.QuestionType;
import daten.database.SQMODE;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.Schwierigkeit;
import daten.database.SubQuestion;
import daten.database.Test;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestVersuch;
import daten.database.User;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.Log;
import letto.ServerConfigurationLettoserver;
import letto.components.Msg;
import letto.config.SessionManagement;

import org.apache.commons.io.IOUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;

import plugins.QuestionPlugin;

/**
 * Letto-Konfiguration im Serverbereich
 * <p>
 * - beim Aufruf von init() wird GlobalConfig.load aufgerufen, welches eine ConcurrentHashMap mit allen GlobalConfig-Parametern aller Schulen zurückliefert
 * Das Hinzufügen von Parametern erfolgt \u00fcber die Methode 'set' und Speichern wird mit der Methode 'save' gemacht
 */
@Named("configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable {

    private static final long serialVersionUID = 8158853096779322861L;

    /**
     * The three image services are static, so every instance and caller share them. They stay null
     * until initImagesFromWeb builds them, which init does near the end of its first block and
     * migration step 27 does earlier when it has images to copy.
     */
    public static ImageService imageService;                    // zum lesen und speichern von Images mit ImageID als Name (.../images/[ImageID].jpg)
    public static ImageService pluginImageService;              // zum lesen und speichern von Images die von Plugins verwendet werden (.../images/plugins/*)
    public static ImageService fotoImageService;                // zum lesen und speichern von Schülerfotos (.../images/photos/*)

    // Zur verschlüsselten Kommunikation der Lizenzierung mit dem Lizenz-Server
    public static String restKey = "";

    // Session-Verwaltung: Zuordnung zwischen Oberflächen-Session und Server-Session
    public static SessionManagement sessionManagement = new SessionManagement();

    //**********************************************************************************************
    // KONFIGURATION:
    // ------------------------
    // Konfigurations-Parameter: jede Schule kann individuelle Parameter sowie globale Parameter haben
    // globale Parameter sind bei der Schule mit der ID=-1 abgelegt
    // Hash-Eintrag in 'conf' ist die Schul-ID, die im Hash-Eintrag die Parameter dieser Schule enthält
    // die Liste wird beim Aufruf der Initialisierung gefüllt mit der Methode GlobalConfig.load
    private ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<>();
    //**********************************************************************************************

    private String version;
    private Log log;
    /**
     * Entity manager and user transaction are injected by the container and used as a pair.
     * Database writes in this class sit between utx.begin and utx.commit, and on failure
     * utx.rollback is called while any exception that rollback itself throws is ignored.
     */
    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;

    //**********************************************************************************************
    // Parameter f\u00fcr die Bildschirmeingabe
    private String key = "";
    /**
     * Text bound to the input field of the configuration screen. insert uses it as the name of the
     * new entry, while changeHelp stores it as the help text of the entry named by key.
     */
    private String insKey;
    /**
     * School list for the admin table; initSchulen, delSchultyp and saveSelSchule replace it with
     * a fresh query result.
     */
    private List<Schule> schulen = new ArrayList<>();
    /**
     * initSchulen keeps this selection at the same list position across reloads. changeSchule
     * derives adminSelSchule and schulImage from it, so it must be set before changeSchule runs.
     */
    private Schule selSchule;        // Schule, die in der Schulverwaltung bearbeitet wird
    private User adminSelSchule;    // Admin der Schule, der in Schulverwaltung angezeigt bzw. ver\u00e4ndert wird
    private List<SchulTyp> schultypen;
    //**********************************************************************************************

    private static final Class<?>[] parameters = new Class[]{URL.class};

    /**
     * Sliding window of the most recent CPU load samples, at most 60, filled by saveCPU on each
     * timer tick. getCpuTimeCurrent hands this live, synchronized Vector to its callers.
     */
    private Vector<Double> cpuTimeCurrent = new Vector<>();
    /**
     * Online assessment modes loaded in init's second block. getUebungsMode and getNonTest iterate
     * over it, so calling them before init has filled it throws NullPointerException.
     */
    private List<BeurteilungsartGlobal> onlineTests;
    private OperatingSystemMXBean osBean;
    /**
     * Reflective handle, found in init, to the first public method of the OS MXBean's runtime
     * class whose name starts with getSystemCpuLoad. While it is null, the invoke in saveCPU
     * throws and that sample is dropped as null.
     */
    private static Method sytemCPU;
    /**
     * Number of samples since the last stored Cpu row; saveCPU writes a row and resets it to 0 on
     * every 60th call.
     */
    private int count = 0;
    /**
     * Context path without its leading slash, so "/app" becomes "app". It stays empty when init
     * runs outside a JSF request. It is appended to script calls and the watchdog file name, and
     * written into restart.log lines and Cpu rows.
     */
    private String applicationName = "";

    /**
     * Base64 text of the school image being edited. changeSchule loads it from the school's
     * 'image' entry, uploadTempImage replaces it from an upload, and saveSchule writes it back
     * through setParam.
     */
    private String schulImage = "";
    /**
     * When true, saveSchule also stores the new password hash in the admin's temp password field;
     * changeSchule and newSchule reset it to false.
     */
    private boolean tempPasswort;


    public SessionManagement getSessionManagement() {
        return sessionManagement;
    }

    /**
     * Picks the practice mode: the first entry with zero allowed attempts, else the first entry,
     * else null for an empty list. For allowed attempts [3, 0, 1] the second mode is returned, for
     * [3, 1] the first.
     */
    public BeurteilungsartGlobal getUebungsMode() {
        for (BeurteilungsartGlobal mode : onlineTests) {
            if (mode.getErlaubteVersuche() == 0)
                return mode;
        }
        return (onlineTests.size() > 0) ? onlineTests.get(0) : null;
    }

    // Führt die SQL-Befehle aus sql/dbChanges.sql zeilenweise aus
    public void updateSql() {
        ClassLoader classLoader = getClass().getClassLoader();
        // getResource returns null when sql/dbChanges.sql is not on the classpath. The resulting
        // IllegalArgumentException propagates out of updateDatabase to init, whose catch prints
        // it, so none of the numbered steps run in that case.
        URL resource = classLoader.getResource("sql/dbChanges.sql");
        if (resource == null) {
            throw new IllegalArgumentException("file is not found!");
        } else {
            // The resource URL's path is opened as a plain file, so the script must exist unpacked
            // on disk. Otherwise Scanner throws FileNotFoundException, which is printed, and no
            // statement runs.
            File f = new File(resource.getFile());

            try {
                Scanner fr = new Scanner(f);
                String sql;
                // Each non-empty line is sent as one native statement in its own transaction, so a
                // statement spanning several lines would be sent in pieces. A statement that
                // fails, for example one already applied by an earlier start, is rolled back
                // without any message and the loop continues with the next line.
                while (fr.hasNextLine()) {
                    sql = fr.nextLine();
                    if (!sql.isEmpty()) {
                        try {
                            utx.begin();
                            em.createNativeQuery(sql).executeUpdate();
                            utx.commit();
                            System.out.println("DONE - " + sql);
                        } catch (Exception e) {
                            try {
                                utx.rollback();
                            } catch (IllegalStateException | SecurityException | SystemException e1) {
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    // Wenn die Datenbank geändert wurde, kann hier die Datenanpassung vorgenommen werden (bei allen Installationen (Schulen) identisch)
    // Die DB-Version wird in der Tabelle 'Info' mit den Parameter name='db_change' und wert='nr' vermerkt
    public void updateDatabase() {
        // The plain SQL script runs before any numbered step. If it throws, the whole method ends
        // here and init catches the exception.
        updateSql();
        try {
            // Setzt für alle Tests ohne Gruppe eine eigene Gruppierung
            utx.begin();
            em.createQuery("UPDATE Category SET parent = null WHERE id = 2651").executeUpdate();
            // Each test without a grouping gets a new Gruppierung containing only that test. The
            // category update above and this loop share one transaction, so a failure on any test
            // rolls back both and is only printed; the numbered steps below still run.
            List<Test> open = em.createQuery("select t from Test t where t.gruppierung is null", Test.class).getResultList();
            for (Test t : open) {
                Gruppierung g = new Gruppierung();
                t.setGruppierung(g);
                g.getTests().add(t);
                em.merge(t);
                t.markTestVersuche(em, false);
            }
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            e.printStackTrace();
        }

        // The Info row named db_change stores the schema level as text. getSingleResult throws
        // when that row is missing, which ends this method and is caught in init. verNr is read
        // only once, so every later check compares against the starting level: a stored 20 makes
        // steps 21 through 32 all run in this call.
        Info i = em.createQuery("select i from Info i where i.name like 'db_change'", Info.class).getSingleResult();
        if (i != null) {
            Integer verNr = Integer.parseInt(i.getWert());
            // Each step writes its target number only after its work succeeds. A failing step is
            // rolled back, yet later steps still run and write higher numbers. The stored level
            // therefore records the last step that succeeded, not that every earlier step did.
            if (verNr < 13) {
                try {
                    UpdateBewertung.doUpdate(em, utx);
                    utx.begin();
                    i.setWert("13");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    Msg.err(e.getMessage(), e.getStackTrace().toString());
                    e.printStackTrace();
                }
            }
            // Same pattern for the next UpdateBewertung routine: level 14 is written only when
            // doUpdate14 returned normally, and a failure is printed without stopping the
            // following steps.
            if (verNr < 14) {
                try {
                    UpdateBewertung.doUpdate14(em, utx);
                    utx.begin();
                    i.setWert("14");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }
            // doUpdate15 runs here and again at the start of steps 30, 31 and 32, so an
            // installation below level 15 calls it four times in one pass.
            if (verNr < 15) {
                try {
                    UpdateBewertung.doUpdate15(em, utx);
                    utx.begin();
                    i.setWert("15");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }
            // Two separate transactions: the table is emptied and committed first, then the level
            // is written. A failure in the second leaves the table empty at the old level.
            // Exceptions here are rolled back without any output.
            if (verNr < 16) {
                try {
                    utx.begin();
                    em.createNativeQuery("delete from beurtGruppeOnlineTest").executeUpdate();
                    utx.commit();
                    utx.begin();
                    i.setWert("16");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                }
            }
            // The column change is native DDL with an inline column definition. As in step 16, the
            // level write follows in its own transaction after the change has committed.
            if (verNr < 17) {
                try {
                    utx.begin();
                    em.createNativeQuery("ALTER TABLE gegenstand CHANGE `KUERZEL` `KUERZEL` VARCHAR(255) CHARACTER SET latin1 COLLATE latin1_swedish_ci NOT NULL;").executeUpdate();
                    utx.commit();
                    utx.begin();
                    i.setWert("17");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }
            // Every user whose SvnPasswort is null or empty gets one from User.createPassword. The
            // loaded users are managed, so commit flushes their changes without a merge. The level
            // 18 write shares this transaction, so both persist or neither does.
            if (verNr < 18) {
                try {
                    utx.begin();
                    List<User> users = em.createQuery("select u from User u", User.class).getResultList();
                    for (User user : users) {
                        String svnPwd = user.getSvnPasswort();
                        if (svnPwd == null || svnPwd.isEmpty()) {
                            user.setSvnPasswort(User.createPassword());
                        }
                    }
                    i.setWert("18");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }
            if (verNr < 19) {
                try {
                    // conf must already be loaded, which is why init calls GlobalConfig.load
                    // before updateDatabase. If the global pathProjektAbgaben entry does not exist
                    // yet, getText throws and the outer catch silently skips this step without
                    // writing level 19. initSetup, which seeds that entry, runs only after
                    // updateDatabase.
                    String pfad = conf.get(-1).get("pathProjektAbgaben").getText();
                    // listFiles returns null when the path is not a readable directory.
                    // updateFilesToTestDetail returns at once for null, so level 19 is still
                    // written.
                    File[] files = new File(pfad).listFiles();

                    updateFilesToTestDetail(files);
                    try {
                        utx.begin();
                        i.setWert("19");
                        em.merge(i);
                        utx.commit();
                    } catch (Exception e) {
                        try {
                            utx.rollback();
                        } catch (IllegalStateException | SecurityException | SystemException e1) {
                        }
                        e.printStackTrace();
                    }
                } catch (Exception ignored) {
                }
            }
            if (verNr < 20) {
                try {
                    try {
                        utx.begin();
                        System.out.println("Question Update start");

                        List<Category> cats = em.createNamedQuery("Category.findAll", Category.class).getResultList();
                        for (Category category : cats) {
                        }
                        System.out.println("Question Update before commit");
                        i.setWert("20");
                        em.merge(i);
                        utx.commit();
                        System.out.println("Question Update DONE");
                    } catch (Exception e) {
                        try {
                            utx.rollback();
                        } catch (IllegalStateException | SecurityException | SystemException e1) {
                        }
                        e.printStackTrace();
                        // Returning here skips all higher steps. Only lower steps can have written
                        // the level, so it stays below 20 and the next start retries from this
                        // step.
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
            if (verNr < 21) {
                try {
                    // Copies each question's shuffleAnswers value to all of its subquestions. The
                    // entities are managed in this transaction, so commit flushes the changes. The
                    // level 21 write below is a separate transaction and happens even when the
                    // copy failed.
                    utx.begin();
                    System.out.println("Question Update Subqu. start");

                    // Shuffle-Antworten von Question &gt; SubQuestion
                    List<Question> questions = em.createQuery("select q from Question q where q.shuffleAnswers is not null", Question.class).getResultList();
                    for (Question q : questions) {
                        for (SubQuestion sq : q.getSubQuestions()) {
                            sq.setShuffleAnswers(q.getShuffleAnswers());
                        }
                    }
                    utx.commit();
                    System.out.println("Question Update DONE");
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
                try {
                    utx.begin();
                    i.setWert("21");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }
            if (verNr < 22) {
                try {
                    utx.begin();
                    List<Question> questions;
                    Question q;
                    SubQuestion sq;

                    // For MoodleMultichoice questions the first subquestion becomes MULTICHOICE,
                    // takes a difficulty derived from the question's old shuffleAnswers value, and
                    // gets Mischen as its own shuffle mode. A null shuffleAnswers makes the switch
                    // throw NullPointerException, which rolls back this whole step.
                    questions = em.createQuery("select q from Question q where q.questionType = :qTyp ", Question.class).setParameter("qTyp", QuestionType.MoodleMultichoice).getResultList();
                    for (Question que : questions) {
                        q = que;
                        sq = q.getFirstSubquestion();
                        Schwierigkeit schwierigkeit;
                        // The constants Mild, Normal and Streng map to the Schwierigkeit constant
                        // of the same name; any other value maps to Normal.
                        switch (q.getShuffleAnswers()) {
                            case Mild:
                                schwierigkeit = Schwierigkeit.Mild;
                                break;
                            case Normal:
                                schwierigkeit = Schwierigkeit.Normal;
                                break;
                            case Streng:
                                schwierigkeit = Schwierigkeit.Streng;
                                break;
                            default:
                                schwierigkeit = Schwierigkeit.Normal;
                        }
                        sq.setMode(SQMODE.MULTICHOICE);
                        sq.setSchwierigkeit(schwierigkeit);
                        sq.setShuffleAnswers(AntwortenMischen.Mischen);
                    }
                    // MoodleMatching questions get mode ZUORDNUNG and difficulty Mild on their
                    // first subquestion, with no change to shuffling.
                    questions = em.createQuery("select q from Question q where q.questionType = :qTyp ", Question.class).setParameter("qTyp", QuestionType.MoodleMatching).getResultList();
                    for (Question que : questions) {
                        q = que;
                        sq = q.getFirstSubquestion();
                        sq.setMode(SQMODE.ZUORDNUNG);
                        sq.setSchwierigkeit(Schwierigkeit.Mild);
                    }
                    utx.commit();
                    System.out.println("Question Update DONE");
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
                try {
                    utx.begin();
                    i.setWert("22");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }
            if (verNr < 23) {

                try {
                    utx.begin();
                    System.out.println("Question Update start");

                    // Fragen für mehrere Kategorien auch f\u00fcr jede Kategorie anlegen
                    List<Question> questions = em.createNamedQuery("Question.findAll", Question.class).getResultList();
                    // Every question with two or more old categories gets one clone per old
                    // category other than its current one, and each clone is assigned that
                    // category. With current category A and old categories A, B and C, two new
                    // questions appear in B and C, while the original stays in A.
                    for (Question q : questions) {
                        if (q.getId() == 7613911L)
                            System.out.println();
                        if (q.getCategoriesOld().size() >= 2) {
                            for (Category c : q.getCategoriesOld()) {
                                if (q.getCategory().getId() != c.getId()) {
                                    // Frage kopieren und Category austauschen
                                    Question qx = q.clone();
                                    qx.setCategory(c);
                                    em.persist(qx);
                                }
                            }
                        }

                    }
                    System.out.println("Question Update before commit");
                    i.setWert("23");
                    em.merge(i);
                    utx.commit();
                    System.out.println("Question Update DONE");
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                    // As in step 20, a failure returns here and leaves all higher steps for the
                    // next start.
                    return;
                }
            }
            if (verNr < 24) {
                try {
                    utx.begin();

                    // Für bereits vorhandene Essay-Fragen fehlt noch die Bildfrage
                    List<Question> questions = em.createQuery("select q from Question q where q.questionType = :typ", Question.class).setParameter("typ", QuestionType.MoodleEssay).getResultList();
                    // Only essay questions with exactly one subquestion get the extra image
                    // subquestion (named Qimg, mode IMAGE, grade 0.0). A question that already has
                    // two subquestions is left unchanged, so a rerun adds nothing.
                    for (Question q : questions) {
                        if (q.getSubQuestions().size() == 1) {
                            SubQuestion sq = new SubQuestion(q, new Answer());
                            sq.setMode(SQMODE.IMAGE);
                            sq.setName("Qimg");
                            sq.setGrade(0.0);
                            q.getSubQuestions().add(sq);
                        }
                    }
                    System.out.println("Question Update before commit");
                    i.setWert("24");
                    em.merge(i);
                    utx.commit();
                    System.out.println("Question Update DONE");
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                    return;
                }
            }
            if (verNr < 25) {
                try {
                    utx.begin();

                    // Fragengruppen aus der alten Gruppennummer der Testfragen anlegen
                    List<TestFrage> fragen = em.createQuery("select f from TestFrage f join f.testGruppe g where f.fragenGruppe is not null order by g.id, f.fragenGruppe", TestFrage.class).getResultList();
                    // Rows come sorted by test group id, and a new map starts whenever the group
                    // id changes, giving one FragenGruppe per group id and old group number. Rows
                    // (g1, 1), (g1, 1), (g1, 2), (g2, 1) produce three groups, with the first two
                    // rows sharing one. Each new group starts with Anzahl 1 and Nr set to the old
                    // number.
                    int id = 0;
                    HashMap<Integer, FragenGruppe> gruppen = new HashMap<>();
                    for (TestFrage f : fragen) {
                        if (id != f.getTestGruppe().getId()) {
                            gruppen = new HashMap<>();
                            id = f.getTestGruppe().getId();
                        }
                        if (!gruppen.containsKey(f.getFragenGruppeOld())) {
                            FragenGruppe g = new FragenGruppe();
                            g.setAnzahl(1);
                            g.setNr(f.getFragenGruppeOld());
                            gruppen.put(f.getFragenGruppeOld(), g);
                        }
                        f.setGruppeVonFragen(gruppen.get(f.getFragenGruppeOld()));
                    }
                    System.out.println("Update FragenGruppen before commit");
                    i.setWert("25");
                    em.merge(i);
                    utx.commit();
                    System.out.println("Update FragenGruppen DONE");
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                    return;
                }
            }

            // Step 27 copies the content of every Image row into the image service under the row's
            // file name. This block has no try: an exception from initImagesFromWeb or saveImage
            // leaves updateDatabase and is caught in init. Level 27 is written only after all
            // images were saved.
            if (verNr < 27) {
                // Images im Image-Service abspeichern
                List<Image> imgs = em.createNamedQuery("Image.findAll", Image.class).getResultList();
                // der Image-Service wird sonst erst nach dem Update in initImagesFromWeb angelegt
                if (!imgs.isEmpty() && imageService == null) initImagesFromWeb();
                for (Image img : imgs) {
                    String name = img.getFileName();
                    imageService.saveImage(img.getInhalt(), name);
                }
                try {
                    utx.begin();
                    i.setWert("27");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                    return;
                }
            }
            if (verNr < 28) {
                try {
                    utx.begin();
                    // Order matters: the name of each linked subquestion is first copied into
                    // subQuest, skipping empty names, and only then are all idSubQuestion links
                    // cleared. In the reverse order the join would have nothing to match. Both
                    // updates and the level share one transaction.
                    em.createNativeQuery("update testAnswerSubQuestion tas join subquestion sq on tas.idSubQuestion = sq.id set tas.subQuest = sq.name where sq.name not like ''").executeUpdate();
                    em.createNativeQuery("update testAnswerSubQuestion tas set tas.idSubQuestion = null").executeUpdate();
                    i.setWert("28");
                    em.merge(i);
                    utx.commit();
                    System.out.println("Update FragenGruppen DONE");
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                    return;
                }
            }

            if (verNr < 29) {
            }

            // Step 30 runs doUpdate15 again and then sets useSchoolLicence on every SchuelerKlasse
            // with a bulk JPQL update. Unlike steps 20 to 28, a failure here does not stop the
            // later steps.
            if (verNr < 30) {
                try {
                    UpdateBewertung.doUpdate15(em, utx);
                    utx.begin();
                    em.createQuery("update SchuelerKlasse sk set sk.useSchoolLicence = true ").executeUpdate();
                    i.setWert("30");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }

            }
            if (verNr < 31) {
                try {
                    UpdateBewertung.doUpdate15(em, utx);
                    utx.begin();
                    // Clears the feedback text of every answer whose parent subquestion has mode
                    // CALCULATED. The bulk update selects those Answer rows through a subquery on
                    // their ids.
                    em.createQuery("update Answer a set a.feedback = '' where a.id in ( select a1.id from Answer a1 where  a1.parent.mode = daten.database.SQMODE.CALCULATED) ").executeUpdate();
                    i.setWert("31");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }

            }
            if (verNr < 32) {
                try {
                    UpdateBewertung.doUpdate15(em, utx);
                    utx.begin();
                    // Sets the same flag as step 30 again, this time through native SQL on the
                    // table and column names.
                    String sql = "update schuelerKlasse sk set sk.USESCHOOLLICENCE = true";
                    em.createNativeQuery(sql).executeUpdate();
                    i.setWert("32");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }

        }
    }


    @PostConstruct
    public void init() {
        // Assigned first, so code run later during startup finds the server configuration service
        // already set.
        ServerConfiguration.service = new ServerConfigurationLettoserver();

        try {
            // getCurrentInstance returns null outside a JSF request; the resulting exception is
            // ignored and applicationName stays empty. The same lack of a request also makes
            // initJavascriptLibraries, initImagesFromWeb and initMaxima fail later in init.
            ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
            applicationName = ec.getRequestContextPath().replaceAll("^/", "");
        } catch (Exception ignored) {
        }

        try {
            // conf is replaced by the freshly loaded map. This has to come first: step 19 of
            // updateDatabase reads from it, and set, used by initSetup, looks up existing entries
            // through get to decide between updating and inserting.
            conf = GlobalConfig.load(em);
            try {
                // A failing migration is printed but does not stop the rest of startup.
                updateDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Order matters: initSchulen chooses selSchule, which changeSchule needs to load the
            // admin and image. initSetup guarantees the javascriptWebPath and pathImages entries
            // read by the two calls after it. An exception anywhere in this block skips its
            // remaining calls, but the second block below still runs.
            initSchulen();
            changeSchule();
            initSchulTypen();
            initSetup();
            initJavascriptLibraries();
            initImagesFromWeb();

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Second block: the assessment modes, the revision string and database logging are set
            // up, then initMaxima writes the moodle.mac entry seeded by initSetup. An exception
            // anywhere in this block rolls back and skips plugin loading, with nothing printed.
            onlineTests = em.createNamedQuery("BeurteilungsartGlobal.findOnlineTests", BeurteilungsartGlobal.class).getResultList();
            this.version = Conf.getRevision();
            Log.setDatabaseLogMode(em, utx);
            initMaxima();

            // Plugins laden
            utx.begin();
            // All plugin rows are processed in one transaction; the status set on each managed row
            // is written at commit.
            List<LoadedPlugin> plugins = em.createNamedQuery("LoadedPlugin.findAll", LoadedPlugin.class).getResultList();
            for (LoadedPlugin pi : plugins) {
                File f = new File(pi.getFullPath());
                URL link = null;
                link = f.toURI().toURL();

                // Plugin-Jar per Reflection dem Classloader dieser Klasse hinzufügen
                URLClassLoader sysloader = (URLClassLoader) this.getClass().getClassLoader();

                Class<?> sysclass = URLClassLoader.class;

                try {
                    Method method = sysclass.getDeclaredMethod("addURL", parameters);
                    method.setAccessible(true);
                    method.invoke(sysloader, new Object[]{link});
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // registerPlugin decides the status stored for the row: geladen on success, Fehler
                // otherwise.
                if (QuestionPlugin.registerPlugin(pi.getName(), pi.getClasspath())) {
                    pi.setStatus(LoadedPlugin.PluginStatus.geladen);
                } else {
                    pi.setStatus(LoadedPlugin.PluginStatus.Fehler);
                }
            }
            utx.commit();

            new CalcDoubleEinheit(1.0, Einheit.parseEinheit("Vs/Am"));
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
        }

        osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

        // Every public method of the bean's runtime class is scanned, with setAccessible applied
        // before the name check, and the first name starting with getSystemCpuLoad is kept. If
        // none matches, sytemCPU keeps its previous value, which is null on the first start.
        for (final Method method : osBean.getClass().getMethods()) {
            method.setAccessible(true);
            if (method.getName().startsWith("getSystemCpuLoad") && Modifier.isPublic(method.getModifiers())) {
                sytemCPU = method;
                break;
            }
        }

        // A new Timer thread calls saveCPU through TimerCall.callMethode every 1000 ms, starting
        // immediately. init also runs from deleteSchule and saveSchule, and each run starts
        // another such timer sharing count and cpuTimeCurrent.
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
                                      @Override
                                      public void run() {
                                          TimerCall.CallResult ret = TimerCall.callMethode(new CallAdapter() {
                                                                                               @Override
                                                                                               public Object callMethode(Object... objects) {
                                                                                                   return saveCPU();
                                                                                               }
                                                                                           }, 2000,
                                                  new Object[]{}
                                          );
                                          if (ret.status == TimerCall.RESULT.OK && ret.getResult() == null) {
                                          }
                                      }
                                  }
                , 0, 1000);

        try {
            // The license server key is read at the end of init, after initSetup has seeded the
            // entry, and decrypted with ENCRYPT.dec. Any failure, such as a missing entry, leaves
            // restKey empty.
            restKey = get("restKey", null).getText();
            restKey = ENCRYPT.dec(restKey);
        } catch (Exception ignored) {
            restKey = "";
        }

    }

    // Die Javascript-Bibliotheken werden entweder vom Download-Server oder lokal vom eigenen Web-Server geladen
    public static String mathjaxDir = "https://cdnjs.cloudflare.com/ajax/libs/mathjax/2.7.5/MathJax.js?config=TeX-MML-AM_CHTML";
    /**
     * Defaults for the library URLs, held in static fields, so every instance shares one value.
     * initJavascriptLibraries resets them to these same values before each check, so a local path
     * found earlier does not survive a later failed check.
     */
    public static String codePrettify = "https://downloads.example/download/public/javascript/google-code-prettify/1.0.5/bin/run_prettify.js";
    public static String literallycanvas = "https://downloads.example/download/public/javascript/literallycanvas/";
    public static String srcNoconflict = "https://downloads.example/download/public/javascript/src-noconflict/";

    public String getMathjaxDir() {
        return mathjaxDir;
    }

    public String getCodePrettifyDir() {
        return codePrettify;
    }

    public String getLiterallycanvasDir() {
        return literallycanvas;
    }

    public String getSrcNoconflictDir() {
        return srcNoconflict;
    }

    public void initJavascriptLibraries() {
        mathjaxDir = "https://cdnjs.cloudflare.com/ajax/libs/mathjax/2.7.5/MathJax.js?config=TeX-MML-AM_CHTML";
        codePrettify = "https://downloads.example/download/public/javascript/google-code-prettify/1.0.5/bin/run_prettify.js";
        literallycanvas = "https://downloads.example/download/public/javascript/literallycanvas/";
        srcNoconflict = "https://downloads.example/download/public/javascript/src-noconflict/";
        try {
            String jsPath = get("javascriptWebPath", null).getText();
            HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();

            // Initialisiere Pfade
            Protokoll ret;
            String path = "https://" + request.getServerName() + jsPath;
            // checkUrl returns the protocol that answered, or null. On success the URL is rebuilt
            // with the returned protocol's name in lower case, so the stored scheme can differ
            // from the https used for the probe.
            ret = Download.checkUrl(path + "mathjax/MathJax.js", Protokoll.HTTP_or_HTTPS);
            if (ret != null)
                mathjaxDir = ret.toString().toLowerCase() + "://" + request.getServerName() + jsPath + "mathjax/MathJax.js?config=TeX-MML-AM_CHTML";
            else
                Download.state = Download.state + "MathJax ";

            ret = Download.checkUrl(path + "google-code-prettify/1.0.5/bin/run_prettify.min.js", Protokoll.HTTP_or_HTTPS);
            if (ret != null)
                codePrettify = ret.toString().toLowerCase() + "://" + request.getServerName() + jsPath + "google-code-prettify/1.0.5/bin/run_prettify.min.js";
            else
                Download.state = Download.state + " Code-PrettyFy ";

            ret = Download.checkUrl(path + "src-noconflict/ace.js", Protokoll.HTTP_or_HTTPS);
            if (ret != null)
                srcNoconflict = ret.toString().toLowerCase() + "://" + request.getServerName() + jsPath + "src-noconflict/";
            else
                Download.state = Download.state + " Src-NoConflict ";

            ret = Download.checkUrl(path + "literallycanvas/js/literallycanvas.min.js", Protokoll.HTTP_or_HTTPS);
            if (ret != null)
                literallycanvas = ret.toString().toLowerCase() + "://" + request.getServerName() + jsPath + "literallycanvas/";
            else
                Download.state = Download.state + " LiterallyCanvas ";

            // Any non-empty status, whether from this run or left over from before, gets the hint
            // that the libraries can be installed locally.
            if (!Download.state.isEmpty())
                Download.state = Download.state + " nicht lokal verf\u00fcgbar.<br/>Sie k\u00f6nnen hier die Biblitheken lokal installieren!";

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void downloadJsLibs() {


        // Both paths get one trailing slash added when it is missing: '/opt/letto/js' becomes
        // '/opt/letto/js/', while '/opt/letto/js/' is left as is. A missing
        // javascriptFilesystemPath entry throws NullPointerException here, and this method does
        // not catch it.
        String filepath = get("javascriptFilesystemPath", null).getText();
        filepath = filepath + (filepath.endsWith("/") ? "" : "/");

        String jsPath = get("javascriptWebPath", null).getText();
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        String webpath = "https://" + request.getServerName() + jsPath;
        webpath = webpath + (webpath.endsWith("/") ? "" : "/");

        // Verzeichnis anlegen wenn nicht vorhanden
        File f = new File(filepath);
        // The directory is created when absent; if mkdirs fails, the method stops with a status
        // message naming the path.
        if (!f.isDirectory()) {
            if (!f.mkdirs()) {
                Download.state = "Der Pfad '" + filepath + "' ist nicht verf\u00fcgbar! <br/>Bitte kontrollieren Sie die entsprechenden Einstellungen und das Filesystem.";
                return;
            }
        }

        // testfile am webserver testen
        try {
            // An empty test.txt is written into the target directory and then fetched through the
            // web path. This checks that the directory is what the web server publishes under
            // javascriptWebPath before anything is downloaded into it. The test file is not
            // deleted afterwards.
            FileWriter writer = new FileWriter(filepath + "test.txt");
            writer.close();
            if (Download.checkUrl(webpath + "test.txt", Protokoll.HTTP_or_HTTPS) == null) {
                Download.state = "Testdaten wurden erfolgreich auf '" + filepath + "test.txt' geschrieben <br/>Die Testdatei konnten aber nicht nicht korrekt gelesen werden von: <b>" + webpath + "test.txt </b>";
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Download.state = "Der Pfad '" + webpath + "' ist nicht korrekt verf\u00fcgbar! <br/>Die Testdatei konnte nicht korrekt geschrieben werden: " + filepath + "test.txt";
            return;
        }

        // Libs herunterladen
        if (!Download.downloadJsLibs(filepath)) return;

        // Pfade neu initialisieren
        initJavascriptLibraries();
    }


    /**
     * The status text lives in the shared Download.state, not in this bean, so every session sees
     * the same message.
     */
    public String getStatus() {
        return Download.state;
    }

    public void setStatus(String msg) {
        Download.state = msg;
    }

    /**
     * Reads the global entry through get; without a global javascriptFilesystemPath entry this
     * throws NullPointerException.
     */
    public String getJavascriptFilePath() {
        return get("javascriptFilesystemPath", null).getText();
    }

    public void setJavascriptFilePath(String path) {
    }

    public String getJavascriptWebPath() {
        return get("javascriptWebPath", null).getText();
    }

    public void setJavascriptWebPath(String path) {
    }

    //*****************************************************
    // Initialisiert die Image-Services für Bilder, Plugins und Schülerfotos

    public String initImagesFromWeb() {

        // Both entries are read through get with no school, so only global values apply. A missing
        // entry throws NullPointerException out of this method, caught either by init or, during
        // step 27, by init through updateDatabase.
        String imgPath = get("pathImages", null).getText();
        String webPath = get("webPathImages", null).getText();

        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        // The web base has no scheme: server name 'host' and '/images/' give 'host/images/'.
        String imgWeb = request.getServerName() + webPath;

        String msg = "";

        try {
            imageService = new BaseImageService(imgPath, imgWeb, true);
        } catch (Exception e) {
            msg = msg + "Image-Service: Fehler: " + e.getMessage();
        }

        try {
            // The plugin and photo services use subfolders appended with '/', so the default
            // '/opt/letto/images/' gives '/opt/letto/images//plugins'. Each constructor is tried
            // separately, so one failure still lets the others be created and only adds its
            // message.
            pluginImageService = new BaseImageService(imgPath + "/plugins", imgWeb + "/plugins", true);
        } catch (Exception e) {
            msg = msg + "Image-Service f\u00fcr Plugins: Fehler: " + e.getMessage();
        }

        try {
            fotoImageService = new BaseImageService(imgPath + "/photos", imgWeb + "/photos", false);
        } catch (Exception e) {
            msg = msg + "Image-Service f\u00fcr Sch\u00fclerfotos: Fehler: " + e.getMessage();
        }

        // An empty message means all three services were built and the status shows green;
        // otherwise the collected errors are shown in red. The result is stored in the shared
        // Messages.msgImages and also returned.
        Messages.msgImages = msg.isEmpty() ? "<div style='color:green'>Image-Test-File konnte vom Web-Server geladen werden.</div><div style='color:green'>Bildverwaltung OK</div>" : "<div style='color:red'> " + msg + "</div>";
        return Messages.msgImages;
    }

    public String getMsgImages() {
        return Messages.msgImages;
    }

    public void setMsgImages(String msg) {
        Messages.msgImages = msg;
    }

    public static String loadTextFromWebFile(String path, StringBuilder sb) throws Exception {
        // Progress markers are appended to sb after each stage, so when the call throws, the
        // caller's builder shows how far it got. The text is read with the platform default
        // charset and its lines are joined with newlines, dropping a final line break. The reader,
        // and with it the stream, is closed by try-with-resources.
        URL url = new URL(path);
        URLConnection connection = url.openConnection();
        sb.append("Connection OK\n");
        InputStream is = connection.getInputStream();
        sb.append("InputStream OK\n");
        String text = "";
        try (BufferedReader buffer = new BufferedReader(new InputStreamReader(is))) {
            sb.append("BufferedReader OK\n");
            text = buffer.lines().collect(Collectors.joining("\n"));
        }
        sb.append("text: " + text + "\n");
        return text;
    }

    //****************************************************************************************

    // Abfrage der Systembefehle zum Neustart bzw. Update
    public String getRestartScriptPath() {
        String restart = "~/restart.sh";        // Standardwert im Home-Verzeichnis des Benutzers
        try {
            // '~/restart.sh' is used when the global restartServer entry or the global map is
            // missing, because the NullPointerException from the lookup is swallowed.
            restart = conf.get(-1).get("restartServer").getText();
        } catch (Exception e) {
        }
        return restart;
    }

    public String getUpdateScriptPath() {
        String update = "~/lettoupdate.sh";        // Standardwert im Home-Verzeichnis des Benutzers
        try {
            // Same fallback as the restart script: '~/lettoupdate.sh' is used whenever the global
            // updateServer entry cannot be read.
            update = conf.get(-1).get("updateServer").getText();
        } catch (Exception e) {
        }
        return update;
    }

    public void watchDog() {
        try {
            // The file name is the WatchdogFile entry plus '.' and the lower-cased application
            // name: '/opt/letto/lettowatchdog' with 'App' gives '/opt/letto/lettowatchdog.app'.
            // saveCPU calls this after each stored Cpu row, so the file is deleted about once per
            // 60 samples. Nothing happens when the application name is empty, and any exception is
            // ignored.
            String filename = conf.get(-1).get("WatchdogFile").getText().trim();
            String app = applicationName.trim().toLowerCase();
            if (filename != null && filename.length() > 0 && app.length() > 0) {
                filename = filename + "." + app;
                File f = new File(filename);
                if (f.exists()) f.delete();
            }
        } catch (Exception e) {
        }
    }

    public String restart() {
        String restart = getRestartScriptPath();
        String pfad1 = "restart.log";

        try {
            // Before the script runs, one line 'name : date' is appended to restart.log in the
            // process's working directory, creating the file if absent. A write failure is printed
            // and the restart still runs.
            String x = applicationName + " : " + new Date().toString();
            x = x + "\n";
            if (new File(pfad1).exists()) {
                Files.write(Paths.get(pfad1), x.getBytes(), StandardOpenOption.APPEND);
            } else {
                Files.write(Paths.get(pfad1), x.getBytes(), StandardOpenOption.CREATE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The script path and the application name are joined with a space into one command for
        // Cmd.systemcall, and its result is returned.
        return Cmd.systemcall(restart + " " + applicationName);
    }

    public String update(String par) {
        // The command is the update script, then par, then the application name, separated by
        // spaces, for example '~/lettoupdate.sh x app'.
        String cmd = getUpdateScriptPath() + " " + par + " " + applicationName;
        return Cmd.systemcall(cmd);
    }

    public Double saveCPU() {
        Double load = null;
        try {
            // The load comes from the reflective method found in init. Any failure, including a
            // null method, drops this sample and returns null without touching the window or the
            // counter.
            load = (Double) sytemCPU.invoke(osBean);
        } catch (Exception e1) {
            return null;
        }

        try {
            // The new sample is appended, and the oldest ones are removed until at most 60 remain.
            cpuTimeCurrent.add(load);
            while (cpuTimeCurrent.size() > 60) cpuTimeCurrent.remove(0);

            // The first 59 calls after a reset only return the sample. On the 60th, count goes
            // back to 0 and the mean of the window is stored, so at one call per second each Cpu
            // row averages the last minute. For example, samples alternating 0.2 and 0.4 give a
            // stored mean of 0.3.
            if (++count < 60) return load;
            count = 0;

            double mean = 0;
            for (double x : cpuTimeCurrent) mean += x;

            // The row holds the current time, the mean and this application's name. The watchdog
            // file is deleted only after the row has committed.
            Cpu cpu = new Cpu(new Date(), mean / cpuTimeCurrent.size(), this.applicationName);
            try {
                utx.begin();
                em.persist(cpu);
                utx.commit();
                watchDog();
            } catch (Exception e) {
                try {
                    utx.rollback();
                } catch (IllegalStateException | SecurityException | SystemException e1) {
                    System.out.println("CPU kann nicht geschrieben werden!");
                }
                // A failed commit returns null after the rollback; the message is printed only
                // when the rollback itself also fails.
                return null;
            }
            return load;
        } catch (Exception e1) {
            return null;
        }
    }

    public void updateFilesToTestDetail(File[] files) {
        // A null array, which listFiles returns for a non-directory, ends the call; directories
        // are walked recursively.
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                updateFilesToTestDetail(file.listFiles());
            } else {
                String filename = file.getName();
                // Numbers enclosed in underscores are the candidate TestDetail ids, tried from
                // left to right. Matches cannot share an underscore: in 'a_12_34_b.pdf' only 12 is
                // found, because the search resumes after the closing underscore of '_12_'.
                Pattern r = Pattern.compile("\\_(\\d+)\\_");
                Matcher m = r.matcher(filename);
                boolean found = false;
                while (m.find()) {
                    try {
                        int idTestDetail = Integer.parseInt(m.group(1));
                        // A number is accepted only if its TestDetail exists and the file name
                        // contains the name of that attempt's user. A missing detail throws, the
                        // empty catch skips it, and the next number is tried. For example,
                        // 'abgabe_42_user1.zip' links to detail 42 if that attempt belongs to
                        // user1.
                        TestDetail td = em.createNamedQuery("TestDetail.find", TestDetail.class).setParameter("id", idTestDetail).getSingleResult();

                        String user = td.getTestVersuch().getUser().getName();
                        if (!filename.contains(user))
                            continue;
                        System.out.println(idTestDetail + " - " + filename);
                        found = true;
                        try {
                            // The absolute path is added before the transaction and then merged.
                            // Even if the commit fails, found is already true and the loop stops
                            // at this number.
                            td.getFiles().add(file.getAbsolutePath());
                            utx.begin();
                            td = em.merge(td);
                            utx.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    } catch (Exception ex) {

                    }
                }
                // Files without any accepted number are only printed.
                if (!found)
                    System.out.println("NOT FOUND: " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Returns the first online mode with zero allowed attempts, or null. Unlike getUebungsMode, it
     * requires isOnline and has no fallback to the first entry.
     */
    public BeurteilungsartGlobal getNonTest() {
        for (BeurteilungsartGlobal bew : onlineTests
                ) {
            if (bew.getErlaubteVersuche() == 0 && bew.isOnline()) return bew;
        }
        return null;
    }

    public void initSchulTypen() {
        setSchultypen(em.createNamedQuery("SchulTyp.findAll", SchulTyp.class).getResultList());
    }

    public void initSchulen() {
        // The selection is kept by list position, not by id. The index of selSchule in the old
        // list picks the element of the reloaded list if that index still exists; otherwise the
        // first school is chosen, or a new unsaved Schule when there are none. Index 2 in a
        // reloaded list of 5 keeps position 2; in a list of 2, the first school is chosen.
        int pos = -1;
        try {
            pos = schulen.indexOf(selSchule);
        } catch (Exception e) {
        }
        schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
        selSchule = schulen.size() > 0 ? schulen.get(0) : new Schule();
        if (pos >= 0 && schulen.size() > pos) selSchule = schulen.get(pos);
    }

    public void changeSchule() {
        // Administrator laden
        List<User> admins = em.createQuery("select u from User u where u.isAdmin = true and u.schule =:schule", User.class).setParameter("schule", selSchule).getResultList();
        // The first admin user of the selected school is edited. A school without one gets a new
        // User, which saveAdmin or saveSchule later binds to the school as its admin.
        if (admins.size() == 0) {
            adminSelSchule = new User();
        } else {
            adminSelSchule = admins.get(0);
        }
        tempPasswort = false;
        // The image is read directly from the database rather than from conf: the first 'image'
        // entry of this school, or an empty string. The global entry is not used as a fallback
        // here.
        schulImage = em.createQuery("SELECT c.text FROM GlobalConfig c where c.schule = :schule and c.name = :name", String.class)
                .setParameter("name", "image")
                .setParameter("schule", selSchule)
                .getResultList().stream().findFirst().orElse("");

    }

    public void saveAdmin() {
        try {
            utx.begin();
            // Password rule: if the admin already exists and the field is empty or still equals
            // the stored hash, the stored hash is kept. Anything else is treated as a new
            // clear-text password, and its ENCRYPT.md5 value goes into both the password and the
            // temp password field.
            String pwd = adminSelSchule.getPasswort();
            User gespeichert = em.find(User.class, adminSelSchule.getId());
            if (gespeichert != null && (isEmpty(pwd) || pwd.equals(gespeichert.getPasswort()))) {
                // kein neues Passwort eingegeben: das gespeicherte bleibt
                adminSelSchule.setPasswort(gespeichert.getPasswort());
            } else {
                adminSelSchule.setPasswort(ENCRYPT.md5(pwd));
                adminSelSchule.setTempPasswort(ENCRYPT.md5(pwd));
            }
            // The admin is bound to the selected school and flagged as admin before the merge, and
            // the merged copy replaces the field.
            adminSelSchule.setSchule(selSchule);
            adminSelSchule.setIsAdmin(true);
            adminSelSchule = em.merge(adminSelSchule);
            utx.commit();
            Msg.info("Administratordaten wurden gespeichert", "");
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    public void newSchule() {
        // Clears the edit form for a new school; saveSchule treats a school with id 0 as new.
        selSchule = new Schule();
        adminSelSchule = new User();
        schulImage = "";
        tempPasswort = false;
    }

    public void deleteSchule(Schule s) {
        // The school is reread by id and merged inside the transaction before removal. After the
        // commit, init reruns the whole startup sequence, including migration checks, default
        // seeding and plugin loading, to rebuild conf and the lists.
        s = Schule.find(s.getId(), em);   // Schule neu einlesen
        try {
            utx.begin();
            s = em.merge(s);
            em.remove(s);
            utx.commit();
            init();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    public static boolean isEmpty(String txt) {
        return (txt == null || txt.isEmpty());
    }

    public void setParam(String key, String val, Schule schule) {
        // Looks for this school's own entry in the database, not in conf. When there is none, the
        // global row with the same name is cloned, given id 0 and this school, so merge inserts a
        // new row. For an unknown key getSingleResult throws NoResultException, which propagates
        // to the caller.
        GlobalConfig glob = em.createQuery("SELECT c FROM GlobalConfig c where c.schule = :schule and c.name = :name", GlobalConfig.class)
                .setParameter("name", key)
                .setParameter("schule", schule)
                .getResultList().stream().findFirst().orElse(null);
        if (glob == null) {
            glob = em.createQuery("SELECT c FROM GlobalConfig c where c.schule is null and c.name = :name", GlobalConfig.class).setParameter("name", key).getSingleResult();
            if (glob == null) return;    // unbekannter Parameter
            glob = glob.clone();
            glob.setId(0);
            glob.setSchule(schule);
        }
        try {
            glob.setText(val);
            utx.begin();
            // Only the database changes here; conf keeps the old value until init reloads it,
            // which saveSchule does afterwards.
            glob = em.merge(glob);
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            e.printStackTrace();
        }
    }

    public void saveSchule() {
        if (selSchule == null) return;
        try {
            // The license server is asked about this school first; nothing is stored locally
            // unless its status is OK or CREATED.
            AdminService adminService = new BaseAdminService();
            SchuleDTOL ret = adminService.getSchule(selSchule, true);
            String msg = "";

            switch (ret.getReststatus().getReststatus()) {
                case OK:        // f\u00fcr diese Schule wurde erfolgreich eine Lizenz gefunden
                case CREATED:
                    // Whether the school is new must be read before the merge: id 0 marks an
                    // unsaved school, and the merged copy carries its assigned id.
                    boolean newSchool = selSchule.getId() == 0;

                    String lizenz = ret.getCurrentLicense();

                    utx.begin();
                    selSchule = em.merge(selSchule);
                    // The temp password field carries the clear text typed in the form. When it is
                    // set, its ENCRYPT.md5 value becomes the password and, with tempPasswort on,
                    // also replaces the temp field. When it is empty, the admin's current password
                    // is left unchanged.
                    String pwd = adminSelSchule.getTempPasswort();
                    if (!isEmpty(pwd)) {
                        pwd = ENCRYPT.md5(pwd);
                        adminSelSchule.setPasswort(pwd);
                        if (tempPasswort) {
                            adminSelSchule.setTempPasswort(pwd);
                        }
                    }

                    adminSelSchule.setSchule(selSchule);
                    adminSelSchule.setIsAdmin(true);
                    adminSelSchule = em.merge(adminSelSchule);

                    utx.commit();

                    // Image and name are written as school entries, each in its own transaction
                    // after the main commit, so a failure here leaves the school and admin stored.
                    setParam("image", schulImage, selSchule);
                    setParam("schulname", selSchule.getName(), selSchule);

                    // Mitarbeiter der Schule für den Lizenz-Server aktualisieren
                    boolean ap = false;
                    boolean dir = false;
                    for (MitarbeiterDTOL ma : ret.getMitarbeiterList()) {
                        // Staff entries from the license server are matched by position prefix,
                        // ignoring case. Entries starting with 'letto' take the school's email,
                        // and its contact person as surname. Entries starting with 'direktor' take
                        // the director's name. Each value is copied only when the local one is not
                        // blank, and entries without person data first get an empty PersonDTO.
                        if (ma.getMitarbeiterDTO().getPosition().toLowerCase().startsWith("letto")) {
                            if (ma.getPersonDTO() == null) ma.setPersonDTO(new PersonDTO());
                            PersonDTO person = ma.getPersonDTO();
                            if (selSchule.getEmail().trim().length() > 0) person.setEmail(selSchule.getEmail());
                            if (selSchule.getAnsprechpartner().trim().length() > 0)
                                person.setNachname(selSchule.getAnsprechpartner());
                            ap = true;
                        } else if (ma.getMitarbeiterDTO().getPosition().toLowerCase().startsWith("direktor")) {
                            if (ma.getPersonDTO() == null) ma.setPersonDTO(new PersonDTO());
                            PersonDTO person = ma.getPersonDTO();
                            if (selSchule.getDirektor().trim().length() > 0) person.setNachname(selSchule.getDirektor());
                            dir = true;
                        }
                    }
                    // If no matching entry existed and a value is present, the array grows by one
                    // through Arrays.copyOf and the new entry goes into the last slot. The
                    // director entry added below gets no email.
                    if (!ap && selSchule.getAnsprechpartner().trim().length() > 0) {
                        ret.setMitarbeiterList(Arrays.copyOf(ret.getMitarbeiterList(), ret.getMitarbeiterList().length + 1));
                        MitarbeiterDTOL ma = new MitarbeiterDTOL(new MitarbeiterDTO(), new PersonDTO(), null);
                        ma.getMitarbeiterDTO().setPosition("Letto Verantwortlicher");
                        ma.getPersonDTO().setNachname(selSchule.getAnsprechpartner());
                        ma.getPersonDTO().setEmail(selSchule.getEmail());
                        ret.getMitarbeiterList()[ret.getMitarbeiterList().length - 1] = ma;
                    }
                    if (!dir && selSchule.getDirektor().trim().length() > 0) {
                        ret.setMitarbeiterList(Arrays.copyOf(ret.getMitarbeiterList(), ret.getMitarbeiterList().length + 1));
                        MitarbeiterDTOL ma = new MitarbeiterDTOL(new MitarbeiterDTO(), new PersonDTO(), null);
                        ma.getMitarbeiterDTO().setPosition("Direktor");
                        ma.getPersonDTO().setNachname(selSchule.getDirektor());
                        ret.getMitarbeiterList()[ret.getMitarbeiterList().length - 1] = ma;
                    }

                    // The DTO receives the local id, known only after the merge above, together
                    // with the info text, and is sent back to the license server.
                    ret.getSchuleDTO().setIdschuleletto(selSchule.getId());
                    ret.getSchuleDTO().setInfo(selSchule.getInfo());
                    adminService.updateSchule(ret);

                    Conf.setGlobal("lizenz", lizenz, selSchule, "Lizenz-Code");

                    // For a new school the name also goes through set, which stores it as a school
                    // entry and mirrors it into conf.
                    if (newSchool)
                        set("schulname", selSchule.getName(),
                                false, false,
                                "Schulbezeichnung, die links oben im Hauptfenster angezeigt wird", true, selSchule, false);

                    // nochmal reinitialisieren, damit neue Einträge geladen werden
                    init();

                    // Dialog schlie\u00dfen
                    PrimeFaces.current().executeScript("PF('schulDialog').hide();");

                    break;

                case NOTFOUND:
                case DELETED:
                case FORBIDDEN:
                case INKONSISTENT:
                case NOCONNECTION:
                case RESTKEYFAIL:
                case UNDEFINED:
                case UNIQUEFAIL:
                case UPDATED:
                    // These statuses store nothing; the status name and its message are shown as
                    // an error.
                    msg = ret.getReststatus().getReststatus() + ": " + ret.getReststatus().getMessage();
                    Msg.err(msg, "");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // If the exception came after the commit, for example from setParam or updateSchule,
            // no transaction is active. The rollback's exception is then ignored, and the
            // committed school and admin remain.
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    //----------------------- Konstanten setzen ----------------------------------------------
    public void set(String key, Object obj, boolean edit, boolean visible, String help) {
        set(key, obj, edit, visible, help, false);
    }

    /**
     * Overload used by initSetup for school-independent entries: no school and onlyGlobal false.
     */
    public void set(String key, Object obj, boolean edit, boolean visible, String help, boolean init) {
        set(key, obj, edit, visible, help, init, null, false);
    }

    // wenn obj null ist, wird kein Wert gesetzt (nur Hilfetext bzw. leerer Eintrag)
    public void set(String key, Object obj, boolean edit, boolean visible, String help, boolean init, Schule schule, boolean onlyGlobal) {
        // globale Parameter dürfen keiner Schule zugeordnet werden
        if (schule != null && onlyGlobal) {
            // A school-bound entry cannot be marked global-only; the call is refused with an error
            // message and nothing changes.
            Msg.err("Globale Parameter d\u00fcrfen keiner Schule zugeordnet sein!", "");
            return;
        }

        GlobalConfig.ConfigTyp typ = null;
        String data = null;

        if (obj != null) {
            // The value's runtime type picks the stored type and text. Double 2.5 gives DOUBLE
            // '2.5', Integer 9 gives INT '9', a String is kept as is, and Boolean gives BOOLEAN
            // '1' or '0'. Any other type, like null, leaves both null, so an existing entry keeps
            // its value.
            switch (obj.getClass().getSimpleName()) {
                case "Double":
                    typ = GlobalConfig.ConfigTyp.DOUBLE;
                    data = Double.toString((double) obj);
                    break;
                case "Integer":
                    typ = GlobalConfig.ConfigTyp.INT;
                    data = Integer.toString((int) obj);
                    break;
                case "String":
                    typ = GlobalConfig.ConfigTyp.TEXT;
                    data = (String) obj;
                    break;
                case "Boolean":
                    typ = GlobalConfig.ConfigTyp.BOOLEAN;
                    data = ((boolean) obj) ? "1" : "0";
                    break;
            }
        }

        GlobalConfig toSave = get(key, schule);
        // get falls back to the global entry; when a school is given, that fallback is discarded,
        // so a school-specific call creates its own row instead of changing the global one. For
        // example, school 5 setting 'image' while only the global 'image' exists adds a new row
        // for school 5.
        if (schule != null && toSave != null && toSave.getSchule() == null) toSave = null;

        // vorhandenen Eintrag \u00fcberschreiben
        if (toSave != null) {
            // An existing entry always takes a non-null help text. Value, editable, visible and
            // type change only when data is present and init is false. initSetup passes init true,
            // so it adds missing entries but does not overwrite stored values.
            if (help != null) {
                toSave.setHelp(help);
            }
            if (data != null && !init && toSave != null) {
                toSave.setText(data);
                toSave.setEditable(edit);
                toSave.setVisible(visible);
                toSave.setTyp(typ);
            }
        } else {
            // A new entry takes all the given attributes; with a null value, its text and type
            // stay null.
            toSave = new GlobalConfig();
            toSave.setText(data);
            toSave.setName(key);
            toSave.setTyp(typ);
            toSave.setEditable(edit);
            toSave.setVisible(visible);
            toSave.setSchule(schule);
            if (help != null)
                toSave.setHelp(help);
        }
        // disableSchoolEdit is overwritten on every call, including for existing entries, and save
        // then commits the entry and mirrors it into conf.
        toSave.setDisableSchoolEdit(onlyGlobal);
        save(toSave);
    }

    public static boolean eq(double z1, double z2) {
        // Absolute tolerance of 1e-5, independent of magnitude: eq(1.000001, 1.0) and eq(0.000001,
        // 0.0) are both true, while eq(1.0001, 1.0) is false.
        return Math.abs(z1 - z2) < 1e-5;
    }


    public void initMaxima() {
        String relativeWebPath = "/resources/moodle.mac";
        FacesContext fc = FacesContext.getCurrentInstance();
        ServletContext servletContext = (ServletContext) fc.getExternalContext().getContext();
        // The text of the global moodle.mac entry overwrites the file resources/moodle.mac inside
        // the deployed web application, located through the servlet context's real path. That file
        // and the maximaPath entry are then handed to CalcMaxima. Only IOException is caught here;
        // any other exception, such as a missing entry, reaches init and skips plugin loading.
        String absoluteDiskPath = servletContext.getRealPath(relativeWebPath);
        File file = new File(absoluteDiskPath);
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(file.toURI()))) {
            writer.write(get("moodle.mac", null).getText());
            CalcMaxima.setMaxima(get("maximaPath", null).getText(), file);
        } catch (IOException e) {
            Msg.err("Fehler bem Erstellen der Datei moodle.mac\n" + e.getStackTrace(), "");
        }
    }


    //------------------------------------------------------------------------
    // Speichern einer Konfigurationsvariablen
    //------------------------------------------------------------------------
    public void save(GlobalConfig c) {
        if (c == null) {
            // A null entry, as get returns for an unknown key, is reported and nothing is stored.
            Msg.err("Fehler beim Aktualisieren, Key konnte nicht gefunden werden", "");
            return;
        }
        try {
            utx.begin();
            // The merged instance, which carries its database id, is what goes into conf, and only
            // after a successful commit. On failure conf keeps its previous state.
            c = em.merge(c);
            utx.commit();
            put(c);
        } catch (Exception ex) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e) {
                e.printStackTrace();
            }
            Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void delete(GlobalConfig c) {
        try {
            utx.begin();
            // The entry is attached with merge before removal, and conf loses it only after the
            // commit. remove expects the school's map to exist in conf.
            c = em.merge(c);
            em.remove(c);
            utx.commit();
            remove(c);
        } catch (Exception ex) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e) {
                e.printStackTrace();
            }
            Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void changeHelp(Schule schule) {
        // The entry named by the key field is looked up for this school, with fallback to the
        // global one. When the school has no entry of its own, the global entry's help text is
        // changed. The new help text comes from insKey.
        GlobalConfig c = get(key, schule);
        if (c == null) {
            Msg.warn("Fehler beim Aktualisieren, Key konnte nicht gefunden werden", "");
            return;
        }
        String help = insKey;
        c.setHelp(help);
        try {
            utx.begin();
            c = em.merge(c);
            utx.commit();
            put(c);
        } catch (Exception ex) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e) {
                e.printStackTrace();
            }
            Msg.err("Fehler beim Speichern in der Datenbank", "");
            ex.printStackTrace();
        }
    }


    public void insert(Schule schule) {
        String key = insKey;
        // The new entry's key comes from insKey, and a null school means the global map with id
        // -1. The school needs an existing map in conf, since conf.get returns null otherwise and
        // the next call throws.
        Integer schuleId = schule == null ? -1 : schule.getId();
        GlobalConfig c = conf.get(schuleId).get(key);
        // Duplicates are checked only within this school's map, so a school may add a key that
        // already exists globally. The new entry starts with empty text.
        if (c != null) {
            Msg.err("Dieser Eintrag existiert schon!", "Bitte w\u00e4hlen Sie einen anderen Eintrag aus.");
            return;
        }
        c = new GlobalConfig(key, "");
        c.setSchule(schule);
        try {
            utx.begin();
            em.persist(c);
            utx.commit();
            conf.get(schuleId).put(key, c);
        } catch (Exception ex) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e) {
                e.printStackTrace();
            }
            Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void addSchultyp(SchulTyp typ) {
        // The type is added only in memory, and only once. It reaches the database when
        // saveSelSchule or saveSchule merges the school.
        if (!selSchule.getSchulTypen().contains(typ)) selSchule.getSchulTypen().add(typ);
    }

    public void delSchultyp(SchulTyp typ) {
        try {
            utx.begin();
            // The school is merged to attach it, the type is removed, and the school is merged
            // again before the commit. Afterwards the type's own list of schools is updated in
            // memory and the school list is reloaded.
            selSchule = em.merge(selSchule);
            selSchule.getSchulTypen().remove(typ);
            selSchule = em.merge(selSchule);
            utx.commit();
            typ.getSchulen().remove(selSchule);
            schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
        } catch (Exception ex) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e) {
            }
            Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void saveSelSchule() {
        try {
            utx.begin();
            // Stores the edited school, including its type list, and reloads the school list.
            selSchule = em.merge(selSchule);
            utx.commit();
            schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
        } catch (Exception ex) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e) {
            }
            Msg.err("Fehler beim Speichern in der Datenbank", ex.getMessage());
            ex.printStackTrace();
        }
    }

    public String getImage(String img) {
        // Wraps Base64 image data into an img tag with an inline data URI, shown at half width.
        return "<img alt='Embedded Image' width='50%' src='data:image/jpg+xml;charset=utf-8;base64," + img + "'>";
    }

    public GlobalConfig get(String key, Schule schule) {
        // Lookup order: the school's own map, then the global map under id -1. Any exception in
        // the school lookup, such as a school without a map, is ignored. Null is returned when the
        // global map lacks the key or does not exist. With 'image' stored for school 7 and
        // 'schulname' only globally, get('image', s7) returns school 7's entry and
        // get('schulname', s7) the global one.
        try {
            GlobalConfig ret = null;
            try {
                if (schule != null) {
                    ret = conf.get(schule.getId()).get(key);
                }
            } catch (Exception e) {
            }
            if (ret != null) return ret;
            return conf.get(-1).get(key);
        } catch (Exception e) {
            return null;
        }
    }

    public void put(GlobalConfig c) {
        // A null school maps to -1. The school's map is created on first use, and an entry with
        // the same name is replaced.
        Integer schulId = c.getSchule() == null ? -1 : c.getSchule().getId();
        if (!conf.containsKey(schulId)) conf.put(schulId, new ConcurrentHashMap<>());
        conf.get(schulId).put(c.getName(), c);
    }

    public void remove(GlobalConfig c) {
        // Unlike put, this expects the school's map to exist; a school without one makes the call
        // throw.
        Integer schulId = c.getSchule() == null ? -1 : c.getSchule().getId();
        conf.get(schulId).remove(c.getName());
    }

    // Hochgeladenes Schulbild als Base64 übernehmen
    public String uploadTempImage(FileUploadEvent event) {
        // The upload is read fully into an array sized from the file size. A size above
        // Integer.MAX_VALUE turns negative in the int cast, so the array creation throws; that
        // exception is caught and printed. The Base64 text replaces schulImage only in memory, and
        // saveSchule stores it later.
        try (InputStream input = event.getFile().getInputStream()) {
            byte[] fileContent = new byte[(int) event.getFile().getSize()];
            IOUtils.readFully(input, fileContent);
            this.schulImage = Base64.getEncoder().encodeToString(fileContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public List<String> getKeys() {
        // Only keys of the global map are listed, sorted alphabetically; keys that exist only for
        // a school do not appear.
        List<String> l = new ArrayList<String>(conf.get(-1).keySet());
        Collections.sort(l);
        return l;
    }

    public void DatenbankBereinigen() {
        try {
            // Four cleanups run in separate transactions, so a failure in one leaves the earlier
            // ones committed. The first removes all Cpu and LogMsg rows with bulk deletes.
            utx.begin();
            Query q1 = em.createQuery("DELETE FROM Cpu");
            Query q2 = em.createQuery("DELETE FROM LogMsg");
            q1.executeUpdate();
            q2.executeUpdate();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }

        // L\u00f6scht alle Images, die nicht mit MoodleFiles verbunden sind
        List<Image> img = em.createQuery("select i from Image i left join i.moodleFiles mf where mf.id is null", Image.class).getResultList();
        // Images with no linked moodleFiles are found by a left join with a null id; each is then
        // attached with merge and removed, all in one transaction.
        Iterator<Image> iterImg = img.iterator();
        try {
            utx.begin();
            while (iterImg.hasNext()) {
                Image v = em.merge(iterImg.next());
                em.remove(v);
            }
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }

        // L\u00f6scht Testdetails ohne Testversuch
        List<TestDetail> tds = em.createQuery("select td from TestDetail td where td.testVersuch is null", TestDetail.class).getResultList();
        // Test details without an attempt are removed in their own transaction, before the cleanup
        // of attempts below.
        Iterator<TestDetail> iterDetail = tds.iterator();
        try {
            utx.begin();
            while (iterDetail.hasNext()) {
                TestDetail v = em.merge(iterDetail.next());
                em.remove(v);
            }
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }


        // Attempts missing their user or their test are removed last, each attached with merge
        // before removal.
        List<TestVersuch> vl = em.createQuery("select v from TestVersuch v  where v.user = null or v.test = null", TestVersuch.class).getResultList();
        Iterator<TestVersuch> iter = vl.iterator();
        try {
            utx.begin();
            while (iter.hasNext()) {
                TestVersuch v = em.merge(iter.next());
                em.remove(v);
            }
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    private void initSetup() {
        // Maxima initialisieren
        String moodleMac = new BufferedReader(
                new InputStreamReader(Conf.getResourceAsStream("moodle.mac")))
                .lines()
                .collect(Collectors.joining("\n"));
        // Every single quote in the resource text is doubled before storing, so "it's" becomes
        // "it''s". The resource must exist: a missing one makes the reader throw, which ends
        // initSetup and the rest of init's first block.
        moodleMac = moodleMac.replaceAll("'", "''");
        // Every call in initSetup passes init true. A missing entry is created with its default,
        // while an existing one keeps its value and only gets its help text refreshed. Changing a
        // default here therefore affects only installations that lack that entry.
        this.set("moodle.mac", moodleMac, false, false, "Package-Daten, die f\u00fcr Maxima geladen werden sollen", true);

        // Paths seeded here are read elsewhere: pathProjektAbgaben by migration step 19, and
        // pathImages and webPathImages by initImagesFromWeb.
        this.set("pathProjektAbgaben", "/opt/letto/projekt/", false, false, "Pfad, unter dem Projekt-Abgaben von Sch\u00fclern gespeichert werden", true);
        this.set("pathUserPhotos", "/opt/letto/photos/", false, false, "Pfad, unter dem Fotos von Sch\u00fclern unter ihrer Sokrates-ID gespeichert sind", true);
        this.set("pathImages", "/opt/letto/images/", false, false, "Pfad, unter dem die Dateien der Testfragen gespeichert sind", true);
        this.set("webPathImages", "/images/", false, false, "Webpfad, unter dem die Dateien aufrufbr sind", true);
        this.set("pathDatabaseBackup", "/opt/letto/backup/", false, false, "Pfad, unter dem Datenbank-Backups gespeichert werden", true);
        // The trailing null and true make these entries global-only: no school, and
        // disableSchoolEdit set.
        this.set("maximaPath", "maxima", false, false, "Anwendungspfad von Maxima", true, null, true);
        this.set("javascriptWebPath", "/js/", false, false, "Web-Pfad, unter dem die lokale Javascript-Library verf\u00fcgbar ist", true, null, true);
        this.set("javascriptFilesystemPath", "/opt/letto/js/", false, false, "Pfad zu lokalem Javascript-Verzeichnis", true, null, true);

        // Semicolon-separated list of assessment groups, stored as text.
        this.set("BewertungsGruppen", "Pr\u00fcfung;Haus\u00fcbung;Mitarbeit;Referat", false, false, "M\u00f6gliche Gruppierungen von Beurteilungen", true);
        this.set("pluginpath", "/opt/letto/plugins", false, false, "Pfad f\u00fcr Plugins am Server", true, null, true);
        this.set("userBewertungen", "", true, false, "Beurteilungen f\u00fcr User, wird f\u00fcr jeden User \u00fcberschrieben", true);

        // Boolean defaults are stored as '0' or '1' with type BOOLEAN.
        this.set("addLehrerKuerzel", false, false, false, "Lehrer beim Import mit l- am Beginn erg\u00e4nzen", true);
        this.set("testBereiche", "*Reading-30-0, Listening-30-0, Writing-40-0*Typ1 Aufgaben-60-0, Typ2 Aufgaben-40-0", false, false, "Definition der m\u00f6glichen Testbereiche wie Reading, Listening, ...", true);

        this.set("image", "", false, false, "Angezeigtes Bild am Hauptschirm, Typ muss auf Image gesetzt werden", true);
        this.set("schulname", "Musterschule / Abteilung", false, false, "Schulbezeichnung, die links oben im Hauptfenster angezeigt wird", true);
        // Integer default, stored as INT '9'.
        this.set("startSchulstufe", 9, false, false, "Schulstufe, die in der ersten Klasse vorliegt. (HTL: 9, AHS, NMS: 5, Volksschule: 1)", true);

        // These two entries pass true for both editable and visible.
        this.set("AllowEmptyQuest", 1, true, true, "Definiert, ob Fragen unvollst\u00e4ndig gespeichert werden d\u00fcrfen (0:nein/1:ja) ", true);
        this.set("ShowWarningEmptyQuest", 0, true, true, "Definiert, ob bei unvollst\u00e4ndigen Fragen eine Warnung angezeigt wird (0:nein/1:ja) ", true);
        // ***********
        this.set("DocEnd", "\n\\end{document}\n", true, true, "Definiert das Ende eines Tex-Documents", true);
        // Each doubled backslash in these literals is stored as a single backslash, so the stored
        // text begins with one backslash before documentclass.
        this.set("DocInit", "\\documentclass[11pt,german,a4paper]{report}\n\\def\\name{Prof. Max Mustermann\n}", true, true, "Definiert die Startseite eines TEX-Dokuments", true);
        this.set("DocInitQuestion", "\\documentclass[11pt,german,a4paper]{article}\n\\def\\name{Prof. Max Mustermann}\n", true, true, "Beginn des Dokuments mit Definition der Dokumentklasse", true);
        this.set("DocInitTest", "\\documentclass[11pt,german,a4paper]{article}", true, true, "Testdefinition mit Definition der Dokumentklasse", true);
        // DocStart, DocStartQuestion and DocStartTest call the PageNormal, PageQuestion and
        // PageTest macros, which are defined in the moodle.sty entry below.
        this.set("DocStart", "\\PageNormal\n\\begin{document}", true, true, "TEX-Definitonen bis incl. \\begindocument", true);
        this.set("DocStartQuestion", "\\PageQuestion\n\\begin{document}", true, true, "TEX-Definitonen f\u00fcr eine Question bis inkl. \\begindocument", true);
        this.set("DocStartTest", "\\PageTest\n\\begin{document}", true, true, "TEX-Definitonen f\u00fcr einen Test bis inkl. \\begindocument", true);
        this.set("TEX_Parameter", "-interaction=nonstopmode -max-print-line=120 -output-directory=%d %f", false, false, "TEX-Paramter f\u00fcr LATEX", true);
        // TEX_Compiler and the directory entries that follow are global-only.
        this.set("TEX_Compiler", "pdflatex", false, false, "Commandline-Aufruf der TEX-Compilers", true, null, true);
        this.set("TexDocs", "/opt/letto/tex", false, false, "Pfad f\u00fcr die Tex Dateien", true, null, true);
        this.set("PDFPfad", "/opt/letto/pdf", false, false, "Pfad f\u00fcr die PDF-Dateien", true, null, true);
        this.set("DefaultPfad", "/opt/letto/xml", false, false, "Pfad f\u00fcr die XML-Export-Dateien", true, null, true);
        this.set("ExportPfad", "/opt/letto/export", false, false, "Pfad f\u00fcr die Export-Dateien", true, null, true);
        this.set("ImagePfad", "/opt/letto/img", false, false, "Pfad f\u00fcr die Bild-Dateien beim Erzeugen von Tex-Dokumenten", true, null, true);
        this.set("TempPath", "/opt/letto/tmp", false, false, "Pfad f\u00fcr tempor\u00e4re Dateien", true, null, true);
        // ***********


        this.set("restartServer", "~/restart.sh", false, false, "Script zum Neustarten des Servers", true, null, true);
        // The script defaults match the fallbacks in getRestartScriptPath and getUpdateScriptPath,
        // which read these entries from the global map.
        this.set("updateServer", "~/lettoupdate.sh", false, false, "Script zum Update des Servers", true, null, true);
        // WatchdogFile is the base name that watchDog extends with the application name.
        this.set("WatchdogFile", "/opt/letto/lettowatchdog", false, false, "Datei f\u00fcr den Watchdog vom Betriebssystem", true, null, true);


        // ====================================================
        // Zugriff auf Verzeichnis-, Mail- und Exchange-Server
        this.set("LDAPServer", "", false, false, "Bezeichnung des LDAP-Servers", true, null, true);
        // Format as given by its help text: semicolon-separated name=value pairs.
        this.set("LDAPparams", "", false, false, "Parameter der LDAP Verbindung (Strichpunkt-getrennt: par1=wert1;par2=wert2", true, null, true);

        // init reads and decrypts this entry at its end, after this seeding.
        this.set("restKey", "", false, false, "Identification f\u00fcr Lizenz-Server", true, null, true);
        // Mail settings as semicolon-separated property=value pairs, built as one string from
        // concatenated literals.
        this.set("mailParams", "mail.smtp.host=smtp.gmail.com;" +
                "mail.smtp.socketFactory.port=465;" +
                "mail.smtp.socketFactory.class=javax.net.ssl.SSLSocketFactory;" +
                "mail.smtp.auth=true;" +
                "mail.smtp.port=465", false, false, "Parameter zur Konfiguration des Mail-Servers, Konfiguration bitte \u00fcber Globale Mail-Einstellungen", true, null, true);
        // The only entry in this method that passes onlyGlobal false explicitly.
        this.set("exchange", false, false, false, "Daten-Austausch-Server", true, null, false);
        this.set("ADServer", "", false, false, "Name des Active-Directory-Servers", true, null, true);
        this.set("domain", "meineDomain.local", false, false, "Domain-Bezeichnung (zB.: schule.example", true, null, true);


        // ----------------------------------
        this.set("maximaForSave", true, true, true, "1: Maxima wird vor dem Speichern der Frage aufgerufen; 0: Kein Maxima-Aufruf", true);
        // Integer code whose three values, 0, 1 and 2, are described in its help text.
        this.set("questChangeTestSolved", 0, true, false, "Angabe, ob Fragen auch in bereits gespeicherten Tests ver\u00e4ndert werden d\u00fcrfen: 0:Ja, 1:R\u00fcckfrage, 2:Nein", true);
        this.set("angezeigteBeurteilungen", "[Hausuebung, Test, Rechenuebung, Stundenwiederholung, Schularbeit, Mahnung, Noten]", true, false, "Angabe, welche Beurteilungsarten im Katalog angezeigt werden sollen. Einstellbar \u00fcber den Katalog und den Setup-Button", true);
        this.set("lastSelectedCategory", "", true, false, "Zuletzt vom Benutzer ausgew\u00e4hlte Kategorie", true);
        this.set("defaultTestConfig", "", true, false, "Benutzerdefinierte Testeinstellungen", true);
        this.set("datasetDefault", "default;;0;I1-10\n" +
                "R;Ohm;0;E12:1k-100k\n" +
                "L;H;0;1m-100m\n" +
                "C;F;0;E12:1n-100n\n", true, false, "Angaben, welche Werte und Einheiten Datens\u00e4tze zugewiesen bekommen", true);
        this.set("dialogSize", "1000;600", true, true, "Gr\u00f6\u00dfe des Fragen-Vorschau-Dialoges im Format Breite;H\u00f6he", true);
        this.set("showQuestionCount", false, true, true, "Anzeige der Anzahl an Fragen bei jeder Kategorie ", true);
        this.set("alleGegenstaende", false, false, false, "Anzeige aller Gegenst\u00e4nde bei Lehrer-Klassenzuteilung ", true);
        this.set("privateKategorien", false, false, false, "Benutzer k\u00f6nnen Kategorien f\u00fcr andere Benutzer unsichtbar machen (private Kategorien) ", true);
        // Text value; the help text names UTF8 or ISO as choices.
        this.set("exportFormat", "ISO", true, true, "Codierung von exportierten Dateien: UTF8 oder ISO", true);
        // Fixed error texts, global-only, used when a timed calculation or rendering fails,
        // according to their help texts.
        this.set("errTimerCalcErg", "Fehler beim Berechnen der L\u00f6sung f\u00fcr die Frage", false, false, "Fehlermeldung bei L\u00f6sungsberechnung", true, null, true);
        this.set("errTimerAngabe", "Fehler beim Rendern des Angabetextes", false, false, "Fehlermeldung bei AngabeMitZahlen", true, null, true);
        this.set("errTimerAntwort", "Fehler beim Rendern von Antworten", false, false, "Fehlermeldung beim Rendern von Antworten", true, null, true);

        //Initialisieren der Tex-Definitionen
        this.set("rdpfragen.sty", "" +
                "% =============================================================================\n" +
                "% Maturafragen                                      DI Max Beispiel, 7.6.2016\n" +
                "% =============================================================================\n" +
                "%\\documentclass[11pt]{article}\n" +
                "\n" +
                "\\usepackage{amssymb}\n" +
                "\\usepackage[T1]{fontenc}\n" +
                "\\usepackage[utf8]{inputenc}\n" +
                "\\usepackage[american,naustrian]{babel}\n" +
                "\\usepackage{makeidx}\n" +
                "\\usepackage{color}\n" +
                "\\usepackage{xcolor}\n" +
                "\\usepackage{listings}\n" +
                "\\usepackage{float}\n" +
                "\\usepackage{latexsym}\n" +
                "\\usepackage{array}\n" +
                "\\usepackage{longtable}\n" +
                "\\usepackage{tabularx}\n" +
                "\\usepackage{textcomp}\n" +
                "\\usepackage{verbatim}\n" +
                "\\usepackage{ifthen}\n" +
                "\\usepackage{hyperref}\n" +
                "\\usepackage{multirow}\n" +
                "\\usepackage{pdfpages}\n" +
                "\\usepackage{marvosym}\n" +
                "\\usepackage{twoopt}\n" +
                "\\usepackage{picinpar}\n" +
                "\\usepackage{graphicx}\n" +
                "\\usepackage{ulem}\n" +
                "\\usepackage[a4paper,width=186mm,height=276mm,hmargin=6.5mm,vmargin=10mm]{geometry}\n" +
                "\\usepackage{tikz}\n" +
                "\\usetikzlibrary{calc}\n" +
                "\\usepackage{amsmath}\n" +
                "\n" +
                "% Variable Textbausteine:\n" +
                "% -----------------------\n" +
                "\\def\\schule{~}\n" +
                "\\def\\Schule#1{\\def\\schule{#1}}\n" +
                "\\def\\pruefungsgebiet{~}\n" +
                "\\def\\Pruefungsgebiet#1{\\def\\pruefungsgebiet{#1}}\n" +
                "\\def\\pruefer{~}\n" +
                "\\def\\Pruefer#1{\\def\\pruefer{#1}}\n" +
                "\\def\\beisitzer{~}\n" +
                "\\def\\Beisitzer#1{\\def\\beisitzer{#1}}\n" +
                "\\def\\jahrgang{~}\n" +
                "\\def\\Jahrgang#1{\\def\\jahrgang{#1}}\n" +
                "\\def\\datum{~}\n" +
                "\\def\\Datum#1{\\def\\datum{#1}}\n" +
                "\\def\\themenbereich{~}\n" +
                "\\def\\Themenbereich#1{\\def\\themenbereich{#1}}\n" +
                "\\def\\kandidat{~}\n" +
                "\\def\\Kandidat#1{\\def\\kandidat{#1}}\n" +
                "\\def\\kategorie{~}\n" +
                "\\def\\Kategorie#1{\\def\\kategorie{#1}}\n" +
                "\\def\\katD{D}\n" +
                "\\def\\katE{E}\n" +
                "\\def\\katSF{SF}\n" +
                "\\def\\katWF{WF}\n" +
                "\\def\\katKP{KP}\n" +
                "\\def\\katLFS{LFS}\n" +
                "\\def\\termin{~}\n" +
                "\\def\\Termin#1{\\def\\termin{#1}}\n" +
                "\n" +
                "% Farben:\n" +
                "% -------\n" +
                "\\definecolor{colx}{RGB}{38,80,164}\n" +
                "\\definecolor{grau}{rgb}{0.8,0.8,0.8}\n" +
                "\n" +
                "% Schriftarten:\n" +
                "% -------------\n" +
                "\\newfont{\\fontbigbold}{phvb8t scaled 1200}\n" +
                "\\newfont{\\fontbold}{phvb8t scaled 1000}\n" +
                "\\newfont{\\fontnormal}{phvr8t scaled 1000}\n" +
                "\\newfont{\\fontsmall}{phvr8t scaled 900}\n" +
                "\\newfont{\\fontverysmall}{phvr8t scaled 750}\n" +
                "\\newfont{\\fonttiny}{phvr8t scaled 600}\n" +
                "\n" +
                "% Linienbreiten:\n" +
                "% --------------\n" +
                "\\tikzset{w1/.style={line width=0.2mm}}\n" +
                "\\tikzset{w2/.style={line width=0.45mm}}\n" +
                "\\tikzset{w3/.style={line width=0.9mm}}\n" +
                "\n" +
                "% ------------------------------------------------------------------------\n" +
                "\\long\\def\\Aufgabenstellung#1{\\newpage\n" +
                "% ------------------------------------------------------------------------\n" +
                "\\begin{tikzpicture}[x=1mm,y=1mm]\n" +
                "\\def\\breite{185}\n" +
                "\\def\\hoehe{275}\n" +
                "\n" +
                "% Koordinaten:\n" +
                "% ------------\n" +
                "\\coordinate (lu) at (0,0);\n" +
                "\\coordinate (ru) at (\\breite,0);\n" +
                "\\coordinate (lo) at (0,\\hoehe);\n" +
                "\\coordinate (ro) at (\\breite,\\hoehe);\n" +
                "\\coordinate (l1) at (0,6);\n" +
                "\\coordinate (l2) at (0,18);\n" +
                "\\coordinate (l3) at (0,57);\n" +
                "\\coordinate (l4) at ($(l3)+(0,12.5)$);\n" +
                "\\coordinate (l5) at ($(l3)+(0,20)$);\n" +
                "\\coordinate (l6) at ($(l5)+(0,12.5)$);\n" +
                "\\coordinate (l7) at ($(l5)+(0,20)$);\n" +
                "\\coordinate (l8) at ($(l7)+(0,7.5)$);\n" +
                "\\coordinate (l9) at ($(l8)+(0,7.5)$);\n" +
                "\\coordinate (a7) at ($(l7)+0.167*(\\breite,0)$);\n" +
                "\\coordinate (b7) at ($(l7)+0.333*(\\breite,0)$);\n" +
                "\\coordinate (c7) at ($(l7)+0.5*(\\breite,0)$);\n" +
                "\\coordinate (d7) at ($(l7)+0.667*(\\breite,0)$);\n" +
                "\\coordinate (e7) at ($(l7)+0.833*(\\breite,0)$);\n" +
                "\\coordinate (a3) at ($(l3)+(54,0)$);\n" +
                "\\coordinate (l15) at ($(lo)-(0,15)$);\n" +
                "\\coordinate (l14) at ($(l15)-(0,6)$);\n" +
                "\\coordinate (l13) at ($(l14)-(0,7.5)$);\n" +
                "\\coordinate (l12) at ($(l13)-(0,7.5)$);\n" +
                "\\coordinate (l11) at ($(l12)-(0,7.5)$);\n" +
                "\\coordinate (l10) at ($(l11)-(0,12)$);\n" +
                "\\coordinate (a15) at ($(l15)+(36,0)$);\n" +
                "\\coordinate (d15) at ($(l15)+(\\breite,0)-(30,0)$);\n" +
                "\\coordinate (e15) at ($(l15)+(\\breite,0)-(15,0)$);\n" +
                "\\coordinate (b15) at ($(l15)!0.333!(e15)$);\n" +
                "\\coordinate (c15) at ($(l15)!0.667!(e15)$);\n" +
                "\\coordinate (b11) at (l11-|b15);\n" +
                "\\coordinate (c11) at (l11-|c15);\n" +
                "\\coordinate (e11) at (l11-|e15);\n" +
                "\\coordinate (l111) at ($(l11)!0.167!(b11)$);\n" +
                "\\coordinate (l112) at ($(l11)!0.333!(b11)$);\n" +
                "\\coordinate (l113) at ($(l11)!0.5!(b11)$);\n" +
                "\\coordinate (l114) at ($(l11)!0.667!(b11)$);\n" +
                "\\coordinate (l115) at ($(l11)!0.833!(b11)$);\n" +
                "\n" +
                "% Linien:\n" +
                "% -------\n" +
                "\\fill [grau] (l14) rectangle (e15) (l12-|b11) rectangle (l13-|c11)\n" +
                "             (l8) rectangle (ru|-l9) (l6) rectangle (ru|-l7);\n" +
                "\\draw [w3] (lu) rectangle (ro);\n" +
                "\\draw [w2] (l15)--+(\\breite,0) (l11)--+(\\breite,0) (a15)--(a15|-lo)\n" +
                "           (d15)--(d15|-lo) (b11)--(b15) (c11)--(c15);\n" +
                "\\draw [w1] (e11)--(e15) (l14)--(l14-|e15) (l13-|b15)--(l13-|e15)\n" +
                "           (l12)--(l12-|e15) (l10)--+(\\breite,0) (l111)--(l111|-l12)\n" +
                "           (l112)--(l112|-l12) (l113)--(l113|-l12) (l114)--(l114|-l12)\n" +
                "           (l115)--(l115|-l12);\n" +
                "\\draw [w2] (l2)--+(\\breite,0) (l7)--+(\\breite,0) (l9)--+(\\breite,0)\n" +
                "           (e7)--(e7|-l2) (l3)--(l3-|e7) (l5)--(l5-|e7);\n" +
                "\\draw [w1] (l8)--+(\\breite,0) (l6)--+(\\breite,0) (l4)--+(\\breite,0)\n" +
                "           (l3-|e7)--(l3-|ru) (a3)--(a3|-l4) (a7)--(a7|-l8) (b7)--(b7|-l8)\n" +
                "           (c7)--(c7|-l8) (d7)--(d7|-l8) (e7)--(e7|-l8) (l1)--+(\\breite,0);\n" +
                "\n" +
                "% HTL-Logo:\n" +
                "% ---------\n" +
                "\\begin{scope}[yshift=-10.5mm,xshift=-13mm,y=0.12pt,x=0.12pt]\n" +
                "\\path[fill=black,nonzero rule] (430.6450,6465.1800) -- (430.6450,6465.1800) -- (429.8400,6461.1600) -- (429.0310,6457.1400)\n" +
                "-- (428.2270,6453.9300) -- (425.8090,6451.5200) -- (424.1990,6449.1000) -- (420.9770,6447.5000) -- (418.5630,6446.6900)\n" +
                "-- (411.3130,6446.6900) -- (406.4800,6449.1000) -- (406.4800,6446.6900) -- (396.0080,6446.6900) -- (396.0080,6495.7200)\n" +
                "-- (406.4800,6495.7200) -- (406.4800,6478.8400) -- (412.1170,6482.0500) -- (414.5350,6482.8600) -- (417.7580,6483.6600)\n" +
                "-- (420.1720,6482.8600) -- (423.3950,6482.0500) -- (425.0080,6480.4500) -- (427.4220,6478.8400) -- (428.2270,6475.6300)\n" +
                "-- (429.8400,6472.4100) -- (430.6450,6465.1800) -- cycle(419.3670,6465.1800) -- (419.3670,6465.1800) -- (418.5630,6469.2000)\n" +
                "-- (417.7580,6472.4100) -- (415.3400,6474.0200) -- (412.9260,6474.8200) -- (409.7030,6474.0200) -- (406.4800,6473.2100)\n" +
                "-- (406.4800,6454.7300) -- (414.5350,6454.7300) -- (416.9490,6457.1400) -- (418.5630,6460.3600) -- (419.3670,6465.1800);\n" +
                "\\path[fill=black,nonzero rule] (450.7810,6487.6800) -- (439.5040,6487.6800) -- (439.5040,6495.7200) -- (450.7810,6495.7200)\n" +
                "-- (450.7810,6487.6800) -- cycle(450.7810,6446.6900) -- (439.5040,6446.6900) -- (439.5040,6482.0500) -- (450.7810,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (462.0550,6446.6900) -- (473.3323,6446.6900) -- (473.3323,6495.7173) -- (462.0550,6495.7173)\n" +
                "-- (462.0550,6446.6900) -- cycle;\n" +
                "\\path[fill=black,nonzero rule] (516.8280,6446.6900) -- (505.5510,6446.6900) -- (505.5510,6450.7100) -- (503.1330,6449.1000)\n" +
                "-- (500.7190,6447.5000) -- (498.3050,6445.8900) -- (492.6640,6445.8900) -- (489.4450,6447.5000) -- (487.8320,6449.1000)\n" +
                "-- (485.4140,6450.7100) -- (483.8050,6453.9300) -- (483.0000,6457.1400) -- (482.1950,6460.3600) -- (482.1950,6468.3900)\n" +
                "-- (483.0000,6472.4100) -- (484.6090,6475.6300) -- (486.2190,6478.0400) -- (488.6370,6480.4500) -- (491.0550,6482.0500)\n" +
                "-- (494.2730,6482.8600) -- (496.6910,6483.6600) -- (501.5230,6482.8600) -- (505.5510,6481.2500) -- (505.5510,6495.7200)\n" +
                "-- (516.8280,6495.7200) -- (516.8280,6446.6900) -- cycle(505.5510,6456.3400) -- (505.5510,6474.0200) -- (503.9410,6474.8200)\n" +
                "-- (497.4960,6474.8200) -- (495.0820,6472.4100) -- (493.4690,6469.2000) -- (493.4690,6459.5500) -- (495.0820,6457.1400)\n" +
                "-- (496.6910,6454.7300) -- (503.1330,6454.7300) -- (505.5510,6456.3400);\n" +
                "\\path[fill=black,nonzero rule] (561.1290,6446.6900) -- (549.8520,6446.6900) -- (549.8520,6450.7100) -- (545.0200,6447.5000)\n" +
                "-- (542.6020,6445.8900) -- (539.3790,6445.8900) -- (534.5470,6446.6900) -- (532.9380,6447.5000) -- (531.3280,6449.1000)\n" +
                "-- (529.7150,6450.7100) -- (528.9100,6453.1200) -- (528.1050,6459.5500) -- (528.1050,6482.0500) -- (539.3790,6482.0500)\n" +
                "-- (539.3790,6460.3600) -- (540.1880,6457.1400) -- (541.7970,6455.5300) -- (544.2150,6454.7300) -- (547.4340,6455.5300)\n" +
                "-- (549.8520,6457.1400) -- (549.8520,6482.0500) -- (561.1290,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (606.2340,6446.6900) -- (594.9570,6446.6900) -- (594.9570,6469.2000) -- (594.1520,6471.6100)\n" +
                "-- (592.5430,6474.0200) -- (586.9020,6474.0200) -- (583.6800,6472.4100) -- (583.6800,6446.6900) -- (572.4060,6446.6900)\n" +
                "-- (572.4060,6482.0500) -- (583.6800,6482.0500) -- (583.6800,6478.8400) -- (589.3160,6482.0500) -- (591.7340,6482.8600)\n" +
                "-- (594.9570,6483.6600) -- (599.7890,6482.8600) -- (601.4020,6481.2500) -- (603.0120,6479.6400) -- (604.6210,6478.0400)\n" +
                "-- (605.4300,6475.6300) -- (606.2340,6470.0000);\n" +
                "\\path[fill=black,nonzero rule] (648.9220,6450.7100) -- (648.9220,6446.6900) -- (648.1170,6442.6700) -- (646.5040,6439.4600)\n" +
                "-- (644.0900,6437.0500) -- (641.6720,6435.4400) -- (638.4530,6434.6400) -- (630.3980,6433.8300) -- (623.9570,6433.8300)\n" +
                "-- (618.3160,6435.4400) -- (618.3160,6444.2800) -- (619.9260,6444.2800) -- (621.5390,6443.4800) -- (623.9570,6442.6700)\n" +
                "-- (626.3670,6441.8700) -- (628.7850,6441.8700) -- (633.6170,6442.6700) -- (636.8440,6444.2800) -- (637.6450,6446.6900)\n" +
                "-- (638.4530,6450.7100) -- (638.4530,6451.5200) -- (633.6170,6448.3000) -- (631.2030,6447.5000) -- (625.5660,6447.5000)\n" +
                "-- (623.1480,6448.3000) -- (620.7300,6449.9100) -- (618.3160,6452.3200) -- (616.7070,6454.7300) -- (615.8980,6457.9500)\n" +
                "-- (615.0940,6461.1600) -- (614.2890,6465.9800) -- (615.0940,6469.2000) -- (615.8980,6473.2100) -- (616.7070,6476.4300)\n" +
                "-- (619.1210,6478.8400) -- (620.7300,6480.4500) -- (623.9570,6482.0500) -- (626.3670,6482.8600) -- (629.5940,6483.6600)\n" +
                "-- (634.4260,6482.8600) -- (638.4530,6480.4500) -- (638.4530,6482.0500) -- (648.9220,6482.0500) -- (648.9220,6450.7100)\n" +
                "-- cycle(638.4530,6457.9500) -- (638.4530,6474.0200) -- (636.0350,6474.8200) -- (630.3980,6474.8200) -- (627.9800,6472.4100)\n" +
                "-- (626.3670,6469.2000) -- (625.5660,6465.1800) -- (626.3670,6461.1600) -- (627.1760,6458.7500) -- (629.5940,6456.3400)\n" +
                "-- (635.2300,6456.3400) -- (638.4530,6457.9500);\n" +
                "\\path[fill=black,nonzero rule] (725.4450,6446.6900) -- (725.4450,6469.2000) -- (724.6450,6472.4100) -- (723.0350,6474.0200)\n" +
                "-- (718.1840,6474.0200) -- (714.9690,6472.4100) -- (714.9690,6446.6900) -- (703.6910,6446.6900) -- (703.6910,6472.4100)\n" +
                "-- (702.0820,6474.0200) -- (698.8630,6474.0200) -- (696.4450,6473.2100) -- (694.0310,6472.4100) -- (694.0310,6446.6900)\n" +
                "-- (682.7540,6446.6900) -- (682.7540,6482.0500) -- (694.0310,6482.0500) -- (694.0310,6478.8400) -- (698.8630,6482.0500)\n" +
                "-- (701.2770,6482.8600) -- (704.5000,6483.6600) -- (707.7190,6482.8600) -- (710.1370,6482.0500) -- (712.5550,6479.6400)\n" +
                "-- (714.1680,6477.2300) -- (719.7890,6482.0500) -- (723.0350,6482.8600) -- (725.4450,6483.6600) -- (730.2660,6482.8600)\n" +
                "-- (731.8750,6481.2500) -- (733.4800,6480.4500) -- (735.9220,6476.4300) -- (735.9220,6446.6900);\n" +
                "\\path[fill=black,nonzero rule] (759.2850,6487.6800) -- (747.2030,6487.6800) -- (747.2030,6495.7200) -- (759.2850,6495.7200)\n" +
                "-- (759.2850,6487.6800) -- cycle(758.4490,6446.6900) -- (747.2030,6446.6900) -- (747.2030,6482.0500) -- (758.4490,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (783.4220,6446.6900) -- (777.7970,6446.6900) -- (775.3870,6447.5000) -- (773.7810,6449.1000)\n" +
                "-- (772.1720,6450.7100) -- (771.3400,6452.3200) -- (770.5350,6457.9500) -- (770.5350,6474.8200) -- (766.5160,6474.8200)\n" +
                "-- (766.5160,6482.0500) -- (770.5350,6482.0500) -- (770.5350,6492.5000) -- (781.8160,6492.5000) -- (781.8160,6482.0500)\n" +
                "-- (792.2930,6482.0500) -- (792.2930,6474.8200) -- (781.8160,6474.8200) -- (781.8160,6458.7500) -- (782.6170,6456.3400)\n" +
                "-- (784.2270,6454.7300) -- (787.4690,6453.9300) -- (789.0780,6453.9300) -- (791.4880,6454.7300) -- (792.2930,6454.7300)\n" +
                "-- (792.2930,6447.5000) -- (788.2730,6446.6900) -- (783.4220,6446.6900);\n" +
                "\\path[fill=black,nonzero rule] (850.3010,6446.6900) -- (819.6720,6446.6900) -- (819.6720,6453.9300) -- (836.6090,6474.0200)\n" +
                "-- (820.4770,6474.0200) -- (820.4770,6482.0500) -- (850.3010,6482.0500) -- (850.3010,6474.8200) -- (832.5590,6455.5300)\n" +
                "-- (850.3010,6455.5300);\n" +
                "\\path[fill=black,nonzero rule] (892.1760,6446.6900) -- (880.8910,6446.6900) -- (880.8910,6450.7100) -- (875.2660,6447.5000)\n" +
                "-- (872.8240,6445.8900) -- (869.6090,6445.8900) -- (864.7930,6446.6900) -- (863.1840,6447.5000) -- (861.5740,6449.1000)\n" +
                "-- (860.7420,6450.7100) -- (859.1330,6453.1200) -- (858.3320,6459.5500) -- (858.3320,6482.0500) -- (869.6090,6482.0500)\n" +
                "-- (869.6090,6460.3600) -- (870.4180,6457.1400) -- (872.0230,6455.5300) -- (875.2660,6454.7300) -- (877.6760,6455.5300)\n" +
                "-- (880.8910,6457.1400) -- (880.8910,6482.0500) -- (892.1760,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (938.8980,6446.6900) -- (925.2070,6446.6900) -- (916.3400,6461.9600) -- (914.7340,6460.3600)\n" +
                "-- (914.7340,6446.6900) -- (903.4490,6446.6900) -- (903.4490,6495.7200) -- (914.7340,6495.7200) -- (914.7340,6468.3900)\n" +
                "-- (925.2070,6482.0500) -- (938.0980,6482.0500) -- (925.2070,6466.7900);\n" +
                "\\path[fill=black,nonzero rule] (978.3670,6446.6900) -- (967.0820,6446.6900) -- (967.0820,6450.7100) -- (962.2340,6447.5000)\n" +
                "-- (959.0160,6445.8900) -- (956.6090,6445.8900) -- (951.7810,6446.6900) -- (949.3400,6447.5000) -- (947.7340,6449.1000)\n" +
                "-- (946.9340,6450.7100) -- (946.1330,6453.1200) -- (945.3240,6459.5500) -- (945.3240,6482.0500) -- (955.8010,6482.0500)\n" +
                "-- (955.8010,6464.3800) -- (956.6090,6460.3600) -- (956.6090,6457.1400) -- (958.2150,6455.5300) -- (961.4260,6454.7300)\n" +
                "-- (963.8670,6455.5300) -- (967.0820,6457.1400) -- (967.0820,6482.0500) -- (978.3670,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (1022.6500,6446.6900) -- (1012.1800,6446.6900) -- (1012.1800,6464.3800) -- (1011.3700,6469.2000)\n" +
                "-- (1011.3700,6471.6100) -- (1009.7600,6474.0200) -- (1004.1300,6474.0200) -- (1000.9300,6472.4100) -- (1000.9300,6446.6900)\n" +
                "-- (989.6410,6446.6900) -- (989.6410,6482.0500) -- (1000.9300,6482.0500) -- (1000.9300,6478.8400) -- (1005.7400,6482.0500)\n" +
                "-- (1008.9600,6482.8600) -- (1012.1800,6483.6600) -- (1016.2100,6482.8600) -- (1018.6300,6481.2500) -- (1020.2400,6479.6400)\n" +
                "-- (1021.0400,6478.0400) -- (1021.8400,6475.6300) -- (1022.6500,6470.0000);\n" +
                "\\path[fill=black,nonzero rule] (1056.4900,6487.6800) -- (1054.0700,6487.6800) -- (1051.6700,6488.4800) -- (1048.4300,6487.6800)\n" +
                "-- (1046.8200,6486.8800) -- (1046.0100,6485.2700) -- (1046.0100,6482.0500) -- (1054.0700,6482.0500) -- (1054.0700,6474.8200)\n" +
                "-- (1046.0100,6474.8200) -- (1046.0100,6446.6900) -- (1034.7300,6446.6900) -- (1034.7300,6474.8200) -- (1030.7100,6474.8200)\n" +
                "-- (1030.7100,6482.0500) -- (1034.7300,6482.0500) -- (1034.7300,6482.8600) -- (1035.5300,6489.2900) -- (1037.1400,6490.8900)\n" +
                "-- (1038.7800,6493.3100) -- (1040.3800,6494.1100) -- (1042.8000,6495.7200) -- (1048.4300,6496.5200) -- (1053.2700,6495.7200)\n" +
                "-- (1056.4900,6495.7200);\n" +
                "\\path[fill=black,nonzero rule] (1075.8000,6446.6900) -- (1069.3800,6446.6900) -- (1067.7700,6447.5000) -- (1065.3600,6449.1000)\n" +
                "-- (1064.5500,6450.7100) -- (1063.7100,6452.3200) -- (1062.9200,6457.9500) -- (1062.9200,6474.8200) -- (1058.0900,6474.8200)\n" +
                "-- (1058.0900,6482.0500) -- (1062.9200,6482.0500) -- (1062.9200,6492.5000) -- (1073.3900,6492.5000) -- (1073.3900,6482.0500)\n" +
                "-- (1083.8700,6482.0500) -- (1083.8700,6474.8200) -- (1073.3900,6474.8200) -- (1073.3900,6458.7500) -- (1074.1900,6456.3400)\n" +
                "-- (1075.8000,6454.7300) -- (1079.0500,6453.9300) -- (1081.4600,6453.9300) -- (1083.0700,6454.7300) -- (1083.8700,6454.7300)\n" +
                "-- (1083.8700,6447.5000) -- (1080.6600,6446.6900) -- (1075.8000,6446.6900);\n" +
                "\\path[fill=colx,nonzero rule] (781.0120,6562.0200) -- (1073.3900,6562.0200) .. controls (1082.0700,6562.0200) and (1089.1100,6555.0100)\n" +
                ".. (1089.1100,6546.3500) .. controls (1089.1100,6537.7000) and (1082.0700,6530.6800) .. (1073.3900,6530.6800) -- (781.0120,6530.6800)\n" +
                ".. controls (772.3320,6530.6800) and (765.2970,6537.7000) .. (765.2970,6546.3500) .. controls (765.2970,6555.0100) and (772.3320,6562.0200)\n" +
                ".. (781.0120,6562.0200);\n" +
                "\\path[fill=colx,nonzero rule] (816.4570,6603.4100) -- (1065.3600,6603.4100) .. controls (1072.4600,6603.4100) and (1078.2400,6597.6600)\n" +
                ".. (1078.2400,6590.5500) .. controls (1078.2400,6583.4500) and (1072.4600,6577.7000) .. (1065.3600,6577.7000) -- (816.4570,6577.7000)\n" +
                ".. controls (809.3550,6577.7000) and (803.5700,6583.4500) .. (803.5700,6590.5500) .. controls (803.5700,6597.6600) and (809.3550,6603.4100)\n" +
                ".. (816.4570,6603.4100);\n" +
                "\\path[fill=colx,nonzero rule] (853.5080,6639.5800) -- (1067.7700,6639.5800) .. controls (1073.5500,6639.5800) and (1078.2400,6634.9000)\n" +
                ".. (1078.2400,6629.1300) .. controls (1078.2400,6623.3600) and (1073.5500,6618.6800) .. (1067.7700,6618.6800) -- (853.5080,6618.6800)\n" +
                ".. controls (847.7230,6618.6800) and (843.0310,6623.3600) .. (843.0310,6629.1300) .. controls (843.0310,6634.9000) and (847.7230,6639.5800)\n" +
                ".. (853.5080,6639.5800);\n" +
                "\\path[fill=colx,nonzero rule] (896.1910,6668.5200) -- (1079.8500,6668.5200) .. controls (1083.8300,6668.5200) and (1087.0800,6665.2800)\n" +
                ".. (1087.0800,6661.2900) .. controls (1087.0800,6657.2900) and (1083.8300,6654.0500) .. (1079.8500,6654.0500) -- (896.1910,6654.0500)\n" +
                ".. controls (892.2070,6654.0500) and (888.9570,6657.2900) .. (888.9570,6661.2900) .. controls (888.9570,6665.2800) and (892.2070,6668.5200)\n" +
                ".. (896.1910,6668.5200);\n" +
                "\\path[fill=colx,nonzero rule] (934.0510,6693.8300) -- (1093.5400,6693.8300) .. controls (1096.8800,6693.8300) and (1099.5800,6691.1300)\n" +
                ".. (1099.5800,6687.8000) .. controls (1099.5800,6684.4800) and (1096.8800,6681.7800) .. (1093.5400,6681.7800) -- (934.0510,6681.7800)\n" +
                ".. controls (930.7070,6681.7800) and (928.0080,6684.4800) .. (928.0080,6687.8000) .. controls (928.0080,6691.1300) and (930.7070,6693.8300)\n" +
                ".. (934.0510,6693.8300);\n" +
                "\\path[fill=black,nonzero rule] (393.5940,6527.8700) -- (393.5940,6736.8300) -- (452.3910,6736.8300) -- (452.3910,6670.1300)\n" +
                "-- (459.6410,6674.1400) -- (467.6910,6678.1600) -- (474.9410,6679.7700) -- (483.8050,6680.5700) -- (493.4690,6679.7700)\n" +
                "-- (503.1330,6677.3600) -- (507.9690,6675.7500) -- (511.9920,6673.3400) -- (516.8280,6670.1300) -- (520.0510,6666.9100)\n" +
                "-- (524.0780,6662.8900) -- (527.2970,6658.0700) -- (530.5200,6653.2400) -- (532.9380,6647.6200) -- (534.5470,6641.1900)\n" +
                "-- (536.1560,6633.9600) -- (536.9650,6625.9200) -- (536.9650,6527.8700) -- (477.3590,6527.8700) -- (477.3590,6608.2300)\n" +
                "-- (476.5550,6616.2700) -- (475.7500,6619.4900) -- (474.1410,6622.7000) -- (472.5270,6624.3100) -- (470.9180,6625.9200)\n" +
                "-- (467.6910,6626.7200) -- (465.2810,6627.5300) -- (462.0550,6626.7200) -- (459.6410,6625.9200) -- (458.0310,6624.3100)\n" +
                "-- (455.6130,6622.7000) -- (454.8050,6619.4900) -- (454.0040,6616.2700) -- (453.1950,6608.2300) -- (453.1950,6527.8700);\n" +
                "\\path[fill=black,nonzero rule] (641.6720,6625.9200) -- (609.4570,6625.9200) -- (609.4570,6592.9700) -- (610.2620,6588.9500)\n" +
                "-- (611.8710,6584.9300) -- (613.4800,6581.7100) -- (616.7070,6580.1100) -- (619.9260,6578.5000) -- (623.9570,6577.7000)\n" +
                "-- (641.6720,6577.7000) -- (641.6720,6527.8700) -- (605.4300,6527.8700) -- (593.3440,6529.4800) -- (587.7070,6530.2800)\n" +
                "-- (582.8750,6531.8800) -- (578.0430,6533.4900) -- (573.2110,6535.9000) -- (569.1800,6539.1200) -- (565.1560,6542.3300)\n" +
                "-- (561.9340,6546.3500) -- (558.7110,6551.1800) -- (556.2930,6556.0000) -- (553.8790,6561.6300) -- (552.2700,6567.2500)\n" +
                "-- (550.6560,6574.4800) -- (549.8520,6581.7100) -- (549.8520,6736.8300) -- (609.4570,6736.8300) -- (609.4570,6677.3600)\n" +
                "-- (641.6720,6677.3600);\n" +
                "\\path[fill=black,nonzero rule] (661.8090,6527.8700) -- (721.4145,6527.8700) -- (721.4145,6736.8350) -- (661.8090,6736.8350)\n" +
                "-- (661.8090,6527.8700) -- cycle;\n" +
                "\\end{scope}\n" +
                "\n" +
                "% Beschriftung:\n" +
                "% -------------\n" +
                "\\node [yshift=2.0mm] at ($(a15)!0.5!(d15|-lo)$) {\\fontbigbold\\vphantom{(}\\schule};\n" +
                "\\node [yshift=-3.0mm] at ($(a15)!0.5!(d15|-lo)$) {\\fontbigbold\\vphantom{(}Reife- und Diplompr\\\"ufung};\n" +
                "\\node at ($(l14)!0.5!(b15)$) {\\fontsmall\\vphantom{(}Pr\\\"ufungsgebiet};\n" +
                "\\node at ($(b11|-l12)!0.5!(c11|-l13)$) {\\fontsmall\\vphantom{(}Beisitzer/in bzw.~2.~Pr\\\"ufer/in};\n" +
                "\\node at ($(b15)!0.5!(c15|-l14)$) {\\fontsmall\\vphantom{(}Pr\\\"ufer/in};\n" +
                "\\node at ($(c15)!0.5!(e15|-l14)$) {\\fontsmall\\vphantom{(}Kandidat/Kandidatin};\n" +
                "\\node [right] at ($(l13-|c11)!0.5!(l12-|c11)$) {\\fontsmall\\vphantom{(}Jahrgang};\n" +
                "\\node [right] at ($(l12-|c11)!0.5!(l11-|c11)$) {\\fontsmall\\vphantom{(}Datum};\n" +
                "\\node [below right] at (d15|-lo) {\\fontsmall\\vphantom{(}Pr\\\"ufung Nr.};\n" +
                "\\node at ($(l12)!0.5!(l111)$) {\\fontsmall\\vphantom{(}D$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l111)!0.5!(l112|-l12)$) {\\fontsmall\\vphantom{(}E$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l112)!0.5!(l113|-l12)$) {\\fontsmall\\vphantom{(}SF$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l113)!0.5!(l114|-l12)$) {\\fontsmall\\vphantom{(}WF$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l114)!0.5!(l115|-l12)$) {\\fontsmall\\vphantom{(}KP$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l115)!0.5!(b11|-l12)$) {\\fontsmall\\vphantom{(}LFS$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node [below] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall\\vphantom{(}Termin$^{\\hbox{\\fonttiny 2)}}$};\n" +
                "\\node [below,yshift=-6mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 1~(H)};\n" +
                "\\node [below,yshift=-11mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 2~(W)};\n" +
                "\\node [below,yshift=-16mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 3~(W)};\n" +
                "\\node [below,yshift=-21mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 4~(W)};\n" +
                "\\node [below right] at (l11) {\\fontnormal Themenbereich};\n" +
                "\\node [below right] at (l10) {\\fontnormal Aufgabenstellung};\n" +
                "\\node at ($(l8)!0.5!(l9-|ru)$) {\\fontnormal\\vphantom{(}Vorbereitungs- und Pr\\\"ufungszeiten};\n" +
                "\\node at ($(l7)!0.5!(l8-|a7)$) {\\fontverysmall\\vphantom{(}Beginn der Vorbereitung};\n" +
                "\\node at ($(l7-|b7)!0.5!(l8-|c7)$) {\\fontverysmall\\vphantom{(}Beginn der Pr\\\"ufung};\n" +
                "\\node at ($(l7-|d7)!0.5!(l8-|e7)$) {\\fontverysmall\\vphantom{(}Ende der Pr\\\"ufung};\n" +
                "\\node at ($(l6-|ru)!0.5!(e7)$) {\\fontsmall\\vphantom{(}Unterschriften};\n" +
                "\\node at ($(l6)!0.5!(e7)$) {\\fontbold\\vphantom{(}Beurteilung};\n" +
                "\\node [right,yshift=3mm] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}1)\n" +
                "      Zutreffendes ankreuzen! D -- Deutsch, E -- Englisch,\n" +
                "      SF -- Schwerpunktfach, WF -- Wahlfach, KP -- Kompensationspr\\\"ufung,\n" +
                "      LFS -- Fachpr\\\"ufung in lebender Fremdsprache abgelegt};\n" +
                "\\node [right] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}2) Angabe des Termins\n" +
                "      bezogen auf die Kandidatin/den Kandidaten: 1~(H)\\dots\\ Haupttermin,\n" +
                "      2~(W), 3~(W), 4~(W) \\dots\\ Wiederholungstermine --- Zutreffendes ankreuzen!};\n" +
                "\\node [right,yshift=-3mm] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}F\\\"ur eine\n" +
                "      Beurteilung mit \\glqq Nicht gen\\\"ugend\\grqq\\ ist die Begr\\\"undung auch\n" +
                "      im Pr\\\"ufungskatalog einzutragen!};\n" +
                "\\node [right] at ($(lu)!0.5!(l1)$) {\\fontsmall\\vphantom{(}Dokumentversion: Letto (\\LaTeX)};\n" +
                "\\node [below right] at (l3) {\\fontsmall Anmerkungen/Begr\\\"undungen};\n" +
                "\\node [below right] at (l6-|e7) {\\fontsmall Pr\\\"ufer/Pr\\\"uferin};\n" +
                "\\node [below right] at (l3-|e7) {\\fontsmall Vorsitzende/r};\n" +
                "\\node [below right] at (l4) {\\fontsmall M\\\"undliche Pr\\\"ufung};\n" +
                "\\node [below right] at (l4-|a3) {\\fontsmall Gesamtbeurteilung der Klausurpr\\\"ufung};\n" +
                "\\node [below right] at (l4-|e7) {\\fontsmall Beisitzende/r};\n" +
                "\\node [below right] at (l6) {\\fontsmall Beurteilungsantrag (in Worten)};\n" +
                "\\node at ($(l4)!0.5!(l5-|e7)$) {\\fontsmall\\vphantom{(} Beurteilungsantrag -- Kompensationspr\\\"ufung};\n" +
                "\n" +
                "% Ausfuellen:\n" +
                "% -----------\n" +
                "\\node at ($(l14)!0.5!(l12-|b15)$) {\\fontbold\\vphantom{(}\\pruefungsgebiet};\n" +
                "\\node at ($(l14-|b15)!0.5!(l13-|c15)$) {\\fontbold\\vphantom{(}\\pruefer};\n" +
                "\\node at ($(l12-|b15)!0.5!(l11-|c15)$) {\\fontbold\\vphantom{(}\\beisitzer};\n" +
                "% \\node at ($(l14-|c15)!0.5!(l13-|e15)$) {\\fontbold\\vphantom{(}\\kandidat};\n" +
                "\\node at ($(l13-|c15)!0.5!(l12-|e15)$) {\\fontbold\\vphantom{(}\\jahrgang};\n" +
                "\\node at ($(l12-|c15)!0.5!(l11-|e15)$) {\\fontbold\\vphantom{(}\\datum};\n" +
                "\\node at ($(l10)!0.5!(l11-|ro)$) {\\fontbold\\vphantom{(}\\themenbereich};\n" +
                "\\ifx\\kategorie\\katD\\draw [w1] ($(l12)!0.5!(l111)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katE\\draw [w1] ($(l111)!0.5!(l112|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katSF\\draw [w1] ($(l112)!0.5!(l113|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katWF\\draw [w1] ($(l113)!0.5!(l114|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katKP\\draw [w1] ($(l114)!0.5!(l115|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katLFS\\draw [w1] ($(l115)!0.5!(b11|-l12)$) ++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifnum\\termin=1\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-8.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifnum\\termin=2\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-13.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifnum\\termin=3\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-18.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifnum\\termin=4\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-23.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\node [below right] at ($(l10)+(5mm,-8mm)$) {\\parbox{170mm}{#1}};\n" +
                "\\end{tikzpicture}}\n" +
                "% ------------------------------------------------------------------------\n" +
                "\n" +
                "\n" +
                "%--------------------------------------------------------------------------------------------------------------------------------------------------\n" +
                "% ------------------------------- XYZ.sty\n" +
                "%--------------------------------------------------------------------------------------------------------------------------------------------------\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Tabulatoraehnliche Umgebung (aus KOMA)                             1.7.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\newenvironment{tabulator}[2][]\n" +
                "               {\\def\\sc@septext{#1}\n" +
                "                \\list{}{\\settowidth{\\labelwidth}{#2#1}\n" +
                "                        \\leftmargin\\labelwidth \\advance\\leftmargin by \\labelsep\n" +
                "                        \\let\\makelabel\\tabulatorlabel}}\n" +
                "               {\\endlist}\n" +
                "\\newenvironment{Zerotabulator}[2][]\n" +
                "               {\\def\\sc@septext{#1}\n" +
                "                \\list{}{\\topsep0pt\\itemsep0pt\\parsep0pt\\settowidth{\\labelwidth}{#2#1}\n" +
                "                        \\leftmargin\\labelwidth \\advance\\leftmargin by \\labelsep\n" +
                "                        \\let\\makelabel\\tabulatorlabel}}\n" +
                "               {\\endlist}\n" +
                "\\newcommand\\tabulatorlabel[1]{#1\\hfil\\sc@septext}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Zentriert hervorheben                                             30.6.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\def\\Emph#1{\\par\\medskip\\centerline{\\large\\bfseries#1}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Description Umgebung ohne Leerraum zwischen den Items              3.3.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\makeatletter\n" +
                "\\newenvironment{zerodescription}\n" +
                "   {\\list{}{\\topsep0pt\\itemsep0pt\\topsep0pt\\parsep0pt\\labelwidth\\z@%\n" +
                "   \\itemindent-\\leftmargin\\let\\makelabel\\descriptionlabel}}{\\endlist}\n" +
                "\\newenvironment{Zerodescription}\n" +
                "   {\\list{}{\\topsep0pt\\itemsep0pt\\parsep0pt\\labelwidth\\z@%\n" +
                "   \\itemindent-\\leftmargin\\let\\makelabel\\descriptionlabel}}{\\endlist}\n" +
                "\\makeatother\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Enumerate Umgebung ohne Leerraum zwischen den Items                3.3.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\makeatletter\n" +
                "\\newenvironment{zeroenumerate}\n" +
                "   {\\begin{list}{\\arabic{enumi}.}{\\usecounter{enumi}\\parsep0pt\\topsep0pt\\itemsep0pt}}\n" +
                "   {\\end{list}}\n" +
                "\\newenvironment{Zeroenumerate}\n" +
                "   {\\begin{list}{\\arabic{enumi}.}{\\usecounter{enumi}\\parsep0pt\\itemsep0pt}}\n" +
                "   {\\end{list}}\n" +
                "\\makeatother\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Itemize Umgebung ohne Leerraum zwischen den Items                 27.6.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\makeatletter\n" +
                "\\newenvironment{zeroitemize}\n" +
                "   {\\begin{list}{$\\bullet$}{\\parsep0pt\\topsep0pt\\itemsep0pt}}\n" +
                "   {\\end{list}}\n" +
                "\\newenvironment{Zeroitemize}\n" +
                "   {\\begin{list}{$\\bullet$}{\\parsep0pt\\itemsep0pt}}\n" +
                "   {\\end{list}}\n" +
                "\\makeatother\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Markierung mit kleinen Boxen                                     30.12.1995\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\def\\xbbox{{\\setbox0\\hbox{x}\\rule{\\ht0}{\\ht0}}}\n" +
                "\\def\\Xbbox{{\\setbox0\\hbox{X}\\rule{\\ht0}{\\ht0}}}\n" +
                "\\def\\xwbox{{\\fboxsep0pt\\setbox0\\hbox{x}\\dimen0\\ht0\\advance\n" +
                "    \\dimen0by2\\fboxrule\\framebox[\\dimen0]{\\phantom x}}}\n" +
                "\\def\\Xwbox{{\\fboxsep0pt\\setbox0\\hbox{X}\\dimen0\\ht0\\advance\n" +
                "    \\dimen0by2\\fboxrule\\framebox[\\dimen0]{\\phantom X}}}\n" +
                "\\def\\xgbox{{\\fboxsep0pt\\setbox1\\hbox{x}\\dimen1\\ht1\\advance\\dimen1by2\\fboxrule\n" +
                "    \\leavevmode\\psboxit{box 0.6 setgray fill}{\\framebox[\\dimen1]{\\phantom x}}}}\n" +
                "\\def\\Xgbox{{\\fboxsep0pt\\setbox1\\hbox{X}\\dimen1\\ht1\\advance\\dimen1by2\\fboxrule\n" +
                "    \\leavevmode\\psboxit{box 0.6 setgray fill}{\\framebox[\\dimen1]{\\phantom X}}}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Ueberschrift (dreiteilig: links,Mitte,rechts; mit zwei Querbalken) 7.11.94\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\long\\def\\header#1#2#3{\\par\\hrule\\smallskip{\\large\\bf\n" +
                "         \\hbox to\\textwidth{\\rlap{#1}\\hfill{#2}\\hfill\\llap{#3}}}\n" +
                "         \\smallskip\\hrule\\par\\bigskip}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Einbinden von PCX-Bildern:\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\def\\pcxget#1#2#3#4#5{\\hbox to #2{\\hskip#3%   zum Einbinden von PCX-Files\n" +
                "\\vbox to #4{\\vskip#5\\special{em:graph #1}\\vss}\\hss}}\n" +
                "\\def\\pcx#1#2#3#4#5%  Einlesen von PCX-Files, XYZ,15.10.1993\n" +
                "{\\parbox{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n" +
                "\\vspace{-#5}\\vspace{#4}}}\n" +
                "\\def\\pcxt#1#2#3#4#5%  Einlesen von PCX-Files, XYZ,15.10.1993\n" +
                "{\\parbox[t]{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n" +
                "\\vspace{-#5}\\vspace{#4}}}\n" +
                "\\def\\pcxb#1#2#3#4#5%  Einlesen von PCX-Files, XYZ,15.10.1993\n" +
                "{\\parbox[b]{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n" +
                "\\vspace{-#5}\\vspace{#4}}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Positionierung von Texten:\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\n" +
                "\\newbox\\insertbox\n" +
                "\\long\\def\\position#1#2#3{{\\global\\setbox\\insertbox\\hbox{#3}\\unskip%\n" +
                "\\hskip#2\\makebox[0pt][l]{%\n" +
                "\\vtop to0pt{\\vskip#1\\vskip-\\ht\\insertbox\\copy\\insertbox\\vss}}%\n" +
                "\\unskip\\hskip-#2}}%\n" +
                "\\long\\def\\positionc#1#2#3{{\\global\\setbox\\insertbox\\hbox{#3}\\unskip%\n" +
                "\\hskip#2\\makebox[0pt][c]{%\n" +
                "\\vtop to0pt{\\vskip#1\\vskip-\\ht\\insertbox\\copy\\insertbox\\vss}}%\n" +
                "\\unskip\\hskip-#2}}%\n" +
                "\\def\\xposition#1#2{\\makebox[0mm][l]{\\hskip#1#2}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Beschriften von 70x73mm Etiketten\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\n" +
                "\\newdimen\\ypos\\newdimen\\xpos\n" +
                "\\long\\def\\Label#1#2#3{%\n" +
                "   \\ypos37.125mm\\multiply\\ypos by#1\\advance\\ypos by -37.125mm\n" +
                "   \\xpos70.000mm\\multiply\\xpos by#2\\advance\\xpos by -70.000mm\n" +
                "   \\advance\\ypos by21.00mm\\advance\\xpos by 5mm\n" +
                "   \\position{\\ypos}{\\xpos}{$\\vcenter{\n" +
                "   \\begin{minipage}{60mm}#3\\end{minipage}}$}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Diverse Definitionen:\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\n" +
                "% Schleife als \\long\\def:\n" +
                "\\long\\def\\LOOP#1\\repeat{\\long\\def\\iterate{#1\\relax\\expandafter\\iterate\\fi}%\n" +
                "\\iterate\\let\\iterate\\relax}\n" +
                "\n" +
                "\\def\\topfraction{1}\n" +
                "\\def\\bottomfraction{1}\n" +
                "\\def\\textfraction{0}\n" +
                "\n" +
                "\\def\\circled#1{\\bigcirc\\mkern-9mu\\hbox to 0pt{\\footnotesize\\hss#1\\hss}\\mkern9mu}\n" +
                "\\def\\1{} % macht gar nichts,dient nur zum Einfuegen vom \\index-Befehl\n" +
                "\\def\\2{} % macht gar nichts,dient nur zum Einfuegen vom \\index-Befehl\n" +
                "\n" +
                "\\def\\eq{&\\!\\!\\!\\!=\\!\\!\\!\\!&}\n" +
                "\\def\\nn{\\nonumber}\n" +
                "\\def\\MM{\\mbox{}}\n" +
                "\\def\\LL{{\\cal L}}\n" +
                "\\def\\unit#1{\\>{\\rm #1}}\n" +
                "\\def\\formelbox#1{\\fbox{$\\DD{\\VV\\quad#1\\quad}$}}\n" +
                "\\def\\promille{\\,\\, ^{\\rm o}\\mkern-1\\thinmuskip/_{\\mkern-1\\thinmuskip\\rm oo}}\n" +
                "\\def\\entspricht{=^{\\mkern-4.8\\thinmuskip^\\wedge}}\n" +
                "\\def\\eff{_{\\rm eff}}\n" +
                "\\def\\d{{\\rm d}}\n" +
                "\\def\\dd{\\,{\\rm d}}\n" +
                "\\def\\VERT{\\mathclose{\\,\\V{\\int}\\vrule\\,}}\n" +
                "\n" +
                "\\def\\bmatrix#1{\\left[\\matrix{#1}\\right]}\n" +
                "\\def\\UB#1#2{\\mathinner{\\underbrace{#1}_{#2}}}\n" +
                "\\def\\OB#1#2{\\mathinner{\\overbrace{#1}_{#2}}}\n" +
                "\n" +
                "\\def\\UU#1{\\underline{#1}}\n" +
                "\\def\\UUU#1{\\underline{\\underline{#1}}}\n" +
                "\\def\\TT#1{{\\textstyle{#1}}}\n" +
                "\\def\\DD#1{{\\displaystyle{#1}}}\n" +
                "\\def\\SS#1{{\\scriptstyle{#1}}}\n" +
                "\\def\\SSS#1{{\\scriptscriptstyle{#1}}}\n" +
                "\\def\\VV{\\vphantom{{(\\over(}}}\n" +
                "\\def\\H#1{{\\hphantom{#1}}}\n" +
                "\\def\\V#1{{\\vphantom{#1}}}\n" +
                "\n" +
                "\\def\\N{\\noalign{\\smallskip}}\n" +
                "\\def\\NN{\\noalign{\\medskip}}\n" +
                "\\def\\NNN{\\noalign{\\bigskip}}\n" +
                "\n" +
                "\\def\\Re{\\mathop{\\rm Re}\\nolimits}\n" +
                "\\def\\Im{\\mathop{\\rm Im}\\nolimits}\n" +
                "\\def\\e#1{\\mathinner{\\mathop{\\rm e}^{#1}\\nolimits}}\n" +
                "\\def\\arg{\\mathop{\\rm arg}\\nolimits}\n" +
                "\n" +
                "\\let\\theta=\\vartheta\n" +
                "\\let\\epsilon=\\varepsilon\n" +
                "\\let\\phi=\\varphi\n" +
                "\n" +
                "\\def\\symboltable{%\n" +
                "\\begin{tabular}{|c||c|c|c|c|c|c|c|c|c|c|}\n" +
                "\\hline &$0$&$1$&$2$&$3$&$4$&$5$&$6$&$7$&$8$&$9$ \\\\\\hline\\hline\n" +
                "$000$&\\symbol{000} &\\symbol{001} &\\symbol{002} &\\symbol{003} &\\symbol{004} &\\symbol{005} &\\symbol{006} &\\symbol{007} &\\symbol{008} &\\symbol{009} \\\\ \\hline\n" +
                "$010$&\\symbol{010} &\\symbol{011} &\\symbol{012} &\\symbol{013} &\\symbol{014} &\\symbol{015} &\\symbol{016} &\\symbol{017} &\\symbol{018} &\\symbol{019} \\\\ \\hline\n" +
                "$020$&\\symbol{020} &\\symbol{021} &\\symbol{022} &\\symbol{023} &\\symbol{024} &\\symbol{025} &\\symbol{026} &\\symbol{027} &\\symbol{028} &\\symbol{029} \\\\ \\hline\n" +
                "$030$&\\symbol{030} &\\symbol{031} &\\symbol{032} &\\symbol{033} &\\symbol{034} &\\symbol{035} &\\symbol{036} &\\symbol{037} &\\symbol{038} &\\symbol{039} \\\\ \\hline\n" +
                "$040$&\\symbol{040} &\\symbol{041} &\\symbol{042} &\\symbol{043} &\\symbol{044} &\\symbol{045} &\\symbol{046} &\\symbol{047} &\\symbol{048} &\\symbol{049} \\\\ \\hline\n" +
                "$050$&\\symbol{050} &\\symbol{051} &\\symbol{052} &\\symbol{053} &\\symbol{054} &\\symbol{055} &\\symbol{056} &\\symbol{057} &\\symbol{058} &\\symbol{059} \\\\ \\hline\n" +
                "$060$&\\symbol{060} &\\symbol{061} &\\symbol{062} &\\symbol{063} &\\symbol{064} &\\symbol{065} &\\symbol{066} &\\symbol{067} &\\symbol{068} &\\symbol{069} \\\\ \\hline\n" +
                "$070$&\\symbol{070} &\\symbol{071} &\\symbol{072} &\\symbol{073} &\\symbol{074} &\\symbol{075} &\\symbol{076} &\\symbol{077} &\\symbol{078} &\\symbol{079} \\\\ \\hline\n" +
                "$080$&\\symbol{080} &\\symbol{081} &\\symbol{082} &\\symbol{083} &\\symbol{084} &\\symbol{085} &\\symbol{086} &\\symbol{087} &\\symbol{088} &\\symbol{089} \\\\ \\hline\n" +
                "$090$&\\symbol{090} &\\symbol{091} &\\symbol{092} &\\symbol{093} &\\symbol{094} &\\symbol{095} &\\symbol{096} &\\symbol{097} &\\symbol{098} &\\symbol{099} \\\\ \\hline\n" +
                "$100$&\\symbol{100} &\\symbol{101} &\\symbol{102} &\\symbol{103} &\\symbol{104} &\\symbol{105} &\\symbol{106} &\\symbol{107} &\\symbol{108} &\\symbol{109} \\\\ \\hline\n" +
                "$110$&\\symbol{110} &\\symbol{111} &\\symbol{112} &\\symbol{113} &\\symbol{114} &\\symbol{115} &\\symbol{116} &\\symbol{117} &\\symbol{118} &\\symbol{119} \\\\ \\hline\n" +
                "$120$&\\symbol{120} &\\symbol{121} &\\symbol{122} &\\symbol{123} &\\symbol{124} &\\symbol{125} &\\symbol{126} &\\symbol{127} &\\symbol{128} &\\symbol{129} \\\\ \\hline\n" +
                "$130$&\\symbol{130} &\\symbol{131} &\\symbol{132} &\\symbol{133} &\\symbol{134} &\\symbol{135} &\\symbol{136} &\\symbol{137} &\\symbol{138} &\\symbol{139} \\\\ \\hline\n" +
                "$140$&\\symbol{140} &\\symbol{141} &\\symbol{142} &\\symbol{143} &\\symbol{144} &\\symbol{145} &\\symbol{146} &\\symbol{147} &\\symbol{148} &\\symbol{149} \\\\ \\hline\n" +
                "$150$&\\symbol{150} &\\symbol{151} &\\symbol{152} &\\symbol{153} &\\symbol{154} &\\symbol{155} &\\symbol{156} &\\symbol{157} &\\symbol{158} &\\symbol{159} \\\\ \\hline\n" +
                "$160$&\\symbol{160} &\\symbol{161} &\\symbol{162} &\\symbol{163} &\\symbol{164} &\\symbol{165} &\\symbol{166} &\\symbol{167} &\\symbol{168} &\\symbol{169} \\\\ \\hline\n" +
                "$170$&\\symbol{170} &\\symbol{171} &\\symbol{172} &\\symbol{173} &\\symbol{174} &\\symbol{175} &\\symbol{176} &\\symbol{177} &\\symbol{178} &\\symbol{179} \\\\ \\hline\n" +
                "$180$&\\symbol{180} &\\symbol{181} &\\symbol{182} &\\symbol{183} &\\symbol{184} &\\symbol{185} &\\symbol{186} &\\symbol{187} &\\symbol{188} &\\symbol{189} \\\\ \\hline\n" +
                "$190$&\\symbol{190} &\\symbol{191} &\\symbol{192} &\\symbol{193} &\\symbol{194} &\\symbol{195} &\\symbol{196} &\\symbol{197} &\\symbol{198} &\\symbol{199} \\\\ \\hline\n" +
                "$200$&\\symbol{200} &\\symbol{201} &\\symbol{202} &\\symbol{203} &\\symbol{204} &\\symbol{205} &\\symbol{206} &\\symbol{207} &\\symbol{208} &\\symbol{209} \\\\ \\hline\n" +
                "$210$&\\symbol{210} &\\symbol{211} &\\symbol{212} &\\symbol{213} &\\symbol{214} &\\symbol{215} &\\symbol{216} &\\symbol{217} &\\symbol{218} &\\symbol{219} \\\\ \\hline\n" +
                "$220$&\\symbol{220} &\\symbol{221} &\\symbol{222} &\\symbol{223} &\\symbol{224} &\\symbol{225} &\\symbol{226} &\\symbol{227} &\\symbol{228} &\\symbol{229} \\\\ \\hline\n" +
                "$230$&\\symbol{230} &\\symbol{231} &\\symbol{232} &\\symbol{233} &\\symbol{234} &\\symbol{235} &\\symbol{236} &\\symbol{237} &\\symbol{238} &\\symbol{239} \\\\ \\hline\n" +
                "$240$&\\symbol{240} &\\symbol{241} &\\symbol{242} &\\symbol{243} &\\symbol{244} &\\symbol{245} &\\symbol{246} &\\symbol{247} &\\symbol{248} &\\symbol{249} \\\\ \\hline\n" +
                "$250$&\\symbol{250} &\\symbol{251} &\\symbol{252} &\\symbol{253} &\\symbol{254} &\\symbol{255} &             &             &             &             \\\\ \\hline\n" +
                "\\end{tabular}\n" +
                "}\n" +
                "\n" +
                "% Cloze-Fragen-Platzhalter\n" +
                "\\def\\clozequestion{\n" +
                "\t\\colorbox{lightyellow}{\\fbox{\\raisebox{25pt}{\\hbox to 30mm{}}}}  % mit Rahmen\n" +
                "\t%\\colorbox{lightyellow}{\\raisebox{25pt}{\\hbox to 30mm{}}}\t     % ohne Rahmen\n" +
                "}\n" +
                "%\\def\\clozequestion{\\rule{30mm}{1pt}}\n" +
                "\n" +
                "%--------------------------------Einstellungen\n" +
                "\\definecolor{lightyellow}{rgb}{1,1,0.8}\n" +
                "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
                "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
                "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
                "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
                "\\pagestyle{empty}\n" +
                "\n" +
                "%------------------------------------------------------------------------------------\n" +
                "\\newcounter{bspnummer}\n" +
                "\\def\\v1{\\smallskip\\par}\n" +
                "\\def\\jpgn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}}\n" +
                "\\def\\jpgd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
                "\\def\\jpgkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage} }\n" +
                "\\def\\jpgm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
                "\\def\\jpggr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg} \\end{minipage} }\n" +
                "\\def\\pdfn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}}\n" +
                "\\def\\pdfd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
                "\\def\\pdfkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage} }\n" +
                "\\def\\pdfm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
                "\\def\\pdfgr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf} \\end{minipage} }\n" +
                "\n" +
                "    %  Punkte Angabe\n" +
                "%-----------------------------------------------------------------------------------\n" +
                "% Gruppe als Parameter\n" +
                "\\def\\testkopf#1{\\begin{tabular}{|p{12mm}|p{14mm}|p{54mm}|p{5mm}|p{25mm}|p{10mm}|p{13mm}|p{25mm}|}\n" +
                "\\hline\n" +
                "Geg.&Klasse&\\Arbeit&Gr.&Name&KatNr&Prozent&Note\\\\\n" +
                "\\hline\n" +
                "\\Gegenstand&\\Klasse&\\Testnummer&#1&&&&\\medskip\\\\\n" +
                "\\hline\n" +
                "\\end{tabular}\\setcounter{bspnummer}{0}\\\\\n" +
                "%\\begin{tabular}{|p{10mm}|p{10mm}|p{138mm}|p{18mm}|}\n" +
                "%\\hline Nr.&Soll&Angabe&Ist\\\\ \\hline \\end{tabular}\\\\\n" +
                "}\n" +
                "%---------------------------------\n" +
                "%Beispielkopf\n" +
                "\\def\\testbsp#1{\\stepcounter{bspnummer}\\begin{tabular}{|p{25mm}|p{25mm}|p{130mm}}\n" +
                "\\hline Bsp. \\the\\value{bspnummer}&Soll: #1& Ist: \\\\\\end{tabular} \\\\\n" +
                "}\n" +
                "%---------------------------------\n" +
                "% -------------------------------- Source - Code - Formatierung----------------\n" +
                "\\newcount\\Sourcenummer\\Sourcenummer=0\n" +
                "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
                "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
                "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
                "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
                "\\lstset{frame=ltrb,framesep=5pt,basicstyle=\\small,breaklines=true,\n" +
                "  keywordstyle=\\ttfamily\\color{OliveGreen},numbers=left,\n" +
                "  identifierstyle=\\ttfamily\\color{CadetBlue}\\bfseries,commentstyle=\\color{Brown},\n" +
                "  stringstyle=\\ttfamily\\color{Orange}}\n" +
                "\\lstset{literate=\n" +
                "    {\u00d6}{{\\\"O}}1\n" +
                "    {\u00c4}{{\\\"A}}1\n" +
                "    {\u00dc}{{\\\"U}}1\n" +
                "    {\u00df}{{\\ss}}1\n" +
                "    {\u00fc}{{\\\"u}}1\n" +
                "    {\u00e4}{{\\\"a}}1\n" +
                "    {\u00f6}{{\\\"o}}1\n" +
                "    {~}{{\\textasciitilde}}1\n" +
                "} \n" +
                "\n" +
                "% ------------------------- Sonderzeichen ------------------------------------\n" +
                "\\def\\bs{$\\backslash$}             \n" +
                "\\def\\lgk{$\\lbrace$}               % Geschwungenen Klammer links\n" +
                "\\def\\rgk{$\\rbrace$}      \n" +
                "\\def\\tild{$\\sim$}                 % Tilde\n" +
                "\\def\\hk{\\textquotesingle}         % einfaches Hochkomma\n" +
                "\\def\\hkb{\\textasciigrave}\t        % einfaches schr\u00e4ges Hochkomma\n" +
                "\\def\\prozent{\\textdiscount}       % Prozentzeichen\n" +
                "\\def\\dach{$^\\wedge$}  \t\n" +
                "\\def\\dollar{\\$}\n" +
                "\\def\\raute{$\\sharp$}\n" +
                "%gr\u00f6\u00dfer  $>$\n" +
                "%kleiner $<$\n" +
                "%senktrechter Strich $\\mid$\n" +
                "%---------------------------------- Pfeile\n" +
                "\\def\\pfeillr{$\\longleftrightarrow$}\n" +
                "\\def\\pfeil{$\\Rightarrow$}\n" +
                "\n" +
                "% ------------------------ Textformatierungen --------------------------------\n" +
                "%---------------------------------- Blickfangpunkte\n" +
                "\\def\\bitem{\\begin{itemize} \\item}\n" +
                "\\def\\eitem{\\end{itemize}}\n" +
                "\\long\\def\\sitem#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}} -& #1 \\end{tabular}\\\\}\n" +
                "%---------------------------------- Einr\u00fccken\n" +
                "\\long\\def\\tab#1{\\makebox[#1\\textwidth][1]{~}}  \n" +
                "\\def\\tabe{\\tab{0.1}}\n" +
                "\\def\\tabm{\\tab{0.3}}\n" +
                "\\def\\cent#1{\\begin{center} #1 \\end{center}}\n" +
                "%----------------------------------------------------\n" +
                "\\long\\def\\mp#1{\\begin{minipage}{0.85\\textwidth} #1 \\end{minipage}}\n" +
                "\\long\\def\\itab#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}}& #1\\\\ \\end{tabular}\\\\}\n" +
                "\n" +
                "\\begin{document}\n", false, false, "Style-Information f\u00fcr Reifepr\u00fcfungsangabe (m\u00fcndlich)", true);
        // The style text is one large literal stored as a TEXT entry. Because init is true, an
        // installation that already has moodle.sty keeps its stored, possibly edited version.
        // Changes to this literal therefore reach only new installations or ones where the entry
        // was deleted. The text defines the PageTest, PageQuestion and PageNormal macros that the
        // DocStart entries call.
        this.set("moodle.sty", "" +
                "\\usepackage{amssymb}\n" +
                "\\usepackage[utf8]{inputenc}\n" +
                "\\usepackage[american,naustrian]{babel}\n" +
                "\\usepackage{makeidx}\n" +
                "\\usepackage{color}\n" +
                "\\usepackage{xcolor}\n" +
                "\\usepackage{listings}\n" +
                "\\usepackage{float}\n" +
                "\\usepackage{latexsym}\n" +
                "\\usepackage{array}\n" +
                "\\usepackage{longtable}\n" +
                "\\usepackage{tabularx}\n" +
                "\\usepackage{textcomp}\n" +
                "\\usepackage{verbatim}\n" +
                "\\usepackage{ifthen}\n" +
                "\\usepackage{hyperref}\n" +
                "\\usepackage{multirow}\n" +
                "\\usepackage{pdfpages}\n" +
                "\\usepackage{marvosym}\n" +
                "\\usepackage{twoopt}\n" +
                "\\usepackage{picinpar}\n" +
                "\\usepackage{graphicx}\n" +
                "\\usepackage{ulem}\n" +
                "\\usepackage{amsmath}\n" +
                "\\usepackage[left]{eurosym}\n" +
                "\\DeclareUnicodeCharacter{20AC}{\\text{\\euro}}\n" +
                "\n" +
                "%-------------------------------- Seitenformatierungen\n" +
                "\\def\\PageTest{\n" +
                "\t\\voffset -10.5mm             \\advance\\voffset        by -20mm\n" +
                "\t\\hoffset -0.5mm\n" +
                "\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -20mm\n" +
                "\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -20mm\n" +
                "\t\\textwidth150mm              \\advance\\textwidth      by  40mm\n" +
                "\t\\textheight640pt             \\advance\\textheight     by  40mm\n" +
                "\t\\parskip3pt plus2pt\n" +
                "\t\\parindent0pt\n" +
                "\t\\pagestyle{empty}\n" +
                "}\n" +
                "\\def\\PageQuestion{\n" +
                "\t\\voffset -10.5mm              \\advance\\voffset        by -10mm\n" +
                "\t\\hoffset -0.5mm\n" +
                "\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -10mm\n" +
                "\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -10mm\n" +
                "\t\\textwidth150mm              \\advance\\textwidth      by  20mm\n" +
                "\t\\textheight640pt             \\advance\\textheight     by  35mm\n" +
                "\t\\parskip3pt plus2pt\n" +
                "\t\\parindent0pt\n" +
                "\t%\\pagestyle{empty}\n" +
                "\t\\setcounter{page}{1}\n" +
                "\t\\pagenumbering{arabic}\n" +
                "\t\\pagestyle{plain}\n" +
                "}\n" +
                "\\def\\PageNormal{\n" +
                "\t\\voffset -10.5mm              \\advance\\voffset        by -10mm\n" +
                "\t\\hoffset -0.5mm\n" +
                "\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -10mm\n" +
                "\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -10mm\n" +
                "\t\\textwidth150mm              \\advance\\textwidth      by  20mm\n" +
                "\t\\textheight640pt             \\advance\\textheight     by  35mm\n" +
                "\t\\parskip3pt plus2pt\n" +
                "\t\\parindent0pt\n" +
                "\t\\setcounter{page}{1}\n" +
                "\t\\pagenumbering{arabic}\n" +
                "\t\\pagestyle{plain}\n" +
                "}\n" +
                "\n" +
                "% ------------------------ allgemeine Definitionen ----------------------------\n" +
                "\\def\\titel#1{\n" +
                "  \\pagenumbering{roman}\t\n" +
                "  \\title{#1} \n" +
                "  \\author{\\name}\n" +
                "  \\maketitle\n" +
                "  \\setcounter{page}{1} \n" +
                "  \\tableofcontents\n" +
                "  \\clearpage\n" +
                "  \\pagenumbering{arabic}\n" +
                "}\n" +
                "\n" +
                "% Cloze-Fragen-Platzhalter\n" +
                "\\def\\clozequestion{\n" +
                "\t\\colorbox{lightyellow}{\\fbox{\\raisebox{25pt}{\\hbox to 30mm{}}}}  % mit Rahmen\n" +
                "\t%\\colorbox{lightyellow}{\\raisebox{25pt}{\\hbox to 30mm{}}}\t     % ohne Rahmen\n" +
                "}\n" +
                "%\\def\\clozequestion{\\rule{30mm}{1pt}}\n" +
                "\n" +
                "%--------------------------------Einstellungen\n" +
                "\\definecolor{lightyellow}{rgb}{1,1,0.8}\n" +
                "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
                "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
                "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
                "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
                "\\addtolength{\\topmargin}{-20pt}\n" +
                "\\addtolength{\\textheight}{10pt}\t \n" +
                "\\pagestyle{empty}\n" +
                "%------------------------------------------------------------------------------------\n" +
                "\\def\\Klasse{}\n" +
                "\\def\\Gegenstand{}\n" +
                "\\def\\Arbeit{Bezeichnung}\n" +
                "\\def\\Testnummer{1.}\n" +
                "\\def\\Datum{}\n" +
                "%------------------------------------------------------------------------------------\n" +
                "\\newcounter{bspnummer}\n" +
                "\\def\\v1{\\smallskip\\par}\n" +
                "\\def\\jpgn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}}\n" +
                "\\def\\jpgd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
                "\\def\\jpgkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage} }\n" +
                "\\def\\jpgm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
                "\\def\\jpggr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg} \\end{minipage} }\n" +
                "\\def\\pdfn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}}\n" +
                "\\def\\pdfd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
                "\\def\\pdfkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage} }\n" +
                "\\def\\pdfm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
                "\\def\\pdfgr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf} \\end{minipage} }\n" +
                "\n" +
                "    %  Punkte Angabe\n" +
                "%-----------------------------------------------------------------------------------\n" +
                "% Gruppe als Parameter\n" +
                "\\def\\testkopf#1{\\begin{tabular}{|p{12mm}|p{14mm}|p{54mm}|p{5mm}|p{25mm}|p{10mm}|p{13mm}|p{25mm}|}\n" +
                "\\hline\n" +
                "Geg.&Klasse&\\Arbeit&Gr.&Name&KatNr&Prozent&Note\\\\\n" +
                "\\hline\n" +
                "\\Gegenstand&\\Klasse&\\Testnummer&#1&&&&\\medskip\\\\\n" +
                "\\hline\n" +
                "\\end{tabular}\\setcounter{bspnummer}{0}\\\\\n" +
                "%\\begin{tabular}{|p{10mm}|p{10mm}|p{138mm}|p{18mm}|}\n" +
                "%\\hline Nr.&Soll&Angabe&Ist\\\\ \\hline \\end{tabular}\\\\\n" +
                "}\n" +
                "%---------------------------------\n" +
                "%Beispielkopf\n" +
                "\\def\\testbsp#1{\\stepcounter{bspnummer}\\begin{tabular}{|p{25mm}|p{25mm}|p{130mm}}\n" +
                "\\hline Bsp. \\the\\value{bspnummer}&Soll: #1& Ist: \\\\\\end{tabular} \\\\\n" +
                "}\n" +
                "%---------------------------------\n" +
                "% -------------------------------- Source - Code - Formatierung----------------\n" +
                "\\newcount\\Sourcenummer\\Sourcenummer=0\n" +
                "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
                "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
                "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
                "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
                "\\lstset{frame=ltrb,framesep=5pt,basicstyle=\\small,breaklines=true,\n" +
                "  keywordstyle=\\ttfamily\\color{OliveGreen},numbers=left,\n" +
                "  identifierstyle=\\ttfamily\\color{CadetBlue}\\bfseries,commentstyle=\\color{Brown},\n" +
                "  stringstyle=\\ttfamily\\color{Orange}}\n" +
                "\\lstset{literate=\n" +
                "    {\u00d6}{{\\\"O}}1\n" +
                "    {\u00c4}{{\\\"A}}1\n" +
                "    {\u00dc}{{\\\"U}}1\n" +
                "    {\u00df}{{\\ss}}1\n" +
                "    {\u00fc}{{\\\"u}}1\n" +
                "    {\u00e4}{{\\\"a}}1\n" +
                "    {\u00f6}{{\\\"o}}1\n" +
                "    {~}{{\\textasciitilde}}1\n" +
                "} \n" +
                "\n" +
                "% ------------------------- Sonderzeichen ------------------------------------\n" +
                "\\def\\bs{$\\backslash$}             \n" +
                "\\def\\lgk{$\\lbrace$}               % Geschwungenen Klammer links\n" +
                "\\def\\rgk{$\\rbrace$}      \n" +
                "\\def\\tild{$\\sim$}                 % Tilde\n" +
                "\\def\\hk{\\textquotesingle}         % einfaches Hochkomma\n" +
                "\\def\\hkb{\\textasciigrave}\t        % einfaches schr\u00e4ges Hochkomma\n" +
                "\\def\\prozent{\\textdiscount}       % Prozentzeichen\n" +
                "\\def\\dach{$^\\wedge$}  \t\n" +
                "\\def\\dollar{\\$}\n" +
                "\\def\\raute{$\\sharp$}\n" +
                "%gr\u00f6\u00dfer  $>$\n" +
                "%kleiner $<$\n" +
                "%senktrechter Strich $\\mid$\n" +
                "%---------------------------------- Pfeile\n" +
                "\\def\\pfeillr{$\\longleftrightarrow$}\n" +
                "\\def\\pfeil{$\\Rightarrow$}\n" +
                "\n" +
                "% ------------------------ Textformatierungen --------------------------------\n" +
                "%---------------------------------- Blickfangpunkte\n" +
                "\\def\\bitem{\\begin{itemize} \\item}\n" +
                "\\def\\eitem{\\end{itemize}}\n" +
                "\\long\\def\\sitem#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}} -& #1 \\end{tabular}\\\\}\n" +
                "%---------------------------------- Einr\u00fccken\n" +
                "\\long\\def\\tab#1{\\makebox[#1\\textwidth][1]{~}}  \n" +
                "\\def\\tabe{\\tab{0.1}}\n" +
                "\\def\\tabm{\\tab{0.3}}\n" +
                "\\def\\cent#1{\\begin{center} #1 \\end{center}}\n" +
                "%----------------------------------------------------\n" +
                "\\long\\def\\mp#1{\\begin{minipage}{0.85\\textwidth} #1 \\end{minipage}}\n" +
                "\\long\\def\\itab#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}}& #1\\\\ \\end{tabular}\\\\}\n" +
                "\n" +
                "%------------------- Literaturverzeichniseintrag\n" +
                "\\def\\Autor#1{{#1:}}\n" +
                "\\def\\Titel#1{{\\sl #1.}}\n" +
                "\\def\\Verlag#1{#1.}\n" +
                "\\def\\literatur#1#2#3#4{\\bibitem{#1}{#2:}{\\sl #3.}#4.}\n" +
                "\\makeindex  \n" +
                "\n" +
                "", false, false, "Tex-Packages, die f\u00fcr die Erzeugung von PDF-Dokumneten geladen werden", true);
    }

    //*****************************************************************************************************
    // Getter/Setter
    //*****************************************************************************************************
    public GlobalConfig.ConfigTyp[] getConfigTypes() {
        // All configuration types, for use in a selection list.
        return GlobalConfig.ConfigTyp.values();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Log getLog() {
        return log;
    }

    public void setLog(Log log) {
        this.log = log;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getInsKey() {
        return insKey;
    }

    public void setInsKey(String insKey) {
        this.insKey = insKey;
    }

    public List<Schule> getSchulen() {
        return schulen;
    }

    public void setSchulen(List<Schule> schulen) {
        this.schulen = schulen;
    }

    public Schule getSelSchule() {
        return selSchule;
    }

    public void setSelSchule(Schule selSchule) {
        this.selSchule = selSchule;
    }

    public User getAdminSelSchule() {
        return adminSelSchule;
    }

    public void setAdminSelSchule(User adminSelSchule) {
        this.adminSelSchule = adminSelSchule;
    }

    public List<SchulTyp> getSchultypen() {
        return schultypen;
    }

    public void setSchultypen(List<SchulTyp> schultypen) {
        this.schultypen = schultypen;
    }

    /**
     * Returns the live window that saveCPU modifies, not a copy.
     */
    public Vector<Double> getCpuTimeCurrent() {
        return cpuTimeCurrent;
    }

    public void setCpuTimeCurrent(Vector<Double> cpuTimeCurrent) {
        this.cpuTimeCurrent = cpuTimeCurrent;
    }

    public List<BeurteilungsartGlobal> getOnlineTests() {
        return onlineTests;
    }

    public void setOnlineTests(List<BeurteilungsartGlobal> onlineTests) {
        this.onlineTests = onlineTests;
    }

    public OperatingSystemMXBean getOsBean() {
        return osBean;
    }

    public void setOsBean(OperatingSystemMXBean osBean) {
        this.osBean = osBean;
    }

    /**
     * Static like the field, so replacing it changes the sampler for every instance.
     */
    public static Method getSytemCPU() {
        return sytemCPU;
    }

    public static void setSytemCPU(Method sytemCPU) {
        ConfigApplication.sytemCPU = sytemCPU;
    }

    public int getCount() {
        return count;
    }

    /**
     * Setting the counter changes when saveCPU stores its next row: it stores on the call that
     * brings count to 60.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getSchulImage() {
        return schulImage;
    }

    public void setSchulImage(String schulImage) {
        this.schulImage = schulImage;
    }

    public boolean isTempPasswort() {
        return tempPasswort;
    }

    public void setTempPasswort(boolean tempPasswort) {
        this.tempPasswort = tempPasswort;
    }
}
