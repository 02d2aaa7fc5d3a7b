/*
 * Keeps, per user session, a navigable tree of a teacher's subject classes (LehrerKlasse), their
 * activity folders, tests and test groups, and edits the questions inside a selected test group.
 * init builds the root through loadTestTree, and findNode resolves slash-separated paths while
 * loading folder children on demand. Edit actions mutate entities, merge them inside a manually
 * begun and committed UserTransaction, then rebind the affected nodes through update,
 * reloadTestCat or updateNodeForTestGruppe and push PrimeFaces ajax updates. The fields
 * selectedTestNode, selectedTestQuestions, selectedTestQuestion, insertIntoTest and testPunktSumme
 * carry the selection between requests. Many actions call saveQuestion first and abort when it
 * returns false, passing their own method name to moodleWeb.callFunction.
 */
package melnoRa.neu;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.ActivityType;
import daten.database.Category;
import daten.database.Dokument;
import daten.database.FragenGruppe;
import daten.database.InetLink;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.Schuljahr;
import daten.database.Test;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.TestTreeObject;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;
import letto.moodle;

import melnoRa.CopyObject;
import melnoRa.LettoWeb;

import org.primefaces.PrimeFaces;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.NodeCollapseEvent;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.event.TreeDragDropEvent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;

/**
 * Published to JSF views as "testtree" with one instance per HTTP session, so the selection fields
 * survive across requests; session-scoped beans must be Serializable for passivation.
 */
@Named("testtree")
@SessionScoped
public class TestTree implements Serializable {

	private static final long serialVersionUID = 1L;

	@Inject private Login login;
	@Inject private TreeBean tree;
	@Inject private Toolbar tb;
	@Inject private LettoWeb moodleWeb;
	@Inject private moodle m;

	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;

	/**
	 * Root of the tree. Its children are the per-LehrerKlasse nodes built by loadTestTree, and
	 * every call to init replaces it with a freshly loaded root.
	 */
	private TestTreeNode onlineTests = new TestTreeNode();
	/**
	 * Node currently selected in the view; most getters and actions read it, and selectNode keeps
	 * its selected flag and the flags of its ancestors consistent.
	 */
	private TestTreeNode selectedTestNode;

	/**
	 * Test currently being edited; stopTestbearbeitung clears it, and delActivity clears it when
	 * the activity holding that test is deleted.
	 */
	private Test insertIntoTest;

	/**
	 * Questions selected in the question list; setTestQuestionInList sets it to a one-element
	 * array or null, and groupTestQuestion rebuilds it from the merged group.
	 */
	private TestFrage[] selectedTestQuestions;
	private TestFrage selectedTestQuestion;
	/**
	 * Points of selectedTestQuestion as text; changeTestPoint parses it with Double.parseDouble,
	 * so "2,5" throws and is rejected while "2.5" is accepted.
	 */
	private String testQuestionPoints = "";
	/**
	 * Maps a Question id to the name/date texts of the test activities that use it, joined by
	 * "<br/>\n"; rebuilt by setUsedQuestions and emptied by stopTestbearbeitung.
	 */
	private HashMap<Long, String> usedQuestions = new HashMap<>();

	/**
	 * Address of the link activity last shown by showActivity, read by the view before the
	 * redirectExternalLink script runs.
	 */
	private String redirectToLink = "";
	/**
	 * Point sum of the current test group as text, written only by calcTestSum(TestGruppe) and
	 * left unchanged when that receives null.
	 */
	private String testPunktSumme = "";

	
	public TestTreeNode getSelectedTestNode() {
		return selectedTestNode;
	}

	public void setSelectedTestNode(TestTreeNode selectedTestNode) {
		this.selectedTestNode = selectedTestNode;
	}

	@PostConstruct
	public void init() {
		// testTree must be set before any method that calls through it runs; calling init again
		// discards the whole tree and reloads it for the logged-in user.
		testTree = this;
		onlineTests = loadTestTree(em, login.getUser());
	}

	/**
	 * Self-reference set by init, so calls made through testTree act on this same instance and its
	 * state.
	 */
	private TestTree testTree;
	
	/**
	 * Builds a fresh root for a user: one child per LehrerKlasse the user owns or takes part in
	 * through a fremdLehrer entry, excluding those with disableKatalog set. Rows come ordered by
	 * school year name, class name and subject name, and each node is created with treeTests as
	 * its parent argument and the path from lk.getPath(u); the concatenated first column is not
	 * used here.
	 */
	public static TestTreeNode loadTestTree(EntityManager em, User u) {
		TestTreeNode treeTests = new TestTreeNode();

		// The extra condition and its parameter are both guarded by the same flag; binding :curSj
		// without the condition in the query, or the reverse, would make the JPA query fail.
		boolean useCurrent = u.isUseCurrentYear();
		// The school year name has its '/' replaced by '-' so it stays one path segment: a year
		// named "X/Y" with class 1A and subject M yields "X-Y/1A/M", which findNode can split on
		// "/".
		String sql =
				"SELECT distinct CONCAT(  FUNCTION('REPLACE',  sj.name, '/', '-') , '/' , k.name , '/' , g.kuerzel) , lk " +
				"FROM LehrerKlasse lk " +
				"join lk.klasse k " +
				"join lk.gegenstand g " +
				"join lk.user u " +
				"join k.schuljahr sj " +
				"left join lk.fremdLehrer fremd " +
				"left join fremd.user fl " +
				"where lk.disableKatalog = false " +
				"and (u = :user or fl = :user) ";
		if (useCurrent) sql += "and sj = :curSj ";
		sql += "order by sj.name, k.name, g.name";
		// Clears the shared entity cache so the query and the LehrerKlasse objects it returns
		// reflect the database rather than cached entity state.
		em.getEntityManagerFactory().getCache().evictAll();
		TypedQuery<Object[]> q = em.createQuery(sql, Object[].class).setParameter("user", u);
		if (useCurrent) q.setParameter("curSj", Schuljahr.current(em));
		List<Object[]> listLK = q.getResultList();
		List<TestTreeNode> nodes = new ArrayList<>();
		for (Object[] le : listLK) {
			LehrerKlasse lk = (LehrerKlasse)le[1];
			nodes.add(new TestTreeNode(lk, lk.getPath(u), treeTests));
		}
		return treeTests;
	}

	
	/**
	 * Variant for a whole class: every LehrerKlasse of that Klasse with at least one activity,
	 * whatever teacher owns it and with no disableKatalog filter; here the node path is the
	 * query's concatenated column rather than a per-user getPath.
	 */
	public static TestTreeNode loadTestTree(EntityManager em, Klasse k) {
		TestTreeNode treeTests = new TestTreeNode();

		String sql =
				"SELECT distinct CONCAT(  FUNCTION('REPLACE',  sj.name, '/', '-') , '/' , k.name , '/' , g.kuerzel) , lk " +
				"FROM LehrerKlasse lk " +
				"join lk.klasse k " +
				"join lk.gegenstand g " +
				"join lk.user u " +
				"join k.schuljahr sj " +
				"where k = :klasse and lk.activities IS NOT EMPTY ";
		sql += "order by sj.name, k.name, g.name";
		em.getEntityManagerFactory().getCache().evictAll();
		TypedQuery<Object[]> q = em.createQuery(sql, Object[].class).setParameter("klasse", k);
		List<Object[]> listLK = q.getResultList();
		List<TestTreeNode> nodes = new ArrayList<>();
		for (Object[] le : listLK) {
			String path = (String) le[0];
			LehrerKlasse lk = (LehrerKlasse)le[1];
			nodes.add(new TestTreeNode(lk, path, treeTests));
		}
		return treeTests;
	}

	/**
	 * Called after a commit: finds the parent's node by path and silently does nothing if it is
	 * not in the tree, rebinds it to the fresh entity and reloads its children. It then selects
	 * the node of obj if obj is given and found, otherwise the parent node.
	 */
	public void update(TestTreeObject parent, TestTreeObject obj) {
		TestTreeNode par = findNode(getPath(parent), false);
		if (par == null) return;

		par.setData(parent);
		par.reloadChildren();

		TestTreeNode n;
		if (obj != null && (n = findNode(getPath(obj), false)) != null) {
			n.setData(obj);
			n.reloadChildren();
			selectNode(n);
		} else {
			selectNode(par);
		}
	}

	/**
	 * Starts editing the selected test: sets insertIntoTest and, for activity nodes, rebuilds
	 * usedQuestions for the activity's LehrerKlasse. Any exception inside the block is swallowed,
	 * leaving whatever had been set before it was thrown.
	 */
	public void workWithTest() {
		tb.setSelection(SelTree.Test, selectedTestNode);
		try {
			setInsertIntoTest(selectedTestNode != null ? selectedTestNode.getTest() : null);
			if (selectedTestNode.getActivity() != null) {
				LehrerKlasse lk = selectedTestNode.getActivity().getLehrerKlasse();
				setUsedQuestions(lk);
			} 
		} catch (Exception e) {
		}
	}

