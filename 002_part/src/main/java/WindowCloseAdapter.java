/*
 * Hides and disposes a window when the user closes it, after first passing the event source, cast
 * to FileManagerFrame, to the handler's removeWindow. The one-argument constructor leaves the
 * handler null, so closing then only hides and disposes.
 */
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class WindowCloseAdapter extends WindowAdapter {
    Window window;
    rp handler;

    public WindowCloseAdapter(Window w, rp a) {
        window = w;
        handler = a;
    }
    public void windowClosing(WindowEvent event) {
        if (handler != null)
            handler.removeWindow((FileManagerFrame)event.getSource());
        window.setVisible(false);
        window.dispose();
    }
    public WindowCloseAdapter(Window w) {
        window = w;
    }
}
