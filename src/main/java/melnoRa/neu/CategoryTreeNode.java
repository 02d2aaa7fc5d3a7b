package melnoRa.neu;

import daten.database.Category;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/**
 * Knoten des Kategorienbaums; seine Daten sind die Kategorie.
 */
public class CategoryTreeNode extends DefaultTreeNode {

	private static final long serialVersionUID = 1L;

	/** Knoten für c unter parent, mit subTree auch mit allen Unterkategorien. */
	public CategoryTreeNode(Category c, TreeNode parent, boolean subTree) {
		super("category", c, parent);
		// DefaultTreeNode adds itself to parent in its constructor, so the new children need no
		// assignment. The recursion covers the whole subtree.
		if (subTree) for (Category s : c.getCategories()) new CategoryTreeNode(s, this, true);
	}

	public Category getCategory() {
		return (Category) getData();
	}

	/** Knoten der Kategorie mit dem Pfad (Category.getPath) in diesem Teilbaum, sonst null. */
	public CategoryTreeNode findNode(String path) {
		if (getCategory().getPath().equals(path)) return this;
		for (TreeNode n : getChildren()) {
			// Assumes every child is a CategoryTreeNode. The search is depth-first, and the first
			// match wins.
			CategoryTreeNode x = ((CategoryTreeNode) n).findNode(path);
			if (x != null) return x;
		}
		return null;
	}

	@Override
	public String toString() {
		return getCategory().getName();
	}
}
