package com.meltatra.portalserver.profile.share;

import java.util.ResourceBundle;

/**
 * Messages of the profile classes by number, from the bundle ProfileBundle.
 */
public class ProfileBundle {
    /**
     * The bundle is loaded when the class is first used; getString throws MissingResourceException
     * for an unknown code.
     */
    private static ResourceBundle bundle =
	ResourceBundle.getBundle("com.meltatra.portalserver.profile.share.ProfileBundle");

    public static String getString(String code) {
	return bundle.getString(code);
    }
}
