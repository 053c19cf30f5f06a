/*
 * A tree node that holds a name, a child list, a font and two indices. getEffectiveIndex returns
 * the alternate index while the node is selected. setExpanded writes the same selected flag, so
 * being expanded and being selected are one state. isTopLevel walks up through the parents, which
 * must themselves be LocationNodes.
 */
import java.awt.Font;
import java.util.Vector;

public class LocationNode extends TreeNode2
{
    String name;
    int index;
    Vector children;
    int alternateIndex;
    boolean selected;
    Font font;
    boolean parentLinked;

    /**
     * True only if this node is parent-linked and every ancestor up to the root is both selected
     * and parent-linked. For example, a linked node under a selected, linked root is top-level,
     * but deselecting the root makes the result false.
     */
    boolean isTopLevel() {
        if (!this.parentLinked) {
            return false;
        }
        LocationNode locationNode;
        for (LocationNode locationNode2 = this; locationNode2.getParent() != null; locationNode2 = locationNode) {
            locationNode = (LocationNode)locationNode2.getParent();
            if (!locationNode.isSelected() || !locationNode.parentLinked) {
                return false;
            }
        }
        return true;
    }

    public String getName() {
        return this.name;
    }

    /**
     * For example, index 3 and alternateIndex 4 give 4 while the node is selected and 3 otherwise.
     */
    public int getEffectiveIndex() {
        if (this.isSelected()) {
            return this.alternateIndex;
        }
        return this.index;
    }

    /**
     * Returns the live vector, so any change the caller makes alters this node's children.
     */
    public Vector getChildren() {
        return this.children;
    }

    public void clearChildren() {
        this.children.removeAllElements();
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setExpanded(final boolean b) {
        if (b) {
            this.selected = true;
        }
        else {
            this.selected = false;
        }
    }

    public int getAlternateIndex() {
        return this.alternateIndex;
    }

    public void setAlternateIndex(final int alternateIndex) {
        this.alternateIndex = alternateIndex;
    }

    public Font getFont() {
        return this.font;
    }

    public void setFont(final Font font) {
        this.font = font;
    }

    /**
     * Both indices are set to -1 before being assigned. The no-argument constructor passes an
     * empty name and -1 for both.
     */
    public LocationNode(final String name, final int index, final int alternateIndex) {
        this.index = -1;
        this.alternateIndex = -1;
        this.selected = false;
        this.parentLinked = false;
        this.children = new Vector();
        this.name = name;
        this.index = index;
        this.alternateIndex = alternateIndex;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public LocationNode() {
        this("", -1, -1);
    }

    public void addChild(final LocationNode locationNode) {
        this.children.addElement(locationNode);
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    public void removeChild(final LocationNode locationNode) {
        this.children.removeElement(locationNode);
    }
}
