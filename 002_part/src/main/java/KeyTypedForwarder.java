/*
 * Passes every key-typed event from the component it listens on to the dialog's onEnterKey method.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class KeyTypedForwarder extends KeyAdapter
{
    private final HostSettingsDialog handler;

    public void keyTyped(final KeyEvent event) {
        this.handler.onEnterKey(event);
    }

    KeyTypedForwarder(final HostSettingsDialog handler) {
        this.handler = handler;
    }
}
