/*
 * Simulates the admin import page against a real persistence unit: the shared school and its
 * department are created once, then lesson files, student files, two student export formats and
 * curriculum descriptor files are read as uploads. Each upload runs in its own transaction, so the
 * persistence context is emptied before and after it. The static entity manager and school are
 * shared by every test method, and JUnit does not fix their order, so tests that read the same
 * class rows must accept rows that an earlier test already imported.
 */
package letto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.persistence.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.Test;

import daten.database.*;
import letto.login.ProcessInfo;

/** Unterrichts- und Schülerdatei so einlesen, wie die Seite admin/import sie hochlädt */
class ImportTest {

	/**
	 * Lesson file with a header row and one class;teacher;subject row per line; the ORD row
	 * produces no LehrerKlasse row and marks the teacher as class head.
	 */
	static final String UNTERRICHT = "Klasse;Lehrer;Gegenstand\n1AHIF;MUS;AM\n1AHIF;MUS;ORD\n1AHIF;PRO;POS\n";
	/**
	 * Student file whose header names the columns the import looks up, with class 1AHIF matching
	 * the lesson file so the students find their class.
	 */
	static final String SCHUELER = "Alias;E-Mail;Familienname;Geburtsdatum;Geschlecht;Katalognummer;Klasse;Vorname\n"
			+ "anna.berger;anna@schule.example;Berger;20100312;W;1;1AHIF;Anna\n"
			+ "lukas.huber;lukas@schule.example;Huber;20091120;M;2;1AHIF;Lukas\n";

	/**
	 * One factory and one entity manager for all test methods, closed only in ende.
	 */
	static EntityManagerFactory emf;
	static EntityManager em;
	/**
	 * Kept so the queries and User.findUser can limit results to this school.
	 */
	static Schule schule;

	/** Schule mit der Abteilung IF direkt angelegt (die Lizenzprüfung steht davor) */
	@BeforeAll static void start() {
		// Opens the persistence unit named "test"; every test method in this class uses the
		// database it points to.
		emf = Persistence.createEntityManagerFactory("test");
		em = emf.createEntityManager();
		schule = new Schule();
		schule.setName("Musterschule");
		Abteilung a = new Abteilung();
		a.setName("Informationstechnologie");
		a.setKurzBezeichnung("IF");
		a.setSchule(schule);
		em.getTransaction().begin();
		em.persist(schule);
		em.persist(a);
		// Committed before any upload, so the imports find the school and its department IF.
		em.getTransaction().commit();
	}
	@AfterAll static void ende() { em.close(); emf.close(); }

	/** Wie Import.importUnterricht/importSchueler(FileUploadEvent) mit den Einstellungen der Seite: eine Transaktion je Datei; liefert die Fehlermeldung der Seite oder null */
	static String hochladen(boolean unterricht, String datei) {
		Import imp = new Import();
		imp.setSpaltenUnterricht(true); // "Unterricht mit Kopfzeile (Klasse;Lehrer;Gegenstand)"
		// Encodes with ISO-8859-1, matching the encoding the import is given in the next call.
		InputStream in = new ByteArrayInputStream(datei.getBytes(StandardCharsets.ISO_8859_1));
		// TestTransaction.begin clears the entity manager, so the import reads every row from the
		// database and nothing loaded earlier is still managed.
		TestTransaction utx = new TestTransaction(em);
		utx.begin();
		try { // Seite: Kodierung ISO, Schüler mit Kopfzeile
			if (unterricht) Import.importUnterricht(in, em, imp.getEncoding(), imp.isSpaltenUnterricht(), new ProcessInfo());
			else Import.importSchueler(in, em, imp.getEncoding(), imp.isSpaltenSchueler(), new ProcessInfo());
			// A null result means the page showed no error.
			utx.commit();
			return null;
		} catch (Exception e) {
			// A failed commit can leave the transaction inactive already, and rolling back an
			// inactive EntityTransaction throws IllegalStateException, which would hide the
			// original message.
			if (em.getTransaction().isActive()) utx.rollback();
			return e.getMessage();
		}
	}

	/**
	 * Returns the raw result list; List.equals compares element by element, so it can be checked
	 * against List.of(...).
	 */
	static List<?> liste(String jpql) { return em.createQuery(jpql).getResultList(); }

