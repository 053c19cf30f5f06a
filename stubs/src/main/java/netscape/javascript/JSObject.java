// Stand-in for the browser's Java-JavaScript bridge. getWindow hands back the window of the
// applet host (appletviewer.AppletHost) that runs the applet; elsewhere it throws JSException and
// the callers take their own fallback (showDocument, exitURL).
package netscape.javascript;

import appletviewer.AppletHost;
import java.applet.Applet;

public abstract class JSObject {

    public static JSObject getWindow(Applet applet) throws JSException {
        if (applet.getAppletContext() instanceof AppletHost) {
            return ((AppletHost) applet.getAppletContext()).window;
        }
        throw new JSException("no JavaScript bridge in this applet host");
    }

    public abstract Object eval(String expression) throws JSException;
}
