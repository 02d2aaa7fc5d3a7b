/*
 * Stores one log entry with its time stamp and text, set once through the constructor and only
 * read back afterwards, as there are no setters.
 */
package daten.database;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Eine Protokollmeldung (letto.Log im Datenbank-Modus).
 */
@Entity
public class LogMsg implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	private int id;

	/**
	 * TIMESTAMP keeps the time of day as well as the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date zeit;

	/**
	 * The column is declared 4000 characters long, so texts must stay within that length.
	 */
	@Column(length=4000)
	private String text;

	/**
	 * No-argument constructor needed by JPA to load rows.
	 */
	public LogMsg() {}

	public LogMsg(Date zeit, String text) {
		this.zeit = zeit;
		this.text = text;
	}

	public int getId()       { return id; }
	public Date getZeit()    { return zeit; }
	public String getText()  { return text; }
}
