/*
 * Maps a school subject to the gegenstand table, with named queries that list subjects ordered by
 * kuerzel or look one up by kuerzel or by name. findName runs the name query and keeps only the
 * first hit. Identity rests on the generated id: equals and hashCode both use it, so a subject's
 * hash changes when it is first saved. toString supplies the text shown when the subject is
 * offered for selection.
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
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Unterrichtsgegenstand (Fach) mit Kürzel und Namen.
 */
@Entity
@Table(name = "gegenstand")
@NamedQueries({
	// findAll sorts by kuerzel, while find and findName filter by exact equality and can return
	// several rows when values repeat.
	@NamedQuery(name = "Gegenstand.findAll", query = "SELECT g FROM Gegenstand g order by g.kuerzel"),
	@NamedQuery(name = "Gegenstand.find", query = "SELECT g FROM Gegenstand g where g.kuerzel = :kuerzel"),
	@NamedQuery(name = "Gegenstand.findName", query = "SELECT g FROM Gegenstand g where g.name = :name")
})
public class Gegenstand implements Serializable, Selectable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(name = "KUERZEL", nullable = false)
	private String kuerzel = "";

	private String name = "";

	/** Name der Unterkategorie der Wurzelkategorie, in welche Kompetenzen des Gegenstandes kommen */
	private String categoryName;

	@OneToMany(mappedBy = "gegenstand")
	private List<Deskriptor> deskriptoren = new ArrayList<>();

	@OneToMany(mappedBy = "gegenstand")
	private List<LehrerKlasse> lehrerKlasses = new ArrayList<>();

	// Owned by SchulTyp.gegenstaende.
	@ManyToMany(mappedBy = "gegenstaende")
	private List<SchulTyp> schultypen = new ArrayList<>();

	// Subjects whose curriculum descriptors also apply to this subject.
	@ManyToMany
	private List<Gegenstand> gegenstaendeForLehrplan = new ArrayList<>();

	public Gegenstand() {
	}

	/** Gegenstand mit diesem Namen, null wenn es keinen gibt */
	public static Gegenstand findName(String name, EntityManager em) {
		// With several subjects of the same name only the first row is returned, and since the
		// query has no order clause, which row comes first is not fixed.
		List<Gegenstand> l = em.createNamedQuery("Gegenstand.findName", Gegenstand.class).setParameter("name", name).getResultList();
		return l.size() > 0 ? l.get(0) : null;
	}

	// Unsaved subjects (id 0) are only equal to themselves.
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		Gegenstand g = (Gegenstand) obj;
		// Tests the argument's id, so an unsaved argument matches only the very same object. A
		// saved argument never equals an unsaved this, because 0 differs from its non-zero id.
		if (g.id == 0) return g == this;
		return g.id == id;
	}

	@Override
	public int hashCode() {
		// Changes when the id is assigned on save, so a subject added to a hash set before saving
		// may not be found there afterwards.
		return id;
	}

	@Override
	public String toString() {
		// For example kuerzel "M" and name "Mathematik" give "M - Mathematik"; getText returns the
		// same string.
		return kuerzel + " - " + name;
	}

	@Override
	public String getText() {
		return toString();
	}

	@Override
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getKuerzel() { return kuerzel; }
	public void setKuerzel(String kuerzel) { this.kuerzel = kuerzel; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getCategoryName() { return categoryName; }
	public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
	public List<Deskriptor> getDeskriptoren() { return deskriptoren; }
	public List<LehrerKlasse> getLehrerKlasses() { return lehrerKlasses; }
	public List<SchulTyp> getSchultypen() { return schultypen; }
	public List<Gegenstand> getGegenstaendeForLehrplan() { return gegenstaendeForLehrplan; }
}
