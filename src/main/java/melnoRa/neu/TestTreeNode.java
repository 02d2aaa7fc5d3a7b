/*
 * Lazy PrimeFaces tree node for the test tree that wraps a TestTreeObject (an Activity, an
 * Activities container, a Test, a TestGruppe or a LehrerKlasse) and builds its child nodes from
 * those objects only when the tree first asks for them. The path-taking constructors walk a
 * slash-separated path, finding or creating name-only folder nodes, so that each object hangs
 * under its folder; find and findChild resolve such paths again later. The childrenFetched flag is
 * the shared state: while it is false, the getChildren, getChildCount and isLeaf overrides run
 * fetchChildren, and reloadChildren resets it to rebuild. Equality and hashing follow the name
 * path from the root.
 */
package melnoRa.neu;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.ActivityType;
import daten.database.LehrerKlasse;
import daten.database.Test;
import daten.database.TestGruppe;
import daten.database.TestTreeObject;
import daten.database.User;

import java.util.List;
import java.util.stream.Collectors;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public class TestTreeNode extends DefaultTreeNode {

    private static final long serialVersionUID = -286196782670156343L;
    private User user;
    private TestTreeObject object;
    /**
     * While false, the next getChildren, getChildCount or isLeaf rebuilds the children from
     * object; while true, the current child list is kept as it is.
     */
    private boolean childrenFetched; // sind Kinder von Activites bereits geholt?
    private boolean activityLoaded = false; // wurde Aktivität und Test bereits geladen
    private String name;
    private boolean visible = true;

    /**
     * Name-less node without an object; in this class it serves as the placeholder child that
     * gives a LehrerKlasse folder an expand toggle.
     */
    public TestTreeNode() {
        super();
        this.name = "";
        this.childrenFetched = true; // um leer anzuzeigen
        this.object = null;
        this.user = null;
        setParent(null);
    }

    /**
     * Folder node for an intermediate path segment; it holds no object, so it never fetches and
     * keeps only the children added to it. setParent does not put it into the parent's child list,
     * so the path-walking constructors add it themselves.
     */
    public TestTreeNode(String name, User user, TestTreeNode parent) {
        super();
        this.name = name;
        this.childrenFetched = true; // um leer anzuzeigen
        this.object = null;
        this.user = user;
        setParent(parent);
    }

    /**
     * Falls es ein Verzeichnis ist, auf dem eine Lehrer/Klasse definiert ist
     * @param lk Lehrer/Klasse
     * @param path Pfad
     * @param node Parent TestTreeNode in der Hierarchie
     */
    public TestTreeNode(LehrerKlasse lk, String path, TestTreeNode node) {
        super();
        user = lk.getUser();
        childrenFetched = true;
        TestTreeNode n = node;
        // Example: for path "A/B/C", segments A and B are looked up under node with findChild and
        // created when absent, and this node is attached under B with the name C.
        String ac[] = path.split("/");
        for (int i = 0; i < ac.length - 1; i++) {
            TestTreeNode x = n.findChild(ac[i]);
            if (x == null) {
                // The receiver n.getChildren() is evaluated before the assignment inside the
                // argument, so the new node is added to the old n and only then does n step down
                // to it.
                n.getChildren().add((n = new TestTreeNode(ac[i], user, n)));
            } else {
                n = x;
            }
        }
        setParent(n);
        n.getChildren().add(this);
        // The placeholder makes the node non-leaf so the tree shows an expand toggle; because
        // childrenFetched is true it stays in place until reloadChildren is called.
        this.getChildren().add(new TestTreeNode());
        this.name = ac[ac.length - 1];
        this.object = lk;
        setType("folderLK");
    }

    /**
     * Konstruktor für eine Anzeige mit ActivityType Folder
     *
     * @param a : Activity mit Folder
     */
    public TestTreeNode(Activities a) {
        // No parent is set here and childrenFetched is true, so the children stay as callers add
        // them until reloadChildren fetches them from the Activities.
        super();
        if (a instanceof LehrerKlasse) {
            LehrerKlasse lk = (LehrerKlasse) a;
            this.user = lk.getUser();
            // Example: a Gegenstand named "Physik" and a user named "t1" give the display name
            // "Physik (t1)".
            this.name = lk.getGegenstand().getName() + " (" + user.getName() + ")";
            setType("folderLK");
        } else {
            this.name = a.getName();
            setType("folder");
        }
        this.object = a;

        childrenFetched = true;
    }

    public TestTreeNode(TestTreeObject object, User user, TestTreeNode node) {
        super(object);
        this.user = user;
        this.name = object.getName();
        childrenFetched = false;
        this.object = object;
        // Only when node is a root is the object's own path walked to find or create its folder
        // nodes; this node is then hung there and renamed to the last path segment. For a non-root
        // node the parent is only set, and adding the node to the child list is left to the
        // caller, as fetchChildren does.
        if (node.getParent() == null) {
            TestTreeNode n = node;
            String ac[] = object.getPath(user).split("/");
            for (int i = 0; i < ac.length - 1; i++) {
                TestTreeNode x = n.findChild(ac[i]);
                if (x == null) {
                    n.getChildren().add((n = new TestTreeNode(ac[i], user, n)));
                } else {
                    n = x;
                }
            }
            setParent(n);
            n.getChildren().add(this);
            this.name = ac[ac.length - 1];
        } else {
            this.setParent(node);
        }
        String typ = "default";
        Activity a;
        // The display type is picked by the exact simple class name; an Activity is checked in the
        // order test, folder, document, link, and anything unmatched stays "default".
        switch (object.getClass().getSimpleName()) {
            case "Activity":
                a = (Activity) object;
                if (a.getTest() != null) {
                    typ = "test";
                } else if (a.isFolder()) {
                    typ = "folder";
                } else if (a.isDokument()) {
                    typ = "document";
                } else if (a.isLink()) {
                    typ = "link";
                }
                break;
            case "Test":
                typ = "test";
                break;
            case "TestGruppe":
                typ = "testgruppe";
                break;
        }
        this.setType(typ);
    }

    /**
     * Knoten zu test holen und Kindknoten anlegen
     *
     * @param object
     * @param root
     */
    public TestTreeNode find(TestTreeObject object, TestTreeNode root) {
        // Each segment of the object's path, taken for this node's user, is looked up one level
        // deeper, which can trigger lazy fetches on the way; the first missing segment ends the
        // search with null.
        TestTreeNode n = root;
        for (String a : object.getPath(user).split("/")) {
            n = n.findChild(a);
            if (n == null) {
                return null;
            }
        }
        return n;
    }

    public String toString() {
        String erg = name;
        // Children are listed only once fetched, so printing a node never triggers a load.
        if (childrenFetched) erg += getChildren().toString();
        return erg;
    }

    /**
     * A group is returned only when it can stand for the node alone: the node's Activity has a
     * test with exactly one TestGruppe that has no Bereiche, or the node itself holds a
     * TestGruppe; otherwise the result is null.
     */
    public TestGruppe getTestGruppe() {
        if (object instanceof Activity) {
            Activity a = (Activity) object;
            if (a.getTest() != null) {
                if (a.getTest().getTestGruppe().size() == 1) {
                    TestGruppe g = a.getTest().getTestGruppe().get(0);
                    return g.getBereiche().size() == 0 ? g : null;
                }
            }
        }
        if (object instanceof TestGruppe)
            return (TestGruppe) object;
        return null;
    }

    public Test getTest() {
        if (object instanceof Activity) {
            Activity a = (Activity) object;
            if (a.getTest() != null) {
                return a.getTest();
            }
        }
        if (object instanceof Test)
            return (Test) object;
        return null;
    }

    /**
     * Wenn Activity, kann sie direkt verwendet werden
     *
     * @return Activity des Knotens
     */
    public Activity getActivity() {
        if (object instanceof Activity) {
            return (Activity) object;
        }
        return null;
    }

    /**
     * Bei einer Aktivitaet den Aktivitentyp liefern
     *
     * @return ActivityType
     */
    public ActivityType getActivityType() {
        if (object instanceof Activity) {
            return ((Activity) object).getActivityType();
        }
        return null;
    }

    public LehrerKlasse getLehrerKlasse() {
        if (object instanceof LehrerKlasse) {
            return (LehrerKlasse) object;
        }
        return null;
    }

    /**
     * liefert true wenn es eine Activity ist, deren Aktivitätstyp "Folder" ist
     *
     * @return
     */
    public boolean isFolder() {
        Activity a = getActivity();
        if (a == null) return false;
        return a.getActivityType().getDescription().equals("Folder");
    }

    /**
     * All three overrides fetch first, so callers asking for the children, their number or leaf
     * status see the lazily built list rather than an empty one.
     */
    public List<TreeNode> getChildren() {
        fetchChildren();
        return super.getChildren();
    }

    public int getChildCount() {
        fetchChildren();
        return super.getChildCount();
    }

    public boolean isLeaf() {
        fetchChildren();
        return super.isLeaf();
    }

    /**
     * Returns the node itself when no object is held, so the data seen by the tree component is
     * never null.
     */
    public Object getData() {
        return object != null ? object : this;
    }

    public void setData(TestTreeObject obj) {
        this.object = obj;
    }

    /**
     * Equality compares the slash-joined name path from the root, so two nodes at the same path
     * with the same names are equal even if they hold different objects; hashCode uses the same
     * path.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TestTreeNode n = (TestTreeNode) obj;
        return n.getPath().equals(getPath());
    }

    public int hashCode() {
        return getPath().hashCode();
    }

    /**
     * A node without an object has nothing to load from, so the flag is restored at once and its
     * children are kept; otherwise the children are cleared and rebuilt immediately.
     */
    public void reloadChildren() {
        childrenFetched = false;
        if (object == null) {
            childrenFetched = true;
        } else {
            super.getChildren().clear();
            fetchChildren();
        }
    }

    /**
     * Pfad des Nodes ermitteln
     *
     * @return
     */
    public String getPath() {
        // Walks up the parents and prepends each name with a slash: a node named B under A under a
        // root named R gives "R/A/B".
        String p = name == null ? "" : name;
        TestTreeNode n = this;
        while ((n = (TestTreeNode) n.getParent()) != null) {
            p = n.name + "/" + p;
        }
        return p;
    }

    /**
     * Names are compared exactly and the first match wins; because the search goes through
     * getChildren, it may first fetch this node's children.
     */
    public TestTreeNode findChild(String name) {
        TestTreeNode node = this;
        for (TreeNode n : node.getChildren()) {
            node = ((TestTreeNode) n);
            if (name.equals(node.getName())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Kindgerüst unter Diesem Node anlegen
     */
    private void fetchChildren() {
        List<TestTreeNode> childNodes = null;
        if (!childrenFetched) {
            // The flag is set before clearing and building, so the child constructors, which call
            // getChildren on this node when it is a root, do not start a second fetch.
            childrenFetched = true;
            super.getChildren().clear();

            // When more than one of the instanceof checks below matches, the last one that assigns
            // childNodes decides the children.
            if (object instanceof Activities) {
                Activities a = (Activities) object;
                childNodes = a.getActivities().stream().
                        map(item -> new TestTreeNode(item, user, this))
                        .collect(Collectors.toList());
            }
            if (object instanceof Activity) {
                // bei Test Gruppen und ggf. Bereiche darunter anlegen
                Activity a = (Activity) object;
                // A test with several TestGruppe entries gets one child per group. A test with a
                // single group skips the group level and shows its Bereiche directly, but only
                // when there are at least two; in every other case the node gets no children.
                if (a.getTest() != null) {
                    if (a.getTest().getTestGruppe().size() > 1) {
                        childNodes = a.getTest().getTestGruppe().stream().
                                map(item -> new TestTreeNode(item, user, this))
                                .collect(Collectors.toList());
                    } else if (a.getTest().getTestGruppe().size() == 1) {
                        TestGruppe g = a.getTest().getTestGruppe().get(0);
                        if (g.getBereiche() != null && g.getBereiche().size() > 1) {
                            childNodes = g.getBereiche().stream().
                                    map(item -> new TestTreeNode(item, user, this))
                                    .collect(Collectors.toList());
                        }
                    }
                }
            }
            if (object instanceof TestGruppe) {
                TestGruppe g = (TestGruppe) object;
                // A single Bereich, none, or a null list leaves the group without children.
                if (g.getBereiche() != null && g.getBereiche().size() > 1) {
                    childNodes = g.getBereiche().stream().
                            map(item -> new TestTreeNode(item, user, this))
                            .collect(Collectors.toList());
                }
            }
            List<TreeNode> childr = super.getChildren();
            if (childNodes != null)
                for (TestTreeNode ch : childNodes) {
                    childr.add(ch);
                }
        }
    }

    public void setChildrenFetched(boolean childrenFetched) {
        this.childrenFetched = childrenFetched;
    }

    public boolean isActivityLoaded() {
        return activityLoaded;
    }

    public void setActivityLoaded(boolean activityLoaded) {
        this.activityLoaded = activityLoaded;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
