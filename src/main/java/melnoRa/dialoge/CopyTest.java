/*
 * A view-scoped JSF bean that backs dialogs for copying or moving a test activity into a class
 * node or a folder of a test tree. init loads the school years, the departments of the logged-in
 * user's school, the classes for the current year and the user's own test tree. The year and
 * department selectors reload the class list, and choosing a class reloads the tree. Tree select
 * events store selectedTestNode, which copyTest and moveTest use as their target. copyTestFrom
 * reads its target from the injected TestTree instead. Each database change runs inside one
 * UserTransaction, which is rolled back on any exception.
 */
package melnoRa.dialoge;

import daten.database.Abteilung;
import daten.database.Activities;
import daten.database.Activity;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Schuljahr;
import daten.database.TestTreeObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.TestHandler;
import letto.components.Msg;
import letto.login.Login;
import letto.moodle;

import melnoRa.neu.TestTree;
import melnoRa.neu.TestTreeNode;

import org.primefaces.PrimeFaces;
import org.primefaces.event.NodeCollapseEvent;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.TreeNode;

@Named("copytest")
@ViewScoped
public class CopyTest implements Serializable {
	private static final long serialVersionUID = -1;

	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;
	@Inject
	private moodle moodle;
	@Inject
	private Login login;
	@Inject
	private TestHandler testHandler;
	@Inject
	private TestTree treeTests;
	
	/**
	 * Defaults to true and is only read or written through isCopy and setCopy; nothing in this
	 * bean branches on it.
	 */
	boolean copy = true;
	
	private TreeNode testTree;
	/**
	 * Target node for copyTest and moveTest. It stays null until a select event arrives, and
	 * isTestFolder then returns false, so both methods stop with a warning.
	 */
	private TestTreeNode selectedTestNode;

	private List<Abteilung> abteilungen;
	private Abteilung selAbteilung;
	private List<Klasse> klassen;
	private Klasse selKlasse;
	private List<Schuljahr> schuljahre;
	private Schuljahr selSchuljahr;
	
	public void changeSchuljahr() {
		klassen = loadKlassen(selSchuljahr, selAbteilung);
	}
	public void changeAbteilung() {
		klassen = loadKlassen(selSchuljahr, selAbteilung);
	}
	public void changeKlasse() {
		testTree = TestTree.loadTestTree(em, selKlasse);
	}
	/**
	 * Returns the classes of one year and department, ordered by name. If either argument is null
	 * it returns a new empty list without querying, so a missing current year or a school with no
	 * departments gives an empty selector.
	 */
	private List<Klasse> loadKlassen(Schuljahr schuljahr, Abteilung abteilung) {
		List<Klasse> klassen;
		if (schuljahr!=null && abteilung!=null) {
			klassen = em.createQuery("SELECT k FROM Klasse k where k.schuljahr = :schuljahr and k.abteilung = :abt order by k.name", Klasse.class)
					.setParameter("schuljahr", schuljahr)
					.setParameter("abt", abteilung)
					.getResultList();
		} else klassen = new ArrayList<>();
		return klassen;
	}
	
	@PostConstruct
	public void init() {
		schuljahre = em.createNamedQuery("Schuljahr.findAll", Schuljahr.class).getResultList();
		// The department list is restricted to the school of the logged-in user through the named
		// query's "schule" parameter.
		abteilungen = em.createNamedQuery("Abteilung.findAll", Abteilung.class).setParameter("schule", login.getSchule()).getResultList();
		selSchuljahr = Schuljahr.current(em);
		// The first department is preselected only when the list is non-empty; otherwise
		// selAbteilung stays null and the class list below comes back empty.
		if (abteilungen.size()>0) selAbteilung = abteilungen.get(0);
		klassen = loadKlassen(selSchuljahr, selAbteilung);
		// The first tree shown is the user's own tree; changeKlasse later replaces it with a
		// class's tree.
		testTree = TestTree.loadTestTree(em, login.getUser());
	}
	
