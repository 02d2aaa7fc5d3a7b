/*
 * Maps one row of the schuljahr table: a school year with start (von), end (bis), a date splitting
 * its two semesters, an always-valid flag and its classes. Instance methods test whether a date
 * lies in the whole year or in one semester half, and turn a Semestrierung choice into a concrete
 * half. Static helpers use an EntityManager to find the year containing today, the year containing
 * this date one year ago, or the next year to start. The class list should be changed through
 * addKlass and removeKlass so both ends of the association agree.
 */
package daten.database;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The persistent class for the Schuljahr database table.
 */
@Entity
@Table(name = "schuljahr")
@NamedQueries({
		// findAll lists the newest year first; current uses strict bounds, so a date equal to von
		// or bis matches no year.
		@NamedQuery(name = "Schuljahr.findAll", query = "SELECT s FROM Schuljahr s order by s.von desc"),
		@NamedQuery(name = "Schuljahr.id", query = "SELECT s FROM Schuljahr s where s.id = :id"),
		@NamedQuery(name = "Schuljahr.current", query = "SELECT sj FROM Schuljahr sj where sj.von < :date and sj.bis > :date"),
		@NamedQuery(name = "Schuljahr.find", query = "SELECT s FROM Schuljahr s where s.name like :name") })

public class Schuljahr implements Serializable, Selectable {
	private static final long serialVersionUID = 1L;

	// An id of 0 marks an unsaved year: equals then compares fields, and findKlasse returns null.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Temporal(TemporalType.DATE)
	private Date bis;

	@Column(nullable = false, length = 40)
	private String name;

	@Temporal(TemporalType.DATE)
	private Date von;

	// Split date: dates before it count as winter semester, dates after it as summer semester.
	@Temporal(TemporalType.DATE)
	private Date semester;

	// When true, fitsDate(Date) accepts any date without looking at von and bis.
	private boolean immerGueltig = false;

