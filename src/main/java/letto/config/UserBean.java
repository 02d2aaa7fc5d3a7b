/*
 * Backs a view-scoped JSF page for managing the users of the school returned by l.getSchule():
 * searching students and teachers by school year, department, class and name prefixes, creating,
 * merging and deleting users, and assigning them to classes and subjects. Two parallel selection
 * chains exist: schuljahr, abteilung and klasse drive search() and the users table, while the
 * Zuteilung fields drive the assignment dropdowns, the subject list and the catalogue list. The
 * change listeners reload whatever depends on a changed dropdown, and init() seeds both chains
 * from the current school year and the first department. Methods that write open a UserTransaction
 * on utx, commit, roll back in their catch block, and then usually re-run search() or rebuild
 * lehrerFaecher and addedKlassen so the page shows database state. aktuellerUser is the user in
 * the edit form; selUsers holds table rows picked for bulk actions.
 */
package letto.config;

import at.letto.tools.ENCRYPT;

import daten.database.Abteilung;
import daten.database.Gegenstand;
import daten.database.KatalogFremdlehrer;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Tools;
import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.moodle;

import melnoRa.dialoge.ConfigBean;

import org.primefaces.event.TabChangeEvent;

/**
 * Configuration und Berechtigungen für Schulzugriff
 *
 */

@Named("users")
@ViewScoped
public class UserBean implements Serializable {
	private static final long serialVersionUID = 1L;

	//attribute
	@PersistenceContext private EntityManager em;
	/**
	 * Transactions are demarcated by hand: each writing method calls begin and commit itself and
	 * calls rollback from its catch block.
	 */
	@Resource	private UserTransaction utx;
	@Inject		private Login l;
	@Inject		private moodle m;
	@Inject		private ConfigBean conf;
	@Inject		private ConfigApplication confAppl;
	
	/**
	 * Search-side state: schuljahr, abteilung and klasse narrow search(), and klassen holds the
	 * classes offered for the chosen year and department.
	 */
	private List<Schuljahr> schuljahre;
	private List<Abteilung> abteilungen;
	private List<Klasse> klassen;
	private List<User> users;
	private Schuljahr schuljahr;
	private Abteilung abteilung;
	private Klasse klasse;

	private String loginname					    = "";		// Suchstring für den Loginnamen
	private String adName							= "";		// Suchstring für den Active Directory Name
	private String vorname							= "";
	private String nachname							= "";
	/**
	 * Plain text typed for the bulk password reset in updatePasswordSchueler; it is hashed there
	 * before being stored.
	 */
	private String passwordSetzen					= "";

	private String loginnameZuteilung				= "";
	private String vornameZuteilung					= "";
	private String nachnameZuteilung				= "";

	/**
	 * Assignment-side state, separate from the search side: klassenZuteilung is reloaded from
	 * schuljahrZuteilung and abteilungZuteilung, and the chosen class then determines
	 * gegenstaendeZuteilung.
	 */
	private Schuljahr schuljahrZuteilung;
	private Abteilung abteilungZuteilung;
	private Klasse klasseZuteilung;
	private List<Klasse> klassenZuteilung;

	/**
	 * Filled by changeKlasseZuteilung through loadGegenstaende, which may store null here when no
	 * class is chosen.
	 */
	private List<Gegenstand> gegenstaendeZuteilung;
	/**
	 * Teacher-class-subject rows for the chosen assignment class and subject, filled by
	 * changeGegenstandZuteilung.
	 */
	private List<LehrerKlasse> kataloge;

	private LehrerKlasse lk;		// zum Anzeigen der Details
	private Gegenstand gegenstandZuteilung;
	/**
	 * Subject being edited in the new-subject form; checkGegenstand swaps in the stored subject
	 * when the typed abbreviation is already known.
	 */
	private Gegenstand neuerGegenstand = new Gegenstand();
	/**
	 * Set to the current school year each time setAktuellerUser selects a user.
	 */
	private Schuljahr schuljahrAnzeige;

	private User aktuellerUser;// aktuell bearbeiteter User
	/**
	 * Rows chosen in a users table; updatePasswordSchueler, addSchuelerToKlasse and delFromKlasse
	 * iterate this list.
	 */
	private List<User> selUsers;
	private User doubleUser; // wenn man bei einem schon existierenden Namen einen neuen User speichern will;
							 // dann wird der doppelte in doubleUser gespeichert und kann dann in den aktuellen übertragen werden

	private SearchMode searchMode = SearchMode.Schüler;
	/**
	 * Per-class lists: loadUsers fills both, changeKlasse refills only schueler.
	 */
	List<User> schueler;
	List<User> lehrer;
	
	/**
	 * Text in the form "Vorname Nachname"; when non-empty, addSchuelerToKlasse creates a new
	 * student instead of assigning selUsers.
	 */
	private String neuerSchueler = "";

	/**
	 * Subjects keyed by abbreviation, filled by neuerGegenstand(); entries are overwritten on each
	 * fill but never removed in this class.
	 */
	private HashMap<String,Gegenstand> gegMap = new LinkedHashMap<String,Gegenstand>();
	
	// Suchmöglichkeiten nach Schüler, Lehrer oder beides (alle)
	public enum SearchMode { Alle, Lehrer, Schüler };
	
	/**
	 * Builds one SelectItem per enum constant in declaration order, using the constant as value
	 * and its name as label, giving Alle, Lehrer, Schüler.
	 */
	public SelectItem[] getSearchModes() {
		SelectItem[] items = new SelectItem[SearchMode.values().length];
		int i = 0;
		for ( SearchMode g : SearchMode.values() )
			items[i++] = new SelectItem( g, g.toString() );
		return items;
	}	

	/**
	 * Runs once after injection. Both chains start on the current year and the first department;
	 * with no departments both department fields stay null and loadKlassen yields empty class
	 * lists.
	 */
	@PostConstruct
	public void init() {
		schuljahre = em.createNamedQuery("Schuljahr.findAll",Schuljahr.class).getResultList();
		abteilungen = em.createNamedQuery("Abteilung.findAll",Abteilung.class).setParameter("schule", l.getSchule()).getResultList();

		schuljahr = Schuljahr.current(em);
		schuljahrZuteilung = Schuljahr.current(em);
		if(abteilungen.size()>0) {
			abteilung = abteilungen.get(0);
			abteilungZuteilung = abteilungen.get(0);
		}
		klassen = loadKlassen(schuljahr, abteilung);
		klassenZuteilung = loadKlassen(schuljahrZuteilung,abteilungZuteilung);
		klasse = null;
		
		// Also fills lehrerFaecher and addedKlassen for the user returned by l.getUser() in the
		// current year.
		changeSchuljahrZuteilung();

		// Cleared only after the class lists were loaded, so for the Admin role klassen still
		// lists the first department's classes while search() starts unrestricted across the
		// school.
		if (l.getCurrentRole() == Login.UserModes.Admin) {
			schuljahr = null;
			abteilung = null;
			klasse = null;
		}
		// A user with the admin flag searches students and teachers together by default.
		if (l.getUser().getIsAdmin()) {
			searchMode = SearchMode.Alle;
		}
	}

