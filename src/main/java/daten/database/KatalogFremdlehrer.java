/*
 * Records that one user may work in the catalog of another teacher's class assignment, as a row
 * joining idUser and idLehrerKlasse. The pair is set only through the two-argument constructor.
 * Because there are no setters, a different pair needs a new object.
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
 * Lehrer, der im Katalog (Aktivitätenbaum) einer fremden Lehrer-Klasse mitarbeiten darf.
 */
@Entity
@Table(name = "katalogfremdlehrer")
public class KatalogFremdlehrer implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idUser")
	private User user;

	@ManyToOne
	@JoinColumn(name = "idLehrerKlasse")
	private LehrerKlasse lehrerKlasse;

	public KatalogFremdlehrer() {
	}

	/**
	 * Neither argument is checked, so either reference may be null.
	 */
	public KatalogFremdlehrer(User user, LehrerKlasse lehrerKlasse) {
		this.user = user;
		this.lehrerKlasse = lehrerKlasse;
	}

	public int getId() { return id; }
	public User getUser() { return user; }
	public LehrerKlasse getLehrerKlasse() { return lehrerKlasse; }
}
