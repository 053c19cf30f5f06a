/*
 * Holds the per-request authentication context for the auth daemon, built from the shared AuthD
 * singleton, the servlet request and a copy of the parsed request parameters. The constructor
 * works out the client type, its file and charset settings, any existing session, the client
 * address and gateway, and the auth modules the client may use. Instances are cached in the static
 * requestHash keyed by session ID: getAuthRequest reuses, replaces or creates them on each HTTP
 * call and rebinds req, res and sess. createSession registers the object there and issues the
 * session and load-balancer cookies, while destroy and logout unregister it. getDomainProfile,
 * getUserProfile and createUserProfile copy profile attributes into the public fields that later
 * drive template lookup, charset choice and cookies.
 */
package com.meltatra.portalserver.auth.service;

import com.meltatra.portalserver.auth.server.Login;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.profile.UserProfile;
import com.meltatra.portalserver.profile.impl.ProfileInstance;
import com.meltatra.portalserver.profile.service.ProfileService;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.util.FileLookup;
import com.meltatra.portalserver.util.FileLookupException;
import com.meltatra.portalserver.util.Locale;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * A utility class that represents <code>AuthD</code> specific 
 * information per individual request.
 */

public class AuthRequest {
	
    /**
     * Values for authSchemeState; a new object starts in STARTED.
     */
    public static final int STARTED = 0;
    public static final int PROMPTED = 1;
    public static final int POSTED = 2;

    /**
     * Static table shared by every request, mapping a SessionID to its AuthRequest. createSession
     * adds entries and removeSessionFromHash deletes them, so an object outlives one HTTP call
     * only while it is registered here.
     */
    static Hashtable requestHash = new Hashtable();  

    Login auth = null;  //this holds the Login object		
    /**
     * Bound once per object to the AuthD singleton, which supplies client settings, sessions,
     * cookie names and domain lookups.
     */
    private AuthD ad = AuthD.getAuth();	
    /**
     * Left null when the request carries no session, which the constructor detects through the "@"
     * string form.
     */
    SessionID sid = null;
    InternalSession sess = null;

    public HttpServletRequest req;
    public HttpServletResponse res;

    /**
     * Read only by isReactivate, where a true value blocks reactivation reporting.
     */
    boolean reactivate = false; //is this request for a reactivated session
    boolean isAdmin = false; //is this for admin stuff wtadmin
    boolean isApplication = false; //is this for an application. Application
    boolean isChainingEnabled = false; //is chaining enabled 
    /**
     * Filled by getDomainProfile from the whitespace-separated iwtAuth-chainingModules attribute,
     * keeping only modules the client supports.
     */
    Vector chainingModules = new Vector(); //vector of chaining modules
    String adminAuthName = null; //domain admin auth name
    String requestGoto = null;
    /**
     * Set from the domain profile; when true, createUserProfile refuses to create a missing user
     * profile.
     */
    boolean profileRequired = false; //is user profile required for logging in
    /**
     * persistentCookieMode comes from the domain profile, while persistentCookieOn follows the
     * iPSPCookie request parameter through persistentCookieArgExists.
     */
    public boolean persistentCookieMode=false; //can this user set a persistent cookie
    public boolean persistentCookieOn=false; //user sets a persistent cookie
    String authMethName = null; //this holds the auth method name
    /**
     * Rebuilt from the domain's iwtAuth-authMenu attribute on each getDomainProfile call.
     */
    Vector domainAuthenticators = new Vector(); //the authentication list for display on menu
    /**
     * Built once in the constructor from AuthD's global module list, filtered by
     * authModuleSupported.
     */
    Vector requestAuthenticators = new Vector();//the module list that is constructed earlier
    Vector nonInteractiveModules = new Vector();
    public String defaultRole = null;
    /**
     * Root for template lookup; getFileName falls back to its "default/" subdirectory when no file
     * is found.
     */
    public String templateDir=SystemProperties.get("ips.auth.templateDir", "/etc/opt/SUNWips/auth"); //holds the templates directory
    public boolean loginState=true;
    public boolean reactivating=false;

    public String domain = null;

    public String gw = null;  //holds the gateway information
    public String client = null;  //holds the client ip address
    public String locale = null;
    public String charset = null;
    public ResourceBundle bundle = null; //holds a reference to the bundle

    public String defaultURL=null;
    public String redirectURL=null;

    public String authScheme = null;  //holds info about the authscheme
    public String userId = null;  //holds the user's id from authentication module


    public int idleTime = 0;
    public int maxSession = 0;
    public int cacheTime = 0;
   
    /**
     * Starts at STARTED; this class never changes it.
     */
    public int authSchemeState = STARTED;//holds the state of authentication scheme
    
    public String clientType;           //holds the client  type
    public String fileIdentifier;       //holds the file  extension..
    public String contentType;          //holds the contentType 
    public String filePath;
    /**
     * Starts true and is cleared in the constructor when client detection is enabled. While false,
     * encodeURL rewrites URLs through the session, and createSession stores "false" as the
     * ips.cookieSupport session property.
     */
    public boolean cookieSupported = true;
    public boolean cookieSet = false;
    /**
     * Stays empty for the default client type; for other clients it holds the charsets accepted by
     * that client, used by getUserCharSet.
     */
    Vector clientCharsets = new Vector();
    
    public boolean listExists = true;
    public boolean listEmpty = true;
    public int listCount = 0;
    public int smallestValue = 0;
    public int largestValue = 0;
    public boolean maxExists = true;
    public boolean maxEmpty = false;
    public int maxLevel = 0;
    public boolean rangeImplied = false;
    public int defLevel = 0;
    public int authLevel = 0;

    /**
     * Cleared when the host or gateway looks like an IP address. The cookie writers then omit
     * setDomain, so the browser treats each cookie as host-only.
     */
    private boolean setCookieDomain = true;

    /**
     * Filled first from the domain profile and then replaced by the user's own list in
     * setUserAttributes.
     */
    private Vector userAuthenticators = new Vector();  // the module list specified in user
	String currentChainingModule = null;
    String promptUserName = null;

    /**
     * Private copy of the caller's parameter table; values may be String or String[], and
     * getParameterValue accepts both.
     */
    Hashtable reqParameters;

    private static final String sccsID="@(#)AuthRequest.java 1.49 99/09/20 Acme Corp";

