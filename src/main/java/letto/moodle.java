package letto;

import daten.database.Activity;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.Schuljahr;
import daten.database.User;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.enterprise.context.SessionScoped;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import letto.components.Msg;
import letto.login.Login;

/**
 * Navigation der Startseite main.xhtml: sie zeigt im Panel "main" die aktuelle Ansicht
 * (ui:include von #{moodle.viewPage}).
 * So meldet sich ein Bildschirm an: eine Bean-Methode erledigt ihre Arbeit und ruft
 * m.setViewName(view, [form,] bean, method, params...). view ist die Seite /view.xhtml, ein
 * ui:composition-Fragment mit eigenem h:form (form, sein Name, wird nicht gebraucht); bean (EL-Name),
 * method und params sind der Aufruf, der die Ansicht wieder aufbaut (loadCurrentView, zurück). Danach wird
 * "main" per Ajax aktualisiert oder Login.redirect("main.jsf") aufgerufen. Das Menü der
 * Startseite ruft show(view, bean, method). Die vorige Ansicht kommt auf einen Stapel.
 */
@Named("moodle")
@SessionScoped
public class moodle implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Ansicht mit dem Aufruf, der sie aufbaut */
	private static class View implements Serializable {
		private static final long serialVersionUID = 1L;
		final String name, bean, method;
		final Object[] params;
		View(String name, String bean, String method, Object[] params) {
			this.name = name; this.bean = bean; this.method = method; this.params = params;
		}
	}

	@PersistenceContext private EntityManager em;
	@Inject private Login login;

	/**
	 * Starting view with no name and no call. The first setViewName pushes it onto the stack, so
	 * going back from there leads to an empty view.
	 */
	private View view = new View("", "", "", null);
	private final Deque<View> stack = new ArrayDeque<>();
	private boolean loadDialogs;
	private List<Klasse> klassen = new ArrayList<>();
	private Klasse klasse;

	/** Zeigt view; bean.method(params) baut die Ansicht wieder auf. Eine andere vorige Ansicht kommt auf den Stapel */
	public void setViewName(String view, String bean, String method, Object... params) {
		// Showing the same view again, for example to reload it, does not push it a second time,
		// so back does not land on the same page.
		if (!this.view.name.equals(view)) stack.push(this.view);
		this.view = new View(view, bean, method, params);
	}

	public void setViewName(String view, String form, String bean, String method, Object... params) {
		setViewName(view, bean, method, params);
	}

	/** Zeigt view ohne die aktuelle Ansicht auf den Stapel zu legen */
	public void setViewNameNoStackBack(String view) {
		// Going back skips the current view, and the new one cannot be rebuilt by loadCurrentView
		// because it has no bean or method.
		this.view = new View(view, "", "", null);
	}

	/** Ruft die öffentliche Methode der Bean der aktuellen Ansicht mit deren Parametern auf */
	public void loadCurrentView() {
		View v = view;
		// Views without a bean or method, such as the starting view or those from
		// setViewNameNoStackBack, are only shown and never rebuilt.
		if (v.bean == null || v.bean.isEmpty() || v.method == null || v.method.isEmpty()) return;
		Object b = findBean(v.bean);
		// A view stored with null params is called with no arguments.
		Object[] p = v.params == null ? new Object[0] : v.params;
		if (b == null) return;
		for (Method mt : b.getClass().getMethods()) {
			// Chosen by name and number of arguments only. Overloads with the same count are tried
			// in the order getMethods returns them.
			if (!mt.getName().equals(v.method) || mt.getParameterCount() != p.length) continue;
			try {
				mt.invoke(b, p);
				return;
			} catch (IllegalArgumentException e) {
				// andere Überladung mit passenden Parametertypen suchen
			} catch (InvocationTargetException e) {
				// The method was found but threw. Only its cause is reported, and no other
				// overload is tried.
				Msg.err("Fehler beim Laden der Ansicht " + v.name, String.valueOf(e.getCause()));
				return;
			} catch (IllegalAccessException e) {
				return;
			}
		}
	}

	/** Zurück zur vorigen Ansicht und diese neu aufbauen */
	public void navToOldTreeLink() {
		// With an empty stack the current view stays and is only rebuilt.
		if (!stack.isEmpty()) view = stack.pop();
		loadCurrentView();
	}

	/** Zurück zur vorigen Ansicht und die Startseite im Browser neu laden */
	public void navigateForce() {
		navToOldTreeLink();
		Login.redirect("main.jsf");
	}

	/** Menü der Startseite: zeigt view, ruft bean.method() auf und lädt die Startseite neu */
	public String show(String view, String bean, String method) {
		setViewName(view, bean, method);
		loadCurrentView();
		// Keeps the messages of the bean call across the redirect. Without this, errors from
		// loadCurrentView would be lost.
		FacesContext.getCurrentInstance().getExternalContext().getFlash().setKeepMessages(true);
		return "/main?faces-redirect=true";
	}

	/** Ergebnisse des Tests der Aktivität (test.showErgebnisse) */
	public void showTestResults(Activity a) {
		setViewName("tests/ergebnisse", "test", "showErgebnisse", a);
		loadCurrentView();
	}

	/** Test der Aktivität (test.changeTest): edit die Testeinstellungen, sonst die Startseite des Tests */
	public void createTest(Activity a, boolean edit) {
		setViewName(edit ? "tests/testEdit" : "tests/test", "test", "changeTest", a);
		loadCurrentView();
	}

	/** Lädt die Klassen des Benutzers (Schüler: seine, Lehrer: die er unterrichtet); gewählt bleibt die Klasse oder eine des aktuellen Schuljahres */
	public void refreshNavigation() {
		klassen = new ArrayList<>();
		User u = login.getUser();
		if (u != null) {
			// A class can appear both through SchuelerKlasse and LehrerKlasse. contains, which
			// relies on Klasse.equals, keeps it only once.
			for (SchuelerKlasse sk : u.getSchuelerKlasses()) if (!klassen.contains(sk.getKlasse())) klassen.add(sk.getKlasse());
			for (LehrerKlasse lk : u.getLehrerKlasses()) if (!klassen.contains(lk.getKlasse())) klassen.add(lk.getKlasse());
		}
		// The selected class is kept as long as it still belongs to the user.
		if (klassen.contains(klasse)) return;
		Schuljahr sj = Schuljahr.current(em);
		// Prefers the first class of the current school year, then the first class at all. With no
		// classes, nothing is selected.
		klasse = klassen.stream().filter(k -> sj != null && sj.equals(k.getSchuljahr())).findFirst().orElse(klassen.isEmpty() ? null : klassen.get(0));
	}

	/** Bean mit dem EL-Namen name (z.B. "test"), null wenn es keine gibt */
	public static Object findBean(String name) {
		BeanManager bm = CDI.current().getBeanManager();
		// resolve picks one bean when several share the EL name and returns null if none remains.
		Bean<?> b = bm.resolve(bm.getBeans(name));
		return b == null ? null : bm.getReference(b, b.getBeanClass(), bm.createCreationalContext(b));
	}

	/** Parameter für setViewName */
	public static Object[] param(Object... p) {
		return p;
	}

	/** Seite der aktuellen Ansicht für ui:include, null wenn es sie (noch) nicht gibt */
	public String getViewPage() {
		String page = "/" + view.name + ".xhtml";
		try {
			// A missing page file gives null instead of a broken ui:include. An empty name also
			// gives null, because the path would only be "/.xhtml".
			return view.name.isEmpty() || FacesContext.getCurrentInstance().getExternalContext().getResource(page) == null ? null : page;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isLoadDialogs() { return loadDialogs; }
	public void setLoadDialogs(boolean loadDialogs) { this.loadDialogs = loadDialogs; }
	public List<Klasse> getKlassen() { return klassen; }
	public Klasse getKlasse() { return klasse; }
	public void setKlasse(Klasse klasse) { this.klasse = klasse; }
}
