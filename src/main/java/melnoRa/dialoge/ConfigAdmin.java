/*
 * Session bean that lets a page read and change a school's global configuration entries, either by
 * editing a table cell or by uploading an image file. Each entry comes from ConfigApplication for
 * the logged-in school. A change is first compared with the stored row, looked up by id, and
 * nothing is written if the text is the same. When the entry has no school, a clone bound to the
 * current school is saved instead. The save runs in its own user transaction, and the merged
 * result is put back into ConfigApplication.
 */
package melnoRa.dialoge;

import daten.database.GlobalConfig;
import daten.database.Schule;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Base64;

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

import org.apache.commons.io.IOUtils;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.FileUploadEvent;

@Named("configadmin")
@SessionScoped
public class ConfigAdmin implements Serializable {
	private static final long serialVersionUID = -1L;
	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;
	@Inject
	private ConfigApplication confGlobal;
	@Inject
	private Login login;

	@PostConstruct
	public void init() {
	}

	public GlobalConfig get(String key) {
		return confGlobal.get(key, login.getSchule());
	}
	
	/**
	 * An entry is editable by anyone unless school editing is disabled for it; then only a user
	 * whose isGlobal flag is set may edit it.
	 */
	public boolean isEdit(String key) {
		GlobalConfig conf = confGlobal.get(key, login.getSchule());
		if (!conf.isDisableSchoolEdit())
			return true;
		else
			return login.getUser().getIsGlobal();
	}
	
	/**
	 * Returns null when the upload cannot be read or nothing changed, and "" otherwise, including
	 * after a failed save.
	 */
	public String upload(FileUploadEvent event) {
		try (InputStream input = event.getFile().getInputStream()) {
			// The buffer is sized from the reported upload size and filled completely, however many
			// chunks the stream delivers; an upload larger than an int would not fit in this array.
			byte[] fileContent = new byte[(int) event.getFile().getSize()];
			IOUtils.readFully(input, fileContent);
			// The image is kept as Base64 text in the "image" entry.
			String img = Base64.getEncoder().encodeToString(fileContent);

			// setText changes the object held by ConfigApplication in place, so the stored row is
			// queried by id to tell whether anything changed.
			GlobalConfig c = confGlobal.get("image", login.getSchule());
			c.setText(img);
			// wurde was geändert?
			GlobalConfig glob  = em.createQuery("SELECT c FROM GlobalConfig c where c.id = :id", GlobalConfig.class)
					.setParameter("id", c.getId()).getSingleResult();
			if (c.getText().equals(glob.getText())) {
				return null;
			}
			// An entry without a school is the shared default, so a school-bound clone is saved
			// and the stored version glob is put back into ConfigApplication.
			if (c.getSchule() == null) {
				c = c.clone();
				c.setSchule(login.getSchule());
				confGlobal.put(glob);
			}
			utx.begin();
			// merge returns the managed copy, and that copy replaces the entry in
			// ConfigApplication.
			c = em.merge(c);
			utx.commit();
			confGlobal.put(c);

		} catch (IOException ex) {
			return null;
		}

		catch (Exception e) {
			try {
				// A failed rollback is ignored, so the original error still reaches the user
				// through Msg.err.
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
		return "";
	}

	public void onEdit(CellEditEvent event) {

		// Each table row's data is the configuration key.
		String key = (String) ((DataTable) event.getComponent()).getRowData();
		
		GlobalConfig c = confGlobal.get(key, login.getSchule());
		if (c == null) {
			Msg.err("Fehler beim Aktualisieren, Key konnte nicht gefunden werden", "");
			return;
		}
		GlobalConfig glob  = em.createQuery("SELECT c FROM GlobalConfig c where c.id = :id", GlobalConfig.class)
				.setParameter("id", c.getId()).getSingleResult();
		// wurde was geändert?
		if (glob.getText() != null && glob.getText().equals(c.getText())) {
			return;
		}
		// wenn schule == null muss eine Schulspezifische Config eingetragen werden
		if (c.getSchule() == null && !c.isDisableSchoolEdit() && !login.getCurrentRole().equals(Login.UserModes.Global)) {
			c = c.clone();
			c.setSchule(login.getSchule());
			confGlobal.put(glob);
		}
		try {
			utx.begin();
			c = em.merge(c);
			utx.commit();
			confGlobal.put(c);
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
			Msg.err("Fehler beim Speichern in der Datenbank", "");
		}
		//MaximaReset
		if (key.equals("moodle.mac") && login.getSchule() == null)
			confGlobal.initMaxima();
	}
	
	public Schule getSchule() {
		return login.getSchule();
	}
}
