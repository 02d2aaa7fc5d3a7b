/*
 * JPA entity for one named group within a class of pupils, stored in table schuelerGruppe. Each
 * row points to its SchuelerKlasse through the foreign key column idSchuelerKlasse.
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
import javax.persistence.Table;

/**
 * Gruppe (z.B. Teilungsgruppe) eines Schülers in seiner Klasse.
 */
@Entity
@Table(name = "schuelerGruppe")
public class SchuelerGruppe implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The id has no setter: the persistence provider assigns it on insert, so it stays 0 until
	 * then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	/**
	 * The column holds at most 40 characters.
	 */
	@Column(length = 40)
	private String name;

	@ManyToOne
	@JoinColumn(name = "idSchuelerKlasse")
	private SchuelerKlasse schuelerKlasse;

	public int getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public SchuelerKlasse getSchuelerKlasse() { return schuelerKlasse; }
	public void setSchuelerKlasse(SchuelerKlasse schuelerKlasse) { this.schuelerKlasse = schuelerKlasse; }
}