	/**
	 * Opens a test from outside the tree; tests without an activity are ignored. With
	 * parentIfNotFound true, findNode yields the deepest existing ancestor, so a partly missing
	 * path still reaches a node. Selection and ajax updates happen only when the editor is not
	 * being loaded; otherwise the method ends by redirecting to makeLetto/edit.jsf.
	 */
	public void workWith(Test t, boolean loadLettoWeb) {
		if (t == null || t.getActivity() == null) return;
		String path = getPath(t);
		// With several groups each group has its own node under the test, so the first group's
		// name is appended: groups "A" and "B" give ".../<test>/A".
		if (t.getTestGruppe().size() > 1) path += "/" + t.getTestGruppe().get(0).getGruppenName();

		TestTreeNode node = testTree.findNode(path, true);
		if (node != null) {
			testTree.reloadTestCat(node);
			testTree.calcTestSum(node);
			testTree.setInsertIntoTest(t);
			testTree.setTestQuestionInList(node.getTestGruppe(), 0, !loadLettoWeb);
			if (!loadLettoWeb) testTree.selectNode(node);
			tb.setSelection(SelTree.Test, node, !loadLettoWeb);	
		}
		if (loadLettoWeb) {
			m.setViewName("", "", "beispiele", "", new Object[]{null});
			Login.redirect("makeLetto/edit.jsf");
		}
	}

	public HashMap<Long, String> getUsedQuestions() {
		return usedQuestions;
	}

	/**
	 * Starts from an empty map, then visits every test activity in the flattened activity list of
	 * lk and every TestFrage in each of its groups. An activity's name is appended to an existing
	 * entry only when the entry text does not already contain it, so a question used twice in one
	 * test lists that test once; a question in tests "T1" and "T2" maps to "T1<br/>\nT2".
	 */
	public void setUsedQuestions(LehrerKlasse lk) {
		usedQuestions = new HashMap<>();
		List<Activity> activities = getActivities(lk);
		for (Activity a: activities) {
			if (a.isActivityTest()) {
				for (TestGruppe g: a.getTest().getTestGruppe()) {
					for (TestFrage tf: g.getTestFragen()) {
						long id = tf.getQuestion().getId();
						String name = a.getNameDate();
						if (usedQuestions.containsKey(id)) { 
							String n = usedQuestions.get(id);
							name = n.contains(name) ? n : n + "<br/>\n" + name;
						}
						usedQuestions.put(id, name);
					}
				}
			}
		}
	}

	/**
	 * Depth-first walk: folders are not added themselves, but their contents are appended in list
	 * order, descending into nested folders as they come.
	 */
	private static void addActivities(Activity folder, List<Activity> act) {
		for (Activity a: folder.getActivities()) {
			if (!a.isFolder()) {
				act.add(a);
			}
			if (a.isFolder()) addActivities(a, act);
		}
	}

	/**
	 * Same walk from the top level of lk; for [F(a, b), c] with F a folder, the result is [a, b,
	 * c].
	 */
	public List<Activity> getActivities(LehrerKlasse lk) {
		List<Activity> act = new ArrayList<>();
		for (Activity a: lk.getActivities()) {
			if (!a.isFolder()) {
				act.add(a);
			}
			if (a.isFolder()) addActivities(a, act);
		}
		return act;
	}


	/**
	 * Looks up the group's node by its user path; returns null when the group is not in the tree,
	 * otherwise the reloaded node.
	 */
	public TestTreeNode reloadTestCat(TestGruppe g) {
		TestTreeNode n = findNode(g.getPath(login.getUser()), false);
		if (n != null) {
			return reloadTestCat(n);
		}
		return null;
	}

	public TestTreeNode reloadTestCat(TestTreeNode node) {
		// Evicting the cache first makes each find below read current database rows; a node with
		// none of the four object kinds, such as the root, is returned unchanged.
		em.getEntityManagerFactory().getCache().evictAll();
		if (
            node.getLehrerKlasse() == null
		    && node.getActivity() == null
			&& node.getTestGruppe() == null
			&& node.getTest() == null) return node;
		
		// The node's entity is found again by id through the finder of its own type, so later
		// changes and merges work on current state rather than on the object the node held before.
		TestTreeObject obj = (TestTreeObject) node.getData();
		if (obj instanceof LehrerKlasse) 
			obj = LehrerKlasse.find(obj.getId(), em);
		if (obj instanceof Activity) 
			obj = Activity.find(obj.getId(), em);
		if (obj instanceof Test) 
			obj = Test.find(obj.getId(), em);
		// For a group, the parent node is rebound too: a Bereich in a test with several groups
		// hangs under its parent group, every other group under the test's activity.
		if (obj instanceof TestGruppe) {
			TestGruppe g = TestGruppe.find(obj.getId(), em);
			obj = g;
			Test t = g.getTest();
			if (t.getTestGruppe().size() > 1 && g.isBereich()) {
				((TestTreeNode) node.getParent()).setData(g.getParent());
			} else {
				((TestTreeNode) node.getParent()).setData(t.getActivity());
			}
		}
		node.setData(obj);
		// Children are rebuilt from the entity just set, so this must follow setData.
		node.reloadChildren();
		return node;
	}

	/**
	 * Asks moodleWeb to save the question open in the editor. On failure it hands this bean and
	 * the caller's method name to moodleWeb.callFunction and returns false; callers then stop
	 * without changing anything.
	 */
	public boolean saveQuestion(String callFunction) {
		if (!moodleWeb.saveQuestion()) {
			moodleWeb.callFunction(this, callFunction);
			return false;
		}
		return true;
	}


	/**
	 * Produces the path form used by the tree's node names: every "<user name> - " occurrence is
	 * removed, so for user name "X" the path "S/1A/X - M/T" becomes "S/1A/M/T".
	 */
	private String getPath(TestTreeObject obj) {
		String path = obj.getPath(login.getUser());
		if (path.contains(login.getUser().getName() + " - ")) {
			path = path.replace(login.getUser().getName() + " - ", "");
		}
		return path;
	}

	/**
	 * Shorthand that always pushes the view update.
	 */
	private void selectNode(TestTreeNode sel) {
		selectNode(sel, true);
	}
	/**
	 * Unmarks the old selection, marks sel, and walks all ancestors expanding them and clearing
	 * their selected flag so sel is visible and is the one selected node. sel must not be null,
	 * since setSelected is called on it; the scrollTo script then scrolls to the tree.
	 */
	private void selectNode(TestTreeNode sel, boolean update) {
		if (selectedTestNode != null) {
			selectedTestNode.setSelected(false);
		}
		selectedTestNode = sel;
		sel.setSelected(true);
		while ((sel = (TestTreeNode) sel.getParent()) != null) {
			sel.setExpanded(true);
			sel.setSelected(false);
		}
		tb.setSelection(SelTree.Test, selectedTestNode, update);
		PrimeFaces.current().executeScript("scrollTo('testTree')");
	}

	public void stopTestbearbeitung() {
		setInsertIntoTest(null);
		// A new empty map replaces the old one, so later lookups find no usage entries until
		// setUsedQuestions runs again.
		usedQuestions = new HashMap<>();
	}

	/**
	 * Shows a group and one of its questions. When tf is given, its own group and index are used,
	 * and an index of -1 (tf not in the list) falls back to 0. If the group has no node in the
	 * tree, a new detached node receives the data, so the selection is shown without being part of
	 * the tree; the chosen node is rebound to the test's activity before being selected.
	 */
	public void showGruppe(TestGruppe g, TestFrage tf, boolean update) {
		TestGruppe tg = tf != null ? tf.getTestGruppe() : g;
		int pos = tf != null ? tg.getTestFragen().indexOf(tf) : 0; 
		if (pos < 0) pos = 0;

		String path = getPath(g);
		TestTreeNode node = findNode(path, false);
		if (node == null) {
			node = new TestTreeNode();
			tb.setSelection(SelTree.Test, selectedTestNode, update);
		}
		node.setData(g.getTest().getActivity());
		selectNode(node);
		calcTestSum(node);
		setTestQuestionInList(tg, pos, update);
	}

	public void onNodeExpand(NodeExpandEvent event) {
		TestTreeNode node = (TestTreeNode)event.getTreeNode();
		// Only LehrerKlasse and folder nodes (Activities) are refreshed: their children are
		// cleared and rebuilt from the entity on each expand.
		if (node.getData() instanceof Activities) {
			node.getChildren().clear();
			node.reloadChildren();
			node.setExpanded(true);
		}
	}

	public void onNodeCollapse(NodeCollapseEvent event) {
		// Recording the collapsed state keeps it when the node's children are rebuilt later.
		TestTreeNode node = (TestTreeNode) event.getTreeNode();
		node.setExpanded(false);
	}

