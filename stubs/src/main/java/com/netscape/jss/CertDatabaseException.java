// Stand-in for the native SSL library's exception: the certificate database cannot be opened.
package com.netscape.jss;

public class CertDatabaseException extends Exception {
}
