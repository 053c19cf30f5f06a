package com.meltatra.portalserver.profile;

/**
 * A role profile; its attributes are read through the role, then its domain.
 */
public class RoleProfile extends ProfileAdmin {
}
