package melnoRa;

import java.io.Serializable;

import org.primefaces.model.TreeNode;

/**
 * Eintrag der Zwischenablage der Toolbar: der kopierte oder ausgeschnittene Inhalt (Question[],
 * TestFrage[], Category oder Activity) mit dem Knoten, aus dem er stammt.
 */
public class CopyObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private TreeNode node;
	/**
	 * Held as Object because it may be an array, a category or an activity. Whoever pastes it must
	 * check the type.
	 */
	private Object copyObject;
	/** true: ausgeschnitten (beim Einfügen verschieben), false: kopiert */
	private boolean cut;

	/**
	 * node is where the content was taken from. When cut is true, it is removed there on paste.
	 */
	public CopyObject(TreeNode node, Object copyObject, boolean cut) {
		this.node = node;
		this.copyObject = copyObject;
		this.cut = cut;
	}

	public TreeNode getNode() { return node; }
	public Object getCopyObject() { return copyObject; }
	public boolean isCut() { return cut; }
}