	/**
	 * Copies a test under the selected node. The clone gets " Kopie" appended, so a test named
	 * "Quiz" becomes "Quiz Kopie". On success the current view is reloaded and the copy dialog is
	 * closed; on failure the method returns early and leaves the dialog open.
	 */
	public void copyTest(Activity a) {
		if (!a.isActivityTest()) {
			Msg.warn("Aktivität ist kein Test => Kopieren unmöglich", "");
			return;
		}
		if (!isTestFolder()) {
			Msg.warn("Hier kann kein Test eingefügt werden => Kopieren unmöglich", "");
			return;
		}
		Activity cloneTest = a.clone();
		cloneTest.setName(cloneTest.getName() + " Kopie");
		try {
			utx.begin();
			// A class link takes precedence. Otherwise isTestFolder has already ensured that the
			// node is a folder, so its activity becomes the parent folder.
			if (selectedTestNode.getLehrerKlasse()!=null) {
				LehrerKlasse lk = selectedTestNode.getLehrerKlasse();
				cloneTest.setLehrerKlasse(lk);
				lk.getActivities().add(cloneTest);
				lk = em.merge(lk);
			} else {
				Activity act = selectedTestNode.getActivity();
				cloneTest.setParentFolder(act);
				act.getActivities().add(cloneTest);
				act = em.merge(act);
			}
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err("Fehler beim Kopieren des Tests", e.getStackTrace().toString());
			e.printStackTrace();
			return;
		}
		moodle.loadCurrentView();
		testHandler.setCopyDialog(false);
	}
	/**
	 * Copies a test into the node selected in the injected TestTree. It repeats the isTestFolder
	 * rule inline for that node, and the clone keeps its original name.
	 */
	public void copyTestFrom(Activity a) {
		if (!a.isActivityTest()) {
			Msg.warn("Aktivität ist kein Test => Kopieren unmöglich", "");
			return;
		}
		TestTreeNode n = treeTests.getSelectedTestNode();
		if ((n==null) || (n.getLehrerKlasse()==null && !n.isFolder())) {
			Msg.warn("Hier kann kein Test eingefügt werden => Kopieren unmöglich", "");
			return;
		}
		
		Activity cloneTest = a.clone();
		try {
			utx.begin();
			// Merging first swaps cloneTest for the managed instance that merge returns. The
			// parent's list and the tree updates below then refer to that same object.
			cloneTest = em.merge(cloneTest);
			TestTreeObject upd;
			if (n.getLehrerKlasse()!=null) {
				LehrerKlasse lk = n.getLehrerKlasse();
				cloneTest.setLehrerKlasse(lk);
				lk.getActivities().add(cloneTest);
				lk = em.merge(lk);
				upd = lk;
			} else {
				Activity act = n.getActivity();
				cloneTest.setParentFolder(act);
				act.getActivities().add(cloneTest);
				act = em.merge(act);
				upd = act;
			}
			utx.commit();
			// After the commit the in-memory tree is refreshed twice: first the parent, to show
			// the new child, then the clone itself. Afterwards the affected form regions are
			// re-rendered and the dialog is hidden on the client.
			treeTests.update(upd, cloneTest);
			treeTests.update(cloneTest, null);
			treeTests.workWithTest();
			PrimeFaces.current().ajax().update("treeTests:testTree", "questionListForm", "questionHeader", "toolbarForm");
			PrimeFaces.current().executeScript("PF('testCopyFromDialog').hide();");
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err("Fehler beim Kopieren des Tests", e.getStackTrace().toString());
			e.printStackTrace();
			return;
		}
		testHandler.setCopyDialog(false);
	}
	/**
	 * Moves the original activity rather than a clone, using the same target rules as copyTest.
	 */
	public void moveTest(Activity a) {
		if (!a.isActivityTest()) {
			Msg.warn("Aktivität ist kein Test => Verschieben unmöglich", "");
			return;
		}
		if (!isTestFolder()) {
			Msg.warn("Hier kann kein Test eingefügt werden => Verschieben unmöglich", "");
			return;
		}
		try {
			utx.begin();
				// Moving means detaching from the old parent first, and the test drops its link to a
				// parent of the other kind, so it is never listed under two parents once the merge
				// below is flushed.
				a.getParent().getActivities().remove(a);
			if (selectedTestNode.getLehrerKlasse()!=null) {
				LehrerKlasse lk = selectedTestNode.getLehrerKlasse();
				a.setLehrerKlasse(lk);
				a.setParentFolder(null);
				lk.getActivities().add(a);
				lk = em.merge(lk);
			} else {
				Activity act = selectedTestNode.getActivity();
				a.setParentFolder(act);
				a.setLehrerKlasse(null);
				act.getActivities().add(a);
				act = em.merge(act);
			}
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err("Fehler beim Kopieren des Tests", e.getStackTrace().toString());
			e.printStackTrace();
			return;
		}
		moodle.loadCurrentView();
		testHandler.setCopyDialog(false);
	}
	
