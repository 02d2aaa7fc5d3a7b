/*
 * Maps the abteilung table as a JPA entity that belongs to exactly one Schule and owns its Klasse
 * rows, links to shared Category rows and is referenced by Lehrplan rows. The named queries select
 * by school, by name or short-designation pattern, or by id; findAbt wraps the id query. Equality
 * and hash code rest only on the generated id. For selection lists it supplies getText and getId
 * through Selectable.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import org.eclipse.persistence.annotations.CascadeOnDelete;

/**
 * findAll filters by the owning school; find and Kurzbez use LIKE, so callers may pass patterns
 * with % or _ wildcards; findId matches the id exactly.
 */
@Entity
@Table(name="abteilung")
@NamedQueries({
                @NamedQuery(name = "Abteilung.findAll",
                            query = "SELECT a FROM Abteilung a where a.schule = :schule"),
                @NamedQuery(name = "Abteilung.find",
                        query = "SELECT a FROM Abteilung a where a.name like :name"),
                @NamedQuery(name = "Abteilung.findId",
                        query = "SELECT a FROM Abteilung a where a.id = :id"),
                @NamedQuery(name = "Abteilung.Kurzbez",
                        query = "SELECT a FROM Abteilung a where a.kurzBezeichnung like :kurzbezeichnung")
})
public class Abteilung implements Serializable, Selectable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    @Column(name="ID",unique=true,nullable=false)
    private int id;

    // Cascades persist, merge, refresh and detach but not remove, so deleting this row leaves the
    // linked Category rows in place.
    @ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    private List<Category> categories = new ArrayList<>();

    @Column(length=100)
    private String av;

    @Column(length=100)
    private String email;

    @Column(length=100)
    private String info;

    @Column(nullable=false, length=20)
    private String kurzBezeichnung;

    @Column(nullable=false, length=100)
    private String name;

    @Column(length=40)
    private String ouLehrer;

    @Column(length=40)
    private String ouSchueler;

    @Column(length=100)
    private String telefon;

    @Column(length=100)
    private String web;

    @ManyToOne
    @JoinColumn(name="idSchule",nullable=false)
    private Schule schule;

    // Classes are owned: CascadeType.ALL with orphanRemoval deletes a Klasse once it is removed
    // from this list, and CascadeOnDelete lets the database delete them together with this row.
    // The list starts without a value until it is loaded or set.
    @OneToMany(mappedBy="abteilung",orphanRemoval=true,cascade=CascadeType.ALL)
    @CascadeOnDelete
    private List<Klasse> klasses;

    // Mapped by the abteilung field of Lehrplan with no cascade, so persisting or deleting this
    // row does not touch the plans.
    @OneToMany(mappedBy="abteilung")
    public List<Lehrplan> lehrplaene = new ArrayList<Lehrplan>();

    public String toString() {
        return Abteilung.this.name;
    }

    public List<Lehrplan> getLehrplaene() {
        return lehrplaene;
    }

    public void setLehrplaene(List<Lehrplan> lehrplaene) {
        this.lehrplaene = lehrplaene;
    }

    public List<Category> getCategories() { return categories; }
    public void setCategories(List<Category> categories) { this.categories = categories; }

    // Two objects are equal when they share the class and the id; two unsaved instances, both with
    // id 0, therefore count as equal.
    @Override
    public boolean equals(Object obj) {
        if( obj == null ) return false;
        if( getClass()!= obj.getClass() ) return false;
        final Abteilung u = (Abteilung)obj;
        return u.getId() == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    // Returns null when no row or more than one row matches instead of passing the query exception
    // on.
    public static Abteilung findAbt(long id, EntityManager em) {
        Abteilung a = null;
        try {
            a = (Abteilung)em.createNamedQuery("Abteilung.findId").setParameter("id", id).getSingleResult();
        } catch (NoResultException|NonUniqueResultException e) {
        }
        return a;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAv() {
        return av;
    }

    public void setAv(String av) {
        this.av = av;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getKurzBezeichnung() {
        return kurzBezeichnung;
    }

    public void setKurzBezeichnung(String kurzBezeichnung) {
        this.kurzBezeichnung = kurzBezeichnung;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOuLehrer() {
        return ouLehrer;
    }

    public void setOuLehrer(String ouLehrer) {
        this.ouLehrer = ouLehrer;
    }

    public String getOuSchueler() {
        return ouSchueler;
    }

    public void setOuSchueler(String ouSchueler) {
        this.ouSchueler = ouSchueler;
    }

    public String getTelefon() {
        return telefon;
    }

    public void setTelefon(String telefon) {
        this.telefon = telefon;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public Schule getSchule() {
        return schule;
    }

    public void setSchule(Schule schule) {
        this.schule = schule;
    }

    public List<Klasse> getKlasses() {
        return this.klasses;
    }

    public void setKlasses(List<Klasse> klasses) {
        this.klasses = klasses;
    }

    // Keeps both sides of the relation in step by also setting the Klasse's back reference; needs
    // klasses to hold a list.
    public Klasse addKlass(Klasse klass) {
        getKlasses().add(klass);
        klass.setAbteilung(this);
        return klass;
    }

    // Clears the back reference after removing; with orphanRemoval the detached Klasse is deleted
    // at the next flush.
    public Klasse removeKlass(Klasse klass) {
        getKlasses().remove(klass);
        klass.setAbteilung(null);
        return klass;
    }

    // Joins name, school name and short designation with spaces, e.g. "Elektronik HTL ET"; needs
    // schule to be set.
    @Override
    public String getText() {
        return getName()+" "+getSchule().getName()+" "+getKurzBezeichnung();
    }
}