	// bi-directional one-to-many association to Klasse
	@OneToMany(mappedBy = "schuljahr", cascade = CascadeType.ALL)
	@OrderBy(value = "name")
	private List<Klasse> klasses;

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Schuljahr sj = (Schuljahr) obj;
		// A saved argument is compared by id alone.
		if (sj.id != 0) {
			return sj.getId() == id;
		}
		try {
			if ((sj.immerGueltig != this.immerGueltig) || !sj.bis.equals(this.bis) || !sj.von.equals(this.von)
					|| !sj.name.equals(this.name)) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, immerGueltig, von, bis, name);
	}

	@Override
	public String toString() {
		return this.name;
	}

	public boolean fitsDate(Date d) {
		if (immerGueltig) {
			return true;
		}
		// Both bounds are exclusive; a null date or bound throws and yields false.
		try {
			return von.before(d) && bis.after(d);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean fitsDate(Date d, Semestrierung sem) {

		switch (sem) {
		case AktuellesSemester:
			// The range is chosen by which side of the split date d lies on; with split 1 Feb and
			// d = 10 Mar, the test is 1 Feb <= d <= bis.
			return d.after(semester) ? this.checkDateInRange(semester, d, bis) : this.checkDateInRange(von, d, semester);
		case GanzesJahr:
		case NichtSemestriert:
		case wechselnd:
			return fitsDate(d);
		case Sommersemester:
			return this.checkDateInRange(semester, d, bis);
		case Wintersemester:
			return this.checkDateInRange(von, d, semester);
		default:
			return false;
		}
	}

	public Semestrierung getCurrentSemestrierung() {
		Date d = new Date();

		// With split 1 Feb, any current date before it gives Wintersemester; 1 Feb itself and
		// later give Sommersemester.
		if (d.before(semester))
			return Semestrierung.Wintersemester;
		return Semestrierung.Sommersemester;
	}

	public Semestrierung adaptSemestrierung(Semestrierung sem) {
		switch (sem) {
		case AktuellesSemester:
			// Unlike getCurrentSemestrierung, the split date itself counts as winter here.
			return new Date().after(semester) ? Semestrierung.Sommersemester : Semestrierung.Wintersemester;
		case GanzesJahr:
		case NichtSemestriert:
		case wechselnd:
			return Semestrierung.GanzesJahr;
		case Sommersemester:
			return Semestrierung.Sommersemester;
		case Wintersemester:
			return Semestrierung.Wintersemester;
		default:
			return null;
		}
	}

	public boolean checkDateInRange(Date start, Date date, Date stop) {
		// Both ends are inclusive: start = 1 Sep and date = 1 Sep gives true.
		return (start.before(date) || start.equals(date)) && (stop.equals(date) || stop.after(date));

	}

	public static Schuljahr find(long id, EntityManager em) {
	    return (Schuljahr) em.createNamedQuery("Schuljahr.id").setParameter("id", id).getSingleResult();
	}

	public static Schuljahr current(EntityManager em) {
		Schuljahr sj = new Schuljahr();
		try {
			// If no year or several years contain today, the exception is swallowed and an empty
			// Schuljahr with id 0 is returned.
			sj = em.createNamedQuery("Schuljahr.current", Schuljahr.class).setParameter("date", new Date())
					.getSingleResult();
		} catch (Exception e) {
		}
		return sj;
	}

	public static Schuljahr last(EntityManager em) {
		Schuljahr sj = null;

		// Looks up the year containing this date one year ago; null if none or several match.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, -1);
		Date lastYear = cal.getTime();
		try {
			sj = em.createQuery("SELECT sj FROM Schuljahr sj where sj.von < :date and sj.bis > :date", Schuljahr.class)
					.setParameter("date", lastYear).getSingleResult();
		} catch (Exception e) {
		}
		return sj;
	}

	public static Schuljahr next(EntityManager em) {
		Date date = new Date();

		List<Schuljahr> sjList = em
				.createQuery("SELECT sj FROM Schuljahr sj where sj.von > :date order by sj.von", Schuljahr.class)
				.setParameter("date", date).getResultList();
		// Sorted by von ascending, so index 0 is the soonest-starting future year.
		return sjList.size() > 0 ? sjList.get(0) : null;
	}

	public Klasse findKlasse(String name) {
		if (id <= 0)
			return null;
		try {
			// A null class list throws here and is reported as not found.
			for (Klasse k : klasses) {
				if (k.getName().equals(name))
					return k;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Find a class. If it does not exist, it will be created.
	 * 
	 * @param name of the <code>klass</code>.
	 * @return if existing it will be returned otherwise a new <code>klass</code>
	 */
	public Klasse addKlasse(String name) {
		// For an unsaved year findKlasse always returns null, so each call appends a new Klasse
		// even for a repeated name.
		Klasse k = findKlasse(name);
		if (k == null) {
			k = new Klasse();
			k.setName(name);
			k.setSchuljahr(this);
			addKlass(k);
		}
		return k;
	}

	@Override
	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getBis() {
		return this.bis;
	}

	public void setBis(Date bis) {
		this.bis = bis;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getVon() {
		return this.von;
	}

	public void setVon(Date von) {
		this.von = von;
	}

	public List<Klasse> getKlasses() {
		return klasses;
	}

	public void setKlasses(List<Klasse> klasses) {
		this.klasses = klasses;
	}

	public Klasse addKlass(Klasse klass) {
		// Sets the owning side as well, because mappedBy makes Klasse.schuljahr the field that JPA
		// writes.
		getKlasses().add(klass);
		klass.setSchuljahr(this);

		return klass;
	}

	public Klasse removeKlass(Klasse klass) {
		getKlasses().remove(klass);
		klass.setSchuljahr(null);

		return klass;
	}

	@Override
	public String getText() {
		return getName();
	}

	public Date getSemester() {
		return semester;
	}

	public void setSemester(Date semester) {
		this.semester = semester;
	}

	public boolean isImmerGueltig() {
		return immerGueltig;
	}

	public void setImmerGueltig(boolean immerGueltig) {
		this.immerGueltig = immerGueltig;
	}

}
