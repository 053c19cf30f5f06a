/*
 * Tree node labelled by the PlatformHosts resource; createChildren turns each host name that
 * loadValues returns for servers into a DebugServletLeaf child, so three names give three leaves.
 */
package unnamed;

import javax.swing.tree.TreeNode;

import com.meltatra.portalserver.debug.applet.DebugFrame;

public class PlatformHostsNode extends AbstractTreeNode {

    public PlatformHostsNode(DebugTreeRoot root) {super(root);}
    
    public String toString() {return DebugFrame.getResource("PlatformHosts");}

    protected TreeNode[] createChildren() {
        final String[] hosts = loadValues("servers");
        DebugTreeNode [] children = new DebugTreeNode[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            children[i] = new DebugServletLeaf(hosts[i], this);
        }
        return children;
    }
}