    /**
     * The steps run in a fixed order: parameters are copied first because the client and gw
     * lookups read them, and the domain check returns early before gateway handling and module
     * filtering. An empty or null domain therefore leaves gw null and requestAuthenticators empty.
     */
    public AuthRequest(HttpServletRequest rq, 
		       HttpServletResponse rs,
		       String domain,
		       Hashtable reqParameters ) 
	{
        // Hashtable.clone copies the table but not its values, so later changes to the caller's
        // table do not reach this object. A null table leaves reqParameters null, and
        // getParameterValue then returns null for every key.
        if (reqParameters != null) {
             this.reqParameters = (Hashtable) reqParameters.clone();
        }
	
	if (AuthD.debug.debugEnabled())
	    AuthD.debug.message("new AuthRequest object");
	
        req = rq;
        res = rs;
               
        // Obtain authDService attributes that are applicable to this
        // request.
		clientType =  ad.getClientType(req);
        // These three settings, and the charset choice below, are all keyed by the detected client
        // type.
        fileIdentifier = ad.getFileIdentifier(clientType);
        filePath      = ad.getFilePath(clientType);
        contentType = ad.getContentType(clientType);
        // Only non-default clients load a charset list; the default client keeps the empty vector
        // and later uses the platform charset.
        if(!clientType.equals(ad.getDefaultClient()))
		{
            clientCharsets = ad.getCharSets(clientType);
        }
        
        // Check if the gateway client detection is
        // enabled.
        if (ad.clientDetectionEnabled) 
		{
            // With gateway client detection on, cookies are assumed unsupported, which switches
            // encodeURL to URL rewriting.
            cookieSupported = false;
        }
	
        if (AuthD.debug.debugEnabled()) 
		{
            AuthD.debug.message("AuthRequest: clientType is.. "+clientType);
            AuthD.debug.message("AuthRequest: fileIdentifier "+fileIdentifier);
            AuthD.debug.message("AuthRequest: filePath "+filePath);
            AuthD.debug.message("AuthRequest: contentType"+contentType);
            AuthD.debug.message("AuthRequest: cookieSupport"+cookieSupported);
        }
	
	// Lookup for an existing session 
	sid = new SessionID(req);
	
	//The session id comes across as '@' when it doesn't exist.
	if (sid.toString().equals("@") ) {
	    // Clearing sid makes later code treat this as a request without a session.
	    sid = null;
	}
	// The session is fetched from the request on its own, separately from sid.
	sess = ad.getSession(req);	
	
	//get platform default locale
	locale = ad.getPlatformLocale();


	//get platform default charset
	if (clientType.equals(ad.getDefaultClient()))
		charset = ad.getPlatformCharset();
	else
		charset = ad.getClientPlatformCharset(clientCharsets,clientType);

	// An explicit "client" parameter overrides the socket address; an empty value counts as
	// absent, so "" falls back to req.getRemoteAddr().
	client = getParameterValue("client");
	if (AuthD.debug.debugEnabled())
	    AuthD.debug.message("AuthRequest: client parameter : "+client);
	if (client == null || client.equals(""))
	    client = req.getRemoteAddr();
	
	// Check if admin module is being requested.
        String reqURL = req.getPathInfo();
        // Substring match anywhere in the path info, so "/x/wtadmin/y" is tagged admin.
        if ((reqURL != null) && (reqURL.indexOf("wtadmin")>-1)) {
            isAdmin = true;
        }
	
	// Same substring test for "Application"; getDomainNameByRequest repeats both tests for its
	// static lookup.
	if ((reqURL != null) && (reqURL.indexOf("Application")>-1)) {
            isApplication = true;
        }
        
	this.domain = domain;
	
	// Without a domain the object is left partly built; getAuthRequest may replace it on a later
	// call when domain is null.
	if ((this.domain == null) ||
	    (this.domain.equals("")))
	{
	    AuthD.debug.message("Domain is null send error");
	    return;
	}
	
        //the gateway sends it as a param
        gw = getParameterValue("gw");
	if (AuthD.debug.debugEnabled())
	    AuthD.debug.message("AuthRequest: gw parameter : "+gw);
        // An absent or empty gw parameter becomes "default", meaning the request came straight to
        // this server.
        if (gw == null || gw.equals(""))
	    gw = "default";
        
        if (gw.equals("default")) 
		{
            if (isIpAddress(req.getServerName())) 
			{
                setCookieDomain=false;
            }
            
        } 
		else 
		{
            if (isIpAddress(gw)) 
			{
                setCookieDomain=false;
            }
        }
        // setAuthenticators appends without clearing, so it runs here once to fill
        // requestAuthenticators for this object.
        setAuthenticators();
        
		AuthD.debug.message("Login params  "+domain+" "+gw+" "+client);

    }

    /**
     * Activates the <code>AuthD</code> session associated with
     * this request.
     */
 
    public void activate() {
	// Requires a session; sess is null when none was found or created, and the call would then
	// throw NullPointerException.
	sess.activate();
	AuthD.debug.message("Activating session: "+sess.toString());
    }
    
    /**
     * Writes one session cookie per configured cookie domain, all with the same name and value, or
     * a single host-only cookie when no domains are configured. No max age is set, so under
     * servlet rules it lasts only for the browser session; the path "/" sends it with every path
     * on the host.
     */
    void addResponseCookie(String sid) 
	{
        Cookie c;
        String[] cookieDomains = ad.getCookieDomains();
        if (cookieDomains.length != 0) 
		{
            for (int i = 0; i < cookieDomains.length; i++) 
			{
                c = new Cookie(ad.getCookieName(), sid);
                //the domain is only set when the host is not addressed by ip
                if (setCookieDomain)
				{
		    		c.setDomain(cookieDomains[i]);
				}
                c.setPath("/");
                res.addCookie(c);
            }
        } 
		else 
		{
            c = new Cookie(ad.getCookieName(), sid);
            c.setPath("/");
            res.addCookie(c);
        }
    }
    
    /**
     * Mirrors addResponseCookie for the persistent cookie name, adding a max age in seconds.
     * Servlet rules make 0 delete the cookie and a negative value keep it only for the browser
     * session.
     */
    void addResponsePCookie(String sid, int ck_duration) 
	{
        Cookie pc;
        String[] pcookieDomains = ad.getCookieDomains();
        if (pcookieDomains.length != 0) 
		{
            for (int i = 0; i < pcookieDomains.length; i++) 
			{
                pc = new Cookie(ad.getPersistentCookieName(), sid);
                /* Persistent cookie set */
                if (setCookieDomain)
		    		pc.setDomain(pcookieDomains[i]);
				pc.setPath("/");
                pc.setMaxAge(ck_duration);
                res.addCookie(pc);
            }
        }
        else 
		{
            pc = new Cookie(ad.getPersistentCookieName(), sid);
            pc.setMaxAge(ck_duration);
            pc.setPath("/");
            res.addCookie(pc);
        }
    }

	/**
	 * Checks if auth module specified is supported by the client
	 */
	public boolean authModuleSupported(String authModule)
	{
		// Each case below that lacks client data answers true: detection off, no table, a client
		// type missing from the table, or an empty entry for it. Only a listed client with a
		// non-empty entry restricts modules.
		boolean validClient = false;

		if( !ad.isClientDetectionEnabled() )
		{
			// if client detection is not enabled, then
			// every client is valid.
			return true;
		}

		Hashtable supportedAuthenticators = 
							ad.getSupportedAuthenticators();

		if(  (supportedAuthenticators == null) ||
			 (supportedAuthenticators.size() == 0) )
		{
			// if no supported modules found, then treat as
			// if client detection not enabled.
			if( AuthD.debug.debugEnabled() )
				AuthD.debug.message("No supported modules found");

			return true;
		}

		if( (supportedAuthenticators.size() > 0) &&
			supportedAuthenticators.containsKey(clientType) )
		{
			// Hashtable never stores null values, so after containsKey succeeds this value is
			// non-null.
			String validAuthenticator = 
					(String)supportedAuthenticators.get( clientType );

			if( validAuthenticator.length() == 0)
			{
				// if no supported modules for client,
				// then treat as if client detection not enabled.
				return true;
			}

			// The entry is a ';'-separated module list matched exactly and case-sensitively. With
			// "LDAP;Unix", "Unix" returns true and "Cert" returns false. StringTokenizer skips
			// empty tokens, so "LDAP;;Unix" still gives two names.
			StringTokenizer st = new StringTokenizer(validAuthenticator, ";");

			while( st.hasMoreTokens() )
			{
				String tok = st.nextToken();

				if( authModule.equals(tok) )
				{
					return true;
				}
				validClient = false;
			}

			return validClient;
		}

		return true;
	}

