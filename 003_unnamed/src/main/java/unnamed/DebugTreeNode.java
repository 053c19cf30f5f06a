/*
 * Base for the tree's leaves: it holds a display name and an owning group node, reports no
 * children and no index for any node, and leaves getPath and createChildren to subclasses.
 * toString returns the name, which is what AbstractTreeNode.findChild and DebugTreeRoot.findPath
 * match against.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public abstract class DebugTreeNode implements TreeNode {
	String name;
	public abstract String getPath();

	public TreeNode getChildAt(int childIndex) {
		return null;
	}

	public int getChildCount() {
		return 0;
	}

	public TreeNode getParent() {
		return parent;
	}

	public Enumeration children() {
		Vector v = new Vector();
		return v.elements();
	}
	AbstractTreeNode parent;

	public DebugTreeNode(String name, AbstractTreeNode parent) {
		this.name = name;
		this.parent = parent;
	}

	public int getIndex(TreeNode node) {
		return -1;
	}

	public boolean isLeaf() {
		return true;
	}

	public abstract boolean createChildren();

	public boolean getAllowsChildren() {
		return false;
	}

	public String toString() {
		return name;
	}
}
