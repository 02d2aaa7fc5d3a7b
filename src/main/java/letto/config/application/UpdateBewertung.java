package letto.config.application;

import daten.database.BeurteilungsartGlobal;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** Datenbank-Updates der Testarten (BeurteilungsartGlobal) für ConfigApplication.updateDatabase */
public class UpdateBewertung {

	/** Stand 13: legt die globalen Testarten an, wenn es noch keine gibt */
	public static void doUpdate(EntityManager em, UserTransaction utx) throws Exception {
		// The count check makes this repeatable. It runs before the transaction begins.
		if (em.createQuery("SELECT count(b) FROM BeurteilungsartGlobal b", Long.class).getSingleResult() > 0) return;
		utx.begin();
		// Übung is the only type created with 0 allowed attempts, which is what doUpdate14 looks
		// for.
		em.persist(art("Übung", "Ü", 0, true));
		em.persist(art("Hausübung", "HÜ", 1, true));
		em.persist(art("Test", "T", 1, false));
		em.persist(art("Schularbeit", "SA", 1, false));
		utx.commit();
	}

	/** Stand 14: Tests ohne Testart bekommen die Übung (beliebig viele Versuche, online) */
	public static void doUpdate14(EntityManager em, UserTransaction utx) throws Exception {
		// Picks the lowest id among online types with 0 attempts. If there is none, tests stay
		// without a type.
		BeurteilungsartGlobal uebung = em.createQuery("SELECT b FROM BeurteilungsartGlobal b where b.erlaubteVersuche = 0 and b.online = true order by b.id", BeurteilungsartGlobal.class)
				.getResultList().stream().findFirst().orElse(null);
		if (uebung == null) return;
		utx.begin();
		// A bulk update bypasses the persistence context. Test entities already loaded in em keep
		// their old mode.
		em.createQuery("UPDATE Test t SET t.mode = :mode WHERE t.mode IS NULL").setParameter("mode", uebung).executeUpdate();
		utx.commit();
	}

	/** Stand 15, bei späteren Ständen wiederholt: Testarten vorhanden und jeder Test hat eine */
	public static void doUpdate15(EntityManager em, UserTransaction utx) throws Exception {
		// The types are created first, so on an empty table doUpdate14 finds the Übung.
		doUpdate(em, utx);
		doUpdate14(em, utx);
	}

	private static BeurteilungsartGlobal art(String name, String abk, int versuche, boolean check) {
		BeurteilungsartGlobal b = new BeurteilungsartGlobal();
		b.setName(name);
		b.setAbk(abk);
		b.setErlaubteVersuche(versuche);
		b.setCheckPossible(check);
		b.setOnline(true);
		b.setVisible(true);
		return b;
	}
}