	/**
	 * Klassen eines Schuljahres
	 * @param schuljahr    schuljahr, wenn dieses leer ist, dann ak Schuljahr
	 * @param abteilung    Abteilung, wenn null, dann leere Liste
	 * @return             List der Klassen
	 */
	private List<Klasse> loadKlassen(Schuljahr schuljahr, Abteilung abteilung) {
		if (schuljahr==null) schuljahr = Schuljahr.current(em);
		List<Klasse> klassen;
		// Both year and department must be set; if either is missing the query is skipped and a
		// new empty ArrayList is returned. Results are ordered by class name.
		if (schuljahr!=null && abteilung!=null) {
			klassen = em.createQuery("SELECT k FROM Klasse k "+
									"where k.schuljahr = :schuljahr and k.abteilung = :abt order by k.name",
								Klasse.class).setParameter("schuljahr", schuljahr).setParameter("abt", abteilung).getResultList();
		} else {
			klassen = new ArrayList<>();
		}
		return klassen;
	}
	
	/**
	 * Lade alle Gegenstände für eine bestimmte Klasse
	 * @param klasse die Klasse, deren Schuljahr und Abteilung verwendet werden
	 * @return Liste der Gegenstände im Schuljahr und in der Abteilung der Klasse, oder wenn nicht vorhanden, alle Gegenstände;
	 */
	private List<Gegenstand> loadGegenstaende(Klasse klasse) {
		// Returns null, not an empty list, for a missing class.
		if (klasse==null) return null;
		Schuljahr schuljahr = klasse.getSchuljahr();
		Abteilung abteilung = klasse.getAbteilung();
		List<Gegenstand> gegenstaende;
		// Any exception in this block, including one from reading or casting the alleGegenstaende
		// setting, is caught below and yields an empty list.
		try {
			boolean alleGegenstaende = (boolean) conf.get("alleGegenstaende");
			// Three sources in priority order: a year flagged immer gültig gets every subject;
			// otherwise, with the setting on, the subjects of each school type of l.getSchule();
			// otherwise only subjects already taught in a LehrerKlasse of some class with the same
			// year and department, grouped to one row each.
			if (schuljahr.isImmerGueltig()) {
				gegenstaende = em.createQuery("SELECT g FROM Gegenstand g order by g.name", Gegenstand.class).getResultList();
			} else {
				if (alleGegenstaende) {
					gegenstaende = new ArrayList<Gegenstand>();
					for (SchulTyp schulTyp : l.getSchule().getSchulTypen()) {
						gegenstaende.addAll(schulTyp.getGegenstaende());
					}
				} else {
					gegenstaende = em.createQuery("SELECT g FROM Gegenstand g, LehrerKlasse lk, Klasse k " + 
												"	where lk.gegenstand = g and lk.klasse = k and " +
												" 	k.schuljahr = :schuljahr and k.abteilung = :abt " + 
												" 	group by g order by g.name",
											Gegenstand.class).setParameter("schuljahr", schuljahr).
												setParameter("abt", abteilung).getResultList();
				}
			}
			// An empty result from any branch falls back to Gegenstand.findAll, so a department
			// with no teacher assignments yet still offers subjects.
			if (gegenstaende.size()==0) 
				gegenstaende = em.createNamedQuery("Gegenstand.findAll", Gegenstand.class).getResultList();
		} catch(Exception e) {
			gegenstaende = new ArrayList<>();
		}
		return gegenstaende;
	}
	
