package com.meltatra.portalserver.profile.service;

/**
 * Switches of the profile service. The file store keeps no local cache:
 * every read sees the files as they are.
 */
public class ProfileService {
    /**
     * Mutable statics: a change applies to everything in this JVM.
     */
    public static boolean syncUserProfiles = true;
    public static boolean profileLocalFlag = false;
}