    /**
     * Writes a redirect page built from the redirect template,
     * with the given URL substituted, to the response.
     */
    public void buildRedirectBody(String redirectURL) 
	{
        try 
		{
	    // getFileName resolves the template for this domain, locale and client, and falls back to
	    // the default template directory.
	    File template=new File(getFileName("redirect.template"));
	    if (template == null)
		{                
		    return;
		}
            
            if (!template.canRead())
            {
                AuthD.debug.message("Error cannot open file " + template);
                return;
            }
            
            StringWriter writer=new StringWriter();
            PrintWriter out=new PrintWriter(writer);
            StreamSubstituter s=new StreamSubstituter();
            
            // The template text is filtered into the string buffer with the XurlX placeholder
            // mapped to the target URL, and only then written out.
            s.define("XurlX",redirectURL);
            s.filter(template,out);
            out.close();
            
            PrintWriter pw = null;
            // The page goes to the raw output stream rather than getPrintWriter, so the charset
            // field is not applied. Closing the stream ends the response body.
            ServletOutputStream os=res.getOutputStream();
            os.println(writer.toString());
            os.close();
            
        } 
		catch (Exception re) 
		{
            AuthD.debug.warning("AuthRequest:buildRedirectBody"+re.getMessage());
        }
    }

    /**
     * Returns true if the request carries any cookies.
     */
    
    public boolean checkForCookies() 
	{
        // Both a null cookie array and an empty one count as "no cookies" and return false.
        int i = 0;
	
        Cookie[] c = req.getCookies();
        if ( c == null ) 
		{
            AuthD.debug.message("No Cookie in header");
            
            return false;
        }
        if ( c.length !=0) 
		{
        } 
		else 
		{
            AuthD.debug.message("Cookie errors has " + c.length);
            
            return false;
        }
        
        return true;
    }

    /**
     * Sends a load-balancer cookie with value "LOGOUT" and max age 0, which tells the browser to
     * delete it. Its domains and path match setlbCookie so the deletion hits the same cookies.
     */
    void clearlbCookie() 
	{
		if( ad.getlbCookieName() == null )
		{
			// if lbcookie name is not set, then no
			// lbcookie has to be set as well.
			return;
		}

		String[] cookieDomains = ad.getCookieDomains();
		Cookie c;
	
		if( cookieDomains.length != 0 ) 
		{

			for( int i = 0; i < cookieDomains.length; i++ ) 
			{
				c = new Cookie( ad.getlbCookieName(), "LOGOUT" );

				if( setCookieDomain )
				{
					c.setDomain( cookieDomains[i] );
				}

				c.setPath( "/" );
				c.setMaxAge( 0 );
				res.addCookie( c );
			}
		}
		else
		{
			c = new Cookie( ad.getlbCookieName(), "LOGOUT" );
			c.setPath( "/" );
			c.setMaxAge( 0 );
			res.addCookie( c );
		}
    }
    
 
    /**
     * Built from the req field with any query string appended after '?'; for example, a login URL
     * with "arg=newsession" becomes that URL plus "?arg=newsession".
     */
    public String constructURL(HttpServletRequest request)
    {
	 StringBuffer requestUrl = HttpUtils.getRequestURL(req);
	 if ( req.getQueryString() != null)
            requestUrl.append("?").append(req.getQueryString());	 
	 return requestUrl.toString();
    }
    /**
     * Creates an <code>InternalSession</code> struct and a 
     * valid sid with no data for this request. This can be used
     * when no data will be placed in the session. 
     */ 
    public boolean createSession() throws AuthException
    {     
	// Order matters: the session must exist before its ID can go into the cookie, and sid and the
	// requestHash entry are set last, under the new ID, so the next request that carries that
	// cookie finds this object in getAuthRequest.
	AuthD.debug.message("Creating new session");
	// Create a new session, no data will be stored in the profile
	sess = ad.newSession(domain);

	// When AuthD returns no session, nothing is registered and no cookie is sent.
	if (sess == null)
	    throw new AuthException("Cannot create session");
	// Stored as "true" or "false" text from getCookieSupport.
	sess.putProperty("ips.cookieSupport", getCookieSupport());
	// The session cookie is issued first; later the load-balancer cookie is set with -1, which
	// setlbCookie treats as "no max age".
	addResponseCookie(sess.getID().toString());
	// Without cookies, the request URL is rewritten through encodeURL, which asks the session to
	// embed its ID.
	if (ad.clientDetectionEnabled)
	{  	   
	   if(cookieSupported == false)
	   {
	   	 String requestUrl=constructURL(req);
	   	 String newUrl=encodeURL(requestUrl);
		 if (AuthD.debug.debugEnabled())
	   	 {
		 	AuthD.debug.message("AuthRequest : Request URL : "+HttpUtils.getRequestURL(req).toString());
			AuthD.debug.message("AuthRequest : URL : "+requestUrl);
			AuthD.debug.message("AuthRequest : rewritten URL : "+newUrl);
	   	 }
	   }
        }
        //
	// Enable loadbalancer cookie
	//
	setlbCookie( -1 );
	AuthD.debug.message("New session: "+sess.toString());

	// Set the client session ID. 
	sid = sess.getID();

	requestHash.put(sess.getID(), this);
	cookieSet = true;

	return true;
    }
    
    /**
     * Creates a <code>Profile</code> object corresponding to the userId argument.
	 * @param  userId User name
     * @return true if user profile created, false otherwise.
     */
    public boolean createUserProfile(String userId) 
		throws AuthException 
    {
		// userId is recorded before any check, so it stays set even when creation is refused or
		// fails.
		this.userId = userId;
		UserProfile prof = null;

		try 
		{
	    	// Returns false without touching the profile store when the domain requires an
	    	// existing profile.
	    	if( profileRequired ) 
			{
				AuthD.debug.message("  this user requires a profile to login");
           		return false;
       		}

			AuthD.debug.message("Creating profile " + domain + "/" + userId);
            // The profile name is "<domain>/<userId>". defaultRole is only set by
            // getDomainProfile, so it is null unless that method has already run.
            prof = (UserProfile)ProfileManager.createProfile(AuthD.getAuthSession(), 
													new String(domain + "/" + userId),
													9);
			prof.setRole(defaultRole);
			prof.store(false);

			// Copies session limits, modules, URL, charset and locale from the new profile; a
			// ProfileException here also yields false.
			setUserAttributes(prof);
			return true;
		}
		catch (ProfileException e) 
		{
	   		AuthD.debug.message
				("AuthD Error cannot create profile for user "+e);
	
	    	return false;
		}
    }
    
    /**
     * Ends the server session and drops this object from requestHash. sid must be non-null here,
     * since Hashtable.remove throws NullPointerException on a null key.
     */
    public void destroy() 
	{
        ad.destroySession(sid);
        removeSessionFromHash(sid);
    }
    /**
     * Returns the URL unchanged when detection is off, cookies work, or there is no session; only
     * a cookieless detected client gets the session-encoded form.
     */
    public String encodeURL(String url)
    {
        if(!ad.clientDetectionEnabled)
	    	return url;
        if(cookieSupported)
	    	return url;
	if (sess == null)
		return url;
        String newUrl=sess.encodeURL(res,url);
        if ( AuthD.debug.debugEnabled())
        {
                AuthD.debug.message("AuthRequest encodeURL : URL :"+url);
                AuthD.debug.message("AuthRequest encodeURL : Rewritten URL :"+newUrl);
        }
        return newUrl;
    }
    
    /**
     * Returns the name of this auth method
     */  
    public String getAuthMethod() {
        // Requires auth to be set, or this throws NullPointerException.
        return auth.getName();
    }
       