	/**
	 * Handles a tree drop: only targets whose data is an Activities proceed. The dragged activity
	 * is moved through copyMoveActivity at the event's drop index, and the method then runs its
	 * own checks and persistence on the same nodes; any refused case shows a message and restores
	 * the tree through resetDragOperation.
	 */
	public void onDragDrop(TreeDragDropEvent event) {
		TestTreeNode dragNode = (TestTreeNode) event.getDragNode();
		TestTreeNode dropNode = (TestTreeNode) event.getDropNode();

		Activity a = dragNode.getActivity();
		Object to = dropNode.getData();
		if (!(to instanceof Activities)) return;
		// copy=false makes this a move; when copyMoveActivity returns false, the nodes are
		// restored from the database.
		if (a != null && !copyMoveActivity(a, (Activities) to, event.getDropIndex(), false)) {
			resetDragOperation(dragNode, dropNode);
		}
		
		if (a == null || to == null) {
			Msg.err("Diese Drag-und-Drop-Operation ist nicht möglich", "");
			resetDragOperation(dragNode, dropNode);
			return;
		}
		if (!(to instanceof Activities)) {
			Msg.err("Diese Drag-und-Drop-Operation ist nicht möglich", "");
			resetDragOperation(dragNode, dropNode);
			return;
		}
		// The source container is the parent folder, or the LehrerKlasse for a top-level activity;
		// moving between two different LehrerKlasse is refused.
		Activities parent = a.getParentFolder() != null ? a.getParentFolder() : a.getLehrerKlasse();
		LehrerKlasse dragLK = parent.getLehrerKlasse();
		LehrerKlasse dropLK = ((Activities) to).getLehrerKlasse();
		if (!dragLK.equals(dropLK)) {
			Msg.err("Sie können keine Aktivität in ein anderes Fach verschieben!", "");
			resetDragOperation(dragNode, dropNode);
			return;
		}

		LehrerKlasse lk = null;
		Activities fold = null;

		if (to instanceof LehrerKlasse) {
			lk = (LehrerKlasse) to;
			fold = (LehrerKlasse) to;
		} else 
		if (to instanceof Activity) {
			Activity folder = (Activity) to;
			if (!folder.isFolder()) {
				Msg.err("Sie können keine Aktivität in einen Test einfügen!", "");
				resetDragOperation(dragNode, dropNode);
				return;
			}
			lk = ((Activity) to).getLehrerKlasse();
			fold = folder;
		}
		if (fold == null)return;
		// Same container: only the order changes. The drop index applies to the list after
		// removal, so for [x, a, y, z] and index 2 the result is [x, y, a, z].
		if (parent.equals(to)) {
			// Im gleichen Ordner verschieben --> nur Neu-Sortieren
			fold.getActivities().remove(a);
			fold.getActivities().add(event.getDropIndex(), a);
			try {
				utx.begin();
				fold = em.merge(fold);
				utx.commit();
			} catch (Exception e) {
				try {
					utx.rollback();
				} catch (Exception e1) {}
				Msg.err(e.getMessage(), e.getStackTrace().toString());
				e.printStackTrace();
				resetDragOperation(dragNode, dropNode);
			}
			return;
		}


		// The code sets one owner reference, LehrerKlasse for top level or parent folder
		// otherwise, and clears the other.
		if (to instanceof LehrerKlasse) {
			a.setLehrerKlasse(lk);
			a.setParentFolder(null);
		} else 
		if (to instanceof Activity) {
			a.setParentFolder((Activity) to);
			a.setLehrerKlasse(null);
		}
		// The activity is appended at the end of the new container; the drop index is used only in
		// the same-container branch.
		fold.getActivities().add(a);
		try {
			utx.begin();
			// Both sides are merged in one transaction so the container list and the activity's
			// owner change together or not at all.
			fold = em.merge(fold);
			a = em.merge(a);
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
			resetDragOperation(dragNode, dropNode);
			return;
		}
		// The nodes are rebound to the merged instances so later actions read the state that was
		// just committed.
		dropNode.setData(fold);
		dropNode.setExpanded(true);
		dragNode.setData(a);

		selectedTestNode = dragNode;
		showActivity(selectedTestNode.getActivity());
	}

	/**
	 * Moves or copies a into the container to, inserting at pos or appending when pos is negative.
	 * Moves across different LehrerKlasse are refused, copies are not, and a target Activity that
	 * is not a folder is refused. Returns false after an error message or rollback; on success it
	 * refreshes the target node, the source node when it holds a different entity, and selects the
	 * activity's node.
	 */
	private boolean copyMoveActivity(Activity a, Activities to, int pos, boolean copy) {
		Activities parent = a.getParentFolder() != null ? a.getParentFolder() : a.getLehrerKlasse();
		LehrerKlasse dragLK = parent.getLehrerKlasse();
		LehrerKlasse dropLK = to.getLehrerKlasse();
		if (!dragLK.equals(dropLK) && !copy) {
			Msg.err("Sie können keine Aktivität in ein anderes Fach verschieben!", "");
			return false;
		}
		LehrerKlasse lk = null;

		if (to instanceof Activity) {
			Activity folder = (Activity) to;
			if (!folder.isFolder()) {
				Msg.err("Sie können keine Aktivität in einen Test einfügen!", "");
				return false;
			}
		} 
		// Owner used when the target is a LehrerKlasse, so the activity becomes top level there.
		lk = to.getLehrerKlasse();
		
		if (parent.equals(to)) {
			// lokales Verschieben oder Kopieren --> einfach in den Zielordner
			if (copy) {
				// Working on a clone leaves the original in place; only a copy within the same
				// container gets a suffix, so "Test 1" becomes "Test 1 Kopie".
				a = a.clone();
				a.setName(a.getName() + " Kopie");
			} else {
				// In this branch parent equals to, so removing from to takes a out of its current
				// place before it is re-added at pos.
				to.getActivities().remove(a);
			}
			if (to instanceof LehrerKlasse) {
				a.setLehrerKlasse(lk);
				a.setParentFolder(null);
			} else 
				if (to instanceof Activity) {
					a.setParentFolder((Activity) to);
					a.setLehrerKlasse(null);
				}
			// A negative pos appends, which is how insertClipToTest pastes into a selected folder
			// with -1.
			if (pos < 0) {
				to.getActivities().add(a);
			} else {
				to.getActivities().add(pos, a);
			}
			try {
				utx.begin();
				to = em.merge(to);
				utx.commit();
			} catch (Exception e) {
				try {
					utx.rollback();
				} catch (Exception e1) {}
				Msg.err(e.getMessage(), e.getStackTrace().toString());
				e.printStackTrace();
				return false;
			}
		} else {
			if (copy) {
				a = a.clone();
			} else {			
				// A move across containers takes the activity out of its old container's list
				// before the owner references are switched.
				parent.getActivities().remove(a);
			}

			
			if (to instanceof LehrerKlasse) {
				a.setLehrerKlasse(lk);
				a.setParentFolder(null);
			} else 
			if (to instanceof Activity) {
				a.setParentFolder((Activity) to);
				a.setLehrerKlasse(null);
			}

			
			try {
				utx.begin();
				if (pos < 0) {
					to.getActivities().add(a);
				} else {
					to.getActivities().add(pos, a);
				}
				to = em.merge(to);
				utx.commit();
			} catch (Exception e) {
				try {
					utx.rollback();
				} catch (Exception e1) {}
				Msg.err(e.getMessage(), e.getStackTrace().toString());
				e.printStackTrace();
				return false;
			}
		}
		// The target node is located by path after the merge, then marked unfetched and rebuilt so
		// the moved or copied activity appears in it.
		TestTreeNode toNode = findNode(to.getPath(login.getUser()), false);
		toNode.setData(to);
		toNode.setExpanded(true);
		toNode.setChildrenFetched(false);
		toNode.reloadChildren();

		TestTreeNode fromNode = findNode(parent.getPath(login.getUser()), false);
		// In a same-container operation both lookups reach the same entity, so the second rebuild
		// is skipped.
		if (!toNode.getData().equals(fromNode.getData()) ) {
			fromNode.setData(parent);
			fromNode.getChildren().clear();
			fromNode.setChildrenFetched(false);
			fromNode.reloadChildren();
		}
		// For a copy, a is the clone, so the path leads to the new node, which becomes the
		// selection.
		TestTreeNode dragNode = findNode(a.getPath(login.getUser()), false);
		selectedTestNode = dragNode;
		showActivity(selectedTestNode.getActivity());
		return true;
	}
	
