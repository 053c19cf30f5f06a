/*
 * Forwards every key-typed event from the component it is attached to into
 * TransferProgressDialog.onKeyTyped.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class KeyTypedAdapter extends KeyAdapter {
    private final TransferProgressDialog handler;

    public void keyTyped(KeyEvent event) {
        handler.onKeyTyped(event);
    }

    KeyTypedAdapter(TransferProgressDialog obj) {
        handler = obj;
    }
}
