/**
 * Presents a TreeNode tree with one level hidden: the level whose ancestor count equals the root's
 * depth. getLength counts a node's ancestors. From the level above, getFirstChild jumps to
 * grandchildren; from the level below, getParent returns the grandparent, and sibling lookups
 * cross into the neighbouring group of cousins. A depth of 0 leaves every link as stored.
 */
public class TreeNode2 extends TreeNode {
	int depth;
 
	public TreeNode getNextSibling() {
		int dep = getDepth2();
		// With depth 1, a level-2 node with no next sibling returns the first child of its
		// parent's next sibling.
		if ((dep > 0) && (getLength() == (dep+1)) && (next == null)) {
			if (parent == null)
				return null;
			TreeNode tmp = parent.next;
			if (tmp == null)
				return null;
			return tmp.firstChild;
		}
		return next;
	}

	public int getDepth2() {
		return ((TreeNode2)getRoot()).depth;
	}

	public int getLength() {
		int count = 0;
		TreeNode curnode = parent;
		while (curnode != null) {
			curnode = curnode.parent;
			count++;
		}

		return count;

	}

	public TreeNode getPreviousSibling() {
		int dep = getDepth2();
		if ((dep > 0) && (getLength() == (dep+1)) && (previous == null)) {
			if (parent == null)
				return null;
			TreeNode tmp = parent.previous;
			if (tmp == null)
				return null;
			tmp = tmp.firstChild;
			if (tmp == null)
				return null;
			// get last node
			while (tmp.next != null)
				 tmp = tmp.next;
			return tmp;
		}
		return previous;
	}

	public TreeNode getParent() {
		int dep = getDepth2();
		if ((dep > 0) && (parent != null) && (getLength() == dep+1))
			return parent.parent;

		return parent;
	}

	public TreeNode getFirstChild() {
		if ((firstChild != null) && (getDepth2() > 0)
							 && (getLength() == (getDepth2() - 1)))
			return firstChild.firstChild;

		return firstChild;
	}

}
