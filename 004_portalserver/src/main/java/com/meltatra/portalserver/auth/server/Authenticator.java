package com.meltatra.portalserver.auth.server;

import com.meltatra.portalserver.auth.service.AuthD;
import com.meltatra.portalserver.auth.service.AuthRequest;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.util.Locale;

import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract base class for all authenticator implementations.
 */
abstract class Authenticator {

    /** Login worker instance */
    protected LoginWorker _worker;

    /** Login properties */
    protected ModuleProperties _modProps = null;

    /** Authentication state (session management) */
    protected LoginState _state = null;

    /** whether this is an administrator login */
    private boolean isAdminLogin = false;
    /**
     * Need to have handle to the current servlet response in order to use it in
     * the subclasses that implement the Authenticator abstract class
     */
    protected HttpServletResponse servletResponse; 
    protected HttpServletRequest servletRequest;

    /** authentication parameters only valid during this request */
    protected AuthRequest request = null;

    /* copy of the request parameters */
    private Hashtable ht;

    /** Output stream used for debugging purposes */
    private static final PrintStream out = System.out;

    /** SCCS ID string */
    private static final String sccsID =
	"@(#)Authenticator.java	1.20 99/09/23 Example Vendor Corp.";

    /**
     * Constructs an <code>Authenticator</code> object.
     */
    public Authenticator() {}
    
    /**
     * Throws a timeout if the given access time plus the timeout
     * (less three seconds) has passed.
     * @param accessTime last access time in milliseconds
     * @param timeOut timeout in seconds
     */
    
