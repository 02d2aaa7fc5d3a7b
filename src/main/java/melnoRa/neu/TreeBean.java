/*
 * Session-scoped JSF bean that builds a PrimeFaces tree of categories for the logged-in user and
 * keeps the chosen node, its category and the questions selected in that category's list. Tree
 * actions and list actions create, rename, delete, cut, copy, paste, reorder and delete categories
 * and questions. Each write runs in its own UserTransaction, and any failure ends in rollback plus
 * an error message. After a write the bean calls reloadTree or loadSelCat, which clear the JPA
 * second-level cache and read the category again. The Toolbar receives every new selection and
 * holds the clipboard that moveClipToCategory reads.
 */
package melnoRa.neu;

import daten.database.Answer;
import daten.database.Category;
import daten.database.Question;
import daten.database.QuestionType;
import daten.database.SQMODE;
import daten.database.SubQuestion;
import daten.database.TestFrage;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;

import melnoRa.CopyObject;
import melnoRa.LettoWeb;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/**
 * Kategorienbaum der Fragensammlung mit der Fragenliste der ausgewählten Kategorie. Der Baum zeigt
 * die abonnierten Hauptkategorien des Benutzers (ohne Abos die seiner Klassen, sonst alle) und darunter
 * die Benutzerkategorien der abonnierten Benutzer (ohne Abos alle).
 */
@Named("tree")
@SessionScoped
public class TreeBean implements Serializable {

	private static final long serialVersionUID = 1L;

	@Inject private Login login;
	@Inject private Toolbar tb;
	@Inject private LettoWeb moodleWeb;
	@PersistenceContext private EntityManager em;
	/**
	 * Bean-managed transactions: every write calls begin and commit itself, and any exception goes
	 * through rollback().
	 */
	@Resource private UserTransaction utx;

	/**
	 * Starts as an empty node so getRoot never returns null before init runs; init then replaces
	 * it.
	 */
	private TreeNode root = new DefaultTreeNode();
	/**
	 * Bound by the tree component through setSelNode, so it may not be a CategoryTreeNode, which
	 * onNodeSelect checks.
	 */
	private TreeNode selNode;
	/** zuletzt hier ausgewählter Knoten */
	private TreeNode marked;
	private Category selCat;
	private Question selQuestion;
	/**
	 * Filled by the question list; onQuestionSelect takes its first element as selQuestion.
	 */
	private Question[] selectedQuestions;
	/** Name für eine neue oder umbenannte Kategorie */
	private String catName = "";

	@PostConstruct
	public void init() {
		// The tree is rebuilt from scratch each time, and the old selection is found again by path
		// further down.
		root = new DefaultTreeNode();
		User u = login.getUser();
		if (u == null) return;
		// The whole shared cache is cleared so the em.find and query calls below read the current
		// database rows.
		em.getEntityManagerFactory().getCache().evictAll();
		List<Category> main = new ArrayList<>();
		// Subscribed main categories are read again by id, and one that no longer exists gives
		// null, which the loop below skips.
		for (Category c : u.getAboCategories()) main.add(em.find(Category.class, c.getId()));
		// Fallback order: the user's subscriptions, then the categories reachable through the
		// user's classes, then every main category from the named query.
		if (main.isEmpty()) main = em.createQuery("select distinct c from Category c join c.abteilungen a join a.klasses k join k.lehrerKlasses lk where lk.user = :user order by c.name", Category.class)
				.setParameter("user", u).getResultList();
		if (main.isEmpty()) main = em.createNamedQuery("Category.findMain", Category.class).getResultList();
		for (Category c : main) {
			if (c == null) continue;
			CategoryTreeNode n = new CategoryTreeNode(c, root, false);
			// Only one level below each main category is built, filtered by name through isAbo.
			for (Category s : c.getCategories())
				if (isAbo(u, s.getName())) new CategoryTreeNode(s, n, true);
		}
		// Keeps the selection across a rebuild, and clears it when that path is no longer in the
		// tree.
		if (selCat != null) {
			CategoryTreeNode n = findNode(selCat.getPath());
			if (n != null) selectNode(n);
			else { selNode = marked = null; selCat = null; }
		}
	}

