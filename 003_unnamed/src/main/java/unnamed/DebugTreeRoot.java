/*
 * Root of the tree, with two groups: gateway hosts at index 0 and platform hosts at index 1.
 * findPath and the two path getters build TreePaths from those fixed positions.
 */
package unnamed;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DebugTreeRoot extends AbstractTreeNode {
	public TreePath findPath(String instance) {

		for (int i = 0; i < children.length; i++) {
			TreeNode node = ((AbstractTreeNode) children[i])
					.findChild(instance);
			if (node != null) {
				// A match is found two levels down, so the path is root, group, leaf.
				TreeNode[] path = { this, children[i], node };
				return new TreePath(path);
			}
		}

		return null;
	}

	public DebugTreeRoot() {
		// Passing null makes getParent return null, which marks this node as the top of the tree.
		super(null);
	}

	/**
	 * Sets the field as well as returning it; the AbstractTreeNode[] element type is what lets
	 * findPath cast each group.
	 */
	public TreeNode[] createChildren() {
		children = new AbstractTreeNode[2];
		children[0] = new GatewayHostsNode(this);
		children[1] = new PlatformHostsNode(this);
		return children;
	}

	public String toString() {
		return "";
	}

	public TreePath getLogLevelsPath() {
		TreeNode[] path = { this, children[1] };
		return new TreePath(path);
	}

	public TreePath getGatewaysPath() {
		TreeNode[] path = { this, children[0] };
		return new TreePath(path);
	}
}
