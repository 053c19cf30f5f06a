package com.meltatra.portalserver.auth.server;

import com.meltatra.portalserver.auth.service.AuthD;
import com.meltatra.portalserver.auth.service.AuthRequest;
import com.meltatra.portalserver.auth.service.StreamSubstituter;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

/**
 * This module is for dealing with the generation of HTML screens using
 * properties files for callback login module.
 */
class HTMLLoginWorker implements LoginWorker {
    private static long cacheHack = 0;

    private static final PrintStream out = System.out;

    private static final String sccsID="@(#)HTMLLoginWorker.java\t1.15 99/09/11 Example Vendor";

    public HTMLLoginWorker() {
    }

    private static String encodeParam(String value)
        throws UnsupportedEncodingException {
	return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

// ***************************************************************
// METHOD:  buildScreenFromProperties
//          This method reads the module properties for the current
//          screen and builds the token and password input fields that
//          are substituted into the login template.
//
//  PARAMETER:   AuthRequest: Request Object
//               Properties: Module properties
//               LoginState: the state of the login
// ***************************************************************
    StreamSubstituter buildScreenFromProperties(AuthRequest request,
						     Properties p,
						     LoginState state)
        throws IOException {

        // Create an instance of the StreamSubstituter
        StreamSubstituter subst = new StreamSubstituter();

        // Create a new StringBuffer and PrintWriter
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

	int num_tokens = 0;
	int num_passwords = 0;
	
	// A missing #TOKENS or #PASSWORDS count is treated as 0; a present but non-numeric value
	// throws NumberFormatException out of this method.
	String tst = p.getProperty("#TOKENS");
	if(tst != null) {
	    num_tokens = Integer.parseInt(tst);
	}
	tst = p.getProperty("#PASSWORDS");
	if(tst != null) {
	    num_passwords = Integer.parseInt(tst);
	}

	String modurl = p.getProperty("MODULE");
	if(modurl != null) {
	    modurl = request.encodeURL("/login/"+modurl);
	    subst.define("XmoduleX",modurl);
	}
	
	String imgUrl = p.getProperty("IMAGE");
	AuthD ad = AuthD.getAuth();
	AuthD.debug.message("HTMLLoginWorker: IMAGE property: "+imgUrl);
	
	if(imgUrl != null) {
 	    imgUrl = request.encodeURL(imgUrl);
 	    AuthD.debug.message("imageURL is :"+imgUrl);
	    subst.define("XimageX",imgUrl);
	}
	
	// The counter is shared by all requests and only grows; its value is substituted as XnocacheX
	// so each generated page carries a different value, for example 41 then 42 on two consecutive
	// requests. The increment is not synchronized, so concurrent requests may see the same value.
	cacheHack++;
	subst.define("XnocacheX",Long.toString(cacheHack));
	
	String text = p.getProperty("TEXT");
	if(text == null) {
	    text = "i-Planet Login Page";
	}
  
	pw.println("<P><CODE>"+text+"</CODE></P><BR>");
	String prop = ""; //This is from PropertiesFile

	// Field indexes run from 0 to #TOKENS + #PASSWORDS - 1 across both kinds, so with 2 tokens and
	// 1 password the properties read are TOKEN0..TOKEN2 or PASSWORD0..PASSWORD2. Each index must
	// define one of TOKENj or PASSWORDj, or prop is null and indexOf below throws.
	for(int j = 0; j < (num_tokens+num_passwords); j++) {
	    boolean is_password = false;
	    prop = p.getProperty("TOKEN"+j);
	    
	    // If we don't find a token property, look for a password
	    // property instead.
	    if (prop == null) {
		prop = p.getProperty("PASSWORD"+j);
		is_password = true;
	    }
	    
	    // Look for the <REPLACE> tag in the module string. If it is
	    // found, then replace that string with the text obtained
	    // from the replaceText variable.

	    String replaceInTag = "<REPLACE>";
	    int length = replaceInTag.length(); //Length of String for REPLACE tag
	    // Only the first <REPLACE> in the label is substituted; the text comes from the login
	    // state for the same index j.
	    int replace_index = prop.indexOf(replaceInTag);
	    
	    if(replace_index > -1) { // Replace string found
		String rText = state.getReplaceText(j);
		prop = prop.substring(0,replace_index) + rText +
		    prop.substring((replace_index+length),prop.length());
	    }
	    
	    // Write out the login text and textbox
	    pw.println("<P><STRONG>"+prop+"</STRONG><BR>");
	    if(is_password) {
		// Every input is named TOKENj whatever its kind, which is the name getLoginTokens reads
		// back.
		pw.println("<INPUT TYPE=\"PASSWORD\" NAME=TOKEN"+j+
		    " SIZE=\"22\"></P>");
	    } else {
		pw.println("<INPUT TYPE=\"TEXT\" NAME=TOKEN"+j+
		    " SIZE=\"22\"></P>");
	    }
	}

	pw.println("</CENTER>");
	String submitLabel = ((request.bundle).getString( "submit"));
	pw.println("<P><INPUT TYPE=\"SUBMIT\" NAME=\"Submit\" VALUE=\""+
		   submitLabel + "\">");
	pw.close(); // Write all to buffer
	
	// The collected field markup replaces XtokensX in the template; closing the writer first
	// flushes everything into the buffer.
	subst.define("XtokensX",sw.toString());
        return(subst);
    }

    // ***************************************************************  
  // METHOD:   getLoginProperties
  //           Creates a new properties object holding the request
  //           parameter value for every module property, except for
  //           the keys that only describe the login screen (MODULE,
  //           IMAGE, TEXT, TIMEOUT, #ATTRIBUTES, #TOKENS, #PASSWORDS
  //           and the file identifier).
  //
  // ***************************************************************  

    public Properties getLoginProperties(AuthRequest r, Properties p)
      throws LoginException {
	// Keys describing the screen are skipped; every other property name is looked up in a copy of
	// the request parameters (PASSWORDj under TOKENj, the name of its input), and names with no
	// parameter, or with a value of another type, are left out.
	Properties loginProperties = new Properties();
	AuthD ad = AuthD.getAuth();
	String fileIdentifier = r.fileIdentifier;
	String propName;
	Enumeration en = p.propertyNames();
	
	if (AuthD.debug.debugEnabled()) {
	    AuthD.debug.message("getLoginProperties: before getParameters");
	}
	Hashtable params = (Hashtable)r.getParamHash().clone();
	if (AuthD.debug.debugEnabled()) {
	    AuthD.debug.message("getLoginProperties: back from getParameters");
	    AuthD.debug.message("getLoginProperties: checking keys " + params);
	}
	for (;en.hasMoreElements();) {
	    propName = (String) en.nextElement();
	    if (AuthD.debug.debugEnabled()) {
		AuthD.debug.message("getLoginProperties: checking keyname = " + propName);
	    }
	    
	    if (!propName.equals("MODULE") && // Don't add these in,
		!propName.equals("IMAGE") && // because they only describe
		!propName.equals("TEXT") &&  // the HTML login page.
		!propName.equalsIgnoreCase(fileIdentifier) &&
		!propName.equals("TIMEOUT") &&
		!propName.equals("#ATTRIBUTES") &&
		!propName.equals("#TOKENS") &&
		!propName.equals("#PASSWORDS")
		) {
		
		Object value = params.get(propName.startsWith("PASSWORD") ? "TOKEN" + propName.substring(8) : propName);
		
		if (value instanceof String[]) {
		    String[] stringArrayValue = (String[])value;
		    // A parameter array is assumed to have at least one element; only its first value is
		    // kept, with a null element stored as an empty string since Properties rejects null
		    // values.
		    if (stringArrayValue[0] == null) {
			loginProperties.put(propName, "");
		    } else{
			loginProperties.put(propName, stringArrayValue[0]);
		    }
		} else if (value instanceof String) {
		    String strval = (String)value;
		    if (strval == null) {
			loginProperties.put(propName, "");
		    } else {
			loginProperties.put(propName, strval);
		    }
		}
	    }
	}
	AuthD.debug.message("getLoginProperties: exiting");
	return loginProperties;
    }

// ***************************************************************
// METHOD:  getLoginTokens
//          This method extracts the internal tokens from the
//          AuthRequest and turns them into a String array
//
//  PARAMETER:   AuthRequest: Request Object
//               Properties: Module properties
// ***************************************************************

    public String[] getLoginTokens(AuthRequest r, Properties p)
	throws LoginException {
	
	String token_value = "";
	
	int num_tokens = 0;
	int num_passwords = 0;
	
	String tst = p.getProperty("#TOKENS");
	if(tst != null) {
	    num_tokens = Integer.parseInt(tst);
	}
	tst = p.getProperty("#PASSWORDS");
	if(tst != null) {
	    num_passwords = Integer.parseInt(tst);
	}
	
	// Every slot starts as an empty string so a field that was not submitted, or was submitted as
	// an empty array, yields "" rather than null. Only String[] parameter values are used; a plain
	// String value leaves the slot empty.
	String[] tokens = new String[(num_tokens+num_passwords)];
	
	Hashtable params = (Hashtable)r.getParamHash().clone();
	
	for(int j = 0; j < (num_tokens+num_passwords); j++) {
	    tokens[j] = "";
	}
	
	for(int j = 0; j < (num_tokens+num_passwords); j++) {
	    Object value = params.get("TOKEN"+j);
	    
	    if (value instanceof String[]) {
		String[] stringArrayValue = (String[])value;
		if (stringArrayValue.length != 0) {
		    token_value = stringArrayValue[0];
		    tokens[j] = token_value;
		}
	    }
	}
	
	return tokens;
    }

// ***************************************************************
// METHOD:  getParameters
//          Gets all parameters in the call and puts them into a hashtable.
// ***************************************************************      
    Hashtable getParameters(HttpServletRequest req) {
	AuthD ad = AuthD.getAuth();
	Hashtable ht;
	
	// POST bodies are parsed directly from the input stream; any failure yields an empty table
	// instead of an error. For other methods only the first value of each parameter is kept, and
	// empty values are dropped.
	if (req.getMethod().equalsIgnoreCase("POST")) {
	    AuthD.debug.message("getParameters: POST");
	    try {
		ht = HttpUtils.parsePostData(req.getContentLength(), req.getInputStream());
	    } catch (Exception e) {
		ht = new Hashtable();
	    }
	} else {
	    AuthD.debug.message("getParameters: not POST");
	    Enumeration en = req.getParameterNames();
	    String key = null;
	    String value = null;
	    ht = new Hashtable();
	    for (;en.hasMoreElements();) {
		key = (String) en.nextElement();
		value = req.getParameter(key);
		if ((value != null) && (!value.equals("")) ) {
		    ht.put(key, value);
		}
	    }
	}
	return ht;
    }

  // ***************************************************************
  // METHOD:   replaceModuleURL
  //           This method looks in the module properties for the
  //           attribute called "MODULE" and returns a substituter that
  //           replaces the string "XmoduleX" with the encoded module URL.
  //
  // PARAMETER:   AuthRequest: Request Object
  //              Properties:  Module properties
  // ***************************************************************
   
    StreamSubstituter replaceModuleURL(AuthRequest request, Properties p) 
	throws IOException {
	StreamSubstituter loginSubst = new StreamSubstituter();
	AuthD ad = AuthD.getAuth();

	String modurl = p.getProperty("MODULE");
	
	if(AuthD.debug.debugEnabled()) {
	    AuthD.debug.message("replaceModuleURL: Module is : "+modurl);
	}
	
	if(modurl != null) {
	    modurl = request.encodeURL("/login/"+modurl);
	    AuthD.debug.message("moduleURL : "+modurl);
	    loginSubst.define("XmoduleX",modurl);
	}
	
	return loginSubst;
    }

  // ***************************************************************
  // METHOD:   sendLoginFailed()
  //            Sends a login failed page
  // ***************************************************************
    
    public void sendLoginFailed(AuthRequest request, Properties moduleProp) {
	StreamSubstituter sloc = null;
	String failedURL = null;
	try {
	    AuthD ad = AuthD.getAuth();
	    File file = null;
	    if(request.isAdmin()) {
		// Administrators are sent back to the console of their domain; other users get the login
		// URL with gw, domain and client URL-encoded as UTF-8 so the retry keeps the same context.
		file = new File(request.getFileName("login_fail_admin.html"));
		failedURL = "/console"+request.domain;
	    } else {
		file = new File(request.getFileName("login_fail_template.html"));
		failedURL = AuthD.getAuth().getLoginURL() +
		    "?gw=" + encodeParam(request.gw) +
		    "&domain=" + encodeParam(request.domain) +
		    "&client=" + encodeParam(request.client);
	    }
	    
	    if(!file.canRead()) {
		throw(new Exception("Cannot open file login_timeout"));
	    }
	    request.res.setContentType(request.contentType+"; charset="+
				       request.charset);
	    failedURL = request.encodeURL(failedURL);
	    PrintWriter pw = request.getPrintWriter();
          
	    sloc = new StreamSubstituter();
	    sloc.define("XXlogoutXX",failedURL);
	    sloc.filter(file,pw);
	    pw.close();
	} catch (Exception e) {}
    }

  // ***************************************************************      
  // METHOD:   sendLoginScreen();
  //
  // ***************************************************************      
    
    public void sendLoginScreen(AuthRequest request,
				Properties moduleProp, LoginState state)
	throws LoginException {
	try {
	    String loginTemplate = moduleProp.getProperty(
				       request.fileIdentifier.toUpperCase());
	    StreamSubstituter loginSubst = null;
	    File loginFile = null;

	    // Check to see if loginTemplate is defined in the properties file.
	    // If it is not then we need to read all the TOKEN and PASSWORD
	    // information and build the input fields that will then be
	    // placed in login_template.html.

	    if(loginTemplate == null) {
		loginSubst = buildScreenFromProperties(request,moduleProp,
						       state);

		loginFile = new File(request.getFileName(
				     "login_template.html"));
		if(!loginFile.canRead()) {
		    throw(new LoginException("Cannot Open File: "+
					     loginTemplate));
		}
	    } else {
		loginSubst = replaceModuleURL(request,moduleProp);
		loginFile = new File(request.getFileName(
				     loginTemplate));
		if(!loginFile.canRead()) {
		    throw(new LoginException("Cannot Open File: "+
					     loginTemplate));
		}
	    }

	    //Set the refresh value, by default the user has 60 seconds to
	    // enter the information.

	    String timeout = moduleProp.getProperty("TIMEOUT");
	    if(timeout == null) {
		timeout = "60";
	    }
	    // The Refresh header reloads the page after TIMEOUT seconds, 60 when unset; it must be set
	    // before the writer is obtained.
	    request.res.setHeader("Refresh",timeout);
	    request.res.setContentType(request.contentType+"; charset="+
				       request.charset);
	
	    PrintWriter pw = request.getPrintWriter();
	    //Write out the replaced file.
	    loginSubst.filter(loginFile,pw);
	    pw.close();
	} catch (IOException e) {
	    throw new LoginException();
	}
    }
    
    // ***************************************************************
    // METHOD:   sendLoginTimeout()
    //           Sends a login timeout page
    // ***************************************************************
    
    public void sendLoginTimeout(AuthRequest request,
				 Properties moduleProp) {
	StreamSubstituter string = null;
	String timeout = null;
	
	try {
	    AuthD ad = AuthD.getAuth();
	    File file = null;
	    if(request.isAdmin()) {
		file = new File(request.getFileName("login_timeout_admin.html"));
		timeout = "/console" + request.domain;
	    } else {
		timeout = AuthD.getAuth().getLoginURL() +
		    "?gw=" + encodeParam(request.gw) +
		    "&domain=" + encodeParam(request.domain) +
		    "&client=" + encodeParam(request.client);
		file = new File(request.getFileName("login_timeout_template.html"));
	    }
	    
	    if(!file.canRead()) {
		throw(new Exception("Cannot open file login_timeout_template"));
	    }
	    request.res.setContentType(request.contentType+"; charset="+
				       request.charset);
	    // Same redirect rules as sendLoginFailed, and failures are likewise swallowed.
	    timeout = request.encodeURL(timeout);
	    PrintWriter pw = request.getPrintWriter();
	    string = new StreamSubstituter();
	    string.define("XXlogoutXX",timeout);
	    
	    string.filter(file,pw);
	    pw.close();
	} catch (Exception e) {}
    }
}
