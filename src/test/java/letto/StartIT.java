/*
 * Runs the packaged application end to end: the test recreates an empty MariaDB database, starts
 * Payara Micro in a separate JVM and drives the pages over HTTP with one cookie-keeping client. It
 * waits for the server's ready line, checks that the first-run page and the stored defaults are
 * there, then writes a global administrator directly through JPA and logs in and out through the
 * JSF forms. post extracts each form's action and ViewState from the returned HTML, so every step
 * must use the page that the step before it returned. The finally block stops the server process
 * and its descendants whether or not the checks pass.
 */
package letto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.letto.tools.ENCRYPT;
import daten.database.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.Test;

/**
 * Start and login as users run them: Payara Micro deploys target/app.war on an empty database, the first page
 * opens (the first-run setup, as no user exists), the settings defaults are stored; a global
 * administrator seeded behind the licence check logs in, a wrong password is refused, the menu's help opens,
 * logout ends the session.
 */
class StartIT {

    /**
     * The port in BASE must match the --port given to Payara Micro below.
     */
    static final String DB = "app_it", BASE = "http://localhost:18080/app/";
    /**
     * The CookieManager keeps the session cookie between requests, so the login stays valid for
     * the later posts and for the check after logout.
     */
    final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    @Test
    void startLoginLogout() throws Exception {
        // Drops and recreates the database so each run starts with no users, which is what makes
        // the first-run page appear.
        try (var c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            c.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
            c.createStatement().execute("CREATE DATABASE " + DB + " CHARACTER SET utf8mb4");
        }
        // licenceserver.StandIn.start() is called before the server process is launched.
        licenceserver.StandIn.start();
        ProcessBuilder pb = new ProcessBuilder("java", "-Dfile.encoding=UTF-8", "-jar", "target/payara-micro.jar",
                "--deploy", "target/app.war", "--port", "18080", "--nocluster").redirectErrorStream(true);
        // The application gets the name of the freshly created database through the DB_NAME
        // environment variable.
        pb.environment().put("DB_NAME", DB);
        Process server = pb.start();
        try {
            CountDownLatch ready = new CountDownLatch(1);
            // The reader consumes every line for the whole run, so the child's output pipe never
            // fills and blocks the server; the latch opens on the first line containing "ready
            // in".
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines()
                    .forEach(l -> { if (l.contains("ready in")) ready.countDown(); }));
            // As a daemon the reader cannot keep the test JVM alive after the server stops.
            reader.setDaemon(true);
            reader.start();
            assertTrue(ready.await(5, TimeUnit.MINUTES), "Payara Micro did not start");

            String first = get("");
            assertTrue(first.contains("Einrichtung des Servers"), "no user yet: the first-run setup opens");

            // Points the test unit at the server's database and turns off DDL generation, so this
            // factory does not change the schema the server created.
            EntityManagerFactory emf = Persistence.createEntityManagerFactory("test", Map.of(
                    "javax.persistence.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/" + DB,
                    "eclipselink.ddl-generation", "none"));
            EntityManager em = emf.createEntityManager();
            assertTrue(em.createQuery("SELECT count(g) FROM GlobalConfig g", Long.class).getSingleResult() > 0,
                    "the settings defaults are stored at start");
            User admin = new User();
            admin.setName("admin");
            // The password is stored as an MD5 hash of "geheim", so logging in with "geheim"
            // matches it.
            admin.setPasswort(ENCRYPT.md5("geheim"));
            admin.setIsAdmin(true);
            admin.setIsGlobal(true);
            em.getTransaction().begin();
            em.persist(admin);
            em.getTransaction().commit();
            // The commit is done, so closing the factory here leaves the administrator visible to
            // the server before the login.
            emf.close();

            assertTrue(login("admin", "falsch").contains("Anmeldung fehlgeschlagen"));
            String main = login("admin", "geheim");
            assertTrue(main.contains("Abmelden") && main.contains("Schulen"), "the start page of the global administrator");
            assertTrue(post(main, "menu", "menu:help").contains("Fragensammlung und Online-Tests"), "the menu's help shows its page");
            String loggedOut = post(main, "menu", "menu:logout");
            assertTrue(loggedOut.contains("Anmeldung"));
            assertTrue(get("main.xhtml").contains("Anmeldung"), "after logout the start page asks for the login");
        } finally {
            // Descendant processes are destroyed first, then the server itself, waiting at most 30
            // seconds for it to end.
            server.descendants().forEach(ProcessHandle::destroy);
            server.destroy();
            server.waitFor(30, TimeUnit.SECONDS);
        }
    }

    String login(String name, String pwd) throws Exception {
        // The login page is fetched first because post needs its form action and ViewState.
        String page = get("letto/login.xhtml");
        return post(page, "f", "f:login", "f:name", name, "f:pwd", pwd);
    }

    String get(String path) throws Exception {
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), path);
        return r.body();
    }

    /** submits the form of the page as its button or link would, with the given fields */
    String post(String page, String form, String button, String... fields) throws Exception {
        // Finds the action of the form whose id is given; the pattern expects id to come before
        // action inside the tag.
        Matcher action = Pattern.compile("<form id=\"" + form + "\"[^>]*action=\"([^\"]*)\"").matcher(page);
        Matcher state = Pattern.compile("name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]*)\"").matcher(page);
        assertTrue(action.find() && state.find(), "form " + form);
        // JSF knows which command was used from the button's name=value pair; "&#58;" in the
        // HTML-escaped ViewState is turned back into ":".
        StringBuilder body = new StringBuilder(form + "=" + form + "&" + enc(button) + "=" + enc(button)
                + "&javax.faces.ViewState=" + enc(state.group(1).replace("&#58;", ":")));
        // The field arguments are read as name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) body.append('&').append(enc(fields[i])).append('=').append(enc(fields[i + 1]));
        // The action is often relative, so it is resolved against BASE, and "&amp;" from the HTML
        // is turned back into "&".
        HttpRequest req = HttpRequest.newBuilder(URI.create(BASE).resolve(action.group(1).replace("&amp;", "&")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> r = http.send(req, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        return r.body();
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
