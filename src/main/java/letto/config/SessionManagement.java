package letto.config;

import daten.database.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * Sitzung je angemeldetem Benutzer: meldet sich ein Benutzer ein zweites Mal an, wird seine
 * frühere Sitzung mit "doubleLogin" markiert (LogCheck zeigt dort die Seite doubleLogin).
 */
public class SessionManagement {

	/**
	 * Keyed by user id, so only the latest session per user is kept. A ConcurrentHashMap is used
	 * because logins arrive in parallel requests.
	 */
	private final Map<Integer, HttpSession> sessions = new ConcurrentHashMap<>();

	public void login(User u, HttpSession session) {
		HttpSession old = sessions.put(u.getId(), session);
		// Logging in again in the same session is not a double login.
		if (old == null || old.getId().equals(session.getId())) return;
		try {
			// setAttribute on an invalidated session throws IllegalStateException.
			old.setAttribute("doubleLogin", Boolean.TRUE);
		} catch (IllegalStateException e) {
			// frühere Sitzung ist schon beendet
		}
	}

	public void logout(User u, HttpSession session) {
		// remove(key, value) removes the entry only if this session is still the registered one.
		// Logging out of an older session therefore keeps the newer one's entry.
		if (session != null) sessions.remove(u.getId(), session);
	}
}
