// Stand-in for the browser's Java-JavaScript bridge. There is no browser here, so getWindow
// throws JSException and the callers take their own fallback (showDocument, exitURL).
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

    public static JSObject getWindow(Applet applet) throws JSException {
        throw new JSException("no JavaScript bridge in this applet host");
    }

    public abstract Object eval(String expression) throws JSException;
}
