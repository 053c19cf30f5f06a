/*
 * Forwards every typed key event from the component it listens on to the wrapped SearchDialog's
 * handleKey.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class TextEditorKeyListener extends KeyAdapter
{

    private final SearchDialog editor;

    public void keyTyped(KeyEvent keyevent)
    {
        editor.handleKey(keyevent);
    }

    TextEditorKeyListener(SearchDialog texteditor)
    {
        editor = texteditor;
    }
}
