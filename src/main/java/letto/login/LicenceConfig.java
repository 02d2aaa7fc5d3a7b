/*
 * Backs a view-scoped page for the school licence key and for choosing which student enrolments
 * use the school licence. init reads the request host and context path, the logged-in user's
 * school and its departments, loads the stored key from the configuration, rates it through
 * checkLicence and counts the licensed students. addLicence sets the licence flag on enrolments
 * picked from the list that loadSchuelerLizenzen fills, then refreshes the list and the count.
 * setLicence validates an entered key against the current host, stores it for the school and
 * redirects, and licenseCheck asks a licence service that may return an updated key.
 */
package letto.login;

import at.letto.lettolicense.dto.LicenseState;
import at.letto.lettolicense.dto.licensecheck.LizenzCheckSchuleDTO;
import at.letto.lettoserver.licenseservice.LizenzCheck;
import at.letto.lettoserver.licenseservice.impl.BaseLizenzCheck;
import at.letto.tools.LicenseKey;

import daten.database.Abteilung;
import daten.database.Klasse;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.Semestrierung;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.components.Msg;

import melnoRa.dialoge.ConfigBean;


@Named("licence")
@ViewScoped
public class LicenceConfig implements Serializable{

	private static final long serialVersionUID = 1L;

	@PersistenceContext	private EntityManager em;
	@Resource		private UserTransaction utx;

	@Inject	private Login login;
	@Inject private ConfigBean conf;

	private LicenseState status = LicenseState.ungueltig;
	private LicenseKey licence;
	private String licenceKey="";
	private long   schuelerAnzahl;
	private Schule schule = null;
	private String server="";
	private String application;
	private int schuelerAnz;
	private List<SchuelerKlasse> schuelerList;
	private List<SchuelerKlasse> selectedSchueler;

	private Abteilung abteilung;
	private Klasse    klasse;
	private List<Abteilung> abteilungen;
	private List<Klasse> klassen;



	/**
	 * Returns early when no user is logged in, leaving status ungueltig and schule null; the
	 * context path loses its leading slash, so "/letto" becomes "letto".
	 */
	@PostConstruct
	public void init() {
		ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		server = context.getRequestServerName();
		application = context.getRequestContextPath().replaceAll("^/","");
		User u = login.getUser();
		if (u==null) return;
		schule = u.getSchule();

		abteilungen = em.createNamedQuery("Abteilung.findAll",Abteilung.class).setParameter("schule", schule).getResultList();

		licenceKey = conf.get("lizenz", login.getUser().getSchule());
		licence = new LicenseKey(licenceKey);
		status = checkLicence(licenceKey, server, application, schule, login.getSchulAnzahl(),em);
		// A null state is shown as undefiniert rather than left null.
		if (status==null) status =LicenseState.undefiniert;
		schuelerAnzahl = getSchuelerAnz();
	}

	/**
	 * Sets the school-licence flag of every selected enrolment inside one transaction; on any
	 * failure it rolls back, ignores rollback errors, shows the message and returns without
	 * reloading the list or the count.
	 */
	public void addLicence(boolean sel) {
		try {
			utx.begin();
			for (SchuelerKlasse sk : selectedSchueler) {
				sk.setUseSchoolLicence(sel);
				em.merge(sk);
			}
			utx.commit();
		}catch(Exception e) {
			try {utx.rollback();} catch (Exception e1) {}
			Msg.err("Exception",e.getMessage());
			return;
		}
		loadSchuelerLizenzen();
		schuelerAnzahl = getSchuelerAnz();
	}



	public void setLicence() {
		ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		String server = context.getRequestServerName();
		String application = context.getRequestContextPath().replaceAll("^/","");
		// Checks the entered key against the current request host; only LicenseState.OK lets it be
		// stored, any other state is shown as an error and nothing is saved.
		LicenseState licenceState = checkLicence(licenceKey, server, application, schule,login.getSchulAnzahl(),em);
		if (licenceState!=LicenseState.OK)  {
			Msg.err("Lizenz ist nicht gültig:", licenceState.toString());
			return;
		}
		Conf.setGlobal("lizenz", licenceKey, login.getUser().getSchule(), "Lizenz-Code");
		// Casting through Number accepts whatever numeric type the count query yields.
		long anzUser = ((Number)em.createNamedQuery("User.findAnz").getSingleResult()).intValue();
		// without any users the initial configuration page is shown
		String path = (anzUser==0) ? "config.jsf" : "letto/login.jsf";
		Login.redirect(path);
	}