    /**
     * Retrieves an instance of AuthRequest. If not exists, creates
     * a new one. If it exists but a new session is requested, or the
     * session or domain no longer match, destroys it and creates a
     * new one.
     */ 
    public static AuthRequest getAuthRequest(HttpServletRequest req, 
    			HttpServletResponse res,
    			Hashtable reqParameters)
	{

	// Decides between reuse and replacement. A new object is built when none is cached, when
	// "arg=newsession" is sent, when the cached session is gone or its domain is null, or when the
	// request resolves to a different domain; otherwise the cached object is rebound to this call.
	String createNewSession= null;

        AuthRequest thisRequest = null;
	AuthD ad = AuthD.getAuth();

        // The request's session ID is the lookup key, matching the key createSession stores.
        SessionID sid = new SessionID(req);
	
	thisRequest = (AuthRequest) requestHash.get(sid);
	if (thisRequest == null) 
	{
	    ad.debug.message("Creating new Request");
	    // With "arg=newsession" the domain comes from the session ID; otherwise it is derived from
	    // the request parameters or URL.
	    if (newSessionArgExists(reqParameters))
		{
	            thisRequest = new AuthRequest(req, res, sid.getSessionDomain(),reqParameters);
	        }
	    else
		{
	            thisRequest = new AuthRequest(req, res,getDomainNameByRequest(req, reqParameters),reqParameters);
	        }
            // Applied right after construction because the constructor does not read iPSPCookie.
            thisRequest.persistentCookieArgExists(reqParameters);
	    ad.debug.message("persistentCookieOn = "+thisRequest.persistentCookieOn);
	} 
	else 
	{
            // The fresh parameters are copied in first so later getParameterValue calls on the
            // cached object see this request's values.
            thisRequest.setParamHash(reqParameters);
	    ad.debug.message("Found existing Request");
	    if (newSessionArgExists(reqParameters)) 
		{
		ad.debug.message("?arg=newsession exists and create a new Request");
        // The old session and table entry go away before the replacement is built for the
        // session's domain.
        thisRequest.destroy();
		thisRequest = new AuthRequest(req, res, sid.getSessionDomain(), reqParameters);		
                thisRequest.persistentCookieArgExists(reqParameters);
		ad.debug.message("persistentCookieOn = "+thisRequest.persistentCookieOn);
	    } 
	    else
	    {	    
                // A cached object still holds the previous call's servlet objects, so they and the
                // session are refreshed before any use.
                thisRequest.req = req;
                thisRequest.res = res;
		thisRequest.sess = ad.getSession(req); 
                thisRequest.persistentCookieArgExists(reqParameters);
		ad.debug.message("persistentCookieOn = "+thisRequest.persistentCookieOn);
	    	// A session that has disappeared, or an object whose constructor stopped at the domain
	    	// check, cannot be reused.
	    	if ( (thisRequest.sess == null) ||
		     	(thisRequest.domain == null) ) 
		{
            		ad.debug.message("Destroy existing Request and create a new Request");

            		thisRequest.destroy();
            		thisRequest = new AuthRequest(req, res, getDomainNameByRequest(req, reqParameters), reqParameters);
	    	}
	    	else
		{
                        if (thisRequest.domain!= null) 
                        {    
                                // A change of domain forces a new object. For example, a cached
                                // domain "/a" with a request resolving to "/b" destroys the old
                                // session and builds one for "/b"; a null result keeps the cached
                                // object.
                                String newDomain=getDomainNameByRequest(req, reqParameters);
                                if ( (newDomain!=null) && (!newDomain.equals(thisRequest.domain)))
				{
				      //if the domain is different create a new Request object.
                                      ad.debug.message("existing Request has a different domain");
				      thisRequest.destroy();
                                      thisRequest = new AuthRequest(req, res,newDomain,reqParameters);
                                }
                        }
		}
            }
        }

        // Runs for every outcome, so a "goto" parameter on any call updates redirectURL.
        setDefaultURL(thisRequest);
        return thisRequest;
    }

    /**
     * Counts the client-filtered global module list built in the constructor.
     */
    public int getAuthenticatorCount() {
	    return requestAuthenticators.size();
    }

    /**
     * Returns null rather than an empty enumeration when no module passed the filter, so callers
     * must check for null.
     */
    public Enumeration getAuthenticators() {
        if (requestAuthenticators.size()==0) {
            return null;
        } else {        
            return (requestAuthenticators.elements());
        }
    }
    
    public Vector getChainingModules() {
    	return chainingModules;
    }
    
    public Vector getClientCharsets()
    {
       return clientCharsets;
    }
    
    /**
     * Text form of cookieSupported, the same value stored in the session property.
     */
    public String getCookieSupport()
    {
    	if (!cookieSupported)
		return "false";
    	else
		return "true";
    }

    /**
     * Counts the menu modules loaded by getDomainProfile; the count is 0 before it runs.
     */
    public int getDomainAuthenticatorCount() {
        return domainAuthenticators.size();
    }

    /**
     * Null when the menu is empty, like getAuthenticators.
     */
    public Enumeration getDomainAuthenticators() {
        if (domainAuthenticators.size()==0) {
            return null;
        } else {        
            return (domainAuthenticators.elements());
        }
    }
    
    /**
     *Get Domain Name given the Request.
     */
	    public static String getDomainNameByRequest(HttpServletRequest req,
				  Hashtable reqParameters)
    {

        // Static counterpart of the constructor's admin and application tests, usable before any
        // AuthRequest exists.
        boolean isAdmin = false;	
        boolean isApplication = false;
        String reqURL = null;
        String domainParam = null;
     	
	    reqURL = req.getPathInfo();
        if ((reqURL != null) && (reqURL.indexOf("wtadmin")>-1)) {
            isAdmin = true;
        }
        if ((reqURL != null) && (reqURL.indexOf("Application")>-1)) {
            isApplication = true;
        }
    
    	if (reqParameters != null) {
	    // A null parameter table skips the lookup, leaving domainParam null.
	    domainParam = getParameterValue("domain", reqParameters);
    	}	
		AuthD ad = AuthD.getAuth();
        	if (AuthD.debug.debugEnabled())	    
		ad.debug.message("AuthRequest: domainParam : "+domainParam);


        // Admin and application requests without an explicit domain go to the default domain,
        // prefixed with "/"; for example, a default of "portal" gives "/portal".
        if ((domainParam == null) && ((isAdmin)|| (isApplication)))
        {
               return ("/" + AuthD.getAuth().getDefaultDomain()); 

        }

    	if (domainParam == null) {
    		 StringBuffer url = HttpUtils.getRequestURL(req);
		 String urlStr = url.toString();
		 if (urlStr.indexOf(";") != -1) {
			urlStr = urlStr.substring(0,urlStr.indexOf(";"));
		 }

    		 int index = -1;
    		 if ( (index = urlStr.indexOf("http://")) != -1) {
			domainParam = urlStr.substring(index + 7);
    	     } else if ((index = urlStr.indexOf("https://")) !=-1) {
			domainParam = urlStr.substring(index+8);
    		 }
   	}
   	 return (ad.getDomainNameByURL(domainParam));
	}

    /**
     * Retrieves the domain profile and loads the domain attributes
     * into this request.
     */ 

