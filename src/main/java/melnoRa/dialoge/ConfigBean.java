/*
 * Session bean that merges a user's own configuration entries with the global or school entries
 * and converts their text into typed values. The init method loads the user's stored rows into
 * conf. It then builds edit with one row for each editable global key, using the user's own row
 * where one exists and otherwise an unsaved copy of the global value. The get method looks in
 * conf, then in edit, then in the global entries, and converts the text according to the entry's
 * type. All set overloads end in the six-argument set, which writes a global entry when no user is
 * given and a per-user row otherwise. The remaining getter/setter pairs wrap get and set for fixed
 * keys.
 */
package melnoRa.dialoge;

import daten.database.ConfigData;
import daten.database.ConfigUser;
import daten.database.GlobalConfig;
import daten.database.Schule;
import daten.database.User;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;

import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;

@Named("configuser")
@SessionScoped
public class ConfigBean implements Serializable {
	private static final long serialVersionUID = -1L;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	/**
	 * The user's persisted rows, keyed by entry name; get consults this map first.
	 */
	LinkedHashMap<String, ConfigUser> conf;

	/**
	 * Backs the edit table: one row per editable global key, holding either the user's own row or
	 * an unsaved copy of the global value.
	 */
	LinkedHashMap<String, ConfigUser> edit;

	@Inject
	private ConfigApplication confGlobal;
	
	@Inject
	private Login login;

	@PostConstruct
	public void init() {
		conf = new LinkedHashMap<>();
		// Clears the JPA second-level cache so the query below reads the current rows rather than
		// cached ones.
		em.getEntityManagerFactory().getCache().evictAll();
		List<ConfigUser> res = em
				.createNamedQuery("ConfigUser.find", ConfigUser.class).setParameter("user", login.getUser())
				.getResultList();
		for (ConfigUser cfg : res) {
			conf.put(cfg.getName(), cfg);
		}
		edit = new LinkedHashMap<>();
		for (String key : confGlobal.getKeys()) {
			GlobalConfig g = confGlobal.get(key, login.getSchule());
			// Entries not marked editable never appear in the table.
			if (g.isEditable()) {
				ConfigUser confUser = new ConfigUser();
				confUser.setName(g.getName());
				confUser.setText(g.getText());
				confUser.setTyp(g.getTyp());
				confUser.setUser(login.getUser());
				edit.put(key, confUser);
			}
		}
		// A user row replaces the copied default only for keys that are editable; other user rows
		// stay in conf alone.
		for (String key : conf.keySet()) {
			if (edit.containsKey(key))
				edit.put(key, conf.get(key));
		}
	}

	public String getHelp(String key) {
		GlobalConfig glob = confGlobal.get(key,  login.getSchule());
		return (glob != null)? glob.getHelp(): "";
	}

	/**
	 * Passes the row's own type and user straight to the six-argument set, so the equality check
	 * in the five-argument overload is skipped.
	 */
	public void onEdit(CellEditEvent event) {
		String key = (String) ((DataTable) event.getComponent()).getRowData();
		ConfigUser c = edit.get(key);
		set(c.getName(), c.getText(), c.getTyp(), c.getUser(), null, null);
	}

	public List<String> getKeys() {
		// Returns a sorted copy; changing the list leaves edit untouched.
		List<String> l = new ArrayList<String>(edit.keySet());
		Collections.sort(l);
		return l;
	}

	public Charset getCharset() {
		String enc = (String) get("exportFormat");
		// Only "UTF8" selects UTF-8; "ISO" and any other value give ISO-8859-1.
		switch (enc) {
		case "UTF8":
			return StandardCharsets.UTF_8;
		case "ISO":
			return StandardCharsets.ISO_8859_1;
		default:
			return StandardCharsets.ISO_8859_1;
		}
	}

	/**
	 * Reads the raw text of the global entry for the given school, or "" when there is none.
	 */
	public String get(String key, Schule schule) {
		GlobalConfig x = confGlobal.get(key, schule);
		return (x != null) ? x.getText() : "";
	}

