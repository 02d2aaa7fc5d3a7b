/*
 * Runs after the restore-view phase of every JSF request to guard page access. A session flagged
 * as a double login is sent to the doubleLogin outcome. Views whose id contains login, error,
 * register or licence pass, except that an empty user table sends them to dbConfig, and config
 * views pass too. Any other view needs a logged-in Login; otherwise the requested URL is kept and
 * the logout outcome is used.
 */
package letto.login;

import javax.faces.application.NavigationHandler;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class LogCheck  implements PhaseListener {
	private static final long serialVersionUID = 1L;

	@Inject	private Login l;
	@PersistenceContext private EntityManager em;

	
	@Override
	public PhaseId getPhaseId() {
		return PhaseId.RESTORE_VIEW;
	}

	@Override
	public void beforePhase(PhaseEvent event) {
	}

	@Override
	public void afterPhase(PhaseEvent event) {
	FacesContext fc = event.getFacesContext();
    ExternalContext context = fc.getExternalContext();
    NavigationHandler nh = fc.getApplication().getNavigationHandler();
    // getSession(false) creates no session, so a request without one skips the double-login check;
    // the view-name test keeps the doubleLogin page itself from redirecting again.
    HttpSession session = (HttpSession)context.getSession(false);
    
    String viewName = fc.getViewRoot().getViewId();

	if (session!=null && session.getAttribute("doubleLogin")!=null && viewName.lastIndexOf("doubleLogin") <=-1) {
		nh.handleNavigation(fc, null, "doubleLogin");
		return;
	}

	// Matching is by substring anywhere in the view id, so a view such as /registerClass.xhtml
	// also counts as public.
	boolean loginPage = (viewName.lastIndexOf("login")>-1);
	if (!loginPage && viewName.lastIndexOf("loginMobile")>-1) loginPage =true;
        if (!loginPage && viewName.lastIndexOf("loginLti")>-1) loginPage =true;
    	if (!loginPage && viewName.lastIndexOf("error")>-1) loginPage =true;
	if (!loginPage && viewName.lastIndexOf("loginCreatePwd")>-1) loginPage =true;
    	if (!loginPage && viewName.lastIndexOf("register")>-1) loginPage =true;
    	if (!loginPage && viewName.lastIndexOf("licence")>-1) loginPage =true;
    boolean configPage = (viewName.lastIndexOf("config")>-1);
    if (loginPage) {
			// an empty user table means the database still has to be configured
			Long userAnz = em.createQuery("SELECT count(u) FROM User u",Long.class).getSingleResult();
			if (userAnz==0)
				nh.handleNavigation(fc,null,"dbConfig");
		return;
	}
        if (loginPage || configPage) return;
        if (l==null || !l.isLoggedIn()) {
		HttpServletRequest origRequest = (HttpServletRequest) fc.getExternalContext().getRequest();
		String reqString = origRequest.getRequestURI();
		String queryString = origRequest.getQueryString();
		// The stored URL includes the query string, e.g. /x/page.jsf?id=3.
		if (queryString!=null) reqString = reqString+"?"+queryString;
		if (l!=null) l.setUrl(reqString);
		nh.handleNavigation(fc,null,"logout");
        }
	}
}