	/** Benutzerkategorien: die eigene und die der abonnierten Benutzer, ohne Abos alle. */
	private static boolean isAbo(User u, String name) {
		// With no subscribed users every name passes; the user's own name always passes, and names
		// are compared exactly.
		if (u.getAboUsers().isEmpty() || name.equals(u.getName())) return true;
		for (User x : u.getAboUsers()) if (name.equals(x.getName())) return true;
		return false;
	}

	public CategoryTreeNode findNode(String path) {
		for (TreeNode n : root.getChildren()) {
			// Each child of root is cast, which holds because init adds only CategoryTreeNodes;
			// the first subtree containing the path wins.
			CategoryTreeNode x = ((CategoryTreeNode) n).findNode(path);
			if (x != null) return x;
		}
		return null;
	}

	/** Wählt den Knoten aus und klappt alle Knoten darüber auf. */
	private void selectNode(CategoryTreeNode n) {
		// Only one node carries the selected flag at a time.
		if (marked != null) marked.setSelected(false);
		marked = selNode = n;
		n.setSelected(true);
		// Every ancestor up to the root is expanded so the node is visible.
		for (TreeNode p = n.getParent(); p != null; p = p.getParent()) p.setExpanded(true);
		selCat = n.getCategory();
	}

	/**
	 * Baut den Baum neu, wählt die Kategorie mit dem Pfad aus und klappt darunter expand Ebenen auf.
	 */
	public void reloadTree(String path, int expand) {
		init();
		CategoryTreeNode n = findNode(path);
		if (n == null) return;
		selectNode(n);
		loadSelCat();
		tb.setSelection(SelTree.Kategorie, selCat);
		// expand counts n itself as a level: 0 expands nothing more, 1 expands only n, and 2
		// expands n and its children.
		expand(n, expand);
	}

	private static void expand(TreeNode n, int ebenen) {
		if (ebenen <= 0) return;
		n.setExpanded(true);
		for (TreeNode c : n.getChildren()) expand(c, ebenen - 1);
	}

	/** Auswahl einer Kategorie im Baum (p:tree select) */
	public void onNodeSelect() {
		// If the open question cannot be saved, the handler is passed by name to callFunction and
		// the selection stays unchanged.
		if (!moodleWeb.saveQuestion()) {
			moodleWeb.callFunction(this, "onNodeSelect");
			return;
		}
		if (!(selNode instanceof CategoryTreeNode)) return;
		selectNode((CategoryTreeNode) selNode);
		loadSelCat();
		// The list now shows a different category, so the old question selection is dropped.
		selectedQuestions = null;
		selQuestion = null;
		tb.setSelection(SelTree.Kategorie, selCat);
		moodleWeb.showQuestion(null);
	}

	/** Auswahl von Fragen in der Fragenliste; die erste wird im Editor gezeigt. */
	public void onQuestionSelect() {
		if (!moodleWeb.saveQuestion()) {
			moodleWeb.callFunction(this, "onQuestionSelect");
			return;
		}
		// With several questions selected the first goes to the editor; an empty or null selection
		// shows none.
		selQuestion = selectedQuestions != null && selectedQuestions.length > 0 ? selectedQuestions[0] : null;
		tb.setSelection(SelTree.Question, selQuestion);
		moodleWeb.showQuestion(selQuestion);
	}

	/** Wählt die Kategorie im Baum und die Frage in der Liste aus und zeigt sie (Suche). */
	public void selectNodeQuestion(Category c, Question q) {
		CategoryTreeNode n = findNode(c.getPath());
		if (n == null) {
			// A category outside the user's subscriptions has no node, so nothing gets selected.
			Msg.err("Die Kategorie " + c.getCategoryPath() + " ist in Ihrem Baum nicht sichtbar!", "Prüfen Sie Ihre Abos.");
			return;
		}
		selectNode(n);
		loadSelCat();
		selQuestion = q;
		selectedQuestions = new Question[] { q };
		tb.setSelection(SelTree.Question, q);
		moodleWeb.showQuestion(q);
	}

