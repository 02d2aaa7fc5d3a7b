package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.eclipse.persistence.annotations.CascadeOnDelete;

/**
 * Zuteilung eines Lehrers zu einer Klasse in einem Gegenstand. Sie ist die Wurzel des Aktivitäten-
 * baumes (Tests, Ordner, Dokumente) und trägt die Noten; weitere Lehrer können als Fremdlehrer
 * eingetragen werden.
 */
@Entity
@Table(name = "lehrerKlasse")
@NamedQueries({
	// Finds the single assignment of a teacher to a class in a subject. Callers bind the
	// parameters klasse, lehrer and geg.
	@NamedQuery(name = "LehrerKlasse.find", query = "SELECT lk FROM LehrerKlasse lk where lk.klasse = :klasse and lk.user = :lehrer and lk.gegenstand = :geg")
})
public class LehrerKlasse implements Serializable, Activities {
	private static final long serialVersionUID = 1L;

	/** Rechte eines Benutzers auf den Katalog (Aktivitätenbaum) */
	public enum KatalogRechte { keineRechte, fremdLehrer, alleRechte }

	// The id is generated on persist. It is 0 until then, which equals() relies on.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idKlasse")
	private Klasse klasse;

	@ManyToOne
	@JoinColumn(name = "idGegenstand")
	private Gegenstand gegenstand;

	@ManyToOne
	@JoinColumn(name = "idUser")
	private User user;

	// Top-level activities; their order is kept in lk_ORDER.
	@OneToMany(mappedBy = "lehrerKlasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn(name = "lk_ORDER")
	@CascadeOnDelete
	private List<Activity> activities = new ArrayList<>();

	@OneToMany(mappedBy = "lehrerKlasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<Note> noten = new ArrayList<>();

	@OneToMany(mappedBy = "lehrerKlasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<KatalogFremdlehrer> fremdLehrer = new ArrayList<>();

	/** Katalog wird im Test-Baum nicht angezeigt */
	private boolean disableKatalog = false;

	/** vom Lehrer selbst angelegte Zuteilung (nicht importiert) */
	private boolean userAdded = false;

	// Login name typed in the page to add a foreign teacher.
	@Transient
	private String inputFremdlehrer = "";

	// No-argument constructor required by JPA.
	public LehrerKlasse() {
	}

	public LehrerKlasse(User user, Klasse klasse, Gegenstand gegenstand) {
		this.user = user;
		this.klasse = klasse;
		this.gegenstand = gegenstand;
	}

	/** Lehrer-Klasse frisch aus der Datenbank, null wenn es sie nicht gibt */
	public static LehrerKlasse find(int id, EntityManager em) {
		// The entry is first evicted from the shared cache, so find reads the current row instead
		// of a copy cached earlier by another EntityManager.
		em.getEntityManagerFactory().getCache().evict(LehrerKlasse.class, id);
		return em.find(LehrerKlasse.class, id);
	}

	/**
	 * Pfad im Test-Baum: Schuljahr/Klasse/Gegenstand; ist u nicht der Lehrer dieser Zuteilung, so
	 * steht vor dem Gegenstand der Login-Name des Lehrers ("name - ").
	 */
	@Override
	public String getPath(User u) {
		// Slashes in the school year name become '-' because '/' separates the path levels; a year
		// named "x/y" gives the level "x-y".
		String p = klasse.getSchuljahr().getName().replace('/', '-') + "/" + klasse.getName() + "/";
		// The teacher's name is added only when a viewer is given and is someone else; a null
		// viewer gives the plain path.
		if (u != null && user != null && !user.equals(u)) p += user.getName() + " - ";
		return p + gegenstand.getKuerzel();
	}

	/** Pfad aus der Sicht des Lehrers dieser Zuteilung */
	public String getPath() {
		return getPath(user);
	}

	/** Name im Test-Baum (letzter Teil des Pfades) */
	@Override
	public String getName() {
		return gegenstand.getKuerzel();
	}

	/** Rechte des Benutzers u auf diesen Katalog */
	public KatalogRechte checkRechte(User u) {
		// A missing user has no rights; the owner always has all rights, even if also listed as a
		// foreign teacher.
		if (u == null) return KatalogRechte.keineRechte;
		if (u.equals(user)) return KatalogRechte.alleRechte;
		return isFremdLehrerOK(u) ? KatalogRechte.fremdLehrer : KatalogRechte.keineRechte;
	}

	/** Ist u als Fremdlehrer in diesem Katalog eingetragen? */
	public boolean isFremdLehrerOK(User u) {
		// Entries without a user never match.
		for (KatalogFremdlehrer f : fremdLehrer) if (f.getUser() != null && f.getUser().equals(u)) return true;
		return false;
	}

	/** Es gibt weder Aktivitäten noch Noten */
	public boolean isEmpty() {
		// Foreign teachers do not count; an assignment with only foreign teachers is still empty.
		return activities.isEmpty() && noten.isEmpty();
	}

	/**
	 * Beurteilungsarten dieser Zuteilung: die eigenen, danach jene ohne Lehrer-Klasse, die für alle
	 * gelten.
	 */
	public BeurteilungsConfig getBeurteilungsKonfiguration(EntityManager em) {
		// The assignment's own kinds come first, then the global ones, each in id order. The
		// result is copied into a new list so the second result can be appended to it.
		List<Beurteilungsart> l = new ArrayList<>(em.createQuery("select b from Beurteilungsart b where b.lehrerKlasse = :lk order by b.id", Beurteilungsart.class)
				.setParameter("lk", this).getResultList());
		l.addAll(em.createQuery("select b from Beurteilungsart b where b.lehrerKlasse is null order by b.id", Beurteilungsart.class).getResultList());
		return new BeurteilungsConfig(l);
	}

	// Unsaved assignments (id 0) are only equal to themselves.
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		LehrerKlasse lk = (LehrerKlasse) obj;
		// With id 0 only the same object is equal; two unsaved assignments are always different.
		if (lk.id == 0) return lk == this;
		return lk.id == id;
	}

	@Override
	public int hashCode() {
		// The hash is the id, so it changes when a new assignment gets its id on persist.
		return id;
	}

	@Override
	public String toString() {
		// Missing class, subject or user are printed as "null".
		return id + "-" + klasse + "/" + gegenstand + "/" + user;
	}

	@Override
	public LehrerKlasse getLehrerKlasse() { return this; }
	@Override
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	@Override
	public Klasse getKlasse() { return klasse; }
	public void setKlasse(Klasse klasse) { this.klasse = klasse; }
	public Gegenstand getGegenstand() { return gegenstand; }
	public void setGegenstand(Gegenstand gegenstand) { this.gegenstand = gegenstand; }
	public User getUser() { return user; }
	public void setUser(User user) { this.user = user; }
	@Override
	public List<Activity> getActivities() { return activities; }
	@Override
	public void setActivities(List<Activity> activities) { this.activities = activities; }
	public List<Note> getNoten() { return noten; }
	public List<KatalogFremdlehrer> getFremdLehrer() { return fremdLehrer; }
	public boolean isDisableKatalog() { return disableKatalog; }
	public void setDisableKatalog(boolean disableKatalog) { this.disableKatalog = disableKatalog; }
	public boolean isUserAdded() { return userAdded; }
	public void setUserAdded(boolean userAdded) { this.userAdded = userAdded; }
	public String getInputFremdlehrer() { return inputFremdlehrer; }
	public void setInputFremdlehrer(String inputFremdlehrer) { this.inputFremdlehrer = inputFremdlehrer; }
}
