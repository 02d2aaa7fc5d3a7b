package daten.database;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Konfigurations-Parameter des Servers. Ohne Schule gilt der Parameter global, mit Schule nur für
 * diese Schule (und überdeckt dort den globalen Wert).
 */
@Entity
@Table(name = "globalconfig")
@NamedQueries({
	@NamedQuery(name = "GlobalConfig.findAll", query = "SELECT c FROM GlobalConfig c")
})
public class GlobalConfig implements Serializable, ConfigData {
	private static final long serialVersionUID = 1L;

	/** Datentyp des Parameterinhalts (Boolean als "1"/"0", Image als Base64) */
	public enum ConfigTyp { TEXT, INT, DOUBLE, BOOLEAN, IMG }

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	// Names longer than 100 characters do not fit the column.
	@Column(length = 100)
	private String name = "";

	@Lob
	private String text = "";

	// No @Enumerated is given, so JPA stores the ordinal; new types must go at the end.
	private ConfigTyp typ = ConfigTyp.TEXT;

	@Lob
	private String help = "";

	private boolean editable = true;

	private boolean visible = true;

	// Only global users may change the entry; schools cannot override it.
	private boolean disableSchoolEdit = false;

	@ManyToOne
	@JoinColumn(name = "idSchule")
	private Schule schule;

	public GlobalConfig() {
	}

	public GlobalConfig(String name, String text) {
		this.name = name;
		this.text = text;
	}

	/**
	 * Lädt alle Parameter aus der Datenbank
	 * @return je Schul-ID die Parameter dieser Schule nach Namen; globale Parameter unter der ID -1
	 */
	public static ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> load(EntityManager em) {
		ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<>();
		// The global map always exists, even with no global rows, so callers can read key -1
		// without a null check.
		conf.put(-1, new ConcurrentHashMap<>());
		List<GlobalConfig> res = em.createNamedQuery("GlobalConfig.findAll", GlobalConfig.class).getResultList();
		for (GlobalConfig c : res) {
			// Rows without a school go under -1, school rows under the school's id.
			int schulId = c.schule == null ? -1 : c.schule.getId();
			// If one school has two rows with the same name, the later row from the query replaces
			// the earlier one.
			conf.computeIfAbsent(schulId, k -> new ConcurrentHashMap<>()).put(c.name, c);
		}
		return conf;
	}

	/** Kopie mit id 0, die beim Speichern als neuer Eintrag angelegt wird */
	@Override
	public GlobalConfig clone() {
		// The id stays 0, so persisting the copy creates a new row. The school reference is
		// shared, not copied.
		GlobalConfig c = new GlobalConfig(name, text);
		c.typ = typ;
		c.help = help;
		c.editable = editable;
		c.visible = visible;
		c.disableSchoolEdit = disableSchoolEdit;
		c.schule = schule;
		return c;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	@Override
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	@Override
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	@Override
	public ConfigTyp getTyp() { return typ; }
	public void setTyp(ConfigTyp typ) { this.typ = typ; }
	public String getHelp() { return help; }
	public void setHelp(String help) { this.help = help; }
	public boolean isEditable() { return editable; }
	public void setEditable(boolean editable) { this.editable = editable; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public boolean isDisableSchoolEdit() { return disableSchoolEdit; }
	public void setDisableSchoolEdit(boolean disableSchoolEdit) { this.disableSchoolEdit = disableSchoolEdit; }
	public Schule getSchule() { return schule; }
	public void setSchule(Schule schule) { this.schule = schule; }
}
