package letto.components;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/**
 * Eintrag eines Navigationsbaums: ein Name mit dem Objekt, auf das er verweist (z.B. ein Test),
 * und seinen Untereinträgen. setRoot macht daraus einen Baum für p:tree.
 */
public class TreeLink implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private Object object;
	private TreeLink parent;
	private List<TreeLink> children = new ArrayList<>();

	public TreeLink(String name, Object object) {
		this(name, object, null);
	}

	/**
	 * addChild sets the parent and adds this node to the parent's children, so both directions
	 * stay consistent.
	 */
	public TreeLink(String name, Object object, TreeLink parent) {
		this.name = name;
		this.object = object;
		if (parent != null) parent.addChild(this);
	}

	/**
	 * The child is not removed from the children of a former parent, so calling this again
	 * attaches it twice.
	 */
	public TreeLink addChild(TreeLink child) {
		child.parent = this;
		children.add(child);
		return child;
	}

	/** Baum aus DefaultTreeNodes mit den TreeLinks als Daten; expanded klappt alle Knoten auf. */
	public static DefaultTreeNode setRoot(TreeLink root, boolean expanded) {
		// The root TreeLink becomes the data of the top node. Its children follow as nodes below
		// it.
		DefaultTreeNode n = new DefaultTreeNode(root, null);
		addNodes(root, n, expanded);
		n.setExpanded(expanded);
		return n;
	}

	/**
	 * Recursion depth equals tree depth. A cycle made through addChild would recurse without end.
	 */
	private static void addNodes(TreeLink l, TreeNode n, boolean expanded) {
		for (TreeLink c : l.children) {
			TreeNode x = new DefaultTreeNode(c, n);
			x.setExpanded(expanded);
			addNodes(c, x, expanded);
		}
	}

	/**
	 * Returns name, so a node whose data is shown as text displays its name.
	 */
	@Override
	public String toString() { return name; }

	public String getName() { return name; }
	public Object getObject() { return object; }
	public TreeLink getParent() { return parent; }
	public List<TreeLink> getChildren() { return children; }
}