	public Object get(String key) {
		ConfigData conf = this.conf.get(key);
		if (conf == null) {
			conf = edit.get(key);
		}

		if (conf == null) {
			conf = confGlobal.get(key, login.getSchule());
		}
		// Type null counts as TEXT. For example, INT "12" gives Integer 12, INT "abc" gives null,
		// and DOUBLE "2.5" gives 2.5.
		if (conf == null || conf.getText() == null) {
			return null;
		}
		Object ret = null;
		GlobalConfig.ConfigTyp typ = conf.getTyp();
		if (typ == null) {
			typ = GlobalConfig.ConfigTyp.TEXT;
		}
		switch (typ) {
		case DOUBLE:
			try {
				ret = Double.parseDouble(conf.getText());
			} catch (Exception e) {
				ret = null;
			}
			break;
		case INT:
			try {
				ret = Integer.parseInt(conf.getText());
			} catch (Exception e) {
				ret = null;
			}
			break;
		case IMG:
		case TEXT:
			ret = conf.getText();
			break;
		case BOOLEAN:
			// Only "0" and the empty string give false, so "1", "true" and "no" all give true.
			ret = !(conf.getText().equals("0") || conf.getText().isEmpty());
			break;
		}

		return ret;
	}
	
	public void set(String key, Object obj, User user) {
		set(key, obj, user, null);
	}

	public void set(String key, Object obj, User user, String help) {
		set(key, obj, user, help, null);
	}

	public void set(String key, Object obj, User user, String help, Schule schule) {
		//Gab es eine Änderung?
		if (get(key) != null && get(key).equals(obj)) {
			return;
		}
		GlobalConfig.ConfigTyp typ = null;
		String data = null;
		if (obj == null) {
			// data wird auf null gesetz
		} else
			switch (obj.getClass().getSimpleName()) {
			case "Double":
				typ = GlobalConfig.ConfigTyp.DOUBLE;
				data = Double.toString((Double) obj);
				break;
			case "Integer":
				typ = GlobalConfig.ConfigTyp.INT;
				data = Integer.toString((Integer) obj);
				break;
			case "String":
				typ = GlobalConfig.ConfigTyp.TEXT;
				data = (String) obj;
				break;
			case "Boolean":
				typ = GlobalConfig.ConfigTyp.BOOLEAN;
				data = ((Boolean) obj) ? "1" : "0";
				break;
			}
		set(key, data, typ, user, help, schule);
	}

	public void set(String key, String data, GlobalConfig.ConfigTyp typ, User user, String help, Schule schule) {
		// With no user, the global entry for the given school is written through ConfigApplication
		// rather than a user row.
		if (user == null) {
			GlobalConfig toSave = confGlobal.get(key, schule);
			if (toSave != null) {
				// On an existing entry only non-null arguments overwrite, so a null data leaves
				// the old text.
				if (data != null)
					toSave.setText(data);
				if (help != null)
					toSave.setHelp(help);
				if (schule != null)
					toSave.setSchule(schule);
			} else {
				toSave = new GlobalConfig();
				toSave.setText(data);
				toSave.setTyp(typ);
				toSave.setName(key);
				// New global entries created here are not editable, so they never show up in the
				// user table.
				toSave.setEditable(false);
				toSave.setSchule(schule);
				if (help != null)
					toSave.setHelp(help);
			}
			confGlobal.save(toSave);
			return;
		}
		// Editability is checked against the logged-in school, not the schule argument.
		GlobalConfig check = confGlobal.get(key, login.getSchule());
		if (check != null && !check.isEditable()) {
			Msg.err("Dieser Konfigurations-Eintrag darf von ihnen nicht verändert werden!", key);
			return;
		}
		// The row is deleted only when the user already has one; with no user row, a value equal
		// to the global text is still stored as a new row below.
		if (check != null && conf.get(key) != null && check.getText() != null && check.getText().equals(data)) {
			// es gibt schon einen globalen Eintrag, der enthält dieselben Daten, also wird der User-Eintrag in der
			// Datenbank gelöscht
			deleteLocalConfig(key);
			return;
		}
		ConfigUser toSave = conf.get(key);
		if (toSave != null) {
			// An existing row gets only new text; its type and user stay as they were.
			toSave.setText(data);
		} else {
			toSave = new ConfigUser();
			toSave.setText(data);
			toSave.setTyp(typ);
			toSave.setName(key);
			toSave.setUser(user);
		}
		try {
			utx.begin();
			// An id of 0 marks a row that was never stored, so it is persisted rather than merged.
			if (toSave.getId() == 0) {
				em.persist(toSave);
			} else {
				toSave = em.merge(toSave);
			}
			utx.commit();
			// Both maps receive the managed instance, so get and the table show the new value; on
			// failure neither map is updated.
			conf.put(toSave.getName(), toSave);
			edit.put(toSave.getName(), toSave);
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	/**
	 * The entry is merged first, because remove needs an entity managed by the current persistence
	 * context. Afterwards both maps are rebuilt, so the table and get show the default again.
	 */
	public void deleteLocalConfig(String key) {
		// Nothing happens when the user has no own row for the key.
		ConfigUser del = conf.get(key);
		if (del == null)
			return;
		try {
			utx.begin();
			del = em.merge(del);
			em.remove(del);
			utx.commit();
			init();
		} catch (Exception ex) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
			}
			Msg.err(ex.getMessage(), ex.getStackTrace().toString());
			ex.printStackTrace();
		}
	}

