import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class EditableTextAreaTest {

    static void type(EditableTextArea ta, String s) {
        for (int i = 0; i < s.length(); i++)
            ta.processKeyEvent(new KeyEvent(ta, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, s.charAt(i)));
    }

    static void press(EditableTextArea ta, int key, int modifiers) {
        ta.processKeyEvent(new KeyEvent(ta, KeyEvent.KEY_PRESSED, 0, modifiers, key, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    void typingSelectionAndWrapping() {
        EditableTextArea ta = new EditableTextArea();
        // 80 pixels is narrow enough for the sentence to wrap.
        ta.setSize(80, 200);
        type(ta, "one two three four five six");
        assertEquals("one two three four five six", ta.getText());

        // the long line wraps; the caret sits on its last visual line and Up stays in the line
        TextLine line = (TextLine) ta.lines.elementAt(0);
        assertTrue(line.breaks().size() > 1);
        assertTrue(line.isLastVisualLine());
        // VK_UP goes to moveLeft, which crosses visual lines. caret.y stays 0 because there is
        // only one paragraph.
        press(ta, KeyEvent.VK_UP, 0);
        assertEquals(0, ta.caret.y);
        assertFalse(line.isLastVisualLine());

        // shift+left selects the last three characters; typing replaces them
        press(ta, KeyEvent.VK_END, 0);
        for (int i = 0; i < 3; i++)
            press(ta, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
        type(ta, "X");
        assertEquals("one two three four five X", ta.getText());

        // Enter opens a new line, Backspace joins it again
        press(ta, KeyEvent.VK_ENTER, 0);
        type(ta, "z");
        assertEquals("one two three four five X\nz", ta.getText());
        press(ta, KeyEvent.VK_BACK_SPACE, 0);
        // The first Backspace removes "z"; the second, at column 0, joins the lines.
        press(ta, KeyEvent.VK_BACK_SPACE, 0);
        assertEquals("one two three four five X", ta.getText());
        assertEquals(1, ta.lines.size());
    }
}
