/*
 * Checks profile inheritance and staged editing against files in a temporary store. Before each
 * test the profile directory setting points at that test's folder, and domain, role, user and
 * application files are written. The first test reads a user whose values come from its role, then
 * its domain, and creates and searches users. The second edits domain and application profiles,
 * stores them, and reads them back through fresh getProfileAdmin calls to see what persisted.
 */
package com.meltatra.portalserver.profile;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileAdminTest {
    @TempDir
    File dir;

    private void write(String path, String text) throws Exception {
        File f = new File(dir, path);
        // Nested paths such as role/d/R.properties need their folders made first.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Keeps the enumeration's order, so assertEquals checks both content and order.
     */
    private static List<Object> list(Enumeration e) {
        return Collections.list(e);
    }

    /**
     * The profile API takes value lists as enumerations.
     */
    private static Enumeration of(String... s) {
        Vector v = new Vector();
        for (String x : s) v.add(x);
        return v.elements();
    }

    @BeforeEach
    void store() throws Exception {
        System.setProperty("ips.profile.dir", dir.getPath());
        // In the privileges section each name has a type line: urls holds an allow pattern and
        // canEdit a plain boolean, as the tests read them.
        write("domain/d.properties", "iwtUser-locale=de_DE\niwtUser-locale/readPermission=/d/Users\n"
            + "iwtPlatform-adminRoles=/d/Admin\niwtSession-maxIdleTime=10\n[privileges]\n"
            + "urls/type=1\nurls/allow=http://a/*\ncanEdit/type=0\ncanEdit=false\n");
        write("role/d/R.properties", "iwtSession-maxIdleTime=20\n");
        write("user/d/u.properties", "iwtUser-role=/d/R\nalias=uu\n");
        write("application/app.properties", "x=1\n");
    }

    @Test
    void userInheritsFromRoleThenDomain() throws Exception {
        Profile p = ProfileManager.getProfileAdmin(null, "d//u", 9);
        // The role's 20 wins over the domain's 10.
        assertEquals("20", p.getAttributeString("iwtSession-maxIdleTime"));
        assertEquals("de_DE", p.getAttributeString("iwtUser-locale"));
        assertTrue(p.isAllowedIgnoreCase("urls", "HTTP://A/page", 2));
        assertFalse(p.isAllowedIgnoreCase("urls", "http://b/", 2));
        assertThrows(ProfileException.class, () -> p.getAttributeString("none"));

        UserProfile n = (UserProfile) ProfileManager.createProfile(null, "/d/new", 9);
        n.setRole("/d/R");
        n.store(false);
        assertEquals("20", ProfileManager.getProfileAdmin(null, "/d/new", 9)
            .getAttributeString("iwtSession-maxIdleTime"));
        // The key has a leading slash although the user was read as d//u.
        assertEquals(List.of("/d/u"), list(ProfileManager.searchProfileNames(null, "d", "alias", "uu", 9).keys()));
    }

    @Test
    void stagedEditsAreStoredAndReadBack() throws Exception {
        DomainProfile d = (DomainProfile) ProfileManager.getProfileAdmin(null, "/d", 8);
        d.grantAttributePermission("iwtUser-locale", ProfileAdmin.WRITE, "/d/Admin");
        d.removeAttributePermission("iwtUser-locale", ProfileAdmin.READ, "/d/Users");
        d.addAdminRole("/d/Ops");
        d.setPrivilege("urls", ProfileAdmin.ALLOW, of("http://c/*", "http://e/*"), 5);
        d.grantPrivilegePermission("urls", ProfileAdmin.WRITE, "/d/Admin");
        d.setPrivilege("canEdit", true);
        // An allow list on the boolean canEdit privilege is refused with this error code.
        assertEquals(115, assertThrows(ProfileException.class,
            () -> d.setPrivilege("canEdit", ProfileAdmin.ALLOW, of("x"), 5)).getCode());
        // Edits stay staged: /d/Ops shows only after store.
        assertEquals(List.of("/d/Admin"), list(d.getAdminRoles()));
        d.store(false);

        ProfileAdmin r = (ProfileAdmin) ProfileManager.getProfileAdmin(null, "/d", 8);
        assertEquals(List.of("/d/Admin"), list(r.getAttributePermissionList("iwtUser-locale", ProfileAdmin.WRITE)));
        // Removing the only read permission leaves one empty entry, not an empty list.
        assertEquals(List.of(""), list(r.getAttributePermissionList("iwtUser-locale", ProfileAdmin.READ)));
        assertEquals("de_DE", r.getAttributeString("iwtUser-locale"));
        assertEquals(List.of("/d/Admin", "/d/Ops"), list(r.getAdminRoles()));
        // The call with 5 added c and e after the existing a; the later call with 4 takes a and e
        // out, leaving c.
        assertEquals(List.of("http://a/*", "http://c/*", "http://e/*"), list(r.getPrivilege("urls", ProfileAdmin.ALLOW)));
        assertEquals(List.of("/d/Admin"), list(r.getPrivilegePermissionList("urls", ProfileAdmin.WRITE)));
        assertTrue(r.getPrivilege("canEdit"));

        r.setPrivilege("urls", ProfileAdmin.ALLOW, of("http://a/*", "http://e/*"), 4);
        ((DomainProfile) r).delAdminRole("/d/Admin");
        r.store(false);
        ProfileAdmin r2 = (ProfileAdmin) ProfileManager.getProfileAdmin(null, "/d", 8);
        assertEquals(List.of("http://c/*"), list(r2.getPrivilege("urls", ProfileAdmin.ALLOW)));
        assertEquals(List.of("/d/Ops"), list(r2.getAdminRoles()));

        ApplicationProfile a = (ApplicationProfile) ProfileManager.getProfileAdmin(null, "app", 7);
        a.setOverrideRoleFlag("x", true);
        a.setRemoteFlag("x", true);
        // A newline and a trailing backslash check that the value survives escaping in the file.
        a.setAttribute("note", of("two\nlines\\"), 0);
        a.store(false);
        ProfileAdmin a2 = (ProfileAdmin) ProfileManager.getProfileAdmin(null, "/app", 7);
        assertTrue(a2.getOverrideFlag("x") && a2.getRemoteFlag("x"));
        assertEquals("two\nlines\\", a2.getAttributeString("note"));
        // x from the file survives the flag changes; the profile is read both as app and as /app.
        assertEquals("1", a2.getAttributeString("x"));
    }
}