	/**
	 * Führt die Drag-n-Drop-Aktion nicht aus, sondern setzt wieder auf Ursprung zurück
	 * @param drag Node, die gedraggt wird
	 * @param drop Node, auf die gedropped wird
	 */
	private void resetDragOperation(TestTreeNode drag, TestTreeNode drop) {
		// Each reload below goes through reloadTestCat, which evicts the cache and refetches the
		// entity, so the nodes are rebuilt from committed database state.
		reloadTestCat((TestTreeNode)drop.getParent());
		reloadTestCat(drop);
		if (drag.getData() instanceof Activity) {
			Activity a = (Activity) drag.getData();
			// Top-level activities have no parent folder, so the LehrerKlasse stands in as the
			// container whose node is expanded and reloaded.
			Activities par = a.getParent() != null ?  a.getParent() : a.getLehrerKlasse();
			TestTreeNode n = findNode(par.getPath(login.getUser()), false);
			n.setExpanded(true);
			reloadTestCat(n);
		}

		tb.setSelection(SelTree.Test, drag, true);
		moodleWeb.updateQuestionFields("questionListForm,treeTests,questionHeader");
	}

	
	/**
	 * Selection handler for the tree: nothing changes when saving the open question fails. Test
	 * and group nodes are reloaded, summed and show their first question; other activity nodes are
	 * refetched by id and shown. LehrerKlasse and activity nodes additionally get their children
	 * rebuilt and are expanded.
	 */
	public void onTestCategorySelect() {
		tb.setSelection(SelTree.Test, false);
		if (!saveQuestion("onTestCategorySelect")) return;
		if (selectedTestNode.getTest() != null || selectedTestNode.getTestGruppe() != null) {
			reloadTestCat(selectedTestNode);
			calcTestSum(selectedTestNode);
			setTestQuestionInList(getTestGruppe(), 0, true);
			moodleWeb.updateQuestionFields("questionListForm,questionHeader,treeTests");
		} else if (selectedTestNode.getActivity() != null) {
			Activity a = Activity.find(selectedTestNode.getActivity().getId(), em);
			selectedTestNode.setData(a);
			showActivity(selectedTestNode.getActivity());
		}
		if (selectedTestNode.getData() instanceof LehrerKlasse
		        || selectedTestNode.getData() instanceof Activity
				) {
			selectedTestNode.getChildren().clear();
			selectedTestNode.reloadChildren();
			selectedTestNode.setExpanded(true);
		}
	}

	/**
	 * Clears the question list first (null group), then acts by activity kind. With null, the
	 * selected node is expanded, so selectedTestNode must be set; documents only refresh the view;
	 * a link stores its address and triggers the client redirect script.
	 */
	private void showActivity(Activity a) {
		tb.setSelection(SelTree.Test, selectedTestNode);
		setTestQuestionInList(null, 0, true);
		moodleWeb.updateQuestionFields("questionListForm,questionHeader,treeTests");
		setTestQuestionInList(null, 0, true);
		if (a == null) {
			selectedTestNode.setExpanded(true);
			moodleWeb.updateQuestionFields("questionListForm,treeTests,questionHeader");
		} else if (a.isDokument()) {
			moodleWeb.updateQuestionFields("questionListForm,treeTests,questionHeader");
		} else if (a.isLink()) {
			redirectToLink = a.getLinks().getLink();
			PrimeFaces.current().ajax().update("redir:redirectButt");
			PrimeFaces.current().executeScript("redirectExternalLink();");
		}
	}
	
	/**
	 * Paste from the clipboard object. Without a selected test group, only an Activity can be
	 * pasted, appended to the selected folder or LehrerKlasse; a cut becomes a move and anything
	 * else a copy. With a group selected, questions are appended to it, test questions are
	 * converted to their Question first, and categories are refused.
	 */
	public void insertClipToTest() {
		if (!saveQuestion("insertClipToTest")) return; 
		if (selectedTestNode == null) return;
		tb.setSelection(SelTree.Test, selectedTestNode);
		CopyObject copyObject = tb.getCopyObject();
		if (copyObject == null) return;
		Object obj = copyObject.getCopyObject();
		TestGruppe g = getTestGruppe();
		if (g == null) {
			// Aktivität aus Zwischenablage in Ordner einfügen
			Object x = selectedTestNode.getData();
			if (!(x instanceof Activities)) return;
			Activities to = (Activities) x;
			if (!(obj instanceof Activity) || !copyMoveActivity((Activity)obj, to, -1, !copyObject.isCut())) {
				Msg.err("Sie können hier keine Fragen über die Zwischenablage einfügen!", "Wählen Sie einen Test oder einen Ordner aus, in dem Sie die Rechte zum Einfügen besitzen");
			}
			return;
		}
		if (obj instanceof Question[]) {
			g = insTestQuestion(g, (Question[])obj);
			updateNodeForTestGruppe(g);
			return;
		}
		if (obj instanceof TestFrage[]) {
			TestFrage[] tf = (TestFrage[])obj;
			Question[] questions = new Question[tf.length];
			int i = 0;
			// New TestFrage entries are created from the questions, so pasting test questions
			// never takes them out of their original test.
			for (TestFrage frage: tf) questions[i++] = frage.getQuestion();
			g = insTestQuestion(g, questions);
			updateNodeForTestGruppe(g);
			return;
		}
		if (obj instanceof Category) {
			Msg.err("Geht nicht!", "");
			return;
		}
		if (obj instanceof Activity) {
			Object x = selectedTestNode.getData();
			if (!(x instanceof Activity)) return;
			Activity cur = (Activity) x;
			
			Activities to = cur.getParent();
			// The pasted activity goes right after the selected one. In [a, b, c, d] with c
			// selected, pos is 3; if b was cut it lies in the first three entries, pos becomes 2,
			// and after b leaves the list [a, c, d], inserting at 2 gives [a, c, b, d].
			int pos = to.getActivities().indexOf(cur) + 1;
			// A cut activity at or before cur leaves the list before the insert, so the place after cur is one lower.
			if (copyObject.isCut() && to.getActivities().subList(0, pos).contains(obj)) pos--;
			if (!copyMoveActivity((Activity)obj, to, pos, !copyObject.isCut())) {
				Msg.err("Sie können hier keine Fragen über die Zwischenablage einfügen!", "Wählen Sie einen Test oder einen Ordner aus, in dem Sie die Rechte zum Einfügen besitzen");
			}
			return;
		}
	}
	

	/**
	 * Walks from the root one "/" segment at a time, matching child names through findChild. A
	 * node holding Activities has its children loaded once before it is searched, and the loaded
	 * flag prevents repeat loads. For "A/B/C" with no C, the result is B when parentIfNotFound is
	 * set, else null.
	 */
	public TestTreeNode findNode(String path, boolean parentIfNotFound) {
		String[] ac = path.split("/");
		TestTreeNode cat = onlineTests;
		for (String name: ac) {
			if (!cat.isActivityLoaded() && cat.getData() instanceof Activities) {
				cat.reloadChildren();
				cat.setActivityLoaded(true);
			}
			TestTreeNode catChild = cat.findChild(name);
			if (catChild == null) return parentIfNotFound ? cat : null;
			cat = catChild;
		}
		return cat;	
	}


	/**
	 * Null-tolerant; a node without a test group leaves the previous sum in place.
	 */
	public void calcTestSum(TestTreeNode c) {
		if (c == null) return;
		calcTestSum(c.getTestGruppe());
	}

	public void calcTestSum(TestGruppe g) {
		if (g == null) return;
		// Stored as text so the view can show it directly, e.g. a sum of 12.5 becomes "12.5".
		setTestPunktSumme("" + g.calcTestSum());
	}
	
	
	// ---------------------------  Dokumente  --------------------------------------------------
	public void importDocument(FileUploadEvent event) throws Exception {
	    // Imports an uploaded file as a Dokument activity into the selected folder or
	    // LehrerKlasse; any other selection only shows an error.
	    if (!isTestFolder()) {
	    	Msg.err("Der aktuell ausgewählte Eintrag ist kein Ordner!", "Importieren nicht möglich.");
	        return;	    	
	    }
	    // A LehrerKlasse wins over an activity as the target, and the target is refetched by id so
	    // the merge below works on current state.
	    Activities imp = selectedTestNode.getLehrerKlasse() != null ? selectedTestNode.getLehrerKlasse() : getSelectedTestNode().getActivity();
		if (imp instanceof LehrerKlasse) {
			imp = LehrerKlasse.find(imp.getId(), em);
		} else if (imp instanceof Activity) {
			imp = Activity.find(imp.getId(), em);
		}
		
		try {
			utx.begin();
			UploadedFile file = event.getFile();

			Dokument d = new Dokument();
			d.setInhalt(file);
			// The new Dokument computes its MD5 from the content; an existing Dokument with the
			// same MD5 is reused, so identical uploads share one record.
			Dokument d1 = Dokument.findMD5(d.getMd5(), em);
			d = d1 != null ? d1 : d;
			
			Activity a = new Activity();
			// The type is looked up by name; getSingleResult throws when no row or several rows
			// match, which ends in the rollback below.
			ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find").setParameter("name", "Dokument").getSingleResult();
			a.setActivityType(type);
			a.setName(event.getFile().getFileName());
			a.setVisible(true);
			if (imp instanceof 	Activity) a.setParentFolder((Activity)imp); 
				else if (imp instanceof LehrerKlasse) a.setLehrerKlasse((LehrerKlasse)imp);
			// The activity is added to the container's list and given the matching owner, then
			// both sides are merged in the same transaction.
			imp.getActivities().add(a);
			a.setDokument(d);
			a = em.merge(a);
			imp = em.merge(imp);
			utx.commit();
			// Refreshes the container node and selects the new activity's node.
			update(a.getParent(), a);
		    
			PrimeFaces.current().ajax().update(new String[] {"treeTests:testTree", "questionListForm", "questionHeader", "toolbarForm:beurtButt", "msg"});
			
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
			// After a rollback the whole tree is reloaded from the database.
			init();
		}

	}
	
