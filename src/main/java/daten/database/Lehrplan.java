/*
 * Maps a curriculum: its name, the date it came into force, whether and from which school stage it
 * is split into semesters, and its department. Lookup goes by id through the EntityManager, and
 * equality and hashing rest on the id alone, so separately loaded instances of one row compare
 * equal.
 */
package daten.database;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Lehrplan, dessen Deskriptoren den Klassen zugrunde liegen. Die id kommt aus der Import-Datei.
 */
@Entity
@Table(name = "lehrplan")
public class Lehrplan implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 200)
	private String bezeichnung;

	/**
	 * Only the date part is stored, so any time of day on the Date is dropped.
	 */
	@Temporal(TemporalType.DATE)
	private Date inkraftSeit;

	private boolean semestriert;

	/** ab dieser Schulstufe ist der Lehrplan semestriert */
	private int semestrAbSchulstufe;

	@ManyToOne
	@JoinColumn(name = "idAbteilung")
	private Abteilung abteilung;

	/** Lehrplan mit der id, null wenn es ihn nicht gibt */
	public static Lehrplan findLehrplan(int id, EntityManager em) {
		// Returns null when no row has this id; unlike a fresh read, the answer may come from the
		// persistence context or cache.
		return em.find(Lehrplan.class, id);
	}

	@Override
	public boolean equals(Object obj) {
		// Comparing getClass() means an instance of a subclass never equals a Lehrplan, even with
		// the same id.
		if (obj == null || getClass() != obj.getClass()) return false;
		return ((Lehrplan) obj).id == id;
	}

	@Override
	public int hashCode() {
		// Matches equals: equal ids give equal hashes.
		return id;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getBezeichnung() { return bezeichnung; }
	public void setBezeichnung(String bezeichnung) { this.bezeichnung = bezeichnung; }
	public Date getInkraftSeit() { return inkraftSeit; }
	public void setInkraftSeit(Date inkraftSeit) { this.inkraftSeit = inkraftSeit; }
	public boolean isSemestriert() { return semestriert; }
	public void setSemestriert(boolean semestriert) { this.semestriert = semestriert; }
	public int getSemestrAbSchulstufe() { return semestrAbSchulstufe; }
	public void setSemestrAbSchulstufe(int semestrAbSchulstufe) { this.semestrAbSchulstufe = semestrAbSchulstufe; }
	public Abteilung getAbteilung() { return abteilung; }
	public void setAbteilung(Abteilung abteilung) { this.abteilung = abteilung; }
}
