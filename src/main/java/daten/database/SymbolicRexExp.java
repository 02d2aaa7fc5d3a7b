package daten.database;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Stored regular expression that checks the form of a symbolic answer (result check of a unit
 * dialog), with a name and a help text for the selection list.
 */
@Entity
@Table(name = "symbolicrexexp")
@NamedQueries(@NamedQuery(name = "SymbolicRexExp.findAll", query = "SELECT s FROM SymbolicRexExp s ORDER BY s.id"))
public class SymbolicRexExp implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until the entity is persisted and the generated value is assigned.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	/**
	 * Names longer than 100 characters do not fit the column. The field starts empty, not null.
	 */
	@Column(length = 100)
	private String name = "";

	/** the regular expression ("regexp" is a reserved word in MariaDB) */
	@Lob
	private String muster = "";

	/**
	 * Stored as a Lob, so the help text is not limited like the name. It starts empty, not null.
	 */
	@Lob
	private String help = "";

	/** All stored expressions in the order they were created. */
	public static List<SymbolicRexExp> find(EntityManager em) {
		// Sorted by the generated key. The list is empty when nothing is stored.
		return em.createNamedQuery("SymbolicRexExp.findAll", SymbolicRexExp.class).getResultList();
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getMuster() { return muster; }
	public void setMuster(String muster) { this.muster = muster; }
	public String getHelp() { return help; }
	public void setHelp(String help) { this.help = help; }
}