	public void replaceDocument(FileUploadEvent event) throws Exception {
	    // Requires a selected activity node; getActivity must not be null here.
	    if (!getSelectedTestNode().getActivity().isDokument()) {
	    	Msg.err("Der aktuell ausgewählte Eintrag ist kein Dokument!", "Ersetzen ist nicht möglich.");
	        return;	    	
	    }
	    // Keeps the same Activity and its place in the tree, swapping only its Dokument (with the
	    // same MD5 reuse) and taking the uploaded file's name.
	    Activity a = getSelectedTestNode().getActivity(); 
	    Activities imp = a.getLehrerKlasse();
		
		try {
			utx.begin();
			UploadedFile file = event.getFile();

			Dokument d = new Dokument();
			d.setInhalt(file);
			Dokument d1 = Dokument.findMD5(d.getMd5(), em);
			d = d1 != null ? d1 : d;
			ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find").setParameter("name", "Dokument").getSingleResult();
			a.setActivityType(type);
			a.setName(event.getFile().getFileName());
			a.setVisible(true);
			a.setDokument(d);
			imp = em.merge(imp);
			a = em.merge(a);
			utx.commit();
			update(a.getParent(), a);
		    
			PrimeFaces.current().ajax().update(new String[] {"treeTests:testTree", "questionListForm", "questionHeader", "toolbarForm:beurtButt", "msg"});
			
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
			init();
		}

	}
	
	public void createLink(String name, String link) throws Exception {
	    if (!isTestFolder()) {
	    	Msg.err("Der aktuell ausgewählte Eintrag ist kein Ordner!", "Importieren nicht möglich.");
	        return;	    	
	    }
	    Activities folder = getOrdner();
	    if (folder == null) return;
	    if (!link.startsWith("http")) link = "http://" + link;
	    
	    try {
			utx.begin();

			// The container is refetched by id inside the transaction so its activity list is
			// current before the new entry is appended.
			if (folder instanceof LehrerKlasse) {
				folder = LehrerKlasse.find(folder.getId(), em);
			} else if (folder instanceof Activity) {
				folder = Activity.find(folder.getId(), em);
			}
			InetLink l = new InetLink();
			l.setLink(link);

			Activity a = new Activity();
			ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find").setParameter("name", "InetLink").getSingleResult();
			a.setActivityType(type);
			a.setName(name);
			a.setVisible(true);
			if (folder instanceof Activity) a.setParentFolder((Activity)folder); 
				else if (folder instanceof LehrerKlasse) a.setLehrerKlasse((LehrerKlasse)folder);
			folder.getActivities().add(a);
			// Link and activity reference each other before the activity is persisted and the
			// container merged.
			l.setActivity(a);
			a.setLinks(l);
			em.persist(a);
			
			folder = em.merge(folder);
			utx.commit();
			update(a.getParent(), a);

			PrimeFaces.current().ajax().update(new String[] {"treeTests:testTree", "questionListForm", "questionHeader", "toolbarForm:beurtButt", "msg"});
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			// Unlike importDocument, a failure here rolls back without reloading the tree.
			e.printStackTrace();
		}

	}
	
	// ---------------------------  Ordner  --------------------------------------------------
	public void deleteFolder(TestTreeNode tcat) {
		// Non-forced variant: a folder that still holds activities is refused.
		deleteFolder(tcat, false);
	}
	/**
	 * For a LehrerKlasse node, only one whose school year isImmerGueltig is removed, and the whole
	 * tree is reloaded afterwards; others only get a warning. A folder is deleted through
	 * delActivity when empty or when force is set, and when the user has any rights other than
	 * keineRechte on its LehrerKlasse.
	 */
	public void deleteFolder(TestTreeNode tcat, boolean force) {
		tb.setSelection(SelTree.Test, selectedTestNode);
		Activity a = tcat.getActivity();
		if (a == null) {
			if (tcat.getLehrerKlasse() != null) {
				LehrerKlasse lk = tcat.getLehrerKlasse();
				if (lk.getKlasse().getSchuljahr().isImmerGueltig()) {
					// Löschen des Gegenstands/der Klasse
					try {
						utx.begin();
						lk = em.merge(lk);
						em.remove(lk);
						utx.commit();
						init();
						
					} catch (Exception e) {
						try {
							utx.rollback();
						} catch (Exception e1) {}
						Msg.err(e.getMessage(), e.getStackTrace().toString());
						e.printStackTrace();
					}	
				} else {
					// Löschen des Faches/der Klasse = altes Schuljahr unzulässig
					Msg.warn("Ganze Gegenstände können hier auch vom Administrator nicht gelöscht werden", "");
				}
			}
			return;
		}
		if (tcat.getActivity().getActivities().size() > 0 && !force) {
			Msg.warn("Ordner ist nicht leer und kann daher nicht gelöscht werden!", "");
			return;
		}
		LehrerKlasse lk = a.getLehrerKlasse();
		LehrerKlasse.KatalogRechte r = lk.checkRechte(login.getUser());
		if (r == LehrerKlasse.KatalogRechte.keineRechte) {
			Msg.err("Sie haben keine Rechte zum Löschen dieses Tests!", "");
			return;
		}
		delActivity(a);
	}
	
