/*
 * Holds one table column: a name, a value, an ordered list of TextItem rows, layout rectangles and
 * state flags. Items are appended with addItem or addNewItem and read back by number through
 * getItem. The constructor starts order and selectedIndex at -1 and creates both rectangles, so
 * setExtent and setHeight can change them in place.
 */
import java.awt.Font;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Vector;

public class TableColumn implements Serializable {
	protected String name;
	protected Object value;
	protected Vector items = new Vector();
	protected int order;
	protected int selectedIndex;
	protected Rectangle extent;
	protected Rectangle bounds;
	protected boolean visible;
	protected boolean active;
	protected boolean modified;
	protected boolean dirty;
	protected boolean expanded;
	protected Font font;

	public String getName() {
		return name;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Numbers start at 1, so getItem(1) returns element 0; a number past the item count returns
	 * null.
	 */
	public TextItem getItem(int number) {
		if ((number - 1) < items.size())
			return (TextItem)items.elementAt(number - 1);
		else
			return null;
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	public Rectangle getExtent() {
		return extent;
	}

	public void addNewItem() {
		addItem(new TextItem());
	}

	public void setExtent(int x, int y, int width, int height) {
		// Changes the existing Rectangle in place, so a reference obtained from getExtent sees the
		// new values.
		extent.setBounds(x, y, width, height);
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public int getItemCount() {
		return items.size();
	}

	public void setName(String name) {
		this.name = name;
	}

	public Font getFont() {
		return font;
	}

	public int getOrder() {
		return order;
	}

	public  TableColumn() {
		name = "";
		order = -1;
		selectedIndex = -1;
		extent = new Rectangle();
		bounds = new Rectangle();
		visible = false;
		active = false;
		modified = false;
		expanded = false;
		dirty = false;
	}

	public void addItem(TextItem item) {
		items.addElement(item);
	}

	public void setHeight(int height) {
		extent.height = height;
	}

	public void setSelectedIndex(int select) {
		selectedIndex = select;
	}

}
