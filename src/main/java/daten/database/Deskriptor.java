/*
 * Maps a descriptor row that belongs to a curriculum (Lehrplan), a subject, a grade year and a
 * semester, and links to grades and teaching content through many-to-many relations owned by the
 * other side. The two static finders collect the descriptors for a teacher's class by running one
 * JPQL query that matches the class subject directly and a second that matches it through the
 * descriptor subject's gegenstaendeForLehrplan, then concatenating both lists. Identity uses the
 * generated id once it is set and otherwise compares text, year, curriculum and semester; hashCode
 * follows the same split.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Table;

/**
 * dieses Objekt stellt einen Deskriptor aus dem Bildungsstandards dar
 *
 *
 */
@Entity
@Table(name = "deskriptor")
@NamedQueries({
@NamedQuery(name = "Deskriptor.find", query = "SELECT d FROM Deskriptor d where d.id = :id"),
@NamedQuery(name = "Deskriptor.findAll", query = "SELECT d FROM Deskriptor d"),
@NamedQuery(name = "Deskriptor.findLehrplan", query = "SELECT d FROM Deskriptor d where d.lehrplan =:lp"),
})
public class Deskriptor implements Serializable,LehrplanComp {
	
	// Returns descriptors of the class's curriculum whose jahrgang equals the class's schulstufe
	// and whose semester equals sem. The two query results are concatenated without removing
	// duplicates, so a descriptor matching both subject conditions appears twice.
	public static List< Deskriptor > findBySemester(LehrerKlasse lk,int sem,EntityManager em) {
		String sql="select d from Deskriptor d join d.gegenstand g, " + 
				" LehrerKlasse lk join lk.klasse k join k.lehrplan l " + 
				" where d.lehrplan = l and lk = :lk " + 
				" and d.jahrgang = lk.klasse.schulstufe and d.semester = :sem " + 
				" and lk.gegenstand = g ";
		// First pass: descriptors whose own subject is exactly the subject of lk.
		List< Deskriptor > deskr=em.createQuery(sql,  Deskriptor.class).setParameter("lk", lk).setParameter("sem", sem).getResultList();
		sql="select d from Deskriptor d join d.gegenstand g, " + 
				" LehrerKlasse lk join lk.klasse k join k.lehrplan l " + 
				" where d.lehrplan = l and lk = :lk " + 
				" and d.jahrgang = lk.klasse.schulstufe and d.semester = :sem " + 
				" and lk.gegenstand MEMBER OF g.gegenstaendeForLehrplan ";
		// Second pass: descriptors whose subject lists lk's subject in gegenstaendeForLehrplan,
		// appended to the first list.
		deskr.addAll(em.createQuery(sql,  Deskriptor.class).setParameter("lk", lk).setParameter("sem", sem).getResultList());
		return deskr;
	}
	
	// Same two-query scheme as findBySemester but without the semester condition, so every
	// semester of the class's grade year is included.
	public static List< Deskriptor > findByJahrgang(LehrerKlasse lk,EntityManager em) {
		String sql="select d from Deskriptor d join d.gegenstand g, " + 
				" LehrerKlasse lk join lk.klasse k join k.lehrplan l " + 
				" where d.lehrplan = l and lk = :lk " + 
				" and d.jahrgang = lk.klasse.schulstufe " + 
				" and lk.gegenstand = g ";
		List< Deskriptor > deskr=em.createQuery(sql,  Deskriptor.class).setParameter("lk", lk).getResultList();
		sql="select d from Deskriptor d join d.gegenstand g, " + 
				" LehrerKlasse lk join lk.klasse k join k.lehrplan l " + 
				" where d.lehrplan = l and lk = :lk " + 
				" and d.jahrgang = lk.klasse.schulstufe " + 
				" and lk.gegenstand MEMBER OF g.gegenstaendeForLehrplan ";
		// Rows reached through gegenstaendeForLehrplan are appended after the direct subject
		// matches.
		deskr.addAll(em.createQuery(sql,  Deskriptor.class).setParameter("lk", lk).getResultList());
		return deskr;
	}
	
    //auto generierte ID
    private static final long serialVersionUID = 1L;
    // Generated key; 0 means not yet persisted, which equals and hashCode rely on.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;				//eindeutige ID
    
    @Column(length=200)
    private String kurzbezeichnung;
    
    // Inverse side stored by Note.negativeDeskriptoren, so changing only this list does not
    // persist the link.
    @ManyToMany(mappedBy="negativeDeskriptoren")
    private List<Note> negativeNote=new ArrayList<Note>();             //wenn dieser Descktriptor negativ bewertet wird, so sind die zugehörigen Noten negativ
    
    // Inverse side stored by Lehrinhalt.deskriptoren; changes must be made on that side to be
    // saved.
    @ManyToMany(mappedBy="deskriptoren")
    private List<Lehrinhalt> lehrinhalte=new ArrayList<Lehrinhalt>();

    private int level;  //Level des Deskriptors in der Liste (wichtig für eine Chrakterstisierung)

    // Compared with the sem argument of findBySemester and checked by equals.
    private int semester;
    
    // Grade year, matched by the finders against the class's schulstufe.
    private int jahrgang;

    @Lob
    private String deskriptor;          //Text des Deskriptors
    
