/*
 * Maps a competence text to the kompetenz table and to the categories that list it; the link to
 * the categories is owned on the Category side. find returns the row with exactly the given text
 * and the lowest id, or null. equals and hashCode follow the id once the competence is saved and
 * object identity before.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A competence (topic of a curriculum) that subquestions can cover; offered in the categories it
 * is linked to.
 */
@Entity
@Table(name = "kompetenz")
@NamedQueries(@NamedQuery(name = "Kompetenz.find", query = "SELECT k FROM Kompetenz k WHERE k.kompetenz = :kompetenz ORDER BY k.id"))
public class Kompetenz implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 500)
	private String kompetenz = "";

	@ManyToMany(mappedBy = "kompetenzen")
	private List<Category> kompetenzCategories = new ArrayList<>();

	/** The first competence with exactly this text, or null. */
	public static Kompetenz find(String kompetenz, EntityManager em) {
		// The query is ordered by id and capped at one row, so with duplicate texts the competence
		// with the lowest id wins.
		List<Kompetenz> l = em.createNamedQuery("Kompetenz.find", Kompetenz.class).setParameter("kompetenz", kompetenz)
				.setMaxResults(1).getResultList();
		return l.isEmpty() ? null : l.get(0);
	}

	/** Saved competences are equal by id, unsaved ones only to themselves. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Kompetenz)) return false;
		Kompetenz k = (Kompetenz) obj;
		// Two unsaved competences (id 0) are never equal unless they are the same object, which
		// the identity check above already caught.
		return id != 0 && k.id == id;
	}

	@Override
	public int hashCode() {
		// An unsaved competence hashes by identity, matching equals. Once it is saved, the hash
		// switches to the id, so it would be lost from a hash set it joined before the save.
		return id != 0 ? id : System.identityHashCode(this);
	}

	@Override
	public String toString() {
		return kompetenz;
	}

	public int getId() { return id; }
	public String getKompetenz() { return kompetenz; }
	public void setKompetenz(String kompetenz) { this.kompetenz = kompetenz; }
	public List<Category> getKompetenzCategories() { return kompetenzCategories; }
}
