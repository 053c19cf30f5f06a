/*
 * Leaf under the platform hosts group whose path is "/DebugServlet/" and whose createChildren
 * reports false.
 */
package unnamed;

public class DebugServletLeaf extends DebugTreeNode {
	public String getPath() {
		return "/DebugServlet/";
	}

	public boolean createChildren() {
		return false;
	}

	public DebugServletLeaf(String name, PlatformHostsNode parent) {
		super(name, parent);
	}
}
