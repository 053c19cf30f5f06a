package com.meltatra.portalserver.profile;

import com.meltatra.portalserver.util.Debug;

/**
 * Shared parts of the profile classes.
 */
public class ProfileUtils {
    /**
     * One channel, "iwtProfile", shared by all profile classes and made when this class loads.
     */
    public static Debug pDebug = Debug.getInstance("iwtProfile");
}
