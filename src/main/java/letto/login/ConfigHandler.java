package letto.login;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;

import letto.moodle;

/** Schulbezogene Daten der Sitzung: init lädt nach Änderungen der Schule (Abteilungen, Klassen) Benutzer, Schule und Navigation neu */
@SessionScoped
public class ConfigHandler implements Serializable {
	private static final long serialVersionUID = 1L;

	@Inject private Login login;
	@Inject private moodle m;

	public void init() {
		// Login is reloaded first so the navigation is rebuilt from the fresh user and school.
		login.init();
		m.refreshNavigation();
	}
}
