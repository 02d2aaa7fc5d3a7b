package daten.database;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Table;

/**
 * Diese Klasse ist Datencontainer für die Speicherung von Daten für dsa Projekt
 */

@Entity
@Table(name="configuser")
@NamedQueries({
        // Returns the entries of all users.
        @NamedQuery(name="ConfigUser.findAll", query="SELECT c FROM ConfigUser c"),
        @NamedQuery(name="ConfigUser.find", query="SELECT c FROM ConfigUser c where c.user = :user"),
        @NamedQuery(name="ConfigUser.findKey", query="SELECT c FROM ConfigUser c where c.user = :user and c.name = :key")
})

public class ConfigUser implements Serializable, ConfigData {
    //auto generierte ID
    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;

    private String name = "";   //Bezeichnung des Config-Parameters

public ConfigUser() {}

// New entries are always of type TEXT.
public ConfigUser(String name, String text) {
    this.typ=GlobalConfig.ConfigTyp.TEXT;
    this.name=name;
    this.text=text;
}

    @Lob
    private String text = "";   //Inhalt des Config-Parameters

    private GlobalConfig.ConfigTyp typ = GlobalConfig.ConfigTyp.TEXT;    //Type des Config Parameters

    @ManyToOne
    private User user;  //User für den der Parameter gespeichert wird

    //******************************************************************************************************************
    //   Datenbankfunktionen
    //******************************************************************************************************************
    /**
     * Diese Methode lädt die aktuellen Daten aus der Datenbank
     * @param em
     * @return	fertig eingelesene Daten aus der Datenbank
     */
    public static ConcurrentHashMap<String, ConfigUser> load(EntityManager em) {
        ConcurrentHashMap<String, ConfigUser> conf=new ConcurrentHashMap<String, ConfigUser>();
        List<ConfigUser> res = em.createNamedQuery("ConfigUser.findAll").getResultList( );
        for (ConfigUser cfg : res) {
            conf.put(cfg.name, cfg);
        }
        return conf;
    }

    /**
     * diese Methode sucht den Config-Eintrag mit der entsprechenden User für den ConfigWert mit dem Schlüssel key
     * @param key
     * @param user
     * @param em
     * @return ConfigUser-Eintrag
     */
    public static ConfigUser find(String key, User user, EntityManager em) {
        ConfigUser c=null;
        try {
            c = (ConfigUser) em.
                    createNamedQuery("ConfigUser.findKey").
                    setParameter("user", user).
                    setParameter("key", key).
                    getSingleResult();
        } catch (NoResultException |NonUniqueResultException e) { }
        return c;
    }

    /**
     * lädt die Daten der daten-Gruppe in die Datenbank
     * wenn der Parameterschlüssel in der Datenbank schon existiert, wird dieser mit den daten-daten überschrieben
     * wenn der Parameterschlüssel noch nicht existiert, wird ein neuer Eintrag erzeugt
     * @param daten
     * @param em
     */
    public static void updateData(ConcurrentHashMap<String, ConfigUser> daten, EntityManager em) {
        Vector<String> found=new Vector<String>();
        //in der Datenbank die Elemente die bereits vorhanden sind aktualisieren
        List<ConfigUser> res = em.createNamedQuery("ConfigUser.findAll").getResultList( );
        for (ConfigUser cfgDb : res) {
            if (daten.containsKey(cfgDb.name)) cfgDb.text=daten.get(cfgDb.name).text;
            // Every database name is recorded, whether or not it was in daten, so existing rows
            // are never inserted a second time.
            found.add(cfgDb.name);
        }
        //neue hinzufügen
        for (String key:daten.keySet()) {
            if (!found.contains(key)) {
                // A new entry gets type TEXT and no user.
                ConfigUser c=new ConfigUser(key,daten.get(key).text);
                em.persist(c);
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public GlobalConfig.ConfigTyp getTyp() {
        return typ;
    }

    public void setTyp(GlobalConfig.ConfigTyp typ) {
        this.typ = typ;
    }

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
