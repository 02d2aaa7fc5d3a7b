/*
 * Registers this server with the license server and sets up the first global user. init reads the
 * server's registered IPs, DNS names and info text and sets a status line, and ping and
 * calcserverstatus prepare display strings. The form fields filled by the view are the arguments
 * for every rest-key call. requestRestKey fetches a key only when the shared static
 * ConfigApplication.restKey is empty and otherwise just updates the server info. requestNewRestKey
 * always fetches a key and then refreshes the license of every school. setAdmin validates the
 * form, secures a key, persists a global user and logs in as that user.
 */
package letto.config;

import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettolicense.dto.licensecheck.GetServerRestKeyResponseDTO;
import at.letto.lettolicense.dto.licensecheck.LettoServerDTO;
import at.letto.lettolicense.dto.licensecheck.LizenzCheckSchuleDTO;
import at.letto.lettoserver.licenseservice.AdminService;
import at.letto.lettoserver.licenseservice.LizenzCheck;
import at.letto.lettoserver.licenseservice.RestParameter;
import at.letto.lettoserver.licenseservice.impl.BaseAdminService;
import at.letto.lettoserver.licenseservice.impl.BaseLizenzCheck;
import at.letto.tools.ENCRYPT;
import at.letto.tools.LicenseKey;
import at.letto.tools.ServerStatus;

import daten.database.Schule;
import daten.database.User;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;

import melnoRa.dialoge.ConfigBean;

