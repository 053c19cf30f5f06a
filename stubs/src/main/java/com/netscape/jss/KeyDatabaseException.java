// Stand-in for the native SSL library's exception: the key database cannot be opened.
package com.netscape.jss;

public class KeyDatabaseException extends Exception {
    public KeyDatabaseException(String msg) {
        super(msg);
    }
}
