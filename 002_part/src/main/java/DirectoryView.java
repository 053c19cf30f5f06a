import java.util.Enumeration;

/**
 * Tree node of ListItemView that carries a model object (LocationManager, NetworkMachine,
 * VmsSession or RemoteDirectory). The icon is the index of an image set on the view; the
 * selected icon is shown while the node is expanded.
 */
public class DirectoryView extends LocationNode
{
    Object data;
    boolean directory;
    // 1 = loaded and expanded, 2 = collapsed or not loaded yet
    int expandState;

    DirectoryView(String label) {
        // Both image indexes start at -1 until setIcon and setSelectedIcon are called.
        super(label, -1, -1);
    }

    void setIcon(int index) {
        setIndex(index);
    }

    void setSelectedIcon(int index) {
        setAlternateIndex(index);
    }

    void setData(Object o) {
        data = o;
    }

    Object getData() {
        return data;
    }

    void setDirectory(boolean b) {
        directory = b;
    }

    /**
     * State 1 also opens the node, so its children show.
     */
    void setExpandState(int state) {
        expandState = state;
        // Only state 1 opens the node; other states leave it as it is.
        if (state == 1)
            setExpanded(true);
    }

    int getExpandState() {
        return expandState;
    }

    /**
     * The node in this subtree whose data is o (by identity), or null.
     */
    DirectoryView findNode(Object o) {
        // Identity comparison, so an equal but distinct object does not match.
        if (data == o)
            return this;
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            // Depth-first: the first match in child order wins. Every child must be a
            // DirectoryView or the cast throws.
            DirectoryView node = ((DirectoryView) e.nextElement()).findNode(o);
            if (node != null)
                return node;
        }
        return null;
    }

    void detach() {
        // Only the flag changes; the parent still lists this node.
        parentLinked = false;
    }

    Object getOwner() {
        return getParent();
    }

    Object getParentNode() {
        return getParent();
    }

    /**
     * The node counts as not loaded until its children are listed again.
     */
    void resetLeaf() {
        // The node is neither closed nor emptied here.
        expandState = 2;
    }

    void clear() {
        clearChildren();
    }

    void setPath(String label) {
        setName(label);
    }
}
