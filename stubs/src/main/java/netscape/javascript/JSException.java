// Stand-in for the browser's Java-JavaScript bridge error.
package netscape.javascript;

public class JSException extends RuntimeException {

    public JSException(String message) {
        super(message);
    }
}
