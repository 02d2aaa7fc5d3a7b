/*
 * Imports school data from uploaded CSV files into the JPA database: subjects, teaching
 * assignments, curriculum descriptors, curricula, and students in two export layouts. Each import
 * opens the stream through getReader in the chosen encoding. It maps column names to field
 * indices, either from a header line through checkColumns or from fixed positions. Then, for each
 * line, it looks up or creates entities through named queries and persists or merges them. The
 * session bean's upload handlers wrap the static imports in a container UserTransaction that is
 * rolled back on any exception, and report progress through one shared ProcessInfo whose byte
 * count and file size feed getProzent. importDeskriptor and importLehrplan instead begin and
 * commit the EntityManager's own transaction.
 */
package letto;

import at.letto.tools.DataParser;

import daten.database.Abteilung;
import daten.database.Category;
import daten.database.Deskriptor;
import daten.database.Encoding;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.Kompetenz;
import daten.database.LehrerKlasse;
import daten.database.Lehrplan;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.imp.ImportDatabaseException;
import letto.login.Login;
import letto.login.ProcessInfo;

import org.primefaces.event.FileUploadEvent;

/**
 * Session-scoped named bean, so each user session keeps its own import options (header flags,
 * encoding) and the progress of its current upload between requests.
 */
@Named
@SessionScoped
public class Import implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Container-injected EntityManager; the bean passes it into the static import methods, which
     * do all reading and writing through it.
     */
    @PersistenceContext
    private EntityManager em;
    /**
     * Container transaction used only by the upload handlers: begun before a static import runs
     * and committed after it returns, so one upload is written as a whole or rolled back as a
     * whole.
     */
    @Resource
    private UserTransaction utx;
    /**
     * Supplies the school of the logged-in user, which the Sokrates student import assigns to
     * newly created users.
     */
    @Inject
    private Login login;

    /**
     * Header flag for the subject import: true means the first line holds column names, false
     * means fixed columns 0 and 1.
     */
    private boolean spaltenFaecher = false;
    /*  Standardspalten ohne Kopfzeile:
                4, Klasse,
                5, Lehrer,
                6, Gegenstand
    */
    private boolean spaltenUnterricht = false;
    /**
     * Defaults to true, so the plain student import reads a header line unless the user switches
     * it off. It is handed to importSchueler in that method's spaltenUnterricht parameter.
     */
    private boolean spaltenSchueler = true;
    /**
     * The default ISO value makes getReader decode uploads as ISO-8859-1.
     */
    private Encoding encoding = Encoding.ISO;

    /**
     * Flipped by umschalten, which also resets the percentage stored in info.
     */
    private boolean pollen = false;
    /**
     * Progress state shared with the static imports: fileSize is set before an import starts, done
     * grows by the bytes of each line read, and importMessage and error carry the result back to
     * the view.
     */
    private ProcessInfo info = new ProcessInfo();

    @PostConstruct
    public void init() {
    }

    // ---------------------------------------------- HELFER-METHODEN ----------------------------------------

    public static Pattern fields = Pattern.compile("\\\"?([^;\"]+)(;|\"|$)");

    /**
     * Erkennt die Spaltennummern
     *
     * @param firstLine
     * @param colNames
     * @return
     * @throws ImportDatabaseException
     */
    public static LinkedHashMap<String, Integer> checkColumns(String firstLine, String[] colNames) throws ImportDatabaseException {
        // Each match of the fields pattern is one header cell: an optional opening quote, then a
        // run of characters that are neither semicolon nor quote, ending at a semicolon, a quote
        // or the end. A header of "Kuerzel";"Name" yields two cells. An empty cell yields no
        // match, so the cells after it move down one index.
        Matcher m = fields.matcher(firstLine);
        LinkedHashMap<String, Integer> columns = new LinkedHashMap<>();
        // A leading question mark marks a column as optional. The map key is stored without it,
        // and the LinkedHashMap keeps the expected order for the loop below.
        for (int i = 0; i < colNames.length; i++) {
            String colName = colNames[i];
            if (colName.startsWith("?")) colName = colName.substring(1);
            columns.put(colName, null);
        }
        Vector<String> colsCSV = new Vector<>();
        while (m.find()) {
            // Cells are trimmed and lower-cased, so the comparisons below ignore case and
            // surrounding blanks.
            colsCSV.add(m.group(1).trim().toLowerCase());
        }
        // Each expected name is matched in three steps: first the whole name, then only its first
        // word (a key "Name lang" also accepts a cell "name"), then, for optional columns, -1. A
        // missing required column aborts with code 1. On duplicate cells indexOf picks the
        // leftmost one.
        for (String key : columns.keySet()) {
            String kkey = key.trim().split("\\s")[0];
            if (colsCSV.contains(key.toLowerCase())) {
                columns.put(key, colsCSV.indexOf(key.toLowerCase()));
            } else if (colsCSV.contains(kkey.toLowerCase())) {
                columns.put(key, colsCSV.indexOf(kkey.toLowerCase()));
            } else if (Arrays.asList(colNames).contains("?" + key)) {
                // The -1 index later makes the array access fail, and createDatabaseObject and
                // getFields catch that failure and use an empty string, so optional columns read
                // as empty.
                columns.put(key, -1);
            } else
                throw new ImportDatabaseException(1, key + " fehlt aus den notwendigen Spalten: " + Arrays.toString(colNames));
        }
        return columns;
    }

    /**
     * Liefert den derzeitigen Schuljahreseintrag für das Systemdatum
     *
     * @return Schuljahr
     */
    public static Schuljahr getCurrentSchuljahr(Date d, EntityManager em) {
        // An id of 0 is taken to mean that no current school year is stored. The next year is
        // tried before one is built from the given date.
        Schuljahr sj = Schuljahr.current(em);
        if (sj.getId() == 0) {
            sj = Schuljahr.next(em);
            if (sj == null || sj.getId() == 0) {
                LocalDate localDate = d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                int y;
                // From August on, the date belongs to the school year starting that year; before
                // August it belongs to the year that started the previous calendar year. A date in
                // March of year Y therefore gives y = Y - 1.
                if (localDate.getMonthValue() > 7) y = localDate.getYear();
                else y = (localDate.getYear() - 1);
                sj = new Schuljahr();
                // The name is y, a slash and the last two digits of y + 1 without padding, so y =
                // 2008 gives 2008/9.
                sj.setName(y + "/" + ((y + 1) % 100));
                // GregorianCalendar months are zero-based: 8 is September, so the year runs from 1
                // September of y to 31 August (month 7) of y + 1.
                sj.setVon(new GregorianCalendar(y, 8, 1).getTime());
                sj.setBis(new GregorianCalendar(y + 1, 7, 31).getTime());
                Calendar cal = Calendar.getInstance();
                cal.setTime(sj.getBis());
                // The semester boundary is 10 February of the year in which the school year ends:
                // the end date with month 1 (February) and day 10.
                cal.set(Calendar.MONTH, 1);
                cal.set(Calendar.DAY_OF_MONTH, 10);
                sj.setSemester(cal.getTime());
                // The built year is persisted through the caller's EntityManager, so it is stored
                // only when the caller's transaction commits.
                em.persist(sj);
            }
        }
        return sj;
    }

    public static void changeDatabaseObject(Object o, String query, String unikeKey,
                                            HashMap<String, Integer> cols, EntityManager em) throws ImportDatabaseException {
        // The unique key is read through its getter. An object whose key is null is skipped
        // without any database access.
        Object unike = getFieldInDatabaseObject(o, unikeKey);
        if (unike == null) return;
        Query q = em.createNamedQuery(query);
        // The query parameter is the key name lower-cased, so the key Kuerzel must match a
        // parameter named kuerzel in the named query.
        q.setParameter(unikeKey.toLowerCase(), unike);
        try {
            Object dbObj = q.getSingleResult();
            // Copies only the columns present in cols onto the stored row.
            for (String field : cols.keySet()) {
                setFieldInDatabaseObject(dbObj, field, getFieldInDatabaseObject(o, field));
            }
        } catch (NoResultException e) {
            if (isIdSet(o)) em.merge(o);
            else em.persist(o);
        } catch (NonUniqueResultException e) {
            // Several stored rows share the key. The query is rerun as a list, the first row is
            // kept and updated, and every other row is removed.
            List<?> list = q.getResultList();
            Object dbObj = list.get(0);
            for (int i = 1; i < list.size(); i++) {
                em.remove(list.get(i));
            }
            for (String field : cols.keySet()) {
                setFieldInDatabaseObject(dbObj, field, getFieldInDatabaseObject(o, field));
            }
        } catch (IllegalStateException e) {
            // Any exception not caught above is only printed, so this object is dropped and the
            // caller goes on with the next line.
            throw new ImportDatabaseException(4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prüft ob das Feld Id gesetzt ist
     *
     * @param o
     * @return
     */
    public static boolean isIdSet(Object o) {
        try {
            // Reads the id through a public getId method. Integer and Long ids count as set when
            // above zero; any other type, a null value or a missing method gives false.
            Object ret = o.getClass().getMethod("getId").invoke(o);
            if (ret instanceof Integer) return ((Integer) ret) > 0;
            else if (ret instanceof Long) return ((Long) ret) > 0;
            else return false;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Erzeugt ein Datenbankobjekt aus einer CSV-Zeile
     *
     * @param obj
     * @param line
     * @param cols
     * @param csvTrennZeichen
     * @return
     * @throws ImportDatabaseException
     */
    public static Object createDatabaseObject(String obj, String line,
                                              HashMap<String, Integer> cols, String csvTrennZeichen) throws ImportDatabaseException {
        Object o = null;
        try {
            // The class is resolved by its simple name inside daten.database and needs a public
            // no-argument constructor. A failure here becomes code 6.
            Class<?> clazz = Class.forName("daten.database." + obj);
            Constructor<?> constructor = clazz.getConstructor();
            o = constructor.newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
                | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new ImportDatabaseException(6);
        }
        // All double quotes are removed before splitting, so a separator inside a quoted field
        // still splits it. String.split reads the separator as a regular expression and drops
        // trailing empty fields.
        String[] fields = line.replaceAll("\"", "").split(csvTrennZeichen);
        for (String fieldName : cols.keySet()) {
            String content = "";
            try {
                // A null index (no such column), -1 (optional column) or an index past the end of
                // the split line leaves the content empty instead of failing.
                content = fields[cols.get(fieldName)];
            } catch (Exception e) {
            }
            // Every value is passed as a String, so only String-typed properties can be filled.
            // For other types the setter call fails and the import stops with code 6.
            setFieldInDatabaseObject(o, fieldName, content);
        }
        return o;
    }

    /**
     * Erzeugt eine HashMap mit den Feldinhalten
     *
     * @param line
     * @param cols
     * @return
     */
    public static HashMap<String, String> getFields(String line, HashMap<String, Integer> cols) {
        HashMap<String, String> o = new HashMap<>();
        // Always splits on semicolons, whatever separator the import was given. Missing or
        // out-of-range columns become empty strings, so each key in cols gets a value.
        String[] fields = line.replaceAll("\"", "").split(";");
        for (String fieldName : cols.keySet()) {
            String content = "";
            try {
                content = fields[cols.get(fieldName)];
            } catch (Exception e) {
            }
            o.put(fieldName, content);
        }
        return o;
    }

    public static HashMap<String, String> getFields(String obj, String line, HashMap<String, Integer> cols) {
        HashMap<String, String> o = new HashMap<>();
        // Gives the same map as the two-argument version; the first argument is not read.
        String[] fields = line.replaceAll("\"", "").split(";");
        for (String fieldName : cols.keySet()) {
            String content;
            try {
                content = fields[cols.get(fieldName)];
            } catch (Exception e) {
                content = "";
            }
            o.put(fieldName, content);
        }
        return o;
    }

    /**
     * Liefert ein bestimmtes Feld im gegebenen Objekt
     *
     * @param obj
     * @param fieldName
     * @return
     * @throws ImportDatabaseException
     */
    public static Object getFieldInDatabaseObject(Object obj, String fieldName) throws ImportDatabaseException {
        Class<?> clazz = obj.getClass();
        try {
            // The column key is appended to get unchanged, so its spelling must match the
            // property, as in Kuerzel for getKuerzel. Any reflection failure, including an
            // exception thrown by the getter, becomes code 6.
            Method getter = clazz.getMethod("get" + fieldName);
            return getter.invoke(obj);
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException e) {
            throw new ImportDatabaseException(6);
        }
    }

    /**
     * Speichert ein bestimmtes Feld im gegebenen Objekt
     *
     * @param obj
     * @param fieldName
     * @param content
     * @throws ImportDatabaseException
     */
    public static void setFieldInDatabaseObject(Object obj, String fieldName, Object content)
            throws ImportDatabaseException {
        Class<?> clazz = obj.getClass();
        try {
            // The setter is found by its name and by the getter's return type, so a property
            // without a public getter cannot be set. Content of the wrong type fails in invoke and
            // becomes code 6.
            Method getter = clazz.getMethod("get" + fieldName);
            Class<?> type = getter.getReturnType();
            Method setter = clazz.getMethod("set" + fieldName, type);
            setter.invoke(obj, content);
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException e) {
            throw new ImportDatabaseException(6);
        }
    }

    /**
     * Liefert einen Buffered-Reader für eine Datei mit der verlangten Kodierung
     *
     * @param inputStream
     * @param encoding
     * @return
     * @throws ImportDatabaseException
     */
    public static BufferedReader getReader(InputStream inputStream, Encoding encoding) throws ImportDatabaseException {
        Charset charset = null;
        // A null encoding falls back to UTF-8. nicht_gesetzt is read like ISO, as ISO-8859-1.
        if (encoding == null)
            charset = Charset.forName("UTF-8");
        else
            switch (encoding) {
                case ISO:
                    charset = Charset.forName("ISO-8859-1");
                    break;
                case UTF16:
                    // UTF16 is read as little-endian with no byte-order detection.
                    charset = Charset.forName("UTF-16LE");
                    break;
                case UTF8:
                    charset = Charset.forName("UTF-8");
                    break;
                case nicht_gesetzt:
                    charset = Charset.forName("ISO-8859-1");
                    break;
            }

        return new BufferedReader(new InputStreamReader(inputStream, charset));
    }

    // ---------------------------------------------- IMPORT-METHODEN ----------------------------------------

    /**
     * Importiert die Fächer in die Datenbank aus einer CSV-Datei
     *
     * @param inputStream     Stream mit der CSV-Datei
     * @param em              EntityManager
     * @param encode          Codierung der Datei (ISO, UTF-8, ...)
     * @param spaltenFaecher  Nimmt an, dass die erste Zeile die Spaltennamen enthält
     * @param csvTrennZeichen Trennzeichen zwischen den Spalten (",", ";",...)
     * @throws ImportDatabaseException Bei verschiedenen Fehlern wird eine Exception geworfen
     */
    public static void importFaecher(InputStream inputStream, EntityManager em, Encoding encode,
                                     boolean spaltenFaecher, String csvTrennZeichen) throws ImportDatabaseException {
        String[] colNames = {"Kuerzel", "Name"};
        // Called for its side effect only: it ensures that a school year exists, storing one if
        // none is found.
        getCurrentSchuljahr(new Date(), em);
        try {
            BufferedReader
                    datei = getReader(inputStream, encode);
            HashMap<String, Integer> cols = null;
            if (spaltenFaecher) {
                String s = datei.readLine();
                // An empty file with a header expected aborts with code 1 before any row is
                // written.
                if (s == null) throw new ImportDatabaseException(1);
                cols = checkColumns(s, colNames);
            } else {
                cols = new HashMap<>();
                // Without a header, the first field is the short name and the second the full
                // name.
                cols.put("Kuerzel", 0);
                cols.put("Name", 1);
            }
            String s;
            while ((s = datei.readLine()) != null) {
                Gegenstand g =
                        (Gegenstand) createDatabaseObject("Gegenstand", s, cols, csvTrennZeichen);
                // Each line is upserted by its short name through the Gegenstand.find query, so a
                // repeated short name updates the stored subject instead of adding one.
                changeDatabaseObject(g, "Gegenstand.find", "Kuerzel", cols, em);
            }
        } catch (IOException e) {
            throw new ImportDatabaseException(4);
        }
    }

    /**
     * Importiert den Unterricht aus einer CSV-Datei
     *
     * @param inputStream      Stream mit der CSV-Datei
     * @param em               EntityManager
     * @param encode           Codierung der Datei (ISO, UTF-8, ...)
     * @param spaltenUnterricht Nimmt an, dass die erste Zeile die Spaltennamen enthält
     * @throws ImportDatabaseException Bei verschiedenen Fehlern wird eine Exception geworfen
     */
    public static void importUnterricht(InputStream inputStream, EntityManager em, Encoding encode,
                                        boolean spaltenUnterricht, ProcessInfo info) throws ImportDatabaseException {
        String[] colNames = {"Klasse", "Lehrer", "Gegenstand"};
        Schuljahr sj = getCurrentSchuljahr(new Date(), em);
        // Progress restarts at zero for each file; done is compared with info.fileSize by
        // getProzent.
        info.done = 0;
        try {
            BufferedReader
                    datei = getReader(inputStream, encode);
            HashMap<String, Integer> cols = null;
            if (spaltenUnterricht) {
                String s = datei.readLine();
                if (s == null) throw new ImportDatabaseException(1);
                cols = checkColumns(s, colNames);
            } else {
                cols = new HashMap<>();
                // Without a header the class, teacher and subject are read from fields 4, 5 and 6
                // of each line.
                cols.put("Klasse", 4);
                cols.put("Lehrer", 5);
                cols.put("Gegenstand", 6);
            }
            String s;
            int i = 1;
            while ((s = datei.readLine()) != null) {
                System.out.println(s);
                try {
                    // Counts the line's bytes in the platform charset, without its line break, so
                    // done approximates rather than equals the uploaded file size.
                    info.done += s.getBytes().length;
                    String[] fields = s.replaceAll("\"", "").split(";");
                    String klasse = fields[cols.get("Klasse")];
                    // Teacher logins are built as l- plus the lower-cased abbreviation, so Mai
                    // becomes l-mai. Subject short names are upper-cased to match stored ones.
                    String lehrer = "l-" + fields[cols.get("Lehrer")].toLowerCase();
                    String geg = fields[cols.get("Gegenstand")].toUpperCase();
                    // Class names shorter than five characters are skipped. Characters 3 and 4
                    // give the department, so a class 2BHMI yields MI, which is then mapped to MB.
                    if (klasse.length() >= 5) {
                        String BezAbteilung = klasse.substring(3, 5);
                        if (BezAbteilung.equals("MI")) BezAbteilung = "MB";
                        Query q = em.createNamedQuery("Abteilung.Kurzbez").setParameter("kurzbezeichnung", BezAbteilung);
                        Abteilung abt = null;
                        // getSingleResult throws when the department is unknown or stored twice.
                        // The catch below then skips the line.
                        abt = (Abteilung) q.getSingleResult();
                        // A class is looked up by school, name and current school year and created
                        // on first use. Its class-teacher id starts as -1 until an ORD line
                        // assigns one.
                        q = em.createNamedQuery("Klasse.find").setParameter("schule", abt.getSchule())
                                .setParameter("name", klasse).setParameter("sj", sj);
                        List<Klasse> classes = q.getResultList();
                        Klasse k;
                        if (classes.size() > 0) {
                            k = classes.get(0);
                        } else {
                            k = new Klasse();
                            k.setName(klasse);
                            k.setSchuljahr(sj);
                            k.setAbteilung(abt);
                            k.setIdKV(-1);
                            em.persist(k);
                        }
                        q = em.createNamedQuery("User.find").setParameter("name", lehrer)
                                .setParameter("schule", abt.getSchule());
                        List<User> users = q.getResultList();
                        User u;
                        if (users.size() > 0) {
                            u = users.get(0);
                        } else {
                            // Unknown teachers are created as teacher-only accounts of the
                            // department's school, with an empty password.
                            u = new User();
                            u.setName(lehrer.toLowerCase());
                            u.setSchule(abt.getSchule());
                            u.setIDAbteilung(abt.getId());
                            u.setIsAdmin(false);
                            u.setIsStudent(false);
                            u.setIsTeacher(true);
                            u.setPasswort("");
                            em.persist(u);
                        }
                        q = em.createNamedQuery("Gegenstand.find").setParameter("kuerzel", geg);
                        List<Gegenstand> gegenst = q.getResultList();
                        Gegenstand g;
                        if (gegenst.size() > 0) {
                            g = gegenst.get(0);
                        } else {
                            // Unknown subjects are created with the short name from the file and
                            // an empty full name.
                            g = new Gegenstand();
                            g.setKuerzel(geg);
                            g.setName("");
                            em.persist(g);
                        }
                        // The subject ORD does not create a teaching assignment; it makes this
                        // teacher the class teacher by storing the teacher's id in the class's
                        // class-teacher field.
                        if (geg.equals("ORD")) {
                            q = em.createNamedQuery("Klasse.id").setParameter("id", k.getId());
                            Klasse kl = (Klasse) q.getSingleResult();
                            kl.setIdKV(u.getId());
                            em.persist(kl);
                        } else {
                            q = em.createNamedQuery("LehrerKlasse.find").setParameter("klasse", k)
                                    .setParameter("lehrer", u).setParameter("geg", g);
                            List<LehrerKlasse> lk = q.getResultList();
                            // An assignment is added only when the same class, teacher and subject
                            // are not already linked, so importing a file twice does not double
                            // the entries.
                            if (lk.size() == 0) {
                                LehrerKlasse lehrerklasse = new LehrerKlasse();
                                lehrerklasse.setGegenstand(g);
                                lehrerklasse.setKlasse(k);
                                lehrerklasse.setUser(u);
                                em.persist(lehrerklasse);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The message holds the count of lines processed so far, so a view polling it sees
                // the progress.
                info.importMessage = i + "";
                i++;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ImportDatabaseException(4);
        }
        System.out.println("DONE");
    }

    /**
     * Sets fileSize before importing so getProzent has a divisor. The upload's stream is imported
     * inside one container transaction and committed only when the static method returns normally.
     */
    public void importUnterricht(FileUploadEvent event) throws Exception {
        try {
            utx.begin();
            info.fileSize = event.getFile().getSize();
            importUnterricht(event.getFile().getInputStream(), em, encoding, spaltenUnterricht, info);
            utx.commit();
            info.error = false;
            info.importMessage = "Unterrichtsdaten wurden erfolgreich importiert!";

        } catch (Exception e) {
            // A failing rollback is ignored, so the original exception is still reported to the
            // user and stored in info.
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
            info.importMessage = e.getMessage();
            info.error = true;
        }
    }

    /**
     * Importiert Deskriptoren zu einem Lehrplan aus einer CSV-Datei
     *
     * @param inputStream Stream mit der CSV-Datei
     * @param lehrplanId  Id des gefragten Lehrplans
     * @param em          EntityManager
     * @param encode      Codierung der Datei (ISO, UTF-8, ...)
     * @throws ImportDatabaseException Bei verschiedenen Fehlern wird eine Exception geworfen
     */
    public static void importDeskriptor(InputStream inputStream, int lehrplanId, EntityManager em,
                                        Encoding encode)
            throws ImportDatabaseException, IOException {
        // Every descriptor file must start with a header containing all listed columns; an empty
        // file gives code 3.
        String[] colNames = {"ID", "Gegenstand", "Themen", "Kompetenzbereich", "Deskriptor", "Semester_ID",
                "Jahrgang_ID"};
        BufferedReader datei = getReader(inputStream, encode);

        String s = datei.readLine();
        if (s == null) throw new ImportDatabaseException(3);
        HashMap<String, Integer> cols = checkColumns(s, colNames);
        Lehrplan lp = Lehrplan.findLehrplan(lehrplanId, em);
        // Exactly one root category must exist, since getSingleResult throws for none or several.
        Category root = (Category) em.createNamedQuery("Category.findRoot").getSingleResult();
        // Uses the EntityManager's own transaction, begun once before the first line and committed
        // once after the last.
        em.getTransaction().begin();
        while ((s = datei.readLine()) != null) {
            HashMap<String, String> f = getFields(s, cols);
            Gegenstand g = Gegenstand.findName(f.get("Gegenstand"), em);
            int jahrgang = 0;
            int semester = 0;
            // A value that fails to parse leaves its number at 0. Since jahrgang is parsed first,
            // a bad semester still leaves the year set, but the check below needs both above zero.
            try {
                jahrgang = Integer.parseInt(f.get("Jahrgang_ID"));
                semester = Integer.parseInt(f.get("Semester_ID"));
            } catch (Exception e) {
            }
            if (g != null && g.getName().startsWith("Antriebstechnik")) {
                System.out.println(f.get("Deskriptor"));
            }
            // Lines are written only for a known subject and positive year and semester; all other
            // lines are skipped without notice.
            if (g != null && jahrgang > 0 && semester > 0) {
                // A non-numeric ID throws NumberFormatException, which leaves the method before
                // the commit.
                int id = Integer.parseInt(f.get("ID"));
                Deskriptor d = Deskriptor.find(id, em);
                boolean newDeskriptor = false;
                if (d == null) {
                    newDeskriptor = true;
                    d = new Deskriptor();
                    // New descriptors take the ID from the file as their primary key, so a later
                    // import of the same file updates them.
                    d.setId(id);
                }
                // The descriptor is added to the subject's list only once; contains decides by the
                // entity's equals.
                if (!g.getDeskriptoren().contains(d)) g.getDeskriptoren().add(d);
                d.setGegenstand(g);
                d.setLehrplan(lp);
                d.setDeskriptor(f.get("Deskriptor"));
                d.setKompetenzbereich(f.get("Kompetenzbereich"));
                d.setJahrgang(jahrgang);
                d.setSemester(semester);
                String themen = f.get("Themen");
                if (themen != null && themen.length() > 0) {
                    // Topics are separated by #. Lookup uses the trimmed text, but a new
                    // competence stores the untrimmed piece, so Ohm # Kirchhoff looks up Ohm and
                    // stores Ohm with its trailing blank.
                    String[] kompetenzen = themen.split("#");
                    for (String k : kompetenzen) {
                        Kompetenz komp = Kompetenz.find(k.trim(), em);
                        if (komp == null) {
                            komp = new Kompetenz();
                            komp.setKompetenz(k);
                        }
                        // The competence is linked to the root's subcategory named by the
                        // subject's category name. Both sides are updated, and only when the
                        // category does not list it yet.
                        if (g.getCategoryName() != null && g.getCategoryName().length() > 0) {
                            Category c = root.findSubCategory(g.getCategoryName());
                            if (c != null) {
                                if (!c.getKompetenzen().contains(komp)) {
                                    c.getKompetenzen().add(komp);
                                    if (!komp.getKompetenzCategories().contains(c))
                                        komp.getKompetenzCategories().add(c);
                                }
                            }
                        }
                    }
                }
                if (newDeskriptor)
                    em.persist(d);
                else
                    em.merge(d);
            }
        }
        em.getTransaction().commit();
    }

    /**
     * Importiert Lehrpläne aus einer CSV-Datei
     *
     * @param inputStream Stream mit der CSV-Datei
     * @param em          EntityManager
     * @param encode      Codierung der Datei (ISO, UTF-8, ...)
     * @throws Exception Bei verschiedenen Fehlern wird eine Exception geworfen
     */
    public static void importLehrplan(InputStream inputStream, EntityManager em,
                                      Encoding encode)
            throws Exception {
        String[] colNames = {"id", "schultyp", "inkraftSeit", "semestriert", "semestrAbSchulstufe", "bezeichnung"};
        BufferedReader datei = getReader(inputStream, encode);

        String s = datei.readLine();
        // An empty curriculum file throws a plain Exception with no message.
        if (s == null) throw new Exception();
        HashMap<String, Integer> cols = checkColumns(s, colNames);
        em.getTransaction().begin();
        while ((s = datei.readLine()) != null) {
            System.out.println(s);
            HashMap<String, String> f = getFields(s, cols);
            int id = Integer.parseInt(f.get("id"));
            Lehrplan lp = Lehrplan.findLehrplan(id, em);
            boolean newLehrplan = false;
            if (lp == null) {
                newLehrplan = true;
                lp = new Lehrplan();
                lp.setId(id);
            }
            String dat = f.get("inkraftSeit");
            // inkraftSeit must hold at least eight characters in the form YYYYMMDD; it is
            // rewritten as YYYY-MM-DD for DataParser.parseDate. A shorter value throws
            // StringIndexOutOfBoundsException.
            dat = dat.substring(0, 4) + "-" + dat.substring(4, 6) + "-" + dat.substring(6, 8);
            Date datum = DataParser.parseDate(dat);
            lp.setInkraftSeit(datum);
            // Only the exact text WAHR counts as semester-based; any other value, in any case,
            // gives false.
            lp.setSemestriert(f.get("semestriert").equals("WAHR"));
            lp.setSemestrAbSchulstufe(Integer.parseInt(f.get("semestrAbSchulstufe")));
            lp.setBezeichnung(f.get("bezeichnung"));
            // A curriculum whose id is not yet stored is persisted with the id from the file,
            // otherwise the stored one is merged.
            if (newLehrplan) em.persist(lp);
            else em.merge(lp);
        }

        em.getTransaction().commit();
    }

    /**
     * Importiert die Schüler aus einer CSV-Datei
     *
     * @param inputStream      Stream mit der CSV-Datei
     * @param em               EntityManager
     * @param encode           Codierung der Datei (ISO, UTF-8, ...)
     * @param spaltenUnterricht Nimmt an, dass die erste Zeile die Spaltennamen enthält
     * @throws ImportDatabaseException Bei verschiedenen Fehlern wird eine Exception geworfen
     */
    public static void importSchueler(InputStream inputStream, EntityManager em, Encoding encode,
                                      boolean spaltenUnterricht, ProcessInfo info) throws ImportDatabaseException {
        String[] colNames = {"Alias", "E-Mail", "Familienname", "Geburtsdatum", "Geschlecht", "Katalognummer",
                "Klasse", "Vorname"};
        Schuljahr sj = getCurrentSchuljahr(new Date(), em);
        info.done = 0;
        try {
            BufferedReader
                    datei = getReader(inputStream, encode);
            HashMap<String, Integer> cols = null;
            if (spaltenUnterricht) {
                String s = datei.readLine();
                if (s == null) throw new ImportDatabaseException(1);
                cols = checkColumns(s, colNames);
            } else {
                cols = new HashMap<>();
                cols = new HashMap<>();
                // Without a header the student fields sit at positions 0 to 6, with the first name
                // at 12.
                cols.put("Alias", 0);
                cols.put("E-Mail", 1);
                cols.put("Familienname", 2);
                cols.put("Geburtsdatum", 3);
                cols.put("Geschlecht", 4);
                cols.put("Katalognummer", 5);
                cols.put("Klasse", 6);
                cols.put("Vorname", 12);
                cols.put("Abteilung", 13);
            }
            String s;
            while ((s = datei.readLine()) != null) {
                System.out.println(s);
                try {
                    info.done += s.getBytes().length;
                    HashMap<String, String> f = getFields("Gegenstand", s, cols);
                    String klasse = f.get("Klasse");
                    // Lines with a class name shorter than 5 characters are skipped, as in
                    // importUnterricht. Characters 3 and 4 of the class name give the department,
                    // with "MI" mapped to "MB" as in importUnterricht.
                    if (klasse.length() >= 5) {
                        String abteil = klasse.substring(3, 5);
                        if (abteil.equals("MI")) abteil = "MB";
                        Query q = em.createNamedQuery("Abteilung.Kurzbez").setParameter("kurzbezeichnung", abteil);
                        Abteilung abt = (Abteilung) q.getSingleResult();
                        q = em.createNamedQuery("Klasse.find").setParameter("schule", abt.getSchule())
                                .setParameter("name", f.get("Klasse")).setParameter("sj", sj);
                        List<Klasse> klassen = q.getResultList();
                        if (klassen.size() > 0) {
                            Klasse k = klassen.get(0);
                            // A student is matched by login alias within the department's school;
                            // a new user gets the alias as login.
                            q = em.createNamedQuery("User.find").setParameter("name", f.get("Alias"))
                                    .setParameter("schule", abt.getSchule());
                            User u = null;
                            boolean newUser = false;
                            List<User> res;
                            if ((res = q.getResultList()).size() == 0) {
                                u = new User();
                                newUser = true;
                                u.setName(f.get("Alias"));
                                u.setSchule(abt.getSchule());
                            } else {
                                u = res.get(0);
                            }
                            u.setVorname(f.get("Vorname"));
                            u.setNachname(f.get("Familienname"));
                            String dat = f.get("Geburtsdatum");
                            // The birth date must hold at least eight characters in the form
                            // YYYYMMDD and is rewritten with dashes before parsing.
                            dat = dat.substring(0, 4) + "-" + dat.substring(4, 6) + "-" + dat.substring(6, 8);
                            Date GebDatum = DataParser.parseDate(dat);
                            u.setBirthdate(GebDatum);
                            u.setEmail(f.get("E-Mail"));
                            u.setPasswort("");
                            u.setIDAbteilung(abt.getId());
                            // Only an exact W marks a female student; an empty or other value sets
                            // isMann to true.
                            u.setIsMann(!f.get("Geschlecht").equals("W"));
                            u.setIsAdmin(false);
                            u.setIsStudent(true);
                            u.setIsTeacher(false);
                            if (newUser)
                                em.persist(u);
                            else
                                em.merge(u);
                            SchuelerKlasse schuelerklasse = null;
                            q = em.createNamedQuery("SchuelerKlasse.find").setParameter("klasse", k)
                                    .setParameter("schueler", u);
                            List<SchuelerKlasse> sk = q.getResultList();
                            if (sk.size() == 0) {
                                schuelerklasse = new SchuelerKlasse();
                                schuelerklasse.setKlasse(k);
                                schuelerklasse.setUser(u);
                                Integer x =
                                        DataParser.parseInt(f.get("Katalognummer"));
                                // A new membership gets the parsed catalogue number, with 0
                                // replaced by 1. An existing membership takes the parsed value
                                // without that replacement.
                                if (x == 0) x = 1;
                                schuelerklasse.setKatNr(x);
                                em.persist(schuelerklasse);
                            } else {
                                schuelerklasse = sk.get(0);
                                schuelerklasse.setKatNr(DataParser.parseInt(f.get("Katalognummer")));
                                em.merge(schuelerklasse);
                            }
                        }
                    }
                } catch (NoResultException e) {
                    throw new ImportDatabaseException(4);
                } catch (ArrayIndexOutOfBoundsException e) {
                    System.out.println(s);
                }
            }
        } catch (Exception e) {
            throw new ImportDatabaseException(4);
        }
        System.out.println("DONE");
    }

    /**
     * Importiert die Schüler aus einer CSV-Datei der Sokrates-Schnittstelle
     *
     * @param inputStream Stream mit der CSV-Datei
     * @param em          EntityManager
     * @param encode      Codierung der Datei (ISO, UTF-8, ...)
     * @param info        Information über importfortschritt
     * @throws ImportDatabaseException Bei verschiedenen Fehlern wird eine Exception geworfen
     */
    public static void importSchuelerSokratesX(InputStream inputStream, EntityManager em, Encoding encode,
                                               ProcessInfo info, Schule schule) throws ImportDatabaseException {

        // The Sokrates export always has a header; all listed columns must be present.
        String[] colNames = {"Klasse", "Klassengruppe", "Schulstufe", "Besuchsjahr", "Schülerkennzahl",
                "Familienname", "Vorname", "Sozialversicherungsnummer", "Geschlecht", "Geburtsdatum",
                "Geburtsort"};
        Schuljahr sj = getCurrentSchuljahr(new Date(), em);
        info.done = 0;
        try {
            BufferedReader datei = getReader(inputStream, encode);
            HashMap<String, Integer> cols = null;
            String s = datei.readLine();
            if (s == null) throw new ImportDatabaseException(1);
            cols = checkColumns(s, colNames);
            // Departments of the given school are keyed by short name, so each line resolves its
            // department without a query.
            List<Abteilung> abt = em.createNamedQuery("Abteilung.findAll", Abteilung.class)
                    .setParameter("schule", schule)
                    .getResultList();
            HashMap<String, Abteilung> abteilungen = new HashMap<>();
            for (Abteilung a : abt) abteilungen.put(a.getKurzBezeichnung(), a);
            // Classes of the current school year are keyed by name. The query does not filter by
            // school, so among equal names the last one listed wins.
            List<Klasse> kl = em.createQuery("select k from Klasse k where k.schuljahr = :sj", Klasse.class)
                    .setParameter("sj", sj)
                    .getResultList();
            HashMap<String, Klasse> klassen = new HashMap<>();
            for (Klasse k : kl) klassen.put(k.getName(), k);
            while ((s = datei.readLine()) != null) {
                try {
                    info.done += s.getBytes().length;
                    HashMap<String, String> f = getFields("", s, cols);
                    String dat = f.get("Geburtsdatum");
                    Date gebDatum = null;
                    // Dashes become dots, so dd-MM-yyyy and dd.MM.yyyy are both read with
                    // dd.MM.yyyy. Eight characters without any separator are read as yyyyMMdd. A
                    // parse failure leaves the birth date null.
                    SimpleDateFormat in = new SimpleDateFormat("dd.MM.yyyy");
                    dat = dat.replaceAll("-", ".");
                    if (!dat.contains(".") && dat.length() == 8) {
                        dat = dat.substring(0, 4) + "." + dat.substring(4, 6) + "." + dat.substring(6, 8);
                        in = new SimpleDateFormat("yyyy.MM.dd");
                    }
                    try {
                        gebDatum = in.parse(dat);
                    } catch (ParseException e) {
                    }
                    String klasse = f.get("Klasse");
                    String klassengruppe = f.get("Klassengruppe");
                    if (klassengruppe.length() > 0 && klasse.length() > 0) {
                        // The department comes from characters 1 and 2 of the class group. A group
                        // shorter than three characters throws and ends the import with code 4.
                        String abteil = klassengruppe.substring(1, 3);
                        if (abteil.equals("MI")) abteil = "MB";
                        // An unknown department leaves a null here, and the later a.getId() then
                        // throws, ending the import with code 4.
                        Abteilung a = abteilungen.get(abteil);
                        Klasse k = klassen.get(klasse);
                        String vorname = f.get("Vorname");
                        String nachname = f.get("Familienname");
                        String SVN = f.get("Sozialversicherungsnummer");
                        String sokratesID = f.get("Schülerkennzahl");
                        if (k != null) {
                            User u = null;
                            // Users are matched by exact first and last name through like, across
                            // all schools. A percent sign or underscore in a name acts as a
                            // wildcard.
                            List<User> users = em.createQuery("select u from User u " +
                                            "where u.nachname like :nachname " +
                                            "and u.vorname like :vorname", User.class)
                                    .setParameter("nachname", nachname)
                                    .setParameter("vorname", vorname)
                                    .getResultList();
                            // The login is first name, dot, last name, lower-cased before umlauts
                            // are replaced, so an Ö in a name becomes oe.
                            String name = vorname + "." + nachname;
                            name = name.toLowerCase();
                            name = removeUmlaut(name);
                            // Candidates have the same names. The first one that also matches
                            // birth date, SV number or Sokrates id is reused. If none matches, a
                            // login with the birth date appended is used at schule.
                            if (users.size() != 0) {
                                u = null;
                                for (User us : users) {
                                    if (Objects.equals(us.getBirthdate(), gebDatum) ||
                                            SVN.equals(us.getSVNr()) ||
                                            sokratesID.equals(us.getSokratesID())) {
                                        u = us;
                                        break;
                                    }
                                }
                                if (u == null) {
                                    // For namesakes with different data, the login also carries
                                    // the birth date. A user found that way is reused; a new one
                                    // is assigned to schule.
                                    u = getNewUser(name, gebDatum, em);
                                    if (u.getId() == 0) u.setSchule(schule);
                                }
                            } else {
                                u = new User();
                                u.setName(name);
                                u.setSchule(schule);
                            }
                            u.setVorname(vorname);
                            u.setNachname(nachname);
                            u.setBirthdate(gebDatum);
                            u.setPasswort("");
                            // The social security number becomes both the stored number and the
                            // temporary password.
                            u.setTempPasswort(f.get("Sozialversicherungsnummer"));
                            u.setSVNr(f.get("Sozialversicherungsnummer"));
                            u.setIDAbteilung(a.getId());
                            // Here only a lower-case w marks a female student, unlike the
                            // upper-case W of the plain student import.
                            u.setIsMann(!f.get("Geschlecht").equals("w"));
                            u.setIsAdmin(false);
                            u.setIsStudent(true);
                            u.setIsTeacher(false);
                            SchuelerKlasse schuelerklasse = null;
                            List<SchuelerKlasse> sk = em.createNamedQuery("SchuelerKlasse.find", SchuelerKlasse.class)
                                    .setParameter("klasse", k)
                                    .setParameter("schueler", u)
                                    .getResultList();
                            // Katalognummer is not among this import's header columns, so
                            // getFields always yields an empty string for it and the number comes
                            // from DataParser.parseInt of that string.
                            Integer KatNr = DataParser.parseInt(f.get("Katalognummer"));
                            // With no catalogue number, a new member is numbered after the current
                            // members of the class, for example 24 members give 25, and a member
                            // keeps its number.
                            if (KatNr == 0) KatNr = sk.size() == 0 ? k.getSchuelerKlasses().size() + 1 : sk.get(0).getKatNr();
                            if (sk.size() == 0) {
                                schuelerklasse = new SchuelerKlasse();
                                schuelerklasse.setKlasse(k);
                                schuelerklasse.setUser(u);
                                // Adding the membership to the class's collection makes the next
                                // new student of the same class count it, so with 24 members the
                                // next two get 25 and 26.
                                k.getSchuelerKlasses().add(schuelerklasse);
                                schuelerklasse.setKatNr(KatNr);
                            } else {
                                schuelerklasse = sk.get(0);
                                schuelerklasse.setKatNr(KatNr);
                            }
                            // A user with id 0 is new and persisted; any other user is merged with
                            // the updated fields.
                            if (u.getId() == 0) em.persist(u);
                            else em.merge(u);
                        }
                    } else {
                        // Lines without class or class group clear the message and are otherwise
                        // ignored.
                        info.importMessage = "";
                    }
                } catch (NoResultException e) {
                    throw new ImportDatabaseException(4);
                } catch (ArrayIndexOutOfBoundsException e) {
                    System.out.println(s);
                }
            }
        } catch (Exception e) {
            throw new ImportDatabaseException(4);
        }
        System.out.println("DONE");
    }

    /**
     * Ersetzt Umlaute und ß durch ae, ue, oe, sz
     *
     * @param s
     * @return
     */
    public static String removeUmlaut(String s) {
        // Replaces characters one by one; since the caller lower-cases first, only the lower-case
        // replacements and ß matter for generated logins.
        s = s.replace("ä", "ae");
        s = s.replace("Ä", "Ae");
        s = s.replace("ü", "ue");
        s = s.replace("Ü", "Ue");
        s = s.replace("ö", "oe");
        s = s.replace("Ö", "Oe");
        s = s.replace("ß", "sz");
        return s;
    }

    /**
     * Formats birth dates as day, month and year digits without separators for the login suffix.
     */
    static SimpleDateFormat out = new SimpleDateFormat("ddMMyyyy");

    /**
     * Sucht einen Benutzer mit Name und Geburtsdatum oder legt einen neuen an
     *
     * @param name
     * @param gebDatum
     * @param em
     * @return
     */
    public static User getNewUser(String name, Date gebDatum, EntityManager em) {
        // The suffix is the eight digits of day, month and year, so day 6 of month 5 in year Y
        // gives a login ending in .0605 followed by Y. A null birth date makes format throw, which
        // ends the Sokrates import with code 4.
        name = name + "." + out.format(gebDatum);
        List<User> users = em.createQuery("select u from User u " +
                        "where u.name like :name", User.class)
                .setParameter("name", name)
                .getResultList();
        // Returns an existing user with that login, or a new one with only the login set; the
        // caller fills in and persists it.
        if (users.size() > 0) return users.get(0);
        User u = new User();
        u.setName(name);
        return u;
    }

    /**
     * The plain student upload, using the header flag spaltenSchueler.
     */
    public void importSchueler(FileUploadEvent event) {
        importSchueler(event, false);
    }

    /** Schüler aus dem Sokrates-Export an der Schule der Anmeldung; die Sozialversicherungsnummer wird das temporäre Kennwort */
    public void importSchuelerSokrates(FileUploadEvent event) {
        importSchueler(event, true);
    }

    /**
     * Same transaction handling as the teaching upload: fileSize is set first, the chosen import
     * runs in one container transaction, and any exception rolls it back and goes into info.
     */
    private void importSchueler(FileUploadEvent event, boolean sokrates) {
        try {
            utx.begin();
            info.fileSize = event.getFile().getSize();
            if (sokrates) importSchuelerSokratesX(event.getFile().getInputStream(), em, encoding, info, login.getSchule());
            else importSchueler(event.getFile().getInputStream(), em, encoding, spaltenSchueler, info);
            utx.commit();
            info.error = false;
            info.importMessage = "Schülerdaten wurden erfolgreich importiert!";
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
            info.importMessage = e.getMessage();
            info.error = true;
        }
    }

    // ------------------------------------------- GETTER UND SETTER ----------------------------------------------

    public String getImportMessage() {
        return info.importMessage;
    }

    public boolean isSpaltenFaecher() {
        return spaltenFaecher;
    }

    public void setSpaltenFaecher(boolean spaltenFaecher) {
        this.spaltenFaecher = spaltenFaecher;
    }

    public boolean isSpaltenUnterricht() {
        return spaltenUnterricht;
    }

    public void setSpaltenUnterricht(boolean spaltenUnterricht) {
        this.spaltenUnterricht = spaltenUnterricht;
    }

    public boolean isSpaltenSchueler() {
        return spaltenSchueler;
    }

    public void setSpaltenSchueler(boolean spaltenSchueler) {
        this.spaltenSchueler = spaltenSchueler;
    }

    public boolean isPollen() {
        return pollen;
    }

    public void setPollen(boolean pollen) {
        this.pollen = pollen;
    }

    /**
     * Returning null keeps JSF on the current view. The stored percentage is cleared whenever the
     * flag is toggled.
     */
    public String umschalten() {
        pollen = !pollen;
        info.proz_done = 0;
        return null;
    }

    public String getZeit() {
        // Formats the current time with blanks around the separators for display.
        DateFormat dateFormat = new SimpleDateFormat(" HH : mm : ss ");
        return dateFormat.format(new Date());
    }

    public int getProzent() {
        // Returns 0 while no file size is known, which avoids dividing by zero. Integer division
        // truncates, so 512 of 2048 bytes done gives 25.
        if (info.fileSize == 0)
            return 0;
        else
            return (int) ((info.done * 100) / info.fileSize);
    }

    public Encoding getEncoding() {
        return encoding;
    }

    public void setEncoding(Encoding encoding) {
        this.encoding = encoding;
    }

    public boolean isError() {
        return info.error;
    }

    public void quitError() {
        // Clears both the error flag and the message, so the view no longer shows the previous
        // result.
        info.error = false;
        info.importMessage = "";
    }

}
