/*
 * Lets a user assign competences from a category to one question, several questions or a single
 * subquestion, and writes those assignments onto the subquestions' competence links. A call to
 * set(...) fixes the questions and category and builds one Item per competence in zuordnungen.
 * setSubQuestion then optionally narrows editing to one subquestion, which needs the category
 * stored by set. The UI edits the Items, and onClick, onMultipleZuordnung or
 * saveKompetenzSingleQuestion push them through setKompetenz into each subquestion's link list.
 */
package melnoRa.dialoge;

import daten.database.Category;
import daten.database.Kompetenz;
import daten.database.KompetenzSubquestion;
import daten.database.Level;
import daten.database.Question;
import daten.database.SubQuestion;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import melnoRa.LettoWeb;
import melnoRa.neu.SelTree;
import melnoRa.neu.Toolbar;

@Named("kompQ")
@SessionScoped
public class KompetenzQuestionZuordnung implements Serializable {

	private static final long serialVersionUID = -1L;

	/**
	 * Questions being edited: exactly one element is single-question mode, any other length counts
	 * as multiple (see isMultiple).
	 */
	private Question [] quest;

	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;
	@Inject private LettoWeb moodleWeb;
	@Inject private Toolbar tb;

	private boolean force;

	/**
	 * One Item per competence of the category, rebuilt by set and setSubQuestion and read by
	 * setKompetenz to decide what to add, remove or keep.
	 */
	private Vector<Item> zuordnungen = new Vector<Item>();

	/**
	 * Fallback level for assigned competences that carry no level of their own.
	 */
	private Level selLevel = Level.Grundlagen;
	
    /**
     * Non-null means subquestion mode, where onClick saves straight to this subquestion; set(...)
     * clears it.
     */
    private SubQuestion subQuest;

	private Category cat;

	/**
	 * Row state kept in set: "0" means not assigned, "1" means assigned at level, "2" means the
	 * edited subquestions disagree and the link is left untouched on save. Items sort by
	 * competence name.
	 */
	public class Item implements Comparable<Item> {
		private String set;
		private Kompetenz kompetenz;
		private Level level;
		public String getSet() {
			return set;
		}
		public void setSet(String set) {
			this.set = set;
		}
		public String getName() {
			return kompetenz.getKompetenz();
		}
		public Item(String set, Kompetenz k) {
			this(set, k, Level.Grundlagen);
		}
		public Item(String set, Kompetenz k, Level level) {
			super();
			this.set = set;
			this.kompetenz = k;
			this.level = level;
		}
		@Override
		public int compareTo(Item item) {
			return this.kompetenz.getKompetenz().compareTo(item.kompetenz.getKompetenz());
		}
		@Override
		public String toString() {
			return kompetenz.getKompetenz();
		}
		public Level getLevel() {
			return level;
		}
		public void setLevel(Level level) {
			this.level = level;
		}
		public Kompetenz getKompetenz() {
			return kompetenz;
		}
		public void setKompetenz(Kompetenz kompetenz) {
			this.kompetenz = kompetenz;
		}
	}

	@PostConstruct
	public void init() {
	}

	public void setSubQuestion(SubQuestion subQuest) {
		// The toolbar selection is reset before the checks, so it happens even when the method
		// returns early.
		tb.setSelection(SelTree.SubQuestion, null);
		// Does nothing until set(...) has stored a category.
		if (cat==null) return;
		if (subQuest==null) {
			Msg.warn("Subquestion ist NULL", "");
			return;
		}
		this.subQuest = subQuest;
		quest = new Question[1];
		quest[0] = subQuest.getParent();
		zuordnungen = new Vector<>();
		List<Kompetenz> komp = searchKompetenzen(cat);
		if (komp==null) return;
		for (Kompetenz k : komp) {
			// containsKompetenz yields the level of an existing link, or null when the subquestion
			// has none for this competence.
			Level l = subQuest.containsKompetenz(k);
			if (l==null) this.zuordnungen.addElement(new Item("0", k, null));
			else this.zuordnungen.addElement(new Item("1", k, l));
		}
	}

