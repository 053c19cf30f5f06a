// Stand-in for the Microsoft browser VM's security policy engine. The applet host grants the
// applets the permissions they ask for, so asserting one is a no-op here.
package com.ms.security;

public class PolicyEngine {

    public static void assertPermission(PermissionID permission) {
    }
}
