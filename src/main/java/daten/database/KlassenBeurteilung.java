/*
 * Maps one gradebook column of a teacher's class to the klassenbeurteilung table. Columns can nest
 * through parent, and an optional activity and grading scale can be attached. getLehrerKlasse
 * walks up the parent chain until it finds a column with its own teacher class, so child columns
 * need not store it. Identity rests on the generated id.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Spalte des Notenbuches einer Lehrer-Klasse (z.B. ein Test), optional unter einer übergeordneten
 * Klassenbeurteilung (Buchblock). Die Einträge der Schüler sind Beurteilungen.
 */
@Entity
@Table(name = "klassenbeurteilung")
public class KlassenBeurteilung implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 200)
	private String name;

	@ManyToOne
	@JoinColumn(name = "idLehrerKlasse")
	private LehrerKlasse lehrerKlasse;

	@ManyToOne
	@JoinColumn(name = "idParent")
	private KlassenBeurteilung parent;

	@OneToOne
	@JoinColumn(name = "idActivity")
	private Activity activity;

	// Grading scale chosen for this column; null means the default of the class.
	@ManyToOne
	@JoinColumn(name = "idBeurteilungsart")
	private Beurteilungsart beurteilungsart;

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) return false;
		KlassenBeurteilung k = (KlassenBeurteilung) obj;
		// An unsaved argument matches only itself, and a saved one matches by id.
		if (k.id == 0) return k == this;
		return k.id == id;
	}

	@Override
	public int hashCode() {
		// Changes when the id is assigned on save, like equals.
		return id;
	}

	/** Lehrer-Klasse; ohne eigene jene der übergeordneten Klassenbeurteilung */
	public LehrerKlasse getLehrerKlasse() {
		// Recurses up the chain. For example, a column without its own teacher class, whose parent
		// has none either but whose grandparent does, returns the grandparent's. With no value
		// anywhere up the chain, the result is null.
		if (lehrerKlasse == null && parent != null) return parent.getLehrerKlasse();
		return lehrerKlasse;
	}

	public void setLehrerKlasse(LehrerKlasse lehrerKlasse) { this.lehrerKlasse = lehrerKlasse; }
	public int getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public KlassenBeurteilung getParent() { return parent; }
	public void setParent(KlassenBeurteilung parent) { this.parent = parent; }
	public Activity getActivity() { return activity; }
	public void setActivity(Activity activity) { this.activity = activity; }
	public Beurteilungsart getBeurteilungsart() { return beurteilungsart; }
	public void setBeurteilungsart(Beurteilungsart beurteilungsart) { this.beurteilungsart = beurteilungsart; }
}
