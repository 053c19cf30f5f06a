/*
 * Base for the non-leaf nodes of a Swing debug tree: each node builds its child array once, in the
 * constructor, by calling the subclass's createChildren, and then answers every TreeNode query
 * from that fixed array. Subclasses fill their children from loadValues, which fetches a
 * comma-separated list through DebugUtil.callServlet. getParent returns the root given at
 * construction.
 */
package unnamed;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import com.meltatra.portalserver.debug.applet.DebugUtil;

public abstract class AbstractTreeNode implements TreeNode {
	TreeNode[] children;
	DebugTreeRoot root;

	public boolean isLeaf() {
		return false;
	}

	public TreeNode getChildAt(int childIndex) {
		return children[childIndex];
	}

	public TreeNode getParent() {
		return root;
	}

	/**
	 * Splits the servlet reply on commas; StringTokenizer skips empty tokens, so "a,,b" yields two
	 * entries and an empty reply yields an empty array.
	 */
	protected String[] loadValues(String servletMethod) {
		String commaSeparatedValues = DebugUtil.callServlet(servletMethod);
		StringTokenizer tokens = new StringTokenizer(commaSeparatedValues, ",");
		String[] instances = new String[tokens.countTokens()];

		int i = 0;
		while (tokens.hasMoreTokens()) {
			instances[i] = tokens.nextToken();
			i++;
		}

		return instances;
	}

	protected abstract TreeNode[] createChildren();

	public int getChildCount() {
		return children.length;
	}

	/**
	 * Matches on toString, so the first child whose display text equals the instance wins; returns
	 * null when none does.
	 */
	public TreeNode findChild(String instance) {
		for (int i = 0; i < children.length; i++) {
			if (children[i].toString().equals(instance))
				return children[i];
		}
		return null;
	}

	public abstract String toString();

	public boolean getAllowsChildren() {
		return true;
	}

	/**
	 * Compares by identity, not equals; -1 means the node is not a direct child.
	 */
	public int getIndex(TreeNode node) {
		for (int i = 0; i < children.length; i++) {
			if (node == children[i])
				return i;
		}
		return -1;
	}

	/**
	 * createChildren runs here, inside the superclass constructor and before any subclass field
	 * initializers, so overrides can rely only on the root and this.
	 */
	public AbstractTreeNode(DebugTreeRoot root) {
		this.root = root;
		children = createChildren();
	}

	public Enumeration children() {
		Vector v = new Vector();
		for (int i = 0; i < children.length; i++) {
			v.add(children[i]);
		}
		return v.elements();
	}
}
