// Stand-in for the native SSL library's exception: the library is already initialized.
package com.netscape.jss.crypto;

public class AlreadyInitializedException extends Exception {
}
