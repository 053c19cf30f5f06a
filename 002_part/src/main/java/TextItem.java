/*
 * Serializable holder of a text string with an integer position and a Rectangle bounds; both
 * constructors set position to zero.
 */
import java.awt.Rectangle;
import java.io.Serializable;

public class TextItem implements Serializable {
	String text;
	int position;
	Rectangle bounds;

	public TextItem() {
		text = " ";
		position = 0;
		bounds = new Rectangle();
	}

	public TextItem(String s) {
		text = s;
		position = 0;
		bounds = new Rectangle();
	}

	public void setText(String s) {
		text = s;
	}

	public String getText() {
		return text;
	}
}
