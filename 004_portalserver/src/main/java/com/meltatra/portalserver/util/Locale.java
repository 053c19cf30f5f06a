package com.meltatra.portalserver.util;

import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;

import java.util.ResourceBundle;
import java.util.StringTokenizer;

/** 
 * Provides convenience methods for working with Java Locale and ResourceBundles.
 */
public class Locale {     
    
    /**
     * Gets the Locale-specific ResourceBundle object. The locale value is
     * taken from the system property ips.locale, defaulting to en_US.
     *
     * @param  base the base name for the ResourceBundle.
     * @return resource bundle based on the locale
     */
    public static ResourceBundle getInstallResourceBundle(String base) {
        ResourceBundle result = null;
        // Uses en_US when ips.locale is not set.
        String locale = SystemProperties.get("ips.locale", "en_US");
        result = ResourceBundle.getBundle(base, getLocale(locale));
        return result;
    }
    
    /** 
     * Returns a Locale object represented by the given string. The string
     * is expected to be in the form language_country_variant.
     * 
     * @param locale the string representing the Locale
     * @return a Locale in preference locale
     * @see java.util.Locale
     */ 
    public static java.util.Locale getLocale(String locale) {
        // Null falls back to the JVM default locale. An empty string instead gives a locale with
        // all parts empty.
        if(locale == null) {
            return java.util.Locale.getDefault();
        } else {
            // Empty parts are skipped. "en__X" gives language "en" and country "X", not variant
            // "X".
            StringTokenizer tokens = new StringTokenizer(locale, "_");
            String language = "";
            String country = "";
            String variant = "";
            
            if(tokens.hasMoreTokens())
                language = tokens.nextToken();
                
            if(tokens.hasMoreTokens())
                country = tokens.nextToken();
                
            if(tokens.hasMoreTokens())
                variant = tokens.nextToken();

            // Parts beyond the third, as in "a_b_c_d", are ignored.
            return new java.util.Locale(language, country, variant);
        }
    }

    /**
     * Gets the Locale-specific ResourceBundle object. The locale value is
     * determined by querying the user profile for the iwtUser-locale attribute.
     * If that attribute is not set, the system default locale is used. 
     *
     * @param  theSession the session to look for locale.
     * @param  base the base name for the ResourceBundle.
     * @return resource bundle based on the locale
     */
    public static ResourceBundle getResourceBundle(Session theSession, 
                                                    String base) {
        ResourceBundle result = null;
        String locale = null;
        
        try {
            // If the profile read fails, locale stays null and getLocale returns the default
            // locale.
            locale = theSession.getAppProfile("iwtUser"
                ).getAttributeString("iwtUser-locale");
        } catch(ProfileException pex) {
        }        
        // use the locale pulled from the user's profile, or the system
        // default.
        result = ResourceBundle.getBundle(base, getLocale(locale));
        return result;
    }
    
    /**
     * Gets the Locale-specific resource bundle object.  It takes user entered 
     * base and locale.  If the user's locale is null then default System locale 
     * will be used.
     *
     * @param  base the base name for the ResourceBundle.
     * @param  locale  user entered locale value used to get resource bundle
     * @return resource bundle based on user entered locale
     */
    public static ResourceBundle getResourceBundle(String base, String locale) {
        ResourceBundle result = null;
        
        result = ResourceBundle.getBundle(base, getLocale(locale));
        return result;
    }
}