    void checkLoginTimeout(long accessTime, long timeOut) 
        throws LoginTimeoutException {
        // Expires three seconds before the configured timeout, so a reply arriving right at the
        // limit is already rejected. Example: accessTime 10000 ms and timeOut 60 s give a deadline
        // of 10000 + 57 * 1000 = 67000 ms. A timeOut under 3 moves the deadline before accessTime,
        // so every check fails.
        if (accessTime + (timeOut-3) * 1000 < (new Date()).getTime()) {
            throw new LoginTimeoutException();
        }
    }

    
    /**
     * Handle login, assuming authentication method is already set.  This is
     * where generic "login" code goes.
     * @param paramRequest AuthRequest object
     * @param pcookieMode whether the login is bypassed by a persistent cookie
     * @param pLoginID login ID used in persistent cookie mode
     * @return the login ID on success, otherwise null
     */
    public String executeLogin(AuthRequest paramRequest,
			       boolean pcookieMode, String pLoginID) {
			       
			       			       
	String loginId = null;                
        LoginState anotherState = null;

	this.request = paramRequest;
	this.servletRequest = request.req;
	this.servletResponse = request.res;

	AuthD authInstance = AuthD.getAuth();
	
	// INIT HASHTABLE IF NEEDED
	if (((Hashtable)request.getParamHash()) !=null)
        ht = (Hashtable)(((Hashtable)request.getParamHash()).clone());

	AuthD.debug.message("executeLogin: pcookieMode="
	+pcookieMode+", pLoginID="+pLoginID);

	try {

	    int page = 0;
	    String pageField = "";


	    // Module properties are loaded once per instance and reused on later calls, which keep the
	    // same Authenticator across screens.
	    if (_modProps == null) {
                // this is where it is called to set up the screens config 
                // properties,    
		loadModuleProperties(request.getFileName(getName()
		+".properties"), request.fileIdentifier);
	    }

            String authMeth = request.getAuthMethod();

            String charSet = Locale.getInstallResourceBundle("iwtUser")
            .getString("charset");

	    // Loading the Auth Level Parameters. 

	    boolean authLevel_init_bad = getAuthLevelData(request);

	    AuthD.debug.message("authLevelinit_bad... :"
	    +authLevel_init_bad);


	    if (authLevel_init_bad) {
		Properties sProp = _modProps.getScreenProperties(0);

		authInstance.logIt("authLevel error for auth method "
		+authMeth);

		AuthD.debug.message("authLevel error for auth method "
	        +authMeth);

		_worker.sendLoginFailed(request, sProp);
		_state = null;
		request.destroy();
		return null;
	    }


            // A null state means a fresh login. The state is set to null again after every success
            // or failure, so the next call starts over at screen 0.
            if (_state == null) {
                // set the admin status here
		isAdminLogin = request.isAdmin();

                _state = new LoginState( _modProps );
                _state.setSessionId(request.getSession().
                getID().toString());
		_state.setScreen(0);
		_state.setState("START");

	    }

           AuthD.debug.message("executeLogin: just before bypass, pcookieMode = " + pcookieMode);

           // Persistent-cookie mode skips validation entirely and accepts pLoginID as the login ID
           // as given.
           if (pcookieMode == true) {
	   	
	        AuthD.debug.message("executeLogin: in pcookieMode, pLoginID = " + pLoginID);
	   	
                _state.setState("REPLY");
		// validate() and the worker may replace request.req and request.res, so the values
		// captured at entry are put back before the response is used.
		request.req = servletRequest;
		request.res = servletResponse;
		loginId = pLoginID;
		
		
                authInstance.logIt(authInstance.bundle.getString("loginSuccess")
		+ " "+ getName() + " "+
		authInstance.bundle.getString("UserId") + " " +
		loginId + " "+
		authInstance.bundle.getString("UserDomain") + " " +
		request.domain);
            
                anotherState = null;
                _state = anotherState;
                
	    } else if ((_modProps.getNumberOfScreens()) == 0) {

                AuthD.debug.message("executeLogin: found a 0-page auth module");

                _state.setState("REPLY");
		validate();
		request.req = servletRequest;
		request.res = servletResponse;
		
		if (_state.getState().equals("REPLY")) {
                loginId = (String)(getUserTokenId());
		
		
                authInstance.logIt(authInstance.bundle.getString("loginSuccess")
		+ " "+ getName() + " "+
		authInstance.bundle.getString("UserId") + " " +
		loginId + " "+
		authInstance.bundle.getString("UserDomain") + " " +
		request.domain);
            
                anotherState = null;
                _state = anotherState;
                }              // end if (_state.getState().equals("REPLY"))



	    } else {

              AuthD.debug.message("executeLogin: page check");

	      int no_screens = _modProps.getNumberOfScreens();

              AuthD.debug.message("executeLogin: no_screens = " +
              no_screens + ", state = " + _state.getState());

    	      if ((pageField = AuthRequest.getParameterValue("page", ht))
	          == null || pageField.equals("")) {
	          
                // With no page parameter, "START" sends the first screen and waits for a reply.
                // "REPLY" reads the submitted tokens for the current screen and validates them.
                if (_state.getState().equals("START")) {
		  AuthD.debug.message("executeLogin: START");
		  Properties screenProperties =
		  _modProps.getScreenProperties(_state.getScreen());
                  _state.setTime();
                  _state.setState("REPLY");
		  _worker.sendLoginScreen(request, screenProperties, _state);
                } else if (_state.getState().equals("REPLY")) {
		  AuthD.debug.message("executeLogin: REPLY");
		  checkLoginTimeout(_state.getTime(), _modProps.getTimeout(
				    _state.getScreen()));
		  // On false, the state is kept so the same screen can be answered again. getTokenValues
		  // has already resent that screen when no tokens were read.
		  if (getTokenValues(_state.getScreen(), _state, _modProps, request, charSet) ==
					        false) {
		      AuthD.debug.message("executeLogin: tokens == null");
		      return null;
		 }
		
		  AuthD.debug.message("executeLogin: calling validate");
		  validate();
		  AuthD.debug.message("executeLogin: back from validate");
                  request.req = servletRequest;
		  request.res = servletResponse;
		  // A next screen of -1 means validation finished and the login succeeded. Any other value
		  // sends the screen now recorded in the state.
		  if (_state.getNextScreen() == -1) {
                loginId = (String)(getUserTokenId());
		  AuthD.debug.message("executeLogin: -1 screen, loginId = " +
		  loginId);
		    
		    
                  authInstance.logIt(authInstance.bundle.getString("loginSuccess")
                      + " "+ getName() + " "+
                       authInstance.bundle.getString("UserId") + " " +
	               loginId + " "+
                       authInstance.bundle.getString("UserDomain") + " " +
	               request.domain);
        	       anotherState = null;
                    _state = anotherState;
                    
		  
		  

                  } else {
		      AuthD.debug.message("executeLogin: !=-1 screen, screen="
		        +_state.getScreen());
		      Properties screenProperties =
		        _modProps.getScreenProperties(_state.getScreen());
	              _state.setTime();
		      _state.setState("REPLY");
		      _worker.sendLoginScreen(request, screenProperties, _state);
                  }
                  
               }  // end else if (.getState().equals("REPlY"))

		  
              } else {
	             AuthD.debug.message("executeLogin: page = " + pageField);

		     // A non-numeric page value throws NumberFormatException. The generic catch below then
		     // drops the state and destroys the request without sending any page.
		     page = Integer.parseInt(pageField);

		     AuthD.debug.message("executeLogin: page = " + page +
		     ", screens = " + no_screens);

		     // Accepts only 1-based page numbers up to no_screens and no later than one past the
		     // current screen. A client cannot jump ahead to a screen it was never sent, but it
		     // may resubmit an earlier one. Example: with the current screen at 1, pages 1 and 2
		     // pass and page 3 is refused.
		     if (page > 0 && page <= no_screens &&
		         page - 1 <= _state.getScreen()) {
		       if (_state.getState().equals("REPLY")) {
		         checkLoginTimeout(_state.getTime(), _modProps.getTimeout(
		                           _state.getScreen()));
		       }
		       if(getTokenValues(page - 1, _state, _modProps, request, charSet) == false) {
			   AuthD.debug.message("executeLogin: tokens == null");
		           return null;
		       } 
		       AuthD.debug.message("executeLogin: calling validate");
		       validate();
		       AuthD.debug.message("executeLogin: back from validate");
		       request.req = servletRequest;
		       request.res = servletResponse;
		       if (_state.getNextScreen() == -1) {
                          loginId = (String)(getUserTokenId());
			  AuthD.debug.message("executeLogin: -1 screen, loginId = "
		          +loginId);

			  
		    
                  authInstance.logIt(authInstance.bundle.getString("loginSuccess")
                      + " "+ getName() + " "+
                       authInstance.bundle.getString("UserId") + " " +
	               loginId + " "+
                       authInstance.bundle.getString("UserDomain") + " " +
	               request.domain);
                       
        	     anotherState = null;
                    _state = anotherState;
		    
		    

		      } else {
		        AuthD.debug.message("executeLogin: !=-1 screen, screen="
			+_state.getScreen());
			Properties screenProperties = _modProps
			.getScreenProperties(_state.getScreen());

	                _state.setTime();
			_state.setState("REPLY");
			_worker.sendLoginScreen(request, screenProperties, _state);
		     }
		   }
		 }
	     }


	  }  catch (LoginTimeoutException e) {
	    // The state is still set here, since the timeout is thrown before it is cleared.
	    Properties screenProperties =
                _modProps.getScreenProperties(_state.getScreen());

          _worker.sendLoginTimeout(request, screenProperties);
	  _state = null;
	  request.destroy();

        } catch (LoginException e) {
	    if (_modProps == null || _state == null) {
	        _state = null;
	        request.destroy();
	        return null;
	    }
	    Properties screenProperties =
                _modProps.getScreenProperties(_state.getScreen());

         authInstance.logIt(authInstance.bundle.getString("loginFailed")
         +" " + e.getMessage() + " "+
         authInstance.bundle.getString("UserDomain") + " " +
         request.domain);

         AuthD.debug.message("LoginFailed, msg='"+e.getMessage()+", domain="+
		request.domain);
	     _worker.sendLoginFailed(request, screenProperties);
                _state = null;
                request.destroy();

          } catch (Exception e) {
            // Any other failure discards the state and the request without sending a response
            // page.
            _state = null;
            request.destroy();
          }
        return loginId;
      }  // end function executeLogin
    
    
   // Handle the Auth Level data and verify that it is OK.
   // Returns true if the auth level configuration is bad.
    public boolean getAuthLevelData(AuthRequest paramRequest)
    throws Exception {
        AuthD authInstance = AuthD.getAuth();
	boolean authLevel_init_bad = false;
	String paramValue = "";
        try {
            AuthD.getAuth();
            Profile profileAdmin =  ProfileManager.getProfileAdmin(
	    AuthD.getAuthSession(),
	        new String("/"+paramRequest.domain),
	        8);


	  // get basic information
	  String authMeth = paramRequest.getAuthMethod();

	    // get default auth level for domain
	  try {
             String tmp_authlevel =
                profileAdmin.getAttributeString("iwtAuth-defaultAuthLevel");
	     paramRequest.defLevel = Integer.parseInt(tmp_authlevel);
	    } catch (ProfileException e) {
	     authLevel_init_bad = true;
            } catch (NumberFormatException e) {
	     authLevel_init_bad = true;
	    }
	   

	  // get auth name list
	 
	     paramRequest.listExists = true;
	     paramRequest.listEmpty  = true;
	     paramRequest.listCount  = 0;
	     paramRequest.smallestValue = 0;
	     paramRequest.largestValue = 0;

             try {
	       String tmp_authlevel_list;
	       Enumeration authLevelListE;
               authLevelListE =
                  profileAdmin.getAttribute("iwtAuth"+authMeth+"-authLevelList");
	      String nums_string = "";
	      int temp_num = 0;
	      boolean firstListNum = true;

	      // listEmpty reflects only whether the attribute had entries. Entries that fail to parse
	      // still count as present but leave listCount and the smallest and largest values
	      // untouched.
	      paramRequest.listEmpty = (authLevelListE.hasMoreElements() == false);
	      while (authLevelListE.hasMoreElements()) {
	        tmp_authlevel_list = (String)authLevelListE.nextElement();
	        	      
	        try {
		  temp_num = Integer.parseInt (tmp_authlevel_list);
		
		  // The first parsed value seeds both bounds, so the initial 0 never takes part in the min
		  // and max.
		  if (firstListNum) {
		    paramRequest.largestValue  = temp_num;
		    paramRequest.smallestValue = temp_num;
		    firstListNum = false;
                   } else {			
	             paramRequest.largestValue  = 
		      Math.max(temp_num, paramRequest.largestValue);
	             paramRequest.smallestValue = 
		      Math.min(temp_num, paramRequest.smallestValue);
		    } 	
	        
		  paramRequest.listCount++;
		} catch (NumberFormatException e) {
		  authLevel_init_bad = true;
	        }
	      } // end while

             } catch (ProfileException e) {
	       paramRequest.listExists = false;
             }
 
	  // get maximum auth level

	     paramRequest.maxLevel = 0;
	     paramRequest.maxExists = true;
	     paramRequest.maxEmpty = false;

             try {
	       String tmp_max_authlevel =
                 profileAdmin.getAttributeString("iwtAuth"+authMeth
		       +"-maxAuthLevel");

	      paramRequest.maxEmpty = tmp_max_authlevel.equals("");

	      if (!paramRequest.maxEmpty) {
	      try {
                paramRequest.maxLevel = Integer.parseInt(tmp_max_authlevel);
	      } catch (NumberFormatException e) {
                // non-numeric maximum: treated as empty and flagged as bad
	        paramRequest.maxEmpty = true;
	        authLevel_init_bad = true;
	      }					    					
	      }

	      } catch (ProfileException e) {
	        paramRequest.maxExists = false;
		paramRequest.maxEmpty  = true;
              } 

	  // the list and the maximum must either both exist or both be missing

             if ((paramRequest.listExists && !paramRequest.maxExists) || 
	         (!paramRequest.listExists && paramRequest.maxExists)) {
	      authLevel_init_bad = true;
             }

  
          // A range is implied only when a non-empty maximum exists and the list is either empty
          // or holds a single value below that maximum. Example: list {2} with maximum 5 implies
          // the range 2..5. List {2,4} with maximum 5 does not.
          paramRequest.rangeImplied = (paramRequest.listExists &&
	     paramRequest.maxExists && !paramRequest.maxEmpty &&
	     (paramRequest.listEmpty ||
	     (!paramRequest.listEmpty && paramRequest.listCount == 1 &&
	     paramRequest.maxLevel > paramRequest.smallestValue)));
	     
	 
          if (paramRequest.rangeImplied) {
	    if (paramRequest.listEmpty) {

	      // With an empty list the domain default is used as the level. It must not exceed the
	      // maximum: default 3 with maximum 2 marks the configuration bad.
	      if (paramRequest.maxLevel < paramRequest.defLevel) {
	        authLevel_init_bad = true;
	      }

	      paramRequest.authLevel =  paramRequest.defLevel;

	      
           } else {	    
	     if (paramRequest.smallestValue > paramRequest.maxLevel) {
	       authLevel_init_bad = true;
	     } else if (paramRequest.listCount == 1) {
	       paramRequest.authLevel = paramRequest.smallestValue;	
	      }
	    }
          } else if (paramRequest.listExists && !paramRequest.listEmpty) {
	    // An explicit list without an implied range takes its smallest value as the level. It is
	    // checked against the maximum only when a maximum value is present.
	    if (paramRequest.listCount >= 1) {
	      if (paramRequest.maxEmpty) {
 	        paramRequest.authLevel = paramRequest.smallestValue;   
	      } else {
	        if (paramRequest.smallestValue > paramRequest.maxLevel) {
		  authLevel_init_bad = true;
	        } else {
		  paramRequest.authLevel = paramRequest.smallestValue;
		}
	      }	    
	    }
	  } else if (paramRequest.listEmpty && paramRequest.maxEmpty) {
	    paramRequest.authLevel = paramRequest.defLevel;
	  }

             AuthD.debug.message("Auth: "+authMeth+": authLevel_init_bad = "
	       + authLevel_init_bad);
	     AuthD.debug.message("listExists="+paramRequest.listExists+","+
	       "listEmpty="+paramRequest.listEmpty);
	     AuthD.debug.message("listCount="+paramRequest.listCount);
  	     AuthD.debug.message("smallestValue="+paramRequest.
	       smallestValue+", largestValue="+paramRequest.largestValue);
	     AuthD.debug.message("maxLevel="+paramRequest.maxLevel+", "+
	       "maxExists="+paramRequest.maxExists);
	     AuthD.debug.message("maxEmpty="+paramRequest.maxEmpty+", "+
	       "rangeImplied="+paramRequest.rangeImplied);
	     AuthD.debug.message("defLevel="+paramRequest.defLevel
	       +", authLevel="+paramRequest.authLevel);

	} catch (ProfileException e) {
	    // Any profile lookup failure becomes a bare Exception. executeLogin's generic catch then
	    // ends the login without sending a failure page.
	    throw new Exception();
        }
	

	return authLevel_init_bad;
    } // end getAuthLevelData method
	