	/**
	 * Checks run in a fixed order and the first failure wins: a null or empty key gives
	 * undefiniert, and a host matching none of the key's four addresses gives ungueltig. Expiry is
	 * tested before the student limit, so a key for 500 students that has expired returns
	 * abgelaufen even with 520 students counted; only a key that has not expired turns 520 > 500
	 * into zu_viele_Schueler.
	 */
	public static  LicenseState checkLicence(String licenceKey, String server, String application, Schule schule, int schulAnzahl, EntityManager em) {
		if (licenceKey==null || licenceKey.isEmpty()) return LicenseState.undefiniert;
		LicenseKey licence = new LicenseKey(licenceKey);
		if (!(licence.getIp1().equals(server) || licence.getIp2().equals(server) || licence.getIp3().equals(server) || licence.getIp4().equals(server))) {
			return LicenseState.ungueltig;
		}
		// schule must be non-null when more than one school exists, since its name is read here.
		if (schulAnzahl > 1 &&  !licence.getSchule().equals(schule.getName()) ) {
			return LicenseState.ungueltig;
		}
		long schuelerAnzahl = getSchuelerAnz(schule,em);
		if (licence.getLicenceEnd().before(new Date()))    return LicenseState.abgelaufen;
		if (licence.getSchuelerAnz() < schuelerAnzahl)     return LicenseState.zu_viele_Schueler;
		return LicenseState.OK;
	}
	
	private long getSchuelerAnz() {
		return getSchuelerAnz(schule,em);
	}

	/**
	 * Counts enrolments, not distinct users, so a student in two matching classes counts twice.
	 * Only classes of the current year whose semester is whole year, unsemestered or the current
	 * semester count, with the licence flag set and the user in the given school; no current year,
	 * or one without a name, gives 0.
	 */
	private static long getSchuelerAnz(Schule schule, EntityManager em) {
		Schuljahr sj = Schuljahr.current(em);
		if (sj==null || sj.getName() == null) return 0;

		List<Semestrierung> sem = new ArrayList<>();
		sem.add(Semestrierung.GanzesJahr);
		sem.add(Semestrierung.NichtSemestriert);
		sem.add(sj.getCurrentSemestrierung());

		return em.createQuery("select count(sk.id) from User u join u.schuelerKlasses sk join sk.klasse k where k.schuljahr = :sj and k.semester in :sem and sk.useSchoolLicence = true and u.schule = :schule and sk.useSchoolLicence = true ",Long.class)
		                 .setParameter("sj", sj).setParameter("schule",schule).setParameter("sem", sem).getResultList().get(0);

	}

	/**
	 * status takes the service's verdict; a returned key is adopted only when it is non-empty,
	 * differs from the current key and the state is updated, and setLicence then re-validates it
	 * locally, stores it and redirects.
	 */
	public void licenseCheck() {
		LizenzCheck lizenzCheck = new BaseLizenzCheck();
		LizenzCheckSchuleDTO result = lizenzCheck.lizenzCheckSchule(licenceKey, schule.getId());
		status = result.getResult();
		if (result.getLicense()!=null && result.getLicense().length()>0 && !result.getLicense().equals(licenceKey) && result.getResult()==LicenseState.updated) {
			String license = result.getLicense();
			setLicenceKey(license);
			setLicence();
		}
	}

