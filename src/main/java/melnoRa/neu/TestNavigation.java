package melnoRa.neu;

import at.letto.lettolicense.dto.BpSammlungLizenzInfo;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.ActivityType;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Test;

import java.io.Serializable;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.TestHandler;
import letto.TestHandler.LocalMode;
import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.moodle;

/**
 * Einstieg in die Tests über den Testbaum (Ansicht tests/testtree): Lehrer legen im gewählten
 * Ordner (Lehrer-Klasse oder Ordner) Tests und Ordner an, Schüler sehen den Baum ihrer Klasse.
 * Ein gewählter Test wird mit test.loadTest geöffnet (Ansicht tests/test). Test-Ansichten setzen den TestHandler
 * wieder in den Modus normal, den die Vorschau der Fragensammlung (LettoWeb) auf fragesammlung stellt.
 */
@Named("testNav")
@SessionScoped
public class TestNavigation implements Serializable {

	private static final long serialVersionUID = 1L;

	@Inject private Login login;
	@Inject private TestTree testtree;
	@Inject private TestHandler test;
	@Inject private ConfigApplication confAplication;
	@Inject private moodle m;

	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;

	/** Name eines neuen Ordners */
	private String name = "";
	private Klasse klasse;
	private TestTreeNode klassenTests;
	private TestTreeNode selected;

	/** Neuer Test mit einer Gruppe im gewählten Ordner; danach die Testeinstellungen */
	public String neuerTest() {
		// Must come before anlegen, because onChangeTestmode there runs in the TestHandler's
		// current mode, which the preview may have left at fragesammlung.
		test.setLocalMode(LocalMode.normal);
		Activity a = anlegen("Test");
		if (a == null) return null;
		m.createTest(a, true);
		return "/main?faces-redirect=true";
	}

	/** Neuer Ordner mit dem eingegebenen Namen im gewählten Ordner */
	public void neuerOrdner() {
		if (name.trim().isEmpty()) {
			Msg.err("Bitte einen Namen für den Ordner eingeben!", "");
			return;
		}
		// The name is kept when creating fails, so it can be corrected and tried again.
		if (anlegen("Folder") != null) name = "";
	}

	/**
	 * Legt eine Aktivität des Typs typ im gewählten Ordner an; ein Test bekommt die erste Testart
	 * und wird wie bei deren Wahl benannt (test.onChangeTestmode: "n. Testart", Gruppe 1).
	 */
	private Activity anlegen(String typ) {
		Activities ordner = testtree.getOrdner();
		if (ordner == null || !testtree.isTestFolder()) {
			Msg.err("Bitte im Testbaum eine Klasse oder einen Ordner auswählen!", "");
			return null;
		}
		Activity a = new Activity();
		a.setVisible(true);
		a.setErsteller(login.getUser());
		try {
			utx.begin();
			// Read again inside the transaction, so the folder and its activity list are managed
			// and saved with the commit.
			ordner = ordner instanceof LehrerKlasse ? LehrerKlasse.find(ordner.getId(), em) : Activity.find(ordner.getId(), em);
			// getSingleResult throws if the type is missing or not unique, which rolls the
			// transaction back.
			a.setActivityType(em.createNamedQuery("ActivityType.find", ActivityType.class).setParameter("name", typ).getSingleResult());
			if (ordner instanceof LehrerKlasse) a.setLehrerKlasse((LehrerKlasse) ordner);
			else a.setParentFolder((Activity) ordner);
			if (typ.equals("Test")) {
				Test t = new Test();
				t.setActivity(a);
				// A test stores the id of its teacher class directly, taken from the class just
				// set above.
				t.setIdLehrerKlasse(a.getLehrerKlasse().getId());
				// Without configured online tests the mode stays unset.
				if (!confAplication.getOnlineTests().isEmpty()) t.setMode(confAplication.getOnlineTests().get(0));
				a.setTest(t);
				// onChangeTestmode reads the activity from the TestHandler, so setA must come
				// first.
				test.setA(a);
				test.onChangeTestmode();
			} else {
				a.setName(name.trim());
			}
			// Keeps the in-memory list of the folder in step with the new row.
			ordner.getActivities().add(a);
			em.persist(a);
			utx.commit();
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
			Msg.err("Fehler beim Anlegen", String.valueOf(e.getMessage()));
			return null;
		}
		// The tree is updated only after a successful commit.
		testtree.update(a.getParent(), a);
		return a;
	}

	/** Baum der Tests der in der Navigation gewählten Klasse (für Schüler) */
	public TestTreeNode getKlassenTests() {
		// The cache is rebuilt when the class chosen in the navigation changes. Without a class
		// the tree is empty, not null.
		if (klassenTests == null || klasse == null || !klasse.equals(m.getKlasse())) {
			klasse = m.getKlasse();
			klassenTests = klasse == null ? new TestTreeNode() : TestTree.loadTestTree(em, klasse);
		}
		return klassenTests;
	}

	/** Öffnet den Test der Aktivität (Ansicht tests/test mit den eigenen Versuchen) */
	public String oeffnen(Activity a) {
		if (a == null || a.getTest() == null) {
			Msg.err("Bitte einen Test auswählen!", "");
			return null;
		}
		test.setLocalMode(LocalMode.normal);
		// loadTest reads the activity again by id, so the test opens with the current data.
		m.createTest(test.loadTest(a.getId()), false);
		return "/main?faces-redirect=true";
	}

	/** Einstellungen des Tests der Aktivität (Ansicht tests/testEdit) */
	public String einstellungen(Activity a) {
		if (a == null || a.getTest() == null) {
			Msg.err("Bitte einen Test auswählen!", "");
			return null;
		}
		test.setLocalMode(LocalMode.normal);
		m.createTest(a, true);
		return "/main?faces-redirect=true";
	}

	/**
	 * Kauf der Fragensammlung sammlung für tage Tage (test.buyLicence): der Lizenzserver liefert den
	 * Link zum Bezahlen (test.payServer), leer wenn nicht gekauft werden kann.
	 */
	public void kaufen(String sammlung, int tage) {
		BpSammlungLizenzInfo info = new BpSammlungLizenzInfo();
		info.setName(sammlung);
		info.setTage(tage);
		// Reset first, so a link left from an earlier purchase is not taken as success.
		test.setPayServer("");
		test.buyLicence(info);
		if (test.getPayServer() == null || test.getPayServer().isEmpty())
			Msg.warn("Die Fragensammlung wurde nicht gekauft", "Der Lizenzserver hat keine Bezahlung freigegeben.");
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public TestTreeNode getSelected() { return selected; }
	public void setSelected(TestTreeNode selected) { this.selected = selected; }
}
