/*
 * Persists one sample of an application's CPU load at a point in time as a row of the cpu table.
 * The three-argument constructor fills every column except the id, which the persistence provider
 * generates on insert. The getters only read the values back, since the class has no setters.
 */
package daten.database;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Protokolleintrag der mittleren CPU-Last einer Anwendung zu einem Zeitpunkt.
 */
@Entity
@Table(name = "cpu")
public class Cpu implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until the entity is persisted, when the provider assigns it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Temporal(TemporalType.TIMESTAMP)
	private Date datum;

	private double cpuLoad;

	@Column(length = 100)
	private String application;

	public Cpu() {
	}

	public Cpu(Date datum, double cpuLoad, String application) {
		this.datum = datum;
		this.cpuLoad = cpuLoad;
		this.application = application;
	}

	public int getId() { return id; }
	public Date getDatum() { return datum; }
	public double getCpuLoad() { return cpuLoad; }
	public String getApplication() { return application; }
}