	/**
	 * Requires a selected department; a selected class narrows the search to that class, otherwise
	 * to the department, always within the current year and the logged-in school, sorted by class
	 * and then by name.
	 */
	public void loadSchuelerLizenzen() {
		Schuljahr schuljahr = Schuljahr.current(em);
		if (abteilung==null) {Msg.err("Eine Abteilung muss für die Suche ausgewählt sein!", ""); return;}
		String sql = "SELECT distinct sk "+
		"FROM User u join  u.schuelerKlasses sk join sk.klasse k where u.schule = :schule and k.schuljahr =:sj ";
		if (klasse!=null) sql +=" and k.id = "+klasse.getId();
		else if (abteilung!=null) sql += " and k.abteilung.id = "+abteilung.getId();
		else sql += " and k.schuljahr.id = "+schuljahr.getId();
		sql +=" order by k.name, u.nachname, u.vorname";
		// Clears the whole second-level cache so the enrolments are read from the database,
		// including flags just committed by addLicence.
		em.getEntityManagerFactory().getCache().evictAll();
		schuelerList = em.createQuery(sql,SchuelerKlasse.class).setParameter("sj", schuljahr).setParameter("schule",login.getSchule()).getResultList();
	}


	/**
	 * Returns a new empty list for a null department or when no current year exists, otherwise the
	 * department's classes of the current year sorted by name.
	 */
	private List<Klasse> loadKlassen(Abteilung abteilung) {
		if (abteilung==null) return new ArrayList<>();
		Schuljahr schuljahr = Schuljahr.current(em);
		List<Klasse> klassen;
		if (schuljahr==null || abteilung == null) {
			klassen = new ArrayList<>();
		} else {
			klassen = em.createQuery("SELECT k FROM Klasse k where k.schuljahr = :schuljahr and k.abteilung = :abt order by k.name", Klasse.class)
					.setParameter("schuljahr", schuljahr)
					.setParameter("abt", abteilung)
					.getResultList();
		}
		return klassen;
	}



	public EntityManager getEm() {
		return em;
	}

	public UserTransaction getUtx() {
		return utx;
	}

	public Login getLogin() {
		return login;
	}

	public ConfigBean getConf() {
		return conf;
	}

	public LicenseState getStatus() {
		return status;
	}

	public LicenseKey getLicence() {
		return licence;
	}

	public String getLicenceKey() {
		return licenceKey;
	}

	public long getSchuelerAnzahl() {
		return schuelerAnzahl;
	}

	public Schule getSchule() {
		return schule;
	}

	public String getServer() {
		return server;
	}

	public String getApplication() {
		return application;
	}

	public List<SchuelerKlasse> getSchuelerList() {
		return schuelerList;
	}

	public List<SchuelerKlasse> getSelectedSchueler() {
		return selectedSchueler;
	}

	public Abteilung getAbteilung() {
		return abteilung;
	}

	public Klasse getKlasse() {
		return klasse;
	}

	public List<Abteilung> getAbteilungen() {
		return abteilungen;
	}

	public List<Klasse> getKlassen() {
		return klassen;
	}

	public void setEm(EntityManager em) {
		this.em = em;
	}

	public void setUtx(UserTransaction utx) {
		this.utx = utx;
	}

	public void setLogin(Login login) {
		this.login = login;
	}

	public void setConf(ConfigBean conf) {
		this.conf = conf;
	}

	public void setStatus(LicenseState status) {
		this.status = status;
	}

	public void setLicence(LicenseKey licence) {
		this.licence = licence;
	}

	public void setLicenceKey(String licenceKey) {
		this.licenceKey = licenceKey;
	}

	public void setSchuelerAnzahl(long schuelerAnzahl) {
		this.schuelerAnzahl = schuelerAnzahl;
	}

	public void setSchule(Schule schule) {
		this.schule = schule;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setSchuelerAnz(int schuelerAnz) {
		this.schuelerAnz = schuelerAnz;
	}

	public void setSchuelerList(List<SchuelerKlasse> schuelerList) {
		this.schuelerList = schuelerList;
	}

	public void setSelectedSchueler(List<SchuelerKlasse> selectedSchueler) {
		this.selectedSchueler = selectedSchueler;
	}

	public void setAbteilung(Abteilung abteilung) {
		this.abteilung = abteilung;
	}

	public void setKlasse(Klasse klasse) {
		this.klasse = klasse;
	}

	public void setAbteilungen(List<Abteilung> abteilungen) {
		this.abteilungen = abteilungen;
	}

	public void setKlassen(List<Klasse> klassen) {
		this.klassen = klassen;
	}



}
