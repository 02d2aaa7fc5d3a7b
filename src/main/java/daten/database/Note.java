/*
 * Maps one row of the noten table: a grade text for a User within a LehrerKlasse and a semester,
 * with a warning flag and many-to-many lists of Deskriptor and Lehrinhalt entries. The named
 * queries look grades up by user, optionally narrowed to a LehrerKlasse and then to a semester.
 * The three-argument constructor links the new grade into the LehrerKlasse's own grade list, so
 * the in-memory association is in step before the entity is persisted; the setters change only
 * this side.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * The persistent class for the noten database table.
 */
@Entity    
@Table(name="noten")
@NamedQueries({
	// Note.findByJahr binds :u and :lk and returns every grade of that user in that LehrerKlasse
	// across all semesters; Note.findBySemester adds :sem to keep one semester.
	@NamedQuery(name="Note.findAll", query="SELECT n FROM Note n"),
	@NamedQuery(name="Note.findByJahr", query="SELECT n FROM Note n where n.user = :u and n.lehrerKlasse=:lk"),
	@NamedQuery(name="Note.findBySemester", query="SELECT n FROM Note n where n.user = :u and n.lehrerKlasse=:lk and n.semester = :sem"),
	@NamedQuery(name="Note.findUser", query="SELECT n FROM Note n where n.user = :user")
})
public class Note implements Serializable {	
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(unique = true, nullable = false, name="ID")
	private int id;
	
	private String note="";
	
	// Stored as the enum's ordinal, so reordering or inserting Semestrierung constants would
	// change the meaning of rows already saved.
	@Enumerated(EnumType.ORDINAL)
	private Semestrierung semester;
	
	private boolean mahnung;

	@ManyToOne
	@JoinColumn(name="idLehrerKlasse")
	private LehrerKlasse lehrerKlasse;
	
	@ManyToOne
	@JoinColumn(name="idUser")
	private User user;
	
	// Both lists start empty, so a grade built with either constructor can have entries added
	// without a null check.
	@ManyToMany
	private List<Deskriptor> negativeDeskriptoren=new ArrayList<Deskriptor>();
	
	@ManyToMany
	private List<Lehrinhalt> negativerLehrinhalt=new ArrayList<Lehrinhalt>();

	public Note() {
	}

	// lk must be non-null and its noten list must exist, otherwise the add throws; setLehrerKlasse
	// does not touch that list.
	public Note(LehrerKlasse lk,User u, Semestrierung semester) {
		this.lehrerKlasse=lk;
		lk.getNoten().add(this);
		this.user=u;
		this.semester=semester;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public LehrerKlasse getLehrerKlasse() {
		return lehrerKlasse;
	}

	public void setLehrerKlasse(LehrerKlasse lehrerKlasse) {
		this.lehrerKlasse = lehrerKlasse;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public List<Deskriptor> getNegativeDeskriptoren() {
		return negativeDeskriptoren;
	}

	public void setNegativeDeskriptoren(List<Deskriptor> negativeDeskriptoren) {
		this.negativeDeskriptoren = negativeDeskriptoren;
	}

	public Semestrierung getSemester() {
		return semester;
	}

	public void setSemester(Semestrierung semester) {
		this.semester = semester;
	}

	public boolean isMahnung() {
		return mahnung;
	}

	public void setMahnung(boolean mahnung) {
		this.mahnung = mahnung;
	}

	public List<Lehrinhalt> getNegativerLehrinhalt() {
		return negativerLehrinhalt;
	}

	public void setNegativerLehrinhalt(List<Lehrinhalt> negativerLehrinhalt) {
		this.negativerLehrinhalt = negativerLehrinhalt;
	}

	
}
