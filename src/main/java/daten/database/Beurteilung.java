/*
 * Database row for one student's gradebook entry under a class assessment. A book-block entry
 * holds sub-entries that point back through parent; the parent owns them, so they are saved and
 * deleted with it. Equality and hash code go by the database id, and the teacher class comes from
 * the class assessment, or from up the parent chain when a sub-entry has none.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.eclipse.persistence.annotations.CascadeOnDelete;

/**
 * Eintrag eines Schülers im Notenbuch zu einer Klassenbeurteilung; ein Eintrag eines Buchblocks
 * hat Unter-Beurteilungen.
 */
@Entity
@Table(name = "beurteilung")
public class Beurteilung implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idUser")
	private User user;

	@ManyToOne
	@JoinColumn(name = "idKlassenBeurteilung")
	private KlassenBeurteilung klassenBeurteilung;

	@ManyToOne
	@JoinColumn(name = "idParent")
	private Beurteilung parent;

	/**
	 * Removing an entry from this list deletes its row (orphanRemoval), and CascadeOnDelete lets
	 * the database delete the sub-rows together with the parent row.
	 */
	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<Beurteilung> subBeurteilungen = new ArrayList<>();

	@OneToOne
	@JoinColumn(name = "idActivity")
	private Activity activity;

	/** Text der Beurteilung (bei Unter-Beurteilungen mit dem Namen der Klassenbeurteilung) */
	@Lob
	private String fragetext;

	/** eingetragener Wert (z.B. "73.0%") */
	private String input;

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		Beurteilung b = (Beurteilung) obj;
		// An unsaved entry (id 0) equals only itself; saved entries are equal when their ids
		// match.
		if (b.id == 0) return b == this;
		return b.id == id;
	}

	@Override
	public int hashCode() {
		// Unsaved entries all hash to 0 and the hash changes once the id is assigned, so save an
		// entry before putting it into a hash set or map.
		return id;
	}

	/** Lehrer-Klasse der Klassenbeurteilung, bei Unter-Beurteilungen jene des Übergeordneten */
	public LehrerKlasse getLehrerKlasse() {
		// For example, a sub-sub-entry without a class assessment asks its parent, which asks its
		// own parent; null when no level has one.
		if (klassenBeurteilung != null) return klassenBeurteilung.getLehrerKlasse();
		return parent != null ? parent.getLehrerKlasse() : null;
	}

	public int getId() { return id; }
	public User getUser() { return user; }
	public void setUser(User user) { this.user = user; }
	public KlassenBeurteilung getKlassenBeurteilung() { return klassenBeurteilung; }
	public void setKlassenBeurteilung(KlassenBeurteilung klassenBeurteilung) { this.klassenBeurteilung = klassenBeurteilung; }
	public Beurteilung getParent() { return parent; }
	public void setParent(Beurteilung parent) { this.parent = parent; }
	public List<Beurteilung> getSubBeurteilungen() { return subBeurteilungen; }
	public Activity getActivity() { return activity; }
	public void setActivity(Activity activity) { this.activity = activity; }
	public String getFragetext() { return fragetext; }
	public void setFragetext(String fragetext) { this.fragetext = fragetext; }
	public String getInput() { return input; }
	public void setInput(String input) { this.input = input; }
}
