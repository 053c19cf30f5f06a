package com.meltatra.portalserver.profile;

import com.meltatra.portalserver.profile.impl.ProfileAttribute;

/**
 * This ApplicationProfile class provides administrative access to the
 * service profile.
 */

public class ApplicationProfile extends ProfileAdmin  {

    /**
     * Set the override flag for a given service attribute.
     *
     * @param name The name of an attribute
     * @param override Force an override
     * @exception ProfileException a ProfileException occurred
     */
    public void setOverrideRoleFlag(String name, 
        boolean override) throws ProfileException {
        // The attribute is read through getAttributePrivate and then written back into modAttHash,
        // so the change sits with the other staged modifications instead of acting on the record
        // at once.
        ProfileAttribute attr = getAttributePrivate(name);
        attr.setOverrideFlag(override);
        modAttHash.put(name, attr);
    }
}