    void getDomainProfile() throws AuthException 
	{  
		// Attributes are loaded in one batch by loadDomainAttributes before any is read. Any
		// ProfileException is rethrown as AuthException carrying only the message.
		try 
		{	
			AuthD.debug.message("Getting Domain Profile: " + domain);

			Profile prof = ad.getDomainProfile(domain);

			loadDomainAttributes(prof);

			// The domain locale and charset replace the platform defaults set in the constructor,
			// and the message bundle follows the new locale.
			locale = prof.getAttributeString("iwtUser-locale");
    	   	charset = getUserCharSet(prof);
			if (AuthD.debug.debugEnabled())
		    	AuthD.debug.message("After getUserCharSet : charset : "+charset);

       	 	bundle = Locale.getResourceBundle("iwtAuth", locale);

        	if ((prof.getAttributeString("iwtAuth-profileRequired")).
				equalsIgnoreCase("true"))
		    	profileRequired = true;

			if ((prof.getAttributeString("iwtAuth-persistentCookieMode")).
								equalsIgnoreCase("true"))
		    	persistentCookieMode = true;

                Enumeration authProperty = prof.getAttribute("iwtAuth-authMenu");
                AuthD.debug.message("DomainAuthenticators");
		// Each module list is cleared before refilling, so repeated calls do not pile up entries,
		// and every name passes through authModuleSupported.
		domainAuthenticators.clear();
		while (authProperty.hasMoreElements())
		{
	    		String authString = (String) authProperty.nextElement();
	    		if(authModuleSupported(authString))
	    		{
			   		// add the modules to module list
	           		domainAuthenticators.add(authString);
               		AuthD.debug.message("  ->" + authString);
				}
        		}

        		Enumeration nonInteractiveAuthenticators = 
						prof.getAttribute("iwtAuth-nonInteractiveModules");
				AuthD.debug.message("nonInteractiveModules");
				nonInteractiveModules.clear();
			
				while( nonInteractiveAuthenticators.hasMoreElements() )
				{
					String authString = 
							(String)nonInteractiveAuthenticators.nextElement();

					if( authModuleSupported(authString) )
					{
						nonInteractiveModules.add( authString );
						AuthD.debug.message("  ->"+authString);
					}
				}
				
				
				// Get Chaining Enabled property
				if( (prof.getAttributeString("iwtAuth-chainingEnabled")).
                						equalsIgnoreCase("true") )
				{
					isChainingEnabled = true;
				}

				String chainingModuleString = 
						prof.getAttributeString("iwtAuth-chainingModules");

				AuthD.debug.message("ChainingModules");

				// Names are split on whitespace, so "LDAP Unix" yields two modules. The list is
				// cleared only when the attribute exists; a null attribute keeps the previous
				// contents.
				if( chainingModuleString != null) {
                                        StringTokenizer st = 
                                new StringTokenizer(chainingModuleString);
	
                                        chainingModules.clear();

                                        // whitespace separated module names
                                        while (st.hasMoreTokens())
                                        {
                                                String chainingModuleName = 
                                                                st.nextToken();
                                                if(authModuleSupported(
                                                        chainingModuleName))
                                                {
                                                        chainingModules.add(
                                                                chainingModuleName);
                                                        AuthD.debug.message(
                                                        "  ->" + chainingModuleName);
                                                }
                				}
				}


        		// The domain's module list serves as a default until setUserAttributes replaces it
        		// with the user's own.
        		Enumeration userAuthProperty = 
						prof.getAttribute("iwtUser-authModules");

        		AuthD.debug.message("userAuthenticators");

        		userAuthenticators.clear();

        		while(userAuthProperty.hasMoreElements())
        		{
	    		   String authString = (String)userAuthProperty.nextElement();

				  if(authModuleSupported(authString))
				  {
	           		userAuthenticators.add(authString);
               		AuthD.debug.message("  ->"+authString);
				}
        		}
			
			// If the default URL has not yet been set
			// then take it from the domain profile
			if( defaultURL == null)
			{
				// A URL already set, for example by setUserAttributes, is kept; the domain value
				// fills in only when none exists.
				defaultURL = prof.getAttributeString("iwtUser-defaultURL");
			}
	
			authScheme = prof.getAttributeString("iwtUser-authSchemePrompt");
			adminAuthName = prof.getAttributeString("iwtAuth-adminAuthModule");
			defaultRole = prof.getAttributeString("iwtAuth-defaultRole");

			AuthD.debug.message("  authScheme->"+authScheme);
			AuthD.debug.message("  locale->"+locale);
			AuthD.debug.message("  charset->"+charset);
			AuthD.debug.message("  profileRequired->"+profileRequired);
			AuthD.debug.message("  isChainingEnabled->"+isChainingEnabled);
			AuthD.debug.message("  defaultURL->"+defaultURL);
			AuthD.debug.message("  defaultRole->"+defaultRole);
			AuthD.debug.message("  adminAuthName->"+adminAuthName);
				
		} 
		catch (ProfileException e) 
		{
        	throw new AuthException(e.getMessage());
    	}
	}

    /**
     * Given a fileName, returns a new one that contains domain
     * and locale. If they are null then default is assumed.
     */
    public String getFileName(String fileName) 
	{
    	// For domain "/d", locale "en" and client identifier "wml": "login.html" becomes
    	// "login.wml", "login" becomes "login.wml", and "redirect.template" is kept because its
    	// extension is not html. Only the text after the first dot is tested, so "a.b.html" stays
    	// unchanged.
    	String domainName = "/default";
    	String lc = "";
    	String oldFileName = fileName;
        String client = this.fileIdentifier;
    	
    	if (domain != null)
	    	domainName = domain;
        
    	if (locale != null)
	    	lc = "_" + locale;

        if (AuthD.debug.debugEnabled())
	    	AuthD.debug.message("Client Type is : "+clientType);
        	
        
        // Falls back to asking AuthD when the constructor did not set an identifier.
        if (client == null)
           client = ad.getFileIdentifier(clientType);

	    if (fileName.indexOf(".") != -1)
	    {
                 String identifier=fileName.substring(fileName.indexOf(".")+1,fileName.length());
                 if (identifier.equalsIgnoreCase("html"))
                   fileName=fileName.substring(0,fileName.indexOf(".")+1)
						+client;
            	}
            else
            {
                fileName=fileName + "."+client;
            }
        // The computed path, for example "/d_en", is stored in the field, so later calls reuse it
        // even if domain or locale change afterwards.
        if (filePath == null)
	    {
                filePath=domainName+lc;
           }
 	
	if (AuthD.debug.debugEnabled())
	{
	    AuthD.debug.message("Calling FileLookup : ");	
	    AuthD.debug.message("orig filename : "+oldFileName);
	    AuthD.debug.message("domain : "+domain);
	    AuthD.debug.message("locale : "+locale);
	    AuthD.debug.message("filePath: "+filePath);
	    AuthD.debug.message("filename: "+fileName);
	    AuthD.debug.message("templateDir: "+templateDir);
	}

	File f = null;	

	try 
	{
	    f=FileLookup.getFirstExisting(domain,
                                locale,
                                null,
                                filePath,
                                fileName,
                                templateDir);
	    // A null result is turned into the exception so the fallback path below is used.
	    if (f == null)
		throw new FileLookupException("No file " + fileName);
	    if (AuthD.debug.debugEnabled())
            	AuthD.debug.message("File is.. "+f.getPath());
	} 
	catch (FileLookupException flue) 
	{
	    // fall back to the default template directory
	    AuthD.debug.warning("No file found");

	    // The fallback is templateDir + "/default/" + the rewritten name; whether that file exists
	    // is not checked.
	    StringBuffer buf = new StringBuffer();
	    buf.append(templateDir).append("/").append("default/").
		append(fileName);
	    return buf.toString();

	}
 	return f.getPath();
    }

	/**
         * Returns the parameters hashtable.
         */ 
    public Hashtable getParamHash() 
	{
		// Returns the object's own copy, so changes made by the caller are seen by later lookups.
		return reqParameters;
	}

