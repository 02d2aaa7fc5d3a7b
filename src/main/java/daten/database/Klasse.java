/*
 * Maps a school class of a department in one school year to the klasse table, together with its
 * teacher and student assignments, which cascade with it. find drops the class from the shared
 * cache before loading it, so the result reflects the database rather than a cached copy. isDateOK
 * asks the school year whether a date lies in it, narrowed to the semester when one is set.
 * Identity rests on the generated id in equals and hashCode.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.eclipse.persistence.annotations.CascadeOnDelete;

/**
 * Klasse einer Abteilung in einem Schuljahr mit ihren Schülern und Lehrer-Zuteilungen.
 */
@Entity
@Table(name = "klasse")
@NamedQueries({
	// Klasse.find matches school (reached through the department), name and school year together,
	// so one class name can exist in several years or schools.
	@NamedQuery(name = "Klasse.id", query = "SELECT k FROM Klasse k where k.id = :id"),
	@NamedQuery(name = "Klasse.find", query = "SELECT k FROM Klasse k where k.abteilung.schule = :schule and k.name = :name and k.schuljahr = :sj")
})
public class Klasse implements Serializable, Selectable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(nullable = false, length = 40)
	private String name;

	/** User-ID des Klassenvorstandes, -1 wenn keiner bekannt ist */
	private int idKV = -1;

	/** Schulstufe (Jahrgang) der Klasse */
	private int schulstufe;

	// Stored as the ordinal.
	@Enumerated(EnumType.ORDINAL)
	private Semestrierung semester = Semestrierung.GanzesJahr;

	@ManyToOne
	@JoinColumn(name = "idSchuljahr")
	private Schuljahr schuljahr;

	@ManyToOne
	@JoinColumn(name = "idAbteilung")
	private Abteilung abteilung;

	@ManyToOne
	@JoinColumn(name = "idLehrplan")
	private Lehrplan lehrplan;

	// With CascadeType.ALL, saving or deleting the class does the same to its teacher assignments,
	// and orphanRemoval deletes an assignment's row once it is removed from this list.
	// CascadeOnDelete has the database delete them along with the class.
	@OneToMany(mappedBy = "klasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<LehrerKlasse> lehrerKlasses = new ArrayList<>();

	// Student assignments follow the same rules: they are saved and deleted with the class, and
	// dropping one from the list deletes its row.
	@OneToMany(mappedBy = "klasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<SchuelerKlasse> schuelerKlasses = new ArrayList<>();

	public Klasse() {
	}

	/** Klasse frisch aus der Datenbank, null wenn es sie nicht gibt */
	public static Klasse find(int id, EntityManager em) {
		// Evicting first forces em.find to read the current row. Without it, a stale copy from the
		// shared cache could be returned.
		em.getEntityManagerFactory().getCache().evict(Klasse.class, id);
		return em.find(Klasse.class, id);
	}

	/** Liegt das Datum im Schuljahr der Klasse (bei semestrierten Klassen in ihrem Semester)? */
	public boolean isDateOK(Date d) {
		// Without a school year, no date fits.
		if (schuljahr == null) return false;
		// The semester defaults to GanzesJahr, but setSemester accepts null, and then the whole
		// school year is checked.
		return semester == null ? schuljahr.fitsDate(d) : schuljahr.fitsDate(d, semester);
	}

	// Unsaved classes (id 0) are only equal to themselves.
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		Klasse k = (Klasse) obj;
		// An unsaved argument matches only itself; saved ones compare by id.
		if (k.id == 0) return k == this;
		return k.id == id;
	}

	@Override
	public int hashCode() {
		// Changes once the id is assigned on save, so a class put into a hash set before saving
		// may not be found after.
		return id;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public String getText() {
		return name;
	}

	@Override
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getIdKV() { return idKV; }
	public void setIdKV(int idKV) { this.idKV = idKV; }
	public int getSchulstufe() { return schulstufe; }
	public void setSchulstufe(int schulstufe) { this.schulstufe = schulstufe; }
	public Semestrierung getSemester() { return semester; }
	public void setSemester(Semestrierung semester) { this.semester = semester; }
	public Schuljahr getSchuljahr() { return schuljahr; }
	public void setSchuljahr(Schuljahr schuljahr) { this.schuljahr = schuljahr; }
	public Abteilung getAbteilung() { return abteilung; }
	public void setAbteilung(Abteilung abteilung) { this.abteilung = abteilung; }
	public Lehrplan getLehrplan() { return lehrplan; }
	public void setLehrplan(Lehrplan lehrplan) { this.lehrplan = lehrplan; }
	public List<LehrerKlasse> getLehrerKlasses() { return lehrerKlasses; }
	public void setLehrerKlasses(List<LehrerKlasse> lehrerKlasses) { this.lehrerKlasses = lehrerKlasses; }
	public List<SchuelerKlasse> getSchuelerKlasses() { return schuelerKlasses; }
	public void setSchuelerKlasses(List<SchuelerKlasse> schuelerKlasses) { this.schuelerKlasses = schuelerKlasses; }
}
