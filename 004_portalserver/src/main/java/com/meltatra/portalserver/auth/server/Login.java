/*
 * Gives login modules one base class for reading and changing the login run, built on the fields
 * _state (screen position, token values, replace text), _modProps (per-screen counts) and request
 * (the current auth request). The public state and token numbers are 1-based, while _state screens
 * and token indexes are 0-based, so most accessors shift by one. Methods that guard on request
 * throw LoginException, or return 1, when it is null, and their messages say to call them from
 * validate(). setAuthLevel checks a new level against list and range settings held on request.
 */
package com.meltatra.portalserver.auth.server;

import com.meltatra.portalserver.auth.service.AuthD;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.session.Session;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Base class for login modules. The Login class acts as a bridge
 * between the authentication subsystem and the Login module.
 */
public abstract class Login extends Authenticator {
    private static final String sccsID="@(#)Login.java\t1.27 04/02/04 Example Vendor";

    public Login() 
        throws LoginException {
    }

    /* States Functions */

    public Properties getAllTokenNames() {
        return(_state.getAllTokenNames(_state.getScreen()));
    }

    public String[] getAllTokens() {
        return(_state.getAllTokenValues(_state.getScreen()));
    }

    /**
     * Turns the 1-based state into a 0-based screen index, so state 3 reads screen 2; null is
     * returned only when that index is greater than getNumberOfScreens().
     */
    public String[] getAllTokensForState(int state) {
        int s = state-1;
        if(s > _state.getNumberOfScreens()) {
	    return(null);
        }
        return(_state.getAllTokenValues(s));
    }

    public int getAuthLevel() {
       return(request.authLevel);
    }

    /**
     * Adds one because _state keeps a 0-based screen index; screen 0 is reported as state 1.
     */
    public int getCurrentState() {
        return(_state.getScreen()+1);
    }

    public HttpServletRequest getHttpServletRequest() {
	return servletRequest;
    }

    public HttpServletResponse getHttpServletResponse() {
	return servletResponse;
    }

    public String getLocale() 
	throws LoginException {
	if(request == null) {
	    throw(new LoginException(
	        "getLocale() must be called in validate()"));
	}
	return(request.locale);
    }

    public int getNumberOfStates() {
        return(_state.getNumberOfScreens()+1);
    }

    /**
     * Counts tokens, attributes and passwords of the current screen, whereas
     * getNumberOfTokensForState counts only tokens and passwords.
     */
    public int getNumberOfTokens() {
        return(_modProps.getNumberOfTokens(_state.getScreen())+
	       _modProps.getNumberOfAttributes(_state.getScreen())+
               _modProps.getNumberOfPasswords(_state.getScreen()));
    }

    /**
     * Uses the same 1-based to 0-based shift as getAllTokensForState, but returns 0 instead of
     * null when the index is too large.
     */
    public int getNumberOfTokensForState(int state) {
        int s = state-1;
        if(s > _state.getNumberOfScreens()) {
	    return(0);
        }
        return(_modProps.getNumberOfTokens(s)+
	       _modProps.getNumberOfPasswords(s));
    }

    public boolean getPersistentCookieOn() {
	return request.persistentCookieOn;
    }

    public Profile getApplicationProfile(String name)
        throws LoginException {
	Profile profile = null;
	if(request == null) {
	    throw(new LoginException(
	        "getApplicationProfile() must be called in validate()"));
	}
	try {
	    AuthD ad = AuthD.getAuth();
	    // 7: application profile scope
	    profile = ProfileManager.getProfileAdmin(ad.getAuthSession(), name,
						     7);
	} catch(Exception e) {
	    throw(new LoginException("Cannot get profile "+name));
	}
	return(profile);
    }

    public Profile getDomainProfile(String name)
        throws LoginException {
	Profile profile = null;

	if(request == null) {
	    throw(new LoginException(
	        "getDomainProfile() must be called in validate()"));
	}

	/*
	 * If null is passed in, set the domain name to be the user's domain
	 * name.
	 */
	if (name == null || name.equals("")) { 
	    name = request.domain;
	}

	try {
	    AuthD ad = AuthD.getAuth();
	    // 8: domain (organization) profile scope
	    profile = ProfileManager.getProfileAdmin(ad.getAuthSession(), 
				new String("/"+name), 8);
	} catch(Exception e) {
	    throw(new LoginException("Cannot get profile "+name));
	}
	return(profile);
    }