	/**
         * Given a key, returns the parameter value.
         */ 
	public String getParameterValue(String key) 
	{
		return getParameterValue(key,reqParameters); 
	}

    /**
     *Given a key, returns the parameter value.
     */ 
	public static String getParameterValue(String key,Hashtable params) 
	{
		// A String[] value yields its first element, a String itself, and anything else null. For
		// example, {"gw": ["a","b"]} gives "a". Any exception, such as a null table or an empty
		// array, also yields null.
		String val;
		AuthD ad = AuthD.getAuth();
		try 
		{
	    	Object value = params.get(key);
	    	val = null;

	    	if ( value instanceof String[] )
			{
	
			String[] values = (String[]) value;
			if (values[0] != null)
			    val = values[0];

	    	} 
			else if (value instanceof String) 
			{
				val = (String) value;
	    	}
			if (AuthD.debug.debugEnabled())
            	ad.debug.message("AuthRequest: getParameterValue :"+val);
        } 
		catch (Exception e) 
		{
			if (AuthD.debug.debugEnabled())
            	ad.debug.message("getParameterValue Exception.. :"+e.toString());
            val = null;
        }
        return (val);
	}

    /**
     *Returns a print writer for the AuthRequest
     */ 
    public PrintWriter getPrintWriter() throws IOException 
	{
    	// Text is encoded with the current charset field; a charset the platform does not support
    	// makes the constructor throw. The buffered writer must be flushed or closed by the caller
    	// for output to reach the client.
    	OutputStreamWriter sw = 
			new OutputStreamWriter(res.getOutputStream(), charset);
		return new PrintWriter(new BufferedWriter(sw));
    }
    
    /**  
     * Given a partial url, create a complete url
     * from it. This method is used to create complete
     * urls for "location" header in redirect responses.
     */
    public String getReqURL(String requestURL){
        try{
            if(requestURL.regionMatches(true,0,"http://",0,7) ||
            requestURL.regionMatches(true,0,"https://",0,7) ){
                return requestURL ;
            }else{
                StringBuffer url = getRequestServer(req); 
                URL serverUrl = new URL(url.toString());
	        String protocol = serverUrl.getProtocol();
		StringBuffer buf =  new StringBuffer().append(protocol).append("://")
				.append(serverUrl.getHost()).append(":");
		int port = serverUrl.getPort();
		if (protocol.equals("http") && (port <=0)) {
			port = 80;
		} else if (protocol.equals("https") && (port <=0)) {
			port = 443;
		}
	    	buf.append(port).append(requestURL);
	   	return buf.toString();
	    }
        }catch(Exception e) {
            AuthD.debug.warning("AuthRequest:getReqURL "+e.getMessage());
            return requestURL;
        }
    }


    /**  
     * Return Protocol://servername:port
     */
     public StringBuffer getRequestServer(HttpServletRequest req)
    {
        StringBuffer buf=new StringBuffer();
	int port=0;
	String servername=null;
        String scheme=req.getScheme();
        buf.append(scheme);
        buf.append("://");
        Boolean bIgnoreHostHeader = new Boolean(AuthD.getAuth().getIgnoreHostHeader(clientType)); 
        if (!bIgnoreHostHeader.booleanValue()) {
                servername = req.getHeader("host");
        }
        if (servername == null) {
            buf.append(req.getServerName());
            port = req.getServerPort();
            if ( (scheme.equals("http") && port!=80 ) ||
                 (scheme.equals("https") && port!=443))
            {
                 buf.append(':');
                 buf.append(req.getServerPort());
            }
	}
	else
	{       
		// if a value for the Host: header is available, check if 
		// the port is appended to the value. If Host: header does not
		// have port, then append port of server to the host value.
		int ix=servername.indexOf( ':' );
		// ix <= 0 means the header has no port, or starts with ':', and in both cases the server
		// port is appended when needed.
		if ( ix <= 0 )
		{
		    port = req.getServerPort();
		    StringBuffer pstr=new StringBuffer();
	            if ( (scheme.equals("http") && port!=80 ) ||
                         (scheme.equals("https") && port!=443))
			{
                         pstr.append(":");
			 pstr.append(req.getServerPort());
			}
		    servername=new StringBuffer().append(servername).append(pstr.toString()).toString();
		}
		buf.append(servername); 
	}
        return buf;
    }    
    /**
     * Returns the session of this request, or null if there is none
     * or it is in state 2 or 3.
     */
    public InternalSession getSession() 
	{
		// Answers null for no session and for session states 2 and 3; any other session is
		// returned after its encoded URL is computed for debug output.
		if (sess == null)
	    	return null;

		int state = sess.getState();
		if ((state == 2) ||
	    	(state == 3))	
		{
	    	return null;
		}

		if (sess != null)
		{
                      String url=constructURL(req);
                      String newUrl=encodeURL(url) ;
		      if (AuthD.debug.debugEnabled())
                      {
			      AuthD.debug.message("AUTHREQUEST cookieSUpport .. : "+cookieSupported);
			      AuthD.debug.message("AUTHREQUEST getSession URL is.. : "+url);
			      AuthD.debug.message("AUTHREQUEsT getSession after encoding.."+newUrl); 
		      }
		}
		return sess;
    }

    /**
     * Size of the current user module list, from the domain or the user profile, whichever set it
     * last.
     */
    public int getUserAuthenticatorCount() {
	    return userAuthenticators.size();
    }

    /**
     * Null when the list is empty.
     */
    public Enumeration getUserAuthenticators() {
        if (userAuthenticators.size()==0) {
            return null;
        } else {        
            return (userAuthenticators.elements());
        }
    }
    
    /**
     * The default client always gets the profile's iwtUser-HTMLcharset. Other clients check, in
     * order: a client-specific entry from getUserClientCharsets, the HTML charset if the client
     * accepts it, then the client's first accepted charset. An empty client list makes
     * firstElement throw, which is caught so the HTML charset is returned.
     */
    String getUserCharSet(Profile p)
    {
	String charset_value = null;
	String charsetClient = null;

        try 
	{
            charset_value = p.getAttributeString("iwtUser-HTMLcharset");
        } 
	catch (ProfileException pe) 
	{
            AuthD.debug.warning("Exception:getUserCharSet : "+pe.getMessage());
        }
        
        if (AuthD.debug.debugEnabled()) 
	    	AuthD.debug.message("iwtUser-HTMLcharset : "+charset_value);

	if (clientType.equals(ad.getDefaultClient()))
	    return charset_value;

	String cCharset =getUserClientCharsets(p);

	if ( (cCharset != null) && (cCharset.length() > 0))
	{
	    return cCharset;
	}

        try 
	{
	    if (clientCharsets.contains(charset_value))
	    {
            if (AuthD.debug.debugEnabled()) 
	        AuthD.debug.message("charset .. "+charset_value);
	    	return charset_value;
	    }
        } 
	catch (Exception e) {
	    AuthD.debug.warning(e.getMessage());
	}

	try {
		charsetClient = (String)clientCharsets.firstElement();
		if (AuthD.debug.debugEnabled())
	    	AuthD.debug.message("charsetClient is.. "+charsetClient);
		return charsetClient;
	} catch (Exception ce) {
	    	if (AuthD.debug.debugEnabled())
			AuthD.debug.warning(ce.getMessage());
	}
	return charset_value;
    }