    /**
     * Returns authentication type name.
     * @return authentication type name
     */
    public String getName() {
	String fullName = getClass().toString();

	// The simple class name is used as the module name and as the base of the properties file
	// name.
	return fullName.substring(fullName.lastIndexOf('.') + 1);
    }

    /**
     * Get the tokens for the given screen number
     * @param screen The screen number from which to look for tokens
     * @param state The authentication state object
     * @param modProps The module properties object
     * @param request The authentication request
     * @param charSet The character set
     * @return true if there are tokens for this screen, false otherwise
     */
    public boolean getTokenValues(int screen, LoginState state,
		     ModuleProperties modProps, AuthRequest request,
		     String charSet) {
	boolean returnval = true;
	try {

	  AuthD authInstance = AuthD.getAuth();
          // The screen properties are read from the _state field rather than the state parameter.
          // Callers pass the same object.
          Properties screenprops = _state.getScreenProperties(screen);
	  AuthD.debug.message("executeLogin: after getScreenProperties");
	  Properties tokens = _worker.getLoginProperties(request, screenprops);
	  AuthD.debug.message("executeLogin: after getLoginProperties");
	  String no_tokens_string = screenprops.getProperty("#TOKENS");
	  int no_tokens = Integer.parseInt(no_tokens_string);

          AuthD.debug.message("executeLogin: no_tokens = " + no_tokens);

          // Records the screen and resets the access time before the timeout check below. Since
          // the time was just set, that check only fails for a timeout under 3 seconds.
          state.setScreen(screen);
          state.setTime();
          state.setState("REPLY");

          checkLoginTimeout(state.getTime(), modProps.getTimeout(
			    state.getScreen()));

          if (tokens != null) {
            String key;
            String value;

            Enumeration keyList = tokens.propertyNames();
            
            while (keyList.hasMoreElements()) {
              key = (String)(keyList.nextElement());
	      value = tokens.getProperty(key);
	      state.setTokenValue(state.getScreen(), key, value);

            }

          } else {
    		// No login properties were read from the request, so the screen is sent again and the
    		// caller stops this round.
    		returnval = false;
            _worker.sendLoginScreen(request, screenprops, state);
          }
	}catch(Exception e) {
		returnval = false;
	}

	return returnval;
    }

