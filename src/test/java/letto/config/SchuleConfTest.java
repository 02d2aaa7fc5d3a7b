package letto.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.persistence.*;

import org.junit.jupiter.api.*;

import daten.database.*;
import letto.TestTransaction;
import letto.login.*;

/** Schule einrichten mit der Bean schuleConf, wie die Seite admin/schuleConf sie aufruft */
class SchuleConfTest {

	static EntityManagerFactory emf;

	@BeforeAll static void start() { emf = Persistence.createEntityManagerFactory("test"); }
	@AfterAll static void ende() { emf.close(); }

	/** Bean der angemeldeten Schule; die Schule wird direkt angelegt (die Lizenzprüfung steht davor) */
	static SchuleConf bean(String schulName) {
		EntityManager em = emf.createEntityManager();
		Schule s = new Schule();
		s.setName(schulName);
		em.getTransaction().begin();
		// The school is committed before the bean is built, so it already has an identity when the
		// bean's init runs against it.
		em.persist(s);
		em.getTransaction().commit();
		Login l = new Login();
		l.setSchule(s);
		SchuleConf sc = new SchuleConf();
		sc.setEm(em);
		sc.setUtx(new TestTransaction(em));
		sc.setL(l);
		sc.setConf(new ConfigHandler() { public void init() { } }); // lädt nur die Sitzung neu
		sc.init();
		return sc;
	}

	static Category kategorie(SchuleConf sc, String name) {
		sc.setNeueKategorie(name);
		sc.addCat();
		return sc.getCategories().stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
	}

	@org.junit.jupiter.api.Test
	void schuleEinrichten() throws Exception {
		SchuleConf sc = bean("Musterschule");
		sc.setNeueAbteilung("Informationstechnologie");
		// The short name is the first three letters of the name: "Informationstechnologie" gives
		// "Inf".
		assertEquals("Inf", sc.addAbteilung().getKurzBezeichnung());
		sc.setAbt(sc.getAbteilungen().get(0)); // Klick auf die Abteilung
		sc.getAbt().getCategories().add(kategorie(sc, "Mathematik"));
		sc.addCat2Abt();

		EntityManager em = sc.getEm(); // ein Gegenstand der Abteilung: Fachzuteilung in einer ihrer Klassen
		Klasse k = new Klasse();
		k.setName("1AHIT");
		k.setAbteilung(sc.getAbt());
		Gegenstand g = new Gegenstand();
		g.setKuerzel("AM");
		em.getTransaction().begin();
		em.persist(k);
		em.persist(g);
		em.persist(new LehrerKlasse(null, k, g));
		em.getTransaction().commit();
		sc.loadGegenstaende();
		assertEquals(List.of(g), sc.getGegenstaende());

		// Clearing the context makes find read the stored rows, so the asserts below would fail if
		// the assignment had only been made in memory.
		em.clear();
		Abteilung a = em.find(Abteilung.class, sc.getAbt().getId());
		assertEquals(sc.getSchule(), a.getSchule());
		assertEquals("Mathematik", a.getCategories().get(0).getName());
		assertNull(a.getCategories().get(0).getParent().getParent()); // oberste Ebene
	}

	/** Eine zweite Zuordnung in derselben Ansicht, an einer anderen Abteilung, wird ebenfalls gespeichert */
	@org.junit.jupiter.api.Test
	void zweiteKategorienZuordnung() throws Exception {
		SchuleConf sc = bean("Dritte Schule");
		for (String n : new String[] { "Informatik", "Elektronik" }) {
			sc.setNeueAbteilung(n);
			sc.addAbteilung();
		}
		Category m = kategorie(sc, "Mathematik"), p = kategorie(sc, "Physik");
		sc.setAbt(sc.getAbteilungen().get(0));
		sc.getAbt().getCategories().add(m);
		sc.addCat2Abt();
		// The second selection makes sure addCat2Abt stores the category of the department chosen
		// last as well as the first one.
		sc.setAbt(sc.getAbteilungen().get(1)); // Klick auf die andere Abteilung
		sc.getAbt().getCategories().add(p);
		sc.addCat2Abt();

		EntityManager em = sc.getEm();
		em.clear();
		List<Abteilung> abt = sc.getAbteilungen();
		assertEquals("Mathematik", em.find(Abteilung.class, abt.get(0).getId()).getCategories().get(0).getName());
		assertEquals("Physik", em.find(Abteilung.class, abt.get(1).getId()).getCategories().get(0).getName());
	}

	/** Eine Abteilung oder Kategorie gleichen Namens wird nicht ein zweites Mal angelegt */
	@org.junit.jupiter.api.Test
	void doppelteNamenWerdenAbgewiesen() {
		SchuleConf sc = bean("Zweite Schule");
		sc.setNeueAbteilung("Elektronik");
		sc.addAbteilung();
		// The surrounding spaces must not make this a new name, so the comparison ignores them.
		sc.setNeueAbteilung(" Elektronik ");
		assertNull(sc.addAbteilung());
		assertTrue(sc.getMsg().startsWith("Diese Abteilung ist schon vorhanden!"));
		assertEquals(1, sc.getAbteilungen().size());
		kategorie(sc, "Physik");
		// Adding the same category name a second time must leave a single entry.
		kategorie(sc, "Physik");
		assertEquals(1, sc.getCategories().stream().filter(c -> c.getName().equals("Physik")).count());
	}

	/** Eine Abteilung löschen, deren Kategorie auch einer anderen Abteilung zugeordnet ist: die Kategorie bleibt */
	@org.junit.jupiter.api.Test
	void abteilungMitGemeinsamerKategorieLoeschen() throws Exception {
		SchuleConf sc = bean("Vierte Schule");
		Category c = kategorie(sc, "Mechanik");
		for (String n : new String[] { "Maschinenbau", "Mechatronik" }) {
			sc.setNeueAbteilung(n);
			sc.setAbt(sc.addAbteilung()); // die neue Abteilung ist gewählt
			sc.getAbt().getCategories().add(c);
			sc.addCat2Abt();
		}
		EntityManager em = sc.getEm(); // eine der beiden bekommt eine Klasse
		Klasse k = new Klasse();
		k.setName("1AHMB");
		// Only the second department gets a class, so the delete removes the first one even though
		// it shares the category "Mechanik".
		k.setAbteilung(sc.getAbteilungen().get(1));
		em.getTransaction().begin();
		em.persist(k);
		em.getTransaction().commit();
		User u = new User();
		// The delete needs a user of this school on the login, and the login needs the same
		// EntityManager as the bean.
		u.setSchule(sc.getSchule());
		sc.getL().setUser(u);
		TestTransaction.inject(sc.getL(), "em", em);
		sc.delUnusedAbteilung(); // "Abteilungen ohne Klassen löschen"

		em.clear();
		Abteilung a = em.find(Abteilung.class, k.getAbteilung().getId());
		// Only the department with a class is left on the school.
		assertEquals(List.of(a), em.find(Schule.class, sc.getSchule().getId()).getAbteilungs());
		assertEquals("Mechanik", a.getCategories().get(0).getName());
		// Its category assignment must survive the delete of the other department.
		assertEquals(a, Abteilung.findAbt(a.getId(), em));
	}
}