    /**
     * Entries have the form "client|charset" and are split at the first '|'. chcharset is
     * overwritten for each such entry until one names this client type, and the loop stops there;
     * for example, with "wml|UTF-8" and client type "wml" the result is "UTF-8".
     */
    String getUserClientCharsets(Profile p)
    {
	 String chcharset = null;
	 try {
	     Enumeration iter = p.getAttribute("iwtUser-clientCharsets");
	     while (iter.hasMoreElements())
	     {	
		String ref=(String) iter.nextElement();
		if ((ref != null) && (ref.length() > 0) ) {
		    int val=ref.indexOf("|");
		    if ( val != -1) 
		    {
			String cl=ref.substring(0,val);
			chcharset = ref.substring(val+1,ref.length());
			if (cl.equals(clientType))
			  break;
		    }
		}
	     }
	} catch (ProfileException pe) {
	    	if (AuthD.debug.debugEnabled())
		    AuthD.debug.warning("ProfileException:getUserCharSet : ",pe);
	} catch (Exception e) {
	    	if (AuthD.debug.debugEnabled())
    			AuthD.debug.warning("Exception:getUserCharSet : ",e);
	}	
	if (AuthD.debug.debugEnabled())
                  AuthD.debug.message("clientCharset:"+chcharset);	
	return (chcharset);
    }

    /**
     * Returns the user's profile object. If no profile exists for the
     * user id, the profiles are searched by the auth module's aliases.
     */
    public Profile getUserProfile(String userId)
	    throws AuthException {
        // The direct lookup of "<domain>/<userId>" is tried first. If it fails and a login module
        // is bound, the search falls back to that module's alias attribute. Both paths call
        // setUserAttributes on success, and every failure ends in null rather than an exception.
        Profile prof = null;
	this.userId = userId;

        try 
	{
	    // When profiles are not synchronized and profiles are local, the cached entry is dropped
	    // so the lookup reads current data.
	    if (!ProfileService.syncUserProfiles) {
		if( ProfileService.profileLocalFlag){ 
			ProfileInstance.removeCacheEntry(domain + "/" +
			userId);
		    }
		}

	    AuthD.debug.message("Getting user profile: " + domain + "/" 
						+ userId);
	
	    prof = ProfileManager.getProfileAdmin(AuthD.getAuthSession(), 
					new String(domain + "/" + userId),
					9);
        	
        	setUserAttributes(prof);
        	return prof;
    	}
	catch (ProfileException pe)
	{
	    AuthD.debug.message("No profile for user check aliases", pe);
	}

	if (auth == null)
	{
	    return null;
	}    

	//we couldn't find the profile so attempt to search using aliases
        String aliasAttr = "iwtAuth" + auth.getName() + "-aliases";
        
	try
	{
	    
	AuthD.debug.message("Sending Search to LDAP for : "+aliasAttr);
	// Alias search runs only when the system property ips.auth.<module>.searchAliases is "true" in
	// any case, and it defaults to "true".
	String orgLevel = SystemProperties.get(
		"ips.auth."+auth.getName()+".searchAliases","true");
	AuthD.debug.message(auth.getName()+".searchAliases:" +
		orgLevel);
	Hashtable aliasProfs = null;

	if ( orgLevel != null && orgLevel.trim().equalsIgnoreCase("true"))
	{
	    aliasProfs = ProfileManager.searchProfileNames(
				AuthD.getAuthSession(), domain, aliasAttr, userId,
			9);
		
	    // An empty result is raised as a ProfileException so the catch below logs it and the
	    // method returns null.
	    if ((aliasProfs == null) || (aliasProfs.size() == 0))
		throw new ProfileException("no profile for user "
					+ "creating default");

	// Hashtable key order is unspecified, so with several matches any one of them may be chosen.
	String profKey = (String) aliasProfs.keys().nextElement();
	AuthD.debug.message("Getting user profile: "+profKey);
		
	prof = ProfileManager.getProfileAdmin(AuthD.getAuthSession(), 
					profKey, 9);
            
	// The user ID becomes the last path segment of the matched profile name; for example,
	// "/d/user1" gives "user1".
	this.userId = 
		profKey.substring(profKey.lastIndexOf("/") + 1);

	AuthD.debug.message("User name: " + this.userId);
	setUserAttributes(prof);
	return prof;
	}
	}
	catch (ProfileException pe)
	{
		AuthD.debug.message("No aliases for user " + userId 
			+ " in " + aliasAttr, pe);
	}
	return null;
    }

    /**
     * Returns true if this request has been tagged as an admin request
     */
    public boolean isAdmin() 
	{
        return isAdmin;
    }
    
    /**
     * Returns true if this request has been tagged as an Application
     * request.
     */
    public boolean isApp()
    {
        return isApplication;
    }


    /**
     * Returns true if this request is for Chaining
     */
    public boolean isChaining() 
	{
        return isChainingEnabled;
    }
   
    
		/**
     * Returns true if the part after the last dot is a number
     */
    private boolean isIpAddress(String ip)
    {
		int index = 0;

        if ( (index = ip.lastIndexOf(".")) > -1)
	    {
			try 
			{
			    Integer.parseInt(ip.substring(index+1));
			    return true;
			} 
			catch (Exception e) 
			{
			    return false;
			}
        } 
		else
		{
	    	return false;
		}
    }

	/**
     * True if this request is meant to reactivate past session
     */
    public boolean isReactivate() 
	{
		// True only for an existing session in state 2 when the reactivate flag is still false.
		return ((sess != null) &&
		(sess.getState() == 2) &&
		(!reactivate));
	}
    /**
     * Load specific attributes form the domain profile
     */
    private void loadDomainAttributes(Profile p) throws ProfileException
    {
	// Names every attribute fetched in one load before getDomainProfile reads them.
	HashSet attrs = new HashSet();
    attrs.add("iwtAuth-persistentCookieTime");
	attrs.add("iwtUser-authModules");
	attrs.add("iwtUser-locale");
	attrs.add("iwtUser-HTMLcharset");
	attrs.add("iwtAuth-profileRequired");
	attrs.add("iwtAuth-persistentCookieMode");
	attrs.add("iwtAuth-authMenu");
	attrs.add("iwtAuth-nonInteractiveModules");
        attrs.add("iwtAuth-chainingEnabled");
        attrs.add("iwtAuth-chainingModules");

	attrs.add("iwtUser-defaultURL");
	attrs.add("iwtUser-authSchemePrompt");
	attrs.add("iwtAuth-adminAuthModule");
	attrs.add("iwtAuth-defaultRole");
	attrs.add("iwtAuth-defaultAuthLevel");
  	attrs.add("iwtAuth-domainURL");

	p.loadAttributes(attrs);
    }

    /**
     * Load specific attributes from the user profile.
     */ 
    private void loadUserAttributes(Profile p) throws ProfileException
    {
	// Names every attribute fetched in one load before setUserAttributes reads them.
	HashSet attrs = new HashSet();

	//add the list of attributes we want from the profile
	attrs.add("iwtSession-maxSessionTime");
	attrs.add("iwtUser-authModules");
	attrs.add("iwtSession-maxIdleTime");
	attrs.add("iwtSession-maxCachingTime");
	attrs.add("iwtUser-defaultURL");
	attrs.add("iwtUser-loginState");
	attrs.add("iwtUser-HTMLcharset");
	attrs.add("iwtUser-locale");

	p.loadAttributes(attrs);
    }

    /**
     * Logs out of the <code>AuthD</code> session associated with this
     * <code>AuthRequest</code> object.
     */
    public void logout() 
	{
        // Performs the same two steps as destroy, with the same need for a non-null sid.
        ad.destroySession(sid);
        removeSessionFromHash(sid);
    }

