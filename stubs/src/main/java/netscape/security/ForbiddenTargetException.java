// Stand-in for the Netscape browser VM's exception for a privilege the user refused.
// A RuntimeException (the code catches it after SecurityException).
package netscape.security;

public class ForbiddenTargetException extends RuntimeException {

    public ForbiddenTargetException() {
    }

    public ForbiddenTargetException(String message) {
        super(message);
    }
}