	/** Liest die ausgewählte Kategorie mit ihren Fragen neu aus der Datenbank. */
	public void loadSelCat() {
		if (selCat == null) return;
		em.getEntityManagerFactory().getCache().evictAll();
		Category c = em.find(Category.class, selCat.getId());
		// If the category was deleted, the old selCat stays in place.
		if (c == null) return;
		selCat = c;
		// The node takes the freshly read entity so the tree reflects the current state.
		if (marked instanceof CategoryTreeNode) ((CategoryTreeNode) marked).setData(c);
	}

	public List<Question> getQuestions() {
		// Returns the entity's own list, which moveQuestion reorders in place.
		return selCat == null ? new ArrayList<>() : selCat.getQuestions();
	}

	// ------------------------------------------------------------------ Kategorien

	public void newCategory() {
		if (selCat == null) {
			Msg.err("Beim Anlegen muss eine Kategorie ausgewählt sein!", "");
			return;
		}
		if (catName == null || catName.trim().isEmpty()) {
			Msg.err("Bitte geben Sie einen Namen für die Kategorie ein!", "");
			return;
		}
		Category c = new Category();
		c.setName(catName.trim());
		c.setParent(selCat);
		// saveCat merges the parent, which carries the new child in its list.
		selCat.getCategories().add(c);
		if (!saveCat(c)) return;
		// The name is cleared only after a successful save, so the user can try again.
		catName = "";
		String path = selCat.getPath();
		// Reselects the parent and expands it one level so the new child shows.
		reloadTree(path, 1);
	}

	public void renameCategory() {
		// An empty name is ignored silently, unlike in newCategory.
		if (selCat == null || catName == null || catName.trim().isEmpty()) return;
		selCat.setName(catName.trim());
		catName = "";
		saveSelCat();
		reloadTree(selCat.getPath(), 0);
	}

	/** Speichert die Kategorie über ihre Oberkategorie, damit auch die Reihenfolge gespeichert wird. */
	public boolean saveCat(Category c) {
		try {
			utx.begin();
			// A category without a parent is merged itself.
			em.merge(c.getParent() != null ? c.getParent() : c);
			utx.commit();
			return true;
		} catch (Exception e) {
			rollback();
			Msg.err("Fehler beim Speichern der Kategorie", e.getMessage());
			return false;
		}
	}

	/** Speichert die ausgewählte Kategorie, z.B. nach dem Umsortieren ihrer Fragen. */
	public void saveSelCat() {
		if (selCat == null) return;
		try {
			utx.begin();
			// The managed copy returned by merge replaces the detached one.
			selCat = em.merge(selCat);
			utx.commit();
		} catch (Exception e) {
			rollback();
			Msg.err("Fehler beim Speichern der Kategorie", e.getMessage());
		}
	}

	/** Löscht die ausgewählte Kategorie, wenn sie leer und keine Hauptkategorie ist. */
	public void deleteCategory() {
		if (selCat == null) return;
		// Refreshed first so the emptiness check below sees the current children and questions.
		loadSelCat();
		Category p = selCat.getParent();
		// Refused when there is no parent, or when the parent has no parent: Main or Main/User is
		// refused, while Main/User/Sub can be deleted.
		if (p == null || p.getParent() == null) {
			Msg.err("Hauptkategorien können hier nicht gelöscht werden!", "");
			return;
		}
		if (!selCat.getCategories().isEmpty() || !selCat.getQuestions().isEmpty()) {
			Msg.err("Die Kategorie ist nicht leer!", "Löschen oder verschieben Sie zuerst die Fragen und Unterkategorien.");
			return;
		}
		try {
			utx.begin();
			// Read again inside the transaction and removed from its parent's list before
			// em.remove.
			Category c = em.find(Category.class, selCat.getId());
			c.getParent().getCategories().remove(c);
			em.remove(c);
			utx.commit();
			Msg.info("Kategorie wurde gelöscht", selCat.getName());
		} catch (Exception e) {
			rollback();
			Msg.err("Fehler beim Löschen der Kategorie", e.getMessage());
			return;
		}
		// p was read before the delete, so the tree reopens at the parent.
		selCat = null;
		selNode = null;
		reloadTree(p.getPath(), 0);
	}

