/*
 * Keeps the cascading selection of school year, department, class and user that is offered for
 * changing into another user, in student or teacher mode. The constructor loads all school years,
 * the current year and the departments of the logged-in user's school, preselects the first
 * department in which that user teaches this year, and then fills the class list or the teacher
 * list. Callers set an upper level through its setter and then call the matching change method,
 * which clears the lower selections and reloads the lists below it. loadClasses and changeKlasse
 * call each other, so a valid preselected class also fills the user list.
 */
package letto.login;

import daten.database.Abteilung;
import daten.database.Klasse;
import daten.database.Schuljahr;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import letto.moodle;

public class ChangeRole implements Serializable {

	private static final long serialVersionUID = 1L;

	private EntityManager em;
	private Login.UserModes userRole;
	private Login l;

	List<Schuljahr> schuljahre;
	List<Abteilung>	abteilungen;
	List<Klasse>	klassen;
	List<User>		users;
	private Schuljahr curYear;
	private Abteilung curAbt;
	private Klasse	  curClass;
	private User	  curUser;


	/**
	 * curYear and curAbt must be set before loadClasses or changeKlasse runs, because both bind
	 * them as query parameters.
	 */
	public ChangeRole(EntityManager em, Login.UserModes userRole, Login l, moodle m) {
		this.em = em;
		this.userRole = userRole;
		this.l=l;
		schuljahre = em.createNamedQuery("Schuljahr.findAll",Schuljahr.class).getResultList();
		curYear = Schuljahr.current(em);
		abteilungen = em.createNamedQuery("Abteilung.findAll",Abteilung.class).setParameter("schule", l.getSchule()).getResultList();
		if (abteilungen.size()>0) {
			// preselect the first department in which the logged-in user teaches this year
			List<Abteilung> abt = em.createQuery("SELECT distinct a FROM Abteilung a join a.klasses k join k.lehrerKlasses lk where k.schuljahr =:schuljahr "
					+ "and lk.user =:user",Abteilung.class).setParameter("schuljahr", curYear).setParameter("user", l.getLoggedUser()).getResultList();
			// If the user teaches in no department this year, curAbt stays null, and in teacher
			// mode changeKlasse then lists every user flagged as teacher.
			if (abt.size()>0) curAbt = abt.get(0);
		} else curAbt = null;
		klassen = new ArrayList<>();
		users =  new ArrayList<>();
		// In student mode the class from m is preselected only if it is among the classes of the
		// current year and department; otherwise curClass is null and users stays empty.
		if (userRole == Login.UserModes.Schueler) loadClasses(m.getKlasse());
		else if (userRole == Login.UserModes.Lehrer) changeKlasse();
	}

	/**
	 * Keeps curAbt and reloads the classes for the year set beforehand through setCurYear; no
	 * class is preselected, so users is not reloaded and keeps its previous entries.
	 */
	public void changeSchuljahr() {
		curClass = null;
		curUser = null;
		loadClasses(null);
	}

	public void changeAbteilung() {
		curClass = null;
		curUser = null;
		// Teachers get every user teaching a class of curAbt in curYear, ordered by name, and the
		// logged-in user stays selected if among them; students get the class list of the new
		// department.
		if (userRole == Login.UserModes.Lehrer) {
			String sql = "SELECT distinct u "+"FROM Klasse k, LehrerKlasse lk, User u, Abteilung a, Schuljahr sj "+
					"where k = lk.klasse and lk = u.lehrerKlasses and a = k.abteilung and sj = k.schuljahr and a = :abteilung and sj = :schuljahr order by u.name";
			TypedQuery<User> q = em.createQuery(sql,User.class);
			q.setParameter("abteilung", curAbt);
			q.setParameter("schuljahr", curYear);
			this.users = q.getResultList();
			curUser = users.contains(l.getLoggedUser()) ? l.getLoggedUser() : null;
		}
		else {
			loadClasses(null);
		}
	}

	/**
	 * Student mode lists the enrolled users of curClass and clears the user choice; teacher mode
	 * ignores curClass and lists the teachers of curAbt in curYear, or all users with isTeacher =
	 * 1 when curAbt is null.
	 */
	public void changeKlasse() {
		if (userRole == Login.UserModes.Schueler) {
			String sql = "SELECT u "+
					"FROM Klasse k, SchuelerKlasse sk, User u "+
					"where k = sk.klasse and sk = u.schuelerKlasses and sk.klasse = :klasse "; 
			TypedQuery<User> q = em.createQuery(sql,User.class);
			q.setParameter("klasse", curClass);
			users = q.getResultList();			
			curUser = null;
		}
		if (userRole == Login.UserModes.Lehrer) {
			if (curAbt == null) {
				String sql = "SELECT distinct u "+
						"FROM User u where u.isTeacher = 1 "; 
				TypedQuery<User> q = em.createQuery(sql,User.class);
				users = q.getResultList();			
			} else {
				String sql = "SELECT distinct u "+"FROM Klasse k, LehrerKlasse lk, User u, Abteilung a, Schuljahr sj "+
						"where k = lk.klasse and lk = u.lehrerKlasses and a = k.abteilung and sj = k.schuljahr and a = :abteilung and sj = :schuljahr order by u.name";
				TypedQuery<User> q = em.createQuery(sql,User.class);
				q.setParameter("abteilung", curAbt);
				q.setParameter("schuljahr", curYear);
				users = q.getResultList();
			}
			curUser = users.contains(l.getLoggedUser()) ? l.getLoggedUser() : null;
		}
	}

	public void changeUser() {

	}

	/**
	 * k is kept only when the fetched list contains it, so passing null leaves curClass null; a
	 * kept class triggers changeKlasse to fill the users list.
	 */
	private void loadClasses(Klasse k) {
		TypedQuery<Klasse> q = em.createQuery("SELECT k FROM Klasse k where k.schuljahr = :schuljahr and k.abteilung = :abt order by k.name", Klasse.class);
		q.setParameter("schuljahr", curYear);
		q.setParameter("abt", curAbt);
		klassen = q.getResultList();
		curClass = klassen.contains(k) ? k : null;
		if (curClass != null) changeKlasse();
	}


	public User getCurUser() {
		return curUser;
	}

	public void setCurUser(User curUser) {
		this.curUser = curUser;
	}

	public Login.UserModes getUserRole() {
		return userRole;
	}

	public void setUserRole(Login.UserModes userRole) {
		this.userRole = userRole;
	}

	public List<Schuljahr> getSchuljahre() {
		return schuljahre;
	}

	public void setSchuljahre(List<Schuljahr> schuljahre) {
		this.schuljahre = schuljahre;
	}

	public List<Abteilung> getAbteilungen() {
		return abteilungen;
	}

	public void setAbteilungen(List<Abteilung> abteilungen) {
		this.abteilungen = abteilungen;
	}

	public List<Klasse> getKlassen() {
		return klassen;
	}

	public void setKlassen(List<Klasse> klassen) {
		this.klassen = klassen;
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public Schuljahr getCurYear() {
		return curYear;
	}

	public void setCurYear(Schuljahr curYear) {
		this.curYear = curYear;
	}

	public Abteilung getCurAbt() {
		return curAbt;
	}

	public void setCurAbt(Abteilung curAbt) {
		this.curAbt = curAbt;
	}

	public Klasse getCurClass() {
		return curClass;
	}

	public void setCurClass(Klasse curClass) {
		this.curClass = curClass;
	}

	

}