    @Column(length=200)
    private String kompetenzbereich;
        
    // Joined with the class's curriculum by both finders and compared with Lehrplan.equals in
    // equals.
    @ManyToOne
    @JoinColumn(name="idLehrplan")
    private Lehrplan lehrplan;			//Lehrplan für den der Deskriptor genutzt wird
    
    // Both finders join on this subject, directly or through its gegenstaendeForLehrplan.
    @ManyToOne
    @JoinColumn(name="idGegenstand")
    private Gegenstand gegenstand;		//der Gegenstandverweis wird benötigt weil Gegenstände für einen Lehrplan mehrere Bildungsstandards haben können
    
    //******************************************************************************************************************
    //   Datenbankfunktionen
    //******************************************************************************************************************

    public Deskriptor() { }
    
    // Returns null when there is no match or when several rows match.
    public static Deskriptor find(int id,EntityManager em) {
        // getSingleResult throws for zero or several rows; both exceptions are swallowed, leaving
        // d at null.
        Deskriptor d=null;
        try {
            d = (Deskriptor) em.
                    createNamedQuery("Deskriptor.find").
                    setParameter("id", id).
                    getSingleResult();
        } catch (NoResultException |NonUniqueResultException e) { }
        return d;
    }
    
	@Override
	public String toString() {
		return "Deskriptor [id=" + id + ", deskriptor=" + deskriptor + "]";
	}

	//******************************************************************************************************************
    //   Konstruktoren
    //******************************************************************************************************************

    public Deskriptor(String kurzbezeichnung, int level, String deskriptor, int semester) {
    	// jahrgang, lehrplan, gegenstand and kompetenzbereich stay unset here; equals by content
    	// returns false while the other object's lehrplan is null.
    	setLevel(level);
    	this.kurzbezeichnung= kurzbezeichnung;
        this.deskriptor = deskriptor;
        this.semester = semester;
    }
    
	// Saved descriptors with the same non-zero id are equal. Otherwise text, year, curriculum and
	// semester must match and both ids must be 0, so id 0 against id 5 with identical content is
	// not equal.
	@Override
	public boolean equals(Object obj) {
        //Prüfen ob obj ungültig
        if (obj==null) return false;
        if (getClass()!=obj.getClass()) return false;

        Deskriptor descr=(Deskriptor) obj;
        // The id shortcut applies only to saved objects; two unsaved ones (id 0) fall through to
        // the content comparison.
        if (descr.id==this.id&&this.id!=0) return true;
        
        //Prüfen ob Deskriptor mit diesem Wert bereits eingetragen ist
        try {
        // A null deskriptor or lehrplan on the other object throws here, and the catch answers
        // false.
        if (!descr.deskriptor.equals(this.deskriptor)) return false;
        if (descr.jahrgang!=this.jahrgang) return false;
        if (!descr.lehrplan.equals(this.lehrplan))return false;
        if (descr.semester!=this.semester) return false;

        //wenn nur ein Deskriptor eine ID hat oder beide verschiedene, so sind es nicht die selben
        if (descr.id!=0||this.id!=0) return false;

	    } catch (Exception e) { return false; }
        
        //alles ist gleich => wir haben den gleichen Deskriptor
        return true;
	}

	// Consistent with equals: unsaved objects equal by content share a hash, while a saved one
	// hashes by id, so the hash changes once persisting assigns the id and a hash-based collection
	// holding it will no longer find it.
	@Override
	public int hashCode() {
		// Saved ones by id, unsaved ones by the compared fields.
		return id!=0 ? id : Objects.hash(deskriptor, jahrgang, lehrplan, semester);
	}

	public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

	public String getKurzbezeichnung() {
		return kurzbezeichnung;
	}

	public void setKurzbezeichnung(String kurzbezeichnung) {
		this.kurzbezeichnung = kurzbezeichnung;
	}

    public int getSemester() {
        return semester;
    }

    public void setSemester(int semester) {
        this.semester = semester;
    }

	public String getDeskriptor() {
		return deskriptor;
	}

	public void setDeskriptor(String deskriptor) {
		this.deskriptor = deskriptor;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

    public List<Note> getNegativeNote() {
        return negativeNote;
    }

	public void setNegativeNote(List<Note> negativeNote) {
		this.negativeNote = negativeNote;
	}

    public List<Lehrinhalt> getLehrinhalte() {
		return lehrinhalte;
	}

	public void setLehrinhalte(List<Lehrinhalt> lehrinhalte) {
		this.lehrinhalte = lehrinhalte;
	}

    @Override
    public int getJahrgang() {
        return jahrgang;
    }

    public void setJahrgang(int jahrgang) {
        this.jahrgang = jahrgang;
    }

    public String getKompetenzbereich() {
        return kompetenzbereich;
    }

    public void setKompetenzbereich(String kompetenzbereich) {
        this.kompetenzbereich = kompetenzbereich;
    }

    public Lehrplan getLehrplan() {
        return lehrplan;
    }

    public void setLehrplan(Lehrplan lehrplan) {
        this.lehrplan = lehrplan;
    }

    public Gegenstand getGegenstand() {
        return gegenstand;
    }

    public void setGegenstand(Gegenstand gegenstand) {
        this.gegenstand = gegenstand;
    }

}
