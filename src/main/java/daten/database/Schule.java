/*
 * Maps one school row with contact data, a semester scheme and its departments, configuration
 * entries, users and school types. The static find reads a school by id after clearing the shared
 * cache, and addAbteilung/removeAbteilung keep both ends of the department link in step.
 * Departments, configurations and users belong to the school: they are saved and deleted with it
 * and removed when dropped from its lists, while school types are only persisted along with it. As
 * a Selectable it offers its id and its name as the display text.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import org.eclipse.persistence.annotations.CascadeOnDelete;

/**
 * The persistent class for the schule database table.
 */
@Entity    
@Table(name="schule")
@NamedQueries({
 // Schule.find matches schulkennzahl with LIKE, so the caller's :name value may carry % or _
 // wildcards.
 @NamedQuery(name="Schule.find", query="SELECT s FROM Schule s where s.schulkennzahl like :name")
,@NamedQuery(name="Schule.findID", query="SELECT s FROM Schule s where s.id = :id")
,@NamedQuery(name="Schule.findAll", query="SELECT s FROM Schule s")
})
public class Schule  implements Serializable,Selectable {
	private static final long serialVersionUID = 1L;

	public static Schule find(int id, EntityManager em) {
		// Evicts every entity of every type from the factory's second-level cache, so the school
		// and anything loaded afterwards come fresh from the database.
		em.getEntityManagerFactory().getCache().evictAll();
		try {
			// No row, or any other failure, ends in null instead of an exception.
			return em.createNamedQuery("Schule.findID", Schule.class).setParameter("id", id).getSingleResult();
		} catch (Exception e) {
			return null;
		}
	}
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(unique = true, nullable = false, name="ID")
	private int id;

	@Column(length=100)
	private String adresse="";

	@Column(length=100)
	private String direktor="";

	@Column(length=100)
	private String email="";

	@Column(length=100)
	private String info="";

	@Column(length=100)
	private String name="";

	@Column(length=100)
	private String schulkennzahl="";

	@Column(length=100)
	private String telefon="";
	
	// Unlike the other strings this has no length set here, so the provider's default column
	// length applies.
	String ansprechpartner="";

	@Column(length=100)
	private String web="";
	
	private boolean ungeradeWinterSemester=true;
	
	// Saved as an ordinal, so the Semestrierung constant order must not change once rows exist.
	@Enumerated(EnumType.ORDINAL)
	private Semestrierung semestrierung;
	
	//bi-directional many-to-one association to Abteilung
	@OneToMany(mappedBy="schule",orphanRemoval = true,cascade=CascadeType.ALL)
	@CascadeOnDelete
	private List<Abteilung> abteilungs;

	//bi-directional many-to-one association to GlobalConfig
	@OneToMany(mappedBy = "schule",orphanRemoval = true,cascade=CascadeType.ALL)
	@CascadeOnDelete
	private List<GlobalConfig> globalConfigs;

	//bi-directional many-to-one association to User
	@OneToMany(mappedBy = "schule",orphanRemoval = true,cascade=CascadeType.ALL)
	@CascadeOnDelete
	private List<User> users;

	@ManyToMany(cascade = CascadeType.PERSIST)
	private List<SchulTyp> schulTypen=new ArrayList<SchulTyp>();

	public Schule() {
	}
	
	@Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this.getClass() != obj.getClass()) return false;
        Schule s    = (Schule) obj;
        // The argument's id decides: if it is non-zero only ids are compared; if it is 0, name and
        // schulkennzahl decide, so this.id=5 against an unsaved school with the same name and
        // number gives true.
        if ( s.id != 0 ) return s.getId() == this.id;
        if ( Objects.equals(s.name, this.name) && Objects.equals(s.schulkennzahl, this.schulkennzahl) ) return true;
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id,name,schulkennzahl);
    }


	// Adds to the list and sets the back-reference so both sides agree before saving; abteilungs
	// must already be non-null, since the field has no initial list.
	public Abteilung addAbteilung(Abteilung abteilung) {
		getAbteilungs().add(abteilung);
		abteilung.setSchule(this);
		return abteilung;
	}

	public Abteilung removeAbteilung(Abteilung abteilung) {
		getAbteilungs().remove(abteilung);
		// Removing it from the list makes it an orphan, which orphanRemoval deletes; the
		// back-reference is cleared to match.
		abteilung.setSchule(null);
		return abteilung;
	}

	@Override
	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAdresse() {
		return this.adresse;
	}

	public void setAdresse(String adresse) {
		this.adresse = adresse;
	}

	public String getDirektor() {
		return this.direktor;
	}

	public void setDirektor(String direktor) {
		this.direktor = direktor;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getInfo() {
		return this.info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSchulkennzahl() {
		return this.schulkennzahl;
	}

	public void setSchulkennzahl(String schulkennzahl) {
		this.schulkennzahl = schulkennzahl;
	}

	public String getTelefon() {
		return this.telefon;
	}

	public void setTelefon(String telefon) {
		this.telefon = telefon;
	}

	public String getWeb() {
		return this.web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public List<Abteilung> getAbteilungs() {
		return this.abteilungs;
	}

	public void setAbteilungs(List<Abteilung> abteilungs) {
		this.abteilungs = abteilungs;
	}

	public List<SchulTyp> getSchulTypen() {
		return schulTypen;
	}

	public void setSchulTypen(List<SchulTyp> schulTypen) {
		this.schulTypen = schulTypen;
	}

	public boolean isUngeradeWinterSemester() {
		return ungeradeWinterSemester;
	}

	public void setUngeradeWinterSemester(boolean ungeradeWinterSemester) {
		this.ungeradeWinterSemester = ungeradeWinterSemester;
	}

	public Semestrierung getSemestrierung() {
		return semestrierung;
	}

	public void setSemestrierung(Semestrierung semestrierung) {
		this.semestrierung = semestrierung;
	}

	@Override
	public String getText() {
		return name;
	}

	public String getAnsprechpartner() {
		return ansprechpartner;
	}

	public void setAnsprechpartner(String ansprechpartner) {
		this.ansprechpartner = ansprechpartner;
	}

	



	
}