	/**
	 * True only when a node is selected and it is either a class node or a folder. A node holding
	 * a plain test is rejected as a target.
	 */
	public boolean isTestFolder() {
		if (selectedTestNode==null) return false;
		return (selectedTestNode.getLehrerKlasse()!=null || selectedTestNode.isFolder());
	}
	
	public void onCategorySelect(NodeSelectEvent event) {
		selectedTestNode = (TestTreeNode)event.getTreeNode();
	}
	/**
	 * Besides setting the target, it passes the selected node's activity to the shared
	 * TestHandler.
	 */
	public void onTestSelect(NodeSelectEvent event) {
		selectedTestNode = (TestTreeNode)event.getTreeNode();
		Activity a = selectedTestNode.getActivity();
		testHandler.setA(a);
	}
	/**
	 * Expanding a node whose data is Activities clears its children and loads them again, so the
	 * view reflects current data. Nodes of other kinds are not changed here.
	 */
	public void onNodeExpand(NodeExpandEvent event) {
        TestTreeNode node = (TestTreeNode) event.getTreeNode();
        if (node.getData() instanceof Activities) {
        	node.getChildren().clear();
        	node.reloadChildren();
        	node.setExpanded(true);
        }
    }
    /**
     * Collapsing only records the state; the children are kept until the next expand reloads them.
     */
    public void onNodeCollapse(NodeCollapseEvent event) {
        TestTreeNode node = (TestTreeNode) event.getTreeNode();
        node.setExpanded(false);
    }
	
	
	public boolean isCopy() {
		return copy;
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}

	public TreeNode getTestTree() {
		return testTree;
	}

	public void setTestTree(TreeNode testTree) {
		this.testTree = testTree;
	}

	public TestTreeNode getSelectedTestNode() {
		return selectedTestNode;
	}

	public void setSelectedTestNode(TestTreeNode selectedTestNode) {
		this.selectedTestNode = selectedTestNode;
	}

	public List<Abteilung> getAbteilungen() {
		return abteilungen;
	}

	public void setAbteilungen(List<Abteilung> abteilungen) {
		this.abteilungen = abteilungen;
	}

	public Abteilung getSelAbteilung() {
		return selAbteilung;
	}

	public void setSelAbteilung(Abteilung selAbteilung) {
		this.selAbteilung = selAbteilung;
	}

	public List<Klasse> getKlassen() {
		return klassen;
	}

	public void setKlassen(List<Klasse> klassen) {
		this.klassen = klassen;
	}

	public Klasse getSelKlasse() {
		return selKlasse;
	}

	public void setSelKlasse(Klasse selKlasse) {
		this.selKlasse = selKlasse;
	}

	public List<Schuljahr> getSchuljahre() {
		return schuljahre;
	}

	public void setSchuljahre(List<Schuljahr> schuljahre) {
		this.schuljahre = schuljahre;
	}

	public Schuljahr getSelSchuljahr() {
		return selSchuljahr;
	}

	public void setSelSchuljahr(Schuljahr selSchuljahr) {
		this.selSchuljahr = selSchuljahr;
	}

	
}
