package letto.login;

import at.letto.tools.ENCRYPT;
import at.letto.tools.LicenseKey;

import daten.database.GlobalConfig;
import daten.database.Schule;
import daten.database.User;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.moodle;

/**
 * Anmeldung der Sitzung: Benutzer (Passwort als MD5), Schule und aktuelle Rolle.
 * loggedUser ist der angemeldete Benutzer, user der, als der gerade gearbeitet wird
 * (über ChangeRole wählbar, sonst derselbe).
 */
@Named("login")
@SessionScoped
public class Login implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Rollen eines Benutzers */
	public enum UserModes { Schueler, Lehrer, Admin, Global }

	@PersistenceContext private EntityManager em;
	@Inject private ConfigApplication conf;
	@Inject private moodle m;
	@Resource private UserTransaction utx;

	private String userName = "";
	private String pwd = "";
	private String url;
	private User user;
	private User loggedUser;
	private Schule schule;
	private List<Schule> schulen = new ArrayList<>();
	private UserModes currentRole;
	private ChangeRole changeRole;
	/** mit dem temporären Kennwort angemeldet, wählt auf loginCreatePwd ein eigenes */
	private User pwdUser;
	private String pwd2 = "";

	/** Lädt die Schulen (Auswahl bei der Anmeldung) und, wenn angemeldet, Benutzer und Schule neu */
	@PostConstruct
	public void init() {
		// The session keeps entities across requests. Reloading by id picks up changes made
		// meanwhile.
		schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
		if (loggedUser != null) loggedUser = User.findUser(loggedUser.getId(), em);
		if (user != null) user = User.findUser(user.getId(), em);
		if (schule != null) schule = Schule.find(schule.getId(), em);
	}

	/**
	 * Prüft Name und Passwort (MD5), bei mehreren Schulen an der gewählten; danach Startseite oder die vorher verlangte Seite.
	 * Ein temporäres Kennwort (MD5 oder, aus dem Import, im Klartext) führt zur Seite loginCreatePwd.
	 */
	public String doLogin() {
		String md5 = ENCRYPT.md5(pwd);
		User u = null;
		boolean temp = false;
		// The loop does not stop at a match, so the last matching user with that name wins.
		for (User x : em.createQuery("SELECT u FROM User u where u.name = :name", User.class).setParameter("name", userName).getResultList()) {
			// With a single school the choice is ignored. Users without a school match at every
			// school.
			if (schulen.size() > 1 && x.getSchule() != null && !x.getSchule().equals(schule)) continue;
			String t = x.getTempPasswort();
			// A temporary password is accepted as MD5 or in plain text, and it wins over a
			// matching regular password.
			if (t != null && !t.isEmpty() && (t.equals(md5) || t.equals(pwd))) { u = x; temp = true; }
			else if (md5.equals(x.getPasswort())) { u = x; temp = false; }
		}
		// Cleared so the typed password does not stay in the session bean.
		pwd = "";
		if (u == null) {
			Msg.err("Anmeldung fehlgeschlagen!", "Benutzername oder Passwort ist falsch.");
			return null;
		}
		if (temp) {   // temporäres Kennwort (vom Administrator oder aus dem Import): eigenes wählen
			// Only pwdUser is set here. loggedUser stays null until the user logs in with the new
			// password.
			pwdUser = u;
			return "/letto/loginCreatePwd?faces-redirect=true";
		}
		loggedUser = user = u;
		schule = u.getSchule();
		// getRoles is never empty once loggedUser is set, so get(0) exists and is the highest
		// role.
		currentRole = getRoles().get(0);
		changeRole = null;
		ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
		// Registers this session. An earlier session of the same user gets the doubleLogin mark.
		ConfigApplication.sessionManagement.login(u, (HttpSession) ec.getSession(true));
		m.refreshNavigation();
		String ziel = url;
		// Cleared so the stored target is used only once.
		url = null;
		// The root and index pages lead to main instead. If the redirect fails, main is used too.
		if (ziel != null && !ziel.endsWith("/") && !ziel.contains("index.")) {
			// Returns null because the response is already a redirect and must not be navigated
			// again.
			try { ec.redirect(ziel); return null; } catch (IOException e) { }
		}
		return "/main?faces-redirect=true";
	}

	/** Seite loginCreatePwd: speichert das eigene Kennwort (MD5) statt des temporären, danach zur Anmeldung damit */
	public String createPwd() {
		if (pwdUser == null) return "/letto/login?faces-redirect=true";
		// The trim rejects a password of only spaces, but the untrimmed pwd is what gets stored.
		if (pwd.trim().isEmpty() || !pwd.equals(pwd2)) {
			Msg.err("Die Kennwörter sind leer oder verschieden!", "");
			return null;
		}
		try {
			utx.begin();
			// pwdUser is a copy from an earlier request. Loading it inside the transaction makes
			// the changes persist on commit.
			User u = em.find(User.class, pwdUser.getId());
			u.setPasswort(ENCRYPT.md5(pwd));
			u.setTempPasswort(null);
			utx.commit();
		} catch (Exception e) {
			Msg.err("Das Kennwort wurde nicht gespeichert", e.getMessage());
			return null;
		}
		pwdUser = null;
		pwd = pwd2 = "";
		Msg.info("Das Kennwort wurde gespeichert.", "Bitte mit dem eigenen Kennwort anmelden.");
		// No redirect, so the info message is still shown on the login page in the same response.
		return "/letto/login";
	}

	/** Abmelden: Sitzung beenden, Anmeldeseite */
	public String logout() {
		ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
		// getSession(false) may return null, and SessionManagement.logout ignores that.
		if (loggedUser != null) ConfigApplication.sessionManagement.logout(loggedUser, (HttpSession) ec.getSession(false));
		// Ends all session-scoped beans of this session, including this one.
		ec.invalidateSession();
		return "/letto/login?faces-redirect=true";
	}

	public boolean isLoggedIn() { return loggedUser != null; }

	public boolean isSchueler() { return currentRole == UserModes.Schueler; }

	/** Rollen des angemeldeten Benutzers, die höchste zuerst */
	public List<UserModes> getRoles() {
		List<UserModes> r = new ArrayList<>();
		if (loggedUser == null) return r;
		// The order Global, Admin, Lehrer, Schueler puts the highest role first. A user with no
		// flag set still gets Schueler.
		if (loggedUser.getIsGlobal()) r.add(UserModes.Global);
		if (loggedUser.getIsAdmin()) r.add(UserModes.Admin);
		if (loggedUser.getIsTeacher()) r.add(UserModes.Lehrer);
		if (loggedUser.getIsStudent() || r.isEmpty()) r.add(UserModes.Schueler);
		return r;
	}

	/** Wechselt in eine eigene Rolle des angemeldeten Benutzers */
	public void setCurrentRole(UserModes role) {
		currentRole = role;
		// Ends any work as another user and switches back to loggedUser.
		user = loggedUser;
		changeRole = null;
		m.refreshNavigation();
	}

	/** Admins und Lehrer können als anderer Benutzer (Lehrer oder Schüler) arbeiten: ChangeRole liefert die Auswahllisten */
	public void changeRole(UserModes role) {
		changeRole = new ChangeRole(em, role, this, m);
	}

	/** Übernimmt den in ChangeRole gewählten Benutzer mit dessen Rolle */
	public String applyChangeRole() {
		if (changeRole == null || changeRole.getCurUser() == null) {
			Msg.err("Bitte einen Benutzer auswählen!", "");
			return null;
		}
		// loggedUser stays the same. Only the user being worked as and the role change.
		user = changeRole.getCurUser();
		currentRole = changeRole.getUserRole();
		changeRole = null;
		m.refreshNavigation();
		return "/main?faces-redirect=true";
	}

	/** Lizenz der Schule aus ihrer Einstellung "lizenz" */
	public LicenseKey getLicence() {
		GlobalConfig c = conf.get("lizenz", schule);
		return new LicenseKey(c == null ? "" : c.getText());
	}

	public int getSchulAnzahl() { return schulen.size(); }

	/** Browser-Redirect auf path relativ zur Anwendung (z.B. "main.jsf") */
	public static void redirect(String path) {
		ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
		try {
			// path must not start with "/": with context path "/letto", "main.jsf" becomes
			// "/letto/main.jsf".
			ec.redirect(ec.getRequestContextPath() + "/" + path);
		} catch (IOException e) {
			Msg.err("Weiterleitung fehlgeschlagen", path);
		}
	}

	/** Lädt die aktuelle Seite im Browser neu */
	public static void reloadPage() {
		ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
		try {
			// getRequestURI has no query string, so request parameters are lost on reload.
			ec.redirect(((HttpServletRequest) ec.getRequest()).getRequestURI());
		} catch (IOException e) {
			Msg.err("Neuladen fehlgeschlagen", "");
		}
	}

	public User getUser() { return user; }
	public void setUser(User user) { this.user = user; }
	public User getLoggedUser() { return loggedUser; }
	public Schule getSchule() { return schule; }
	public void setSchule(Schule schule) { this.schule = schule; }
	public List<Schule> getSchulen() { return schulen; }
	public UserModes getCurrentRole() { return currentRole; }
	public ChangeRole getChangeRole() { return changeRole; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getPwd() { return pwd; }
	public void setPwd(String pwd) { this.pwd = pwd; }
	public String getPwd2() { return pwd2; }
	public void setPwd2(String pwd2) { this.pwd2 = pwd2; }
	public void setEm(EntityManager em) { this.em = em; }
	public void setUtx(UserTransaction utx) { this.utx = utx; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
}