	/** Legt die ausgewählte Kategorie zum Verschieben in die Zwischenablage. */
	public void cutCategory() {
		if (selCat == null) return;
		// The flag set to true makes a later paste move this category.
		tb.setCopyObject(new CopyObject(selNode, selCat, true));
	}

	// ------------------------------------------------------------------ Fragen

	/** Neue Frage des Typs (QuestionType-Name) in der ausgewählten Kategorie, geöffnet zum Bearbeiten. */
	public void newQuestion(String typ) {
		if (selCat == null) {
			Msg.err("Beim Anlegen einer Frage muss eine Kategorie ausgewählt sein!", "");
			return;
		}
		// An unsaved edit blocks creation; unlike the select handlers, no callback is registered.
		if (!moodleWeb.saveQuestion()) return;
		Question q = new Question();
		q.setName("Neue Frage");
		q.setQuestionType(QuestionType.valueOf(typ));
		SubQuestion sq = q.getFirstSubquestion();
		sq.setGrade(1);
		// Each Moodle type gets its own mode; any other type becomes calculated with one answer at
		// fraction 100.
		switch (q.getQuestionType()) {
			case MoodleMultichoice: sq.setMode(SQMODE.MULTICHOICE); break;
			case MoodleTrueFalse: sq.setMode(SQMODE.BOOLSCH); break;
			case MoodleEssay: sq.setMode(SQMODE.FREITEXT); break;
			case MoodleMatching: sq.setMode(SQMODE.ZUORDNUNG); break;
			default:
				sq.setMode(SQMODE.CALCULATED);
				Answer a = new Answer(sq);
				a.setFraction(100);
				sq.getAnswers().add(a);
		}
		// The text starts as the subquestion name in brackets.
		q.getQuestionText().setText("[" + sq.getName() + "]");
		try {
			utx.begin();
			Category c = em.find(Category.class, selCat.getId());
			// Both sides of the link are set: the category on the question and the question in the
			// category's list.
			q.setCategory(c);
			em.persist(q);
			c.getQuestions().add(q);
			utx.commit();
		} catch (Exception e) {
			rollback();
			Msg.err("Fehler beim Anlegen der Frage", e.getMessage());
			return;
		}
		// selectNodeQuestion calls loadSelCat, so the list then contains the new question.
		selectNodeQuestion(selCat, q);
		moodleWeb.edit();
	}

	/** Legt die ausgewählten Fragen in die Zwischenablage; cut: beim Einfügen verschieben. */
	public void copyQuestion(boolean cut) {
		if (selectedQuestions == null || selectedQuestions.length == 0) {
			Msg.err("Es ist keine Frage ausgewählt!", "");
			return;
		}
		// The array is cloned, so later changes to the list selection do not change the clipboard.
		tb.setCopyObject(new CopyObject(selNode, selectedQuestions.clone(), cut));
		StringBuilder sb = new StringBuilder();
		for (Question q : selectedQuestions) sb.append(sb.length() > 0 ? ", " : "").append(q.getName());
		Msg.info(cut ? "Fragen wurden ausgeschnitten" : "Fragen wurden in die Zwischenablage kopiert", sb.toString());
	}

	/** Einfügen der Zwischenablage, wenn eine Frage ausgewählt ist: in deren Kategorie. */
	public void moveQuestion() {
		moveClipToCategory();
	}