	public boolean isMaximaForSave() {
		Boolean erg = (Boolean) get("maximaForSave");
		// Falls back to false when the key is missing or its text is null.
		return (erg != null) ? erg : false;
	}

	public void setMaximaForSave(boolean val) {
		set("maximaForSave", val, login.getUser());
	}

	public boolean isAllowEmptyQuest() {
		Boolean erg = (Boolean) get("allowEmptyQuest");
		return (erg != null) ? erg : false;
	}

	public void setAllowEmptyQuest(boolean val) {
		set("allowEmptyQuest", val, login.getUser());
	}

	public boolean isShowWarningEmptyQuest() {
		Boolean erg = (Boolean) get("showWarningEmptyQuest");
		return (erg != null) ? erg : false;
	}

	public void setShowWarningEmptyQuest(boolean val) {
		set("showWarningEmptyQuest", val, login.getUser());
	}

	public boolean isEinheitenKorr() {
		Boolean erg = (Boolean) get("einheitenKorr");
		return (erg != null) ? erg : false;
	}

	public void setEinheitenKorr(boolean val) {
		set("einheitenKorr", val, login.getUser());
	}
	
	public boolean isUse_max_rathsimp() {
		Boolean erg = (Boolean) get("use_max_rathsimp");
		return (erg != null) ? erg : false;
	}

	public void setUse_max_rathsimp(boolean val) {
		set("use_max_rathsimp", val, login.getUser());
	}

	public String getEinheiten() {
		String erg = (String) get("einheiten");
		return (erg != null) ? erg : "";
	}

	public void setEinheiten(String val) {
		set("einheiten", val, login.getUser());
	}

	public int getQuestChangeTestSolved() {
		Integer erg = (Integer) get("questChangeTestSolved");
		// Falls back to 0 when the key is missing or its text does not parse.
		return (erg != null) ? erg : 0;
	}

	public void setQuestChangeTestSolved(int val) {
		set("questChangeTestSolved", val, login.getUser());
	}

	public String getDocInitParameter() {
		String erg = (String) get("DocInit");
		return (erg != null) ? erg : "";
	}

	public void setDocInitParameter(String val) {
		set("DocInit", val, login.getUser());
	}

	public String getDocInitTestParameter() {
		String erg = (String) get("DocInitTest");
		return (erg != null) ? erg : "";
	}

	public void setDocInitTestParameter(String val) {
		set("DocInitTest", val, login.getUser());
	}

	public String getDocEndParameter() {
		String erg = (String) get("DocEnd");
		return (erg != null) ? erg : "";
	}

	public void setDocEndParameter(String val) {
		set("DocEnd", val, login.getUser());
	}

