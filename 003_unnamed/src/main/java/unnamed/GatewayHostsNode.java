/*
 * Group node whose children are one DebugLeaf per name in the servlet's "gateways" list, created
 * in list order; its label comes from DebugUtil.getString("GatewayHosts").
 */
package unnamed;

import javax.swing.tree.TreeNode;

import com.meltatra.portalserver.debug.applet.DebugUtil;

public class GatewayHostsNode extends AbstractTreeNode {
	public GatewayHostsNode(DebugTreeRoot root) {
		super(root);
	}

	public String toString() {
		return DebugUtil.getString("GatewayHosts");
	}

	protected TreeNode[] createChildren() {
		String[] instances = loadValues("gateways");
		DebugLeaf[] children = new DebugLeaf[instances.length];
		for (int i = 0; i < instances.length; i++) {
			children[i] = new DebugLeaf(instances[i], this);
		}
		return children;
	}
}
