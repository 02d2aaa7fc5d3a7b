package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Group of alternative questions inside a TestGruppe: every attempt gets anzahl of them, chosen at
 * random. nr numbers the groups of one TestGruppe.
 */
@Entity
@Table(name = "fragenGruppe")
public class FragenGruppe implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	private int nr;

	/**
	 * One question per attempt unless set otherwise.
	 */
	private int anzahl = 1;

	public FragenGruppe() {}

	public FragenGruppe(int nr, int anzahl) {
		this.nr = nr;
		this.anzahl = anzahl;
	}

	// Saved groups are equal by id, unsaved ones only to themselves.
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		if (id == 0) return this == obj;
		return ((FragenGruppe) obj).id == id;
	}

	/**
	 * Matches equals, so every unsaved group hashes to 0. The hash changes once an id is assigned,
	 * so re-add saved groups to hash-based collections.
	 */
	@Override
	public int hashCode() { return id; }

	public int getId() { return id; }

	public int getNr() { return nr; }

	public void setNr(int nr) { this.nr = nr; }

	public int getAnzahl() { return anzahl; }

	public void setAnzahl(int anzahl) { this.anzahl = anzahl; }
}