	public String getDocInitQuestionParameter() {
		String erg = (String) get("DocInitQuestion");
		return (erg != null) ? erg : "";
	}

	public void setDocInitQuestionParameter(String val) {
		set("DocInitQuestion", val, login.getUser());
	}

	public String getDocStartParameter() {
		String erg = (String) get("DocStart");
		return (erg != null) ? erg : "";
	}

	public void setDocStartParameter(String val) {
		set("DocStart", val, login.getUser());
	}

	public String getDocStartQuestionParameter() {
		String erg = (String) get("DocStartQuestion");
		return (erg != null) ? erg : "";
	}

	public void setDocStartQuestionParameter(String val) {
		set("DocStartQuestion", val, login.getUser());
	}

	public String getDocStartTestParameter() {
		String erg = (String) get("DocStartTest");
		return (erg != null) ? erg : "";
	}

	public void setDocStartTestParameter(String val) {
		set("DocStartTest", val, login.getUser());
	}

	public String getAngezeigteBeurteilungenParameter() {
		String erg = (String) get("angezeigteBeurteilungen");
		return (erg != null) ? erg : "";
	}

	public void setAngezeigteBeurteilungenParameter(String val) {
		set("angezeigteBeurteilungen", val, login.getUser());
	}

	public String getMaximaForSaveParameter() {
		// Uses toString, so this works whatever type the entry has.
		Object erg = get("maximaForSave");
		return (erg != null) ? erg.toString() : "";
	}

	/**
	 * A String value is saved with type TEXT if a new row is created.
	 */
	public void setMaximaForSaveParameter(String val) {
		set("maximaForSave", val, login.getUser());
	}

	public boolean getShowQuestionCountParameter() {
		// Unboxes the value directly, with no fallback.
		return (Boolean) get("showQuestionCount");
	}

	public void setShowQuestionCountParameter(boolean val) {
		set("showQuestionCount", val, login.getUser());
	}

	public String getTexParameter() {
		String erg = (String) get("texParameter");
		return (erg != null) ? erg : "";
	}

	public void setTexParameter(String val) {
		set("texParameter", val, login.getUser());
	}

	public String getMaxReserved() {
		String erg = (String) get("maxReserved");
		return (erg != null) ? erg : "";
	}

	public void setMaxReserved(String val) {
		set("maxReserved", val, login.getUser());
	}

	/**
	 * Returns the live map, which the table edits in place.
	 */
	public LinkedHashMap<String, ConfigUser> getEdit() {
		return edit;
	}

	public void setEdit(LinkedHashMap<String, ConfigUser> edit) {
		this.edit = edit;
	}

	public String getJavascriptFilesystemPath() {
		String erg = (String) get("javascriptFilesystemPath");
		return (erg != null) ? erg : "";
	}

	/**
	 * A null user sends this value to the global entry with no school, not to a per-user row.
	 */
	public void setJavascriptFilesystemPath(String val) {
		set("javascriptFilesystemPath", val, null);
	}

	public String getJavascriptWebPath() {
		String erg = (String) get("javascriptWebPath");
		return (erg != null) ? erg : "";
	}

	public void setJavascriptWebPath(String val) {
		set("javascriptWebPath", val, null);
	}

	public String getImageFilesystemPath() {
		String erg = (String) get("pathImages");
		return (erg != null) ? erg : "";
	}

	public void setImageFilesystemPath(String val) {
		set("pathImages", val, null);
	}

	public String getImageWebPath() {
		String erg = (String) get("webPathImages");
		return (erg != null) ? erg : "";
	}

	public void setImageWebPath(String val) {
		set("webPathImages", val, null);
	}

	/**
	 * Reads the same key as getImageWebPath.
	 */
	public String getPhotoWebPath() {
		String erg = (String) get("webPathImages");
		return (erg != null) ? erg : "";
	}

	public String getPhotosFilesystemPath() {
		// Falls back to "" when the key is missing.
		String erg = (String) get("pathUserPhotos");
		return (erg != null) ? erg : "";
	}

	public void setPhotosFilesystemPath(String val) {
		set("pathUserPhotos", val, null);
	}
}
