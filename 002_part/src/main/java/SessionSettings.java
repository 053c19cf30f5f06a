/*
 * Serializable holder for a font, a style, a selected index, a count and a label. The constructor
 * sets a plain 12-point Dialog font and selected index -1.
 */
import java.awt.Font;
import java.io.Serializable;

public class SessionSettings implements Serializable {
    protected int selectedIndex;
    protected int style;
    protected Font font;
    protected int count;
    protected String label = "";

    public SessionSettings() {
        font = new Font("Dialog", Font.PLAIN, 12);
        selectedIndex = -1;
        style = 0;
    }

    public int getCount() {
        return count;
    }
}
