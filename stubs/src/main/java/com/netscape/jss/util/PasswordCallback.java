// Stand-in for the native SSL library's password callback: gives the key store password.
package com.netscape.jss.util;

public interface PasswordCallback {
    String getPassword();
}