	@Test
	void unterrichtUndSchuelerEinlesen() {
		assertNull(hochladen(true, UNTERRICHT));
		assertNull(hochladen(false, SCHUELER));
		// getSingleResult fails if the class was created twice, so this also checks that the class
		// is not duplicated.
		Klasse k = em.createQuery("select k from Klasse k where k.name = '1AHIF'", Klasse.class).getSingleResult();
		// Teachers get the login name "l-" plus the lower-case abbreviation, so MUS becomes
		// "l-mus".
		User mus = User.findUser("l-mus", schule, em);
		assertEquals(mus.getId(), k.getIdKV()); // ORD: Klassenvorstand
		// Only AM and POS appear, because ORD creates no LehrerKlasse row; ordering by user name
		// puts "l-mus" before "l-pro".
		assertEquals(List.of("l-mus AM", "l-pro POS"), liste("select concat(lk.user.name, ' ', lk.gegenstand.kuerzel) from LehrerKlasse lk "
				+ "where lk.klasse.name = '1AHIF' and lk.user.schule.name = 'Musterschule' order by lk.user.name"));
		// Ordered by catalogue number, so anna.berger (1) comes before lukas.huber (2).
		assertEquals(List.of("anna.berger", "lukas.huber"), liste("select sk.user.name from SchuelerKlasse sk "
				+ "where sk.klasse.name = '1AHIF' and sk.user.schule.name = 'Musterschule' and sk.user.isStudent = true order by sk.katNr"));
	}

	/** Ein zweites Einlesen (geänderte Daten) ändert die vorhandenen Zeilen und legt nichts doppelt an */
	@Test
	void zweitesEinlesenLegtNichtsDoppeltAn() {
		// The results are not checked, because another test may already have imported the same
		// rows; these calls only make sure the data exists before counting.
		hochladen(true, UNTERRICHT);
		hochladen(false, SCHUELER);
		// Each subquery counts a whole table; selecting them from the one school row yields
		// exactly one result row of five counts.
		String zaehlen = "select (select count(u) from User u), (select count(g) from Gegenstand g), (select count(k) from Klasse k),"
				+ " (select count(lk) from LehrerKlasse lk), (select count(sk) from SchuelerKlasse sk) from Schule s where s.id = " + schule.getId();
		Object[] vorher = (Object[]) em.createQuery(zaehlen).getSingleResult();
		assertNull(hochladen(true, UNTERRICHT));
		// Only anna's e-mail changes, so a new user row would show up in the counts if students
		// were matched by e-mail rather than by alias.
		assertNull(hochladen(false, SCHUELER.replace("anna@", "a.berger@")));
		assertArrayEquals(vorher, (Object[]) em.createQuery(zaehlen).getSingleResult());
		// The changed e-mail is written onto the existing user found by alias.
		assertEquals("a.berger@schule.example", User.findUser("anna.berger", schule, em).getEmail());
	}

	/** Sokrates-Export: neuer Schüler der Schule in der Klasse, die Sozialversicherungsnummer ist sein temporäres Kennwort */
	@Test
	void sokratesEinlesen() throws Exception {
		// The class must exist before the export is read, so a lesson row creates 1BHIF first.
		assertNull(hochladen(true, "Klasse;Lehrer;Gegenstand\n1BHIF;MUS;AM\n"));
		String datei = "Klasse;Klassengruppe;Schulstufe;Besuchsjahr;Schülerkennzahl;Familienname;Vorname;Sozialversicherungsnummer;Geschlecht;Geburtsdatum;Geburtsort\n"
				+ "1BHIF;1IF;9;1;4711;Maier;Eva;1234010110;w;01.01.2010;Wien\n";
		TestTransaction utx = new TestTransaction(em);
		utx.begin();
		// Unlike the page's own upload, this entry point takes the school explicitly instead of
		// reading it from the login.
		Import.importSchuelerSokratesX(new ByteArrayInputStream(datei.getBytes(StandardCharsets.ISO_8859_1)), em, new Import().getEncoding(), new ProcessInfo(), schule);
		utx.commit();
		// The login name is first name and family name in lower case, joined by a dot: Eva Maier
		// gives "eva.maier".
		User eva = User.findUser("eva.maier", schule, em);
		assertEquals("1234010110", eva.getTempPasswort());
		assertEquals(List.of("1BHIF"), liste("select sk.klasse.name from SchuelerKlasse sk where sk.user.name = 'eva.maier'"));
	}

	/** Wie Import.importSchuelerSokrates(FileUploadEvent) an der Schule der Anmeldung: Kopfzeile und die Zeilen */
	static void sokrates(String zeilen) throws Exception {
		// Exceptions are not caught, so any import failure fails the calling test directly.
		String datei = "Klasse;Klassengruppe;Schulstufe;Besuchsjahr;Schülerkennzahl;Familienname;Vorname;Sozialversicherungsnummer;Geschlecht;Geburtsdatum;Geburtsort\n" + zeilen;
		TestTransaction utx = new TestTransaction(em);
		utx.begin();
		Import.importSchuelerSokratesX(new ByteArrayInputStream(datei.getBytes(StandardCharsets.ISO_8859_1)), em, new Import().getEncoding(), new ProcessInfo(), schule);
		utx.commit();
	}

