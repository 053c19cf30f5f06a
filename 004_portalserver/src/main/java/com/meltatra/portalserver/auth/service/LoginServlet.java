/*
 * Runs the portal's login flow over HTTP: doGet and doPost both lock on the session id and hand
 * off to doGetPost. doGetPost first sets up the shared AuthD daemon, then builds an AuthRequest
 * from the request and its parameters. It then works through logout, timeout and domain checks,
 * picks an authentication module from the path or a persistent cookie, and runs that module's
 * executeLogin. On success it fills in and activates the Session and may write a new persistent
 * cookie. Every reply goes out through returnFile templates, StreamSubstituter menus, sendRedirect
 * or sendError. On a path that ends the attempt, the AuthRequest is destroyed before returning.
 */
package com.meltatra.portalserver.auth.service;

import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileAdmin;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.share.SessionEncodeURL;
import com.meltatra.portalserver.util.Password;
import com.meltatra.portalserver.util.SystemProperties;
import com.meltatra.portalserver.util.UnicodeInputStreamReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class LoginServlet extends HttpServlet {
    /**
     * Set from AuthD.getAuth() at the start of every doGetPost call; the helper methods below read
     * it, so they must only run after that assignment.
     */
    private AuthD ad; 
    /**
     * Separates the six fields of a decoded persistent cookie value. The same delimiter is used
     * both to parse incoming cookies and to build the one written after login.
     */
    private final  String  PCookieDelimiter = "%";
    /**
     * Marker value for a cleared persistent cookie. Its Password.encode form is sent with max age
     * 0, and an incoming cookie equal to that encoded form is treated as having no cookie.
     */
    private final  String  invalidatePCookie = "inPersistentCookie";
  
    private static final String sccsID =
        "@(#)LoginServlet.java\t1.63 99/10/11 Example Vendor";
    /**
     * Lock object for the first-time AuthD setup, filled lazily by classLiteral the first time
     * doGetPost sees AuthD uninitialized.
     */
    static Class authDClass = null;
   
    /**
     * Returns true when the requested module must not be used. That happens when it is
     * unsupported, when the user-profile lookup throws, when chaining expects a different module,
     * or when the module is neither in the allowed list nor non-interactive.
     */
    boolean authModuleDenied(AuthRequest sReq) {
      
	boolean denied = false; 
	String aName = sReq.auth.getName();

	// Keeps only the part after the last dot, so an authenticator name such as "a.b.Ldap" is
	// compared as "Ldap"; a name without a dot is used unchanged.
	int index = aName.lastIndexOf('.');
	if (index > -1) aName = aName.substring(++index,aName.length());
	
	if (!sReq.authModuleSupported(aName)) {
	    if (AuthD.debug.debugEnabled()) {
		AuthD.debug.message("Not supported returning false..");
	    }
	    return true;
	}
	
	/*
	 * Collect the modules allowed by the user profile, falling back
	 * to those of the domain.
	 */
	Profile up = null;
	Vector availMethods = new Vector();
	String aType = sReq.authScheme;
	
	// Only when the scheme flag is the string "true" does the user's profile attribute
	// iwtUser-authModules supply the allowed list; any exception while reading it denies the
	// module.
	if ( aType.equals ("true") ) {
	    try {
		if ((up = sReq.getUserProfile(sReq.promptUserName))!=null) {
		    Enumeration aEnum = up.getAttribute("iwtUser-authModules");
		    while (aEnum.hasMoreElements()) {
			if (sReq.authModuleSupported(aName)) {
			    availMethods.add((String) aEnum.nextElement());
			}
		    }
		}
	    }
	    catch (Exception e) {
		return true;
	    }
	}	
	
	// When the user list is empty or not used, the domain's authenticators are allowed, and if the
	// domain has none the server-wide list is used instead.
	if (availMethods.size() == 0) {
	    Enumeration domEnum ;
	    if ((domEnum = sReq.getDomainAuthenticators()) == null)
		domEnum = sReq.getAuthenticators();
	       
	    while (domEnum.hasMoreElements())
		availMethods.add((String) domEnum.nextElement());
	}
	// While chaining is under way, only the module named as the current chain step is accepted,
	// whatever the allowed lists say.
	if (sReq.isChaining() && sReq.currentChainingModule !=null) { 
    	    denied = !(sReq.currentChainingModule.equals(aName));
	}
	else if (!availMethods.contains(aName) && !sReq.nonInteractiveModules.contains(aName)) {
	    denied = true;
	}
	return denied;
    }
  
    /**
     * Sends the browser on after a successful login. Admin logins go to the requested goto URL and
     * clear the admin flag; other logins go to redirectURL when one is set, otherwise to
     * defaultURL. Both targets pass through encodeURL.
     */
    void authRedirect(AuthRequest sReq) throws IOException {
	AuthD.debug.message("in authRedirect : ");

	String rd = null;
	if (sReq.isAdmin) {
	    rd = sReq.encodeURL(sReq.requestGoto);
	    if(AuthD.debug.debugEnabled()){
	        AuthD.debug.message("admin redirect" + sReq.requestGoto); 
	        AuthD.debug.message("sendRedirect(request.requestGoto) : " + rd);
	    }
	    sendRedirect(sReq, rd);
	    // Reset after the redirect so a later request on the same AuthRequest is not treated as
	    // admin again.
	    sReq.isAdmin = false;
	} else {
	    String target = sReq.defaultURL;
	    if (sReq.redirectURL != null)
		target = sReq.redirectURL;

	    rd = sReq.encodeURL(target);
	    if(AuthD.debug.debugEnabled()){
		AuthD.debug.message("request.defaultURL : " + sReq.defaultURL);
		AuthD.debug.message("Active session redirect from profile: " + target);

		AuthD.debug.message("getSidFromURL method reading the cache... " + SessionEncodeURL.getSidFromURL(rd));
	    }
	    sendRedirect(sReq, rd);
	}
    }

    /**
     * Loads a class by name and turns a ClassNotFoundException into a NoClassDefFoundError, so
     * callers need no checked-exception handling.
     */
    static Class classLiteral(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
    }

    /**
     * Writes the module-selection page. Each supported module gets one row made from
     * login_menu_modules.html. The collected rows are then placed into login_menu.html under the
     * key "rows" and written to the response.
     */
    void displayAuthMenu(AuthRequest sReq) throws IOException,AuthException {

	File inputFile = new File(sReq.getFileName("login_menu.html"));
	File moduleMenuFile = new File(sReq.getFileName("login_menu_modules.html"));

	/* Error cannot open file */
	if(!inputFile.canRead()) {
	    AuthD.debug.message("Error cannot open file " + inputFile);
	    return;
	}

	if(ad.getAuthenticatorCount() < 1) 
	    throw new AuthException("Error: " +
				    "no authenticators configured");

	/* set up the print stream for the html doc */
	String url  = sReq.req.getServletPath();
	StringWriter strWriter = new StringWriter();
	PrintWriter tmpWriter = new PrintWriter(strWriter);

	Enumeration authenticators = null;

	// A list is used only when it has more than one entry: user modules first, when the scheme
	// flag is "true", then the domain's, then the server's. If none has more than one, an
	// AuthException is thrown.
	if (sReq.authScheme.equals("true")) {
	    if (sReq.getUserAuthenticatorCount() > 1)
		authenticators = sReq.getUserAuthenticators();
	}
	if (authenticators == null) {
	    if (sReq.getDomainAuthenticatorCount() > 1)
		authenticators = sReq.getDomainAuthenticators();
	}
	if (authenticators == null) {
	    if (sReq.getAuthenticatorCount() > 1)
		authenticators = sReq.getAuthenticators();
            
	    if (authenticators == null) { 
		throw new AuthException("Error: no authenticators configured");
	    }
	}

	String moduleName = null;
	StreamSubstituter moduleSub = new StreamSubstituter();
	while(authenticators.hasMoreElements()) {
	    moduleName = (String) authenticators.nextElement();

	    if (sReq.authModuleSupported(moduleName)) {
		// Each row links to the servlet path plus the module name, for example "/login/ldap" when
		// the servlet path is "/login", rewritten by encodeURL.
		String query_string = url + "/" + moduleName;
		String modified_query_string = sReq.encodeURL(query_string);
		if(AuthD.debug.debugEnabled())
		    AuthD.debug.message("Rewritten URL is ." + modified_query_string);
		moduleSub.define("XXauthLinkXX",modified_query_string);
		moduleSub.define("XauthModuleX",moduleName);
		moduleSub.define("XauthModuleNameX",
				 moduleName + " " + sReq.bundle.getString("Authentication"));
		// Every row is rendered into the in-memory writer, not the response, so the content type
		// can still be set before the real output starts.
		moduleSub.filter(moduleMenuFile, tmpWriter);
	    }
	}

	tmpWriter.close();

	/* set content type */
	sReq.res.setContentType(sReq.contentType + "; charset=" 
				+ sReq.charset);

        PrintWriter writer = null;
        writer = sReq.getPrintWriter();
	

	// The rows collected in strWriter become the "rows" substitution for the outer page, which
	// goes to the response writer.
	moduleSub.define("rows",strWriter.toString());
	moduleSub.filter(inputFile, writer);
        writer.close();
    }

    /**
     * Sends the static login_prompt.html page, where the user identifies themself before a module
     * is chosen.
     */
    void displayPromptMenu(AuthRequest sReq) {

        /* Open file login_prompt.html */
        returnFile(sReq.getFileName("login_prompt.html"), sReq);
    }

 public void doGet(HttpServletRequest req,
		      HttpServletResponse response)
       throws ServletException, IOException {  
       // Requests for the same session are serialized by sessionLock, so two of them never run
       // doGetPost on the same AuthRequest at once.
       synchronized (sessionLock(req)) {
	   doGetPost(req,response);
       }
   }

    /** The requests of one session run one at a time: they share its AuthRequest. */
    private static Object sessionLock(HttpServletRequest req) {
	String sid = new SessionID(req).toString();
	// intern() makes equal session-id strings the same object, so they lock on one monitor. An id
	// of "@" gets a new Object each time, so such requests are not serialized with one another.
	return sid.equals("@") ? new Object() : sid.intern();
    }
   
 


    private void doGetPost(HttpServletRequest req,
			   HttpServletResponse response)
            throws ServletException, IOException {  
       
       boolean found_our_cookie = false;
       String username = null;
       String usernameStr = null; 
       
       // First-time setup. The class lock lets only one thread mark AuthD as initializing; any
       // request that arrives meanwhile gets 503 and returns.
       if (!AuthD.isInitialized())
       {
	 synchronized (authDClass != null? authDClass:
		       (authDClass = classLiteral("com.meltatra.portalserver.auth.service.AuthD"))) {
	   if (AuthD.isInitializing()){
	     // Service not available (temporarily)
	     response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
	     return;
	   }
	   AuthD.setInitializing(true);
	 }
	 
        
        // Setup completes outside the lock: getAuth is called, then the flags change from
        // initializing to initialized.
        ad = AuthD.getAuth();
        AuthD.setInitialized(true);
        AuthD.setInitializing(false);
       } else {
         ad = AuthD.getAuth();
       }
       
       // Builds or looks up the per-session AuthRequest from the request, the response and the
       // parameter table from getRequestParameters.
       AuthRequest sReq = AuthRequest.getAuthRequest(req,response,
				    getRequestParameters(req));

       if(AuthD.debug.debugEnabled()){
	   AuthD.debug.message("URI-> " + req.getRequestURI());
	   AuthD.debug.message("Port-> " + req.getServerPort());
	   AuthD.debug.message("URL-> " + HttpUtils.getRequestURL(req).toString());
	   AuthD.debug.message("QueryString -> " + req.getQueryString());
	   AuthD.debug.message("getPathInfo -> " + req.getPathInfo());
       }
       
       sReq.res.setHeader("Pragma", "no-cache"); 
       sReq.res.setHeader("Expires", "Mon, 01 Jan 1990 12:00:00 GMT");

       // addHeader rather than setHeader, so all three Cache-control values are sent instead of
       // the last one replacing the others.
       sReq.res.addHeader("Cache-control", "no-cache");
       sReq.res.addHeader("Cache-control", "must-revalidate");
       sReq.res.addHeader("Cache-control", "max-age=0");
       
       sReq.printCookies();
       
       // Cookie support is only recorded when client detection is enabled and a test cookie was
       // set; otherwise cookieSupported keeps its earlier value.
       if( ad.clientDetectionEnabled ) {
          // check for cookie
          if ( sReq.cookieSet ){
              if ( sReq.checkForCookies()) {
                  sReq.cookieSupported=true;
              } else {
                sReq.cookieSupported=false;
              }
           }
       }
       
       /* is a 'domain' provided ? */
       if(sReq.domain == null || sReq.domain.equals("")) {
	 
	 AuthD.debug.message("Domain is null");
	 
	 try {                                             
	   if(sReq.req.getMethod().equalsIgnoreCase("GET") && 
	      sReq.req.getServletPath().toLowerCase().indexOf("/login") == -1) {
	     SessionID sessID = new SessionID(sReq.req);             
	     String target_server_url_string = 
	       sessID.getSessionServerProtocol()+"://"+ 
	       sessID.getSessionServer()+":"+sessID.getSessionServerPort();
	     String current_server_url_string = 
	       SystemProperties.get("ips.server.protocol")+"://"      +  
	       SystemProperties.get("ips.server.host")+":"   +  
	       SystemProperties.get("ips.server.port");       
	     
	     if(!current_server_url_string.equals(target_server_url_string)){    
	       String rd = target_server_url_string + sReq.req.getRequestURI() + 
		 "?" + sReq.req.getQueryString();
	       rd = sReq.encodeURL(rd);
	       if(AuthD.debug.debugEnabled()){
	         AuthD.debug.message("redirecting to: " + 
				     target_server_url_string + sReq.req.getRequestURI()+
				     "?"+sReq.req.getQueryString());
		 AuthD.debug.message("redirectURL" + rd);
	       }
	       sendRedirect(sReq,rd);
	       sReq.destroy();
	       return;
	     }
	   }
	 } catch (Exception e) { }	
	 
	 /* no domain provided means no valid authentication will take
	  * place, end of the line for this patron
	  */
	 
	 returnFile(sReq.getFileName("invalid_domain.html"), sReq);
	 ad.logIt(ad.bundle.getString("noMatchDomainURL"));
	 sReq.destroy();
	 return;
       }
       
       
       // logoutSession has already written its reply or redirect whenever it returns true, so only
       // cleanup is left here.
       if(logoutSession(sReq)) {
           sReq.destroy();
           return;
       }
            
       /* check for session time out */
       if(sessionTimedOut(sReq)) {
           returnFile(sReq.getFileName("session_timeout.html"), sReq);
           sReq.destroy();
           return;
       }
	
       /* Check if domain profile exists & a profile object returned */
       try {
           // On the first request a session is created and the domain profile is fetched. A
           // missing domain throws AuthException, which leads to the invalid_domain page.
           if( sReq.getSession() == null ) { 
	        // if it's the first time we need to create a session
                 sReq.createSession();
		 
                 /* check if domain exists */
                 sReq.getDomainProfile();
	   } else { 
           	AuthD.debug.message("Session state " +
           	sReq.getSession().getState() );
	   }
	   
            /* Move the 'module' name to request for all methods 
             * to handle it.
             */
	       
	     getAuthenticator(sReq);
	     AuthD.debug.message("The authMethName = " + sReq.authMethName);
         }
         catch (AuthException e) { 
	     AuthD.debug.error("LoginServlet:", e);
             returnFile(sReq.getFileName("invalid_domain.html"), sReq);
             sReq.destroy();
             return;
        }

	 
			  	 
       /* perform some type of authentication. May or may not be persistent
        * cookie driven. If persistentCookie driven and it's optional and it's
        * invalid or missing, then perform the default authentication method
        * or if configured, menu screen..
        */ 
       
       // state 0: no valid session yet
       if( sReq.getSession().getState() == 0 || 
	   sReq.reactivating) {
	    
	   /* No session state or invalid session state means anyone can login
	    * Check if persistent cookie exists
	    */
	    
	    if (sReq.persistentCookieMode) {
		      found_our_cookie = false;
		      Cookie cookie;
		      Cookie [] cookies = sReq.req.getCookies();
		      // Array.getLength gives the array length; a null cookie array is treated as zero
		      // cookies, so the loop is skipped.
		      int cookiesLen = (cookies == null) ? 0 : Array.getLength(cookies);
		      /* check for our cookie */
		      String cookieName2 = null;
		      String cookieValue = null;
		      String cookieValue2 = null;
		      String decodedCookie = null;
		      String  maxSessionTimeStr;
		      String  idleTimeStr;
		      String  cacheTimeStr;
		      String PCdelimiter = PCookieDelimiter;

		      int    maxSessionTime = 0;
		      int    idleTime = 0;
		      int    cacheTime = 0;
		      String authMeth = null;
		      String domainStr = null;


		      if (cookiesLen > 0) {
			   String pCookieName = ad.getPersistentCookieName();

			   for ( int i = 0; i < cookiesLen; i++) { //look for persistentCookie
			       cookie = cookies[i];	       			  
			       cookieName2 = cookie.getName();
			       cookieValue = cookie.getValue();
			       AuthD.debug.message("cookie: "+cookieName2+" = "+cookieValue);
			       AuthD.debug.message("cookie = pCookieName ("+pCookieName+") = "+
						   cookie.getName().equals(pCookieName));


			       if (cookie.getName().equals(pCookieName)) {
	     			   // An empty value, or the encoded clear marker, counts as no cookie.
	     			   if ( cookieValue != null && !cookieValue.equals("") && 
				   !cookieValue.equals(Password.encode(invalidatePCookie))) {

				       // The decoded value must hold six delimiter-separated fields: user, domain,
				       // method, max session, idle and cache times. For example,
				       // "u1%d1%ldap%120%30%3" yields user "u1", domain "d1", method "ldap", and
				       // times 120, 30 and 3.
				       cookieValue2 = Password.decode(cookieValue);//password decode
				       decodedCookie = cookieValue2;
				       AuthD.debug.message("decoded cookie = '"+cookieValue2+"'");
					
				       int	sessionIndex = cookieValue2.indexOf(PCdelimiter);

				       // A value with a missing delimiter at any step is treated as malformed. The
				       // client is sent the cleared cookie with max age 0, the load-balancer
				       // cookie is cleared, and found_our_cookie stays false.
				       if (sessionIndex == -1) {
					   found_our_cookie = false;
					   String clearPCookie = ad.getPersistentCookieName();
					   Cookie cookie2 = new Cookie(clearPCookie, invalidatePCookie);
					   cookie2.setMaxAge(0);
					   AuthD.debug.message("Domain cookie format error: "+cookieValue);
					   sReq.addResponsePCookie(Password.encode(invalidatePCookie),0);
					   sReq.clearlbCookie();
				       } else {
					   usernameStr=cookieValue2.substring(0,sessionIndex);
					   cookieValue2 = cookieValue2.substring(sessionIndex+1);
					   int	maxSessionIndex = cookieValue2.indexOf(PCdelimiter);

					   if (maxSessionIndex == -1) {
					       found_our_cookie = false;
					       String clearPCookie = ad.getPersistentCookieName();
					       Cookie cookie2 = new Cookie(clearPCookie, invalidatePCookie);
					       cookie2.setMaxAge(0);
					       AuthD.debug.message("username cookie format error: "+cookieValue);
					       sReq.addResponsePCookie(Password.encode(invalidatePCookie),0);
					       sReq.clearlbCookie();
					   }else {
					       domainStr=cookieValue2.substring(0,maxSessionIndex);
					       cookieValue2 = cookieValue2.substring(maxSessionIndex+1);
					       int	authMethodIndex = cookieValue2.indexOf(PCdelimiter);

					       if (authMethodIndex == -1) {
						   found_our_cookie = false;
						   String clearPCookie = ad.getPersistentCookieName();
						   Cookie cookie2 = new Cookie(clearPCookie, invalidatePCookie);
						   cookie2.setMaxAge(0);
						   AuthD.debug.message("AuthMethod cookie format error: "+cookieValue);
						   sReq.addResponsePCookie(Password.encode(invalidatePCookie),0);
						   sReq.clearlbCookie();
					       } else {
						   authMeth = cookieValue2.substring(0,authMethodIndex);
						   cookieValue2 = cookieValue2.substring(authMethodIndex+1);
						   int	idletimeIndex = cookieValue2.indexOf(PCdelimiter);
					      
						   if (idletimeIndex == -1) {
						       found_our_cookie = false;
						       String clearPCookie = ad.getPersistentCookieName();
						       Cookie cookie2 = new Cookie(clearPCookie, invalidatePCookie);
						       cookie2.setMaxAge(0);
						       AuthD.debug.message("MaxSess cookie format error: "+cookieValue);
						       sReq.addResponsePCookie(Password.encode(invalidatePCookie),0);
						       sReq.clearlbCookie();
						   } else {
						       maxSessionTimeStr=cookieValue2.substring(0,idletimeIndex);
						       // Integer.parseInt throws NumberFormatException for a non-numeric
						       // field; this parsing sits outside the try block that starts
						       // further down, so doGetPost does not catch it.
						       maxSessionTime = Integer.parseInt(maxSessionTimeStr);
						       cookieValue2 = cookieValue2.substring(idletimeIndex+1);
						       int cachetimeIndex = cookieValue2.indexOf(PCdelimiter);
						      
						       if (cachetimeIndex == -1) {
							   found_our_cookie = false;
							   String clearPCookie = ad.getPersistentCookieName();
							   Cookie cookie2 = new Cookie(clearPCookie, invalidatePCookie);
							   cookie2.setMaxAge(0);
							   AuthD.debug.message("MaxSess cookie format error: "+cookieValue);
							   sReq.addResponsePCookie(Password.encode(invalidatePCookie),0);
							   sReq.clearlbCookie();
						       } else {
							   idleTimeStr=cookieValue2.substring(0,cachetimeIndex);
							   idleTime = Integer.parseInt(idleTimeStr);
							   cookieValue2 = cookieValue2.substring(cachetimeIndex+1);
							   // The cache time is whatever follows the fifth delimiter, so any
							   // further delimiters end up inside this field and make the parse
							   // fail.
							   cacheTimeStr=cookieValue2;
							   cacheTime = Integer.parseInt(cacheTimeStr);

							   AuthD.debug.message("found cookie " + ad.getPersistentCookieName() + ": value='" + decodedCookie + "', MaxAge="  + cookie.getMaxAge());
							   AuthD.debug.message("username='" + usernameStr + "'; domain='" + domainStr + "'; authMethod='" + authMeth + "'; maxSession='" + maxSessionTime + "'; idleTime='" + idleTime + "'; cacheTime='" + cacheTime  + "'");
							   found_our_cookie = true;
				                           // The cookie's domain replaces the requested domain for
				                           // the rest of the request.
				                           if ( ! sReq.domain.equals(domainStr)) {
								AuthD.debug.message("PCookieDomain != requested domain");
								sReq.domain = domainStr;

			   				   }


							   // The module named in the cookie becomes the one to run. If the
							   // server does not know the name, the cookie is cleared as if it
							   // were malformed.
							   sReq.auth = ad.getAuthenticatorForName(authMeth);
							   sReq.authMethName = authMeth;	    
							   AuthD.debug.message("pcookie authclass = " + sReq.auth);
							   if(sReq.auth == null){
							       found_our_cookie = false;
							       String clearPCookie = ad.getPersistentCookieName();
							       Cookie cookie2 = new Cookie(clearPCookie, invalidatePCookie);
							       cookie2.setMaxAge(0);
							       AuthD.debug.message("Clear Cookie: "+clearPCookie);
							       sReq.addResponsePCookie(Password.encode(invalidatePCookie),0);
							       sReq.clearlbCookie();
							   }
						       }
						   }
					       }
					   }
				       }
				   } else {
				       found_our_cookie = false;
				   }
			       }
			   }
		       }
		       
		  if (found_our_cookie) {
		      // A well-formed cookie still needs the named user to exist in the named domain;
		      // otherwise the cookie is cleared and invalidPCookieUserid.html is returned.
		      if(!ProfileAdmin.isUserExists(AuthD.getAuthSession(),domainStr,usernameStr)){
			  AuthD.debug.message("PersistentCookie username doesn't exist in Domain");
			  sReq.addResponsePCookie(Password.encode(invalidatePCookie),0);
			  sReq.clearlbCookie();
			  returnFile(sReq.getFileName("invalidPCookieUserid.html"), sReq);
			  sReq.destroy();
			  return;
		      }
		  }
	    }
	       
       /* if there's a cookie, this servlet will treat it as a valid login for better or worse
	* if there's a partial (scheme=true) authentication pending, then it gets considered before
	* anything else
	*/
	       
	AuthD.debug.message("PC: found_our_cookie="+found_our_cookie+
			      ", request.auth="+
			      sReq.auth);
	try {	
	    // With the "true" scheme and no module chosen yet, state 2 shows the module menu and any
	    // other state shows the prompt page and sets state 1. The return leaves the session alive
	    // for the user's next request.
	    if( !found_our_cookie && sReq.authScheme.equals("true") && sReq.auth == null) {
		// state 2: menu, state 1: prompt form
		if( sReq.authSchemeState == 2) {
		    displayAuthMenu(sReq);
		}
		else {
		    displayPromptMenu(sReq);
		    sReq.authSchemeState = 1;
		}
		
		return;
	    }
	    
	    else if(!found_our_cookie && sReq.auth == null) { 
		// display auth menu if not located using cookie
		AuthD.debug.message("PC: displaying Auth Menu");
		// Without a cookie or a chosen module, the user is asked to pick one from the menu.
		displayAuthMenu(sReq);
		return; 
	    }
	

	      AuthD.debug.message("PC: after displayAuthMenu");
	    
	    // The permission check is skipped for cookie logins and app logins. Admin logins are only
	    // checked for support of the configured admin module.
	    if(!found_our_cookie && !sReq.isAdmin() && !sReq.isApp() && authModuleDenied(sReq)) {
		returnFile(sReq.getFileName("module_denied.html"), sReq);
		sReq.destroy();
		return;
	    }
            else if(sReq.isAdmin() && !sReq.authModuleSupported(sReq.adminAuthName)) { 
		returnFile(sReq.getFileName("module_denied.html"), sReq);
		sReq.destroy();
		return;
	    }
 	
	    try {
		// The module needs a worker class before it can run; if that fails, noLoginWorker.html is
		// sent and the session is kept.
		sReq.auth.setWorkerClass(sReq);
	    } catch (LoginException le) { 
		AuthD.debug.error( "Error getting Login Worker Class: ",le );
		returnFile(sReq.getFileName("noLoginWorker.html"), sReq);
		return;
	    }
	
	    /* Execute login mechanism */

	    AuthD.debug.message("PC: before executeLogin, found_our_cookie = "+ 
				    found_our_cookie + ", usernameStr = "+ 
				    usernameStr);
	    
    	    // executeLogin gets the cookie flag and the cookie user name, so a cookie login can be
    	    // completed for that user. It returns a token naming the user, or null while more
    	    // steps are needed.
    	    String result = sReq.auth.executeLogin(sReq, found_our_cookie, usernameStr );
	    AuthD.debug.message( "PC: after executeLogin, token=" +
				 result);
	   
	    /* if result is null, in progress not an error condition */
	    if(result ==  null) {
		AuthD.debug.message("Auth method returned in progress: next page");
		return;
	    }
		 
	  // When chaining, each successful step removes the next module from the chain list and
	  // redirects to the servlet path plus that module, with the domain as a query parameter.
	  // Login finishes only once the list is empty.
	  if(!found_our_cookie && sReq.isChaining() && !sReq.isAdmin() && !sReq.isApp()) {
	        Vector chainingAuthenticators =  sReq.getChainingModules();
	        if (chainingAuthenticators.size() != 0) {
	            sReq.currentChainingModule =
				    (String) chainingAuthenticators.remove(0);
	            String rd = sReq.encodeURL(req.getServletPath()
				+ "/" + sReq.currentChainingModule+
				"?domain="+sReq.domain);
		    if(AuthD.debug.debugEnabled()){
                       AuthD.debug.message("res.sendRedirect(rd) : " + rd);
		    }
		    sendRedirect(sReq, rd);
     	            return;
                }
            }

	    // The tokens "authentication" and, except for app clients, anything starting with
	    // "gateway" are refused unless the login came from a persistent cookie.
	    if( !found_our_cookie && ( result.equals("authentication") || (result.startsWith("gateway") && !sReq.isApp()) ) ) {
                /* Disallow these userids */
	        AuthD.debug.message("Restricted userid terminating session");
	        sReq.destroy();
	        sendError(sReq, sReq.bundle.getString("restricted"));
	        return;
	    }

	    if( sReq.reactivating ) { // else is a new session
	    	sReq.reactivating = false;

		// On reactivation, a different user replaces the old session with a new one, while the
		// same user keeps the session and reactivates it.
		if ( !sReq.getSession().getClientID().equals(result)) {
                   	   sReq.destroy();

                           /* Create a new session */
                   	   sReq.createSession();
        	} else {
         		/* Reactivate existing session (remove from cache) */
         		sReq.reactivate();
       		}

            } else {
		// A bare "gateway" token gets the gateway name appended, for example "gateway-gw1" when gw
		// is "gw1".
		if( result.equals("gateway")) { 
		    result = new StringBuffer(result).append("-").append(sReq.gw).toString();	
		}
		/* Is a profile defined for this userid */
		Profile p = sReq.getUserProfile(result);
                if(p == null ) {
        	    /* Userid mapped to gate does not have a profile and
		     * profile autocreation is not allowed
           	     */
		    if((!sReq.createUserProfile(result))) {
		        if (sReq.persistentCookieMode && !sReq.isAdmin() &&
				!sReq.isApp()) {
			    sReq.addResponsePCookie(Password.encode(invalidatePCookie),0);
			    sReq.clearlbCookie();
		        }
			returnFile(sReq.getFileName("login_denied.html"), sReq);
			sReq.destroy();
			return;
		    }
		}
		// loginState false means logins are disabled for this request; the denial is logged with
		// the client id and domain.
		if( !sReq.loginState) {
			/* Logins are disabled */
		    returnFile(sReq.getFileName("login_denied.html"), sReq);
		    ad.logIt( ad.bundle.getString("userLoginDisabled") +
				sReq.getSession().getClientID() + " "+
				ad.bundle.getString("UserDomain")+" "+
				sReq.domain);
		    sReq.destroy();
		    return;
		}
		AuthD.debug.message(
		       "request.getSession = "+sReq.getSession());
		AuthD.debug.message("request token = "+result);

		// Gateway tokens make sessions of type 1 that never expire. Other logins take the client
		// id and session limits from the request and get type 0.
		if( result.startsWith("gateway") ) {
            	    sReq.getSession().setClientID(result);
                    sReq.getSession().setExpire(false); // never expire
                    sReq.getSession().setType(1);
        	} else {
		    AuthD.debug.message("request: in putProperty stuff");
		    sReq.getSession().putProperty("WT.gateway", sReq.gw);
		    sReq.getSession().setClientID(sReq.userId);
		    sReq.getSession().setMaxSessionTime(sReq.maxSession);
		    sReq.getSession().setMaxIdleTime(sReq.idleTime); 
		    sReq.getSession().setMaxCachingTime(sReq.cacheTime); 
		}
		AuthD.debug.message(
		       "request: in other putProperty stuff, domain = "+sReq.domain);
		sReq.getSession().setClientDomain(sReq.domain);
		AuthD.debug.message("request: other putProperty stuff, setType");
		if( !result.startsWith("gateway") ) sReq.getSession().setType(0);
		AuthD.debug.message(
		       "request: other putProperty stuff, client = "+sReq.client);
		sReq.getSession().putProperty("WT.client", sReq.client);
		AuthD.debug.message(
		       "request: other putProperty stuff, authLevel = "+sReq.authLevel);
		// The numeric authentication level is stored as a string, because session properties are
		// written here as strings.
		sReq.getSession().putProperty("iwtSession-authLevel", Integer.toString(sReq.authLevel));
		AuthD.debug.message(
		       "request: other putProperty stuff, authMethName = "+sReq.authMethName);
		sReq.getSession().putProperty("authMethName", sReq.authMethName);
                if(AuthD.debug.debugEnabled())
		       AuthD.debug.message("Request is from Client type .. " + sReq.clientType);
		sReq.getSession().putProperty("ips.clientType", sReq.clientType);
		sReq.getSession().putProperty("ips.cookieSupport", sReq.getCookieSupport());


	    	/* Activate session */
		AuthD.debug.message("calling request.activate");
       		// Activation happens after every property is set, so the activated session already
       		// carries the id, domain and limits.
       		sReq.activate();
		AuthD.debug.message("after request.activate");


		AuthD.debug.message(
			"PCMode = "+sReq.persistentCookieMode+
			", PCOn = "+sReq.persistentCookieOn+
			", cookiefound = "+found_our_cookie+
			", isAdmin = "+sReq.isAdmin()+
			", isApp = "+sReq.isApp());

        	// A new persistent cookie is written only in persistent-cookie mode with the option
        	// on, for ordinary users who did not log in by cookie.
        	if (sReq.persistentCookieMode && sReq.persistentCookieOn && !found_our_cookie && !sReq.isAdmin() && !sReq.isApp()) {
        	    String clearPCookie = ad.getPersistentCookieName();
		    Profile domainProfile = ad.getDomainProfile(sReq.domain);

		    String	pcPeriod;

		    // A missing or unreadable iwtAuth-persistentCookieTime attribute means no cookie is
		    // written for this domain.
		    try {
		    	pcPeriod = domainProfile.getAttributeString(
				"iwtAuth-persistentCookieTime");
		    }
		    catch (Exception e) {
		        pcPeriod = null;
		    }

		    if (pcPeriod != null ) {
			int	maxAge;

 		        try {
				// A non-numeric period becomes 0. Only a positive value writes the cookie, and it
				// is used as its max age in seconds.
				maxAge = Integer.parseInt(pcPeriod);
		        }
			catch (Exception e) {
				maxAge = 0;
			}

			AuthD.debug.message("Add Cookie: maxage = "+maxAge);

                    	if (maxAge > 0) {
			    String	pcValue;

			    if (username == null) {
			    // The fields are written in the order the reading code expects: user, domain,
			    // method, max session, idle time, cache time.
			    pcValue =  sReq.userId+PCookieDelimiter+
			    sReq.domain+PCookieDelimiter+sReq.authMethName+PCookieDelimiter+Integer.toString(sReq.maxSession)+PCookieDelimiter+
			    Integer.toString(sReq.idleTime)+PCookieDelimiter+Integer.toString(sReq.cacheTime);
			    }
			    else {
				pcValue =  "bigturd"+PCookieDelimiter+
					sReq.domain+PCookieDelimiter+sReq.authMethName+PCookieDelimiter+Integer.toString(sReq.maxSession)+PCookieDelimiter+
					Integer.toString(sReq.idleTime)+PCookieDelimiter+Integer.toString(sReq.cacheTime);
			    }

			    sReq.addResponsePCookie(Password.encode(pcValue), maxAge);
			    // The load-balancer cookie gets the same max age as the persistent cookie.
			    sReq.setlbCookie(maxAge);

			    AuthD.debug.message("Add Cookie "+clearPCookie+
 					" = "+pcValue);
			} else {
	        	    AuthD.debug.message("Persistent Cookie Mode configured for domain "+
					sReq.domain+", but no persistentCookieTime = "+pcPeriod);
		        }
		    } // else no persistent cookie for this domain! 
		}
	    }
        }
        catch (Exception e) {
       	    // Any exception during login logs its text, destroys the session and ends the request
       	    // without writing a reply.
       	    AuthD.debug.message(e.toString());
            sReq.destroy();
            return;
        }
       }

        // state 1: session is active
        if(sReq.getSession().getState() == 1) {
            authRedirect(sReq);
        } else {
            sReq.destroy();
            sendError(sReq, sReq.bundle.getString("sessNotActive"));
        }

    }

    public void doPost(HttpServletRequest req, HttpServletResponse response)
	throws ServletException, IOException {
	synchronized (sessionLock(req)) {
	    doGetPost(req,response);
	}
    }

    /**
     * Chooses the module from the request's path info, where a missing path or "/" means
     * "default". The "wtadmin" path uses the admin module and the goto parameter. The "prompt"
     * path uses the user's TOKEN parameter to find the user's modules. Any other name is looked up
     * directly, falling back to the single configured module.
     */
    public void getAuthenticator(AuthRequest sReq) throws AuthException {
        /* 
         * Is an authentication method specified? 
	 */
	String method = sReq.req.getPathInfo();
	if(method == null || method.equals("/")) {
	    method = "/default";
	}

	// Drops the leading slash, so a path of "/ldap" selects "ldap".
	String methodName = method.substring(1);
	AuthD.debug.message("AuthMethod: " + methodName);
	
        if(methodName.equals("wtadmin")) {
	    /* Get 'requestGoto' and redirect URL for this session */
	    sReq.requestGoto = AuthRequest.getParameterValue("goto", sReq.getParamHash());
	    sReq.auth = ad.getAuthenticatorForName(sReq.adminAuthName);
            sReq.authMethName = methodName;
	} else if(methodName.equals("prompt")) {
	    Profile p;
	    String promptUserName = AuthRequest.getParameterValue("TOKEN", sReq.getParamHash());

	    p=sReq.getUserProfile(promptUserName);
	    sReq.promptUserName = promptUserName;

	    if(p == null) 
		sReq.getDomainProfile();

	    // A user with exactly one module uses it directly; otherwise the domain's or the server's
	    // single module is used if there is one.
	    if (sReq.getUserAuthenticatorCount() == 1) {
		sReq.authMethName = (String) sReq.getUserAuthenticators().nextElement();
		sReq.auth = ad.getAuthenticatorForName(sReq.authMethName);
	    }
	    else {
		String authName = getSingleAuthenticator(sReq);

		if(authName != null) {
		    sReq.authMethName = authName; 
		    sReq.auth = ad.getAuthenticatorForName(authName);
		} else {
		    /* user can have multiple methods..no method provided */
		    /* so set sReq.session.auth  to null and handle below */
		    sReq.auth = null;
       		    // With several possible modules and none chosen, a non-zero scheme state is moved
       		    // to 2 so the menu is shown next.
       		    if( sReq.authSchemeState != 0) { 
		        /* Error accessing default auth module 
		         * assign menu state 
		         */
		        sReq.authSchemeState = 2;
		    }
		}
	    }
        } else if(methodName.equals("default")) { 
	    /*  
	     * Use default authentication method 
	     */
	    String authName = getSingleAuthenticator(sReq);
	    if(authName != null) {
		sReq.auth = ad.getAuthenticatorForName(authName);
		sReq.authMethName = authName;
	    } else {
		sReq.auth = null;
		// When no single module exists under the "true" scheme, state 0 sends the flow to the
		// prompt page.
		if(sReq.authScheme.equals("true")) { 
		    sReq.authSchemeState = 0;
		}
	    }
	} else {
	    // A name that differs from the module already on the request is looked up afresh; an
	    // unknown name falls back to the single configured module, if any.
	    if (sReq.auth != null) {
	        if ( sReq.auth.getName().equals(methodName)) {
	            sReq.authMethName = methodName;
	        } else if ( !sReq.auth.getName().equals(methodName)) { 
			sReq.authMethName=methodName;
			sReq.auth = ad.getAuthenticatorForName(sReq.authMethName);
	            if(sReq.auth == null) {
 	        	/* user can have multiple methods..
			 * no method provided 
		    	 * so set sReq.session.auth  to null and handle below
		     	 */
			String authName = getSingleAuthenticator(sReq);
   			if(authName != null) {
				sReq.authMethName = authName;
				sReq.auth = ad.getAuthenticatorForName(authName);
			}
        	}
	    } else {
  	        throw new AuthException("Auth module misconfiguration");
	    }
	} else { 
	    // An unknown module name leaves auth null unless the domain or the server has exactly one
	    // module to fall back on.
	    sReq.auth = ad.getAuthenticatorForName(methodName);
	    sReq.authMethName = methodName;
	    if (sReq.auth == null) {
		String authName = getSingleAuthenticator(sReq);
		if(authName != null) {
		    sReq.auth = ad.getAuthenticatorForName(authName);
		    sReq.authMethName = authName;
		}
	    }
	}
     }
    }

    /**
     * Returns the request's parameters as a Hashtable. POST bodies are parsed with
     * HttpUtils.parsePostData, whose values are String arrays, and a read failure gives an empty
     * table. For other methods each non-empty parameter maps to its first value as a String.
     */
    Hashtable getRequestParameters(HttpServletRequest req) {
	Hashtable reqP;
	String name, value;
	// make sure AuthD is set up
	AuthD.getAuth();  

	if(AuthD.debug.debugEnabled())
	    AuthD.debug.message("getReqestParameters: LoginServlet " + req.getMethod());

	/* is it a POST request?  If so get stream */
	if(req.getMethod().equalsIgnoreCase("POST")) {
	    if(AuthD.debug.debugEnabled())
		AuthD.debug.message("getParameters: POST");
	    try {
		/* get hashtable from post data*/
		return HttpUtils.parsePostData(req.getContentLength(), 
		   req.getInputStream());
	    }
	    catch(Exception e) { /* couldn't read data */
		return new Hashtable();
	    }
	} else {
	    Enumeration e = null;
		    
	    if(AuthD.debug.debugEnabled())
		AuthD.debug.message("getParameters: not POST");

	    /* not a POST request gather parameters from the request */
	    e = req.getParameterNames();
	    reqP = new Hashtable();
	    while(e.hasMoreElements()) {
		name = (String) e.nextElement();
	        value = req.getParameter(name);
	        // Empty or missing values are left out, so a later lookup of that name finds nothing.
	        if ( value != null && !value.equals("") )
			reqP.put(name, value);
	    }

	    return reqP;
	}
    }

    public String getServletInfo() {
       return "Webtop Authentication Daemon";
    }
 
    /** 
     * Return the single authentication module of the domain, or else
     * of the server, or null if there is more than one.
     */

    private String getSingleAuthenticator( AuthRequest sReq ) {
        if(sReq.getDomainAuthenticatorCount() == 1) {
		return (String) sReq.getDomainAuthenticators().nextElement(); 
        } else {
            if(sReq.getAuthenticatorCount() == 1) {
		return (String) sReq.getAuthenticators().nextElement();
	    } else {
		return null;
	    }
	}
    }

    public void init(ServletConfig config) throws ServletException {
    }

    boolean isUserExists(Session sess, String domain, String username) {
	AuthD.debug.message("isUserExists: domain="+domain+", username="+username);
	return false;
    }


    /** Session Logout Processing */

    boolean logoutSession(AuthRequest sReq) {
	 try {
	   String logoutCookie = null;

           AuthD.debug.message("checking for logout");
           // Any servlet path without "/login" in it, in any case, is treated as a logout.
           if(sReq.req.getServletPath().toLowerCase().indexOf("/login") == -1) {
	      AuthD.debug.message("/logout deactivate session" + 
                   " null out cookies");
               // create logout wtcookie
               SessionID sessID = sReq.sess.getID();
              // The logout cookie value joins "LOGOUT" with the session server's protocol, host,
              // port and domain, using "@" as separator, and is encoded with Password.encode.
              logoutCookie = Password.encode("LOGOUT" 
      	      + "@"+sessID.getSessionServerProtocol() + "@" 
	         + sessID.getSessionServer() 
	         + "@" + sessID.getSessionServerPort() 
		 + "@" + sessID.getSessionDomain());

	       if(sReq.cookieSupported)
	           sReq.addResponseCookie(logoutCookie); 
            
                // The load-balancer cookie is always cleared; the persistent cookie is cleared
                // only for ordinary users in persistent-cookie mode.
                sReq.clearlbCookie();

                if (sReq.persistentCookieMode && !sReq.isAdmin() && !sReq.isApp()) {
    		    sReq.addResponsePCookie(Password.encode(invalidatePCookie),0);
	            AuthD.debug.message("Clear Cookie "+ad.getPersistentCookieName());
	        } 

                // check for the goto param
                String goto1 = AuthRequest.getParameterValue("goto", sReq.getParamHash());
                // if goto param has a url then redirect
                if ( goto1 != null && !goto1.equals("")) {
                         String rd = goto1;

                         if (AuthD.debug.debugEnabled()) {
                            AuthD.debug.message(" in LoginServlet logoutSession method :"+rd);
                         }
                         sendRedirect(sReq,rd);
                         return (true);
                }


               // cookie has been invalidated, take the URL to redirect to.

               File logoutFile = null; 

		/* set up the print stream for the html doc */
		String query_string  = sReq.req.getPathInfo();
		PrintWriter writer = null;
		StringBuffer url_buffer1;

                // "/adminfail" is tested before "/admin" because a path containing "/adminfail"
                // also contains "/admin".
                if(query_string != null && query_string.toLowerCase().indexOf("/admin") > -1) {
		   if(query_string.toLowerCase().indexOf("/adminfail") > -1) {
                  	logoutFile = new File(sReq.getFileName("access_fail_admin.html"));
			ad.logIt(ad.bundle.getString("adminAuthFailedUid")+
		       		sReq.getSession().getClientID()+ " "+
		       		ad.bundle.getString("UserDomain")+" "+
		       		sReq.domain);
		   }
                   else if(query_string.toLowerCase().indexOf("/admin") > -1) {
                  	logoutFile = new File(sReq.getFileName("logout_admin.html"));
			ad.logIt(ad.bundle.getString("adminSessLogoutUid")+
		       		sReq.getSession().getClientID()+ " "+
		       		ad.bundle.getString("UserDomain")+" "+
		       		sReq.domain);
		   }
	           // Admin logout pages link back to "/console" followed by the domain.
	           url_buffer1 = new StringBuffer("/console").
		       append(sReq.domain);
		} else {
                      logoutFile = new File(sReq.getFileName("logout.html"));	
              	      ad.logIt(ad.bundle.getString("sessLogoutUid")+
		  	   sReq.getSession().getClientID()+ " "+
	           	   ad.bundle.getString("UserDomain")+" "+
		           sReq.domain);
		   // Ordinary logout pages link back to the login URL with the gw, domain and client
		   // parameters. The "&amp;" form is used because the link is inserted into HTML.
		   url_buffer1 = new StringBuffer(String.valueOf(ad.getLoginURL())).
		       append("?gw=").
		       append(sReq.gw).
		       append("&amp;domain=").
		       append(sReq.domain).
		       append("&amp;client=").
		       append(sReq.client);
		}

		// An unreadable logout template still counts as a handled logout, and nothing is written.
		if(!logoutFile.canRead()) {
	    	    AuthD.debug.message("Error cannot open file " + 
				logoutFile);
	    	    return (true);
		}

		sReq.res.setContentType(sReq.contentType + "; charset=" +
			sReq.charset);

		writer = sReq.getPrintWriter();
                StreamSubstituter reqSub = new StreamSubstituter();

		/* construct logout url*/
		new StringBuffer(String.valueOf(ad.getLoginURL())).
		    append("?gw=").
		    append(sReq.gw).
		    append("&amp;domain=").
		    append(sReq.domain).
		    append("&amp;client=").
		    append(sReq.client).toString();
        	if ( AuthD.debug.debugEnabled() ) {
            	      AuthD.debug.message("LOGINSERVLET .. logout : replace " +
				url_buffer1.toString());
        	}
		// The template's XXlogoutXX placeholder is replaced with the link built above.
		reqSub.define("XXlogoutXX",url_buffer1.toString());
		reqSub.filter(logoutFile,writer);
	    	writer.close();
            	return (true);
	    }

            return (false);
	}
	catch(Exception e) {
	    return (true);
	}
    }

    /**
     * Copies a file to the response in chunks of 4096 characters, using the request's charset for
     * both the content type and the writer. Any failure is only logged, so the client may get a
     * partial or empty reply.
     */
    public void returnFile(String m_fileName, AuthRequest sReq) {

	BufferedReader br = null;

        try {
	      br = new BufferedReader(
         	new UnicodeInputStreamReader(new FileInputStream(m_fileName)));

          /* set content type */

          String ctype = sReq.contentType;

          // Without a content type on the request, the type is derived from the detected client
          // type.
          if(ctype == null)
		ctype = ad.getContentType(ad.getClientType(sReq.req) );

          sReq.res.setContentType(ctype + "; charset=" +
			sReq.charset);
	  Writer writer = new OutputStreamWriter(sReq.res.getOutputStream(), sReq.charset);
            
          char[] buf = new char[4096];
          int bytesRead;

          while ((bytesRead = br.read(buf)) != -1) {
              writer.write(buf,0,bytesRead);
          }
          writer.close();
        }
        catch (Exception e){
          AuthD.debug.message(e.getMessage() );
        }
	finally {
	    // The reader is closed even after a failure; an error while closing it is ignored.
	    if( br != null) {
		try {
		    br.close();
		} catch (Exception e) {}
	    }
	}
    }

    public void sendError(AuthRequest sReq, String msg) {
	try {
        	// Sends status 500 with the given message; a failure, such as an already committed
        	// response, is only logged.
        	sReq.res.sendError(sReq.res.SC_INTERNAL_SERVER_ERROR, msg);
	}
	catch(Exception e) {
		AuthD.debug.message(e.getMessage());
	}
    }
    
    /**
     * Builds a 302 redirect by hand: the content type, the status, a Location header holding the
     * URL from getReqURL, and a body from buildRedirectBody. Exceptions are logged and not
     * rethrown, so callers carry on as if it succeeded.
     */
    void sendRedirect(AuthRequest sReq, String rd)  {
	AuthD.debug.message("LoginServlet::SENDREDIRECT got = " + rd);
        try {
            String c_type = sReq.contentType;
            if (c_type == null)
              c_type = ad.getContentType(ad.getClientType(sReq.req));

            String url = sReq.getReqURL(rd);
            if (AuthD.debug.debugEnabled()) {
                AuthD.debug.message("LoginServlet::sendRedirect : " +
                    "contentType " + c_type);
                AuthD.debug.message("LoginServlet::sendRedirect : " +
                    "orig URL " + rd);
                AuthD.debug.message("LoginServlet::sendRedirect : " +
                    "URL " + url);
            }
            sReq.res.setContentType(c_type);
	    sReq.res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
	    sReq.res.setHeader("Location", url);
            sReq.buildRedirectBody(url);


        } catch (Exception e) {
            AuthD.debug.message("LoginServlet::sendRedirect : " + e.getMessage());
        }
    }

    /**
     * State 2 marks a timed-out session; a null session counts as not timed out.
     */
    boolean sessionTimedOut(AuthRequest sReq) {
       
        // state 2: session timed out
        if(sReq.sess != null) {
            if(sReq.sess.getState() == 2 )
	      return true;
        }

        return false;
    }
}
