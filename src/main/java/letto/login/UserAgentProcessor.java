/*
 * Detects once per session whether the request's User-Agent looks mobile and caches the answer,
 * which setMobile can override.
 */
package letto.login;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;

/** Mobilgerät (nach dem User-Agent der Anfrage): Zuordnungsfragen werden dann mobil dargestellt; umschaltbar */
@SessionScoped
public class UserAgentProcessor implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until the first isMatchMobile call, which fills it from the current request.
	 */
	private Boolean mobile;

	public boolean isMatchMobile() {
		if (mobile == null) {
			String ua = FacesContext.getCurrentInstance().getExternalContext().getRequestHeaderMap().get("User-Agent");
			// Case-insensitive match anywhere in the header, so "Mozilla/5.0 (iPhone...)" gives
			// true; a missing header gives false.
			mobile = ua != null && ua.matches("(?i).*(mobile|android|iphone|ipad).*");
		}
		return mobile;
	}

	public void setMobile(boolean mobile) { this.mobile = mobile; }
}