	/** Sokrates-Export: ein zweiter Schüler mit gleichem Namen, aber anderem Geburtsdatum bekommt einen eigenen Login an der Schule */
	@Test
	void sokratesGleicherNameAnderesGeburtsdatum() throws Exception {
		assertNull(hochladen(true, "Klasse;Lehrer;Gegenstand\n1CHIF;MUS;AM\n"));
		sokrates("1CHIF;1IF;9;1;4712;Gruber;Paul;1111010110;m;01.01.2010;Wien\n"
				+ "1CHIF;1IF;9;1;4713;Gruber;Paul;2222020211;m;02.02.2011;Linz\n");
		// The second Paul gets the birth date without dots as a suffix, "02.02.2011" giving
		// ".02022011"; "paul.gruber" sorts first because it is a prefix of the other name.
		assertEquals(List.of("paul.gruber 1111010110", "paul.gruber.02022011 2222020211"), liste("select concat(u.name, ' ', u.tempPasswort) from User u "
				+ "where u.nachname = 'Gruber' and u.schule.name = 'Musterschule' order by u.name"));
	}

	/** Sokrates-Export ein zweites Mal eingelesen: die Schüler behalten ihre Katalognummern */
	@Test
	void sokratesZweitesEinlesenBehaeltKatalognummern() throws Exception {
		assertNull(hochladen(true, "Klasse;Lehrer;Gegenstand\n1DHIF;MUS;AM\n"));
		String zeilen = "1DHIF;1IF;9;1;4714;Auer;Lea;3333030310;w;03.03.2010;Wien\n1DHIF;1IF;9;1;4715;Bauer;Tim;4444040410;m;04.04.2010;Wien\n";
		sokrates(zeilen);
		// The same rows are read a second time; the check below expects the catalogue numbers 1
		// and 2 from the first read, not new numbers after them.
		sokrates(zeilen);
		assertEquals(List.of("lea.auer 1", "tim.bauer 2"), liste("select concat(sk.user.name, ' ', sk.katNr) from SchuelerKlasse sk "
				+ "where sk.klasse.name = '1DHIF' order by sk.user.name"));
	}

	/** Eine Schülerzeile mit kurzem Klassennamen (ohne Abteilung) wird übergangen, die übrigen Schüler werden eingelesen */
	@Test
	void schuelerMitKurzemKlassennamen() {
		assertNull(hochladen(true, UNTERRICHT));
		// The extra row's class "1A" has no department part; the upload still reports no error.
		assertNull(hochladen(false, SCHUELER + "max.kurz;max@schule.example;Kurz;20100101;M;3;1A;Max\n"));
		assertNotNull(User.findUser("lukas.huber", schule, em));
		// Only the row with the short class name is skipped; the other students are imported.
		assertNull(User.findUser("max.kurz", schule, em));
	}

	/** Meldungen der Seite bei fehlerhaften Dateien */
	@Test
	void fehlerhafteDateien() {
		// The header says "Fach" instead of "Gegenstand", so the message names the missing column
		// and the required ones.
		assertEquals("Gegenstand fehlt aus den notwendigen Spalten: [Klasse, Lehrer, Gegenstand]", hochladen(true, "Klasse;Lehrer;Fach\n1AHIF;MUS;AM\n"));
		// The class 1AHXY comes from no lesson upload and does not carry the department IF, so the
		// whole file fails with the page's generic message.
		assertEquals("Fehler beim Einlesen der Datei in die Datenbank!", hochladen(false, SCHUELER.replace("1AHIF", "1AHXY")));
	}

	/** Deskriptoren eines Lehrplans (Import.importDeskriptor): die ID der Datei ist die des Deskriptors, ein zweites Einlesen ändert ihn */
	@Test
	void deskriptorenEinlesen() throws Exception {
		Lehrplan lp = new Lehrplan();
		// The id is set by hand because it is passed to importDeskriptor as the curriculum id.
		lp.setId(47);
		Gegenstand g = new Gegenstand();
		g.setName("Netzwerktechnik");
		Category root = new Category();
		root.setName("root");
		em.getTransaction().begin();
		for (Object o : new Object[] { lp, g, root }) em.persist(o);
		em.getTransaction().commit();
		String kopf = "ID;Gegenstand;Themen;Kompetenzbereich;Deskriptor;Semester_ID;Jahrgang_ID\n";
		// Both files carry descriptor ID 4711; only the text differs between the first and the
		// second read.
		for (String text : new String[] { "kann Adressen vergeben", "kann IP-Adressen vergeben" })
			Import.importDeskriptor(new ByteArrayInputStream((kopf + "4711;Netzwerktechnik;;Netze;" + text + ";1;2\n").getBytes(StandardCharsets.ISO_8859_1)),
					lp.getId(), em, new Import().getEncoding());
		// Clears the persistence context so the query reads the stored row, not an object cached
		// by the import.
		em.clear();
		// Exactly one row with id 4711 and the second text, so the second read updated the
		// descriptor instead of adding one.
		assertEquals(List.of("kann IP-Adressen vergeben"), liste("select d.deskriptor from Deskriptor d where d.id = 4711"));
	}
}