	/**
	 * Re-reads the class by id through Klasse.find, then fills schueler and lehrer separately.
	 * Empty strings switch off every name filter in search. The class becomes the selected class
	 * on both the search and the assignment side.
	 */
	public void loadUsers(Klasse k) {
		k = Klasse.find(k.getId(), em);
		schueler = search(null,null,k,SearchMode.Schüler,"","","","");
		lehrer = search(null,null,k,SearchMode.Lehrer,"","","","");
		klasse = k;
		klasseZuteilung = k;
	}
	/**
	 * The name argument is used as the login-name prefix; the Active Directory filter is switched
	 * off with an empty string. The result replaces users.
	 */
	public void loadSchueler(String name, String nachname, String vorname) {
		users = search(null,null,null,SearchMode.Schüler,name,"",nachname,vorname);
	}
	/**
	 * With klasse null, year and department also null, this yields every student of the school.
	 */
	public void loadSchueler(Klasse klasse) {
		users = search(null,null,klasse,SearchMode.Schüler,"","","","");
	}
	public void loadLehrer(Klasse klasse) {
		users = search(null,null,klasse,SearchMode.Lehrer,"","","","");
	}
	/**
	 * Schüler oder lehrer-Tab wurde gewechselt
	 */
	public void changeUserTab(TabChangeEvent event) {
		loadSchueler(klasse);
		klasseZuteilung = null;
	}
	/**
	 * Unlike the other overloads this one returns the list instead of storing it, and it also
	 * applies the current adName field.
	 */
	public List<User> loadSchueler(Klasse klasse, String loginname, String nachname, String vorname) {
		return search(null,null,klasse,SearchMode.Schüler,loginname,adName,nachname,vorname);
	}
	/**
	 * Uses every search-side field; a null year, department or class widens the search and an
	 * empty string skips that filter.
	 */
	public void search() {
		users = search(schuljahr,abteilung,klasse,searchMode,loginname,adName,nachname,vorname);
	}
	/**
	 * die wichtigste Funktion die Benutzer für die richtigen Daten auswählt.
	 * @param schuljahr     wenn null, dann alle Schuljahre
	 * @param abteilung     wenn null, dann alle Abteilungen
	 * @param klasse        Falls eingegeben, ist nicht null
	 * @param searchMode    gibt an, ob lehrer oder Schüler oder beide eingekleistet werden 
	 * @param loginname     Loginname, der gesucht wird; wenn leer, so wird kein Test auf den Loginnamen gemacht;
	 * @param adName        Name im Active Directory (Windows)
	 * @param nachname      wenn leer, so wird kein Test auf den Nachnamen gemacht;
	 * @param vorname       wenn leer, so wird kein Test auf den Vornamen gemacht;
	 * @return              Liste der gefundenen User
	 */
	public List<User> search(	Schuljahr schuljahr, Abteilung abteilung,
								Klasse klasse, SearchMode searchMode, 
								String loginname, String adName,
								String nachname, String vorname) {
		
		String sql = "";
		// With no year, department or class the query is a plain per-school user list. Otherwise
		// users are joined to Klasse k through their teacher and student assignments, keeping rows
		// with at least one assignment where every non-null assignment belongs to k; distinct
		// collapses the join duplicates.
		if (abteilung==null && schuljahr==null && klasse==null) {
			sql = "SELECT distinct u FROM User u where u.schule = :schule ";
		} else {
			sql += "SELECT distinct u FROM User u " +
				   "left join u.lehrerKlasses lk left join  u.schuelerKlasses sk," +
				   " Klasse k where u.schule = :schule  and (lk != null or sk != null) " +
				   "and ( (lk in (select lk " +
					                "from LehrerKlasse lk where lk.klasse = k) " +
				   		"or lk=null) and  (sk in (select sk from SchuelerKlasse sk " +
				   				"where sk.klasse = k) or sk=null) ) ";
		}
		
		// A class overrides year and department: only its id restricts k, so the other two are
		// ignored when klasse is set. With a class id of 17 the text " and k.id = 17" is appended.
		if (klasse!=null) sql += " and k.id = "+klasse.getId();
		else {
			if (abteilung!=null) sql += " and k.abteilung.id = "+abteilung.getId();
			if (schuljahr!=null) sql += " and k.schuljahr.id = "+schuljahr.getId();
		}
		
		// Mode Alle adds neither flag condition, so any user passing the other filters matches.
		sql += searchMode.equals(SearchMode.Lehrer)  ? " and u.isTeacher = true " : "" ;
		sql += searchMode.equals(SearchMode.Schüler) ? " and u.isStudent = true " : "" ;
		// Filter strings must be non-null; callers pass an empty string to switch one off. Each
		// added clause gets its parameter below with a trailing %, making it a prefix match:
		// nachname "Mei" matches "Meier" and "Meinl" but not "Obermeier".
		sql += !loginname.isEmpty() ? " and u.name like :loginname "   : "" ;
		sql += !nachname.isEmpty()  ? " and u.nachname like :nachname " : "" ;
		sql += !vorname.isEmpty()   ? " and u.vorname like :vorname "   : "" ;
		sql += !adName.isEmpty()   	? " and u.activeDirectoryName like :adName "   : "" ;

		sql += " order by u.nachname, u.vorname";

		// Evicts the entire second-level cache of the persistence unit, for all entity types, so
		// the query below reads entities from the database.
		em.getEntityManagerFactory().getCache().evictAll(); // Cache löschen
		TypedQuery<User> query = em.createQuery(sql,User.class).
					setParameter("schule", l.getSchule());
		// Parameters are bound under exactly the same isEmpty tests that added the clauses,
		// because binding a parameter absent from the query makes JPA throw.
		if (!loginname.isEmpty()) query.setParameter("loginname", loginname+"%");
		if (!nachname.isEmpty())  query.setParameter("nachname", nachname+"%");
		if (!vorname.isEmpty())   query.setParameter("vorname", vorname+"%");
		if (!adName.isEmpty())    query.setParameter("adName", adName+"%");
		return  query.getResultList();
	}

	/**
	 * Both checks run before any transaction starts. All selected users are updated in a single
	 * transaction, so a failure on one leaves every password unchanged.
	 */
	public void updatePasswordSchueler() {
		if (selUsers.size()==0) {
			Msg.err("Es wurde kein Benutzer ausgewählt!","Bitte markieren Sie die Benutzer, für die das Passwort geändert werden soll!");
			return;
		}
		// Blankness is tested on the trimmed text, but the untrimmed text is hashed, so leading or
		// trailing spaces become part of the password.
		if (passwordSetzen.trim().isEmpty()) {
			Msg.err("Das Passwort darf nicht leer sein!","Bitte geben Sie das neue Passwort ein!");
			return;
		}
		try {
			utx.begin();

			for(User u : selUsers) {
				// Both the password and the temporary password receive the same MD5 hash of the
				// typed text.
				u.setPasswort(ENCRYPT.md5((passwordSetzen)));
				u.setTempPasswort(ENCRYPT.md5(passwordSetzen));
				em.merge(u);
			}

			utx.commit();
			Msg.info("Passwort wurde neu gesetzt!","");

		} catch (Exception e) {
			try {
				Msg.err("Fehler beim Speichern des Passwortes","");
				utx.rollback();
				e.printStackTrace();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
		}
	}

	/**
	 * The previous class may not belong to the new year, so the selection is cleared along with
	 * the list reload.
	 */
	public void changeSchuljahr() {
		klassen = loadKlassen(schuljahr,abteilung);
		klasse = null;
	}

	/**
	 * Same reload and clearing as changeSchuljahr, triggered by the department dropdown.
	 */
	public void changeAbteilung() {
		klassen = loadKlassen(schuljahr,abteilung);
		klasse = null;
	}

	/**
	 * Forces student mode and writes the class's students into schueler, not users; with klasse
	 * null the search returns every student of the school.
	 */
	public void changeKlasse() {
		searchMode = SearchMode.Schüler;
		schueler = search(null,null,klasse,SearchMode.Schüler,"","","","");
	}

	
	/**
	 * Besides the class list, rebuilds lehrerFaecher and addedKlassen for the user returned by
	 * l.getUser() in the newly chosen year. klasseZuteilung is left as it was.
	 */
	public void changeSchuljahrZuteilung() {
		klassenZuteilung = loadKlassen(schuljahrZuteilung,abteilungZuteilung);
		setLehrerKlasses(schuljahrZuteilung, l.getUser());
		setUserAddedLehrerKlassen(schuljahrZuteilung);
	}

	/**
	 * Reloads only the class list; the chosen class and subject are kept.
	 */
	public void changeAbteilungZuteilung() {
		klassenZuteilung = loadKlassen(schuljahrZuteilung,abteilungZuteilung);
	}

	/**
	 * The subjects follow the chosen class's own year and department, not schuljahrZuteilung.
	 */
	public void changeKlasseZuteilung() {
		gegenstaendeZuteilung = loadGegenstaende(klasseZuteilung);
	}

	/**
	 * Year and department are bound in addition to class and subject, so a class lying outside
	 * schuljahrZuteilung or abteilungZuteilung yields an empty list.
	 */
	public void changeGegenstandZuteilung() {
		kataloge = em.createQuery("SELECT distinct lk FROM Gegenstand g, LehrerKlasse lk, Klasse k " +
				"	where lk.gegenstand = g and lk.klasse = k and " +
				" 	k.schuljahr = :schuljahr and k.abteilung = :abt and " +
				" 	k = :klasse and g = :gegenstand",
				LehrerKlasse.class).
				setParameter("schuljahr", schuljahrZuteilung).
				setParameter("abt", abteilungZuteilung).
				setParameter("klasse", klasseZuteilung).
				setParameter("gegenstand", gegenstandZuteilung).
				getResultList();
	}

	
	/**
	 * Reads the login name typed into the row's inputFremdlehrer; blank input returns silently and
	 * an unknown login only warns.
	 */
	public void addFremdLehrerToKatalog(LehrerKlasse lk) {
		if (lk.getInputFremdlehrer()==null || lk.getInputFremdlehrer().isEmpty()) return;
		User u = User.findUser(lk.getInputFremdlehrer(), l.getSchule(), em);
		if(u == null) {
			Msg.warn("Dieser Benutzer konnte nicht gefunden werden!", "Ändern Sie bitte die Loginbezeichnung auf einen gültigen Namen.");
			return;
		}
		addForeignLehrerToKatalog(lk,u);
	}

	/**
	 * The catalogue is re-read by id so its fremdLehrer list comes from the database. Its owner
	 * and users already listed are rejected with a warning before anything is written.
	 */
	public void addForeignLehrerToKatalog(LehrerKlasse lk, User user) {
		lk = LehrerKlasse.find(lk.getId(), em);
		if(lk.getUser().equals(user)) {
			Msg.warn("Sie sind der hauptverantwortliche Lehrer in diesem Katalog", "Sie können sich nicht selbst als Fremdlehrer eintragen.");
			return;
		}

		for(KatalogFremdlehrer fl : lk.getFremdLehrer()) {
			if(fl.getUser().equals(user)) {
				Msg.warn("Dieser Lehrer in diesem Katalog bereits als Fremdlehrer eingetragen!","");
				return;
			}
		}
		KatalogFremdlehrer f = new KatalogFremdlehrer(user, lk);

		try {
			utx.begin();
			em.persist(f);
			utx.commit();

			// After the commit the logged-in user is re-read by id and passed to l.setUser, and
			// lehrerFaecher is rebuilt for that user in schuljahrZuteilung.
			user = User.findUser(l.getUser().getId(), em);
			l.setUser(user);
			lk.setInputFremdlehrer("");
			setLehrerKlasses(schuljahrZuteilung, l.getUser());

		} catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
			Msg.err("Fehler beim Speichern der Zuordnung",e.getMessage());
		}
	}