	/**
	 * Fügt die Zwischenablage in die ausgewählte Kategorie ein: Fragen und Testfragen werden kopiert
	 * bzw. (ausgeschnitten) verschoben, eine ausgeschnittene Kategorie wird hierher verschoben.
	 */
	public void moveClipToCategory() {
		CopyObject clip = tb.getCopyObject();
		if (clip == null || selCat == null) return;
		Object o = clip.getCopyObject();
		boolean cut = clip.isCut();
		// Test questions are turned into their questions and are always copied, even when cut.
		if (o instanceof TestFrage[]) {
			TestFrage[] tf = (TestFrage[]) o;
			Question[] qs = new Question[tf.length];
			for (int i = 0; i < tf.length; i++) qs[i] = tf[i].getQuestion();
			o = qs;
			cut = false;
		}
		try {
			utx.begin();
			Category ziel = em.find(Category.class, selCat.getId());
			if (o instanceof Category) {
				Category k = em.find(Category.class, ((Category) o).getId());
				// Walks from the target up through its ancestors; moving A into A/B fails because
				// A is an ancestor of B.
				for (Category x = ziel; x != null; x = x.getParent())
					if (x.equals(k)) {
						// The transaction is already open, so it is rolled back before returning.
						utx.rollback();
						Msg.err("Eine Kategorie kann nicht in sich selbst verschoben werden!", "");
						return;
					}
				k.setParent(ziel);
				ziel.getCategories().add(k);
			} else if (o instanceof Question[]) {
				for (Question x : (Question[]) o) {
					Question q = em.find(Question.class, x.getId());
					// Questions deleted since they were copied are skipped.
					if (q == null) continue;
					if (!cut) {
						// Copying persists a clone as a new question, while cutting moves the
						// original.
						q = q.clone();
						em.persist(q);
					}
					q.setCategory(ziel);
					ziel.getQuestions().add(q);
				}
			}
			utx.commit();
		} catch (Exception e) {
			rollback();
			Msg.err("Fehler beim Einfügen", e.getMessage());
			return;
		}
		// The clipboard is not cleared, so the same content can be pasted again.
		reloadTree(selCat.getPath(), 0);
	}

	/** Verschiebt die ausgewählte Frage in der Liste um i Plätze (i < 0 nach oben). */
	public void moveQuestion(int i) {
		if (selCat == null || selQuestion == null) return;
		List<Question> l = selCat.getQuestions();
		// A question not found in the list gives -1 and ends in the warning.
		int pos = l.indexOf(selQuestion);
		if (pos < 0 || pos + i < 0 || pos + i >= l.size()) {
			Msg.warn("Frage kann nicht mehr verschoben werden!", "");
			return;
		}
		// Example: in [a,b,c] with b at 1 and i=-1, removing b gives [a,c] and inserting at 0
		// gives [b,a,c].
		l.add(pos + i, l.remove(pos));
		saveSelCat();
	}

	/** Löscht die ausgewählten Fragen. */
	public void delQuestion() {
		if (selectedQuestions == null || selectedQuestions.length == 0) return;
		try {
			utx.begin();
			for (Question x : selectedQuestions) {
				Question q = em.find(Question.class, x.getId());
				if (q == null) continue;
				// The question is unlinked from its category's list before em.remove.
				if (q.getCategory() != null) q.getCategory().getQuestions().remove(q);
				em.remove(q);
			}
			utx.commit();
			Msg.info("Fragen wurden gelöscht", "");
		} catch (Exception e) {
			rollback();
			// Any failure rolls back every deletion in the batch.
			Msg.err("Fehler beim Löschen der Fragen", "Wird eine Frage noch in einem Test verwendet?");
			return;
		}
		// The editor is cleared if it is showing a deleted question.
		for (Question q : selectedQuestions) if (q.equals(moodleWeb.getQ())) moodleWeb.showQuestion(null);
		selectedQuestions = null;
		selQuestion = null;
		loadSelCat();
		tb.setSelection(SelTree.Kategorie, selCat);
	}

	private void rollback() {
		try {
			// Errors during rollback are swallowed so the caller's own error message is what gets
			// shown.
			utx.rollback();
		} catch (Exception e) {
		}
	}

	// ------------------------------------------------------------------ Getter und Setter

	public TreeNode getRoot() { return root; }
	public TreeNode getSelNode() { return selNode; }
	/**
	 * The tree component sets this before it calls onNodeSelect.
	 */
	public void setSelNode(TreeNode selNode) { this.selNode = selNode; }
	public Category getSelCat() { return selCat; }
	public Question getSelQuestion() { return selQuestion; }
	public Question[] getSelectedQuestions() { return selectedQuestions; }
	public void setSelectedQuestions(Question[] selectedQuestions) { this.selectedQuestions = selectedQuestions; }
	public String getCatName() { return catName; }
	public void setCatName(String catName) { this.catName = catName; }
}