    public String getRequestDomain() {
	return request.domain;
    }

    public Session getSession() 
        throws LoginException {
	AuthD ad = AuthD.getAuth();
	Session s = ad.getAuthSession();
	if(s == null) {
	    throw(new LoginException("Cannot get session"));
	}
	return(s);
    }

    public String getSessionId() {
        return(_state.getSessionId());
    }

    /**
     * Reads the first token, index 0, of the current screen.
     */
    public String getToken() {
        return(_state.getTokenValue(_state.getScreen(),0));
    }

    /**
     * Index is 1-based: getToken(1) reads index 0; null only when index-1 is greater than
     * getNumberOfTokens().
     */
    public String getToken(int index) {
        int t = index-1;
        if(t > getNumberOfTokens()) {
	    return(null);
        }
        return(_state.getTokenValue(_state.getScreen(),t));
    }

    public String getToken(String name) {
        if(name == null) {
	    return(null);
        }
	return(_state.getTokenValue(_state.getScreen(),name));
    }

    /*
     * Gets the user profile
     */
    public Profile getUserProfile(String name)
        throws LoginException {
	Profile profile = null;
	
	if(request == null) {
	    throw(new LoginException(
	        "getUserProfile() must be called in validate()"));
	}
	// Profile path is the request domain, a slash and the name, so domain "sales" and name "u1"
	// give "sales/u1".
	try {
	    AuthD ad = AuthD.getAuth();
	    // 9: user profile scope
	    profile = ProfileManager.getProfileAdmin(ad.getAuthSession(), 
				new String(request.domain+"/"+name), 
				9);
	} catch(Exception e) {
	    throw(new LoginException("Cannot get profile "+name));
	}
	return(profile);
    }

    public String getUserSessionProperty(String pName) 
        throws LoginException {
	if(request == null) {
	    throw(new LoginException(
	        "getUserSessionProperty() must be called in validate()"));
	}
	return(request.getSession().getProperty(pName));
    }

    public void logout() {
    }

    /**
     * Returns 0 and stores the level on request when it is accepted; each rejecting check returns
     * its own code from 1 to 5 and leaves request.authLevel unchanged.
     */
    public int setAuthLevel(int authLevel) throws LoginException {
        if(request == null) {
	    throw(new LoginException(
	        "setAuthLevel() must be called in validate()"));
        }
	Profile profile = getDomainProfile(request.domain);
	String serviceName = request.getAuthMethod();

	int foundListAuthLevel = 0;
	// Scans the domain profile attribute "iwtAuth<method>-authLevelList"; foundListAuthLevel
	// becomes 1 if any element equals authLevel, and a non-integer element aborts with
	// LoginException.
	if(request.listExists) {
	    int l;
	    int listCount = 0;
	    try {
	        Enumeration levelList = profile.getAttribute(
	            "iwtAuth"+serviceName+"-authLevelList");
                String tt = "";
                for(;levelList.hasMoreElements();) {
		    tt = (String)levelList.nextElement();
		    try {
		        l = Integer.parseInt(tt);
		    } catch(NumberFormatException e) {
		        throw(new LoginException(
			    "non-integer authLevelList element: "+e.getMessage()));
		    }
		    if(l == authLevel) {
			foundListAuthLevel= 1;
		    }
		}
	    } catch(ProfileException e) {
		throw(new LoginException(
		    "request.listExists, but can't find in setAuthLevel()"));
	    }
	}
	// An implied range is checked before any list rule; with an empty list the bounds are defLevel
	// and maxLevel, so defLevel 1, maxLevel 5 and level 7 return 1, otherwise smallestValue is the
	// lower bound.
	if(request.rangeImplied) {
	    if(request.listEmpty) {
		if((authLevel < request.defLevel) ||
		    (authLevel > request.maxLevel)) {
		    return(1);
		}
            } else {
		if((authLevel < request.smallestValue) ||
		    (authLevel > request.maxLevel)) {
		    return(2);
		}
	    }
        } else if(request.listExists) {
	    // With one list entry the level fails only when there is no maximum and it is not listed;
	    // with several it must be listed, and also not above maxLevel when a maximum exists: list
	    // {2,4}, max 6, level 4 passes.
	    if(!request.listEmpty) {
		if(request.listCount == 1) {
		    /* failure only if no max value and level isn't in the list */
		    if(request.maxEmpty && (foundListAuthLevel == 0)) {
			return(3);
		    }
		} else { /* listCount > 1 */
		    if(request.maxEmpty) {
			if(foundListAuthLevel == 0) {
			    return(4);
			}
		    } else {
			if ((foundListAuthLevel == 0) ||
			    (authLevel > request.maxLevel)) {
		            return(5);
			}
		    }
		}
	    }
	}
	// Reached also when neither rangeImplied nor listExists is set, so any level is accepted then.
	request.authLevel = authLevel;
	return(0);
    }