	/**
	 * The entry arrives from the page, so it is merged first: JPA remove accepts only a managed
	 * instance. Afterwards the logged-in user and lehrerFaecher are refreshed as in
	 * addForeignLehrerToKatalog.
	 */
	public void delFremdKatalog(KatalogFremdlehrer fk) {
		try {
			utx.begin();

			fk = em.merge(fk);
			em.remove(fk);

			utx.commit();

			User user = User.findUser(l.getUser().getId(), em);
			l.setUser(user);
			setLehrerKlasses(schuljahrZuteilung, l.getUser());

		} catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Speichern der Zuordnung",e.getMessage()); e.printStackTrace();
		}
	}

	/**
	 * Neuen Schüler anlegen:
	 * Im Format Vorname Nachname
	 * Der loginName ist vorname.nachname in Kleinbuchstaben ohne Sonderzeichen
	 * Wird am loginName ein Doppelname gefunden, so wird ein Unterstrich angehängt.
	 * Bsp: franz.meier_
	 */
	public void addSchuelerToKlasse() {
		// Two modes: a non-empty neuerSchueler creates one new student in klasse; otherwise every
		// selected student is assigned to klasse.
		if (!neuerSchueler.isEmpty()) {		
			// The trimmed text is split on single spaces and must give exactly two parts, so "Anna
			// Maria Huber" and two spaces between the names are both rejected.
			String[] n = neuerSchueler.trim().split(" ");
			if(n.length != 2) {
				Msg.err("Der neue Schüler muss im Format Vorname LEERZEICHEN Nachname eingegeben werden!","");
				return;
			}
			String vorname = n[0];
			String nachname = n[1];
			
			String sollName = vorname+"."+nachname;
			sollName = Tools.removeUmlaute(sollName).toLowerCase();

			// Loads every user whose login starts with the base name, so the loop below knows
			// which suffixed variants are taken.
			List<User> existing = em.createQuery("select u from User u " +
					"where u.name like :name", User.class).setParameter("name", sollName+"%").getResultList();
			boolean found = false;
			HashMap<String,String> exist = new HashMap<>();
			for(User u : existing) {
				if(u.getName().equals(sollName)) {
					found = true;
				}
				exist.put(u.getName(),"");
			}
			// Underscores are appended until the name is unused: with franz.meier and franz.meier_
			// taken, franz.meier becomes franz.meier_ and then franz.meier__. A free base name
			// skips the loop.
			while(found) {
				sollName = sollName+"_";
				found = exist.containsKey(sollName);
			}

			Schule schule = l.getSchule();

			// School name plus login, reduced to ASCII letters and digits, is read as a base-36
			// number and stored in decimal: "AB" and "x.y" give "ABxy", 10·36³ + 11·36² + 33·36 +
			// 34 = 482038. This runs outside the try block.
			String fullName = (schule.getName() + sollName).replaceAll("[^A-Za-z0-9]", ""); //All non alphanumeric
			fullName = fullName.replaceAll("\\s+", "");//All whitespaces
			BigInteger number = new BigInteger(fullName, 36);
			String sokratesID = number.toString(); // SokratesID aus dem Namen als Zahl zur Basis 36

			
			User u = new User();
			u.setNachname(nachname);
			u.setVorname(vorname);
			u.setName(sollName);
			u.setSchule(schule);
			u.setSokratesID(sokratesID);
			u.setIsStudent(true);

			// The assignment is added to both the user's and the class's collection with catalogue
			// number 0; only u is passed to persist. klasse must not be null here.
			SchuelerKlasse schuelerklasse = new SchuelerKlasse();
			schuelerklasse.setKlasse(klasse);
			schuelerklasse.setUser(u);
			schuelerklasse.setKatNr(0);
			
			u.getSchuelerKlasses().add(schuelerklasse);
			klasse.getSchuelerKlasses().add(schuelerklasse);
			
			try {
				utx.begin();
				em.persist(u);
				utx.commit();
				// On success the input is cleared and search() refreshes users; on failure the
				// input is kept and the exception is only printed.
				neuerSchueler = "";
				search();			
			} catch(Exception e) {
				try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) {}
				e.printStackTrace();
			}
		
		} else {
		
			try {
				utx.begin();
			
				// nr counts every selected user, teachers included, so each student's catalogue
				// number is its position in selUsers plus one: a selection [student, teacher,
				// student] gives 1 and 3.
				int nr = 0;
				for(User u : selUsers) {
					if(u.getIsStudent()) {
						SchuelerKlasse schuelerKlasse = new SchuelerKlasse(u,klasse,nr+1);
						boolean found = false;
						// A student already assigned to klasse is skipped.
						for(SchuelerKlasse sk : u.getSchuelerKlasses()) {
							if(sk.getKlasse().equals(klasse)) {
								found = true;
								break;
							}
						}
						if(!found) {
							u.getSchuelerKlasses().add(schuelerKlasse);
							// merge returns the managed copy, which replaces the equal entry in
							// users.
							u = em.merge(u);
							users.set(users.indexOf(u), u);
						}
					}
					nr++;
				}
				utx.commit();
			
				// After the commit the class becomes the assignment class and its students are
				// reloaded into users.
				klasseZuteilung = klasse;
				loadSchueler(klasseZuteilung);
			
			} catch (Exception e) {
				try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) {}
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Changes only aktuellerUser's in-memory collections and opens no transaction. Student takes
	 * precedence over teacher when both flags are set, and only teachers need a subject.
	 */
	public void addKlasse() {
			
		if(aktuellerUser == null || klasseZuteilung == null || abteilungZuteilung == null){
			Msg.err("Für eine Klassenzuteilung müssen Abteilung und Klasse sowie Gegenstand ausgewählt sein!","Bitte wählen sie die gewünschten Daten aus den Listboxen aus.");
			return;
		}

		if(aktuellerUser.getIsStudent()) {
			Iterator<SchuelerKlasse> iter = aktuellerUser.getSchuelerKlasses().iterator();
			while(iter.hasNext()) {
				SchuelerKlasse s = iter.next();
				
				// Assignments without a class are removed from the collection during the scan, so
				// they are not counted in the catalogue number below.
				if(s.getKlasse() == null) {
					iter.remove(); continue;
				}
				if(s.getKlasse().equals(klasseZuteilung) && s.getUser().equals(aktuellerUser)) {
					FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Zuteilung existiert schon", "");
					FacesContext.getCurrentInstance().addMessage(null, message);
					return;
				}
			}

			// The next catalogue number is the remaining count plus one: with two existing
			// assignments the new one gets 3.
			int katNr = aktuellerUser.getSchuelerKlasses().size()+1;
			SchuelerKlasse sk = new SchuelerKlasse(aktuellerUser,klasseZuteilung,katNr);
			aktuellerUser.getSchuelerKlasses().add(sk);
		
		} else if(aktuellerUser.getIsTeacher()) {	
			if(gegenstandZuteilung == null) {
				Msg.err("Für einen Lehrer muss bei einer Klassenuteilung auch der Gegenstand gewählt werden!","Bitte Gegenstand auswählen!");
				return;
			}
			
			// The loop variable l shadows the injected field l inside this loop. An exception
			// while comparing a row, such as a missing class, user or subject, is swallowed and
			// that row is treated as no match.
			for(LehrerKlasse l : aktuellerUser.getLehrerKlasses()) {
				try {
					if(l.getKlasse().equals(klasseZuteilung) && l.getUser().equals(aktuellerUser) && l.getGegenstand().equals(gegenstandZuteilung)) {
						FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Zuteilung existiert schon", "");
						FacesContext.getCurrentInstance().addMessage(null, message);
						return;
					}
				} catch (Exception e) {}
			}
			
			LehrerKlasse lk = new LehrerKlasse(aktuellerUser,klasseZuteilung,gegenstandZuteilung);
			aktuellerUser.getLehrerKlasses().add(lk);
		} else {
			Msg.err("Dieser User ist weder Schüler noch Lehrer! Es können somit keine Klassenzuteilungen erfolgen.","Bitte wählen Sie bei den Benutzereinstellungen Lehrer oder Schüler aus!");
		}	
	}

	/**
	 * Puts the assignment side back on the current year with no department, class or subject. With
	 * the department null, loadKlassen returns an empty list and loadGegenstaende returns null.
	 */
	private void resetZuteilungen() {
		schuljahrZuteilung = Schuljahr.current(em);
		abteilungZuteilung = null;
		klasseZuteilung = null;
		gegenstandZuteilung = null;
		
		loadKlassen(schuljahr, abteilungZuteilung);
		loadGegenstaende( klasseZuteilung);
	}
	
	/**
	 * Starts a blank form object and fills gegMap with every subject; if two subjects share an
	 * abbreviation, the later one in the query result wins.
	 */
	public void neuerGegenstand() {
		neuerGegenstand = new Gegenstand();
		List<Gegenstand> geg = em.createNamedQuery("Gegenstand.findAll",Gegenstand.class).getResultList();
		for (Gegenstand g:geg) gegMap.put(g.getKuerzel(), g);
	}
	
	/**
	 * A known abbreviation switches the form to the stored subject, so merge later updates it.
	 * Otherwise id 0 and an empty name prepare a new subject while keeping the typed abbreviation.
	 */
	public void checkGegenstand() {
		String abk = neuerGegenstand.getKuerzel();
		if (gegMap.containsKey(abk)) {
			neuerGegenstand = gegMap.get(abk);
		} else {
			neuerGegenstand.setId(0);
			neuerGegenstand.setName("");
		}
	}
	
	/**
	 * Uses two transactions: the first merges the subject, the second merges the first school type
	 * of l.getSchule() after linking both sides. The contains checks stop a repeated save from
	 * adding duplicate links, and a failure in the second step leaves the first commit in place.
	 */
	public void saveGegenstand() {
		// den Gegenstand speichern
		try {
			utx.begin();
			neuerGegenstand = em.merge(neuerGegenstand);
			utx.commit();

			// den Gegestand dem Haupt-Schultyp zuordnen
			SchulTyp typ = l.getSchule().getSchulTypen().get(0);
			if (!typ.getGegenstaende().contains(neuerGegenstand)) typ.getGegenstaende().add(neuerGegenstand);
			if (!neuerGegenstand.getSchultypen().contains(typ)) neuerGegenstand.getSchultypen().add(typ);
			utx.begin();
			typ = em.merge(typ);
			utx.commit();
			// Afterwards confAppl.initSchulTypen() runs and the subject list for the chosen class
			// is reloaded.
			confAppl.initSchulTypen();

			changeKlasseZuteilung();
		
		} catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Speichern des Gegenstandes", e.getStackTrace().toString());
			e.printStackTrace();	
		}
	}
	
	
	/**
	 * Creates an unsaved user for "Lehrer" or "Schueler"; any other value leaves both flags false.
	 * Nothing is written until speichern.
	 */
	public void neuanlage(String userart) {
		aktuellerUser = new User();
		switch (userart) {
		case "Lehrer" : aktuellerUser.setIsTeacher(true); break;
		case "Schueler" : 
			aktuellerUser.setIsStudent(true); break;
		}
		aktuellerUser.setSchule(l.getSchule());
	}

	/**
	 * A missing surname is filled from the login name. An id above 0 means an existing row, which
	 * is merged; otherwise the user is persisted.
	 */
	public void speichern() {
		if(aktuellerUser==null) return;
		try {
			utx.begin();
			if (aktuellerUser.getNachname()==null || aktuellerUser.getNachname().isEmpty())
				aktuellerUser.setNachname(aktuellerUser.getName());
			if (aktuellerUser.getId()>0) aktuellerUser = em.merge(aktuellerUser);
			else em.persist(aktuellerUser);
			utx.commit();
		} catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) {}
			// Every failure, whatever its cause, is reported with the duplicate-name message, and
			// the method returns without refreshing the search.
			Msg.err("Doppelter Benutzername!", e.getStackTrace().toString());
			e.printStackTrace();
			return;
		}
		search();
	}

	/**
	 * Looks for another user of the same school whose name matches aktuellerUser's name, used as
	 * the like pattern without an added %. Excluding the own id keeps the record from matching
	 * itself, and an unsaved user has id 0. The first hit goes into doubleUser for takeData.
	 */
	public void changeUsername() {
		String sql = "select u from User u where u.name like :name and u.schule = :schule and u.id != :id";
		List<User> u = em.createQuery(sql, User.class).
				setParameter("id", aktuellerUser.getId()).
				setParameter("schule", l.getSchule()).
				setParameter("name", aktuellerUser.getName()).
				getResultList();
		doubleUser = u.size()>0 ? u.get(0) : null;
		if (doubleUser!=null) {
			Msg.err("Doppelter User-Name!","");
		}
	}
	
	/**
	 * alle Attribute vom ausgewählten übernehmen; diesen löschen
	 * @param delUser
	 */
	public void takeData (User u, User delUser) {
		// The login name is not copied, so u keeps its own name while delUser gets the DELETE
		// suffix.
		delUser.setName(delUser.getName()+"DELETE");
		
		u.setVorname(delUser.getVorname());
		u.setNachname(delUser.getNachname());
		u.setBirthdate(delUser.getBirthdate());
		u.setEmail(delUser.getEmail());
		u.setSVNr(delUser.getSVNr());
		u.setSokratesID(delUser.getSokratesID());
		u.setIsMann(delUser.getIsMann());
		u.setIsStudent(delUser.getIsStudent());
		u.setIsTeacher(delUser.getIsTeacher());
		u.setIsAdmin(delUser.getIsAdmin());
		// Student assignments are re-pointed to u and added unless already present, then delUser's
		// list is emptied. Teacher assignments are re-pointed and added the same way, but
		// delUser's teacher list is not emptied.
		for (SchuelerKlasse sk : delUser.getSchuelerKlasses()) {
			sk.setUser(u); 
			if (!u.getSchuelerKlasses().contains(sk)) u.getSchuelerKlasses().add(sk);
		}
		delUser.getSchuelerKlasses().clear();
		
		for (LehrerKlasse lk : delUser.getLehrerKlasses()) {
			lk.setUser(u);
			if (!u.getLehrerKlasses().contains(lk)) u.getLehrerKlasses().add(lk);
		}
		
		// Removal of delUser and merge of u share one transaction. Only on success does u become
		// aktuellerUser, doubleUser get cleared and the class's students reload into users.
		try {
			utx.begin();
			delUser = em.merge(delUser);
			em.remove(delUser);
			
			u = em.merge(u);
			utx.commit();
			aktuellerUser = u;
			doubleUser = null;
			loadSchueler(klasse);
		} catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}	
	}
	
	/**
	 * loeschenUser already runs search(); the edit form is cleared afterwards.
	 */
	public void loeschen() {
		loeschenUser(aktuellerUser);
		aktuellerUser = null;
	}

	/**
	 * The parameter shadows the field of the same name. Six collections are emptied on the passed
	 * instance before merge, so the managed copy is removed with those links cleared.
	 */
	public void loeschenUser(User aktuellerUser) {
		if(aktuellerUser==null) return;
		try {
			utx.begin();

			aktuellerUser.getGruppeusers().clear();
			aktuellerUser.getLehrerKlasses().clear();
			aktuellerUser.getSchuelerKlasses().clear();
			aktuellerUser.getTestVersuche().clear();
			aktuellerUser.getBeurteilungen().clear();
			aktuellerUser.getNoten().clear();

			aktuellerUser = em.merge(aktuellerUser); // Um User aus Session zu synchronisieren!
			em.remove(aktuellerUser);		

			utx.commit();
		} catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}
		// Runs whether or not the deletion succeeded.
		search();			
	}
	
	/**
	 * Refuses unless lk.isEmpty() is true, which the message ties to tests or grades. Only the
	 * in-memory collection changes, and the assignment's user becomes aktuellerUser.
	 */
	public void loeschenLehrerKlasse(LehrerKlasse lk) {
		if(!lk.isEmpty()) {
			Msg.err("In dieser Klassenzuteilung wurden Tests oder Beurteilungen angelegt.", "Diese Zuteilung kann nicht gelöscht werden!");
			return;
		}

		aktuellerUser = lk.getUser();
		aktuellerUser.getLehrerKlasses().remove(lk);
	}

	/**
	 * In-memory only; the local variable shadows the field, so the field aktuellerUser stays
	 * unchanged.
	 */
	public void loeschenSchuelerKlasse(SchuelerKlasse sk) {
		User aktuellerUser = sk.getUser();
		if(aktuellerUser==null) return;
		aktuellerUser.getSchuelerKlasses().remove(sk);
	}

	/**
	 * For each selected user, removes student assignments matching klasse and teacher assignments
	 * matching klasseZuteilung, all in one transaction.
	 */
	public void delFromKlasse() {
		try {
			utx.begin();
			for (User u:selUsers) {
				
				// aus der Schueler-Klasse löschen
				Iterator<SchuelerKlasse> i = u.getSchuelerKlasses().iterator();
				while (i.hasNext()) {
					SchuelerKlasse sk = i.next();
					if (sk.getKlasse().equals(klasse)) {
						// Each entry is merged before remove, because JPA removes only managed
						// instances; iterator remove keeps the user's collection in step without a
						// ConcurrentModificationException.
						sk = em.merge(sk);
						em.remove(sk);
						i.remove();
					}
				}
				
				// aus der Lehrer-Klasse löschen
				Iterator<LehrerKlasse> l = u.getLehrerKlasses().iterator();
				while (l.hasNext()) {
					LehrerKlasse lk = l.next();
					if (lk.getKlasse().equals(klasseZuteilung)) {
						lk = em.merge(lk);
						em.remove(lk);
						l.remove();
					}
				}
				
			}
			utx.commit();
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) {}
			e.printStackTrace();
		}
		// Runs whether or not the transaction committed.
		search();
	}

	/**
	 * Result of the last setUserAddedLehrerKlassen call, exposed by getUserAddedLehrerKlassen.
	 */
	private ArrayList<LehrerKlasse> addedKlassen;
	/**
	 * Keeps the assignments of the user returned by l.getUser() whose class lies in sj and that
	 * carry the user-added flag, skipping repeats via contains. The list is stored and also
	 * returned. Each assignment must have a class.
	 */
	public List<LehrerKlasse> setUserAddedLehrerKlassen(Schuljahr sj) {
		addedKlassen = new ArrayList<LehrerKlasse>();
		for(LehrerKlasse lk : l.getUser().getLehrerKlasses()) {
			if (lk.getKlasse().getSchuljahr().equals(sj)) {
				if (lk.isUserAdded() && !addedKlassen.contains(lk))
				addedKlassen.add(lk);
			}
		}
		return addedKlassen;
	}

	public List<LehrerKlasse> getUserAddedLehrerKlassen() {
		return addedKlassen;
	}


	private List<LehrerKlasse> lehrerFaecher;  // alle Lehrerzuteilungen zu einem bestimmten Schuljahr
	
	/**
	 * Loads assignments in the current year for aktuellerUser, not for the logged-in user.
	 */
	public void setLehrerKlassenSchuljahr() {
		setLehrerKlasses(Schuljahr.current(em),aktuellerUser);
	}
		
	/**
	 * Callers pass either the user returned by l.getUser() or the edited user, so lehrerFaecher,
	 * exposed by getLehrerKlasses, reflects whichever call ran last.
	 */
	public void setLehrerKlasses(Schuljahr sj, User u) {
		TypedQuery<LehrerKlasse> q = em.createQuery("select lk from LehrerKlasse lk join lk.klasse k " +
				"where k.schuljahr = :sj and lk.user = :user", 
				LehrerKlasse.class).
				setParameter("sj", sj)
				.setParameter("user", u);
		lehrerFaecher = q.getResultList();
	}

	/**
	 * After the merge, the class list, lehrerFaecher and addedKlassen are rebuilt for the
	 * logged-in user, then m.refreshNavigation() is called.
	 */
	public void saveLehrerKlasse(LehrerKlasse lk) {
		try {
			utx.begin();
			em.merge(lk);
			utx.commit();
			
			klassenZuteilung = loadKlassen(schuljahrZuteilung,abteilungZuteilung);
			setLehrerKlasses(schuljahrZuteilung, l.getUser());
			setUserAddedLehrerKlassen(schuljahrZuteilung);			

			m.refreshNavigation();
		} catch (Exception e) {
			try { 
				FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Speichern der Fachzuteilung", "");
				FacesContext.getCurrentInstance().addMessage(null, message);
				utx.rollback(); 
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a teacher assignment for the logged-in user with the user-added flag set, linking
	 * subject, class and user on both sides before persist.
	 */
	public void addFach2Lehrer() {
		if(klasseZuteilung == null) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie eine Klasse aus!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			return;
		}
		if(gegenstandZuteilung == null) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie einen Gegenstand aus!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			return;
		}
		LehrerKlasse lk = new LehrerKlasse();
		lk.setGegenstand(gegenstandZuteilung);
		gegenstandZuteilung.getLehrerKlasses().add(lk);
		lk.setKlasse(klasseZuteilung);
		klasseZuteilung.getLehrerKlasses().add(lk);
		lk.setUser(l.getUser());
		l.getUser().getLehrerKlasses().add(lk);
		lk.setUserAdded(true);
		try {
			utx.begin();
			em.persist(lk);
			l.setUser(lk.getUser());
			utx.commit();
			// After the commit the class list and both assignment lists are rebuilt for
			// schuljahrZuteilung before the success message.
			klassenZuteilung = loadKlassen(schuljahrZuteilung,abteilungZuteilung);
			setLehrerKlasses(schuljahrZuteilung, l.getUser());
			setUserAddedLehrerKlassen(schuljahrZuteilung);
			
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Gegenstandszuteilung wurde hinzugefügt!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);

			m.refreshNavigation();
		} catch (Exception e) {
			try { 
				FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Speichern der Fachzuteilung", "");
				FacesContext.getCurrentInstance().addMessage(null, message);
				utx.rollback(); 
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}		
	}

	/**
	 * Same as addFach2Lehrer but for aktuellerUser and without the user-added flag; afterwards the
	 * chosen class becomes the search class and no lists are reloaded.
	 */
	public void addFach2Klasse() {
		if(klasseZuteilung == null) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie eine Klasse aus!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			return;
		}
		if(gegenstandZuteilung == null) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie einen Gegenstand aus!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			return;
		}
		if(aktuellerUser == null) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie einen Lehrer aus!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			return;
		}
		LehrerKlasse lk = new LehrerKlasse();
		lk.setGegenstand(gegenstandZuteilung);
		gegenstandZuteilung.getLehrerKlasses().add(lk);
		lk.setKlasse(klasseZuteilung);
		klasseZuteilung.getLehrerKlasses().add(lk);
		lk.setUser(aktuellerUser);
		aktuellerUser.getLehrerKlasses().add(lk);

		try {
			utx.begin();
			em.persist(lk);
			utx.commit();
			klasse = klasseZuteilung;
			
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Gegenstandszuteilung wurde hinzugefügt!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);

		} catch (Exception e) {
			try { 
				FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Speichern der Fachzuteilung", "");
				FacesContext.getCurrentInstance().addMessage(null, message);
				utx.rollback(); 
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}		
	}

	/**
	 * The assignment is unlinked from the logged-in user and its user nulled before merge and
	 * remove. After the commit the user is re-read by id and the lists are rebuilt.
	 */
	public void delKlassenZuordnung(LehrerKlasse lk) {
		try {
			utx.begin();
			l.getUser().getLehrerKlasses().remove(lk);
			lk.setUser(null);
			lk = em.merge(lk);
			em.remove(lk);
			utx.commit();
			User u = User.findUser(l.getUser().getId(), em);
			l.setUser(u);
			klassenZuteilung = loadKlassen(schuljahrZuteilung,abteilungZuteilung);
			setLehrerKlasses(schuljahrZuteilung, l.getUser());
			setUserAddedLehrerKlassen(schuljahrZuteilung);
			
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Löschen der Gegenstandszuteilung!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);

			m.refreshNavigation();
		} catch (Exception e) {
			try { 
				FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Löschen der Gegenstandszuteilung: Kann nicht gelöscht werden, weil schon tests in diesem Gegenstand angelegt wurden!", "");
				FacesContext.getCurrentInstance().addMessage(null, message);
				utx.rollback(); 
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
			// On failure the in-memory link between the logged-in user and lk is put back after
			// the rollback.
			l.getUser().getLehrerKlasses().add(lk);
			lk.setUser(l.getUser());
		}		
	}

	// GETTER & SETTER

	public List<LehrerKlasse> getLehrerKlasses() {   return lehrerFaecher;   }
	
	public List<Schuljahr> getSchuljahre() {return schuljahre;}
	public void setSchuljahre(List<Schuljahr> schuljahre) {this.schuljahre = schuljahre;}

	public List<Abteilung> getAbteilungen() {return abteilungen;}
	public void setAbteilungen(List<Abteilung> abteilungen) {this.abteilungen = abteilungen;}

	public List<Klasse> getKlassen() {return klassen;}
	public void setKlassen(List<Klasse> klassen) {this.klassen = klassen;}

	public Schuljahr  getSchuljahr() {return schuljahr;}
	public void setSchuljahr(Schuljahr schuljahr) {this.schuljahr = schuljahr;}

	public Abteilung getAbteilung() {return abteilung;}
	public void setAbteilung(Abteilung abteilung) {this.abteilung = abteilung;}

	public Klasse getKlasse() {return klasse;}
	public void setKlasse(Klasse klasse) {this.klasse = klasse;}

	public String getLoginname() {return loginname;}
	public void setLoginname(String loginname) {this.loginname = loginname;}

	public String getVorname() {return vorname;}
	public void setVorname(String vorname) {this.vorname = vorname;}

	public String getNachname() {return nachname;}
	public void setNachname(String nachname) {this.nachname = nachname;}

	public String getPasswordSetzen() {return passwordSetzen;}
	public void setPasswordSetzen(String passwordSetzen) {this.passwordSetzen = passwordSetzen;}

	public Schuljahr getSchuljahrZuteilung() {return schuljahrZuteilung;}
	public void setSchuljahrZuteilung(Schuljahr schuljahrZuteilung) {this.schuljahrZuteilung = schuljahrZuteilung;}

	public Abteilung getAbteilungZuteilung() {return abteilungZuteilung;}
	public void setAbteilungZuteilung(Abteilung abteilungZuteilung) {this.abteilungZuteilung = abteilungZuteilung;}

	public Klasse getKlasseZuteilung() {return klasseZuteilung;}
	public void setKlasseZuteilung(Klasse klasseZuteilung) {this.klasseZuteilung = klasseZuteilung;}

	public List<Klasse> getKlassenZuteilung() {return klassenZuteilung;}
	public void setKlassenZuteilung(List<Klasse> klassenZuteilung) {this.klassenZuteilung = klassenZuteilung;}

	public User getAktuellerUser() {return aktuellerUser;}
	/**
	 * A null argument is ignored and the current user stays selected. Otherwise the user is
	 * re-read by id and the assignment side is reset; lehrerFaecher is loaded for the current year
	 * using the argument object, not the re-read one.
	 */
	public void setAktuellerUser(User aktuellerUser) {
		if(aktuellerUser == null) return;
		this.aktuellerUser = User.findUser(aktuellerUser.getId(), em);
		resetZuteilungen();
		schuljahrAnzeige = Schuljahr.current(em);
		setLehrerKlasses(schuljahrAnzeige, aktuellerUser);
	}

	public List<Gegenstand> getGegenstaendeZuteilung() {return gegenstaendeZuteilung;}
	public void setGegenstaendeZuteilung(List<Gegenstand> gegenstaendeZuteilung) {this.gegenstaendeZuteilung = gegenstaendeZuteilung;}

	public Gegenstand getGegenstandZuteilung() {return gegenstandZuteilung;}
	public void setGegenstandZuteilung(Gegenstand gegenstandZuteilung) {this.gegenstandZuteilung = gegenstandZuteilung;}

	// das Passwort wird nie angezeigt
	public String getUserPwd() {
			return "";
	}
	
	/**
	 * Sets only the temporary password hash. A null user, blank input, or input equal to the
	 * stored passwort value leaves it unchanged.
	 */
	public void setUserPwd(String pwd) {
		if (aktuellerUser!=null && pwd!=null && pwd.trim().length()>0 && !(aktuellerUser.getPasswort().equals(pwd))) {
			// nur das temporäre Kennwort setzen
			aktuellerUser.setTempPasswort(ENCRYPT.md5(pwd));
		}
	}

	public Schuljahr getSchuljahrAnzeige() {return schuljahrAnzeige;}
	public void setSchuljahrAnzeige(Schuljahr schuljahrAnzeige) {this.schuljahrAnzeige = schuljahrAnzeige;}

	public List<User> getSelUsers() {return selUsers;}
	public void setSelUsers(List<User> selUsers) {this.selUsers = selUsers;}

	public List<User> getUsers() {return users;}
	public void setUsers(List<User> users) {this.users = users;}
	
    public String getLoginnameZuteilung() {return loginnameZuteilung;}
	public void setLoginnameZuteilung(String loginnameZuteilung) {this.loginnameZuteilung = loginnameZuteilung;}

	public String getVornameZuteilung() {return vornameZuteilung;}
	public void setVornameZuteilung(String vornameZuteilung) {this.vornameZuteilung = vornameZuteilung;}

	public String getNachnameZuteilung() {return nachnameZuteilung;}
	public void setNachnameZuteilung(String nachnameZuteilung) {this.nachnameZuteilung = nachnameZuteilung;}

	public User getDoubleUser() {return doubleUser;}
	public void setDoubleUser(User doubleUser) {this.doubleUser = doubleUser;}

	public List<LehrerKlasse> getKataloge() {return kataloge;}
	public void setKataloge(List<LehrerKlasse> kataloge) {this.kataloge = kataloge;}

	public Gegenstand getNeuerGegenstand() {return neuerGegenstand;}
	public void setNeuerGegenstand(Gegenstand neuerGegenstand) {this.neuerGegenstand = neuerGegenstand;}

	public LehrerKlasse getLk() { return lk; }

	public void setLk(LehrerKlasse lk) {
		this.lk = lk;
	}

	public String getAdName() {
		return adName;
	}

	public void setAdName(String adName) {
		this.adName = adName;
	}

	public SearchMode getSearchMode() { return searchMode; }

	public void setSearchMode(SearchMode searchMode) {
		this.searchMode = searchMode;
	}

	public String getNeuerSchueler() {
		return neuerSchueler;
	}

	public void setNeuerSchueler(String neuerSchueler) {
		this.neuerSchueler = neuerSchueler;
	}

	public List<User> getSchueler() {
		return schueler;
	}

	public void setSchueler(List<User> schueler) {
		this.schueler = schueler;
	}

	public List<User> getLehrer() {
		return lehrer;
	}

	public void setLehrer(List<User> lehrer) {
		this.lehrer = lehrer;
	}


}
