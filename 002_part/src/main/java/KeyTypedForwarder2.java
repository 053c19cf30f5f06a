/*
 * Passes each key typed in the component it listens to straight to the upload dialog's
 * handleEnterKey, which decides whether the key matters.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class KeyTypedForwarder2 extends KeyAdapter
{
    public void keyTyped(KeyEvent keyevent)
    {
        m_thisUploadDialog.handleEnterKey(keyevent);
    }

    KeyTypedForwarder2(UploadDialog uploaddialog)
    {
        m_thisUploadDialog = uploaddialog;
    }

    private final UploadDialog m_thisUploadDialog;
}
