/*
 * JPA entity for a school type, stored in table schultyp, linking the subjects taught in it and
 * the schools that offer it. The subject list is the owning side of its join table. The school
 * list is the inverse of Schule.schulTypen, so only changes made there are persisted.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Schultyp (z.B. HTL Elektrotechnik) mit den Gegenständen, die in ihm unterrichtet werden.
 */
@Entity
@Table(name = "schultyp")
@NamedQueries({
	@NamedQuery(name = "SchulTyp.findAll", query = "SELECT t FROM SchulTyp t order by t.name")
})
public class SchulTyp implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 100)
	private String name;

	@ManyToMany
	private List<Gegenstand> gegenstaende = new ArrayList<>();

	// Owned by Schule.schulTypen.
	@ManyToMany(mappedBy = "schulTypen")
	private List<Schule> schulen = new ArrayList<>();

	// Unsaved objects still have id 0 and are equal only to themselves. Saved ones compare by id,
	// so two loaded copies with id 5 are equal.
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		SchulTyp t = (SchulTyp) obj;
		if (t.id == 0) return t == this;
		return t.id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public List<Gegenstand> getGegenstaende() { return gegenstaende; }
	public List<Schule> getSchulen() { return schulen; }
}
