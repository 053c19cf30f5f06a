/*
 * Leaf under the gateway hosts group whose path is "/debug/" and whose createChildren reports
 * true.
 */
package unnamed;

public class DebugLeaf extends DebugTreeNode {
	public String getPath() {
		return "/debug/";
	}

	public boolean createChildren() {
		return true;
	}

	public DebugLeaf(String name, GatewayHostsNode parent) {
		super(name, parent);
	}
}
