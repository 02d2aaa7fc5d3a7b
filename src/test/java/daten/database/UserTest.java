package daten.database;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.persistence.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.Test;

import at.letto.tools.ENCRYPT;
import letto.TestTransaction;
import letto.config.UserBean;

/**
 * Was das Speichern der Beans users und aboConf voraussetzt (der Benutzer nimmt Klassen, Fächer und
 * Abonnements mit) und die Auswahl der Fremdlehrer-Kataloge in users.
 */
class UserTest {

	static EntityManagerFactory emf;
	/**
	 * One EntityManager serves all tests of the class, so they share one database. Each test makes
	 * its own Schule and names.
	 */
	static EntityManager em;

	@BeforeAll static void start() { emf = Persistence.createEntityManagerFactory("test"); em = emf.createEntityManager(); }
	@AfterAll static void ende() { em.close(); emf.close(); }

	/** in einer Transaktion speichern (persist für neue, merge für gespeicherte Objekte), danach losgelöst wie im Server */
	static <T> T speichern(T o, boolean neu) {
		em.getTransaction().begin();
		// merge returns the managed copy, so that result is used instead of the object passed in.
		if (neu) em.persist(o); else o = em.merge(o);
		em.getTransaction().commit();
		// Later finds therefore load from the database, not from the cache.
		em.clear();
		return o;
	}

	static User user(Schule s, String name, boolean lehrer) {
		User u = new User();
		u.setName(name);
		u.setSchule(s);
		u.setIsTeacher(lehrer);
		u.setIsStudent(!lehrer);
		return u;
	}

	/** users: neuanlage, addKlasse, speichern (neuer Schüler: persist; Lehrer bearbeitet: merge) */
	@Test
	void benutzerMitKlasseUndFach() {
		Schule s = speichern(new Schule(), true);
		Klasse k = new Klasse();
		k.setName("1AHIF");
		k = speichern(k, true);
		Gegenstand g = new Gegenstand();
		g.setKuerzel("AM");
		g = speichern(g, true);
		User schueler = user(s, "anna.berger", false);
		schueler.getSchuelerKlasses().add(new SchuelerKlasse(schueler, k, 1));
		// The SchuelerKlasse is never persisted on its own; persist of the user has to take it
		// along.
		speichern(schueler, true);
		User lehrer = speichern(user(s, "l-mus", true), true);
		lehrer.getLehrerKlasses().add(new LehrerKlasse(lehrer, k, g));
		// The teacher is detached here, so the new LehrerKlasse has to come along with merge.
		speichern(lehrer, false);

		assertEquals(k, User.findUser("anna.berger", s, em).getSchuelerKlasses().get(0).getKlasse());
		LehrerKlasse lk = User.findUser("l-mus", s, em).getLehrerKlasses().get(0);
		assertEquals(List.of(k, g), List.of(lk.getKlasse(), lk.getGegenstand()));
		assertNull(User.findUser("l-mus", speichern(new Schule(), true), em)); // nur in der eigenen Schule
	}

	/** users: Jahr, Abteilung, Klasse und Gegenstand der Zuteilung wählen die Kataloge, auch wenn die Suche "alle" Jahre zeigt */
	@Test
	void fremdlehrerKataloge() throws Exception {
		Schuljahr sj = new Schuljahr();
		sj.setName("2030/31");
		sj = speichern(sj, true);
		Schule s = speichern(new Schule(), true);
		Abteilung a = new Abteilung();
		a.setSchule(s);
		a.setName("Informatik");
		a.setKurzBezeichnung("IF");
		a = speichern(a, true);
		Klasse k = new Klasse();
		k.setName("2AHIF");
		k.setSchuljahr(sj);
		k.setAbteilung(a);
		k = speichern(k, true);
		Gegenstand g = new Gegenstand();
		g.setKuerzel("POS");
		g = speichern(g, true);
		User lehrer = speichern(user(s, "l-kat", true), true);
		LehrerKlasse lk = speichern(new LehrerKlasse(lehrer, k, g), true);

		// Puts em into the bean's field of that name.
		UserBean users = TestTransaction.inject(new UserBean(), "em", em);
		users.setSchuljahrZuteilung(sj);
		users.setAbteilungZuteilung(a);
		users.setKlasseZuteilung(k);
		users.setGegenstandZuteilung(g);
		// Selects the catalogs for the four choices set above; only lk matches all of them.
		users.changeGegenstandZuteilung();
		assertEquals(List.of(lk.getId()), users.getKataloge().stream().map(LehrerKlasse::getId).toList());
	}

	/** users: "Passwort setzen" ohne Eingabe lässt das Passwort der markierten Benutzer stehen, eine Eingabe wird gesetzt */
	@Test
	void passwortSetzen() throws Exception {
		Schule s = speichern(new Schule(), true);
		User u = user(s, "s-pwd", false);
		u.setPasswort(ENCRYPT.md5("geheim"));
		u = speichern(u, true);
		// The password update also gets utx, the catalog choice only em.
		UserBean users = TestTransaction.inject(new UserBean(), "em", em, "utx", new TestTransaction(em));
		users.setSelUsers(List.of(u));
		users.setPasswordSetzen("");
		users.updatePasswordSchueler();
		assertEquals(ENCRYPT.md5("geheim"), User.findUser("s-pwd", s, em).getPasswort());
		users.setPasswordSetzen("neu");
		users.updatePasswordSchueler();
		assertEquals(ENCRYPT.md5("neu"), User.findUser("s-pwd", s, em).getPasswort());
	}

	/** aboConf.storeAbos: gewählte Kategorien und Benutzer kommen dazu, abgewählte gehen */
	@Test
	void abonnements() {
		Schule s = speichern(new Schule(), true);
		Category c = new Category();
		c.setName("Mathematik");
		c = speichern(c, true);
		User andere = speichern(user(s, "l-ber", true), true);
		User u = speichern(user(s, "l-abo", true), true);
		u.getAboCategories().add(c);
		u.getAboUsers().add(andere);
		speichern(u, false);
		u = User.findUser("l-abo", s, em);
		assertEquals(List.of(c), u.getAboCategories());
		assertEquals(List.of(andere), u.getAboUsers());
		// The subscription is removed from the detached list only; merging has to delete it.
		u.getAboUsers().remove(andere);
		speichern(u, false);
		assertEquals(List.of(), User.findUser("l-abo", s, em).getAboUsers());
	}
}