    /**
     * Initializes the Authenticator instance.
     * @exception LoginException if initialization failed
     */
    public abstract void init() throws LoginException;

    /**
     * Loads the module properties.
     * @exception LoginException if the module could not be loaded
     *            due to failed initialization
     */
    public void loadModuleProperties(String configFile, String fileId)
	throws LoginException {
	_modProps = new ModuleProperties(getName(), configFile, fileId);
    }



    /**
     * Sets login worker instance.
     * @exception LoginException if the login worker class cannot
     *            be loaded
     */
    public void setWorkerClass(AuthRequest paramRequest) 
	throws LoginException {
	Object workerClass = null;

	AuthD authInstance = AuthD.getAuth();

	// Check if there is a mapping b/n LoginWorker classes and Clients
	AuthD.lw = authInstance.getLoginWorkers();

	// Get the default LoginWorker class
	String lwClassName = authInstance.getLoginWorkerClass();

	// Check if any LoginWorker classes have been defined for specific
	// clients, if yes check if an entry exists for the current
	String loginWorkerClass = null;

	// A client-specific worker class takes precedence over the default when the client type is
	// mapped.
	if ((AuthD.lw.size() > 0) && 
	    AuthD.lw.containsKey(paramRequest.clientType)) {
		loginWorkerClass = (String) AuthD.lw.get(paramRequest.clientType);
	} else {
		loginWorkerClass = lwClassName;
	}

	if ( AuthD.debug.debugEnabled ()) {
		AuthD.debug.message ("Authenticator: LoginWorker Class : " + 
				loginWorkerClass);
	}
	try {
	    _worker = (LoginWorker) Class.forName(
		loginWorkerClass).newInstance();
	} catch (Exception e) {
	    // If the client-specific class cannot be instantiated, the default class is tried. Only
	    // when that also fails is LoginException raised.
	    try {
		// If there was a failure in instantition of a client
		// specific login worker class - instantiate the default
		// one. 
		loginWorkerClass = lwClassName;
		_worker = (LoginWorker) Class.forName(
		    loginWorkerClass).newInstance();
	    } catch (Exception ex) {
		throw new LoginException("Cannot instantiate " +
					 loginWorkerClass);
	    }
	}
    }

    /** Returns <code>UserToken</code> name */
    public abstract String getUserTokenId();

    public abstract void validate() throws LoginException;
}
