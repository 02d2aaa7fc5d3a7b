/*
 * Persists one learning content of a curriculum: its text in a large-object column, the year and
 * semester it belongs to, and many-to-one links to its Lehrplan and Gegenstand. The year is
 * exposed through LehrplanComp so it can be handled like other curriculum parts, and the
 * describing descriptors are a many-to-many list.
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
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Lehrinhalt eines Lehrplans in einem Gegenstand und Jahrgang, mit den Deskriptoren, die ihn
 * beschreiben.
 */
@Entity
@Table(name = "lehrinhalt")
public class Lehrinhalt implements Serializable, LehrplanComp {
	private static final long serialVersionUID = 1L;

	/**
	 * The persistence provider assigns the id on persist, so it stays 0 on an unsaved instance;
	 * there is no setter.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	/**
	 * Stored as a large object, so the text is not bound to the usual column length.
	 */
	@Lob
	private String inhalt;

	private int jahrgang;

	private int semester;

	@ManyToOne
	@JoinColumn(name = "idLehrplan")
	private Lehrplan lehrplan;

	@ManyToOne
	@JoinColumn(name = "idGegenstand")
	private Gegenstand gegenstand;

	/**
	 * Starts as an empty list, not null, and getDeskriptoren returns this same list, so additions
	 * made through the getter are what gets persisted.
	 */
	@ManyToMany
	private List<Deskriptor> deskriptoren = new ArrayList<>();

	public int getId() { return id; }
	public String getInhalt() { return inhalt; }
	public void setInhalt(String inhalt) { this.inhalt = inhalt; }
	@Override
	public int getJahrgang() { return jahrgang; }
	public void setJahrgang(int jahrgang) { this.jahrgang = jahrgang; }
	public int getSemester() { return semester; }
	public void setSemester(int semester) { this.semester = semester; }
	public Lehrplan getLehrplan() { return lehrplan; }
	public void setLehrplan(Lehrplan lehrplan) { this.lehrplan = lehrplan; }
	public Gegenstand getGegenstand() { return gegenstand; }
	public void setGegenstand(Gegenstand gegenstand) { this.gegenstand = gegenstand; }
	public List<Deskriptor> getDeskriptoren() { return deskriptoren; }
}