	private List<Kompetenz> searchKompetenzen(Category c) {
        return c.searchKompetenzen();
	}

	public void set(Question q, Category c) {
		quest = new Question[1];
		quest[0] = q;
		set(quest, c);
	}

	public void set(Question[] quest, Category c) {
		this.quest = quest;
		this.cat = c;
		this.subQuest = null;
		zuordnungen = new Vector<Item>();
		if (quest==null) return;
		List<Kompetenz> list = searchKompetenzen(c);
		if (list == null) return;
		for (Kompetenz k : list) {
			// Single mode takes the state of the only question; multiple mode merges the states of
			// all questions.
			if (!isMultiple()) {
				Item item = null;
				Question q = quest[0];
				item = equalKompetenzen(q, k);
				this.zuordnungen.addElement(item);
			} else {
				int i = 0;
				Item item = null;
				for (Question q : quest) {
					// The first question gives the baseline; if it is already mixed inside itself,
					// no later question can change that.
					if (i++==0) {
						item = equalKompetenzen(q, k);
						if (item.set=="2") break;
					}
					else {
						Item item2 = equalKompetenzen(q, k);
						// Every later question must match the baseline in both state and level,
						// otherwise the row becomes "2"; for example levels Grundlagen and null
						// give "2".
						if (item.set == item2.set && item.level == item2.level) continue;
						item = new Item("2", k, null);
						break;
					}
				}
				this.zuordnungen.addElement(item);
			}
		}
	}

	/**
	 * Works out one question's state for a competence by asking each subquestion for its level. No
	 * subquestions gives "0". Equal levels in all subquestions give "1" with that level, or "0"
	 * when all are null. Any difference gives "2".
	 */
	private Item equalKompetenzen(Question q, Kompetenz k) {
		if (q==null || q.getSubQuestions().size()==0) return new Item("0", k, null);
		if (q.getSubQuestions().size()>1) {
			Level l = q.getSubQuestions().get(0).containsKompetenz(k);
			for (int i=1; i<q.getSubQuestions().size(); i++) {
				Level lev = q.getSubQuestions().get(i).containsKompetenz(k);
				if (l!=lev) return new Item("2", k, null);
			}
			return l == null ? new Item("0", k, null) : new Item("1", k, l);
		}
		Level l = q.getSubQuestions().get(0).containsKompetenz(k);
		if (l==null) return new Item("0", k, null);
		else         return new Item("1", k, l);
	}

