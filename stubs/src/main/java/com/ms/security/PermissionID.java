// Stand-in for the Microsoft browser VM's permission names.
package com.ms.security;

public class PermissionID {

    public static final PermissionID FILEIO = new PermissionID("FILEIO");
    public static final PermissionID NETIO = new PermissionID("NETIO");

    private final String name;

    private PermissionID(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
