/*
 * Tree node built from links: each node keeps its parent, its first child, and its previous and
 * next siblings, so children form a doubly linked list reached through firstChild. Insertion,
 * removal and the traversal methods all walk and rewire these four fields directly. getNextNode
 * and getPreviousNode step through the tree in depth-first pre-order. setExpanded does nothing
 * here, so expand and collapse have no effect unless a subclass overrides it.
 */
import java.io.Serializable;

public class TreeNode implements Serializable
{
   /**
    * Only the first child is stored; later children are reached through next, and the last child
    * is found by walking that list.
    */
   protected TreeNode parent;
   protected TreeNode firstChild;
   protected TreeNode next;
   protected TreeNode previous;

   public TreeNode() {
   }
   
   public TreeNode getFirstChild() {
      return firstChild;
   }

   public TreeNode getLastSibling() {
      TreeNode t;
      
      for (t = this; t.getNextSibling() != null;t = t.getNextSibling()) 
         ;
      return t;
   }
   
   public TreeNode getLastChild() {
      TreeNode fc = getFirstChild();
      if (fc == null) {
         return null;
      } else {
         return fc.getLastSibling();
      }
   }
   
   public void setExpanded(boolean exp) {
   }
   
   public TreeNode getRoot() {
      TreeNode t;

      for (t = this; t.parent != null; t = t.parent) 
         ;
      return t;
   }
   
   /**
    * Counts parent links up to the root: a root is depth 0, its child 1, a grandchild 2.
    */
   public int getDepth() {
      int depth = 0;
      TreeNode tmp = this.getParent();
      while (tmp != null) {
          tmp = tmp.getParent();
          depth ++;
      }

      return depth;
   }
   
   public void collapse() {
      setExpanded(false);
   }
   
   public void removeAllChildren() {
      TreeNode fc;

      while ((fc = getFirstChild()) != null) {
         fc.removeFromParent();
      }
                  
   }
   
   /**
    * Pre-order: first child, else next sibling, else the next sibling of the nearest ancestor that
    * has one; null once the walk passes the last node.
    */
   public TreeNode getNextNode() {
      if (getFirstChild() != null) {
         return getFirstChild();
      } else if (getNextSibling() != null) {
         return getNextSibling();
      }

      TreeNode t=this;
      while (true) {
          if (t.getParent() == null) return null;
          t=t.getParent();
	  if (t.getNextSibling() != null) {
	      return t.getNextSibling();
	  }
      }
   }

   // true when t lies somewhere below this node
   public boolean isDescendantOf(TreeNode t) {
      if (t==null) return false;

      TreeNode p=t;
      // Walks up from t's parent until it meets this node, so passing this node itself as t
      // returns false, and reaching the root first also returns false.
      do {
          if (p.getParent() == null) return false;
          p = p.getParent();
       } while (p!=this);

      return true;
   }
   
   
   public boolean hasChildren() {
      if (firstChild == null) return false;
      return true;
   }
   
   public TreeNode getParent() {
      return parent;
   }
   
   /**
    * Unlinks the node from its siblings and moves the parent's firstChild on when this node was
    * first; the node must have a parent, since parent is dereferenced.
    */
   public void removeFromParent() {
      if (next!=null) {
         next.previous = previous;
      }
      if (previous!=null) {
         previous.next = next;
      }
      if (parent.firstChild == this) {
         parent.firstChild = next;
      }
      parent = null;
   }
   
   public TreeNode getPreviousNode() {
      if (getPreviousSibling() != null) {
         
         TreeNode tmp;
         // getLastLeaf returns the node itself when it has no children, so this yields the deepest
         // last descendant of the previous sibling, or that sibling itself.
         if ((tmp = getPreviousSibling().getLastLeaf()) != null) {
            return tmp;
         } else {
            return getPreviousSibling();
         }
      }
      return getParent();
   }
   
   public void expand() {
      setExpanded(true);
   }
   
   public TreeNode getLastLeaf() {
      if (getLastChild() != null) {
         return getLastChild().getLastLeaf();
      } else {
         return this;
      }
   }

   // where: 0 = insert as first child, 1 = append as last child, 2 = sorted (falls back to last)
   public boolean addChild(TreeNode parent, int where){
      if (where == 2) {
      	System.out.println("WARNING:  haven't implemented TREENODE_SORT");
         where = 1;
      }

      // Despite its name, the argument is the new child; it is pointed at this node first, and
      // with no children yet it becomes the only child whatever where is.
      parent.parent = this;
      if (firstChild == null) {
         firstChild = parent;
         parent.next = null;
         parent.previous = null;
	return true;
      } else {
         if (where == 1) {
           TreeNode t;
           // Appending walks the sibling list to its end, so it takes time proportional to the
           // number of children.
           for (t = (TreeNode2)firstChild; t.next != null; t = (TreeNode2)t.next)
               ;
           t.next = parent;
           parent.previous = t;
           parent.next = null;
		 return true;
         } else if (where == 0){
	   // where 0 puts the node in front of the list and makes it firstChild.
	   parent.previous = null;
           parent.next = firstChild;
           firstChild.previous = parent;
           firstChild = parent;
	}
      }
   return true;
   }


      public TreeNode getPreviousSibling() {
      return previous;        
   }
   
   public TreeNode getFirstSibling() {
      TreeNode t;
      
      for (t = this; t.getPreviousSibling() != null; t = t.getPreviousSibling())
         ;
      return t;
   }
   
   public boolean insertAfter(TreeNode tm, TreeNode t) {
      TreeNode t1;

      // A null t appends tm as the last child via addChild.
      if (t == null) {  //append at end
         return addChild(tm, 1);
      }
      tm.parent = this;
      if (firstChild != null) {
         for (t1 = (TreeNode2) firstChild; t1 != null; t1 = (TreeNode2) t1.next) {
            if (t1 == t) {
               break;
            }
         }
         // false when t is not among this node's direct children.
         if (t1 == null) return false;  // not in tree
         
         //insert tm after t
         tm.next = t.next;
         tm.previous = t;
         // The node after t, if any, gets its previous link pointed back at tm.
         if (t.next != null) {
            t.next.previous = tm;
            t.next = tm;
         }
         else
            t.next = tm;
         return true;
	}
	else {
         // With no children, tm becomes the only child and t is not checked.
         firstChild = tm;
         tm.next = null;
         tm.previous = null;
         return true;
      }
   }

   public TreeNode getNextSibling() {
      return next;
   }

}
