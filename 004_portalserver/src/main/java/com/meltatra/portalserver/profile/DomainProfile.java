package com.meltatra.portalserver.profile;

import java.util.Vector;

/**
 * This DomainProfile class provides access to the
 * domain profile.
 */

public class DomainProfile extends RoleProfile  {
    Vector rv = new Vector();

    /**
     * Add the name of the Admin role.
     *
     * @param role name of role
     * @exception ProfileException a ProfileException occurred
     */
    public void addAdminRole (String role) throws ProfileException {
        // rv is a single shared field that gets cleared before each call, so the vector only ever
        // passes the one role given. Concurrent callers on the same instance would overwrite each
        // other's contents.
        rv.clear();
        rv.add(role);
        setAttribute("iwtPlatform-adminRoles", rv.elements(), 
                     5);
    }

    /**
     * Delete the name of the Admin role.
     *
     * @param role name of role
     * @exception ProfileException a ProfileException occurred
     */
    public void delAdminRole (String role) throws ProfileException {
        rv.clear();
        rv.add(role);
        // Op code 4 is passed here and 5 in addAdminRole, which matches the delete and append
        // codes that setPrivilege uses on its own lists.
        setAttribute("iwtPlatform-adminRoles", rv.elements(), 
                     4);
    }
}