    /**
     * Returns true if new session
     */
    private static boolean newSessionArgExists(Hashtable reqParameters) {
	  // Only the exact, case-sensitive value "newsession" of "arg" requests a fresh session;
	  // "NewSession" does not.
	  boolean  newSession= false;
	  String createNewSession= null;
	
	if (reqParameters != null)
	    createNewSession = getParameterValue("arg", reqParameters);
	
	if (AuthD.debug.debugEnabled())
	    AuthD.getAuth().debug.message("AuthRequest: newsession arg : "+createNewSession);
	    if ((createNewSession != null )
		&&(createNewSession.equals("newsession")))
	    {
		newSession = true;
	    }
	return newSession;	
    }

    /**
     * Sets persistentCookieOn from the iPSPCookie parameter, if given
     */
    private void persistentCookieArgExists(Hashtable reqParameters) {
	   
      // "yes" in any case turns the persistent cookie on and any other non-empty value turns it
      // off; an absent or empty parameter leaves the previous setting.
      String p_OnOrOff=null;

      if (reqParameters != null)
	    p_OnOrOff= getParameterValue("iPSPCookie", reqParameters);
      if (AuthD.debug.debugEnabled())
       	    AuthD.debug.message("AuthRequest: iPSPCookie arg : "+p_OnOrOff);

      if ((p_OnOrOff!=null) && (!p_OnOrOff.equals("")))
      {
      	    if (p_OnOrOff.equalsIgnoreCase("yes"))
            	persistentCookieOn=true;
	    else 
		persistentCookieOn = false;
      }
    }    
    /**
     * Logs the cookies of the HTTP request
     */
    public void printCookies() {

        int i = 0;
        
        // Logs each received cookie's name and value; a request without cookies logs one line.
        Cookie[] c = req.getCookies();
        if (c == null) {
            AuthD.debug.message("No Cookie in header");
            return;
        }
        for (i = 0; i < c.length; i++) {
            AuthD.debug.message("Received Cookie:" +
			c[i].getName() + " = "+ c[i].getValue());
        }
    }

    /**
     * Reactivates the session associated with this request.
     */
    public void reactivate() 
	{
	// Requires a session, as activate does.
	sess.reactivate();
	    AuthD.debug.message("Reactivate session: "+sess.toString());
    }
    /**
     * Static so getAuthRequest-independent callers can unregister a session by its ID alone.
     */
    public static void removeSessionFromHash(SessionID sid) 
	{
		requestHash.remove(sid);	
    }

    /**
     * Sets this request to be tagged as an admin request
     */
    public void setAdmin() 
	{
        isAdmin = true;
    }

	/**
	 * Sets the list of authenticators
	 */
	public void setAuthenticators()
	{
		// Runs every module in AuthD's global list through authModuleSupported and appends the
		// supported ones.
		Enumeration eAuthModules = ad.getAuthenticators();

		while(eAuthModules.hasMoreElements())
		{
	    	String authModuleString = (String)eAuthModules.nextElement();

	    	if(authModuleSupported(authModuleString))
	    	{
			   // add the modules to Vector
	           requestAuthenticators.add(authModuleString);
               AuthD.debug.message("  ->"+authModuleString);
			}
		}
	}

    /**
     * Sets the default URL to go to
     */
    private static void setDefaultURL(AuthRequest thisRequest) 
	{
        
	String authRedirectURL = null;
    
	// Admin and application requests never take a redirect target from "goto".
	if ((thisRequest.isAdmin) || (thisRequest.isApp()))
	    return;
    
        if (thisRequest.reqParameters != null)
	    authRedirectURL = (String) thisRequest.reqParameters.get("goto");
    
        // Only a non-empty "goto" replaces redirectURL; otherwise any earlier value stays.
        if ((authRedirectURL != null) && (!authRedirectURL.equals("")))
	    thisRequest.redirectURL = authRedirectURL;
    }    

    public void setParamHash(Hashtable reqParam) 
	{
        // A null table keeps the current parameters instead of clearing them.
        if (reqParam != null) 
        {
            reqParameters = (Hashtable) reqParam.clone();
        }
	}    

    /**
     * Set specific attributes from the user profile.
     */
    void setUserAttributes(Profile p) throws ProfileException
    {
	Enumeration authProperty;
	// The numeric session attributes go through Integer.parseInt, so a missing or non-numeric
	// value throws NumberFormatException out of this method.
	loadUserAttributes(p);

	maxSession = Integer.parseInt(p.getAttributeString(
			"iwtSession-maxSessionTime"));
        
	authProperty = p.getAttribute("iwtUser-authModules");
        AuthD.debug.message("userAuthenticators");
	// The user's own module list replaces whatever getDomainProfile put there.
	userAuthenticators.clear();
	while (authProperty.hasMoreElements())
	{
	    String authString = (String) authProperty.nextElement();
	    if(authModuleSupported(authString))
	    {
		// add the modules to module list
	        userAuthenticators.add(authString);
                AuthD.debug.message("  ->" + authString);
	    }
	}

	idleTime = Integer.parseInt(p.getAttributeString("iwtSession-maxIdleTime"));
	cacheTime = Integer.parseInt(p.getAttributeString("iwtSession-maxCachingTime"));

        // The user's URL always overwrites defaultURL, even when the attribute is absent.
        defaultURL=p.getAttributeString("iwtUser-defaultURL");
	
	// loginState can only move to false here; nothing in this class sets it back to true.
	if(p.getAttributeString("iwtUser-loginState").equals("disabled"))
	    loginState=false;
	// The charset is chosen before locale is updated, both from the user profile.
	charset = getUserCharSet(p);
	if (AuthD.debug.debugEnabled())
		AuthD.debug.message("setUserAttributes:getUserCharSet : charset : "+charset);
	locale = p.getAttributeString("iwtUser-locale");
	
        AuthD.debug.message("  idle->"+idleTime);
	AuthD.debug.message("  cache->"+cacheTime);
	AuthD.debug.message("  max->"+maxSession);
	AuthD.debug.message("  defaulturl->"+defaultURL);
	AuthD.debug.message("  userLoginEnabled->"+loginState);
	AuthD.debug.message("  charset->"+charset);
	AuthD.debug.message("  locale->"+locale);
    }

    /**
     * Issues the load-balancer cookie with AuthD's configured value on the same domains and path
     * as the session cookie. A negative sessionTime, as passed by createSession, skips setMaxAge
     * so the cookie lasts for the browser session. A null cookie name disables the cookie
     * entirely.
     */
    void setlbCookie(int sessionTime) 
    {
	    
	if ( ad.getlbCookieName() == null )
	{
	    	// if lbcookie name is not set, then no
	    	// lbcookie has to be set as well.
	    	return;
		}
	
	String[] cookieDomains = ad.getCookieDomains();
	Cookie c;
      		
	if( cookieDomains.length != 0 ) 
	{
		for( int i = 0; i < cookieDomains.length; i++ ) 
		{
			c = new Cookie( ad.getlbCookieName(), ad.getlbCookieValue());

	    	if( setCookieDomain )
		{
		     	c.setDomain( cookieDomains[i] );
		}

	    	c.setPath( "/" );
	    	if( sessionTime >= 0 )
			{
				c.setMaxAge(sessionTime);
			}
			res.addCookie( c );
		}
    	} 
	else
	{
        	c = new Cookie( ad.getlbCookieName(), ad.getlbCookieValue() );
        	c.setPath( "/" );
			if( sessionTime >= 0 )
			{
				c.setMaxAge(sessionTime);
			}    

	    	res.addCookie( c );
		}
    }
}
