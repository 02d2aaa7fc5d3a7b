package letto;

import javax.enterprise.context.RequestScoped;
import javax.faces.context.FacesContext;
import javax.inject.Named;

/**
 * Id einer Frage, die eine Seite über den Request-Parameter "id" zur Vorschau anfordert
 * (z.B. letto/views/tests/questionResult.jsf?id=12); 0 ohne Parameter.
 */
@Named("loadDetail")
@RequestScoped
public class LoadDetail {

	/**
	 * Returns 0 when the parameter is missing, when there is no JSF request, or when the value is
	 * not a number. Callers cannot tell these cases apart.
	 */
	public long getId() {
		FacesContext fc = FacesContext.getCurrentInstance();
		String id = fc == null ? null : fc.getExternalContext().getRequestParameterMap().get("id");
		try {
			return id == null ? 0 : Long.parseLong(id.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
