/*
 * Maps the membership of a User in a Klasse: one row links the two and carries a KatNr number, a
 * warning flag for each of two semesters, a licence flag and a list of negative Deskriptor
 * entries. Its SchuelerGruppe rows belong to it: they are saved and deleted with it, and removing
 * one from the list deletes it. SchuelerKlasse.find looks up the membership for a given class and
 * user. Identity rests on the database id alone, through equals and hashCode.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import org.eclipse.persistence.annotations.CascadeOnDelete;

/**
 * The persistent class for the schuelerKlasse database table.
 */
@Entity    
@Table(name="schuelerKlasse")
@NamedQueries({
	@NamedQuery(name="SchuelerKlasse.findAll", query="SELECT s FROM SchuelerKlasse s"),
	@NamedQuery(name="SchuelerKlasse.find", query="SELECT s FROM SchuelerKlasse s where s.klasse = :klasse and s.user = :schueler")
})
public class SchuelerKlasse implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(unique = true, nullable = false, name="ID")
	private int id;

	// New memberships use the school licence unless set otherwise.
	private boolean useSchoolLicence=true;

	@Column(name="KatNr")
	private int katNr;

	private boolean mahnungSem1;

	private boolean mahnungSem2;

	@ManyToMany	
	private List<Deskriptor> negativeDeskriptoren=new ArrayList<Deskriptor>();
	
	@ManyToOne
	@JoinColumn(name="idKlasse")
	private Klasse klasse;

	//bi-directional association to SchuelerGruppe
	@OneToMany(mappedBy = "schuelerKlasse",cascade=CascadeType.ALL,orphanRemoval = true)
	@CascadeOnDelete
	private List<SchuelerGruppe> schuelerGruppen;

	// nullable=false requires the user column to be filled, so a membership cannot be stored
	// without a User.
	@ManyToOne
	@JoinColumn(name="idUser", nullable=false)
	private User user;

	public SchuelerKlasse() {
	}

	// Id 0 marks the membership as not yet saved; the flags keep their field defaults and
	// schuelerGruppen stays null until set or loaded.
	public SchuelerKlasse(User user, Klasse klasse, int KatNr) {
		super();
		this.id = 0;
		this.user = user;
		this.klasse = klasse;
		this.katNr = KatNr;
	}

	@Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this.getClass() != obj.getClass()) return false;
        SchuelerKlasse sk = (SchuelerKlasse) obj;
        // Only ids are compared, so two memberships not yet saved (both id 0) are equal, while the
        // same user and class under different ids are not.
        return sk.getId() == this.id;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, matching equals, which also compares only ids.
        return id;
    }
    
    @Override
    public String toString() {
    	// Includes the toString of klasse and user, so its output depends on theirs.
    	return "[SchuelerKlasse:ID="+id+",KatNr="+katNr+",klasse="+klasse+",user="+user+"]";
    }
    
	public int getId() {
		return this.id;
	}

	public boolean isUseSchoolLicence() {
		return this.useSchoolLicence;
	}

	public int getKatNr() {
		return this.katNr;
	}

	public boolean isMahnungSem1() {
		return this.mahnungSem1;
	}

	public boolean isMahnungSem2() {
		return this.mahnungSem2;
	}

	public List<Deskriptor> getNegativeDeskriptoren() {
		return negativeDeskriptoren;
	}

	public Klasse getKlasse() {
		return this.klasse;
	}

	public List<SchuelerGruppe> getSchuelerGruppen() {
		return this.schuelerGruppen;
	}

	public User getUser() {
		return this.user;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUseSchoolLicence(boolean useSchoolLicence) {
		this.useSchoolLicence = useSchoolLicence;
	}

	public void setKatNr(int katNr) {
		this.katNr = katNr;
	}

	public void setMahnungSem1(boolean mahnungSem1) {
		this.mahnungSem1 = mahnungSem1;
	}

	public void setMahnungSem2(boolean mahnungSem2) {
		this.mahnungSem2 = mahnungSem2;
	}

	public void setNegativeDeskriptoren(List<Deskriptor> negativeDeskriptoren) {
		this.negativeDeskriptoren = negativeDeskriptoren;
	}

	public void setKlasse(Klasse klasse) {
		this.klasse = klasse;
	}

	public void setSchuelerGruppen(List<SchuelerGruppe> schuelerGruppen) {
		this.schuelerGruppen = schuelerGruppen;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