@Named("ip")
@ViewScoped
public class IpConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used to persist the encrypted rest key.
     */
    @Inject private ConfigApplication conf;
    
    /**
     * Form fields start as empty strings so the isEmpty and length checks in setAdmin work before
     * the user types anything.
     */
    private String ip1="";
    private String ip2="";
    private String dns1="";
    private String dns2="";
    private String info = "";
    /**
     * Holds either a readable message from init or the enum name of the last rest-key result;
     * setAdmin compares it with "OK".
     */
    private String status = "";
    private String licenseserver = "";
    private String serverstatus = ""; 

    @PersistenceContext private EntityManager em;
    @Resource private UserTransaction utx;
    
    /**
     * The password and its repetition must match; the plain value is also handed to Login for the
     * immediate login.
     */
    private String loginName = "";
    private String pwd = "";
    private String pwdWH = "";
    @Inject private Login login;

    @Inject
    private ConfigBean configBean;

    @PostConstruct
    public void init() {
        // The local variable shadows the info field, which is why the field is written as
        // this.info.
        LizenzCheck lizenzCheck = new BaseLizenzCheck();
        LettoServerDTO info = lizenzCheck.getServerInfo();
        ping();
        calcserverstatus();
        if (info!=null) {
           // Only an "ok" result, compared case-insensitively, copies the registered addresses
           // into the form.
           if (info.getResult().equalsIgnoreCase("ok")) {
              ip1 = info.getIp1();
              ip2 = info.getIp2();
              dns1 = info.getDomainname1();
              dns2 = info.getDomainname2();
              this.info = info.getInfo();
              status = "Rest-Key korrekt installiert";
           } else {
              status = info.getResult();
           }
        } else {
           status = "keine Verbindung zum Lizenzserver";
        }
    }
 
    /**
     * Joins OS, home directory, working directory and user name into one display line.
     */
    public void calcserverstatus() {
    	serverstatus ="BS:"+ServerStatus.getBetriebssystem() + 
    	    		" home:"+ServerStatus.getSystemHome() +
    	    		" userdir:"+ServerStatus.getUserDir() +
    	    		" username:"+ServerStatus.getServerUsername();
    }

    public void ping() {
    	licenseserver = RestParameter.getRestURILizenzserver()+" - Ping "+(RestParameter.pingLicenseServer()?"OK":"nicht erfolgreich!");
    }
    
    /**
     * Pings again after reloading so that the displayed license-server line reflects the new
     * certificate.
     */
    public void reloadSSLCert() {
    	RestParameter.reloadSSLCertificate();
    	ping();
    }
 
    // Globalen Benutzer mit Login anlegen und anschließend einloggen
    public String setAdmin() {
    	// status becomes "OK" only through the OK branch of a fresh key request. The server-info
    	// update branch leaves status as it was, so the check then depends on the value init set.
    	requestRestKey();
    	if (!status.equals("OK")) {
            Msg.err("Die IP-Konfiguration ist nicht korrekt. Es konnte kein REST-KEY bezogen werden", status);
            return "";
    	}
    	// Each check reports its own message and returns an empty outcome before anything is
    	// persisted.
    	if (loginName.length()==0) {
            Msg.err("Das Login-Feld darf nicht leer sein!", "");
            return "";
    	}
    	if (pwd.length()==0 || pwdWH.length()==0) {
            Msg.err("Die Passwort-Felder dürfen nicht leer sein und müssen das gleiche Passwort enthalten!", "");
            return "";
    	}
    	if (!pwd.equals(pwdWH)  ) {
            Msg.err("Die Passwort-Felder dürfen nicht leer sein und müssen das gleiche Passwort enthalten!", "");
            return "";
    	}
    	if (info.isEmpty()) {
            Msg.err("Das Info-Feld mit Angaben zum Betrieb des Servers muss ausgefüllt sein.", "");
            return "";
    	}
    	if (dns1.isEmpty() && dns2.isEmpty() && ip1.isEmpty() && ip2.isEmpty()) {
            Msg.err("Eine IP-Adresse oder ein DNS-Eintrag muss gesetzt sein!", "");
            return "";
    	} 

    	// After the first call stored a key, this second call takes the update branch and sends
    	// the now validated IP, DNS and info values.
    	if (!requestRestKey()) {
            Msg.err("REST-Key konnte nicht angefordert werden!", "");
            return "";    		
    	}

        // The new account is global but not an admin, and it stores the ENCRYPT.md5 value rather
        // than the plain password.
        User u = new User();
        u.setName(loginName);
        u.setPasswort(ENCRYPT.md5(pwd));
        u.setIsAdmin(false);
        u.setIsGlobal(true);
        try {
			utx.begin();
			em.persist(u);
	        utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			Msg.err("Der Benutzer konnte nicht angelegt werden!", e.getMessage());
			return "";
		}    	
        login.setUserName (loginName);
        login.setPwd(pwd);
    	// The navigation outcome comes from Login after logging in with the new credentials.
    	return login.doLogin();
    }
    
    /**
     * Fordert einen neuen REST-Key an und bezieht danach die Lizenzen aller Schulen.
     * @return true bei Erfolg, sonst false
     */
    public boolean requestNewRestKey() {
    	// Unlike requestRestKey, this always asks for a new key, even if one is already set.
    	LizenzCheck lizenzCheck = new BaseLizenzCheck();
    	GetServerRestKeyResponseDTO ret = lizenzCheck.getRestKey(ip1, ip2, dns1, dns2, info);
    	status = ret.getResult().toString();
    	switch (ret.getResult()) {
    	case CONNECTIONERROR:
            Msg.err("Verbindungsfehler: REST-Key konnte nicht geladen werden", ret.getRestkey());
            return false;
    	case FAIL:
            Msg.err("FAIL: REST-Key konnte nicht geladen werden", ret.getRestkey());
            return false;
    	case IP_ODER_DNS_VORHANDEN:
            Msg.err("IP oder DNS-Eintrag bereits vorhanden", ret.getRestkey());
            return false;
    	case KEYCHECKER_FALSCH:
            Msg.err("KEYCHECKER: REST-Key konnte nicht geladen werden", ret.getRestkey());
            return false;
    	case OK:
            // The plain key goes into the static field shared by the application, while the config
            // stores only the ENCRYPT.enc form.
            ConfigApplication.restKey = ret.getRestkey();
            conf.set("restKey", ENCRYPT.enc(ret.getRestkey()), false, false, "Identification für Lizenz-Server");
            Msg.info("Rest-Key wurde erfolgreich geladen", "");

            // Anfordern der Lizenz
    		String key;
    	   	
           	List<Schule> schulen = em.createNamedQuery("Schule.findAll",Schule.class).getResultList();
           	AdminService adminService = new BaseAdminService();
            for (Schule s : schulen) {
           		configBean.get("lizenz", s);
           		// The school's existing license string decides between re-checking it and fetching
           		// one from the AdminService.
           		key = configBean.get("lizenz", s);
               	if (key!=null && !key.isEmpty()) {
               		// The stored license is rebound to the new rest key with both ids set to 0,
               		// re-encrypted and checked against this school's id.
               		LicenseKey license = new LicenseKey(key);
               		license.setRestkey(ConfigApplication.restKey);
               		license.setIdSchule(0);
               		license.setIdServer(0);
               		key = ENCRYPT.enc(license.toString());
       		    	LizenzCheck baseLizenzCheck = new BaseLizenzCheck();
       		    	LizenzCheckSchuleDTO check = baseLizenzCheck.lizenzCheckSchule(key, s.getId());
       		    	// Only OK and updated store the returned license for the school. Each other
       		    	// listed result is reported with the school name, and unlisted results are
       		    	// ignored.
       		    	switch (check.getResult()) {
       				case OK:
       				case updated:
       					Conf.setGlobal("lizenz", check.getLicense(), s, "Lizenz-Code");
       					break;
       					
       				case abgelaufen:
       		          	Msg.err("Schule: "+s.getName(), check.getResult()+"");
       					break;
       				case connectionerror:
       		          	Msg.err("Schule: "+s.getName(), check.getResult()+"");
       					break;
       				case fehlerhafter_Restkey:
       		          	Msg.err("Schule: "+s.getName(), check.getResult()+"");
       					break;
       				case new_demolicense_generated:
       		          	Msg.err("Schule: "+s.getName(), check.getResult()+"");
       					break;
       				case old:
       		          	Msg.err("Schule: "+s.getName(), check.getResult()+"");
       					break;
       				case schule_nicht_vorhanden:
       		          	Msg.err("Schule: "+s.getName(), check.getResult()+"");
       					break;
       				case undefiniert:
       		          	Msg.err("Schule: "+s.getName(), check.getResult()+"");
       					break;
       				case ungueltig:
       		          	Msg.err("Schule: "+s.getName(), check.getResult()+"");
       					break;
       				case ungueltiges_Lizenzpacket:
       		          	Msg.err("Schule: "+s.getName(), check.getResult()+"");
       					break;
       				case wrongApplicationName:
       		          	Msg.err("Schule: "+s.getName(), check.getResult()+"");
       					break;
       				case zu_viele_Schueler:
       		          	Msg.err("Schule: "+s.getName(), check.getResult()+"");
       					break;
       		          	
       		          	default:  
       					break;
       		    	}
    		    	// Called with false after the check whatever its result; the returned value is
    		    	// not used.
    		    	adminService.getSchule(s, false);
               	} else {
               		// es gibt noch keine Lizenz in der Config: Lizenz über den AdminService beziehen
               		SchuleDTOL schulDTO = adminService.getSchule(s, true);
               		String msg = "";
               		switch (schulDTO.getReststatus().getReststatus()) {
					case OK:
					case CREATED:
						String lizenz = schulDTO.getCurrentLicense();
	               		Conf.setGlobal("lizenz", lizenz, s, "Lizenz-Code");
						break;
					case NOTFOUND:
					case DELETED:
					case FORBIDDEN:
					case INKONSISTENT:
					case NOCONNECTION:
					case RESTKEYFAIL:
					case UNDEFINED:
					case UNIQUEFAIL:
					case UPDATED:
						msg = schulDTO.getReststatus().getReststatus()+": "+schulDTO.getReststatus().getMessage();
      		          	Msg.err(msg, "");
						break;
               		}
               	}
            }
    		// Returns true once the key is stored, even when some schools reported license errors.
    		return true;
    	// Any result not listed above counts as failure.
    	default:
    		return false;
    	}
    }
    
    /**
     * Ist bereits ein Rest-Key vorhanden, werden nur die Server-Informationen aktualisiert,
     * sonst wird ein Rest-Key angefordert.
     * @return true:Erfolg, false:Misserfolg
     */
    public boolean requestRestKey() {
    	LizenzCheck lizenzCheck = new BaseLizenzCheck();
    	// A null or empty static key means the server has no key yet and must request one.
    	if( ConfigApplication.restKey == null || ConfigApplication.restKey.isEmpty()) {
	    	GetServerRestKeyResponseDTO ret = lizenzCheck.getRestKey(ip1, ip2, dns1, dns2, info);

	    	status = ret.getResult().toString();
	    	switch (ret.getResult()) {
	    	case CONNECTIONERROR:
	            Msg.err("Verbindungsfehler: REST-Key konnte nicht geladen werden", ret.getRestkey());
	            return false;
	    	case FAIL:
	            Msg.err("FAIL: REST-Key konnte nicht geladen werden", ret.getRestkey());
	            return false;
	    	case IP_ODER_DNS_VORHANDEN:
	            Msg.err("IP oder DNS-Eintrag bereits vorhanden", ret.getRestkey());
	            return false;
	    	case KEYCHECKER_FALSCH:
	            Msg.err("KEYCHECKER: REST-Key konnte nicht geladen werden", ret.getRestkey());
	            return false;
	    	case OK:
	            ConfigApplication.restKey = ret.getRestkey();
	            conf.set("restKey", ENCRYPT.enc(ret.getRestkey()), false, false, "Identification für Lizenz-Server");
	            Msg.info("Rest-Key wurde erfolgreich aktualiesiert", "");
	    		return true;
	    	default:
	    		return false;
	    	}    		
    	} else {
    		// With a key present only the server info is sent, and status is not changed on either
    		// outcome.
    		if (!lizenzCheck.updateServerInfo(ip1, ip2, dns1, dns2, info)) {
    			Msg.err("Rest-Key konnte nicht aktualisiert werden", "");
    			return false;
    		} else {
                Msg.info("Rest-Key wurde erfolgreich aktualiesiert", "");
    			return true;
    		}
    	}
    }

    
	/**
	 * Accessors exposed to the view and to injection; the setters for the form fields carry the
	 * user's input into the rest-key calls.
	 */
	public ConfigApplication getConf() {
		return conf;
	}

	public String getIp1() {
		return ip1;
	}

	public String getIp2() {
		return ip2;
	}

	public String getDns1() {
		return dns1;
	}

	public String getDns2() {
		return dns2;
	}

	public String getInfo() {
		return info;
	}

	public String getStatus() {
		return status;
	}

	public String getLicenseserver() {
		return licenseserver;
	}

	public String getServerstatus() {
		return serverstatus;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getPwd() {
		return pwd;
	}

	public String getPwdWH() {
		return pwdWH;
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

	public ConfigBean getConfigBean() {
		return configBean;
	}

	public void setConf(ConfigApplication conf) {
		this.conf = conf;
	}

	public void setIp1(String ip1) {
		this.ip1 = ip1;
	}

	public void setIp2(String ip2) {
		this.ip2 = ip2;
	}

	public void setDns1(String dns1) {
		this.dns1 = dns1;
	}

	public void setDns2(String dns2) {
		this.dns2 = dns2;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setLicenseserver(String licenseserver) {
		this.licenseserver = licenseserver;
	}

	public void setServerstatus(String serverstatus) {
		this.serverstatus = serverstatus;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setPwdWH(String pwdWH) {
		this.pwdWH = pwdWH;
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

	public void setConfigBean(ConfigBean configBean) {
		this.configBean = configBean;
	}

}
