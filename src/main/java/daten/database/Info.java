/*
 * Stores database information as name and value strings, one pair per row of the Info table, each
 * row with a generated id.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Informationen zur Datenbank als Name-Wert-Paare (z.B. version, domain, db_change).
 */
@Entity
@Table(name = "Info")
public class Info implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	/**
	 * Nothing in this class keeps names unique, so the same name can appear in several rows.
	 */
	@Column(length = 100)
	private String name;

	private String wert;

	public Info() {
	}

	/**
	 * Leaves the id at 0, so persisting the object inserts a new row.
	 */
	public Info(String name, String wert) {
		this.name = name;
		this.wert = wert;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getWert() { return wert; }
	public void setWert(String wert) { this.wert = wert; }
}
