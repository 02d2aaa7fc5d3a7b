/*
 * Edits the logged-in user's school record, its departments, the top-level category tree and the
 * subjects taught in one selected department, as a view-scoped JSF bean. init loads the school by
 * the id held in Login, counts all schools, loads the main categories and selects the first
 * department, then loads that department's subjects. Each write runs inside the injected
 * UserTransaction, attempts a rollback when a listed exception occurs, and reports through Msg.
 * After a successful commit most actions put the merged school back into Login and call
 * conf.init(). The fields schule, abteilungen and abt are shared state, and abt is the department
 * that the department actions and loadGegenstaende work on.
 */
package letto.config;

import daten.database.Abteilung;
import daten.database.Category;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.Semestrierung;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.ConfigHandler;
import letto.login.Login;
import letto.login.LoginException;

import org.primefaces.event.CellEditEvent;

/****
 * Bean zur Konfiguration: Schuldaten + Abteilungen + Kategorien
 ****/
@Named
@ViewScoped
public class SchuleConf implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Container-managed entity manager; it runs every query, merge and remove, while utx marks
	 * where transactions begin and end.
	 */
	@PersistenceContext
	private EntityManager em;
	
	/**
	 * Bean-managed JTA transaction; each write calls begin and commit explicitly, and the catch
	 * blocks roll it back.
	 */
	@Resource()
	private javax.transaction.UserTransaction utx;
	
	@Inject
	private Login l;
	
	@Inject
	private ConfigApplication globalConf;
	
	@Inject
	private ConfigHandler conf;
	
	/**
	 * Working copy of the user's school; after each merge it is replaced by the instance that
	 * merge returned.
	 */
	private Schule schule;
	private List<Abteilung> abteilungen;
	private List<Category> categories = new ArrayList<Category>();
	/**
	 * Selection bound to the bulk delCat(); it is read only there.
	 */
	private List<Category> selCategories;
	private String neueAbteilung = "";
	private String neueKategorie = "";
	private Abteilung abt;
	private ArrayList<Klasse> klassen;
	/**
	 * Lazy cache for getUserAddedLehrerKlassen; null means it has not been computed yet.
	 */
	ArrayList<LehrerKlasse> addedKlassen;
	private String msg = "";
	private List<Gegenstand> gegenstaende;
	/**
	 * Stays 0 when the lookup in init throws.
	 */
	private int schulAnzahl = 0;
	private SchulTyp  schulTyp;

	public SchuleConf() 
	{
	}
	@PostConstruct
	public void init()
	{
		// alle loeschen vor dem neu Laden
		em.getEntityManagerFactory().getCache().evictAll();

		// Any exception here, for example when Login holds no school, is swallowed; schule then
		// stays null and init returns after loading the categories.
		try
		{
			schule = Schule.find(l.getSchule().getId(),em);
			
			// COUNT liefert in JPQL einen Long
			schulAnzahl = em.createQuery("select count(s) from Schule s", Long.class).getSingleResult().intValue();
			
			// Puts the freshly loaded instance back into Login so that other beans work on the
			// same school.
			l.setSchule(schule);	
		}
		catch(Exception e) {}
		
		categories = em.createNamedQuery("Category.findMain",Category.class).getResultList();

		// Without a school, abteilungen, abt and gegenstaende stay unset.
		if (schule == null) return;
		abteilungen = schule.getAbteilungs(); 
		// Selects the first department by default, or null if the school has none.
		abt = abteilungen.size() > 0 ? abteilungen.get(0) : null;
		
		// Must run after abt is set, because the query binds abt as a parameter.
		loadGegenstaende();
		msg ="";
	}


	/*****************************
	 *                           / Abteilungen der Schule
	 *****************************
	 */

		public List<Semestrierung> getSemestrierung(){
			return Arrays.asList(Semestrierung.values());
		}
	
	/**
	 * Creates a department with a fixed placeholder name; if one with that name already exists,
	 * addAbteilung returns null, so abt becomes null and msg holds the duplicate warning.
	 */
	public void neueAbteilung() 
	{
		neueAbteilung = "Neue Abteilung";
		abt = addAbteilung();
		
	}

	public Abteilung addAbteilung() 
	{
		msg = "";
		// Trimming first means that input of only blanks counts as empty and that the duplicate
		// check ignores surrounding spaces.
		neueAbteilung = neueAbteilung.trim();
		if (neueAbteilung.length() == 0) 
		{
			return null;
		}
		// Checks for duplicates only against the cached list, using exact case-sensitive equals,
		// so "informatik" and "Informatik" count as different names.
		for (Abteilung a : abteilungen) 
			if (a.getName().equals(neueAbteilung) && a.getSchule().equals(schule))
			{
				msg = "Diese Abteilung ist schon vorhanden! Sie müssen eine neue Abteilungsbezeichnung eingeben.";
				return null;
			}

		Abteilung abt = new Abteilung();
		abt.setName(neueAbteilung);
		abt.setSchule(schule);
		// The short name is the first three characters of the department name, e.g. "Informatik"
		// gives "Inf". A shorter name is used whole.
		String kurzBez = neueAbteilung.length() > 3 ? neueAbteilung.substring(0, 3) : neueAbteilung;
		abt.setKurzBezeichnung(kurzBez);
		// The department is not persisted on its own; it reaches the database only through the
		// merge of schule below.
		schule.getAbteilungs().add(abt);
		try
		{
			utx.begin();
			// merge returns a separate managed copy, so the local abt is not the stored entity;
			// the name search after the commit fetches the stored one.
			schule = em.merge(schule);
			utx.commit();
			
			abteilungen = schule.getAbteilungs();
			l.setSchule(schule);
			
			// Login and the config handler are refreshed only after the commit succeeds, so a
			// failed save leaves both on their previous state.
			conf.init();
			
			// Finding the department by name yields the managed copy that carries its database id;
			// if no name matches, abt stays the new, unmerged object.
			for (Abteilung a : schule.getAbteilungs()) if (a.getName().equals(neueAbteilung)) 
			{
				abt = a;
				break;
			}
		}
		catch (Exception e)
		{
			
			try
			{
				utx.rollback();
				Msg.err("Fehler beim Speichern der Abteilunge", e.getMessage());
			} catch (IllegalStateException | SecurityException | SystemException e1)
			{
			}
			
			Msg.err("Fehler beim Speichern der Abteilung", e.getStackTrace().toString());
			e.printStackTrace();
		}
		
		// The input is cleared whether the save succeeded or failed; the returned value is
		// whatever abt holds at this point.
		neueAbteilung = "";
		return abt;
	}
	
	public void delAbteilung() 
	{
		msg="";
		// Nothing is selected, so there is nothing to delete.
		if(abt == null) return;
		try
		{
			utx.begin();
			// The department is removed from the school's collection, and the change is written by
			// the merge of the school, not by a direct em.remove.
			schule.removeAbteilung(abt);
			schule = em.merge(schule);
			utx.commit();
			abteilungen = schule.getAbteilungs();
			l.setSchule(schule);
			
			conf.init();
			
		}
		catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e)
		{
			try
			{
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1)
			{
			}
			Msg.err("Löschen der Abteilung ist nicht möglich, da noch Klassen, Schüler, etc dahinter liegen!", e.getStackTrace().toString());
			e.printStackTrace();
		}
	}
		
		
	public void storeAbteilung()
	{
		if (abt == null)
		{
			return;
		}
		try
		{
			utx.begin();
			// An id greater than 0 marks a department that is already stored and gets merged; id 0
			// means it is new and gets persisted.
			if (abt.getId() > 0)
				abt = em.merge(abt);
			else
				em.persist(abt);
			utx.commit();

			// The school is taken from the department after the commit, so abt must have its
			// school set.
			schule = abt.getSchule();
			l.setSchule(schule);
			
			conf.init();
			
			abteilungen = schule.getAbteilungs();
			Msg.info("Abteilungsdaten wurden erfolgreich gespeichert!", "");
		}
		catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e)
		{
			try
			{
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1)
			{
			}
	
			Msg.err("Speichern der Abteilung ist nicht möglich! Datenbankfehler!", e.getStackTrace().toString());
			e.printStackTrace();
		}
		
	}

	/*****************************
	 *                           / Schule
	 *****************************
	 */


	public void storeSchule() 
	{
		// With no school loaded there is nothing to save.
		if (schule == null) return;
		try
		{
			utx.begin();
			schule = em.merge(schule);
			utx.commit();
			abteilungen = schule.getAbteilungs();
			l.setSchule(schule);
			conf.init();
		} 
		catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e)
		{
			try
			{
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1)
			{
			}
			Msg.err("Speichern der Schuldaten fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
			e.printStackTrace();
		}
		// globalConf.init() runs even when the save failed, unlike conf.init(), which runs only
		// after a commit.
		globalConf.init();
	}
	
	
	/**
	 * Deletes, in one transaction, every department of the user's school that has no classes; the
	 * school comes from l.getUser() rather than the schule field.
	 */
	public void delUnusedAbteilung()
	{
		try
		{
			utx.begin();
			List<Abteilung> delAbt = em.createQuery("select a from Abteilung a where a.klasses is EMPTY and a.schule = :schule",Abteilung.class)
									   .setParameter("schule", l.getUser().getSchule())
									   .getResultList();
			for (Abteilung a : delAbt) em.remove(a);
			utx.commit();
			// l.init() is called here, instead of l.setSchule, because departments were removed
			// without touching the local schule.
			l.init();
			conf.init();
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e)
		{
			try
			{
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1)
			{
			}
			Msg.err("Speichern der Schuldaten fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
			e.printStackTrace();
		}
		
		// init() reloads the bean's state from the database whether or not the deletion succeeded.
		init();
		
	}

	 public void loadGegenstaende() 
	 {
		 // Joins subject, teacher-class link, class and department; distinct collapses a subject
		 // taught in several classes of the department into one row, sorted by kuerzel.
		 gegenstaende = em.createQuery(
				"select distinct g from Gegenstand g join g.lehrerKlasses lk join lk.klasse k join k.abteilung a where a = :abt order by g.kuerzel",
	             Gegenstand.class).setParameter("abt", abt).getResultList();
	 }

	 

	/*****************************
	 * * / Kategorien
	 *****************************
	 * 
	 * 
	 * Fach-/Semester/Themenkategorien
	 * 
	 */
	
	public void addCat()
	{
		// Empty or null input is ignored; unlike addAbteilung, the input is not trimmed.
		if(neueKategorie == null || neueKategorie.length() == 0) return;
		try
		{
			List<Category> root = em.createNamedQuery("Category.findRoot",Category.class).getResultList();
			
			Category rootCat = null;
			// If no root category exists, an empty Category is persisted in its own transaction
			// and used as the root.
			if (root.size() == 0)
			{
				utx.begin();
				Category mainCat = new Category();
				em.persist(mainCat);
				utx.commit();
				rootCat = mainCat;
			}
			else
			{
				rootCat = root.get(0);
			}

			try
			{
				// getSingleResult serves as an existence test: NoResultException leads to creating
				// the category, and NonUniqueResultException means it already exists more than
				// once, so nothing is added.
				em.createQuery("SELECT c FROM Category c where c.parent =:root and c.name like :name",Category.class)
				  .setParameter("name", neueKategorie)
				  .setParameter("root", rootCat)
				  .getSingleResult();
				// im ersten Level gibt es die Kategorie schon
			}
			catch (NoResultException e)
			{
				// Category doesn't exist
				// store new Category neueKategorie
				utx.begin();
				// The new child is linked in both directions, with the parent set and the child
				// added to the root's list, and it is stored through the merge of the root.
				Category n = new Category();
				n.setParent(rootCat);
				n.setName(neueKategorie);
				rootCat.getCategories().add(n);
				rootCat = em.merge(rootCat);
				utx.commit();
			}
			catch (NonUniqueResultException e)
			{
			}
			// The list is reloaded and the input cleared only when no transaction exception
			// reached the outer catch.
			categories = em.createNamedQuery("Category.findMain",Category.class).getResultList();
			neueKategorie = "";
			
		} catch ( NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e ) {
			try
			{
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1)
			{
			}
			Msg.err("Speichern der neuen Kategorie fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Requires a stored department, since id 0 marks one not yet persisted. The department's index
	 * in the school's list is recorded before the merge, because merge returns new instances;
	 * after the commit the same index in the merged list gives the managed copy of abt.
	 */
	public void addCat2Abt() throws NotSupportedException, SystemException, SecurityException, IllegalStateException, RollbackException, HeuristicMixedException, HeuristicRollbackException, LoginException
	{
		if (abt == null || abt.getId() == 0) {
			Msg.err("Kategorie-Zuordnungen können erst nach erfolgtem Anlegen der Abteilung in der Datenbank erfolgen","");
			return;
		}
		
		try 
		{
			int pos = schule.getAbteilungs().indexOf(abt);
			
			utx.begin();
			 
			schule = em.merge(schule); 
			utx.commit();
			
			abteilungen = schule.getAbteilungs();
			abt = abteilungen.get(pos);
			l.setSchule(schule);
			conf.init();
			
		} catch ( NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e ) {
			try
			{
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1)
			{
			}
			Msg.err("Speichern der neuen Kategorie fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
			e.printStackTrace();
		}
	}
		

	public List<LehrerKlasse> getUserAddedLehrerKlassen()
	{
		// The result is computed once per view, and later calls return the cached list even if the
		// underlying links change.
		if (addedKlassen != null) return addedKlassen;  

		addedKlassen = new ArrayList<LehrerKlasse>();
		
		Date cur = new Date();
		for (LehrerKlasse lk : l.getUser().getLehrerKlasses())
		{
			// Keeps links whose class's school year covers today's date and that are marked
			// user-added; contains() skips entries that are equal to one already added.
			if ( lk.getKlasse().getSchuljahr().fitsDate(cur) && lk.isUserAdded() && !addedKlassen.contains(lk))  addedKlassen.add(lk);
		}

		return addedKlassen;
	}
	

	public void delCatZuordnung(Category cat)
	{
		try
		{
			utx.begin();
			// Merges the current department; flush sends its SQL before the commit, and then Login
			// receives the department's school.
			abt = em.merge(abt);
			em.flush();
			utx.commit();
			
			l.setSchule(abt.getSchule());
			conf.init();
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e)
		{
			try
			{
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1)
			{
			}
			Msg.err("Löschen der Kategorie-Zuordnungen fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
			e.printStackTrace();
		}
	}
	
	public void delCat(Category c)
	{
		try
		{
			utx.begin();
			// remove needs a managed instance, so the detached category is merged first; the
			// init() afterwards reloads the categories and all other state.
			c = em.merge(c);
			em.remove(c);
			utx.commit();
			init();
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e)
		{
			try
			{
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1)
			{
			}
			Msg.err(c.getName() + ": Löschen der Kategorie fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Each selected category gets its own transaction, so a failure on one does not undo deletions
	 * already committed. For example, selecting A (no children) and B (one child) deletes A and
	 * reports B.
	 */
	public void delCat()
	{
		String err = "";
		String done = "";
		for (Category cat : selCategories)
		{
			// A category that still has children is skipped and only listed in err.
			if (cat.getCategories().size() > 0) // noch Kinder => nicht loeschen
			{
				err += cat.getName()+", ";
				continue;
			}
			try
			{
			utx.begin();
			cat = em.merge(cat);
			em.remove(cat);
			
			utx.commit();
			done += cat.getName()+", ";
			} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
					| RollbackException | HeuristicMixedException | HeuristicRollbackException e)
			{
				try
				{
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1)
				{
				}
				Msg.err(cat.getName() +": Löschen der Kategorie fehlgeschlagen! Datenbankfehler!", e.getStackTrace().toString());
				e.printStackTrace();
			}
		}
		// Only one summary is shown: if any category was skipped, only the warning appears and the
		// deleted ones are not listed.
		if (!err.isEmpty()) 
			Msg.warn("Folgende Kategorien wurden nicht gelöscht, da sie noch Daten enthalten:",err);
		else 
			Msg.info("Gelöscht wurden: " + done,"");

		categories = em.createNamedQuery("Category.findMain",Category.class).getResultList();
	}
	
	
	public void onGegenstandEdit(CellEditEvent event) 
	{
	     FacesContext context = FacesContext.getCurrentInstance();
	     // Resolves the EL name g in the current request to get the edited subject, then merges it
	     // and reloads the list.
	     Gegenstand g = context.getApplication().evaluateExpressionGet(context, "#{g}", Gegenstand.class); 

			try
			{
				utx.begin();
				g = em.merge(g);
				utx.commit();
				loadGegenstaende();
			}
			catch (Exception e)
			{
				try
				{
					utx.rollback();
					Msg.err("Fehler beim Speichern des Gegenstandes",e.getMessage());
				} catch (IllegalStateException | SecurityException | SystemException e1) {}
				Msg.err("Fehler beim Speichern des Gegenstandes",e.getStackTrace().toString());
				e.printStackTrace();
			}
	}

	/*****************************
	 * Getter &  Setter 
	 *****************************
	 */

	public List<Klasse> getKlassen()
	{
		return klassen;
	}

	public Abteilung getAbt()
	{
		return abt;
	}

	public void setAbt(final Abteilung abt)
	{
		this.abt = abt;
	}

	public Schule getSchule()
	{
		return schule;
	}

	public void setSchule(final Schule schule)
	{
		this.schule = schule;
	}

	public String getNeueAbteilung()
	{
		return neueAbteilung;
	}

	public void setNeueAbteilung(String neueAbteilung)
	{
		this.neueAbteilung = neueAbteilung;
	}

	public String getNeueKategorie()
	{
		return neueKategorie;
	}

	public void setNeueKategorie(String neueKategorie)
	{
		this.neueKategorie = neueKategorie;
	}

	public String getMsg()
	{
		return msg;
	}

	public void setMsg(String msg)
	{
		this.msg = msg;
	}

	public List<Category> getSelCategories() {
		return selCategories;
	}
	public void setSelCategories(List<Category> selCategories) {
		this.selCategories = selCategories;
	}
	
	public List<Abteilung> getAbteilungen()
	{
		return abteilungen;
	}
	public void setAbteilungen(List<Abteilung> abteilungen)
	{
		this.abteilungen = abteilungen;
	}
	public List<Category> getCategories()
	{
		return categories;
	}
	public void setCategories(List<Category> categories)
	{
		this.categories = categories;
	}
	public void setKlassen(ArrayList<Klasse> klassen)
	{
		this.klassen = klassen;
	}
	
	public List<Gegenstand> getGegenstaende()
	{
		return gegenstaende;
	}
	public void setGegenstaende(List<Gegenstand> gegenstaende)
	{
		this.gegenstaende = gegenstaende;
	}
	
	


	public EntityManager getEm() {
		return em;
	}
	public UserTransaction getUtx() {
		return utx;
	}
	public Login getL() {
		return l;
	}
	public ConfigApplication getGlobalConf() {
		return globalConf;
	}
	public ConfigHandler getConf() {
		return conf;
	}
	public ArrayList<LehrerKlasse> getAddedKlassen() {
		return addedKlassen;
	}
	/**
	 * Holds the count taken in init; storing or deleting data does not update it.
	 */
	public int getSchulAnzahl() {
		return schulAnzahl;
	}
	public SchulTyp getSchulTyp() {
		return schulTyp;
	}
	public void setEm(EntityManager em) {
		this.em = em;
	}
	public void setUtx(UserTransaction utx) {
		this.utx = utx;
	}
	public void setL(Login l) {
		this.l = l;
	}
	public void setGlobalConf(ConfigApplication globalConf) {
		this.globalConf = globalConf;
	}
	public void setConf(ConfigHandler conf) {
		this.conf = conf;
	}
	/**
	 * Setting null forces getUserAddedLehrerKlassen to rebuild the list on its next call.
	 */
	public void setAddedKlassen(ArrayList<LehrerKlasse> addedKlassen) {
		this.addedKlassen = addedKlassen;
	}
	public void setSchulAnzahl(int schulAnzahl) {
		this.schulAnzahl = schulAnzahl;
	}
	public void setSchulTyp(SchulTyp schulTyp) {
		this.schulTyp = schulTyp;
	}
}