	/**
	 * Dispatches on the selected node: a group of a single-group test deletes the whole test
	 * activity, a group of a multi-group test deletes just that group, a test deletes its
	 * activity, and a folder goes to the non-forced deleteFolder. Documents, links and
	 * LehrerKlasse nodes are left alone, and selectedTestNode must be set.
	 */
	public void deleteSelected() {
		TestTreeNode node = selectedTestNode;
		if (node.getTestGruppe() != null){
			if (node.getTestGruppe().getTest().getTestGruppe().size() == 1) {
				deleteActivity(node);
			} else {
				deleteTestGruppe(node);
			}
		} else if (node.getTest() != null) {
			deleteActivity(node);
		} else if (node.getActivity() != null && node.getActivity().isFolder()) {
			deleteFolder(node);
		}

	}
	// ---------------------------  Aktivitäten  --------------------------------------------------
	public void deleteActivity(TestTreeNode tcat) {
		// Rights rule: keineRechte refuses, fremdLehrer may delete only activities they created,
		// and any other right allows deletion.
		if (tcat == null) return;
		tb.setSelection(SelTree.Test, selectedTestNode);
		Activity a = tcat.getActivity();
		if (a == null) {
			Msg.warn("Aktivität kann nicht geladen werden!", "Löschen ist nicht möglich");
			return;
		}
		LehrerKlasse lk = a.getLehrerKlasse();
		LehrerKlasse.KatalogRechte r = lk.checkRechte(login.getUser());
		if (r == LehrerKlasse.KatalogRechte.keineRechte) {
			Msg.err("Sie haben keine Rechte zum Löschen dieser Aktivität!", "");
			return;
		}
		if (r == LehrerKlasse.KatalogRechte.fremdLehrer && !login.getUser().equals(a.getErsteller())) {
			Msg.err("Sie haben diese Aktivität nicht erstellt!", "Sie haben daher keine Rechte zum Löschen!");
			return;
		}
		delActivity(a);

	}
	// ---------------------------  TestCat  --------------------------------------------------
	public void deleteTestGruppe(TestTreeNode tcat) {
		// A Bereich is removed from its parent group's Bereiche, any other group from its test's
		// group list; removal of the group and merge of the parent share one transaction, then
		// update selects the parent's node.
		if (tcat == null) return;
		tb.setSelection(SelTree.Test, selectedTestNode);
		TestGruppe g = tcat.getTestGruppe();
		if (g == null) {
			Msg.warn("Der ausgewählte Knoten enthält keine Testgruppe!", "");
			return;
		}
		try {
			utx.begin();
			TestTreeObject parent = null;
			if (g.isBereich()) {
				TestGruppe par = g.getParent();
				par.getBereiche().remove(g);
				parent = par;				
			} else {
				Test par = g.getTest();
				par.getTestGruppe().remove(g);
				parent = par; 
			}
			g = em.merge(g);
			em.remove(g);
			parent = em.merge(parent);
			utx.commit();
			update(parent, null);
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
	}


	/**
	 * Removes the activity from its container and the database, then selects a neighbour. The old
	 * index is kept if still valid, else the last entry is taken: deleting index 2 of three leaves
	 * two and selects index 1, and deleting the only activity gives -1 and null, which
	 * showActivity handles by expanding the node.
	 */
	private void delActivity(Activity a) {
		Activities act = a.getParent();
		try {
			// The test being edited is cleared first so insertIntoTest never points at a deleted
			// test.
			if (insertIntoTest != null && a.isActivityTest() && insertIntoTest.equals(a.getTest()) )  {
				insertIntoTest = null;
			}
			utx.begin();
			int pos = act.getActivities().indexOf(a);
			act.getActivities().remove(a);
			a.setParentFolder(null);
			act = em.merge(act);
			a =  em.merge(a);
			em.remove(a);
			utx.commit();
			pos = act.getActivities().size() > pos ? pos : act.getActivities().size() -1;
			a = pos >= 0 ?  act.getActivities().get(pos) : null;
			update(act, a);
		    showActivity(a);

		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	public void updateTestTree(Activities act)  {
	}


	// ---------------------------  getters  --------------------------------------------------
	public Activities getOrdner() {
		// Returns the node's data when it is a LehrerKlasse or an activity, otherwise null.
		if (selectedTestNode == null) return null;
		if (selectedTestNode.getData() instanceof Activities) return (Activities) selectedTestNode.getData();
		else return null;
	}

	public boolean isTest() {
		if (selectedTestNode == null) return false;
		return selectedTestNode.getTest() != null;
	}

	public boolean isDocument() {
		if (selectedTestNode == null ||  selectedTestNode.getActivity() == null) return false;
		return selectedTestNode.getActivity().getDokument() != null;
	}
	
	public boolean isTestGroup() {
		if (selectedTestNode == null) return false;
		return selectedTestNode.getTestGruppe() != null;
	}

	public Test getTest() {
		if (selectedTestNode == null) return null;
		return selectedTestNode.getTest(); 
	}

	public TestGruppe getTestGruppe() {
		if (selectedTestNode == null) return null;
		return selectedTestNode.getTestGruppe(); 
	}

	public boolean isTestFolder() {
		if (selectedTestNode == null) return false;
		// LehrerKlasse nodes count as folders here because activities can be placed directly in
		// them.
		return selectedTestNode.isFolder() || selectedTestNode.getLehrerKlasse() != null;
	}

	public boolean isBeispielsammlung() {
		if (selectedTestNode == null) return false;
		if (selectedTestNode.getLehrerKlasse() == null) return false;
		LehrerKlasse lk = selectedTestNode.getLehrerKlasse();
		// A LehrerKlasse whose school year isImmerGueltig counts as a Beispielsammlung; this is
		// the same case in which deleteFolder allows deleting the whole LehrerKlasse.
		return lk.getKlasse().getSchuljahr().isImmerGueltig();
	}

	public boolean isFolder() {
		if (selectedTestNode == null) return false;
		return selectedTestNode.isFolder();
	}
	
	public boolean  isLink() {
		if (isActivity()) 
			return selectedTestNode.getActivity().getLinks() != null;
		return false;
	}

	public boolean isActivity() {
		if (selectedTestNode == null) return false;
		return selectedTestNode.getActivity() != null;
	}

	public boolean isEmptyFolder() {
		if (selectedTestNode == null) return false;
		if (selectedTestNode.isFolder()) {
			// A folder node is expected to carry an activity; the folder is empty when its
			// activity list has no entries.
			return selectedTestNode.getActivity().getActivities().size() == 0;
		}
		return false;
	}
	
	// -------------------------------------------  Tests bearbeiten -------------------------------------------------
	public void setTestQuestionInList(TestGruppe g, int pos, boolean update) {
		// Selects the question at pos in g. With a null group or pos at or past the end (e.g. pos
		// 2 in a group of two), the selection and points are cleared and showQuestion receives
		// null; selectedTestQuestion is then left as it was.
		Question q = null;
		if (g == null || g.getTestFragen().size() <= pos) {
			selectedTestQuestions = null;
			testQuestionPoints = "";
		} else {
			TestFrage tf = g.getTestFragen().get(pos);
			q = tf.getQuestion();
			selectedTestQuestions = new TestFrage[1];
			selectedTestQuestions[0] = tf;
			testQuestionPoints = "" + tf.getPoints();
			selectedTestQuestion = tf;
		}
		moodleWeb.showQuestion(q);
	    if (update) {
	      PrimeFaces.current().ajax().update(new String[] {"questionListForm","questionHeader"});
	    }
	}
	  
    public void insTestQuestion(TestGruppe g) {
        // When tb.getSelNode() returns a TestTreeNode, the questions come from the selected test
        // questions; otherwise they come from the selection in tree.
        TreeNode selNode = tb.getSelNode();
        if (selNode instanceof TestTreeNode) {
          Vector<Question> questions = new Vector<>();
          if (selectedTestQuestions == null) {
        	Msg.err("Zum Einfügen von Fragen in den Test wählen Sie bitte Fragen aus der Fragesammlung aus.",
              "Die selektierten Fragen können dann über den Gruppen-Button zum Test hinzugefügt werden.");
            return;
          }
          for (TestFrage tq : selectedTestQuestions) questions.add(tq.getQuestion());
          insTestQuestion(g, questions.toArray(new Question[questions.size()]));
        } else {
          insTestQuestion(g, tree.getSelectedQuestions());
        }
      }
    
    public void insTestQuestion(TestGruppe g, Question question) {
        // Wraps one question so it goes through the same array-based path.
        Question[] arr = new Question[1]; 
        arr[0] = question;
        insTestQuestion(g, arr);
      }  

    public void onTestQuestionSelect() {
    	// The first selected entry becomes selectedTestQuestion, and its points fill the points
    	// field; with no selection both are cleared.
    	if (!saveQuestion("onTestQuestionSelect")) return;
        selectedTestQuestion = selectedTestQuestions != null && selectedTestQuestions.length > 0 ? selectedTestQuestions[0] : null;
        Question q = selectedTestQuestion != null ? selectedTestQuestion.getQuestion() : null;
        moodleWeb.showQuestion(q);
        tb.setSelection(SelTree.TestQuestion, q);

        testQuestionPoints = selectedTestQuestion != null ? "" + selectedTestQuestion.getPoints() : "";
        moodleWeb.updateQuestionFields("questionListForm:ptsGes");
        
    }

    

    /**
     * Refetches g by id and appends one new TestFrage per question at the end, so a question
     * already in the group is added again as a separate entry. The info message lists the names
     * comma-separated before saving; the merged group is returned, or null when g is null or the
     * save fails.
     */
    public TestGruppe insTestQuestion(TestGruppe g, Question[] questions) {
      if (g == null) return null;
      g = TestGruppe.find(g.getId(), em);
      StringBuilder sb = new StringBuilder();
      for (Question qu : questions) {
        g.getTestFragen().add(new TestFrage(qu, g));
        if (sb.length() > 0) sb.append(", ");
        sb.append(qu.getName());
      }
      Msg.info("Folgende Frage(n) wurden hinzugefügt:", sb.toString());
        
      try {
        utx.begin();
        g = em.merge(g);
        utx.commit();
        // After a successful save the group's test becomes the test being edited and its point sum
        // is recomputed.
        testTree.setInsertIntoTest(g.getTest());
        testTree.updateTestTree(g.getTest().getActivity());
        calcTestSum(g);
          
      } catch (Exception e) {
        try {
          utx.rollback();
        } catch (Exception e1) {}
        Msg.err(e.getMessage(), e.getStackTrace().toString());
        e.printStackTrace();
        return null;
      }
      return g;
    }
    

    public void isolateTestQuestions() {
    	if (!saveQuestion("isolateTestQuestions")) return;
    	isolateTestQuestion(selectedTestQuestions);
    }
    
    /**
     * Gives each listed test question its own complete copy of its Question, with id 0, no
     * category and the changed flag cleared, so the test entry no longer shares the catalogue
     * question. The index of the first entry is remembered, and after the commit the question at
     * that index of the selected group is shown again.
     */
    public void isolateTestQuestion(TestFrage... selectedTestQuestions) {
      TestTreeNode selCat = testTree.getSelectedTestNode();
      if (selCat == null) return;
      List<Category> cats = new ArrayList<>();
      int pos = selectedTestQuestions != null && selectedTestQuestions.length > 0 ? 
          selectedTestQuestions[0].getTestGruppe().getTestFragen().indexOf(selectedTestQuestions[0]) : -1;
      try {
        utx.begin();
        for (TestFrage tf : selectedTestQuestions) {
          Question q = tf.getQuestion().cloneComplete();
          Category c = q.getCategory();
          if (!cats.contains(c)) cats.add(c);
          q.setChanged(false);
          q.setId(0L);
          q.setCategory(null);
          tf.setQuestion(q);
          tf = em.merge(tf);
          updateNodeForTestGruppe(tf.getTestGruppe());
        }
        utx.commit();
      } catch (Exception ex) {
        try {
          utx.rollback();
        } catch (Exception e) { e.printStackTrace(); }
        Msg.err("Fehler beim Datenbankzugriff", ex.getMessage());
        ex.printStackTrace();
      }
      if (pos >= 0) {
        selectedTestQuestion = selectedTestNode.getTestGruppe().getTestFragen().get(pos);
	    Question q = selectedTestQuestion != null ? selectedTestQuestion.getQuestion() : null;
	    moodleWeb.showQuestion(q);
      }
      
      moodleWeb.updateQuestionFields("questionListForm,tree,questionHeader");
    }

      
	/**
	 * Null when nothing is selected or the node holds no test group.
	 */
	private TestGruppe getSelTestGroup() {
		return  selectedTestNode != null ? selectedTestNode.getTestGruppe() : null;
	}
    
  /**
   * Combines the selected test questions into a new FragenGruppe; any of them already grouped
   * aborts the whole action. A group node must be selected, as g is used without a null check.
   */
  public void groupTestQuestion() {
		TestGruppe g = getSelTestGroup();
		if (selectedTestQuestions == null) return;
		if (selectedTestQuestions.length == 0) return;
		for (TestFrage tf: selectedTestQuestions) {
			if (tf.getGruppeVonFragen() != null) {
				Msg.err("Es darf keine Testfrage gruppiert sein!", "Bitte löschen zuerst alle Gruppierungen in den Testfragen!");
				return;
			}
		}

		
		// New group number is the highest existing one plus 1, or 0 when none exist: with groups 0
		// and 2 present the new group gets 3.
		int max = -1;
		double maxPoints = -100;
		for (TestFrage tf: g.getTestFragen())
			if (tf.getGruppeVonFragen() != null)
				if (tf.getGruppeVonFragen().getNr() > max) max = tf.getGruppeVonFragen().getNr();
		max++;
		// All selected questions take the highest points among them: selected questions worth 2.0
		// and 3.5 both end with 3.5.
		List<TestFrage> sel = Arrays.asList(selectedTestQuestions);
		for (TestFrage tf: g.getTestFragen())
			if (sel.contains(tf) && tf.getPoints() > maxPoints) maxPoints = tf.getPoints();
		
		FragenGruppe fg = new FragenGruppe();
		fg.setAnzahl(1);
		fg.setNr(max);
		for (TestFrage tf: g.getTestFragen()) {
			if (sel.contains(tf)) {
				tf.setGruppeVonFragen(fg);
				tf.setPoints(maxPoints);
			}
		}
		// Sorting with GruppierungComparator reorders the list around the new grouping before it
		// is saved.
		Collections.sort(g.getTestFragen(), new TestFrage.GruppierungComparator());
        try {
            utx.begin();
        	g = em.merge(g);
            utx.commit();
            insertIntoTest = g.getTest();
            updateNodeForTestGruppe(g);
			// The selection is rebuilt from the merged list, keeping its new order and only the
			// entries equal to the old selection.
			Vector<TestFrage> selQ = new Vector<>(g.getTestFragen());
			selQ.retainAll(sel);
			selectedTestQuestions = new TestFrage[selQ.size()];
			selectedTestQuestions  = selQ.toArray(selectedTestQuestions);
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {}
            Msg.err("Fehler beim Speichern der Frage", e.getMessage());
            e.printStackTrace();
            return;
        }
        calcTestSum(g);
  }

  public void saveGruppierung(TestFrage tf) {
        try {
            // Persists a single TestFrage's grouping change in its own transaction.
            utx.begin(); tf = em.merge(tf); utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {}
            Msg.err("Fehler beim Speichern der Frage", e.getMessage());
            e.printStackTrace();
        }
	}
	
  /**
   * Picks the node to select after a group change. In a test with several groups, or for a
   * Bereich, the group's node is selected under the test's activity; a plain group in a
   * single-group test selects the test activity, matching workWith, which appends the group name
   * only when there are several groups.
   */
  public void updateNodeForTestGruppe(TestGruppe g) {
	  if (g.getTest().getTestGruppe().size() > 1) {
	      update(g.getTest().getActivity(), g);
	  } else {
		  if (g.isBereich()) {
			  update(g.getTest().getActivity(), g);
		  } else {
			  update(g.getTest().getActivity(), null);
		  }
	      
	  }
		
}
	
	/**
	 * Clears the grouping of the selected questions only; their points stay as they are, and the
	 * list is re-sorted before saving.
	 */
	public void removeGroupTestQuestion() {
		TestGruppe g = getSelTestGroup();
		if (selectedTestQuestions == null) return;
		if (selectedTestQuestions.length == 0) return;
		
		List<TestFrage> sel = Arrays.asList(selectedTestQuestions);
		for (TestFrage tf: g.getTestFragen())
			if (sel.contains(tf)) tf.setGruppeVonFragen(null);
		
		Collections.sort(g.getTestFragen(), new TestFrage.GruppierungComparator());
        try {
            utx.begin();
        	g = em.merge(g);
            utx.commit();
            insertIntoTest = g.getTest();
            updateNodeForTestGruppe(g);
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {}
            Msg.err("Fehler beim Speichern der Frage", e.getMessage());
            e.printStackTrace();
            return;
        }
        calcTestSum(g);

	}

	/**
	 * Icon file name from the question type, with "2" added for a question without category, as
	 * produced by isolateTestQuestion: type X uncategorized gives "X2.gif".
	 */
	public String getIcon(TestFrage tf) {
		String name = tf.getQuestion().getQuestionType().toString();
		if (tf.getQuestion().getCategory() == null) name += "2"; 
		return name + ".gif";
	}		

	public void delTestQuestion() {
    	if (!saveQuestion("delTestQuestion")) return;
	    TestTreeNode n = testTree.getSelectedTestNode();
	    if (n == null) return;
	    TestGruppe tg = n.getTestGruppe();
	    // The returned array becomes the new selection, so after deletion the neighbour picked
	    // there is selected.
	    selectedTestQuestions = delTestQuestion(tg, selectedTestQuestions);
	}

	/**
	 * Deletes the given test questions; testQuestions must hold at least one entry, since the
	 * first one fixes the index used for the next selection. A null group returns the input
	 * unchanged. After the commit, the same index or else the last one is selected: deleting index
	 * 3 of four selects index 2, and emptying the group gives null.
	 */
	public TestFrage[] delTestQuestion(TestGruppe tg, TestFrage[] testQuestions)  {
		if (tg == null) return testQuestions;
		int pos =  tg.getTestFragen().indexOf(testQuestions[0]);
		try { 
            utx.begin();
            for (TestFrage tf: testQuestions) {
        	    // TestDetail rows that reference the question are removed before the question
        	    // itself, inside the same transaction.
        	    List<TestDetail> details = em.createQuery("SELECT d FROM TestDetail d WHERE d.frage = :testfrage", TestDetail.class).setParameter("testfrage", tf).getResultList();
        	    for (TestDetail d : details) {
        	    	em.remove(d);
                }
                TestGruppe g = tf.getTestGruppe();
                g.getTestFragen().remove(tf);
                tf.setTestGruppe(null);
                tf = em.merge(tf);
                em.remove(tf);
                tg = em.merge(g);
                updateNodeForTestGruppe(g);
            }
            utx.commit();
            pos = pos < tg.getTestFragen().size()  ? pos : tg.getTestFragen().size() - 1;
            if (pos >= 0 && pos < tg.getTestFragen().size()) {
            	testQuestions = new TestFrage[1];
            	testQuestions[0] = tg.getTestFragen().get(pos);
            	Question q = testQuestions[0].getQuestion();
            	selectedTestQuestion = tg.getTestFragen().get(pos);
            	moodleWeb.showQuestion(q);
            	tb.setSelection(SelTree.TestQuestion, q); 
            } else {
            	testQuestions = null;
            }
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            	
            }
            Msg.err("Fehler beim Speichern in der Datenbank", "");
            e.printStackTrace();
        }
		moodleWeb.updateQuestionFields("questionListForm");
        calcTestSum(getSelectedTestNode());
		return testQuestions;
	}
	
	
	/**
	 * Applies the typed points to the selected question and, when it is grouped, to every question
	 * of the same FragenGruppe, e.g. "2.5" sets all members to 2.5. Text that does not parse ends
	 * the method before anything is saved.
	 */
	public void changeTestPoint() {
		if (!saveQuestion("changeTestPoint")) return;
	    TestTreeNode n = testTree.getSelectedTestNode();
	    if (n == null) return;
	    TestGruppe tg = n.getTestGruppe();
		int pos =  tg.getTestFragen().indexOf(selectedTestQuestion);
		if (pos < 0) return;
		try {
			List<TestFrage> fragen = tg.getTestFragen();
			TestFrage frage = fragen.get(pos);
			double neuePunkte = Double.parseDouble(testQuestionPoints);
			frage.setPoints(neuePunkte);
			if (frage.getGruppeVonFragen() != null) {
				for (TestFrage tf : fragen) {
					if (frage.getGruppeVonFragen().equals(tf.getGruppeVonFragen())) {
						tf.setPoints(neuePunkte);
					}
				}
			}
		} catch (Exception e) {
			System.out.println("err");
			return;
		}
        try { 
            utx.begin();
            tg = em.merge(tg);
            utx.commit();
            calcTestSum(n);
            updateNodeForTestGruppe(tg);
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {}
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }

	}

	// Kommt vom Edit Befehl in der Anzeige der Punkte aus der Tabelle
	public void onPointsEdit(CellEditEvent event) {
		// Cell edits arrive with the new points already set on the row's TestFrage, which is
		// resolved by evaluating "#{tf}" in the current FacesContext. Those points are copied to
		// all members of its FragenGruppe, and the group is saved.
		if (!saveQuestion("onPointsEdit")) return;
		
		FacesContext context = FacesContext.getCurrentInstance();
		TestFrage frage = context.getApplication().evaluateExpressionGet(context, "#{tf}", TestFrage.class);
		TestGruppe tg = frage.getTestGruppe();
		List<String> upd = new Vector<>();
		int pos =  tg.getTestFragen().indexOf(frage);
		if (pos < 0) return;
		try {
			List<TestFrage> fragen = tg.getTestFragen();
			double neuePunkte = frage.getPoints();
			if (frage.getGruppeVonFragen() != null) {
				int i = 0;
				for (TestFrage tf : fragen) {
					if (frage.getGruppeVonFragen().equals(tf.getGruppeVonFragen())) {
						tf.setPoints(neuePunkte);
						upd.add("questionListForm:testquestions:" + i + ":tpEdit");
					}
				}
			}
		} catch (Exception e) {
			System.out.println("err");
			return;
		}
		saveTestGruppe(tg);
	}
		
	/**
	 * Null is ignored; after the merge, the point sum and the group's node are refreshed.
	 */
	public void saveTestGruppe(TestGruppe tg) {
		if (tg == null) return;
        try { 
            utx.begin();
            tg = em.merge(tg);
            utx.commit();
            calcTestSum(tg);
            updateNodeForTestGruppe(tg);
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {}
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
	}
	/**
	 * For a Bereich, the percentages of all sibling Bereiche must total 100 within [99.99,
	 * 100.001]. Otherwise the last Bereich takes the remainder: 30, 30 and 50 sum to 110, the
	 * others total 60, so the last becomes 40. The messages are shown, but the assignment is made
	 * in every such case.
	 */
	public void saveBereichProzent() {
		TestGruppe tg = getTestGruppe();
		if (tg == null) return;
		if (tg.isBereich()) {
			TestGruppe last = null;
			double sum = 0;
			for (TestGruppe b: tg.getParent().getBereiche()) {
				last = b;
				sum += b.getProzentBereich();
			}
			if (sum < 99.99 || sum > 100.001) {
				if (tg.equals(last)) {
					Msg.err("Der Prozentwert des letzen Bereichs kann nicht geändert werden, da die Summe nicht mehr 100% ergibt!", "");
				}
				double x = sum - last.getProzentBereich();
				if (x > 100 || x < 0) {
					Msg.err("Der Prozentwert von 100% über alle Bereiche kann nicht erreicht werden!", "Korrigieren Sie bitte die Prozentwerte in den anderen Testbereichen!");
				}
				last.setProzentBereich(100 - x);

				saveTestGruppe(last);
			}
		}
		saveTestGruppe(tg);
	}

	
	/**
	 * Names and the copy array are built before saveQuestion runs; the clipboard then holds the
	 * node from tb.getSelNode(), the test questions and the cut flag, and insertClipToTest turns
	 * them into new entries.
	 */
	public void copyTestQuestion(boolean cut) {
		if (selectedTestQuestions == null) return;
		StringBuilder sb = new StringBuilder();
		TestFrage[] cp = new TestFrage[selectedTestQuestions.length];
		int i = 0;
		for (TestFrage tf: selectedTestQuestions) {
			cp[i] = tf;
			if (sb.length() > 0) sb.append(", ");
			sb.append(tf.getQuestion().getName());
			i++;
		}
		if (!saveQuestion("copyTestQuestion")) return;
		if (selectedTestQuestions == null) return;
		if (selectedTestQuestions.length == 0) return;
		Msg.info("Kopieren von Test-Fragen in die Zwischenablage", sb.toString());
		
		tb.setCopyObject(new CopyObject(tb.getSelNode(), cp, cut));
		selectedTestQuestions = cp;
	}

	
	/**
	 * Only non-folder activities are placed on the clipboard; folders and non-activity nodes leave
	 * it unchanged.
	 */
	public void copyActivity(boolean cut) {
		if (!saveQuestion("copyTestQuestion")) return;
		tb.setSelection(SelTree.Test, selectedTestNode);
		if (selectedTestNode == null) return;
		StringBuilder sb = new StringBuilder();
		Activity cp = selectedTestNode.getActivity();
		if (cp == null) return;
		if (cp.isFolder()) return;
		sb.append(cp.getName());
		Msg.info("Kopieren einer Aktivität (Test, Link, ...) in die Zwischenablage", sb.toString());
		tb.setCopyObject(new CopyObject(tb.getSelNode(), cp, cut));
	}

	
	
	
	/**
	 * Moves the single selected question by offset i, e.g. -1 up or +1 down; the target index must
	 * stay inside the list. Two ungrouped questions, or two in the same FragenGruppe, may swap;
	 * any other pair is refused. In [a, b(g1), c(g1)], moving a down hits b and is refused, while
	 * moving b down next to c is allowed.
	 */
	public void moveTestQuestion(int i) {
    	if (selectedTestQuestions.length != 1) {
			Msg.warn("Beim Verschieben darf nur eine Frage selektiert sein!", "");
    		return;
		}
    	
	    TestTreeNode n = testTree.getSelectedTestNode();
	    if (n == null) return;
	    if (n.getTestGruppe() == null) return;
	    TestGruppe tg = n.getTestGruppe();
	    TestFrage tf = selectedTestQuestions[0];
	    int pos =  tg.getTestFragen().indexOf(tf);
	    
	    if (pos + i < 0 || pos + i >= tg.getTestFragen().size()) {
			Msg.warn("Frage kann nicht mehr verschoben werden!", "");
	    	return;
	    }
	    
	    FragenGruppe gr1 = tg.getTestFragen().get(pos).getGruppeVonFragen();
	    FragenGruppe gr2 = tg.getTestFragen().get(pos+i).getGruppeVonFragen();
	    if (gr1 == null && gr2 == null) {
	    	; // Alles gut
	    } else if (gr1 != null && !gr1.equals(gr2)) {
			Msg.err("Testfragen können nicht über Gruppierungen von Fragen hinweg verschoben werden!", "");
	    	return;
	    } else if (gr2 != null && !gr2.equals(gr1)) {
			Msg.err("Testfragen können nicht über Gruppierungen von Fragen hinweg verschoben werden!", "");
	    	return;
	    }

	    
	    // Removing and re-inserting at pos + i swaps the question with its neighbour when i is 1
	    // or -1.
	    tg.getTestFragen().remove(pos);
	    tg.getTestFragen().add(pos + i, tf);

        try { 
            utx.begin();
            tg = em.merge(tg);
            utx.commit();
            testTree.setInsertIntoTest(tg.getTest());
            updateNodeForTestGruppe(tg);
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            	
            }
            Msg.err("Fehler beim Speichern in der Datenbank", "");
            e.printStackTrace();
        }
	}
	public String getTestTreeClass() {
		// Gives the tree the CSS class "selectedNode" when tb.isTestNode() is true, otherwise no
		// class.
		return tb.isTestNode() ? "selectedNode" : "";		
	}

	public TestTreeNode getNode(LehrerKlasse lk) {
		// Uses the user-independent path of the LehrerKlasse; with parentIfNotFound set, it
		// returns the closest existing ancestor, at worst the root.
		return findNode(lk.getPath(), true);
	}

	public Login getLogin() {
		return login;
	}

	public TestTreeNode getOnlineTests() {
		return onlineTests;
	}

	public void setOnlineTests(TestTreeNode onlineTests) {
		this.onlineTests = onlineTests;
	}

	public Test getInsertIntoTest() {
		return insertIntoTest;
	}

	public void setInsertIntoTest(Test insertIntoTest) {
		this.insertIntoTest = insertIntoTest;
	}

	public TestFrage[] getSelectedTestQuestions() {
		return selectedTestQuestions;
	}

	public void setSelectedTestQuestions(TestFrage[] selectedTestQuestions) {
		this.selectedTestQuestions = selectedTestQuestions;
	}

	public TestFrage getSelectedTestQuestion() {
		return selectedTestQuestion;
	}

	public void setSelectedTestQuestion(TestFrage selectedTestQuestion) {
		this.selectedTestQuestion = selectedTestQuestion;
	}

	public String getTestQuestionPoints() {
		return testQuestionPoints;
	}

	public void setTestQuestionPoints(String testQuestionPoints) {
		this.testQuestionPoints = testQuestionPoints;
	}

	public String getRedirectToLink() {
		return redirectToLink;
	}

	public String getTestPunktSumme() {
		return testPunktSumme;
	}

	public void setTestPunktSumme(String testPunktSumme) {
		this.testPunktSumme = testPunktSumme;
	}

}
