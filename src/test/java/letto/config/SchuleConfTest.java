package letto.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import daten.database.Abteilung;
import daten.database.Category;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Schule;
import daten.database.User;
import letto.TestTransaction;
import letto.login.ConfigHandler;
import letto.login.Login;

/** J8: Schule einrichten mit der Bean schuleConf, wie die Seite config/schuleConf sie aufruft */
class SchuleConfTest {

	static EntityManagerFactory emf;

	@BeforeAll static void start() { emf = Persistence.createEntityManagerFactory("test", Map.of("javax.persistence.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/app_tw6?createDatabaseIfNotExist=true")); }
	@AfterAll static void ende() { emf.close(); }

	/** Bean der angemeldeten Schule; die Schule wird direkt angelegt (die Lizenzprüfung steht davor) */
	static SchuleConf bean(String schulName) {
		EntityManager em = emf.createEntityManager();
		Schule s = new Schule();
		s.setName(schulName);
		em.getTransaction().begin();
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

	@Test
	void schuleEinrichten() throws Exception {
		SchuleConf sc = bean("Musterschule");
		sc.setNeueAbteilung("Informationstechnologie");
		Abteilung abt = sc.addAbteilung();
		assertTrue(abt.getId() > 0);
		assertEquals("Mus", abt.getKurzBezeichnung());
		sc.setAbt(sc.getAbteilungen().get(0)); // Klick auf die Abteilung in der Liste

		Category cat = kategorie(sc, "Mathematik");
		sc.getAbt().getCategories().add(cat);
		sc.addCat2Abt();

		// ein Gegenstand der Abteilung (über eine Fachzuteilung in einer ihrer Klassen)
		EntityManager em = sc.getEm();
		em.getTransaction().begin();
		Klasse k = new Klasse();
		k.setName("1AHIT");
		k.setAbteilung(sc.getAbt());
		Gegenstand g = new Gegenstand();
		g.setKuerzel("AM");
		g.setName("Angewandte Mathematik");
		User u = new User();
		u.setName("l-mus");
		u.setSchule(sc.getSchule());
		em.persist(k);
		em.persist(g);
		em.persist(u);
		em.persist(new LehrerKlasse(u, k, g));
		em.getTransaction().commit();
		sc.loadGegenstaende();
		assertEquals(List.of(g), sc.getGegenstaende());

		EntityManager em2 = emf.createEntityManager();
		Abteilung a = em2.find(Abteilung.class, abt.getId());
		assertEquals(sc.getSchule().getId(), a.getSchule().getId());
		assertEquals(List.of("Mathematik"), a.getCategories().stream().map(Category::getName).toList());
		assertNull(a.getCategories().get(0).getParent().getParent()); // Kategorie der obersten Ebene
		em2.close();
	}

	/** Eine Abteilung oder Kategorie gleichen Namens wird nicht ein zweites Mal angelegt */
	@Test
	void doppelteNamenWerdenAbgewiesen() {
		SchuleConf sc = bean("Zweite Schule");
		sc.setNeueAbteilung("Elektronik");
		assertNotNull(sc.addAbteilung());
		sc.setNeueAbteilung(" Elektronik ");
		assertNull(sc.addAbteilung());
		assertTrue(sc.getMsg().startsWith("Diese Abteilung ist schon vorhanden!"));
		sc.setNeueAbteilung(" ");
		assertNull(sc.addAbteilung());
		assertEquals(1, sc.getAbteilungen().size());

		kategorie(sc, "Physik");
		kategorie(sc, "Physik");
		assertEquals(1, sc.getCategories().stream().filter(c -> c.getName().equals("Physik")).count());
	}
}
