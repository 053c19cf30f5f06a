package unnamed;

import javax.swing.JTree;
import javax.swing.tree.TreeSelectionModel;

/**
 * Swing tree for the high-level resources.
 */
public class ResourceTree extends JTree {

    DebugTreeRoot model;

    public ResourceTree(DebugTreeRoot model) {
        super(model);
        this.model = model;

        // Hide the root node with resources
        setRootVisible(false);

        // Only allow one node at a time to be selected
        getSelectionModel().setSelectionMode
            (TreeSelectionModel.SINGLE_TREE_SELECTION);

        setShowsRootHandles(true);
        
        // Expand the gateways subtree
        expandPath(model.getGatewaysPath());
        // Expand the log levels too
        expandPath(model.getLogLevelsPath());
    }
}
