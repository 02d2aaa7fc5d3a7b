/*
 * Maps one user row and its owned records (class memberships, grades, test attempts, ratings,
 * settings) with JPA, plus its links to groups, subscribed categories and subscribed users. Static
 * helpers look users up by login name and school or by id, generate random passwords and order
 * users by name. A user's identity is its database id: equals and hashCode use it, so an unsaved
 * user (id 0) behaves differently from a saved one. Owned lists cascade, so persisting or removing
 * a user does the same to their entries.
 */
package daten.database;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.eclipse.persistence.annotations.CascadeOnDelete;

/**
 * Benutzer (Schüler, Lehrer, Administrator oder globaler Benutzer) einer Schule.
 * Passwörter werden als MD5-Hash gespeichert.
 */
@Entity
@Table(name = "user", uniqueConstraints = @UniqueConstraint(columnNames = {"NAME", "idSchule"}))
@NamedQueries({
	// User.find is what findUser runs; the unique constraint on name and school lets at most one
	// row match.
	@NamedQuery(name = "User.findAnz", query = "SELECT count(u) FROM User u"),
	@NamedQuery(name = "User.find", query = "SELECT u FROM User u where u.name = :name and u.schule = :schule")
})
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	// The id stays 0 until the provider assigns one on persist; equals and hashCode depend on
	// that.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	/** Login-Name */
	@Column(length = 100)
	private String name;

	@Column(length = 100)
	private String vorname;

	@Column(length = 100)
	private String nachname;

	@Column(length = 100)
	private String email;

	/** Anmeldename im Active Directory */
	@Column(length = 100)
	private String activeDirectoryName;

	// Starts as "" rather than null, so a new user has a non-null password value.
	private String passwort = "";

	// Set by the administrator; replaces the password at the next login.
	private String tempPasswort;

	private String svnPasswort;

	@Column(length = 20)
	private String SVNr;

	private String sokratesID;

	@Temporal(TemporalType.DATE)
	private Date birthdate;

	private boolean isMann;
	private boolean isAdmin;
	private boolean isTeacher;
	private boolean isStudent;
	private boolean isGlobal;

	// A plain number, not a mapped relation, so nothing checks that the department exists.
	private int idAbteilung;

	/** Test-Baum nur für das aktuelle Schuljahr anzeigen */
	private boolean useCurrentYear = true;

	// The join column idSchule is also part of the unique constraint, so login names only need to
	// be unique per school.
	@ManyToOne
	@JoinColumn(name = "idSchule")
	private Schule schule;

	// With cascade ALL and orphanRemoval, removing an entry from this list deletes that row at
	// commit; CascadeOnDelete lets the database delete these rows together with the user.
	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<LehrerKlasse> lehrerKlasses = new ArrayList<>();

	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<SchuelerKlasse> schuelerKlasses = new ArrayList<>();

	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<Note> noten = new ArrayList<>();

	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<TestVersuch> testVersuche = new ArrayList<>();

	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<Beurteilung> beurteilungen = new ArrayList<>();

	// The user's own settings go with him.
	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<ConfigUser> configUsers = new ArrayList<>();

	// Groups of classes the user belongs to.
	@ManyToMany
	@JoinTable(name = "gruppeuser")
	private List<SchuelerGruppe> gruppeusers = new ArrayList<>();

	// Subscribed top-level categories; empty means the defaults of the user's classes.
	@ManyToMany
	@JoinTable(name = "abocategory")
	private List<Category> aboCategories = new ArrayList<>();

	// Subscribed users.
	@ManyToMany
	@JoinTable(name = "abouser")
	private List<User> aboUsers = new ArrayList<>();

	// JPA needs this no-argument constructor to build instances from rows.
	public User() {
	}

	/** Erzeugt ein zufälliges Passwort aus 8 Buchstaben und Ziffern */
	public static String createPassword() {
		// The 55 characters leave out l, o, I, O, 0 and 1; eight uniform picks give 55^8 possible
		// passwords.
		String z = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		SecureRandom r = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) sb.append(z.charAt(r.nextInt(z.length())));
		return sb.toString();
	}

	/** Vergleicht zwei Benutzer nach Nachname, Vorname und Login-Name */
	public static int compareName(User u1, User u2) {
		// Case-insensitive with nulls read as "", so a user without surname sorts first;
		// ("Maier","Anna") against ("maier","Bernd") ties on surname and returns a negative value
		// from the first names.
		int c = str(u1.nachname).compareToIgnoreCase(str(u2.nachname));
		if (c == 0) c = str(u1.vorname).compareToIgnoreCase(str(u2.vorname));
		if (c == 0) c = str(u1.name).compareToIgnoreCase(str(u2.name));
		return c;
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	/** Benutzer mit dem Login-Namen an der Schule, null wenn es keinen gibt */
	public static User findUser(String name, Schule schule, EntityManager em) {
		List<User> l = em.createNamedQuery("User.find", User.class).setParameter("name", name)
				.setParameter("schule", schule).getResultList();
		return l.size() > 0 ? l.get(0) : null;
	}

	/** Benutzer mit der id frisch aus der Datenbank, null wenn es keinen gibt */
	public static User findUser(int id, EntityManager em) {
		// Eviction only clears the shared cache; an instance this EntityManager already manages is
		// still returned as it is.
		em.getEntityManagerFactory().getCache().evict(User.class, id);
		return em.find(User.class, id);
	}

	// Unsaved users (id 0) are only equal to themselves.
	@Override
	public boolean equals(Object obj) {
		// Requires the exact same class, so a subclass instance never equals a User.
		if (obj == null || getClass() != obj.getClass()) return false;
		User u = (User) obj;
		// When only this user is unsaved, the id check below fails because the other id is not 0.
		if (u.id == 0) return u == this;
		return u.id == id;
	}

	@Override
	public int hashCode() {
		// Every unsaved user hashes to 0, and the hash changes when the id is assigned, so a user
		// put into a hash set before persisting is not found there afterwards.
		return id;
	}

	@Override
	public String toString() {
		// The login name, which is null if none has been set.
		return name;
	}

	/** Vorname Nachname */
	public String getFullName() {
		// With vorname null and nachname "Maier" this gives "Maier"; with both null it gives "".
		return (str(vorname) + " " + str(nachname)).trim();
	}

	/** Nachname Vorname (Login-Name) */
	public String getFullName2() {
		// Gives "Maier Anna (amaier)"; without names it still prints the brackets, e.g. "
		// (amaier)".
		return (str(nachname) + " " + str(vorname)).trim() + " (" + str(name) + ")";
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getVorname() { return vorname; }
	public void setVorname(String vorname) { this.vorname = vorname; }
	public String getNachname() { return nachname; }
	public void setNachname(String nachname) { this.nachname = nachname; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getActiveDirectoryName() { return activeDirectoryName; }
	public void setActiveDirectoryName(String activeDirectoryName) { this.activeDirectoryName = activeDirectoryName; }
	public String getPasswort() { return passwort; }
	public void setPasswort(String passwort) { this.passwort = passwort; }
	public String getTempPasswort() { return tempPasswort; }
	public void setTempPasswort(String tempPasswort) { this.tempPasswort = tempPasswort; }
	public String getSvnPasswort() { return svnPasswort; }
	public void setSvnPasswort(String svnPasswort) { this.svnPasswort = svnPasswort; }
	public String getSVNr() { return SVNr; }
	public void setSVNr(String sVNr) { SVNr = sVNr; }
	public String getSokratesID() { return sokratesID; }
	public void setSokratesID(String sokratesID) { this.sokratesID = sokratesID; }
	public Date getBirthdate() { return birthdate; }
	public void setBirthdate(Date birthdate) { this.birthdate = birthdate; }
	public boolean getIsMann() { return isMann; }
	public void setIsMann(boolean isMann) { this.isMann = isMann; }
	public boolean getIsAdmin() { return isAdmin; }
	public void setIsAdmin(boolean isAdmin) { this.isAdmin = isAdmin; }
	public boolean getIsTeacher() { return isTeacher; }
	public void setIsTeacher(boolean isTeacher) { this.isTeacher = isTeacher; }
	public boolean getIsStudent() { return isStudent; }
	public void setIsStudent(boolean isStudent) { this.isStudent = isStudent; }
	public boolean getIsGlobal() { return isGlobal; }
	public void setIsGlobal(boolean isGlobal) { this.isGlobal = isGlobal; }
	// With the capital ID, the bean property name is IDAbteilung, not idAbteilung.
	public int getIDAbteilung() { return idAbteilung; }
	public void setIDAbteilung(int idAbteilung) { this.idAbteilung = idAbteilung; }
	public boolean isUseCurrentYear() { return useCurrentYear; }
	public void setUseCurrentYear(boolean useCurrentYear) { this.useCurrentYear = useCurrentYear; }
	public Schule getSchule() { return schule; }
	public void setSchule(Schule schule) { this.schule = schule; }
	public List<LehrerKlasse> getLehrerKlasses() { return lehrerKlasses; }
	public void setLehrerKlasses(List<LehrerKlasse> lehrerKlasses) { this.lehrerKlasses = lehrerKlasses; }
	public List<SchuelerKlasse> getSchuelerKlasses() { return schuelerKlasses; }
	public void setSchuelerKlasses(List<SchuelerKlasse> schuelerKlasses) { this.schuelerKlasses = schuelerKlasses; }
	// These lists have no setters; callers change them in place, and with orphanRemoval a removed
	// grade is deleted.
	public List<Note> getNoten() { return noten; }
	public List<TestVersuch> getTestVersuche() { return testVersuche; }
	public List<Beurteilung> getBeurteilungen() { return beurteilungen; }
	public List<SchuelerGruppe> getGruppeusers() { return gruppeusers; }
	public List<Category> getAboCategories() { return aboCategories; }
	// Self-referencing many-to-many through abouser; no side maps it back, so the subscribed users
	// cannot see who subscribed to them.
	public List<User> getAboUsers() { return aboUsers; }
}
