// Stand-in for the Netscape browser VM's privilege manager. The applet host grants the applets
// the privileges they ask for, so enabling one is a no-op here.
package netscape.security;

public class PrivilegeManager {

    /**
     * Never throws ForbiddenTargetException here, unlike the Netscape browser VM, which throws it
     * when the user refuses the privilege.
     */
    public static void enablePrivilege(String target) {
    }
}