    public void setDefaultURL(String url)
        throws LoginException {
	if(request == null) {
	    throw(new LoginException(
	        "setDefaultURL() must be called in validate()"));
	}
        request.redirectURL = url;
    }

    public void setDomain(String newDomain)
  	throws LoginException {
        if(request == null) {
	    throw(new LoginException("setDomain() must be called in validate()"));
        }
        try {
	    // The domain is assigned before the profile lookup, so if reading the default role fails
	    // request.domain already holds the new value.
	    request.domain = newDomain;
            Profile domainProfile = getDomainProfile(newDomain);
            request.defaultRole = 
		domainProfile.getAttributeString("iwtAuth-defaultRole");
        } catch (ProfileException e) {
	    throw(new LoginException(e.getMessage()));
        }
    }

    public void setNextScreen(int jumpTo) {
	// -1 jumps to screen index getNumberOfScreens(), 0 resets the state to "START", and any other
	// value becomes screen jumpTo-2, so jumpTo 3 sets screen 1.
	if(jumpTo == -1) {
	    _state.setScreen(_state.getNumberOfScreens());
	} else if (jumpTo == 0) {
            _state.setState("START");
        } else {
	    _state.setScreen(jumpTo-2); 
        }
    }

    /*
     * Turns on the persistent session cookie if the domain profile can be
     * read and persistent cookie mode is enabled. Returns 0 on success,
     * a non-zero value otherwise.
     */
    public int setPersistentCookieOn() {
	// Returns 1 when request is null, when the domain profile cannot be read, or when
	// persistentCookieMode is off; the profile is fetched only to prove it can be read.
	if(request == null) { return(1); }
	
	try {
	    Profile domainProfile = getDomainProfile(request.domain);
	} catch (Exception e) { return(1); }
	
	if(!request.persistentCookieMode) { return(1); }
	
	request.persistentCookieOn = true;
	return(0);
    }
    
    public void setReplaceText(int s, int t, String text) {
	// s is passed on as given, while the 1-based token number t is shifted to 0-based.
	_state.setReplaceText(s,(t-1),text);
    }

    public void setReplaceText(int t, String text) {
	// The screen argument is the current 0-based screen plus one, the same number
	// getCurrentState() reports.
	_state.setReplaceText((_state.getScreen()+1),(t-1),text);
    }

    public void setReplaceText(int t, String text[]) {
	// Only the first array element is stored; an empty array throws
	// ArrayIndexOutOfBoundsException.
	_state.setReplaceText((_state.getScreen()+1),(t-1),text[0]);
    }

    public void setUserSessionProperty(String pName, String pVal) 
        throws LoginException {
	if(request == null) {
	    throw(new LoginException(
	        "setUserSessionProperty() must be called in validate()"));
	}
        // Writes into the session held by request, which getUserSessionProperty reads back.
        request.getSession().putProperty(pName,pVal);
    }

    /*
     * Public Abstract Methods (must be filled in by the developer)
     */

    public abstract void init() throws LoginException;
	
    public abstract String getUserTokenId();

    public abstract void validate()
        throws LoginException;
}