	/**
	 * Writes the current rows onto every subquestion of every selected question and merges each
	 * question inside one transaction, rolling back on any failure.
	 */
	public void onMultipleZuordnung() {
		try {
			utx.begin();
			for (Question q : quest) {
				for (SubQuestion sq : q.getSubQuestions()) {
					setKompetenz(sq);
				}
				em.merge(q);
			}
			utx.commit();
			// After the commit the same rows are also applied to the subquestions of the question
			// held by LettoWeb, outside the transaction.
			for (SubQuestion sq : moodleWeb.getQ().getSubQuestions()) {
				setKompetenz(sq);
			}
			Msg.info("Kompetenzen wurden für alle ausgewählte Fragen gesetzt!", "");
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) {
			}
			Msg.err("Fehler beim Zuordnen der Kompetenzen", Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
	}

	/**
	 * Applies the rows only in single-question mode and only when q has the same id as the edited
	 * question; any exception is ignored.
	 */
	public void saveKompetenzSingleQuestion(Question q) {
		try {
			if (subQuest==null && quest.length==1 && quest[0].getId()==q.getId()) {
				for (SubQuestion sq : q.getSubQuestions()) {
					setKompetenz(sq);
				}
			}
		} catch (Exception e) {
		}
	}

	public void onClick() {
		for (Item i : zuordnungen) {
			switch (i.set) {
			// An assigned row without a level takes selLevel, so setKompetenz stores a definite
			// level.
			case "1": if (i.level==null) i.level=selLevel; break;
			// With a single subquestion "mixed" has no meaning, so such rows are turned into
			// removals.
			case "2": if (subQuest!=null) i.set="0"; break;
			}
		}
		try {
			if (subQuest!=null) {
				utx.begin();
				setKompetenz(subQuest);
				em.merge(subQuest);
				utx.commit();
			} else if (quest!=null && quest.length==1) {
				// In single-question mode the question is only marked changed here; the links are
				// written later by saveKompetenzSingleQuestion.
				quest[0].setChanged();
			}
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) {
			}
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites sq's competence links from zuordnungen: "0" rows remove links, "1" rows add or
	 * replace them, and "2" rows keep whatever exists.
	 */
	private void setKompetenz(SubQuestion sq) {
		Vector<Kompetenz> set       = new Vector<>();
		Vector<Kompetenz> del       = new Vector<>();
		Vector<Kompetenz> unchanged = new Vector<>();

		// remove duplicate links
		Vector<KompetenzSubquestion> links = new Vector<KompetenzSubquestion>();
		// Drops any link equal by equals to an earlier one, keeping the first.
		Iterator<KompetenzSubquestion> iter = sq.getKompetenzenLink().iterator();
		while (iter.hasNext()) {
		    KompetenzSubquestion l = iter.next();
			if (links.contains(l)) {
				iter.remove();
			}
			else
				links.add(l);
		}

		for (Item i : zuordnungen) {
			switch (i.set) {
			case "0": del.add(i.kompetenz); break;
			case "1": set.add(i.kompetenz); break;
			case "2": unchanged.add(i.kompetenz); break;
			}
		}
		iter = sq.getKompetenzenLink().iterator();
		while (iter.hasNext()) {
		    KompetenzSubquestion l = iter.next();
			// Removal goes through the iterator so the list can be changed while it is being
			// walked.
			if (del.contains(l.kompetenz)) {
				iter.remove();
			}
		}
		for (Kompetenz k : set) {
			Item i = find(k);
			if (i!=null) {
				// Same fallback as onClick, so a level is present even if onClick did not run
				// first.
				Level lev = i.level!=null ? i.level : selLevel;
				KompetenzSubquestion l = new KompetenzSubquestion(sq, k, lev);
				// A link equal to the new one is replaced at its position, so order stays stable;
				// otherwise the new link is appended.
				if (!sq.getKompetenzenLink().contains(l)) sq.getKompetenzenLink().add(l);
				else {
					int pos = sq.getKompetenzenLink().indexOf(l);
					sq.getKompetenzenLink().set(pos, l);
				}
			}
		}
	}

	/**
	 * Linear search returning the first row whose competence equals k, or null.
	 */
	private Item find(Kompetenz k) {
		for (Item i : zuordnungen) {
			if (i.kompetenz.equals(k)) return i;
		}
		return null;
	}

	public boolean isMultiple() {
		// A null array counts as single mode; an empty array counts as multiple.
		if (quest==null) return false; 
		return quest.length!=1;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public boolean isSubQuestMode() {
		return subQuest!=null;
	}

	public SubQuestion getSubQuest() {
		return subQuest;
	}

	public void setSubQuest(SubQuestion subQuest) {
		this.subQuest = subQuest;
	}

	public Vector<Item> getZuordnungen() {
		return zuordnungen;
	}

	public void setZuordnungen(Vector<Item> zuordnungen) {
		this.zuordnungen = zuordnungen;
	}

	public Question[] getQuest() {
		return quest;
	}

	public void setQuest(Question[] quest) {
		this.quest = quest;
	}

	public Level[] getLevels() {
		return Level.values();
	}

	public Level getSelLevel() {
		return selLevel;
	}

	public void setSelLevel(Level selLevel) {
		this.selLevel = selLevel;
	}

	public Category getCat() {
		return cat;
	}

	public void setCat(Category cat) {
		this.cat = cat;
	}
}
